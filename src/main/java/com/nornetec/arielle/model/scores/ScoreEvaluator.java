/*
 * evaluate seeds a VirtualMachineState from the run state. run then reads the script text, parses
 * it with the generated ANTLR lexer and parser, and walks the tree with the inner Interpreter,
 * whose visit methods each return an FmVariable. Intermediate values are built by derived, which
 * records what each value depends on, and function calls go through call. Imports re-enter run
 * with the same state, so all files of a formula share one set of globals and contexts. After the
 * script ends, evaluate writes the newly assigned globals back.
 */
package com.nornetec.arielle.model.scores;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.scores.antlr4.FmScoreBaseVisitor;
import com.nornetec.arielle.model.scores.antlr4.FmScoreLexer;
import com.nornetec.arielle.model.scores.antlr4.FmScoreParser;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.TerminalNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a score formula script (the FmScore language, see FmScore.g4) on a run state. The results
 * the run state holds, the workloads' typed results and the scores already computed, are the
 * script's initial globals, the workloads' custom results its locals; each global the script
 * assigns is added to the run state as an overall (pass -1) result. A name the run state does not hold reads as NaN, and a score that
 * comes out NaN or infinite is skipped (LOOSE) or fails the evaluation (STRICT).
 */
public class ScoreEvaluator {
	private static final Logger logger = LoggerFactory.getLogger(ScoreEvaluator.class);

	private static final String ROOT_CONTEXT = "";

	/**
	 * Decides whether a missing parameter or a non-finite score throws or is only logged; parse
	 * errors and unknown functions throw in either mode.
	 */
	private final EvaluationMode mode;

	public ScoreEvaluator(EvaluationMode mode) {
		this.mode = mode;
	}

	/**
	 * Reads the script at path (a class path resource of loaderClass), runs it and adds the
	 * scores to the run state. Returns the state the script left.
	 */
	public VirtualMachineState evaluate(BenchmarkRunState runState, Class<?> loaderClass, String path) {
		VirtualMachineState vm = new VirtualMachineState(mode);
		// Kept on the state so that setting(...) expressions can read the run's settings.
		vm.setOriginalRunState(runState);
		vm.enterContext(ROOT_CONTEXT);
		for (BenchmarkResult result : runState.getResults()) {
			// Only overall (pass -1) results seed globals; per-pass results are not visible to the
			// script here.
			if (result.getPassIndex() == -1) {
				storeInitial(vm, result.getResultType(), result.getValue());
			}
		}
		for (Workload workload : runState.getAllWorkloads()) {
			// Restarts at 0 for each workload and counts its results in list order.
			int index = 0;
			for (WorkloadResult workloadResult : workload.getResults()) {
				// Custom items (e.g. start_time, end_time) are locals of a context of their own
				// for each result of each workload: name[] gathers them all.
				vm.enterContext(workload.getType().name() + "/" + index++);
				// The primary is stored before the secondaries, and overall results were stored
				// before either. Because storeInitial keeps the first value of a type, an overall
				// result wins over a workload's, and a primary wins over a secondary.
				storeInitial(vm, workloadResult.getPrimaryResultItem());
				if (workloadResult.getSecondaryResultItems() != null) {
					for (WorkloadResultItem item : workloadResult.getSecondaryResultItems()) {
						storeInitial(vm, item);
					}
				}
			}
		}
		// Returns to the root before the script runs; otherwise top-level statements would land in
		// the context of the last workload result.
		vm.enterContext(ROOT_CONTEXT);

		run(vm, loaderClass, path);

		for (ResultType resultType : ImmutableList.copyOf(vm.getGlobalVariables())) {
			// Globals seeded from the run state are not written back; only the ones the script
			// assigned become results.
			if (vm.isInitialValue(resultType)) {
				continue;
			}
			double value = vm.dereferenceVariable(resultType).getNumber();
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				if (mode == EvaluationMode.STRICT) {
					throw new IllegalStateException("score " + resultType + " of " + path + " could not be computed: " + value);
				}
				logger.warn("score {} of {} could not be computed ({}), left out", resultType, path, value);
				continue;
			}
			// Stored as an overall result, rounded half up: 12.5 becomes 13 and -2.5 becomes -2.
			runState.addResult(new BenchmarkResult(-1, resultType, (int) Math.round(value)));
		}
		return vm;
	}

	private void storeInitial(VirtualMachineState vm, WorkloadResultItem item) {
		if (item == null) {
			return;
		}
		if (item.getResultType() != ResultType.UNKNOWN) {
			storeInitial(vm, item.getResultType(), item.getDoubleValue());
		} else if (!vm.getContext(vm.getCurrentContextName()).containsKey(item.getName())) {
			vm.storeLocal(item.getName(), new FmUntypedVariable(item.getDoubleValue(), item.getName()));
		}
	}

	// The first value of a result type is its value; a repeated one is ignored.
	private void storeInitial(VirtualMachineState vm, ResultType resultType, double value) {
		// For example, an overall result of 100 stored first stops a later workload item of the
		// same type, with 90, from replacing it.
		if (!vm.hasVariable(resultType)) {
			vm.storeGlobal(resultType, new FmTypedVariable(value, resultType), true);
		}
	}

	private void run(VirtualMachineState vm, Class<?> loaderClass, String path) {
		String script;
		// Class.getResourceAsStream resolves a path without a leading slash relative to
		// loaderClass's package; try-with-resources closes the stream.
		try (InputStream in = loaderClass.getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalArgumentException("missing score formula " + path);
			}
			script = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("reading score formula " + path, e);
		}
		FmScoreLexer lexer = new FmScoreLexer(CharStreams.fromString(script, path));
		FmScoreParser parser = new FmScoreParser(new CommonTokenStream(lexer));
		ThrowingErrorListener errorListener = new ThrowingErrorListener(path);
		// The default listeners only print errors and let ANTLR recover. The throwing listener
		// makes the first lexing or parsing error abort with path:line:column.
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		// program() parses the whole file before the visitor starts, so a syntax error stops
		// evaluation before any statement runs.
		new Interpreter(vm, loaderClass, path).visit(parser.program());
	}

	private static double number(FmVariable variable) {
		// A null variable reads as NaN, which then carries through any arithmetic built on it.
		return variable == null ? Double.NaN : variable.getNumber();
	}

	private static List<Double> numbers(List<FmVariable> arguments) {
		List<Double> numbers = new ArrayList<>();
		for (FmVariable argument : arguments) {
			// Arrays are flattened recursively, so mean(a[], 3), with a[] holding 1 and 2,
			// averages 1, 2 and 3.
			if (argument instanceof FmArrayVariable) {
				numbers.addAll(numbers(((FmArrayVariable) argument).getNumbers()));
			} else {
				numbers.add(number(argument));
			}
		}
		return numbers;
	}

	/**
	 * An intermediate value; it depends on the operands and on what they depend on.
	 */
	private static FmVariable derived(double number, FmVariable... operands) {
		FmVariable result = new FmUntypedVariable(number, null);
		ImmutableSet.Builder<FmVariable> dependencies = ImmutableSet.builder();
		for (FmVariable operand : operands) {
			if (operand != null) {
				dependencies.addAll(operand.getDependencies());
				// Named and typed operands are recorded themselves, and unnamed intermediates only
				// through their own dependencies. So (a + b) * c depends on a, b and c, but not on
				// a + b.
				if (!(operand instanceof FmUntypedVariable) || ((FmUntypedVariable) operand).getName() != null) {
					dependencies.add(operand);
				}
			}
		}
		result.setDependencies(dependencies.build());
		return result;
	}

	private static double call(String function, List<Double> args) {
		switch (function) {
			case "mean": {
				double sum = 0;
				for (double arg : args) {
					sum += arg;
				}
				// mean(2, 4) gives 3; with no arguments, 0 / 0 gives NaN.
				return sum / args.size();
			}
			case "geomean": {
				double logSum = 0;
				for (double arg : args) {
					logSum += Math.log(arg);
				}
				// Computed through logs: geomean(2, 8) = exp((ln 2 + ln 8) / 2) = 4. A 0 argument
				// gives 0, a negative one gives NaN, and no arguments give NaN.
				return Math.exp(logSum / args.size());
			}
			case "min":
			case "max": {
				// No arguments give NaN, and Math.min and Math.max return NaN if any argument is
				// NaN.
				double result = args.isEmpty() ? Double.NaN : args.get(0);
				for (double arg : args) {
					result = function.equals("min") ? Math.min(result, arg) : Math.max(result, arg);
				}
				return result;
			}
			default:
				// Thrown in LOOSE mode too.
				throw new IllegalArgumentException("unknown score formula function " + function);
		}
	}

	private static class ThrowingErrorListener extends BaseErrorListener {
		private final String path;

		ThrowingErrorListener(String path) {
			this.path = path;
		}

		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
				String msg, RecognitionException e) {
			// Thrown from inside the lexer or parser, so it ends run at the first error.
			throw new IllegalArgumentException(path + ":" + line + ":" + charPositionInLine + " " + msg);
		}
	}

	private class Interpreter extends FmScoreBaseVisitor<FmVariable> {
		private final VirtualMachineState vm;
		private final Class<?> loaderClass;
		private final String path;

		Interpreter(VirtualMachineState vm, Class<?> loaderClass, String path) {
			this.vm = vm;
			this.loaderClass = loaderClass;
			this.path = path;
		}

		@Override
		public FmVariable visitImport_declaration(FmScoreParser.Import_declarationContext ctx) {
			String imported = ctx.STRING().getText();
			// The STRING token keeps its quotes, which are cut off here.
			imported = imported.substring(1, imported.length() - 1);
			if (!imported.startsWith("/")) {
				// A relative import is resolved against the importing file's directory: "b.fm"
				// imported from "/scores/a.fm" becomes "/scores/b.fm".
				imported = path.substring(0, path.lastIndexOf('/') + 1) + imported;
			}
			String current = vm.getCurrentContextName();
			run(vm, loaderClass, imported);
			// The imported file may switch contexts, so the importer's context is restored; its
			// globals and locals stay in the shared state.
			vm.enterContext(current);
			return null;
		}

		@Override
		public FmVariable visitParameterDeclarations(FmScoreParser.ParameterDeclarationsContext ctx) {
			for (TerminalNode parameter : ctx.ID()) {
				// A parameter only declares a needed result. In LOOSE mode, evaluation goes on,
				// and reads of the missing name give NaN.
				if (!vm.hasVariable(parameter.getText())) {
					if (mode == EvaluationMode.STRICT) {
						throw new IllegalStateException(path + ": missing result " + parameter.getText());
					}
					logger.warn("{}: missing result {}", path, parameter.getText());
				}
			}
			return null;
		}

		@Override
		public FmVariable visitContext(FmScoreParser.ContextContext ctx) {
			String current = vm.getCurrentContextName();
			vm.enterContext(ctx.contextDeclaration().ID().getText());
			visit(ctx.statements());
			// Restored so that statements after the block run in the outer context again.
			vm.enterContext(current);
			return null;
		}

		@Override
		public FmVariable visitStatement(FmScoreParser.StatementContext ctx) {
			FmVariable value = visit(ctx.expression());
			vm.store(ctx.ID().getText(), value);
			return value;
		}

		@Override
		public FmVariable visitVariable(FmScoreParser.VariableContext ctx) {
			return vm.dereferenceVariable(ctx.ID().getText());
		}

		@Override
		public FmVariable visitIndirect(FmScoreParser.IndirectContext ctx) {
			return vm.dereferenceAllOf(ctx.ID().getText());
		}

		@Override
		public FmVariable visitTimeSeries(FmScoreParser.TimeSeriesContext ctx) {
			// Truncated toward zero, so 2.7 selects pass 2; a NaN pass casts to 0 and selects the
			// first.
			int pass = (int) number(visit(ctx.expression()));
			if (pass < 0 || pass >= vm.runStates.size()) {
				// A pass outside the recorded run states yields NaN instead of failing.
				return derived(Double.NaN);
			}
			return vm.runStates.get(pass).dereferenceVariable(ctx.ID().getText());
		}

		@Override
		public FmVariable visitSetting(FmScoreParser.SettingContext ctx) {
			Setting setting = vm.getOriginalRunState().getSettingByType(SettingType.valueOf(ctx.ID().getText()));
			double value = Double.NaN;
			if (setting != null) {
				try {
					// The setting is read through its string form. A missing setting gives NaN
					// silently, and a non-numeric one gives NaN with a warning.
					value = Double.parseDouble(setting.getStringValue());
				} catch (NumberFormatException e) {
					logger.warn("{}: setting {} is not a number", path, ctx.ID().getText());
				}
			}
			return derived(value);
		}

		@Override
		public FmVariable visitFunctionCall(FmScoreParser.FunctionCallContext ctx) {
			List<FmVariable> arguments = new ArrayList<>();
			for (FmScoreParser.ExpressionContext argument : ctx.expression()) {
				arguments.add(visit(argument));
			}
			// Arguments are evaluated left to right first, and the result depends on all of them.
			return derived(call(ctx.ID().getText(), numbers(arguments)), arguments.toArray(new FmVariable[0]));
		}

		@Override
		public FmVariable visitParens(FmScoreParser.ParensContext ctx) {
			return visit(ctx.expression());
		}

		@Override
		public FmVariable visitExponent(FmScoreParser.ExponentContext ctx) {
			FmVariable base = visit(ctx.expression(0));
			FmVariable exponent = visit(ctx.expression(1));
			return derived(Math.pow(number(base), number(exponent)), base, exponent);
		}

		@Override
		public FmVariable visitMulDiv(FmScoreParser.MulDivContext ctx) {
			FmVariable left = visit(ctx.expression(0));
			FmVariable right = visit(ctx.expression(1));
			// Division by zero yields an infinite or NaN value, which evaluate rejects if it ends
			// up in a score.
			double value = ctx.op.getText().equals("*") ? number(left) * number(right) : number(left) / number(right);
			return derived(value, left, right);
		}

		@Override
		public FmVariable visitPlusMinus(FmScoreParser.PlusMinusContext ctx) {
			FmVariable left = visit(ctx.expression(0));
			FmVariable right = visit(ctx.expression(1));
			double value = ctx.op.getText().equals("+") ? number(left) + number(right) : number(left) - number(right);
			return derived(value, left, right);
		}

		@Override
		public FmVariable visitReal(FmScoreParser.RealContext ctx) {
			return derived(Double.parseDouble(ctx.REAL().getText()));
		}

		@Override
		public FmVariable visitInteger(FmScoreParser.IntegerContext ctx) {
			return derived(Double.parseDouble(ctx.INTEGER().getText()));
		}
	}
}
