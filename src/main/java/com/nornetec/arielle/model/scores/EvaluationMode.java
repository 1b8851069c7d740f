package com.nornetec.arielle.model.scores;

/**
 * STRICT: an unknown local, a null assignment or a score that cannot be computed is an error.
 * LOOSE: they are logged and skipped.
 */
public enum EvaluationMode {
	STRICT,
	LOOSE
}
