/*
 * Names the device subsystems a result measures and offers fixed immutable sets of them, so
 * callers share one instance for each common combination.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableSet;

/**
 * The parts of a device a result measures.
 */
public enum ResultTargetSubsystem {
  CPU, GPU, STORAGE, DISPLAY;

  public static final ImmutableSet<ResultTargetSubsystem> NONE = ImmutableSet.of();
  public static final ImmutableSet<ResultTargetSubsystem> CPU_ONLY = ImmutableSet.of(CPU);
  public static final ImmutableSet<ResultTargetSubsystem> GPU_ONLY = ImmutableSet.of(GPU);
  public static final ImmutableSet<ResultTargetSubsystem> DISPLAY_ONLY = ImmutableSet.of(DISPLAY);
  public static final ImmutableSet<ResultTargetSubsystem> CPU_AND_GPU = ImmutableSet.of(CPU, GPU);
  public static final ImmutableSet<ResultTargetSubsystem> GPU_CPU_STORAGE = ImmutableSet.of(GPU, CPU, STORAGE);
  /**
   * ALL copies values(), so it holds every constant in declaration order, including any constant
   * added later.
   */
  public static final ImmutableSet<ResultTargetSubsystem> ALL = ImmutableSet.copyOf(values());
}
