/*
 * Gives every FmScoreListener callback an empty body, so a subclass walked over an FmScore parse
 * tree overrides only the enter and exit pairs it needs and ignores all other nodes. Each node
 * kind, from Program down to the expression forms Parens through Exponent, has its own pair,
 * called before and after the walk of that node's children.
 */
package com.nornetec.arielle.model.scores.antlr4;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class FmScoreBaseListener implements FmScoreListener {
	@Override
	public void enterProgram(FmScoreParser.ProgramContext ctx) {

	}

	@Override
	public void exitProgram(FmScoreParser.ProgramContext ctx) {

	}

	@Override
	public void enterContext(FmScoreParser.ContextContext ctx) {

	}

	@Override
	public void exitContext(FmScoreParser.ContextContext ctx) {

	}

	@Override
	public void enterContextDeclaration(FmScoreParser.ContextDeclarationContext ctx) {

	}

	@Override
	public void exitContextDeclaration(FmScoreParser.ContextDeclarationContext ctx) {

	}

	@Override
	public void enterStatements(FmScoreParser.StatementsContext ctx) {

	}

	@Override
	public void exitStatements(FmScoreParser.StatementsContext ctx) {

	}

	@Override
	public void enterStatement(FmScoreParser.StatementContext ctx) {

	}

	@Override
	public void exitStatement(FmScoreParser.StatementContext ctx) {

	}

	@Override
	public void enterImport_declarations(FmScoreParser.Import_declarationsContext ctx) {

	}

	@Override
	public void exitImport_declarations(FmScoreParser.Import_declarationsContext ctx) {

	}

	@Override
	public void enterImport_declaration(FmScoreParser.Import_declarationContext ctx) {

	}

	@Override
	public void exitImport_declaration(FmScoreParser.Import_declarationContext ctx) {

	}

	@Override
	public void enterParameterDeclarations(FmScoreParser.ParameterDeclarationsContext ctx) {

	}

	@Override
	public void exitParameterDeclarations(FmScoreParser.ParameterDeclarationsContext ctx) {

	}

	@Override
	public void enterTimeSeries(FmScoreParser.TimeSeriesContext ctx) {

	}

	@Override
	public void exitTimeSeries(FmScoreParser.TimeSeriesContext ctx) {

	}

	@Override
	public void enterParens(FmScoreParser.ParensContext ctx) {

	}

	@Override
	public void exitParens(FmScoreParser.ParensContext ctx) {

	}

	@Override
	public void enterPlusMinus(FmScoreParser.PlusMinusContext ctx) {

	}

	@Override
	public void exitPlusMinus(FmScoreParser.PlusMinusContext ctx) {

	}

	@Override
	public void enterIndirect(FmScoreParser.IndirectContext ctx) {

	}

	@Override
	public void exitIndirect(FmScoreParser.IndirectContext ctx) {

	}

	@Override
	public void enterFunctionCall(FmScoreParser.FunctionCallContext ctx) {

	}

	@Override
	public void exitFunctionCall(FmScoreParser.FunctionCallContext ctx) {

	}

	@Override
	public void enterVariable(FmScoreParser.VariableContext ctx) {

	}

	@Override
	public void exitVariable(FmScoreParser.VariableContext ctx) {

	}

	@Override
	public void enterReal(FmScoreParser.RealContext ctx) {

	}

	@Override
	public void exitReal(FmScoreParser.RealContext ctx) {

	}

	@Override
	public void enterInteger(FmScoreParser.IntegerContext ctx) {

	}

	@Override
	public void exitInteger(FmScoreParser.IntegerContext ctx) {

	}

	@Override
	public void enterMulDiv(FmScoreParser.MulDivContext ctx) {

	}

	@Override
	public void exitMulDiv(FmScoreParser.MulDivContext ctx) {

	}

	@Override
	public void enterSetting(FmScoreParser.SettingContext ctx) {

	}

	@Override
	public void exitSetting(FmScoreParser.SettingContext ctx) {

	}

	@Override
	public void enterExponent(FmScoreParser.ExponentContext ctx) {

	}

	@Override
	public void exitExponent(FmScoreParser.ExponentContext ctx) {

	}

	/**
	 * Called once for each token leaf; the empty body keeps terminals invisible to subclasses that
	 * do not override it.
	 */
	@Override
	public void visitTerminal(TerminalNode node) {

	}

	/**
	 * Called for error nodes that the parser inserted during recovery; the empty body lets a walk
	 * over badly parsed input finish without reacting to them.
	 */
	@Override
	public void visitErrorNode(ErrorNode node) {

	}

	/**
	 * With the ANTLR ParseTreeWalker this runs before the rule-specific enter method of every
	 * node, giving one hook for logic common to all rules.
	 */
	@Override
	public void enterEveryRule(ParserRuleContext ctx) {

	}

	/**
	 * Runs after the rule-specific exit method of every node, mirroring enterEveryRule.
	 */
	@Override
	public void exitEveryRule(ParserRuleContext ctx) {

	}
}
