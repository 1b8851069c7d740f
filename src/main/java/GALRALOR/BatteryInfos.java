package GALRALOR;

import android.content.Context;
import android.os.BatteryManager;

/**
 * Battery state. CPUID's battery receiver fills the fields from the battery-changed intent
 * (BatteryManager codes, temperature in tenths of a degree, voltage in mV); iGetBatteryData()
 * reads what the kernel's power supply class offers in between.
 */
public class BatteryInfos
{
	public static final String BATTERY_DIR = "/sys/class/power_supply/battery/";

	public int m_iHealth = 0;
	public int m_iLevel = 0;
	public int m_iPlugged = 0;
	public int m_iScale = 0;
	public int m_iStatus = 0;
	public int m_iTemperature = 0;
	public int m_iVoltage = 0;
	public boolean m_bPresent = false;
	public String m_szTechnology = "";

	/**
	 * Reads level, voltage and temperature from the power supply class. A file that cannot be read
	 * leaves its field as it was. Returns -1 when there is no battery directory, else 0.
	 */
	public int iGetBatteryData()
	{
		try
		{
			int iLevel = CPUID.sysUtils.readSystemFileAsInt(BATTERY_DIR + "capacity");
			if (iLevel < 0)
				return -1;
			m_iLevel = iLevel;
			m_iScale = 100;
			m_bPresent = true;
			// voltage_now is in uV
			int iVoltage = CPUID.sysUtils.readSystemFileAsInt(BATTERY_DIR + "voltage_now");
			if (iVoltage > 0)
				m_iVoltage = iVoltage / 1000;
			int iTemperature = CPUID.sysUtils.readSystemFileAsInt(BATTERY_DIR + "temp");
			if (iTemperature > 0)
				m_iTemperature = iTemperature;
		}
		catch (Exception e)
		{
			return -1;
		}
		return 0;
	}

	/**
	 * Design capacity in mAh from the platform power profile, 0 when it cannot be read.
	 */
	public float fGetBatteryCapacity(Context context)
	{
		try
		{
			Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
					.getConstructor(Context.class).newInstance(context);
			return ((Double) powerProfile.getClass().getMethod("getBatteryCapacity").invoke(powerProfile)).floatValue();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public String szGetHealthStatus()
	{
		switch (m_iHealth)
		{
			case BatteryManager.BATTERY_HEALTH_GOOD: return "Good";
			case BatteryManager.BATTERY_HEALTH_OVERHEAT: return "Overheat";
			case BatteryManager.BATTERY_HEALTH_DEAD: return "Dead";
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "Over voltage";
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return "Unspecified failure";
			case BatteryManager.BATTERY_HEALTH_COLD: return "Cold";
			default: return "Unknown";
		}
	}

	public String szGetChargeStatus()
	{
		switch (m_iStatus)
		{
			case BatteryManager.BATTERY_STATUS_CHARGING: return "Charging";
			case BatteryManager.BATTERY_STATUS_DISCHARGING: return "Discharging";
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "Not charging";
			case BatteryManager.BATTERY_STATUS_FULL: return "Full";
			default: return "Unknown";
		}
	}
}
