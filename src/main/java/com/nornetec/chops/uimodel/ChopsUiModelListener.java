/*
 * Callbacks through which the UI model reports state changes, progress, device-list updates and
 * power-save switching.
 */
package com.nornetec.chops.uimodel;

import com.nornetec.chops.uimodel.dto.BenchmarkDto;

public interface ChopsUiModelListener {
  void onUpdateCallbackDownloadCompletedHook(BenchmarkDto benchmark);
  void onUpdateCallbackCompletedHook();
  void onUpdateDeviceListHook();
  void forcePowersaveOffHook();
  void forcePowersaveOnHook();

  void onModelChange();
}
