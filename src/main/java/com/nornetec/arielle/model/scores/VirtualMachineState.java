/*
 * Keeps the variables of a score evaluation in two write-once memories: a global one keyed by
 * ResultType and reached by all-upper-case names, and one local map per named context, reached by
 * any other name. enterContext selects the local map that unqualified lookups and stores use, so
 * it must run before any local access. Every store goes through check, which rejects changes to an
 * existing entry and every write to a copy made by the copy constructor. dereferenceAllOf gathers
 * one name across the attached run states and this state into a single array.
 */
package com.nornetec.arielle.model.scores;

import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.ResultType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualMachineState {
	private static final Logger logger = LoggerFactory.getLogger(VirtualMachineState.class);

	/**
	 * When true, check throws IllegalAccessError on every store, and enterContext only looks up
	 * contexts and never creates them.
	 */
	private final boolean immutable;

	/**
	 * In STRICT mode unknown local names and null stores throw IllegalStateException; in any other
	 * mode a missing local reads as null and a null store is ignored.
	 */
	private final EvaluationMode vmMode;

	public VirtualMachineState(boolean immutable, EvaluationMode vmMode) {
		this.immutable = immutable;
		this.vmMode = vmMode;
	}

	/**
	 * Each entry also records the context that was current when it was stored, and whether it was
	 * stored as an initial value.
	 */
	protected Map<ResultType, ContextAndNumber> globalMemory = new HashMap<>();
	protected String currentContextName;

	protected Map<String, Map<String, FmVariable>> contextualMemory = new HashMap<>();

	protected Map<String, FmVariable> currentContext;

	/**
	 * Other states whose values dereferenceAllOf collects ahead of this state's own values.
	 */
	protected ImmutableList<VirtualMachineState> runStates = ImmutableList.of();
	private BenchmarkRunState originalRunState;

	public VirtualMachineState(EvaluationMode vmMode) {
		this(false, vmMode);
	}

	/**
	 * Creates an immutable copy of the given state.
	 */
	public VirtualMachineState(VirtualMachineState vmState) {
		// Only the two memories are copied, so run states, the original run state and the current
		// context start unset, and enterContext is needed before any local access; the maps are
		// new but the FmVariable objects inside them are shared.
		this(true, vmState.vmMode);
		for (String contextName : vmState.contextualMemory.keySet()) {
			contextualMemory.put(contextName, new HashMap<>(vmState.contextualMemory.get(contextName)));
		}
		this.globalMemory = new HashMap<>(vmState.globalMemory);
	}

	public void setRunStates(List<VirtualMachineState> runStates) {
		// ImmutableList.copyOf takes a snapshot, so later changes to the caller's list are not
		// seen, and it rejects null elements.
		this.runStates = ImmutableList.copyOf(runStates);
	}

	public Set<ResultType> getGlobalVariables() {
		return globalMemory.keySet();
	}

	public boolean isInitialValue(ResultType variable) {
		// The variable must already be stored; for a missing one the map returns null and this
		// throws NullPointerException.
		return globalMemory.get(variable).isInitialValue;
	}

	public EvaluationMode getVmMode() {
		return vmMode;
	}

	public void enterContext(String contextName) {
		currentContextName = contextName;

		currentContext = contextualMemory.get(contextName);
		// A mutable state creates and registers an empty map for a new name; an immutable copy
		// only finds contexts it copied, so an unknown name leaves currentContext null and the
		// check below throws NullPointerException.
		if(!immutable) {
			if (currentContext == null) {
				currentContext = new HashMap<>();
			}

			contextualMemory.put(contextName, currentContext);
		}
		Preconditions.checkNotNull(currentContext);
	}

	public boolean hasVariable(String name) {
		// Routing rule shared by every name-based method: "RESULT_X" equals its upper-case form
		// and goes to global memory, while "total" does not and goes to the current context.
		if (isAllUpperCase(name)) {
			ResultType resultType = TestDb.getResultTypeByJavaConstantName(name);
			return globalMemory.containsKey(resultType);
		} else {
			// Needs a prior enterContext call, because currentContext starts null.
			return currentContext.containsKey(name);
		}
	}

	public boolean hasVariable(ResultType variable) {
		return globalMemory.containsKey(variable);
	}

	public FmVariable dereferenceVariable(ResultType variable) {
		return dereferenceVariable(variable.getJavaConstantName());
	}

	public FmVariable dereferenceVariable(String name) {
		if(isAllUpperCase(name)) {
			ResultType resultType = TestDb.getResultTypeByJavaConstantName(name);
			final ContextAndNumber contextAndNumber = globalMemory.get(resultType);
			// A global that was never stored reads as NaN typed with its ResultType, not as null,
			// in every mode.
			if(contextAndNumber == null) {
				return new FmTypedVariable(Double.NaN, resultType);
			}
			return contextAndNumber.number;
		} else {
			FmVariable variable = currentContext.get(name);
			if(variable == null) {
				// In STRICT mode a missing local throws; otherwise the caller gets null.
				if(vmMode == EvaluationMode.STRICT) {
					logger.error("unknown variable '" + name + "'");
					throw new IllegalStateException("unknown variable '" + name + "'");
				}
				return null;
			}

			return variable;
		}
	}

	public FmVariable dereferenceAllOf(final String name) {
		ImmutableList.Builder builder = ImmutableList.builder();
		if(isAllUpperCase(name)) {
			// Run states come first, in list order, then this state's own value; a state without
			// the name adds nothing, so the array may be empty.
			for(VirtualMachineState other : runStates) {
				if(other.hasVariable(name)) {
					builder.add(other.dereferenceVariable(name));
				}
			}

			if(hasVariable(name)) {
				builder.add(dereferenceVariable(name));
			}

		} else {
			// Saved so that this state's current context can be restored after the loop below
			// switches through every context.
			String current = currentContextName;

			// Each run state is switched through all its contexts and is left in whichever came
			// last; context order follows HashMap iteration and is unspecified. For example, two
			// run states that each hold x in one context, plus this state holding x in contexts a
			// and b, give a four-item array.
			for(VirtualMachineState other : runStates) {
				for(String context : other.getContexts()) {
					other.enterContext(context);

					if(other.hasVariable(name)) {
						builder.add(other.dereferenceVariable(name));
					}
				}
			}

			// Own contexts are gathered once, after the run states, also when there are none.
			for(String context : this.getContexts()) {
				if(isAllUpperCase(name)) {
					continue;
				}

				this.enterContext(context);

				if(this.hasVariable(name)) {
					builder.add(dereferenceVariable(name));
				}
			}
			// Restores the context that was current on entry.
			this.enterContext(current);
		}
		return new FmArrayVariable(builder.build());
	}

	public void store(String name, FmVariable variable) {
		if(isAllUpperCase(name)) {
			storeGlobal(name, variable);
		} else {
			storeLocal(name, variable);
		}
	}

	public void storeGlobal(String name, FmVariable variable) {
		storeGlobal(TestDb.getResultTypeByJavaConstantName(name), variable, false);
	}

	public void storeGlobal(ResultType resultType, FmVariable variable) {
		storeGlobal(resultType, variable, false);
	}

	public void storeGlobal(ResultType resultType, FmVariable variable, boolean isInitialValue) {
		// A null value is an error in STRICT mode and is skipped otherwise, leaving memory
		// unchanged.
		if(variable == null) {
			if(vmMode == EvaluationMode.STRICT) {
				throw new IllegalStateException("not allowed to assign null to '" + resultType + "'");
			}
			return;
		}

		// Re-storing an existing global passes only when the new number equals the old one by
		// FmVariable.valueEquals; the entry is then replaced, with the new context and
		// isInitialValue flag.
		check(globalMemory, resultType, variable);

		logger.trace("[global] {} = {}", resultType.getJavaConstantName(), variable);

		// The stored value is a fresh FmTypedVariable tagged with resultType that carries the
		// number and dependencies, not the caller's object.
		final FmVariable number = new FmTypedVariable(variable.getNumber(), resultType);
		number.setDependencies(variable.getDependencies());

		globalMemory.remove(resultType);
		final ContextAndNumber contextAndNumber = new ContextAndNumber(currentContextName, number, isInitialValue);
		globalMemory.put(resultType, contextAndNumber);
	}

	public void storeLocal(String name, FmVariable variable) {
		if(variable == null) {
			if(vmMode == EvaluationMode.STRICT) {
				throw new IllegalStateException("not allowed to assign null to '" + name + "'");
			}
			return;
		}

		// With no value given, check rejects any name already in the context, so a local can be
		// stored only once per context, even with the same number.
		check(currentContext, name);

		logger.trace("[local] {} = {}", name, variable);

		final FmVariable value;
		// Arrays keep their numbers in a new FmArrayVariable; any other value becomes an
		// FmUntypedVariable named after the local.
		if(variable instanceof FmArrayVariable) {
			value = new FmArrayVariable(((FmArrayVariable) variable).getNumbers());
		} else {
			value = new FmUntypedVariable(variable.getNumber(), name);
		}
		value.setDependencies(variable.getDependencies());

		currentContext.put(name, value);
	}

	private void check(Map<?, ?> memory, Object name) {
		check(memory, name, null);
	}

	// Existing entries may only be re-stored with an equal value
	private void check(Map<?, ?> memory, Object name, FmVariable value) {
		// This is tested first, so an immutable copy rejects new keys as well as changes to
		// existing ones.
		if(immutable) {
			throw new IllegalAccessError("Not allowed to change immutable state");
		}

		if(memory.containsKey(name)) {
			String varName = name.toString();
			if(name instanceof Enum) {
				varName = ((Enum<?>)name).name();
			}
			final Object v = memory.get(name);
			// Global entries are wrapped in ContextAndNumber and local ones are bare FmVariables,
			// so the wrapper is removed before the numbers are compared.
			final FmVariable existingValue = v instanceof ContextAndNumber ? ((ContextAndNumber)v).number : (FmVariable) v;
			if(value == null || !FmVariable.valueEquals(existingValue.getNumber(), value.getNumber())) {
				logger.info("setting existing key {} with value {} to {}, equals {}", name, memory.get(name), value, memory.get(name).equals(value));
				// The memory label relies on identity: only the globalMemory map itself is
				// reported as global.
				throw new IllegalStateException("Memory banks are immutable, not allowed to reset variable '" + varName +"' in " +(memory==globalMemory?"global":"local")+" memory");
			}
		}

	}

	/**
	 * Global memory entry. equals also matches a bare FmVariable against the wrapped number, which
	 * is how the log line in check compares an existing global entry with the new value, and
	 * hashCode follows the number alone.
	 */
	private static class ContextAndNumber {
		final String context;
		final FmVariable number;
		final boolean isInitialValue;

		private ContextAndNumber(String context, FmVariable number, boolean isInitialValue) {
			this.context = context;
			this.number = number;
			this.isInitialValue = isInitialValue;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if(o instanceof FmVariable) {
				return o.equals(number);
			}
			if (!(o instanceof ContextAndNumber)) return false;
			ContextAndNumber that = (ContextAndNumber) o;
			return !(number != null ? !number.equals(that.number) : that.number != null);
		}

		@Override
		public String toString() {
			return number.toString();
		}

		@Override
		public int hashCode() {
			return number != null ? number.hashCode() : 0;
		}
	}

	public static boolean isAllUpperCase(String s) {
		// Locale.ROOT keeps the test independent of the default locale; a name with no letters,
		// such as "_1", also counts as upper case and is routed to global memory.
		return s.toUpperCase(Locale.ROOT).equals(s);
	}

	public Iterable<? extends String> getContexts() {
		// Live view of the context names, so contexts created later by enterContext appear in it.
		return contextualMemory.keySet();
	}

	public Map<String, FmVariable> getContext(String context) {
		// Returns the stored map itself, or null for an unknown name; writes made through it skip
		// check.
		return contextualMemory.get(context);
	}

	public String getCurrentContextName() {
		return currentContextName;
	}

	public BenchmarkRunState getOriginalRunState() {
		return originalRunState;
	}

	public void setOriginalRunState(BenchmarkRunState originalRunState) {
		this.originalRunState = originalRunState;
	}
}
