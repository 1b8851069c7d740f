package GALRALOR;

/**
 * One cache of a SoC: how many instances of it there are, its level, type (CPUID leaf 4 code)
 * and size in KB.
 */
public class CacheLevel
{
	public int m_iCount;
	public int m_iLevel;
	public int m_iType;
	public int m_iSize;

	public CacheLevel(int count, int level, int type, int size)
	{
		m_iCount = count;
		m_iLevel = level;
		m_iType = type;
		m_iSize = size;
	}
}
