/*
 * Holds the export filter read by createExportJsonModel: which result levels to accept, whether
 * only explicitly selected tests count, and whether custom workload scores are added. Three shared
 * presets are prebuilt from level sets that drop OVERALL, drop TEST_SECONDARY, or keep every
 * level.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.nornetec.arielle.model.types.ResultLevelType;

public final class ExportParameters {

	/**
	 * Static fields initialize in textual order, so these level sets must stay above the presets
	 * that use them, or the presets would receive null.
	 */
	public static final ImmutableSet<ResultLevelType> ALL_LEVEL_TYPES_BUT_OVERALL = ImmutableSet
			.copyOf(Sets.difference(
					ImmutableSet.copyOf(ResultLevelType.values()),
					ImmutableSet.of(ResultLevelType.OVERALL)));

	public static final ImmutableSet<ResultLevelType> ALL_LEVEL_TYPES_BUT_LOWEST = ImmutableSet
			.copyOf(Sets.difference(
					ImmutableSet.copyOf(ResultLevelType.values()),
					ImmutableSet.of(ResultLevelType.TEST_SECONDARY)));

	public static final ImmutableSet<ResultLevelType> ALL_LEVEL_TYPES = ImmutableSet
			.copyOf(ImmutableSet.copyOf(ResultLevelType.values()));

	public final ImmutableSet<ResultLevelType> levelTypes;

	public final boolean acceptOnlyExplicitlySelected;

	/**
	 * This is the only mutable field, and the presets are shared static instances, so calling the
	 * setter on one preset changes it for every caller.
	 */
	private boolean unknownScoresIncluded;

	/**
	 * HTML defaults accept only explicitly selected tests and leave out custom scores.
	 */
	public static final ExportParameters HTML_DEFAULTS = new ExportParameters(
			ALL_LEVEL_TYPES_BUT_OVERALL);

	public static final ExportParameters XML_DEFAULTS = new ExportParameters(
			ALL_LEVEL_TYPES_BUT_LOWEST, false, false);

	/**
	 * This preset alone both accepts every test and includes custom scores.
	 */
	public static final ExportParameters ALL_RESULTS_DEFAULTS = new ExportParameters(
			ALL_LEVEL_TYPES, false, true);

	public ExportParameters(ImmutableSet<ResultLevelType> levelTypes,
			boolean acceptOnlyExplicitlySelected, boolean unknownScoresIncluded) {
		this.levelTypes = levelTypes;
		this.acceptOnlyExplicitlySelected = acceptOnlyExplicitlySelected;
		this.unknownScoresIncluded = unknownScoresIncluded;
	}

	ExportParameters(ImmutableSet<ResultLevelType> levelTypes) {
		this(levelTypes, true, false);
	}

	public final ImmutableSet<ResultLevelType> getLevelTypes() {
		return levelTypes;
	}

	public final boolean isAcceptOnlyExplicitlySelected() {
		return acceptOnlyExplicitlySelected;
	}

	public final boolean isUnknownScoresIncluded() {
		return unknownScoresIncluded;
	}

	public final void setUnknownScoresIncluded(boolean unknownScoresIncluded) {
		this.unknownScoresIncluded = unknownScoresIncluded;
	}

}
