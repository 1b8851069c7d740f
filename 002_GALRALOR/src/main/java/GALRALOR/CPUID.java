/*
 * Keeps one lazily created object that gathers device and processor facts and formats them as a
 * text report. Creating it also creates the SOCInfos and BatteryInfos holders. init and refresh
 * pass straight to SOCInfos. printReport reads those fields, Build constants and the shared
 * SystemUtils to rebuild m_szReport. Storage and RAM figures come from StatFs, /proc/meminfo and
 * ActivityManager, and the battery receiver copies broadcast extras into batteryinfos.
 */
package GALRALOR;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class CPUID {
	/**
	 * Private, so getInstance is the only way to obtain an object.
	 */
	private 	CPUID()
	{
		sensorList = null;
		socinfos = new SOCInfos();
		batteryinfos = new BatteryInfos();
		m_szReport = "";
	}

	/** @category JNI */
	public static native int iCPUID(int axinfo,  int ecinfo, int[] eaxinfo);

	public void 	clear()
	{
		// Only drops the static reference; the next getInstance builds a new object with empty
		// holders, while callers still holding the old one keep using it.
		instance = null;
	}
	
	public static CPUID getInstance()
	{
		// Created on the first call and then returned unchanged until clear resets the reference.
		if(instance ==  null)
		{
			instance = new CPUID();
		}
		return (instance);
	}
	
	public void init()
	{
	    socinfos.init();
	}
	
	public	void printReport()
	{
		// Reset first so that repeated calls rebuild the report instead of appending to the
		// previous text.
		m_szReport = "";
		m_szReport += "CPU : " + socinfos.m_szProcInfoName + "\n";
		m_szReport += "Name : " + socinfos.m_szName + "\n";
		if(!"".equals(socinfos.m_szSubModel))
			m_szReport += "Model : " + socinfos.m_szSubModel + "\n";
		m_szReport += "Arch : " + socinfos.m_szArchitecture + "\n";
		m_szReport += "Rev : " + socinfos.m_szRevision + "\n";
		m_szReport += "Cores : " + socinfos.m_iNbCPUs + "\n";
		// Zero-padded to eight upper-case hex digits, so a value of 0x1234 prints as 0x00001234.
		if(socinfos.m_iCPUID_L > 0)
			m_szReport += "CPUID : 0x" + String.format("%08X",socinfos.m_iCPUID_L) + "\n";
		if(socinfos.m_iNbCompCores > 0)
			m_szReport += "Comp. Cores : " + socinfos.m_iNbCompCores + "\n";
		if(socinfos.m_iProcess > 0)
			m_szReport += "Process : " + socinfos.m_iProcess + " nm\n";
		// Integer division by 1000 drops the remainder, so a stored 1804800 prints as 1804 MHz.
		m_szReport += "Max Clock : " + (socinfos.m_iMaxClockFrequency / 1000) + " MHz\n";
		m_szReport += "GPU Vendor : " + socinfos.m_szGPUVendor + "\n";
		m_szReport += "GPU Renderer : " + socinfos.m_szGPURenderer + "\n";
		// The identifier block is printed only for a non-negative implementer id and ends with a
		// blank line.
		if(socinfos.m_iImplementerId >= 0)
		{
			m_szReport += "Impl.id : 0x" + Integer.toHexString(socinfos.m_iImplementerId) + "\n";
			m_szReport += "Arch.id : 0x" + Integer.toHexString(socinfos.m_iArchitecture) + "\n";
			m_szReport += "Var.id : " + socinfos.m_iVariant + "\n";
			m_szReport += "Part.id : 0x" + Integer.toHexString(socinfos.m_iPart) + "\n";
			m_szReport += "Rev.id : " + socinfos.m_iRevision + "\n";
			m_szReport += "\n";
		}
		m_szReport += "Model : " + Build.MODEL + " (" + Build.PRODUCT + ")" + "\n";
		m_szReport += "Manufacturer : " + Build.MANUFACTURER + "\n";
		m_szReport += "Board : " + Build.BOARD + "\n";
		m_szReport += "Hardware : " + Build.HARDWARE + "\n";
		m_szReport += "Android Ver. : " + Build.VERSION.RELEASE + "\n";
		m_szReport += "\n";
		// Appends the ABI lines and the raw /proc/cpuinfo text built by SystemUtils.
		m_szReport += "CPUInfos : \n" + sysUtils.get_cpu_info() + "\n";
    }
	
	public float getTotalMemory() {
	        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
	        @SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
	        @SuppressWarnings("deprecation")
			long totalBlocks = stat.getBlockCount();
	        // Bytes are converted to GiB: 1000000 blocks of 4096 bytes give 4096000000 /
	        // 1073741824, about 3.81.
	        return (float)(totalBlocks * blockSize) / (1024.f * 1024.f * 1024.f);
	    }

	    /**
	     * Same calculation as getTotalMemory, but over the free blocks of the data partition.
	     */
	    public float getAvailableMemory() {
	        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
	        @SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
	        @SuppressWarnings("deprecation")
			long freeBlocks = stat.getFreeBlocks();
	        return (float)(freeBlocks * blockSize) / (1024.f * 1024.f * 1024.f);
	    }

	    @SuppressWarnings("resource")
		public int getTotalRAM() {
	    	int totalRam = 0;
	    	RandomAccessFile reader = null;
	    	
	    	 try {
	             reader = new RandomAccessFile("/proc/meminfo", "r");
	             // Only the first line is read; for "MemTotal:  3809568 kB" the split on " kB"
	             // leaves "MemTotal:  3809568", and the last space-separated token is the number.
	             String load = reader.readLine();
	             String[] results = load.split(" kB");
	             String[] aRes = results[0].split(" ");
	             String total = aRes[aRes.length - 1];
	             // kB to MB
	             totalRam = Math.round(Integer.parseInt(total) / 1024);
	         } catch (IOException ex) {
	             ex.printStackTrace();
	         } finally {
	             // The reader is closed in finally, so it is released whether or not reading
	             // succeeded.
	             if (reader != null) {
	                 try {
	                     reader.close();
	                 } catch (IOException ex) {
	                     ex.printStackTrace();
	                 }
	             }
	         }
			return totalRam;
	    }

	    public int getAvailableRAM(Context context) {
	        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        activityManager.getMemoryInfo(mi);
	        // Whole megabytes, truncated by the two integer divisions.
	        return (int) (mi.availMem / 1024 / 1024);
	    }

		public void refresh() {
	    	// Any exception from SOCInfos.refresh is printed and swallowed, so callers never see a
	    	// failure.
	    	try {
				socinfos.refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
        public BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        
            @Override
            public final void onReceive(Context context, Intent intent) {
            	 // Each int extra that is absent defaults to 0.
            	 batteryinfos.m_iHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            	 batteryinfos.m_iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            	 batteryinfos.m_iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            	 batteryinfos.m_bPresent = intent.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT);
            	 batteryinfos.m_iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            	 batteryinfos.m_iStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            	 batteryinfos.m_szTechnology = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
            	 batteryinfos.m_iTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            	 batteryinfos.m_iVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            }
        };
        
    	public static int	m_iTemperatureUnit = 0;
    	public BatteryInfos		batteryinfos;
    	public	static boolean  		m_bDoGPU = true;
    	public static boolean		m_bDoCPULoad = true;
    	public	static boolean  		m_bDoSensors = true;
    	static {
		System.loadLibrary("cpuid");
		instance = null;
	}
	public List<Sensor>	sensorList;
	public static SystemUtils	sysUtils = new SystemUtils();
	public	SOCInfos	socinfos;
	public	String		m_szReport;
	private static CPUID instance;
	
}
