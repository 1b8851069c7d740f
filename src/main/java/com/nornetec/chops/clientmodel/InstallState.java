package com.nornetec.chops.clientmodel;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;

public enum InstallState
{
    NOT_DISCOVERED(false),
    /**
     * State indicating that a DLC is installed.
     */
    INSTALLED(true),
    /**
     * DLC is the dependency of another and is installed
     */
    INSTALLED_CHAINED(true),
    /**
     * Update operation is ongoing
     */
    UPDATING(false),
    /**
     * Repair/integrity check/(re)download operation is in progress.
     */
    REPAIRING(false),
    REPAIR_ABOUT_TO_START(false),
    REPAIR_CHAINED_ABOUT_TO_START(false),
    /**
     * Installation operation is ongoing.
     */
    INSTALLING(false),
    /**
     * This DLC is being downloaded because a dependent DLC is installing.
     */
    INSTALLING_CHAINED(false),
    /**
     * Download is available for DLC
     */
    INSTALL_AVAILABLE(true),
    INSTALL_AVAILABLE_CHAINED(true),
    /**
     * DLC is installed, but upgrade is available.
     */
    UPDATE_REQUIRED(true),
    UPDATE_REQUIRED_CHAINED(true),
    /**
     * Idle state.
     */
    IDLE(true),
    /**
     * DLC is in some way unable to be downloaded or installed at this moment.
     */
    NOT_AVAILABLE(true),
    NOT_AVAILABLE_DUE_TO_LICENSE(true),
    /**
     * Uninstall request has been received, but operation has not yet started.
     */
    UNINSTALL_REQUESTED(false),
    /**
     * Uninstall operation is ongoing.
     */
    UNINSTALLING(false),
    /**
     * DLC is the dependency of another and is being uninstalled.
     */
    UNINSTALLING_CHAINED(false),
    /**
     * Something went wrong.
     */
    ERROR(true),

    /**
     * State when chops is unable to determine a states for a DLC. But it shouldn't. This implicates there is
     * a problem somewhere.
     */
    UNKNOWN(false),
    /**
     * Repair/check/(re)download operation is in progress for dependent dlc.
     */
    REPAIRING_CHAINED(false),
    /**
     * DLC was found fixed
     */
    FIXED_INSTALL(true);

    /**
     * The sets are built in declaration order, each from those above it, so IDLE_STATES must stay
     * after ALL_STATES and WORKING_STATES; moving it up would read null sets during class
     * initialization.
     */
    private static final ImmutableSet<InstallState> ALL_STATES = Sets.immutableEnumSet(Arrays.asList(InstallState.values()));
    private static final ImmutableSet<InstallState> INSTALLING_STATES = Sets.immutableEnumSet(UPDATING, REPAIRING, INSTALLING, INSTALLING_CHAINED);
    private static final ImmutableSet<InstallState> UNINSTALLING_STATES = Sets.immutableEnumSet(UNINSTALL_REQUESTED, UNINSTALLING, UNINSTALLING_CHAINED);
    private static final ImmutableSet<InstallState> WORKING_STATES = Sets.immutableEnumSet(Sets.union(INSTALLING_STATES, UNINSTALLING_STATES));
    private static final ImmutableSet<InstallState> UPDATEABLE_STATES =
            Sets.immutableEnumSet(INSTALL_AVAILABLE, UPDATE_REQUIRED, INSTALL_AVAILABLE_CHAINED, UPDATE_REQUIRED_CHAINED);
    private static final ImmutableSet<InstallState> INSTALLABLE_STATES = Sets.immutableEnumSet(INSTALL_AVAILABLE, INSTALL_AVAILABLE_CHAINED);
    /**
     * Everything not in WORKING_STATES, so it includes NOT_DISCOVERED, UNKNOWN, ERROR, both
     * about-to-start states and REPAIRING_CHAINED.
     */
    public static final ImmutableSet<InstallState> IDLE_STATES = Sets.immutableEnumSet(Sets.difference(ALL_STATES, WORKING_STATES));
    private final boolean terminalState;

    InstallState()
    {
        this(false);
    }

    InstallState(boolean terminalState)
    {
        this.terminalState = terminalState;
    }

    /**
     * Independent of isWorking: UNKNOWN, NOT_DISCOVERED and the about-to-start states are neither
     * terminal nor working.
     */
    public boolean isTerminalState()
    {
        return terminalState;
    }

    public boolean isInitialState()
    {
        return this == NOT_DISCOVERED;
    }

    public boolean isWorking()
    {
        return WORKING_STATES.contains(this);
    }

    public boolean isIdle()
    {
        return !isWorking();
    }

    /**
     * Returns false for an empty iterable and stops at the first working state; a null element
     * throws NullPointerException.
     */
    public static boolean isWorking(Iterable<InstallState> states)
    {
        boolean found = false;
        for (InstallState state : states)
        {
            found |= state.isWorking();
            if (found)
                return true;
        }
        return false;
    }

    public boolean isUpdateable()
    {
        return UPDATEABLE_STATES.contains(this);
    }

    public boolean isInstallable()
    {
        return INSTALLABLE_STATES.contains(this);
    }

    public boolean isInstalled()
    {
        return this == INSTALLED_CHAINED || this == INSTALLED;
    }

    public boolean isInstalling()
    {
        return INSTALLING_STATES.contains(this);
    }

    public boolean isUninstalling()
    {
        return UNINSTALLING_STATES.contains(this);
    }

    /**
     * UPDATING and REPAIRING also map to INSTALL because they are in INSTALLING_STATES, and
     * UNINSTALL_REQUESTED maps to UNINSTALL; REPAIRING_CHAINED and the about-to-start states give
     * UNKNOWN.
     */
    public DlcCommand getCorrespondingCommand()
    {
        if (isInstalling())
        {
            return DlcCommand.INSTALL;
        } else if (isUninstalling())
        {
            return DlcCommand.UNINSTALL;
        }
        return DlcCommand.UNKNOWN;

    }
}
