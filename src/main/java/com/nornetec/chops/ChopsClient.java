package com.nornetec.chops;

import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

/**
 * The main screen's chops: commands go in, state changes come out through the
 * ChopsStateListeners of its config.
 */
public interface ChopsClient {

    void fireCommand(ChopsDlcToProductBindingKey dlc, DlcCommand command);

    void fireCommand(OverallCommand command);
}
