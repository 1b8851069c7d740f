/*
 * Declares one visit method per FmScore parse-tree node type, each returning a result of type T,
 * for walks where the caller decides which children to descend into and how to combine their
 * results. Unlike a listener walk, nothing below a node is visited unless its method calls
 * visitChildren or visits the children itself.
 */
package com.nornetec.arielle.model.scores.antlr4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Extending ParseTreeVisitor adds visit, visitChildren, visitTerminal and visitErrorNode to the
 * node-specific methods.
 */
public interface FmScoreVisitor<T> extends ParseTreeVisitor<T> {
	T visitProgram(FmScoreParser.ProgramContext ctx);

	T visitContext(FmScoreParser.ContextContext ctx);

	T visitContextDeclaration(FmScoreParser.ContextDeclarationContext ctx);

	T visitStatements(FmScoreParser.StatementsContext ctx);

	T visitStatement(FmScoreParser.StatementContext ctx);

	T visitImport_declarations(FmScoreParser.Import_declarationsContext ctx);

	T visitImport_declaration(FmScoreParser.Import_declarationContext ctx);

	T visitParameterDeclarations(FmScoreParser.ParameterDeclarationsContext ctx);

	T visitTimeSeries(FmScoreParser.TimeSeriesContext ctx);

	T visitParens(FmScoreParser.ParensContext ctx);

	T visitPlusMinus(FmScoreParser.PlusMinusContext ctx);

	T visitIndirect(FmScoreParser.IndirectContext ctx);

	T visitFunctionCall(FmScoreParser.FunctionCallContext ctx);

	T visitVariable(FmScoreParser.VariableContext ctx);

	T visitReal(FmScoreParser.RealContext ctx);

	T visitInteger(FmScoreParser.IntegerContext ctx);

	T visitMulDiv(FmScoreParser.MulDivContext ctx);

	T visitSetting(FmScoreParser.SettingContext ctx);

	T visitExponent(FmScoreParser.ExponentContext ctx);
}
