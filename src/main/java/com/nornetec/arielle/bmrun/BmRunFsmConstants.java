/*
 * Holds the table of state moves that BmRunFsmDriver checks each FSM result against on Android.
 * Keys are the state a run is in, and values are the states it may move to. A move to another FSM
 * state that is not listed makes the driver throw IllegalStateException. A result with the same
 * FSM state but other fields changed is not checked against the table. BENCHMARK_COMPLETED has no
 * entry, so any move out of it is rejected, and nothing leads back to NOT_STARTED.
 */
package com.nornetec.arielle.bmrun;

import static com.nornetec.arielle.model.BmRunExecutionFsmState.BEFORE_FIRST_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.BENCHMARK_COMPLETED;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.CLOSE_BATTERY_WAIT_DIALOG;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.DLC_NOT_INSTALLED;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.FINALIZE_BENCHMARK_RESULT;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.INITIALIZE_BENCHMARK;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.INSTALL_DLC;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.NOT_STARTED;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.START_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_BATTERY_CHARGING;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_BENCHMARK_PRECONDITIONS;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_PROGRESS_SCREEN;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WILL_RUN_NEXT_WORKLOAD;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WORKLOAD_ERROR;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WORKLOAD_RESULT_AVAILABLE;
import static com.nornetec.arielle.model.BmRunExecutionFsmState.WORKLOAD_STARTED;

import com.google.common.collect.ImmutableSetMultimap;
import com.nornetec.arielle.model.BmRunExecutionFsmState;

/**
 * Main path: NOT_STARTED to INITIALIZE_BENCHMARK (directly or through INSTALL_DLC), then
 * WAIT_BENCHMARK_PRECONDITIONS, BEFORE_FIRST_WORKLOAD, WAIT_PROGRESS_SCREEN, START_WORKLOAD,
 * WORKLOAD_STARTED, WAIT_SERVICES_AFTER_WORKLOAD and WORKLOAD_RESULT_AVAILABLE. From there the run
 * either loops through WILL_RUN_NEXT_WORKLOAD and WAIT_PREVIOUS_WORKLOAD_CLEANUP back to
 * WAIT_PROGRESS_SCREEN, or ends through FINALIZE_BENCHMARK_RESULT to BENCHMARK_COMPLETED. The
 * battery wait states lead to BEFORE_FIRST_WORKLOAD only via CLOSE_BATTERY_WAIT_DIALOG.
 */
public final class BmRunFsmConstants {
  private BmRunFsmConstants() {
  }

  /**
   * The transitions a run may make on Android, from state to the states it may go to.
   */
  public static final ImmutableSetMultimap<BmRunExecutionFsmState, BmRunExecutionFsmState> ANDROID_ALLOWED_TRANSITIONS =
      ImmutableSetMultimap.<BmRunExecutionFsmState, BmRunExecutionFsmState>builder()
          .putAll(NOT_STARTED, INSTALL_DLC, DLC_NOT_INSTALLED, INITIALIZE_BENCHMARK)
          .putAll(INSTALL_DLC, INITIALIZE_BENCHMARK)
          .putAll(DLC_NOT_INSTALLED, WORKLOAD_ERROR)
          .putAll(INITIALIZE_BENCHMARK, WAIT_BENCHMARK_PRECONDITIONS)
          .putAll(WAIT_BENCHMARK_PRECONDITIONS, BEFORE_FIRST_WORKLOAD, WAIT_NOT_ENOUGH_BATTERY, WAIT_BATTERY_CHARGING,
              FINALIZE_BENCHMARK_RESULT)
          .putAll(WAIT_NOT_ENOUGH_BATTERY, CLOSE_BATTERY_WAIT_DIALOG, WAIT_BATTERY_CHARGING, FINALIZE_BENCHMARK_RESULT)
          .putAll(WAIT_BATTERY_CHARGING, CLOSE_BATTERY_WAIT_DIALOG, WAIT_NOT_ENOUGH_BATTERY, FINALIZE_BENCHMARK_RESULT)
          .putAll(CLOSE_BATTERY_WAIT_DIALOG, BEFORE_FIRST_WORKLOAD)
          .putAll(BEFORE_FIRST_WORKLOAD, WAIT_PROGRESS_SCREEN)
          .putAll(WAIT_PROGRESS_SCREEN, START_WORKLOAD, FINALIZE_BENCHMARK_RESULT)
          .putAll(START_WORKLOAD, WORKLOAD_STARTED)
          .putAll(WORKLOAD_STARTED, WAIT_SERVICES_AFTER_WORKLOAD)
          .putAll(WAIT_SERVICES_AFTER_WORKLOAD, WORKLOAD_RESULT_AVAILABLE)
          .putAll(WORKLOAD_RESULT_AVAILABLE, WILL_RUN_NEXT_WORKLOAD, WORKLOAD_ERROR, FINALIZE_BENCHMARK_RESULT)
          .putAll(WILL_RUN_NEXT_WORKLOAD, WAIT_PREVIOUS_WORKLOAD_CLEANUP)
          .putAll(WAIT_PREVIOUS_WORKLOAD_CLEANUP, WAIT_PROGRESS_SCREEN, FINALIZE_BENCHMARK_RESULT)
          .putAll(WORKLOAD_ERROR, FINALIZE_BENCHMARK_RESULT)
          .putAll(FINALIZE_BENCHMARK_RESULT, BENCHMARK_COMPLETED)
          .build();
}
