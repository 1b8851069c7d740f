package com.nornetec.booga.model;

import com.nornetec.arielle.util.JsonUtil;

/**
 * Battery level and whether it allows a battery test, as JSON for the pages.
 */
public class BatteryInfo {

    public enum BatteryState {
        OK,
        ERROR_NO_BATTERY_DATA,
        ERROR_NOT_ENOUGH_BATTERY,
        ERROR_PLUGGED_IN
    }

    private int batteryLevel;
    private BatteryState batteryState;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public BatteryState getBatteryState() {
        return batteryState;
    }

    public void setBatteryState(BatteryState batteryState) {
        this.batteryState = batteryState;
    }

    public String toJson() {
        return JsonUtil.serialize(this);
    }
}
