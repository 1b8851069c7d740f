package com.nornetec.booga.model;

/**
 * How the user drives the UI: touch screen or game pad.
 */
public enum InputFlavor {
    TOUCH,
    GAMEPAD
}
