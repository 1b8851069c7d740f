package com.nornetec.arielle.model.scores.lang;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link FmScoreVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class FmScoreBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements FmScoreVisitor<T> {
	/**
	 * Each default visits the children and, through the base class, returns the result of the last
	 * child visited, so an unoverridden rule passes a child's value up unchanged.
	 */
	@Override public T visitContextDeclaration(@NotNull FmScoreParser.ContextDeclarationContext ctx) { return visitChildren(ctx); }
	/**
	 * An unoverridden literal rule yields null, because its only children are tokens and visiting
	 * a token returns the default result.
	 */
	@Override public T visitInteger(@NotNull FmScoreParser.IntegerContext ctx) { return visitChildren(ctx); }
	@Override public T visitExponent(@NotNull FmScoreParser.ExponentContext ctx) { return visitChildren(ctx); }
	@Override public T visitMulDiv(@NotNull FmScoreParser.MulDivContext ctx) { return visitChildren(ctx); }
	@Override public T visitParens(@NotNull FmScoreParser.ParensContext ctx) { return visitChildren(ctx); }
	@Override public T visitImport_declarations(@NotNull FmScoreParser.Import_declarationsContext ctx) { return visitChildren(ctx); }
	@Override public T visitStatement(@NotNull FmScoreParser.StatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndirect(@NotNull FmScoreParser.IndirectContext ctx) { return visitChildren(ctx); }
	@Override public T visitReal(@NotNull FmScoreParser.RealContext ctx) { return visitChildren(ctx); }
	@Override public T visitFunctionCall(@NotNull FmScoreParser.FunctionCallContext ctx) { return visitChildren(ctx); }
	@Override public T visitParameterDeclarations(@NotNull FmScoreParser.ParameterDeclarationsContext ctx) { return visitChildren(ctx); }
	@Override public T visitProgram(@NotNull FmScoreParser.ProgramContext ctx) { return visitChildren(ctx); }
	@Override public T visitStatements(@NotNull FmScoreParser.StatementsContext ctx) { return visitChildren(ctx); }
	@Override public T visitPlusMinus(@NotNull FmScoreParser.PlusMinusContext ctx) { return visitChildren(ctx); }
	@Override public T visitContext(@NotNull FmScoreParser.ContextContext ctx) { return visitChildren(ctx); }
	@Override public T visitImport_declaration(@NotNull FmScoreParser.Import_declarationContext ctx) { return visitChildren(ctx); }
	@Override public T visitVariable(@NotNull FmScoreParser.VariableContext ctx) { return visitChildren(ctx); }
}
