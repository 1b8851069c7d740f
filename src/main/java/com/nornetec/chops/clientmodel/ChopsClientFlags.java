package com.nornetec.chops.clientmodel;

/**
 * Make the client log and drop what it would otherwise refuse with an exception.
 */
public enum ChopsClientFlags {
    /** A command the current state does not allow. */
    IGNORE_COMMANDS_IN_WRONG_STATE,
    /** A command on a DLC the last discovery did not find. */
    IGNORE_COMMANDS_ON_UNKNOWN_DLCS,
    /** A discovery the engine refuses because other chops work holds its locks. */
    IGNORE_ENGINE_LOCKS_ON_IDLE_TRANSITION
}
