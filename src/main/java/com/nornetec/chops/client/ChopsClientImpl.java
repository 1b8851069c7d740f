package com.nornetec.chops.client;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.client.impl.UpdateInfo;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.ChopsStateListener;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.engine.DiscoveryCallbackAdapter;
import com.nornetec.chops.engine.UninstallCallback;
import com.nornetec.chops.engine.UpdateCallbackAdapter;
import com.nornetec.chops.engine.impl.ChopsEngineImpl;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.progress.SimpleProgress;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main screen's chops client: a state machine over the chops engine. Discovery sets each DLC
 * to INSTALLED, INSTALL_AVAILABLE, UPDATE_REQUIRED or NOT_AVAILABLE; install and uninstall run
 * through the engine and end with a new discovery, or in ERROR with the failure's problem name.
 * Every change goes to the config's state listeners as a ChopsTransition.
 */
public class ChopsClientImpl implements com.nornetec.chops.ChopsClient {

    private static final Logger log = LoggerFactory.getLogger(ChopsClientImpl.class);

    private final ChopsClientConfig config;
    private final ChopsEngineImpl engine;

    private OverallState overallState = OverallState.UNKNOWN;
    private Progress progress = SimpleProgress.ZERO;
    private Map<ChopsDlcToProductBindingKey, InstallState> states = new HashMap<>();
    private final Map<ChopsDlcToProductBindingKey, String> errors = new HashMap<>();
    private final Map<ChopsDlcToProductBindingKey, Progress> progresses = new HashMap<>();
    private DiscoveryResult discoveryResult;
    private volatile boolean cancelling;

    public ChopsClientImpl(ChopsClientConfig config) {
        this.config = config;
        this.engine = new ChopsEngineImpl(config);
    }

    @Override
    public void fireCommand(OverallCommand command) {
        if (command == OverallCommand.CANCEL) {
            // Outside the lock: interrupted phases report their final states through it.
            cancelling = true;
            engine.shutdown();
            cancelling = false;
        }
        synchronized (this) {
            if (command == OverallCommand.CANCEL) {
                // A fresh discovery shows what the cancelled work left on disk.
                overallState = overallState.isDiscoveryDone() ? OverallState.IDLE : OverallState.UNKNOWN;
            } else if (overallState.isWorking()) {
                refuse(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE, "discovery while " + overallState);
                return;
            }
            startDiscovery();
        }
    }

    @Override
    public synchronized void fireCommand(ChopsDlcToProductBindingKey dlc, DlcCommand command) {
        UpdateInfo info = discoveryResult == null ? null : discoveryResult.getUpdateInfos().get(dlc);
        if (info == null) {
            refuse(ChopsClientFlags.IGNORE_COMMANDS_ON_UNKNOWN_DLCS, command + " on unknown DLC " + dlc);
            return;
        }
        InstallState state = states.get(dlc);
        if (overallState != OverallState.IDLE) {
            refuse(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE, command + " " + dlc + " while " + overallState);
            return;
        }
        switch (command) {
            case INSTALL:
                if (!state.isUpdateable() && state != InstallState.ERROR) {
                    refuse(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE, "install " + dlc + " in " + state);
                    return;
                }
                install(dlc, info.getTargetDlcKey(), state == InstallState.UPDATE_REQUIRED ? InstallState.UPDATING : InstallState.INSTALLING);
                break;
            case UNINSTALL:
                ChopsDlcKey installed = getInstalledKey(dlc);
                if (installed == null) {
                    refuse(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE, "uninstall " + dlc + " in " + state);
                    return;
                }
                uninstall(dlc, installed);
                break;
            default:
                refuse(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE, command + " on " + dlc);
        }
    }

    private void refuse(ChopsClientFlags flag, String what) {
        if (!config.hasClientFlag(flag)) {
            throw new IllegalStateException("chops refuses " + what);
        }
        log.info("ignoring {}", what);
    }

    private ChopsDlcKey getInstalledKey(ChopsDlcToProductBindingKey dlc) {
        for (ChopsDlcKey key : discoveryResult.getCurrentlyInstalledDlcs()) {
            if (key.getChopsDlcToProductBindingKey().equals(dlc)) {
                return key;
            }
        }
        return null;
    }

    private void startDiscovery() {
        OverallState previous = overallState;
        Map<ChopsDlcToProductBindingKey, InstallState> previousStates = states;
        overallState = OverallState.DISCOVERING;
        progress = SimpleProgress.ZERO;
        notifyListeners(previous, previousStates);
        try {
            engine.startDiscovery(new DiscoveryCallbackAdapter() {
                @Override
                public void onUpdateAnalysisCompleted(DiscoveryResult result) {
                    super.onUpdateAnalysisCompleted(result);
                    onDiscovered(result);
                }
            });
        } catch (RuntimeException e) {
            // The engine refuses discovery while other chops work holds its locks.
            overallState = previous;
            notifyListeners(OverallState.DISCOVERING, states);
            if (!config.hasClientFlag(ChopsClientFlags.IGNORE_ENGINE_LOCKS_ON_IDLE_TRANSITION)) {
                throw e;
            }
            log.warn("discovery refused", e);
        }
    }

    private synchronized void onDiscovered(DiscoveryResult result) {
        discoveryResult = result;
        Map<ChopsDlcToProductBindingKey, InstallState> previousStates = states;
        Map<ChopsDlcToProductBindingKey, InstallState> next = new HashMap<>();
        boolean canDownload = config.getEnv() != ChopsEnvironment.NO_NET && !result.isOffline();
        for (Map.Entry<ChopsDlcToProductBindingKey, UpdateInfo> entry : result.getUpdateInfos().entrySet()) {
            UpdateInfo info = entry.getValue();
            boolean available = canDownload || info.isSideloadable();
            InstallState state;
            switch (info.getUpdateType()) {
                case NEW:
                    state = available ? InstallState.INSTALL_AVAILABLE : InstallState.NOT_AVAILABLE;
                    break;
                case UPDATE:
                case ROLLBACK:
                    state = available ? InstallState.UPDATE_REQUIRED : InstallState.INSTALLED;
                    break;
                case NO_UPDATE:
                case UNINSTALL:
                    state = InstallState.INSTALLED;
                    break;
                default:
                    state = info.getCurrentlyInstalledVersion().isValid() ? InstallState.INSTALLED : InstallState.NOT_AVAILABLE;
            }
            next.put(entry.getKey(), state);
            errors.remove(entry.getKey());
            progresses.remove(entry.getKey());
        }
        states = next;
        overallState = OverallState.IDLE;
        progress = new SimpleProgress(100, 0, 0);
        notifyListeners(OverallState.DISCOVERING, previousStates);
    }

    private void install(final ChopsDlcToProductBindingKey dlc, ChopsDlcKey target, InstallState working) {
        ImmutableSet<ChopsDlcKey> started = engine.startUpdate(discoveryResult, ImmutableList.of(target), new UpdateCallbackAdapter() {
            @Override
            public void onUpdateProgress(ImmutableCollection<ChopsDlcKey> dlcs, Progress dlcProgress) {
                onWorkProgress(dlc, dlcProgress);
            }

            @Override
            public void onStateChange(ImmutableCollection<ChopsDlcKey> dlcs, UpdateState state) {
                super.onStateChange(dlcs, state);
                if (state.isTerminalState()) {
                    onWorkDone(dlc, state == UpdateState.COMPLETED,
                               UpdateCallback.DownloadProblem.DOWNLOAD_FAILED.toString());
                }
            }
        });
        startWork(dlc, started, working);
    }

    private void uninstall(final ChopsDlcToProductBindingKey dlc, ChopsDlcKey installed) {
        ImmutableSet<ChopsDlcKey> started = engine.startUninstall(discoveryResult, ImmutableList.of(installed), new UninstallCallback() {
            @Override
            public void onStateChange(ImmutableCollection<ChopsDlcKey> dlcs, UninstallState state) {
                if (state.isTerminalState()) {
                    onWorkDone(dlc, state == UninstallState.COMPLETED,
                               com.nornetec.chops.client.UninstallCallback.UninstallError.COULD_NOT_DELETE.toString());
                }
            }

            @Override
            public void onProgress(ImmutableCollection<ChopsDlcKey> dlcs, Progress dlcProgress) {
                onWorkProgress(dlc, dlcProgress);
            }
        });
        startWork(dlc, started, InstallState.UNINSTALLING);
    }

    private void startWork(ChopsDlcToProductBindingKey dlc, ImmutableSet<ChopsDlcKey> started, InstallState working) {
        if (started.isEmpty()) {
            log.warn("chops engine did not start work on {}", dlc);
            return;
        }
        Map<ChopsDlcToProductBindingKey, InstallState> previousStates = states;
        states = new HashMap<>(states);
        states.put(dlc, working);
        errors.remove(dlc);
        progresses.put(dlc, SimpleProgress.ZERO);
        OverallState previous = overallState;
        overallState = OverallState.WORKING;
        progress = SimpleProgress.ZERO;
        notifyListeners(previous, previousStates);
    }

    private synchronized void onWorkProgress(ChopsDlcToProductBindingKey dlc, Progress dlcProgress) {
        progresses.put(dlc, dlcProgress);
        progress = dlcProgress;
        notifyListeners(overallState, states);
    }

    private synchronized void onWorkDone(ChopsDlcToProductBindingKey dlc, boolean completed, String problem) {
        if (cancelling) {
            // The cancel's own discovery follows.
            return;
        }
        if (completed) {
            overallState = OverallState.IDLE;
            startDiscovery();
            return;
        }
        Map<ChopsDlcToProductBindingKey, InstallState> previousStates = states;
        states = new HashMap<>(states);
        states.put(dlc, InstallState.ERROR);
        errors.put(dlc, problem);
        OverallState previous = overallState;
        overallState = OverallState.IDLE;
        notifyListeners(previous, previousStates);
    }

    private void notifyListeners(OverallState previous, Map<ChopsDlcToProductBindingKey, InstallState> previousStates) {
        ChopsTransition transition = new ChopsTransition(previous, overallState, progress, previousStates, states,
                                                         errors, progresses);
        log.debug("chops transition {}", transition);
        for (ChopsStateListener listener : config.getStateListeners()) {
            listener.onTransition(transition);
        }
    }
}
