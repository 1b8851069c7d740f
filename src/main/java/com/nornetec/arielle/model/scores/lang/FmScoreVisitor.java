package com.nornetec.arielle.model.scores.lang;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link FmScoreParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface FmScoreVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link FmScoreParser#context}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContext(@NotNull FmScoreParser.ContextContext ctx);
	/**
	 * Visit a parse tree produced by {@link FmScoreParser#contextDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContextDeclaration(@NotNull FmScoreParser.ContextDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by the {@code exponent}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExponent(@NotNull FmScoreParser.ExponentContext ctx);
	/**
	 * Visit a parse tree produced by the {@code variable}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariable(@NotNull FmScoreParser.VariableContext ctx);
	/**
	 * Visit a parse tree produced by the {@code mulDiv}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMulDiv(@NotNull FmScoreParser.MulDivContext ctx);
	/**
	 * Visit a parse tree produced by the {@code functionCall}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionCall(@NotNull FmScoreParser.FunctionCallContext ctx);
	/**
	 * Visit a parse tree produced by the {@code parens}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParens(@NotNull FmScoreParser.ParensContext ctx);
	/**
	 * Visit a parse tree produced by the {@code indirect}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIndirect(@NotNull FmScoreParser.IndirectContext ctx);
	/**
	 * Visit a parse tree produced by {@link FmScoreParser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(@NotNull FmScoreParser.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link FmScoreParser#statements}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatements(@NotNull FmScoreParser.StatementsContext ctx);
	/**
	 * Visit a parse tree produced by {@link FmScoreParser#parameterDeclarations}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterDeclarations(@NotNull FmScoreParser.ParameterDeclarationsContext ctx);
	/**
	 * Visit a parse tree produced by {@link FmScoreParser#import_declarations}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitImport_declarations(@NotNull FmScoreParser.Import_declarationsContext ctx);
	/**
	 * Visit a parse tree produced by {@link FmScoreParser#import_declaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitImport_declaration(@NotNull FmScoreParser.Import_declarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link FmScoreParser#program}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProgram(@NotNull FmScoreParser.ProgramContext ctx);
	/**
	 * Visit a parse tree produced by the {@code plusMinus}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPlusMinus(@NotNull FmScoreParser.PlusMinusContext ctx);
	/**
	 * Visit a parse tree produced by the {@code integer}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInteger(@NotNull FmScoreParser.IntegerContext ctx);
	/**
	 * Visit a parse tree produced by the {@code real}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReal(@NotNull FmScoreParser.RealContext ctx);
}
