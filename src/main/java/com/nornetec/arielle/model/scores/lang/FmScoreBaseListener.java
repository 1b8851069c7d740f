/*
 * No-op implementation of every FmScoreListener callback, meant to be subclassed so that a
 * listener overrides only the parse-tree events it handles. A tree walker calls a rule's enter
 * method before its children and its exit method after them. Any callback a subclass leaves alone
 * does nothing, so the walk still covers the whole tree.
 */
package com.nornetec.arielle.model.scores.lang;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link FmScoreListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class FmScoreBaseListener implements FmScoreListener {
	/**
	 * Each pair runs once per matching node; since both bodies are empty, overriding one does not
	 * require overriding its partner.
	 */
	@Override public void enterContextDeclaration(@NotNull FmScoreParser.ContextDeclarationContext ctx) { }
	@Override public void exitContextDeclaration(@NotNull FmScoreParser.ContextDeclarationContext ctx) { }
	@Override public void enterInteger(@NotNull FmScoreParser.IntegerContext ctx) { }
	@Override public void exitInteger(@NotNull FmScoreParser.IntegerContext ctx) { }
	@Override public void enterExponent(@NotNull FmScoreParser.ExponentContext ctx) { }
	@Override public void exitExponent(@NotNull FmScoreParser.ExponentContext ctx) { }
	/**
	 * Labeled alternatives such as mulDiv, plusMinus and parens get their own context types, so a
	 * subclass can handle each expression form separately without inspecting the node.
	 */
	@Override public void enterMulDiv(@NotNull FmScoreParser.MulDivContext ctx) { }
	@Override public void exitMulDiv(@NotNull FmScoreParser.MulDivContext ctx) { }
	@Override public void enterParens(@NotNull FmScoreParser.ParensContext ctx) { }
	@Override public void exitParens(@NotNull FmScoreParser.ParensContext ctx) { }
	@Override public void enterImport_declarations(@NotNull FmScoreParser.Import_declarationsContext ctx) { }
	@Override public void exitImport_declarations(@NotNull FmScoreParser.Import_declarationsContext ctx) { }
	@Override public void enterStatement(@NotNull FmScoreParser.StatementContext ctx) { }
	@Override public void exitStatement(@NotNull FmScoreParser.StatementContext ctx) { }
	@Override public void enterIndirect(@NotNull FmScoreParser.IndirectContext ctx) { }
	@Override public void exitIndirect(@NotNull FmScoreParser.IndirectContext ctx) { }
	@Override public void enterReal(@NotNull FmScoreParser.RealContext ctx) { }
	@Override public void exitReal(@NotNull FmScoreParser.RealContext ctx) { }
	@Override public void enterFunctionCall(@NotNull FmScoreParser.FunctionCallContext ctx) { }
	@Override public void exitFunctionCall(@NotNull FmScoreParser.FunctionCallContext ctx) { }
	@Override public void enterParameterDeclarations(@NotNull FmScoreParser.ParameterDeclarationsContext ctx) { }
	@Override public void exitParameterDeclarations(@NotNull FmScoreParser.ParameterDeclarationsContext ctx) { }
	@Override public void enterProgram(@NotNull FmScoreParser.ProgramContext ctx) { }
	@Override public void exitProgram(@NotNull FmScoreParser.ProgramContext ctx) { }
	@Override public void enterStatements(@NotNull FmScoreParser.StatementsContext ctx) { }
	@Override public void exitStatements(@NotNull FmScoreParser.StatementsContext ctx) { }
	@Override public void enterPlusMinus(@NotNull FmScoreParser.PlusMinusContext ctx) { }
	@Override public void exitPlusMinus(@NotNull FmScoreParser.PlusMinusContext ctx) { }
	@Override public void enterContext(@NotNull FmScoreParser.ContextContext ctx) { }
	@Override public void exitContext(@NotNull FmScoreParser.ContextContext ctx) { }
	@Override public void enterImport_declaration(@NotNull FmScoreParser.Import_declarationContext ctx) { }
	@Override public void exitImport_declaration(@NotNull FmScoreParser.Import_declarationContext ctx) { }
	@Override public void enterVariable(@NotNull FmScoreParser.VariableContext ctx) { }
	@Override public void exitVariable(@NotNull FmScoreParser.VariableContext ctx) { }

	/**
	 * ParseTreeWalker calls enterEveryRule just before the rule-specific enter method and
	 * exitEveryRule just after the rule-specific exit method, so overriding these two sees every
	 * rule node regardless of its type.
	 */
	@Override public void enterEveryRule(@NotNull ParserRuleContext ctx) { }
	@Override public void exitEveryRule(@NotNull ParserRuleContext ctx) { }
	/**
	 * Called for each token leaf, so overriding it sees the raw tokens between the rule callbacks.
	 */
	@Override public void visitTerminal(@NotNull TerminalNode node) { }
	/**
	 * Called for nodes the parser created while recovering from a syntax error; with the empty
	 * body, such nodes pass through the walk without any effect.
	 */
	@Override public void visitErrorNode(@NotNull ErrorNode node) { }
}
