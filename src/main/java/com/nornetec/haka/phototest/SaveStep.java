package com.nornetec.haka.phototest;

/**
 * marker step indicating a save
 */
public class SaveStep extends AnyStep {
    /**
     * The constructor is private, so SAVE_STEP is the only instance and can be compared by
     * identity.
     */
    private SaveStep() {
        super(null, -1, "Save_Token");
    }

    public static final SaveStep SAVE_STEP = new SaveStep();
}
