/*
 * Holds the UI-facing state of one downloadable package: its name, lifecycle state, transfer
 * figures, error text, tests and the manifests used for install or update. The state, error and
 * transfer fields are volatile, so a write on one thread is visible to readers on others, and the
 * manifest fields are kept out of JSON. ProductStateDto keeps a list of these and checks each
 * getDlcState against DlcState.IDLE_STATES to decide whether work is still running.
 */
package com.nornetec.chops.uimodel.dto;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BenchmarkDto {
    private static final Logger logger = LoggerFactory.getLogger(BenchmarkDto.class);


    /**
     * Recorded through addKnownProblem into a set, so adding the same problem twice keeps one
     * entry.
     */
    public static enum KnownProblem {
        VIDEO_ENCODER_MISSING_H264
    }

    public static enum DlcOperation {
        INSTALL, UPDATE, UNINSTALL
        ,
        NO_OPERATION
        ,
        DISCOVERY

    }

    /**
     * Each constant carries a terminal flag. Constants declared without an argument go through the
     * no-argument constructor and get false, so NOT_DISCOVERED, INSTALLING, UPDATING and
     * UNINSTALLING are non-terminal.
     */
    public static enum DlcState {
        NOT_DISCOVERED,
        INSTALLED(true),
        INSTALLING,
        INSTALL_AVAILABLE(true),
        UPDATE_REQUIRED(true),
        NOT_AVAILABLE(true),
        UPDATING,
        UNINSTALLING,
        ERROR(true);
        public static final ImmutableSet<DlcState> ALL = ImmutableSet.copyOf(values());
        /**
         * Contains every terminal state plus NOT_DISCOVERED, so only INSTALLING, UPDATING and
         * UNINSTALLING are left out. ProductStateDto.isChopsWorking treats a package in any of
         * those three states as active work.
         */
        public static final ImmutableSet<DlcState> IDLE_STATES =
                Sets.immutableEnumSet(DlcState.NOT_AVAILABLE, INSTALLED, ERROR, NOT_DISCOVERED, INSTALL_AVAILABLE, UPDATE_REQUIRED);

        private final boolean terminalState;

        DlcState() {
            this(false);
        }

        DlcState(boolean terminalState) {
            this.terminalState = terminalState;
        }

        public final boolean isTerminalState() {
            return terminalState;
        }

        /**
         * True only for NOT_DISCOVERED, which is the field initializer's value before the
         * constructor assigns the caller's state.
         */
        public final boolean isInitialState() {
            return this == NOT_DISCOVERED;
        }
    }

    private final String dlcName;
    /**
     * The constructor always overwrites this initializer, so a null passed there leaves the state
     * null.
     */
    private volatile DlcState dlcState = DlcState.NOT_DISCOVERED;
    private final boolean gles3Required;

    private volatile String error;
    private volatile String[] errorExtra;
    private volatile int progress = 0;
    private volatile int estimate = 0;
    private volatile double currentSpeed = 0;
    private volatile double updateSizeMb = 0;
    private final ImmutableList<BenchmarkTestDto> tests;

    private DlcOperation lastOperation;
    private final boolean hidden;

    @JsonIgnore
    private volatile List<ChopsDlcManifest<DisembodiedChunk>> updateTo;
    @JsonIgnore
    private volatile ChopsDlcManifest<DisembodiedChunk> installedManifest;

    private ChopsDlcToProductBindingKey chopsDlcToProductBindingKey;

    private Set<KnownProblem> knownProblems = new HashSet<>();

    /**
     * Only name, GLES3 flag, initial state, tests and hidden are set here. Error and errorExtra
     * stay null, and progress, estimate, speed and update size stay zero until their setters run.
     */
    public BenchmarkDto(String dlcName, boolean gles3Required, BenchmarkDto.DlcState dlcState, ImmutableList<BenchmarkTestDto> tests, boolean hidden) {
        this.dlcName = dlcName;
        this.gles3Required = gles3Required;
        this.dlcState = dlcState;
        this.tests = tests;
        this.hidden = hidden;
    }

    public String getDlcName() {
        return dlcName;
    }

    public BenchmarkDto.DlcState getDlcState() {
        return dlcState;
    }

    public boolean isGles3Required() {
        return gles3Required;
    }

    public void setDlcState(DlcState dlcState) {
        this.dlcState = dlcState;
    }

    public String getError() {
        return error;
    }

    /**
     * Stores the varargs array as errorExtra. Calling with only a message gives an empty array
     * rather than null, so toString shows "errorExtra=[]" instead of "errorExtra=null".
     */
    public void setError(String error, String... extra) {
        this.error = error;
        this.errorExtra = extra;
    }

    public String[] getErrorExtra() {
        return errorExtra;
    }

    public void setErrorExtra(String[] errorExtra) {
        this.errorExtra = errorExtra;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getEstimate() {
        return estimate;
    }

    public void setEstimate(int estimate) {
        this.estimate = estimate;
    }

    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public ImmutableList<BenchmarkTestDto> getTests() {
        return tests;
    }

    public void setUpdateTo(ChopsDlcManifest<DisembodiedChunk> dlc) {
        // Wraps the manifest with ImmutableList.of, which throws NullPointerException for a null
        // argument, so this overload cannot clear updateTo.
        setUpdateTo(ImmutableList.of(dlc));
    }

    public void setUpdateTo(List<ChopsDlcManifest<DisembodiedChunk>> dlcs) {
        this.updateTo = dlcs;
    }

    public List<ChopsDlcManifest<DisembodiedChunk>> getUpdateTo() {
        return updateTo;
    }

    public ChopsDlcManifest<DisembodiedChunk> getInstalledManifest() {
        return installedManifest;
    }

    public void setInstalledManifest(ChopsDlcManifest<DisembodiedChunk> dlc) {
        installedManifest = dlc;
    }

    public DlcOperation getLastOperation() {
        return lastOperation;
    }

    public void setLastOperation(DlcOperation lastOperation) {
        this.lastOperation = lastOperation;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the contents of errorExtra rather than the array's identity.
        // gles3Required, hidden and known problems are not included.
        return "BenchmarkDto{" +
                "dlcName='" + dlcName + '\'' +
                ", dlcState=" + dlcState +
                ", error='" + error + '\'' +
                ", errorExtra=" + Arrays.toString(errorExtra) +
                ", progress=" + progress +
                ", estimate=" + estimate +
                ", currentSpeed=" + currentSpeed +
                ", lastOperation=" + lastOperation +
                ", tests=" + tests +
                ", updateTo=" + updateTo +
                ", installedManifest=" + installedManifest +
                '}';
    }

    /**
     * Builds a new key from the package name on every call.
     */
    public ChopsDlcToProductBindingKey getChopsDlcToProductBindingKey() {
        return new ChopsDlcToProductBindingKey(getDlcName());
    }


    public void addKnownProblem(KnownProblem problem) {
        knownProblems.add(problem);
    }

    /**
     * Returns the backing set itself, so the caller and addKnownProblem share one collection.
     */
    public Set<KnownProblem> getKnownProblems() {
        return knownProblems;
    }

}
