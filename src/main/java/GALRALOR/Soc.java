package GALRALOR;

import java.util.ArrayList;

/**
 * One physical SoC or package: its name, core sets (up to three clusters), caches, clocks and GPU.
 * Strings start as the literal "" because callers compare them by reference.
 */
public class Soc
{
	public String m_szName = "";
	public String m_szProcInfoName = "";
	public String m_szSubModel = "";
	public String m_szArchitecture = "";
	public String m_szCodename = "";
	public String m_szGPUVendor = "";
	public String m_szGPURenderer = "";

	public int m_iID = 0;
	public int m_iNbCPUs = 0;
	public int m_iNbClusters = 0;
	public int m_big_LITTLE = 0;
	public int m_iMaxClockFrequency = 0;
	public int m_iMinClockFrequency = 0;
	public int m_iMaxGPUFrequency = 0;
	public int m_iGPUFrequency = 0;
	public int m_iGPULoad = 0;
	public int m_iProcess = 0;
	public int m_iLogo_ID = 0;
	public int[] m_iCoreFrequency = new int[0];

	public CoreSet m_CoreSet_0 = null;
	public CoreSet m_CoreSet_1 = null;
	public CoreSet m_CoreSet_2 = null;
	public CoreSet[] m_Clusters = new CoreSet[3];
	public ArrayList<CacheLevel> m_Caches = new ArrayList<>();
}
