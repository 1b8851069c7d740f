/*
 * One shared instance, reachable only through SAVE_STEP because the constructor is private.
 */
package com.nornetec.gypsum.phototest;

public class SaveStep extends AnyStep {
	public static final SaveStep SAVE_STEP = new SaveStep();

	private SaveStep() {
		super(null, -1, "Save_Token"); //No effect
	}
}
