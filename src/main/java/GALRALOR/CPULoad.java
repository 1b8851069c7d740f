package GALRALOR;

import java.io.RandomAccessFile;

/**
 * Overall CPU load from the "cpu" line of /proc/stat. Each getUsage() stores in m_lUsage the busy
 * percentage since the previous call (since boot on the first call).
 */
public class CPULoad
{
	public long m_lUsage = 0;
	private long m_lIdle = 0;
	private long m_lTotal = 0;

	public CPULoad()
	{
		getUsage();
	}

	public long getUsage()
	{
		try
		{
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			// "cpu  user nice system idle iowait irq softirq steal ..."
			String[] toks = reader.readLine().split(" +");
			reader.close();
			long idle = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
			long total = 0;
			for (int i = 1; i < toks.length && i <= 8; i++)
				total += Long.parseLong(toks[i]);
			if (total > m_lTotal)
				m_lUsage = 100 - (100 * (idle - m_lIdle)) / (total - m_lTotal);
			m_lIdle = idle;
			m_lTotal = total;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return m_lUsage;
	}
}
