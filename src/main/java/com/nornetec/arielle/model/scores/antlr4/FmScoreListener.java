/*
 * Declares the callback pairs that a ParseTreeWalker invokes while walking an FmScore parse tree.
 * For each node the walker calls its enter method, walks the children, then calls the exit method,
 * so each matching pair brackets the callbacks of everything below that node. Implementations
 * react to the tree only through side effects, since every method returns void, and
 * FmScoreBaseListener supplies empty bodies for all of them.
 */
package com.nornetec.arielle.model.scores.antlr4;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Extending ParseTreeListener adds the generic visitTerminal, visitErrorNode, enterEveryRule and
 * exitEveryRule callbacks to the rule-specific ones declared here.
 */
public interface FmScoreListener extends ParseTreeListener {
	void enterProgram(FmScoreParser.ProgramContext ctx);
	void exitProgram(FmScoreParser.ProgramContext ctx);

	void enterContext(FmScoreParser.ContextContext ctx);

	void exitContext(FmScoreParser.ContextContext ctx);

	void enterContextDeclaration(FmScoreParser.ContextDeclarationContext ctx);

	void exitContextDeclaration(FmScoreParser.ContextDeclarationContext ctx);

	void enterStatements(FmScoreParser.StatementsContext ctx);

	void exitStatements(FmScoreParser.StatementsContext ctx);

	void enterStatement(FmScoreParser.StatementContext ctx);

	void exitStatement(FmScoreParser.StatementContext ctx);

	void enterImport_declarations(FmScoreParser.Import_declarationsContext ctx);

	void exitImport_declarations(FmScoreParser.Import_declarationsContext ctx);

	void enterImport_declaration(FmScoreParser.Import_declarationContext ctx);

	void exitImport_declaration(FmScoreParser.Import_declarationContext ctx);

	void enterParameterDeclarations(FmScoreParser.ParameterDeclarationsContext ctx);

	void exitParameterDeclarations(FmScoreParser.ParameterDeclarationsContext ctx);

	void enterTimeSeries(FmScoreParser.TimeSeriesContext ctx);

	void exitTimeSeries(FmScoreParser.TimeSeriesContext ctx);

	/**
	 * Parens through Exponent each have their own context type, so a listener can handle one
	 * expression form without checking which alternative matched.
	 */
	void enterParens(FmScoreParser.ParensContext ctx);

	void exitParens(FmScoreParser.ParensContext ctx);

	void enterPlusMinus(FmScoreParser.PlusMinusContext ctx);

	void exitPlusMinus(FmScoreParser.PlusMinusContext ctx);

	void enterIndirect(FmScoreParser.IndirectContext ctx);

	void exitIndirect(FmScoreParser.IndirectContext ctx);

	void enterFunctionCall(FmScoreParser.FunctionCallContext ctx);

	void exitFunctionCall(FmScoreParser.FunctionCallContext ctx);

	void enterVariable(FmScoreParser.VariableContext ctx);

	void exitVariable(FmScoreParser.VariableContext ctx);

	void enterReal(FmScoreParser.RealContext ctx);

	void exitReal(FmScoreParser.RealContext ctx);

	void enterInteger(FmScoreParser.IntegerContext ctx);

	void exitInteger(FmScoreParser.IntegerContext ctx);

	void enterMulDiv(FmScoreParser.MulDivContext ctx);

	void exitMulDiv(FmScoreParser.MulDivContext ctx);

	void enterSetting(FmScoreParser.SettingContext ctx);

	void exitSetting(FmScoreParser.SettingContext ctx);

	void enterExponent(FmScoreParser.ExponentContext ctx);

	void exitExponent(FmScoreParser.ExponentContext ctx);

}
