package GALRALOR;

/**
 * One cluster of identical cores of a SoC (ARM core set, x86 package topology or a generic set).
 * Names start as the literal "" because callers compare them by reference.
 */
public abstract class CoreSet
{
	public String m_szName = "";
	public String m_szRevision = "";
	public int m_iNbCores = 0;
	public int m_iMinClockFrequency = 0;
	public int m_iMaxClockFrequency = 0;

	/**
	 * Compact identifier of the cores, "" when unknown.
	 */
	public String szGetProcessorID()
	{
		return "";
	}

	public String szGetProcessorID_2()
	{
		return szGetProcessorID();
	}
}
