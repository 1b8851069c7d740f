/*
 * Builds a picture of the device's processors from kernel files, CPUID and Android Build
 * properties, and reads live CPU and GPU clocks and GPU load. init counts the CPU directories,
 * picks one of three parsers from the primary ABI, lets it fill m_SocTable, then calls refresh.
 * Each parser copies m_szSystemGPUVendor and m_szSystemGPURenderer into the Soc objects it
 * creates, and the Arm parser matches substrings of them, so callers must set those fields before
 * init. After init, refresh can be called repeatedly to update each Soc's per-core clocks, GPU
 * clock and GPU load, and to sample m_CPULoad when it exists.
 */
package GALRALOR;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

public class SocInfos
{
	public final static String TAG = "SocInfos";

	/**
	 * Values stored in Soc.m_big_LITTLE. parseArmCpuInfo sets UNKNOWN (7) as soon as it finds a
	 * second core set. Vendor rules that run later may replace it with CLUSTER_SWITCH, HMP or IKS.
	 */
	public final static int BIG_LITTLE_CLUSTER_SWITCH = 1;
	public final static int BIG_LITTLE_HMP = 2;
	public final static int BIG_LITTLE_IKS = 3;
	public final static int BIG_LITTLE_UNKNOWN = 7;
	/**
	 * Created by init only when CPUID.m_bDoCPULoad is set and the SDK level is below 26. refresh
	 * calls getUsage on it only when it is non-null.
	 */
	public CPULoad m_CPULoad = null;
	/**
	 * Holds one entry per processor package. The Arm and MIPS parsers add a single Soc; the x86
	 * parser adds one per distinct package ID. init clears it before parsing, so calling init
	 * again does not pile up duplicate entries.
	 */
	public ArrayList<Soc> m_SocTable;
	/**
	 * Set by the caller before init. The parsers copy these strings into each Soc at creation
	 * time, so a later change does not reach Soc objects that already exist.
	 */
	public String m_szSystemGPUVendor;
	public String m_szSystemGPURenderer;
	/**
	 * Set from countSystemCPUs at the start of init. Parsers size their per-core arrays from it,
	 * and refresh uses it as the bound on which core indices may be read.
	 */
	public int m_iNbSystemCPUs;

	/**
	 * Returns null only when the table is empty. Any other index goes straight to ArrayList.get,
	 * so an index at or past the size throws IndexOutOfBoundsException.
	 */
	public Soc GetSoc(int index)
	{
		if(m_SocTable.size() > 0)
			return m_SocTable.get(index);
		else
			return null;
	}

	/**
	 * Leaves the table and the GPU strings empty and reads nothing from the system; init does all
	 * detection.
	 */
	SocInfos()
	{
		m_SocTable = new ArrayList<>();
		m_szSystemGPUVendor = "";
		m_szSystemGPURenderer = "";
	}

	/**
	 * Counts entries in the kernel CPU directory whose whole name is "cpu" followed by digits.
	 * Pattern.matches needs a full match, so siblings such as cpufreq or cpuidle are not counted;
	 * cpu0 through cpu7 give 8. If listing fails, listFiles can return null. The resulting
	 * exception, like any other in the block, makes the method report 1 CPU.
	 */
	private int countSystemCPUs()
	{
		int count = 0;
		try
		{
			final class CpuDirFilter implements FileFilter
			{
				@Override
				public final boolean accept(File p1)
				{
					if(Pattern.matches("cpu[0-9]+", p1.getName()))
						return true;
					else
						return false;
				}
			}
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuDirFilter());
			count = files.length;
		}
		catch (Exception ex)
		{
			count = 1;
		}
		return count;
	}

	/**
	 * Builds one Soc for the whole device in two phases. First it scans /proc/cpuinfo and sorts
	 * the cores into up to three core sets (A, B, C) by implementer, variant, part and revision.
	 * Then it names the SoC from set A's implementer and part, Build hardware, board, model and
	 * manufacturer, the cpuinfo Hardware line, CPU clocks and the GPU strings. Most rules are
	 * independent ifs run in sequence, so when several match, the last one to run sets the name.
	 * It returns true whenever it reaches the end.
	 */
	private boolean parseArmCpuInfo() throws IOException
	{
		FileInputStream is = new FileInputStream("/proc/cpuinfo");
		Scanner scanner = new Scanner(is);

		// Build values are lowercased with Locale.ENGLISH so the contains tests below, which use
		// lowercase literals, give the same result under any device locale.
		String szLineSeparator = System.getProperty("line.separator");
		String szHardware = Build.HARDWARE.toLowerCase(Locale.ENGLISH);
		String szModel = Build.MODEL.toLowerCase(Locale.ENGLISH);
		String szBoard = Build.BOARD.toLowerCase(Locale.ENGLISH);
		String szManufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
		// Filled from the cpuinfo Hardware line with the text after the colon taken as-is, leading
		// whitespace included. It stays empty when the file has no such line, and then every
		// substring test on it fails.
		String szCpuInfoHardware = "";

		// The Soc joins the table before any parsing, so it is still present if the scan stops
		// early. The per-core frequency array has one slot per system CPU, and refresh fills it
		// later.
		Soc soc = new Soc();
		soc.m_iNbCPUs = this.m_iNbSystemCPUs;
		soc.m_szGPUVendor = this.m_szSystemGPUVendor;
		soc.m_szGPURenderer = this.m_szSystemGPURenderer;
		soc.m_iMaxGPUFrequency = getGPUMaxFrequency();
		soc.m_iCoreFrequency = new int[this.m_iNbSystemCPUs];
		// Default logo id. A matched vendor rule below replaces it.
		soc.m_iLogo_ID = 1;
		this.m_SocTable.add(soc);

		// The three core sets: A always exists, while B and C are created only when a value
		// differs from what the earlier set already holds. Throughout, the code treats -1 in a
		// field as not yet set.
		ArmCpuIdentity CoreSet_A = null;
		ArmCpuIdentity CoreSet_B = null;
		ArmCpuIdentity CoreSet_C = null;

		CoreSet_A = new ArmCpuIdentity();
		// A's core count starts at zero and only "CPU part" lines add to it; the adjustments after
		// the loop rely on that count.
		CoreSet_A.m_iNbCores = 0;
		// A's clock range comes from cpu0, which makes set A stand for the lowest-numbered CPUs. B
		// and C later read from the CPUs that follow A's cores.
		CoreSet_A.m_iMinClockFrequency = this.getCPUMinFrequency(0);
		CoreSet_A.m_iMaxClockFrequency = this.getCPUMaxFrequency(0);

		// Scanner.findInLine searches only up to the next line separator and leaves the position
		// unchanged when it finds nothing, so each test probes the same line. Every branch must
		// consume the rest of that line, or hasNextLine would keep returning the same line
		// forever. The patterns are case-sensitive and can match anywhere in the line, which is
		// why the capitalised label is tested apart from the lowercase one.
		try
		{
			// Read /proc/cpuinfo File
			while (scanner.hasNextLine())
			{
				String varCpuInfo = null;

				if (scanner.findInLine("Processor\t:") != null) // Old format
				{
					// With the older label, the rest of the line, leading space included, becomes
					// the processor name.
					soc.m_szProcInfoName = scanner.nextLine();
				}
				else if (scanner.findInLine("processor\t:") != null)
				{
					// next() takes only the first token after the label, so nextLine below drops
					// whatever remains of the line.
					varCpuInfo = scanner.next();
					try
					{
						Integer.decode(varCpuInfo);
					}
					catch (Exception e)
					{

					}
					scanner.nextLine();
				}
				else if (scanner.findInLine("model name\t:") != null)
				{
					soc.m_szProcInfoName = scanner.nextLine();
				}
				else if (scanner.findInLine("CPU implementer\t:") != null) // May have multiple implementers
				{
					varCpuInfo = scanner.next();
					try
					{
						// Integer.decode accepts a 0x prefix, so 0x41 becomes 65. The first value
						// seeds A; a different value goes to B, and a third distinct value goes to
						// C. A fourth distinct value is dropped, and a value already held by a set
						// changes nothing.
						int iImplementer = Integer.decode(varCpuInfo).intValue();
						if(CoreSet_A.m_iImplementer == -1)
							CoreSet_A.m_iImplementer = iImplementer;
						else if(CoreSet_A.m_iImplementer != iImplementer)
						{
							if(CoreSet_B == null)
								CoreSet_B = new ArmCpuIdentity();
							if(CoreSet_B.m_iImplementer == -1)
								CoreSet_B.m_iImplementer = iImplementer;
							else if(CoreSet_B.m_iImplementer != iImplementer)
							{
								if(CoreSet_C == null)
									CoreSet_C = new ArmCpuIdentity();
								if(CoreSet_C.m_iImplementer == -1)
									CoreSet_C.m_iImplementer = iImplementer;
							}
						}
					}
					catch (Exception e)
					{

					}
					// Discards the rest of the implementer line so the next loop pass starts on a
					// fresh line.
					scanner.nextLine();
				}
				else if (scanner.findInLine("CPU variant\t:") != null) // May have multiple cores of multiple variants or one
				{
					// Reads the whole remainder because the value may be several numbers joined by
					// "&". In that form the first number goes to A and the second to B, and any
					// further numbers are ignored. Only spaces are stripped, so " 0x1 & 0x2" gives
					// A variant 1 and B variant 2. A tab left in a token makes decode throw, and
					// the catch then skips the line.
					String s = scanner.nextLine();
					try
					{
						if(s.contains("&"))
						{
							String[] values = s.split("&");
							CoreSet_A.m_iVariant = Integer.decode(values[0].replaceAll(" ", ""));
							if(CoreSet_B == null)
								CoreSet_B = new ArmCpuIdentity();
							CoreSet_B.m_iVariant = Integer.decode(values[1].replaceAll(" ", ""));
						}
						else
						{
							int iVariant = Integer.decode(s.replaceAll(" ", ""));
							if(CoreSet_A.m_iVariant == -1)
								CoreSet_A.m_iVariant = iVariant;
							else if(CoreSet_A.m_iVariant != iVariant)
							{
								// A new B created here copies A's implementer, so B is not left
								// unset when cpuinfo never shows a second implementer value.
								if(CoreSet_B == null)
								{
									CoreSet_B = new ArmCpuIdentity();
									CoreSet_B.m_iImplementer = CoreSet_A.m_iImplementer;
								}
								if(CoreSet_B.m_iVariant == -1)
									CoreSet_B.m_iVariant = iVariant;
								else if(CoreSet_B.m_iVariant != iVariant)
								{
									if(CoreSet_C == null)
										CoreSet_C = new ArmCpuIdentity();
									if(CoreSet_C.m_iVariant == -1)
										CoreSet_C.m_iVariant = iVariant;
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}
				else if (scanner.findInLine("CPU architecture:") != null)
				{
					// Handles the label without a tab. The value goes only to A; B and C copy it
					// after the loop if they have none. A non-numeric token fails decode and
					// leaves the field unchanged.
					varCpuInfo = scanner.next();
					try
					{
						CoreSet_A.m_iArchitecture = Integer.decode(varCpuInfo);
					}
					catch (Exception e)
					{

					}
					scanner.nextLine();
				}
				else if (scanner.findInLine("CPU architecture\t:") != null)
				{
					// Same as the branch above, for the label written with a tab before the colon.
					varCpuInfo = scanner.next();
					try
					{
						CoreSet_A.m_iArchitecture = Integer.decode(varCpuInfo);
					}
					catch (Exception e)
					{

					}
					scanner.nextLine();
				}
				else if (scanner.findInLine("CPU part\t:") != null) // May be a single part number or several different ones
				{
					// Part lines are the only ones that count cores. Each line adds one to the set
					// whose part it matches, seeding A, then B, then C. For example, four lines of
					// part 0x1 followed by four of part 0x2 give A 4 cores and B 4 cores. With the
					// "&" form, parts are set but no core is counted.
					String s = scanner.nextLine();
					try
					{
						if(s.contains("&"))
						{
							String[] values = s.split("&");
							CoreSet_A.m_iPart = Integer.decode(values[0].replaceAll(" ", ""));
							if(CoreSet_B == null)
								CoreSet_B = new ArmCpuIdentity();
							CoreSet_B.m_iPart = Integer.decode(values[1].replaceAll(" ", ""));
						}
						else
						{
							// Example: " 0x1" loses its space and decodes to 1. If A has no part
							// yet it takes 1 with one core; a later line with 1 adds a core to A.
							int iCpuPart = Integer.decode(s.replaceAll(" ", ""));
							if(CoreSet_A.m_iPart == -1)
							{
								CoreSet_A.m_iPart = iCpuPart;
								CoreSet_A.m_iNbCores += 1;
							}
							else if(CoreSet_A.m_iPart == iCpuPart)
								CoreSet_A.m_iNbCores += 1;
							else
							{
								if(CoreSet_B == null)
								{
									// As with variants, a B created from a new part number takes
									// A's implementer.
									CoreSet_B = new ArmCpuIdentity();
									CoreSet_B.m_iImplementer = CoreSet_A.m_iImplementer;
								}
								if(CoreSet_B.m_iPart == -1)
								{
									CoreSet_B.m_iPart = iCpuPart;
									CoreSet_B.m_iNbCores += 1;
								}
								else if(CoreSet_B.m_iPart == iCpuPart)
									CoreSet_B.m_iNbCores += 1;
								else
								{
									if(CoreSet_C == null)
										CoreSet_C = new ArmCpuIdentity();
									if(CoreSet_C.m_iPart == -1)
									{
										CoreSet_C.m_iPart = iCpuPart;
										CoreSet_C.m_iNbCores += 1;
									}
									else if(CoreSet_C.m_iPart == iCpuPart)
										CoreSet_C.m_iNbCores += 1;
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}
				else if (scanner.findInLine("CPU revision\t:") != null) // May be a single revision or several different ones
				{
					// Same three-way split as variants. A B created here does not copy A's
					// implementer; the defaults after the loop fill it from A if it is still
					// unset.
					String s = scanner.nextLine();
					try
					{
						if(s.contains("&"))
						{
							String[] values = s.split("&");
							CoreSet_A.m_iRevision = Integer.decode(values[0].replaceAll(" ", ""));
							if(CoreSet_B == null)
								CoreSet_B = new ArmCpuIdentity();
							CoreSet_B.m_iRevision = Integer.decode(values[1].replaceAll(" ", ""));
						}
						else
						{
							int iCpuRevision = Integer.decode(s.replaceAll(" ", ""));
							if(CoreSet_A.m_iRevision == -1)
								CoreSet_A.m_iRevision = iCpuRevision;
							else if (CoreSet_A.m_iRevision != iCpuRevision)
							{
								if(CoreSet_B == null)
									CoreSet_B = new ArmCpuIdentity();
								if(CoreSet_B.m_iRevision == -1)
									CoreSet_B.m_iRevision = iCpuRevision;
								else if(CoreSet_B.m_iRevision != iCpuRevision)
								{
									if(CoreSet_C == null)
										CoreSet_C = new ArmCpuIdentity();
									if(CoreSet_C.m_iRevision == -1)
										CoreSet_C.m_iRevision = iCpuRevision;
								}
							}
						}
					}
					catch (Exception e)
					{

					}
				}
				else if (scanner.findInLine("Hardware\t:") != null)
				{
					// Keeps the raw Hardware text. Several rules below test its lowercase form,
					// and the 0x51 branch can copy it into the sub-model.
					szCpuInfoHardware = scanner.nextLine();
				}
				else
					scanner.nextLine();
			}
		}
		catch (Exception e)
		{
			// Stop parsing, keep what was read so far
		}
		finally
		{
			// Closing the Scanner also closes the FileInputStream it wraps.
			scanner.close();
		}

		// A single part line is taken to stand for every core: with 8 system CPUs, A goes from 1
		// core to 8.
		if(CoreSet_A.m_iNbCores == 1)
			CoreSet_A.m_iNbCores = soc.m_iNbCPUs; // If only one "CPU part" in /proc/cpuinfo but more processors found
		// With no second set, A owns every CPU even when fewer part lines were counted. For
		// example, 6 of 8 lines read before the scan stopped still gives A 8 cores.
		if((CoreSet_A.m_iNbCores < soc.m_iNbCPUs) && (CoreSet_B == null))
			CoreSet_A.m_iNbCores = soc.m_iNbCPUs;

		// A second set marks the SoC as heterogeneous with unknown scheduling. B inherits
		// implementer and architecture from A when its own lines gave none; this has to happen
		// before resolveCpuName, which works from these fields. B's clocks come from the CPU right
		// after A's cores, so with A at 4 cores they are read from cpu4.
		if(CoreSet_B != null) // If there is second pool of processors
		{
			soc.m_big_LITTLE = BIG_LITTLE_UNKNOWN;
			if(CoreSet_B.m_iImplementer == -1)
				CoreSet_B.m_iImplementer = CoreSet_A.m_iImplementer;
			if(CoreSet_B.m_iArchitecture == -1)
				CoreSet_B.m_iArchitecture = CoreSet_A.m_iArchitecture;
			CoreSet_B.resolveCpuName();
			CoreSet_B.m_iMinClockFrequency = this.getCPUMinFrequency(CoreSet_A.m_iNbCores);
			CoreSet_B.m_iMaxClockFrequency = this.getCPUMaxFrequency(CoreSet_A.m_iNbCores);
		}
		// C is only ever created inside branches where B already exists, so reading B here is
		// reached only with B set. C's clocks come from the CPU after A and B combined: 4 plus 2
		// cores gives cpu6.
		if(CoreSet_C != null)
		{
			if(CoreSet_C.m_iImplementer == -1)
				CoreSet_C.m_iImplementer = CoreSet_B.m_iImplementer;
			if(CoreSet_C.m_iArchitecture == -1)
				CoreSet_C.m_iArchitecture = CoreSet_B.m_iArchitecture;
			CoreSet_C.resolveCpuName();
			CoreSet_C.m_iMinClockFrequency = this.getCPUMinFrequency(CoreSet_A.m_iNbCores + CoreSet_B.m_iNbCores);
			CoreSet_C.m_iMaxClockFrequency = this.getCPUMaxFrequency(CoreSet_A.m_iNbCores + CoreSet_B.m_iNbCores);
		}

		// Scans every system CPU for the widest clock range, skipping zero and the -1 returned by
		// a failed read. The minimum starts at a sentinel above any real kHz value and is reset to
		// -1 if no CPU gave a positive minimum. Example: minimums of 300000 on cpu0 and 400000 on
		// cpu4 leave 300000.
		soc.m_iMaxClockFrequency = -1;
		soc.m_iMinClockFrequency = 999999999;
		int f = -1;
		for (int iCpuIndex = 0; iCpuIndex < m_iNbSystemCPUs; iCpuIndex++)
		{
			f = getCPUMaxFrequency(iCpuIndex);
			if(f > 0)
				if(f > soc.m_iMaxClockFrequency)
				   soc.m_iMaxClockFrequency = f;
			f = getCPUMinFrequency(iCpuIndex);
			if(f > 0)
				if(f < soc.m_iMinClockFrequency)
					soc.m_iMinClockFrequency = f;
		}
		if(soc.m_iMinClockFrequency == 999999999)
			soc.m_iMinClockFrequency = -1;

		// A's name is resolved once its fields are final. The vendor rules below can still
		// overwrite set names and add or replace B and C.
		CoreSet_A.resolveCpuName();

		// Now identify the SoC from the implementer, part numbers, GPU and build properties
		switch(CoreSet_A.m_iImplementer)
		{
			case 0x41: // ARM
			{
				// Listed parts only change the logo id; any part not in the list keeps logo 1 at
				// this point.
				switch (CoreSet_A.m_iPart)
				{
					case 0xC05: case 0xC07: case 0xC08: case 0xC09:
					case 0xC0C: case 0xC0D: case 0xC0E: case 0xC0F:
					case 0xC14: case 0xC15: case 0xC20: case 0xC21: case 0xC23: case 0xC24:
					case 0xD01: case 0xD03: case 0xD04: case 0xD05: case 0xD06: case 0xD07:
					case 0xD08: case 0xD09: case 0xD0A: case 0xD0B: case 0xD0C: case 0xD0D: case 0xD0E:
					case 0xD40: case 0xD41: case 0xD44: case 0xD4A:
						soc.m_iLogo_ID = 4;
						break;
				}

				// Samsung custom cores reported next to ARM cores
				if (CoreSet_A.m_iPart == 0xD03)
				{
					if (CoreSet_B != null && CoreSet_B.m_iImplementer == 0x53 && CoreSet_B.m_iPart == 1)
					{
						if (soc.m_szGPURenderer.contains("G71"))
						{
							soc.m_szName = "Samsung Exynos Octa 8895";
							soc.m_iProcess = 10;
							CoreSet_B.m_szName = "Samsung Exynos M2";
						}
						else
						{
							soc.m_szName = "Samsung Exynos Octa 8890";
							soc.m_iProcess = 14;
						}
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						soc.m_iLogo_ID = 6;
						soc.m_Clusters[0] = CoreSet_B;
						soc.m_Clusters[1] = CoreSet_A;
						soc.m_iNbClusters = 2;
					}
				}
				else if (CoreSet_A.m_iPart == 0xD05 && CoreSet_B != null && CoreSet_B.m_iImplementer == 0x53 && CoreSet_B.m_iPart == 2)
				{
					soc.m_szName = "Samsung Exynos Octa 9810";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iProcess = 10;
					soc.m_iLogo_ID = 6;
					soc.m_Clusters[0] = CoreSet_B;
					soc.m_Clusters[1] = CoreSet_A;
					soc.m_iNbClusters = 2;
				}

				// Lowercase copy of the cpuinfo Hardware line, used by many of the rules that
				// follow.
				String szCpuInfoHardwareLC = szCpuInfoHardware.toLowerCase(Locale.ENGLISH);

				// Samsung Exynos
				if (szHardware.contains("smdkc210") || szHardware.contains("smdk4210"))
				{
					soc.m_szName = "Samsung Exynos 4210";
					soc.m_iProcess = 45;
					soc.m_iLogo_ID = 6;
				}
				else if (szHardware.contains("smdk4x12"))
				{
					// Chooses the name from the CPU count. With any count other than 4 or 2, the
					// name stays as it was while logo and process are still set.
					if (soc.m_iNbCPUs == 4)
						soc.m_szName = "Samsung Exynos 4412";
					else if (soc.m_iNbCPUs == 2)
						soc.m_szName = "Samsung Exynos 4212";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 32;
				}
				if (szHardware.contains("universal3475") || szCpuInfoHardwareLC.contains("universal3475"))
				{
					soc.m_szName = "Samsung Exynos 3475";
					soc.m_iProcess = 28;
					soc.m_iLogo_ID = 6;
				}
				// The three universal54xx rules replace any parsed B with a synthetic set that
				// mirrors A: if A reports part 0xC0F, B gets 0xC07; otherwise B gets 0xC0F. Either
				// way B has 4 cores, and the scheduling mode becomes cluster switching.
				if (szHardware.contains("universal5410") || szCpuInfoHardwareLC.contains("universal5410"))
				{
					soc.m_szName = "Samsung Exynos Octa 5410";
					soc.m_big_LITTLE = BIG_LITTLE_CLUSTER_SWITCH;
					CoreSet_B = new ArmCpuIdentity();
					if (CoreSet_A.m_iPart == 0xC0F)
					{
						CoreSet_B.m_iPart = 0xC07;
						CoreSet_B.m_szName = "ARM Cortex-A7";
						CoreSet_B.m_iNbCores = 4;
					}
					else
					{
						CoreSet_B.m_iPart = 0xC0F;
						CoreSet_B.m_szName = "ARM Cortex-A15";
						CoreSet_B.m_iNbCores = 4;
					}
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 28;
				}
				if (szHardware.contains("universal5420") || szCpuInfoHardwareLC.contains("universal5420"))
				{
					soc.m_szName = "Samsung Exynos Octa 5420";
					soc.m_big_LITTLE = BIG_LITTLE_CLUSTER_SWITCH;
					CoreSet_B = new ArmCpuIdentity();
					if (CoreSet_A.m_iPart == 0xC0F)
					{
						CoreSet_B.m_iPart = 0xC07;
						CoreSet_B.m_szName = "ARM Cortex-A7";
						CoreSet_B.m_iNbCores = 4;
					}
					else
					{
						CoreSet_B.m_iPart = 0xC0F;
						CoreSet_B.m_szName = "ARM Cortex-A15";
						CoreSet_B.m_iNbCores = 4;
					}
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 28;
				}
				if (szHardware.contains("universal5430") || szCpuInfoHardwareLC.contains("universal5430"))
				{
					soc.m_szName = "Samsung Exynos Octa 5430";
					soc.m_big_LITTLE = BIG_LITTLE_CLUSTER_SWITCH;
					CoreSet_B = new ArmCpuIdentity();
					if (CoreSet_A.m_iPart == 0xC0F)
					{
						CoreSet_B.m_iPart = 0xC07;
						CoreSet_B.m_szName = "ARM Cortex-A7";
						CoreSet_B.m_iNbCores = 4;
					}
					else
					{
						CoreSet_B.m_iPart = 0xC0F;
						CoreSet_B.m_szName = "ARM Cortex-A15";
						CoreSet_B.m_iNbCores = 4;
					}
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 20;
				}
				// An uneven split: if A is part 0xC0F, A gets 2 cores and B gets 4; otherwise A
				// gets 4 and B gets 2, so the 2-core set is always the 0xC0F one.
				if (szHardware.contains("universal5260"))
				{
					soc.m_szName = "Samsung Exynos Hexa 5260";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					CoreSet_B = new ArmCpuIdentity();
					if (CoreSet_A.m_iPart == 0xC0F)
					{
						CoreSet_B.m_iPart = 0xC07;
						CoreSet_B.m_szName = "ARM Cortex-A7";
						CoreSet_B.m_iNbCores = 4;
						CoreSet_A.m_iNbCores = 2;
					}
					else
					{
						CoreSet_B.m_iPart = 0xC0F;
						CoreSet_B.m_szName = "ARM Cortex-A15";
						CoreSet_B.m_iNbCores = 2;
						CoreSet_A.m_iNbCores = 4;
					}
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 28;
				}
				else if (szHardware.contains("universal5422"))
				{
					soc.m_szName = "Samsung Exynos Octa 5422";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 28;
				}
				else if (szHardware.contains("universal5433"))
				{
					soc.m_szName = "Samsung Exynos Octa 5433";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 20;
				}
				else if (szHardware.contains("samsungexynos7420") || szHardware.contains("exynos7420"))
				{
					soc.m_szName = "Samsung Exynos Octa 7420";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					// The same mirroring with parts 0xD07 and 0xD03, and 4 cores on each side.
					CoreSet_B = new ArmCpuIdentity();
					if (CoreSet_A.m_iPart == 0xD07)
					{
						CoreSet_B.m_iPart = 0xD03;
						CoreSet_B.m_szName = "ARM Cortex-A53";
						CoreSet_B.m_iNbCores = 4;
						CoreSet_A.m_iNbCores = 4;
					}
					else
					{
						CoreSet_B.m_iPart = 0xD07;
						CoreSet_B.m_szName = "ARM Cortex-A57";
						CoreSet_B.m_iNbCores = 4;
						CoreSet_A.m_iNbCores = 4;
					}
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 14;
				}
				else if (szHardware.contains("samsungexynos7580") || szHardware.contains("exynos7580"))
				{
					soc.m_szName = "Samsung Exynos Octa 7580";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 28;
				}
				else if (szHardware.contains("samsungexynos7870") || szHardware.contains("exynos7870"))
				{
					soc.m_szName = "Samsung Exynos Octa 7870";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 14;
				}
				else if (szHardware.contains("samsungexynos7872") || szHardware.contains("exynos7872"))
				{
					soc.m_szName = "Samsung Exynos Octa 7872";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 14;
				}
				else if (szHardware.contains("samsungexynos7880") || szHardware.contains("exynos7880"))
				{
					soc.m_szName = "Samsung Exynos Octa 7880";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 14;
				}
				else if (szHardware.contains("samsungexynos7884") || szHardware.contains("exynos7884"))
				{
					soc.m_szName = "Samsung Exynos Octa 7884";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 14;
				}
				else if (szHardware.contains("samsungexynos7885") || szHardware.contains("exynos7885"))
				{
					soc.m_szName = "Samsung Exynos Octa 7885";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 14;
				}
				else if (szHardware.contains("samsungexynos7904") || szHardware.contains("exynos7904"))
				{
					soc.m_szName = "Samsung Exynos Octa 7904";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 14;
				}
				else if (szHardware.contains("samsungexynos8890") || szHardware.contains("exynos8890"))
				{
					soc.m_szName = "Samsung Exynos Octa 8890";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 14;
				}
				else if (szHardware.contains("samsungexynos8895") || szHardware.contains("exynos8895"))
				{
					soc.m_szName = "Samsung Exynos Octa 8895";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 10;
				}
				else if (szHardware.contains("samsungexynos9609") || szHardware.contains("exynos9609"))
				{
					soc.m_szName = "Samsung Exynos 9609";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 10;
				}
				else if (szHardware.contains("samsungexynos9610") || szHardware.contains("exynos9610"))
				{
					soc.m_szName = "Samsung Exynos 9610";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 10;
				}
				else if (szHardware.contains("samsungexynos9611") || szHardware.contains("exynos9611"))
				{
					soc.m_szName = "Samsung Exynos 9611";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 10;
				}
				else if (szHardware.contains("samsungexynos9810") || szHardware.contains("exynos9810"))
				{
					soc.m_szName = "Samsung Exynos 9810";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 10;
				}
				else if (szHardware.contains("exynos9820"))
				{
					soc.m_szName = "Samsung Exynos 9820";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 8;
				}
				else if (szHardware.contains("exynos9825"))
				{
					soc.m_szName = "Samsung Exynos 9825";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 7;
				}
				else if (szHardware.contains("exynos980"))
				{
					soc.m_szName = "Samsung Exynos 980";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 8;
				}
				else if (szHardware.contains("exynos990"))
				{
					soc.m_szName = "Samsung Exynos 990";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 7;
				}
				else if (szHardware.contains("exynos2100"))
				{
					soc.m_szName = "Samsung Exynos 2100";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 5;
				}
				else if (szHardware.contains("exynos1080"))
				{
					soc.m_szName = "Samsung Exynos 1080";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 5;
				}

				// Board-based rules run after the hardware rules and override them when the board
				// token matches.
				if (szBoard.contains("herring") || szBoard.contains("aries"))
				{
					soc.m_szName = "Samsung Exynos 3110";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 45;
				}
				else if (szBoard.contains("manta"))
				{
					soc.m_szName = "Samsung Exynos 5250";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 32;
				}
				else if (szBoard.contains("smdk4x12"))
				{
					if (soc.m_iNbCPUs == 4)
						soc.m_szName = "Samsung Exynos 4412";
					else if (soc.m_iNbCPUs == 2)
						soc.m_szName = "Samsung Exynos 4212";
					soc.m_iLogo_ID = 6;
					soc.m_iProcess = 32;
				}

				// Allwinner
				if (szHardware.contains("sun4i"))
				{
					soc.m_szName = "Allwinner A10";
					soc.m_iProcess = 55;
				}
				else if (szHardware.contains("sun5i"))
				{
					soc.m_szName = "Allwinner A13";
					soc.m_iProcess = 45;
				}
				else if (szHardware.contains("sun7i"))
				{
					soc.m_szName = "Allwinner A20";
				}
				else if (szHardware.contains("sun8iw7p1"))
				{
					soc.m_szName = "Allwinner H3";
					soc.m_iProcess = 40;
				}
				else if (szHardware.contains("sun8i"))
				{
					soc.m_szName = "Allwinner A23";
					soc.m_iProcess = 40;
				}
				else if (szHardware.contains("sun6i"))
				{
					soc.m_szName = "Allwinner A31";
					soc.m_iProcess = 40;
				}
				else if (szHardware.contains("sun9i"))
				{
					soc.m_szName = "Allwinner A80";
					soc.m_iProcess = 28;
				}
				else if (szHardware.contains("sun50iw2p1"))
				{
					soc.m_szName = "Allwinner H5";
				}
				else if (szHardware.contains("sun50iw6p1"))
				{
					soc.m_szName = "Allwinner H6";
				}

				// MediaTek
				detectMediaTekSoc(szHardware, soc);
				detectMediaTekSoc(szCpuInfoHardwareLC, soc);
				// These tests read the name left by the rules above, not the hardware strings. The
				// first rule forces A to 4 cores and builds a B that mirrors A, using parts 0xC0E
				// and 0xC07. In the next group, the "/CT" and "/WT" forms are tested before the
				// shorter "/C" and "/W" forms, because contains on a short form also matches the
				// long one.
				if (soc.m_szName.contains("MT6595"))
				{
					CoreSet_A.m_iNbCores = 4;
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					CoreSet_B = new ArmCpuIdentity();
					if (CoreSet_A.m_iPart == 0xC0E)
					{
						CoreSet_B.m_iPart = 0xC07;
						CoreSet_B.m_szName = "ARM Cortex-A7";
						CoreSet_B.m_iNbCores = 4;
					}
					else
					{
						CoreSet_B.m_iPart = 0xC0E;
						CoreSet_B.m_szName = "ARM Cortex-A17";
						CoreSet_B.m_iNbCores = 4;
					}
				}
				else if (soc.m_szName.contains("MT6771V/CT") || soc.m_szName.contains("MT6771V/WT"))
				{
					soc.m_szSubModel = "MT6771";
					soc.m_szName = "MediaTek Helio P70";
				}
				else if (soc.m_szName.contains("MT6771V/CL") || soc.m_szName.contains("MT6771V/WL"))
				{
					soc.m_szSubModel = "MT6771";
					soc.m_szName = "MediaTek Helio P70M";
				}
				else if (soc.m_szName.contains("MT6771V/C") || soc.m_szName.contains("MT6771V/W")
						|| soc.m_szName.contains("MT6771V/WM") || soc.m_szName.contains("MT6771V/CM"))
				{
					soc.m_szSubModel = "MT6771";
					soc.m_szName = "MediaTek Helio P60";
				}
				else if (soc.m_szName.contains("MT6797"))
				{
					// The full name is saved as the sub-model before it is replaced. Suffix
					// letters X, T and D select the display name, and anything else falls to the
					// base name.
					soc.m_szSubModel = soc.m_szName;
					if (soc.m_szName.contains("MT6797X"))
						soc.m_szName = "MediaTek Helio X27";
					else if (soc.m_szName.contains("MT6797T"))
						soc.m_szName = "MediaTek Helio X25";
					else if (soc.m_szName.contains("MT6797D"))
						soc.m_szName = "MediaTek Helio X23";
					else
						soc.m_szName = "MediaTek Helio X20";
					soc.m_iProcess = 20;
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 17;
					// Lays out three clusters with B and C built fresh. If A is part 0xD03, B
					// becomes a 2-core 0xD08 set placed first; otherwise A is cut to 2 cores and
					// placed first. Both ways the 2-core set comes first, followed by two 4-core
					// sets.
					CoreSet_B = new ArmCpuIdentity();
					if (CoreSet_A.m_iPart == 0xD03)
					{
						CoreSet_B.m_iPart = 0xD08;
						CoreSet_B.m_szName = "ARM Cortex-A72";
						CoreSet_B.m_iNbCores = 2;
						CoreSet_A.m_iNbCores = 4;
						soc.m_Clusters[0] = CoreSet_B;
						soc.m_Clusters[1] = CoreSet_A;
					}
					else
					{
						CoreSet_B.m_iPart = 0xD03;
						CoreSet_B.m_szName = "ARM Cortex-A53";
						CoreSet_B.m_iNbCores = 4;
						CoreSet_A.m_iNbCores = 2;
						soc.m_Clusters[0] = CoreSet_A;
						soc.m_Clusters[1] = CoreSet_B;
					}
					CoreSet_C = new ArmCpuIdentity();
					CoreSet_C.m_iPart = 0xD03;
					CoreSet_C.m_szName = "ARM Cortex-A53";
					CoreSet_C.m_iNbCores = 4;
					soc.m_Clusters[2] = CoreSet_C;
					soc.m_iNbClusters = 3;
				}

				// Broadcom
				if (szHardware.contains("bcm21553"))
				{
					soc.m_szName = "Broadcom BCM21553";
					soc.m_iProcess = 65;
				}
				// The board token tested in the next branch also occurs inside the excluded word,
				// so without the negative test that board would be caught here too.
				if (szBoard.contains("capri"))
				{
					soc.m_szName = "Broadcom BCM28155";
					soc.m_iProcess = 40;
				}
				else if (szBoard.contains("rhea") && !szBoard.contains("hammerhead"))
				{
					soc.m_szName = "Broadcom BCM21654/G";
					soc.m_iProcess = 40;
				}
				else if (szBoard.contains("hawaii"))
				{
					soc.m_szName = "Broadcom BCM21664";
					soc.m_iProcess = 40;
				}

				// Texas Instruments
				if (szBoard.contains("tuna"))
				{
					soc.m_szName = "TI OMAP 4460";
					soc.m_iLogo_ID = 7;
					soc.m_iProcess = 45;
				}
				else if (szBoard.contains("piranha") || szModel.contains("gt-i9100g") || szModel.contains("xt910"))
				{
					soc.m_szName = "TI OMAP 4430";
					soc.m_iLogo_ID = 7;
					soc.m_iProcess = 45;
				}
				// Repeats the model test outside the board chain, so these two models get this
				// name even when the "tuna" board branch above matched first.
				if (szModel.contains("gt-i9100g") || szModel.contains("xt910"))
				{
					soc.m_szName = "TI OMAP 4430";
					soc.m_iLogo_ID = 7;
					soc.m_iProcess = 45;
				}

				// ST-Ericsson
				if (szBoard.contains("montblanc"))
				{
					soc.m_szName = "STE NovaThor U8500";
					soc.m_iLogo_ID = 8;
					soc.m_iProcess = 45;
				}
				// The "l"-suffixed model is tested first because the shorter model string is its
				// prefix and would otherwise catch it.
				if (szModel.contains("gt-i8190l"))
				{
					soc.m_szName = "STE NovaThor U8420";
					soc.m_iLogo_ID = 8;
					soc.m_iProcess = 45;
				}
				else if (szModel.contains("gt-i8190") || szModel.contains("gt-i9070p") || szModel.contains("st25i"))
				{
					soc.m_szName = "STE NovaThor U8500";
					soc.m_iLogo_ID = 8;
					soc.m_iProcess = 45;
				}

				// Rockchip
				if (szCpuInfoHardwareLC.contains("rk3368"))
				{
					soc.m_szName = "Rockchip RK3368";
					soc.m_iLogo_ID = 12;
					soc.m_iProcess = 28;
				}
				else if (szBoard.contains("rk32sdk") || szCpuInfoHardwareLC.contains("rk3288"))
				{
					soc.m_szName = "Rockchip RK3288";
					soc.m_iLogo_ID = 12;
					soc.m_iProcess = 28;
				}
				else if (szBoard.contains("rk31sdk"))
				{
					soc.m_szName = "Rockchip RK31";
					soc.m_iLogo_ID = 12;
					soc.m_iProcess = 28;
					if (soc.m_iNbCPUs == 4)
						soc.m_szName = "Rockchip RK3188";
					if (soc.m_iNbCPUs == 2)
						soc.m_szName = "Rockchip RK3168";
				}
				else if (szBoard.contains("rk30sdk"))
				{
					soc.m_szName = "Rockchip RK3066";
					soc.m_iLogo_ID = 12;
					soc.m_iProcess = 40;
					if (szModel.contains("m9pro"))
					{
						soc.m_szName = "Rockchip RK3188";
						soc.m_iProcess = 28;
					}
				}
				else if (szBoard.contains("rk29sdk"))
				{
					soc.m_szName = "Rockchip RK29";
					soc.m_iLogo_ID = 12;
					if (CoreSet_A.m_iPart == 0xC08)
					{
						soc.m_szName = "Rockchip RK2928";
						soc.m_iProcess = 40;
					}
					else if (CoreSet_A.m_iPart == 0xC09)
					{
						soc.m_szName = "Rockchip RK2918";
						soc.m_iProcess = 55;
					}
				}
				else if (szBoard.contains("rk2928sdk"))
				{
					soc.m_szName = "Rockchip RK2928";
					soc.m_iLogo_ID = 12;
					soc.m_iProcess = 40;
				}
				else if (szBoard.contains("rk28sdk"))
				{
					soc.m_szName = "Rockchip RK28";
					soc.m_iLogo_ID = 12;
				}

				// HiSilicon
				if (szCpuInfoHardwareLC.contains("kirin 9000") || szCpuInfoHardwareLC.contains("kirin9000"))
				{
					soc.m_szName = "HiSilicon Kirin 9000";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 5;
				}
				else if (szCpuInfoHardwareLC.contains("kirin 990") || szCpuInfoHardwareLC.contains("kirin990"))
				{
					soc.m_szName = "HiSilicon Kirin 990";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 7;
				}
				else if (szCpuInfoHardwareLC.contains("kirin 980") || szCpuInfoHardwareLC.contains("kirin980"))
				{
					soc.m_szName = "HiSilicon Kirin 980";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 7;
				}
				else if (szCpuInfoHardwareLC.contains("kirin 970") || szCpuInfoHardwareLC.contains("kirin970"))
				{
					soc.m_szName = "HiSilicon Kirin 970";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 10;
				}
				else if (szCpuInfoHardwareLC.contains("kirin 955"))
				{
					soc.m_szName = "HiSilicon Kirin 955";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 16;
				}
				else if (szCpuInfoHardwareLC.contains("kirin 950"))
				{
					soc.m_szName = "HiSilicon Kirin 950";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 16;
				}
				else if (szCpuInfoHardwareLC.contains("kirin 940"))
				{
					soc.m_szName = "HiSilicon Kirin 940";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 16;
				}
				if (szHardware.contains("hi3670"))
				{
					soc.m_szName = "HiSilicon Kirin 970";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 10;
				}
				if (szHardware.contains("hi3660"))
				{
					soc.m_szName = "HiSilicon Kirin 960";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 16;
				}
				if (szHardware.contains("hi3650"))
				{
					soc.m_szName = "HiSilicon Kirin 950";
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 16;
					// Checks the max clock of the first and the last CPU, so a fast cluster
					// numbered at either end is seen. Above 2400000 kHz on either one switches the
					// name, for example 2520000 on the last CPU. A parsed B is reused but its part
					// and count are overwritten, giving 4 plus 4 cores.
					int iFirstMaxFrequency = getCPUMaxFrequency(0);
					int iLastMaxFrequency = getCPUMaxFrequency(m_iNbSystemCPUs - 1);
					if (iFirstMaxFrequency > 2400000 || iLastMaxFrequency > 2400000)
						soc.m_szName = "HiSilicon Kirin 955";
					if (CoreSet_B == null)
						CoreSet_B = new ArmCpuIdentity();
					if (CoreSet_A.m_iPart == 0xD03)
					{
						CoreSet_B.m_iPart = 0xD08;
						CoreSet_B.m_szName = "ARM Cortex-A72";
						CoreSet_B.m_iNbCores = 4;
						CoreSet_A.m_iNbCores = 4;
					}
					else
					{
						CoreSet_B.m_iPart = 0xD03;
						CoreSet_B.m_szName = "ARM Cortex-A53";
						CoreSet_B.m_iNbCores = 4;
						CoreSet_A.m_iNbCores = 4;
					}
				}
				// The outer test also accepts the second name's token, so the inner test only
				// picks the first name when its own token is present.
				if (szHardware.contains("hi3635") || szCpuInfoHardwareLC.contains("kirin 935"))
				{
					if (szCpuInfoHardwareLC.contains("kirin 930"))
						soc.m_szName = "HiSilicon Kirin 930";
					else
						soc.m_szName = "HiSilicon Kirin 935";
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 28;
					if (CoreSet_B == null)
						CoreSet_B = new ArmCpuIdentity();
					CoreSet_B.m_iPart = 0xD03;
					CoreSet_B.m_szName = "ARM Cortex-A53";
					CoreSet_B.m_iNbCores = 4;
					CoreSet_A.m_iNbCores = 4;
				}
				// "kirin92" covers both sub-tokens. When neither exact token is present, the name
				// from earlier rules stays, while the cluster layout below is still applied. B is
				// only synthesised, mirroring A's part, if cpuinfo gave none.
				if (szBoard.contains("hi3630") || szHardware.contains("hi3630") || szCpuInfoHardwareLC.contains("kirin92"))
				{
					if (szCpuInfoHardwareLC.contains("kirin920") || szCpuInfoHardwareLC.contains("kirin 920"))
						soc.m_szName = "HiSilicon Kirin 920";
					else if (szCpuInfoHardwareLC.contains("kirin925") || szCpuInfoHardwareLC.contains("kirin 925"))
						soc.m_szName = "HiSilicon Kirin 925";
					if (CoreSet_B == null)
					{
						CoreSet_B = new ArmCpuIdentity();
						if (CoreSet_A.m_iPart == 0xC0F)
						{
							CoreSet_B.m_iPart = 0xC07;
							CoreSet_B.m_szName = "ARM Cortex-A7";
						}
						else
						{
							CoreSet_B.m_iPart = 0xC0F;
							CoreSet_B.m_szName = "ARM Cortex-A15";
						}
					}
					CoreSet_A.m_iNbCores = 4;
					CoreSet_B.m_iNbCores = 4;
					soc.m_big_LITTLE = BIG_LITTLE_HMP;
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 28;
				}
				if (szBoard.contains("hi6620") || szHardware.contains("hi6620") || szCpuInfoHardwareLC.contains("hi6620"))
				{
					soc.m_szName = "HiSilicon Kirin 910";
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 28;
				}
				if (szBoard.contains("hi6250") || szHardware.contains("hi6250") || szCpuInfoHardwareLC.contains("hi6250"))
				{
					soc.m_szName = "HiSilicon Kirin 650";
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 16;
				}
				if (szBoard.contains("hi6210") || szHardware.contains("hi6210") || szCpuInfoHardwareLC.contains("hi6210"))
				{
					soc.m_szName = "HiSilicon Kirin 620";
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 28;
				}

				// Huawei devices identified by model prefix
				String szBuildModel = Build.MODEL;
				if (szManufacturer.contains("huawei"))
				{
					if (szBuildModel.startsWith("TAS-"))
					{
						soc.m_szName = "HiSilicon Kirin 990";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 7;
					}
					else if (szBuildModel.startsWith("YAL-") || szBuildModel.startsWith("VOG-"))
					{
						soc.m_szName = "HiSilicon Kirin 980";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 7;
					}
					else if (szBuildModel.startsWith("CLT-") || szBuildModel.startsWith("ALP-") || szBuildModel.startsWith("BKL-")
							|| szBuildModel.startsWith("BLA-"))
					{
						soc.m_szName = "HiSilicon Kirin 970";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 10;
					}
					else if (szBuildModel.startsWith("DUK-") || szBuildModel.startsWith("LON-") || szBuildModel.startsWith("MHA-")
							|| szBuildModel.startsWith("STF-") || szBuildModel.startsWith("VKY-") || szBuildModel.startsWith("VTR-"))
					{
						soc.m_szName = "HiSilicon Kirin 960";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 16;
					}
					else if (szBuildModel.startsWith("EDI-") || szBuildModel.startsWith("EVA-") || szBuildModel.startsWith("VIE-")
							|| szBuildModel.equals("KNT-AL20"))
					{
						soc.m_szName = "HiSilicon Kirin 955";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 16;
					}
					else if (szBuildModel.startsWith("BTV-") || szBuildModel.startsWith("FRD-") || szBuildModel.equals("KNT-AL10")
							|| szBuildModel.startsWith("NXT-"))
					{
						soc.m_szName = "HiSilicon Kirin 950";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 16;
					}
					else if (szBuildModel.equals("GEM-701L") || szBuildModel.equals("GEM-702L") || szBuildModel.equals("GEM-703L"))
					{
						soc.m_szName = "HiSilicon Kirin 935";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 28;
					}
					else if (szBuildModel.startsWith("GLK-") || szBuildModel.startsWith("HRY-") || szBuildModel.startsWith("JKM-")
							|| szBuildModel.startsWith("SNE-") || szBuildModel.startsWith("MAR-") || szBuildModel.startsWith("STK-"))
					{
						soc.m_szName = "HiSilicon Kirin 710";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 12;
					}
					else if (szBuildModel.startsWith("BAC-") || szBuildModel.startsWith("FIG-") || szBuildModel.startsWith("LLD-")
							|| szBuildModel.startsWith("PIC-") || szBuildModel.startsWith("RNE-"))
					{
						soc.m_szName = "HiSilicon Kirin 659";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 16;
					}
					else if (szBuildModel.startsWith("WAS-"))
					{
						soc.m_szName = "HiSilicon Kirin 658";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 16;
					}
					else if (szBuildModel.startsWith("BLL-") || szBuildModel.startsWith("BLN-") || szBuildModel.startsWith("PRA-"))
					{
						soc.m_szName = "HiSilicon Kirin 655";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 16;
					}
					else if (szBuildModel.startsWith("NEM-") || szBuildModel.startsWith("NMO-") || szBuildModel.startsWith("VNS-"))
					{
						soc.m_szName = "HiSilicon Kirin 650";
						soc.m_iLogo_ID = 15;
						soc.m_iProcess = 16;
					}
				}
				// equals, not contains: only a hardware string that is exactly this token matches.
				if (szHardware.equals("kirin980"))
				{
					soc.m_szName = "HiSilicon Kirin 980";
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 7;
				}
				else if (szHardware.equals("kirin970"))
				{
					soc.m_szName = "HiSilicon Kirin 970";
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 10;
				}
				else if (szHardware.equals("kirin710"))
				{
					soc.m_szName = "HiSilicon Kirin 710";
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 12;
				}

				// Marvell
				if (szHardware.contains("pxa1088"))
				{
					soc.m_szName = "Marvell PXA1088";
					soc.m_iLogo_ID = 16;
					soc.m_iProcess = 40;
				}

				// Spreadtrum
				if (szHardware.contains("sc7730"))
				{
					soc.m_szName = "Spreadtrum SC7730";
					soc.m_iLogo_ID = 18;
					soc.m_iProcess = 28;
				}
				else if (szHardware.contains("sc8810"))
				{
					soc.m_szName = "Spreadtrum SC8810";
					soc.m_iLogo_ID = 18;
					soc.m_iProcess = 40;
				}
				else if (szHardware.contains("sc8830"))
				{
					soc.m_szName = "Spreadtrum SC8830";
					soc.m_iLogo_ID = 18;
					soc.m_iProcess = 28;
				}

				// Identification from the GPU vendor
				if (soc.m_szGPUVendor.contains("NVIDIA Corporation"))
				{
					// The renderer text becomes the name first, so a part not handled below still
					// shows something meaningful.
					soc.m_szName = soc.m_szGPURenderer;
					soc.m_iLogo_ID = 9;
					if (CoreSet_A.m_iPart == 0xC09)
					{
						if (soc.m_iNbCPUs == 4)
						{
							if (CoreSet_A.m_iVariant == 4)
							{
								soc.m_szName = "NVIDIA Tegra 4i";
								soc.m_szCodename = "Grey";
								soc.m_iProcess = 28;
							}
							else
							{
								soc.m_szName = "NVIDIA Tegra 3";
								soc.m_szCodename = "Kal-El";
								soc.m_iProcess = 40;
								soc.m_big_LITTLE = BIG_LITTLE_IKS;
								CoreSet_B = new ArmCpuIdentity();
								CoreSet_B.m_iPart = 0xC09;
								CoreSet_B.m_szName = "ARM Cortex-A9";
								CoreSet_B.m_iNbCores = 1;
								soc.m_iLogo_ID = 10;
								// Picks the suffix by max clock: at most 1300000 kHz gives the
								// first suffix, up to 1500000 the second, up to 1700000 the third.
								// Above that no suffix is added; for example, 1400000 gets the
								// second.
								if (soc.m_iMaxClockFrequency <= 1300000)
									soc.m_szName += " T30L";
								else if (soc.m_iMaxClockFrequency <= 1500000)
									soc.m_szName += " T30";
								else if (soc.m_iMaxClockFrequency <= 1700000)
									soc.m_szName += " T33";
							}
						}
						else
						{
							soc.m_szName = "NVIDIA Tegra 2";
							soc.m_iProcess = 40;
						}
					}
					else if (CoreSet_A.m_iPart == 0xC0F)
					{
						if (CoreSet_A.m_iVariant == 3)
						{
							soc.m_szName = "NVIDIA Tegra K1";
							soc.m_szCodename = "Logan";
							soc.m_iProcess = 28;
						}
						else
						{
							soc.m_szName = "NVIDIA Tegra 4";
							soc.m_szCodename = "Wayne";
							soc.m_iProcess = 28;
							soc.m_big_LITTLE = BIG_LITTLE_IKS;
							CoreSet_B = new ArmCpuIdentity();
							CoreSet_B.m_iPart = 0xC0F;
							CoreSet_B.m_szName = "ARM Cortex-A15";
							CoreSet_B.m_iNbCores = 1;
						}
					}
				}
				else if (soc.m_szGPUVendor.contains("Hisilicon"))
				{
					if (CoreSet_A.m_iPart == 0xC09)
						soc.m_szName = "HiSilicon K3V2";
					else if (CoreSet_A.m_iPart == 0xC0F)
						soc.m_szName = "HiSilicon K3V3";
					soc.m_iLogo_ID = 15;
					soc.m_iProcess = 40;
				}
				else if (soc.m_szGPUVendor.contains("Qualcomm"))
				{
					// Renderer numbers are matched as substrings, in the order written; the first
					// match wins because this is an else-if chain.
					if (soc.m_szGPURenderer.contains("540"))
					{
						soc.m_szName = "Qualcomm Snapdragon 835";
						soc.m_szArchitecture = "Kryo 280";
						soc.m_iProcess = 10;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("530"))
					{
						soc.m_szName = "Qualcomm Snapdragon 820";
						soc.m_szArchitecture = "Kryo";
						soc.m_iProcess = 14;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("510"))
					{
						// With a CPU count other than 6 or 8, this block sets only process and
						// logo, and the name keeps its earlier value.
						if (soc.m_iNbCPUs == 6)
						{
							soc.m_szName = "Qualcomm Snapdragon 650";
							soc.m_szSubModel = "MSM8956";
							soc.m_big_LITTLE = BIG_LITTLE_HMP;
							CoreSet_B = new ArmCpuIdentity();
							if (CoreSet_A.m_iPart == 0xD03)
							{
								CoreSet_B.m_iPart = 0xD08;
								CoreSet_B.m_szName = "ARM Cortex-A72";
								CoreSet_B.m_iNbCores = 2;
								CoreSet_A.m_iNbCores = 4;
							}
							else
							{
								CoreSet_B.m_iPart = 0xD03;
								CoreSet_B.m_szName = "ARM Cortex-A53";
								CoreSet_B.m_iNbCores = 4;
								CoreSet_A.m_iNbCores = 2;
							}
						}
						else if (soc.m_iNbCPUs == 8)
						{
							soc.m_szName = "Qualcomm Snapdragon 652";
							soc.m_big_LITTLE = BIG_LITTLE_HMP;
							CoreSet_B = new ArmCpuIdentity();
							if (CoreSet_A.m_iPart == 0xD03)
							{
								CoreSet_B.m_iPart = 0xD08;
								CoreSet_B.m_szName = "ARM Cortex-A72";
								CoreSet_B.m_iNbCores = 4;
								CoreSet_A.m_iNbCores = 4;
							}
							else
							{
								CoreSet_B.m_iPart = 0xD03;
								CoreSet_B.m_szName = "ARM Cortex-A53";
								CoreSet_B.m_iNbCores = 4;
								CoreSet_A.m_iNbCores = 4;
							}
						}
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("506"))
					{
						if (szCpuInfoHardware.toLowerCase(Locale.ENGLISH).contains("sdm450"))
							soc.m_szName = "Qualcomm Snapdragon 450";
						else
						{
							soc.m_szName = "Qualcomm Snapdragon 625";
							// The higher variant is chosen when the board names it or the top
							// clock reaches 2150000 kHz; 2016000 stays on the base name.
							if (szBoard.contains("626") || soc.m_iMaxClockFrequency >= 2150000)
								soc.m_szName = "Qualcomm Snapdragon 626";
						}
						soc.m_iProcess = 14;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("505"))
					{
						// A max clock of 1950000 kHz or more selects the first name and a 12
						// process; below that the board token picks between the other two.
						if (soc.m_iMaxClockFrequency >= 1950000)
						{
							soc.m_szName = "Qualcomm Snapdragon 439";
							soc.m_iProcess = 12;
							soc.m_iLogo_ID = 5;
						}
						else
						{
							if (szBoard.contains("msm8937"))
								soc.m_szName = "Qualcomm Snapdragon 430";
							else
								soc.m_szName = "Qualcomm Snapdragon 435";
							soc.m_iProcess = 28;
							soc.m_iLogo_ID = 5;
						}
					}
					else if (soc.m_szGPURenderer.contains("504"))
					{
						soc.m_szName = "Qualcomm Snapdragon 429";
						soc.m_iProcess = 12;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("450"))
					{
						soc.m_szName = "Qualcomm Snapdragon 815";
						soc.m_iProcess = 20;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("430"))
					{
						soc.m_szName = "Qualcomm Snapdragon 810";
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						CoreSet_B = new ArmCpuIdentity();
						if (CoreSet_A.m_iPart == 0xD03)
						{
							CoreSet_B.m_iPart = 0xD07;
							CoreSet_B.m_szName = "ARM Cortex-A57";
							CoreSet_B.m_iNbCores = 4;
							CoreSet_A.m_iNbCores = 4;
						}
						else
						{
							CoreSet_B.m_iPart = 0xD03;
							CoreSet_B.m_szName = "ARM Cortex-A53";
							CoreSet_B.m_iNbCores = 4;
							CoreSet_A.m_iNbCores = 4;
						}
						soc.m_iProcess = 20;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("420"))
					{
						soc.m_szName = "Qualcomm Snapdragon 805";
						soc.m_szArchitecture = "Krait 450";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("418"))
					{
						soc.m_szName = "Qualcomm Snapdragon 808";
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						CoreSet_B = new ArmCpuIdentity();
						if (CoreSet_A.m_iPart == 0xD03)
						{
							CoreSet_B.m_iPart = 0xD07;
							CoreSet_B.m_szName = "ARM Cortex-A57";
							CoreSet_B.m_iNbCores = 2;
							CoreSet_A.m_iNbCores = 4;
						}
						else
						{
							CoreSet_B.m_iPart = 0xD03;
							CoreSet_B.m_szName = "ARM Cortex-A53";
							CoreSet_B.m_iNbCores = 4;
							CoreSet_A.m_iNbCores = 2;
						}
						soc.m_iProcess = 20;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("405"))
					{
						// With 8 CPUs, B is always a synthetic 4-core 0xD03 set and A is set to 4
						// cores, whatever part A reports.
						if (soc.m_iNbCPUs == 8)
						{
							if (szBoard.contains("msm8952"))
								soc.m_szName = "Qualcomm Snapdragon 617";
							else
								soc.m_szName = "Qualcomm Snapdragon 615";
							soc.m_big_LITTLE = BIG_LITTLE_HMP;
							CoreSet_B = new ArmCpuIdentity();
							CoreSet_B.m_iPart = 0xD03;
							CoreSet_B.m_szName = "ARM Cortex-A53";
							CoreSet_B.m_iNbCores = 4;
							CoreSet_A.m_iNbCores = 4;
						}
						else
							soc.m_szName = "Qualcomm Snapdragon 610";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("330"))
					{
						// Variant 2 with revision 1 picks the first name; any other pair,
						// including unset values, gives the second.
						if (CoreSet_A.m_iVariant == 2 && CoreSet_A.m_iRevision == 1)
							soc.m_szName = "Qualcomm Snapdragon 801";
						else
							soc.m_szName = "Qualcomm Snapdragon 800";
						soc.m_szArchitecture = "Krait 400";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("308"))
					{
						soc.m_szName = "Qualcomm Snapdragon 425";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("306"))
					{
						soc.m_szName = "Qualcomm Snapdragon 400/410";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("305"))
					{
						soc.m_szName = "Qualcomm Snapdragon 400";
						soc.m_szSubModel = "MSM8926";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("304"))
					{
						if (szBoard.contains("msm8909"))
							soc.m_szName = "Qualcomm Snapdragon 210/212";
						else
							soc.m_szName = "Qualcomm Snapdragon 205/208";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("203"))
					{
						soc.m_szName = "Qualcomm Snapdragon 200";
						soc.m_iProcess = 45;
						soc.m_iLogo_ID = 5;
					}
					else if (soc.m_szGPURenderer.contains("200"))
					{
						soc.m_szName = "Qualcomm MSM7x27";
					}
				}
				break;
			}
			case 0x51: // Qualcomm
			{
				// Within implementer 0x51, the part decides the architecture label and the
				// renderer refines the name. Parts without a case keep the defaults and only go
				// through the sub-model logic after the switch.
				switch (CoreSet_A.m_iPart)
				{
					case 0x0F:
						soc.m_szArchitecture = "Scorpion";
						soc.m_iLogo_ID = 5;
						if (soc.m_szGPURenderer.contains("205"))
						{
							soc.m_szName = "Qualcomm Snapdragon S2";
							soc.m_iProcess = 45;
						}
						else if (soc.m_szGPURenderer.contains("225"))
						{
							soc.m_szArchitecture = "Krait";
							soc.m_szName = "Qualcomm Snapdragon S4";
							soc.m_iLogo_ID = 5;
							soc.m_iProcess = 28;
						}
						else
							soc.m_szName = "Qualcomm Snapdragon S1";
						break;
					case 0x2D:
						soc.m_szArchitecture = "Scorpion";
						soc.m_iLogo_ID = 5;
						if (soc.m_szGPURenderer.contains("205"))
						{
							soc.m_szName = "Qualcomm Snapdragon S2";
							soc.m_iProcess = 45;
						}
						else if (soc.m_szGPURenderer.contains("220"))
						{
							soc.m_szName = "Qualcomm Snapdragon S3";
							soc.m_iProcess = 45;
						}
						break;
					case 0x4D:
						soc.m_szArchitecture = "Krait";
						soc.m_szName = "Qualcomm Snapdragon S4";
						soc.m_iLogo_ID = 5;
						if (soc.m_szGPURenderer.contains("203"))
						{
							soc.m_iProcess = 45;
						}
						else if (soc.m_szGPURenderer.contains("225") || soc.m_szGPURenderer.contains("305") || soc.m_szGPURenderer.contains("320"))
						{
							soc.m_iProcess = 28;
						}
						break;
					case 0x6F:
						soc.m_szName = "Qualcomm Snapdragon";
						soc.m_szArchitecture = "Krait";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 5;
						if (soc.m_szGPURenderer.contains("430"))
						{
							soc.m_szName = "Qualcomm Snapdragon 810";
							soc.m_szArchitecture = "Krait 450";
						}
						else if (soc.m_szGPURenderer.contains("420"))
						{
							soc.m_szName = "Qualcomm Snapdragon 805";
							soc.m_szArchitecture = "Krait 450";
						}
						else if (soc.m_szGPURenderer.contains("418"))
						{
							soc.m_szName = "Qualcomm Snapdragon 808";
							soc.m_szArchitecture = "Krait 450";
						}
						else if (soc.m_szGPURenderer.contains("330"))
						{
							if (CoreSet_A.m_iVariant == 2 && CoreSet_A.m_iRevision == 1)
								soc.m_szName = "Qualcomm Snapdragon 801";
							else
								soc.m_szName = "Qualcomm Snapdragon 800";
							soc.m_szArchitecture = "Krait 400";
						}
						else if (soc.m_szGPURenderer.contains("405"))
						{
							if (soc.m_iNbCPUs == 8)
								soc.m_szName = "Qualcomm Snapdragon 615";
							else
								soc.m_szName = "Qualcomm Snapdragon 610";
						}
						else if (soc.m_szGPURenderer.contains("320"))
						{
							if (CoreSet_A.m_iVariant == 0)
							{
								soc.m_szName = "Qualcomm Snapdragon S4 Pro";
								soc.m_szSubModel = "APQ8064";
							}
							else if (CoreSet_A.m_iVariant == 1)
							{
								soc.m_szName = "Qualcomm Snapdragon 600";
								soc.m_szArchitecture = "Krait 300";
								soc.m_szSubModel = "APQ8064T";
							}
						}
						else if (soc.m_szGPURenderer.contains("305"))
						{
							soc.m_szName = "Qualcomm Snapdragon 400";
							if (soc.m_iMaxClockFrequency <= 1650000)
								soc.m_szArchitecture = "Krait 200";
							else
								soc.m_szArchitecture = "Krait 300";
						}
						else if (soc.m_szGPURenderer.contains("203"))
						{
							soc.m_szName = "Qualcomm Snapdragon 200";
							soc.m_iProcess = 45;
						}
						break;
					case 0x201:
					case 0x205:
					case 0x211:
						soc.m_szName = "Qualcomm Snapdragon";
						soc.m_szArchitecture = "Kryo";
						soc.m_iProcess = 14;
						soc.m_iLogo_ID = 5;
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						// The name is refined only when A and B hold the named part pair, in
						// either order, and each set has exactly 2 cores. Otherwise it stays the
						// generic name.
						if ((CoreSet_A.m_iPart == 0x211 && CoreSet_B.m_iPart == 0x205) || (CoreSet_B.m_iPart == 0x211 && CoreSet_A.m_iPart == 0x205))
						{
							if (CoreSet_A.m_iNbCores == 2 && CoreSet_B.m_iNbCores == 2)
								soc.m_szName = "Qualcomm Snapdragon 820";
						}
						else if (((CoreSet_A.m_iPart == 0x201 && CoreSet_B.m_iPart == 0x205) || (CoreSet_B.m_iPart == 0x201 && CoreSet_A.m_iPart == 0x205))
								&& CoreSet_A.m_iNbCores == 2 && CoreSet_B.m_iNbCores == 2)
						{
							soc.m_szName = "Qualcomm Snapdragon 821";
						}
						break;
					case 0x800:
						soc.m_szName = "Qualcomm Snapdragon 835";
						soc.m_szArchitecture = "Kryo 280";
						soc.m_iProcess = 10;
						soc.m_iLogo_ID = 5;
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						break;
					case 0x801:
						// With a second core set, the renderer chooses among several names.
						// Without one, a fixed name is used.
						if (CoreSet_B != null)
						{
							if (soc.m_szGPURenderer.contains("540"))
							{
								soc.m_szName = "Qualcomm Snapdragon 835";
								soc.m_szArchitecture = "Kryo 280";
								soc.m_iProcess = 10;
							}
							else
							{
								String szCpuInfoHardwareLC = szCpuInfoHardware.toLowerCase(Locale.ENGLISH);
								if (soc.m_szGPURenderer.contains("610"))
								{
									soc.m_szName = "Qualcomm Snapdragon 665";
									soc.m_szArchitecture = "Kryo 260";
									soc.m_iProcess = 11;
								}
								else if (!szCpuInfoHardwareLC.contains("sdm660") && !soc.m_szGPURenderer.contains("512"))
								{
									soc.m_szName = "Qualcomm Snapdragon 636";
									soc.m_szArchitecture = "Kryo 260";
									soc.m_iProcess = 14;
								}
								else
								{
									soc.m_szName = "Qualcomm Snapdragon 660";
									soc.m_szArchitecture = "Kryo 260";
									soc.m_iProcess = 14;
								}
							}
						}
						else
						{
							soc.m_szName = "Qualcomm Snapdragon 630";
							soc.m_szArchitecture = "Kryo 280";
							soc.m_iProcess = 14;
						}
						soc.m_iLogo_ID = 5;
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						break;
					case 0x802:
					case 0x803:
						// When no renderer number matches, the last name in the chain is used as
						// the default.
						if (soc.m_szGPURenderer.contains("620"))
							soc.m_szName = "Qualcomm Snapdragon 670";
						else if (soc.m_szGPURenderer.contains("610"))
							soc.m_szName = "Qualcomm Snapdragon 640";
						else if (soc.m_szGPURenderer.contains("619"))
							soc.m_szName = "Qualcomm Snapdragon 690";
						else if (soc.m_szGPURenderer.contains("616"))
						{
							if (soc.m_iMaxClockFrequency >= 2290000)
								soc.m_szName = "Qualcomm Snapdragon 712";
							else
								soc.m_szName = "Qualcomm Snapdragon 710";
						}
						else
							soc.m_szName = "Qualcomm Snapdragon 845";
						soc.m_szArchitecture = "Kryo 385";
						soc.m_iProcess = 10;
						soc.m_iLogo_ID = 5;
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						break;
					case 0x804:
					case 0x805:
						if (soc.m_szGPURenderer.contains("660"))
						{
							soc.m_szName = "Qualcomm Snapdragon 888";
							soc.m_szArchitecture = "Kryo 680";
							soc.m_iProcess = 5;
						}
						else if (soc.m_szGPURenderer.contains("650"))
						{
							soc.m_szName = "Qualcomm Snapdragon 865";
							soc.m_szArchitecture = "Kryo 585";
							soc.m_iProcess = 7;
						}
						else if (soc.m_szGPURenderer.contains("640"))
						{
							if (soc.m_iMaxClockFrequency >= 2900000)
								soc.m_szName = "Qualcomm Snapdragon 855+";
							else
								soc.m_szName = "Qualcomm Snapdragon 855";
							soc.m_szArchitecture = "Kryo 485";
							soc.m_iProcess = 7;
						}
						else if (soc.m_szGPURenderer.contains("620"))
						{
							// Three clock tiers: 2500000 kHz and above, 2350000 and above, and the
							// rest. For example, 2400000 lands in the middle tier.
							if (soc.m_iMaxClockFrequency >= 2500000)
								soc.m_szName = "Qualcomm Snapdragon 768";
							else if (soc.m_iMaxClockFrequency >= 2350000)
								soc.m_szName = "Qualcomm Snapdragon 765G";
							else
								soc.m_szName = "Qualcomm Snapdragon 765";
							soc.m_szArchitecture = "Kryo 475";
							soc.m_iProcess = 7;
						}
						else if (soc.m_szGPURenderer.contains("619"))
						{
							soc.m_szName = "Qualcomm Snapdragon 750G";
							soc.m_szArchitecture = "Kryo 570";
							soc.m_iProcess = 8;
						}
						else if (soc.m_szGPURenderer.contains("618"))
						{
							if (szCpuInfoHardware.toLowerCase(Locale.ENGLISH).contains("sm7125"))
							{
								soc.m_szName = "Qualcomm Snapdragon 720G";
								soc.m_szArchitecture = "Kryo 465";
							}
							else
							{
								if (soc.m_iMaxClockFrequency >= 2280000)
									soc.m_szName = "Qualcomm Snapdragon 732G";
								else
									soc.m_szName = "Qualcomm Snapdragon 730";
								soc.m_szArchitecture = "Kryo 470";
							}
							soc.m_iProcess = 8;
						}
						else if (soc.m_szGPURenderer.contains("612"))
						{
							soc.m_szName = "Qualcomm Snapdragon 675";
							soc.m_szArchitecture = "Kryo 460";
							soc.m_iProcess = 11;
						}
						soc.m_iLogo_ID = 5;
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						break;
				}
				// Sets the sub-model from the board first; the fallback below only runs while no
				// sub-model has been set.
				if (szBoard.contains("mahimahi"))
					soc.m_szSubModel = "QSD 8250";
				if (soc.m_szSubModel == "")
				{
					// Copies the cpuinfo Hardware text in its original case with the listed tags
					// removed; the leading whitespace from the line is kept.
					String szCpuInfoHardwareLC = szCpuInfoHardware.toLowerCase(Locale.ENGLISH);
					if (szCpuInfoHardwareLC.contains("qualcomm") || szCpuInfoHardwareLC.contains("qct") || szCpuInfoHardwareLC.contains("msm"))
						soc.m_szSubModel = szCpuInfoHardware.replace("(Flattened Device Tree)", "").replace("SURF", "").replace("FUSION FFA", "").replace("HAMMERHEAD", "");
				}
				break;
			}
			case 0x53: // Samsung
				// Handles A with implementer 0x53. Parts 1 to 3 each map to one name, and part 1
				// also checks the renderer. Any other part leaves the defaults.
				switch (CoreSet_A.m_iPart)
				{
					case 1:
						if (soc.m_szGPURenderer.contains("G71"))
						{
							soc.m_szName = "Samsung Exynos Octa 8895";
							soc.m_iProcess = 10;
							CoreSet_A.m_szName = "Samsung Exynos M2";
						}
						else
						{
							soc.m_szName = "Samsung Exynos Octa 8890";
							soc.m_iProcess = 14;
						}
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						soc.m_iLogo_ID = 6;
						break;
					case 2:
						soc.m_szName = "Samsung Exynos Octa 9810";
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						soc.m_iProcess = 10;
						soc.m_iLogo_ID = 6;
						break;
					case 3:
						soc.m_szName = "Samsung Exynos Octa 9820";
						soc.m_big_LITTLE = BIG_LITTLE_HMP;
						soc.m_iProcess = 8;
						soc.m_iLogo_ID = 6;
						break;
				}
				break;
		}

		// Builds the revision label only when both numbers are known: variant 2 with revision 1
		// gives "r2p1".
		if (CoreSet_A.m_iVariant != -1 && CoreSet_A.m_iRevision != -1)
			CoreSet_A.m_szRevision = "r" + String.valueOf(CoreSet_A.m_iVariant) + "p" + String.valueOf(CoreSet_A.m_iRevision);
		soc.m_CoreSet_0 = CoreSet_A;
		// Rules that already placed clusters keep their order. Otherwise A becomes the only
		// cluster.
		if (soc.m_Clusters[0] == null)
		{
			soc.m_Clusters[0] = CoreSet_A;
			soc.m_iNbClusters = 1;
		}
		if (CoreSet_B != null)
		{
			soc.m_CoreSet_1 = CoreSet_B;
			if (CoreSet_B.m_iVariant != -1 && CoreSet_B.m_iRevision != -1)
				CoreSet_B.m_szRevision = "r" + String.valueOf(CoreSet_B.m_iVariant) + "p" + String.valueOf(CoreSet_B.m_iRevision);
			if (soc.m_Clusters[1] == null)
			{
				// When the implementers match, the set with the higher part number goes first: A
				// at 0xD03 and B at 0xD07 put B at index 0. With different implementers, A stays
				// first.
				if (CoreSet_A.m_iImplementer == CoreSet_B.m_iImplementer)
				{
					// Same implementer: the cluster with the higher part number goes first
					if (CoreSet_A.m_iPart < CoreSet_B.m_iPart)
					{
						soc.m_Clusters[0] = CoreSet_B;
						soc.m_Clusters[1] = CoreSet_A;
					}
					else
					{
						soc.m_Clusters[0] = CoreSet_A;
						soc.m_Clusters[1] = CoreSet_B;
					}
				}
				else
					soc.m_Clusters[1] = CoreSet_B;
				soc.m_iNbClusters = 2;
			}
		}
		if (CoreSet_C != null)
		{
			soc.m_CoreSet_2 = CoreSet_C;
			if (CoreSet_C.m_iVariant != -1 && CoreSet_C.m_iRevision != -1)
				CoreSet_C.m_szRevision = "r" + String.valueOf(CoreSet_C.m_iVariant) + "p" + String.valueOf(CoreSet_C.m_iRevision);
			// C becomes the third cluster unless a rule already placed one there.
			if (soc.m_Clusters[2] == null)
			{
				soc.m_Clusters[2] = CoreSet_C;
				soc.m_iNbClusters = 3;
			}
		}
		return true;
	}

	/**
	 * Matches MediaTek tokens in the given lowercase string and writes name, sub-model, process
	 * and logo into the Soc. The chain is else-if, so longer tokens come before their prefixes:
	 * "mt6771v/ct" before "mt6771v/c", "mt6771v/wt" before "mt6771v/w", the plain token after
	 * both, and the lettered 6797 tokens before the bare one. A string with no token leaves the
	 * Soc unchanged.
	 */
	private static void detectMediaTekSoc(String szHardware, Soc soc) throws IOException
	{
		if (szHardware.contains("mt6517"))
		{
			soc.m_szName = "MediaTek MT6517";
			soc.m_iProcess = 40;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6572"))
		{
			soc.m_szName = "MediaTek MT6572";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6575"))
		{
			soc.m_szName = "MediaTek MT6575";
			soc.m_iProcess = 40;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6577"))
		{
			soc.m_szName = "MediaTek MT6577";
			soc.m_iProcess = 40;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6580"))
		{
			soc.m_szName = "MediaTek MT6580";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6582"))
		{
			soc.m_szName = "MediaTek MT6582";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6588"))
		{
			soc.m_szName = "MediaTek MT6588";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6589"))
		{
			soc.m_szName = "MediaTek MT6589";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6591"))
		{
			soc.m_szName = "MediaTek MT6591";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6592"))
		{
			soc.m_szName = "MediaTek MT6592";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6595"))
		{
			soc.m_szName = "MediaTek MT6595";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6732"))
		{
			soc.m_szName = "MediaTek MT6732";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6735"))
		{
			soc.m_szName = "MediaTek MT6735";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6739"))
		{
			soc.m_szName = "MediaTek MT6739";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6750"))
		{
			soc.m_szName = "MediaTek MT6750";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6752"))
		{
			soc.m_szName = "MediaTek MT6752";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6753"))
		{
			soc.m_szName = "MediaTek MT6753";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6755"))
		{
			soc.m_szName = "MediaTek Helio P10";
			soc.m_szSubModel = "MT6755";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6757"))
		{
			soc.m_szName = "MediaTek Helio P20";
			soc.m_szSubModel = "MT6757";
			soc.m_iProcess = 16;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6765"))
		{
			soc.m_szName = "MediaTek Helio P35";
			soc.m_szSubModel = "MT6765";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6761"))
		{
			soc.m_szName = "MediaTek Helio A22";
			soc.m_szSubModel = "MT6761";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6762"))
		{
			soc.m_szName = "MediaTek Helio P22";
			soc.m_szSubModel = "MT6762";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6768"))
		{
			soc.m_szName = "MediaTek Helio G80";
			soc.m_szSubModel = "MT6768";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6771v/ct"))
		{
			soc.m_szName = "MediaTek Helio P70";
			soc.m_szSubModel = "MT6771V/CT";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6771v/c"))
		{
			soc.m_szName = "MediaTek Helio P60";
			soc.m_szSubModel = "MT6771V/C";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6771v/wt"))
		{
			soc.m_szName = "MediaTek Helio P70";
			soc.m_szSubModel = "MT6771V/WT";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6771v/w"))
		{
			soc.m_szName = "MediaTek Helio P60";
			soc.m_szSubModel = "MT6771V/W";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6771"))
		{
			soc.m_szName = "MediaTek Helio P60";
			soc.m_szSubModel = "MT6771";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6785"))
		{
			soc.m_szName = "MediaTek Helio G90";
			soc.m_szSubModel = "MT6785";
			soc.m_iProcess = 12;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6795"))
		{
			soc.m_szName = "MediaTek Helio X10";
			soc.m_szSubModel = "MT6795";
			soc.m_iProcess = 28;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6797d"))
		{
			soc.m_szName = "MediaTek Helio X23";
			soc.m_szSubModel = "MT6797D";
			soc.m_iProcess = 20;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6797t"))
		{
			soc.m_szName = "MediaTek Helio X25";
			soc.m_szSubModel = "MT6797T";
			soc.m_iProcess = 20;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6797x"))
		{
			soc.m_szName = "MediaTek Helio X27";
			soc.m_szSubModel = "MT6797X";
			soc.m_iProcess = 20;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6797"))
		{
			soc.m_szName = "MediaTek Helio X20/X23/X25/X27";
			soc.m_szSubModel = "MT6797";
			soc.m_iProcess = 20;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt6799"))
		{
			soc.m_szName = "MediaTek Helio X30";
			soc.m_szSubModel = "MT6799";
			soc.m_iProcess = 10;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt8377"))
		{
			soc.m_szName = "MediaTek MT8377";
			soc.m_iProcess = 40;
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt8382"))
		{
			soc.m_szName = "MediaTek MT8382";
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt8127"))
		{
			soc.m_szName = "MediaTek MT8127";
			soc.m_iLogo_ID = 11;
		}
		else if (szHardware.contains("mt8167"))
		{
			soc.m_szName = "MediaTek MT8167";
			soc.m_iLogo_ID = 11;
		}

		// The MT6797 variants are told apart by the device info block
		if (szHardware.contains("mt6797"))
		{
			try
			{
				InputStream stream = new FileInputStream("/sys/bus/platform/drivers/dev_info/dev_info");
				BufferedInputStream buffered = new BufferedInputStream(stream);
				byte[] data = new byte[512];
				if (buffered.read(data, 0, 404) >= 404)
				{
					int iFlags = CPUID.sysUtils.ByteToInt(data, 20);
					int iVariantCode = CPUID.sysUtils.ByteToInt(data, 92);
					switch (iVariantCode)
					{
						case 0:
						case 3:
							if ((iFlags & 1) == 1)
							{
								soc.m_szName = "MediaTek X23";
								soc.m_szSubModel = "MT6797D";
								soc.m_iProcess = 20;
								soc.m_iLogo_ID = 11;
							}
							else
							{
								soc.m_szName = "MediaTek X20";
								soc.m_szSubModel = "MT6797";
								soc.m_iProcess = 20;
								soc.m_iLogo_ID = 11;
							}
							break;
						case 1:
						case 6:
							soc.m_szName = "MediaTek X25";
							soc.m_szSubModel = "MT6797T";
							soc.m_iProcess = 20;
							soc.m_iLogo_ID = 11;
							break;
						case 4:
							soc.m_szName = "MediaTek X27";
							soc.m_szSubModel = "MT6797X";
							soc.m_iProcess = 20;
							soc.m_iLogo_ID = 11;
							break;
					}
				}
				buffered.close();
				stream.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads processor numbers, APIC IDs and the model name from /proc/cpuinfo, then uses CPUID
	 * leaves 0, 1 and 4 to split APIC IDs into package and core IDs. It creates one Soc per
	 * distinct package and fills each with its CPUs, family, model and stepping, a codename for
	 * known family 6 models, and the cache list from leaf 4. It returns true when done; an
	 * exception thrown by the scan escapes after the finally block closes the scanner.
	 */
	private boolean parseX86CpuInfo() throws IOException
	{
		FileInputStream is = new FileInputStream("/proc/cpuinfo");
		Scanner scanner = new Scanner(is);
		String szLineSeparator = System.getProperty("line.separator");
		// Each entry starts with its own index as APIC ID, so a CPU with no apicid line keeps a
		// one-to-one mapping.
		CpuInfo[] cpus = new CpuInfo[this.m_iNbSystemCPUs];
		for (int i = 0; i < this.m_iNbSystemCPUs; i++)
		{
			cpus[i] = new CpuInfo();
			cpus[i].m_iApicID = i;
		}
		int info[] = new int[4];
		String szProcInfoName = "";
		int CpuNumber = 0;

		try
		{
			// Read /proc/cpuinfo File
			while (scanner.hasNextLine())
			{
				String varCpuInfo = null;

				// CpuNumber remembers the processor index of the current block, so a later apicid
				// line is stored on that CPU. A processor number at or past the array size is
				// ignored by the guard below.
				if (scanner.findInLine("processor\t:") != null)
				{
					varCpuInfo = scanner.next();
					try
					{
						CpuNumber = Integer.decode(varCpuInfo);
					}
					catch (Exception e)
					{

					}
				}
				else if (scanner.findInLine("apicid\t:") != null)
				{
					varCpuInfo = scanner.next();
					try
					{
						int apic = Integer.decode(varCpuInfo);
						if (CpuNumber < this.m_iNbSystemCPUs)
							cpus[CpuNumber].m_iApicID = apic;
					}
					catch (Exception e)
					{

					}
				}
				else if (scanner.findInLine("model name\t:") != null)
				{
					szProcInfoName = scanner.nextLine();
				}
				// Every pass ends by advancing past a line, so the loop always moves forward.
				scanner.nextLine();
			}
		}
		finally
		{
			scanner.close();
		}

		// Leaf 0 returns the highest basic leaf in EAX; it is kept to check that leaf 4 exists
		// before querying it.
		CPUID.iCPUID(0, 0, info);
		int cpuid = info[0];
		CPUID.iCPUID(1, 0, info);
		// When the HTT flag (EDX bit 28) is set, EBX bits 16 to 23 give the logical processors per
		// package. That count also serves as the provisional core count.
		if (((info[3] >> 28) & 0x1) == 1) // HTT
		{
			cpus[0].m_iLogicalPerPackage = (info[1] >> 16) & 0xff;
			cpus[0].m_iCoresPerPackage = (info[1] >> 16) & 0xff;
		}
		if (cpuid >= 4)
		{
			CPUID.iCPUID(4, 0, info);
			// Leaf 4 EAX bits 26 to 31 plus one give the cores per package, replacing the
			// provisional value.
			cpus[0].m_iCoresPerPackage = ((info[0] >> 26) & 0x3f) + 1; // Number of cores per package
		}
		for (int i = 0; i < this.m_iNbSystemCPUs; i++)
		{
			int apicId = cpus[i].m_iApicID;
			if (apicId == -1)
				continue;
			// shift counts the doublings needed to reach the logical count, and mask moves left
			// with it. With 4 logical processors per package, the loop runs twice: shift is 2 and
			// APIC ID 5 gives package 1. The thread bits are 5 AND 3, which is 1; with 2 cores,
			// the ratio 2 leaves coreMask shifted once, and the core ID is 1.
			char mask = 0xff;
			int shift = 0;
			for (int thr = 1; thr < cpus[0].m_iLogicalPerPackage; thr <<= 1)
			{
				mask <<= 1;
				shift += 1;
				shift = (char) shift;
			}
			cpus[i].m_iPackageID = apicId >> shift; // package
			int apic_tid = apicId & ~mask;
			int tmp = cpus[0].m_iLogicalPerPackage / cpus[0].m_iCoresPerPackage;
			char coreMask = 0xff;
			for (int thr = 1; thr < tmp; thr <<= 1)
				coreMask <<= 1;
			cpus[i].m_iCoreID = ~coreMask & apic_tid; // core
		}
		for (int i = 0; i < this.m_iNbSystemCPUs; i++)
		{
			// CPU 0 always creates the first Soc. Each later CPU adds one only when no existing
			// Soc has its package ID, so four CPUs all in package 0 yield one Soc.
			if (i != 0)
			{
				boolean bPresent = false;
				for (Soc soc : this.m_SocTable)
					if (soc.m_iID == cpus[i].m_iPackageID)
						bPresent = true;
				if (bPresent == false)
				{
					Soc soc = new Soc();
					soc.m_szGPUVendor = this.m_szSystemGPUVendor;
					soc.m_szGPURenderer = this.m_szSystemGPURenderer;
					soc.m_iID = cpus[i].m_iPackageID;
					this.m_SocTable.add(soc);
				}
			}
			else
			{
				Soc soc = new Soc();
				soc.m_szGPUVendor = this.m_szSystemGPUVendor;
				soc.m_szGPURenderer = this.m_szSystemGPURenderer;
				soc.m_iID = cpus[i].m_iPackageID;
				this.m_SocTable.add(soc);
			}
		}
		for (Soc soc : this.m_SocTable)
		{
			// Collects the CPUs of this package and counts them in idFourth, which becomes the
			// Soc's CPU count and the size of its frequency array. Clock ranges come from cpu0 for
			// every package.
			CacheTopology topology = new CacheTopology();
			topology.idFourth = 0;
			topology.entries.clear();
			for (int i = 0; i < this.m_iNbSystemCPUs; i++)
			{
				if (cpus[i].m_iPackageID == soc.m_iID)
				{
					topology.entries.add(cpus[i]);
					topology.idFourth += 1;
				}
			}
			topology.m_iMinClockFrequency = this.getCPUMinFrequency(0);
			topology.m_iMaxClockFrequency = this.getCPUMaxFrequency(0);
			soc.m_CoreSet_0 = topology;
			soc.m_Clusters[0] = topology;
			soc.m_iNbCPUs = topology.idFourth;
			soc.m_iCoreFrequency = new int[soc.m_iNbCPUs];
		}
		for (Soc soc : this.m_SocTable)
		{
			CacheTopology topology = (CacheTopology)(soc.m_CoreSet_0);
			topology.m_iNbCores = 0;
			// Counts the member CPUs whose computed core ID is zero and stores that count as the
			// package's core count.
			for (CpuInfo c : topology.entries)
			{
				if (c.m_iCoreID == 0) // This is our physical cpu core
				{
					topology.m_iNbCores += 1;
				}
			}

			// Keeps the model name text before " @ ": "Foo CPU @ 2.00GHz" becomes "Foo CPU", with
			// the leading space from the line kept.
			soc.m_szName = szProcInfoName;
			soc.m_szName = soc.m_szName.split(" @ ")[0];
			soc.m_szArchitecture = "x86";

			CPUID.iCPUID(1, 0, info);
			// Combines the IDs as the code shows: family becomes extended family shifted left 4
			// plus base family, and model becomes extended model shifted left 4 plus base model.
			// Extended family 0 with family 6 gives 0x6, and extended model 4 with model 0xC gives
			// 0x4C. Only family 0x6 has codename rules.
			topology.idFirst = (info[0] >> 20) & 0xff; // Extended Family
			topology.idFirst <<= 4;
			topology.idFirst += (info[0] >> 8) & 0xf; // Family
			topology.idSecond = (info[0] >> 16) & 0xf; // Extended Model
			topology.idSecond <<= 4;
			topology.idSecond += (info[0] >> 4) & 0xf; // Model
			topology.idThird = info[0] & 0xf; // Stepping
			if (topology.idFirst == 0x6)
			{
				switch (topology.idSecond)
				{
					case 0x25:
						soc.m_szCodename = "Arrandale";
						soc.m_iProcess = 32;
						break;
					case 0x27:
					case 0x35:
						soc.m_szCodename = "Saltwell";
						soc.m_iProcess = 32;
						soc.m_iLogo_ID = 13;
						break;
					case 0x36:
						soc.m_szCodename = "Cedarview";
						soc.m_iProcess = 32;
						soc.m_iLogo_ID = 13;
						break;
					case 0x37:
					case 0x4A:
					case 0x4D:
						soc.m_szCodename = "Bay Trail";
						soc.m_iProcess = 22;
						soc.m_iLogo_ID = 14;
						break;
					case 0x4C:
						soc.m_szCodename = "Cherry Trail";
						soc.m_iProcess = 14;
						soc.m_iLogo_ID = 14;
						break;
					case 0x4E:
						soc.m_szCodename = "Skylake U/Y";
						soc.m_iProcess = 14;
						soc.m_iLogo_ID = 14;
						break;
					case 0x5A:
						soc.m_szCodename = "Moorefield";
						soc.m_iProcess = 22;
						soc.m_iLogo_ID = 14;
						break;
					case 0x5D:
						soc.m_szCodename = "SoFIA 3GR";
						soc.m_iProcess = 28;
						soc.m_iLogo_ID = 14;
						break;
					case 0x8E:
						soc.m_szCodename = "Kaby Lake U/Y";
						soc.m_iProcess = 14;
						soc.m_iLogo_ID = 14;
						break;
				}
			}

			int iCacheIndex = 0;
			soc.m_Caches.clear();
			CacheLevel level = null;
			// Walks leaf 4 subleaves from 0 until the type field is zero. Size in KB is ways times
			// partitions times line size (EBX low 12 bits plus one) times sets, divided by 1024.
			// For example, 8 ways, 1 partition, 64-byte lines and 64 sets give 32. A null result
			// from buildCacheLevel is skipped.
			while (true)
			{
				CPUID.iCPUID(4, iCacheIndex, info);
				if ((info[0] & 0x1F) == 0) // No more caches
					break;
				int cacheLevel = (info[0] >> 5) & 0x7;
				int cacheType = info[0] & 0x1F;
				int cacheSharing = ((info[0] >> 14) & 0xfff) + 1;
				int cachePartitions = ((info[1] >> 12) & 1023) + 1;
				int cacheWays = ((info[1] >> 22) & 1023) + 1;
				int cacheSets = info[2] + 1;
				level = topology.buildCacheLevel(cacheLevel, cacheType, cacheSharing, cacheWays * cachePartitions * ((info[1] & 4095) + 1) * cacheSets / 1024);
				if (level != null)
					soc.m_Caches.add(level);
				iCacheIndex += 1;
			}

		}
		return true;
	}

	/**
	 * Builds a single Soc whose one core set holds every system CPU. Name and processor text come
	 * from /proc/cpuinfo, and the architecture is fixed.
	 */
	private boolean parseMipsCpuInfo() throws IOException
	{
		FileInputStream is = new FileInputStream("/proc/cpuinfo");
		Scanner scanner = new Scanner(is);
		String szLineSeparator = System.getProperty("line.separator");
		Soc soc = new Soc();
		soc.m_szGPUVendor = this.m_szSystemGPUVendor;
		soc.m_szGPURenderer = this.m_szSystemGPURenderer;
		GenericCoreSet CoreSet_A = new GenericCoreSet();
		soc.m_CoreSet_0 = CoreSet_A;
		soc.m_Clusters[0] = CoreSet_A;
		soc.m_iNbCPUs = this.m_iNbSystemCPUs;
		soc.m_iCoreFrequency = new int[this.m_iNbSystemCPUs];
		this.m_SocTable.add(soc);

		soc.m_iLogo_ID = 2;
		CoreSet_A.m_iMaxClockFrequency = this.getCPUMaxFrequency(0);

		String szProcInfoName = "";

		try
		{
			// Read /proc/cpuinfo File
			while (scanner.hasNextLine())
			{
				// Each pass inspects the line read on the previous pass and then reads the next
				// one. On the first pass the held string is empty, so nothing matches.
				if (szProcInfoName.contains("cpu model"))
				{
					try
					{
						soc.m_szName = szProcInfoName;
						// Takes the text after the first ": ". A line without that separator makes
						// index 1 throw, and the catch keeps the previous value.
						soc.m_szName = soc.m_szName.split(": ")[1];
					}
					catch (Exception e)
					{
					}
				}
				else if (szProcInfoName.contains("processor"))
				{
					try
					{
						soc.m_szProcInfoName = szProcInfoName;
						soc.m_szProcInfoName = soc.m_szProcInfoName.split(": ")[1];
					}
					catch (Exception e)
					{
					}
				}
				szProcInfoName = scanner.nextLine();
			}
		}
		finally
		{
			scanner.close();
		}

		soc.m_szArchitecture = "MIPS";
		// A purely numeric processor value, such as "0", is not used as the sub-model; any other
		// text is.
		if (!soc.m_szProcInfoName.matches("[0-9]+"))
			soc.m_szSubModel = soc.m_szProcInfoName;
		return true;
	}

	/**
	 * Reads the core's current clock from the kernel cpufreq file in kHz. Returns -1 when the file
	 * is missing or unreadable, for example for an offline core.
	 */
	public int getCPUCurrentFrequency(int iCoreID)
	{
		try
		{
			String szFileName = "/sys/devices/system/cpu/cpu" + iCoreID + "/cpufreq/scaling_cur_freq";
			return CPUID.sysUtils.readSystemFileAsInt(szFileName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns the core's hardware maximum clock in kHz, or -1 if the file cannot be read. The
	 * parsers and the Kirin rule compare this value with kHz thresholds.
	 */
	public int getCPUMaxFrequency(int iCoreID)
	{
		try
		{
			String szFileName = "/sys/devices/system/cpu/cpu" + iCoreID + "/cpufreq/cpuinfo_max_freq";
			return CPUID.sysUtils.readSystemFileAsInt(szFileName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Scans time_in_state lines of the form "frequency time" and keeps the highest frequency with
	 * nonzero time. The kept value is divided by 1000 with integer truncation and then multiplied
	 * by 100: 1804800 becomes 1804, then 180400. Only IOException is caught and gives -1; a
	 * malformed line throws to the caller.
	 */
	public int getCPUMaxFrequency2(int iCoreID)
	{
		int f = -1;
		try
		{
			String szFileName = "/sys/devices/system/cpu/cpu" + iCoreID + "/cpufreq/stats/time_in_state";
			RandomAccessFile reader = new RandomAccessFile(szFileName, "r");
			try
			{
				String str = null;
				while ((str = reader.readLine()) != null)
				{
					String[] bits = str.split("\\s+"); // Pair of values 'freq time'
					assert bits.length == 2;
					if (Integer.parseInt(bits[1]) > 0) // This frequency has been used by the CPU
					{
						int tmp = Integer.parseInt(bits[0]) / 1000;
						if (tmp > f)
						{
							f = tmp;
						}
					}
				}
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		if (f == -1)
			return -1;
		return f * 100;
	}

	/**
	 * Returns the core's hardware minimum clock in kHz, or -1 if the file cannot be read.
	 */
	public int getCPUMinFrequency(int iCoreID)
	{
		try
		{
			String szFileName = "/sys/devices/system/cpu/cpu" + iCoreID + "/cpufreq/cpuinfo_min_freq";
			return CPUID.sysUtils.readSystemFileAsInt(szFileName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Reads the maximum clock from the kgsl GPU node, or -1 when that node is absent.
	 */
	public int getGPUMaxFrequency()
	{
		try
		{
			String szFileName = "/sys/class/kgsl/kgsl-3d0/max_gpuclk";
			return CPUID.sysUtils.readSystemFileAsInt(szFileName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return -1;
	}
    
    /**
     * Each reader below returns -1 on any exception, which is the signal getGPUFrequency uses to
     * try the next source.
     */
    private static int readKgslGpuClock()
        {
            try {
                return CPUID.sysUtils.readSystemFileAsInt("/sys/class/kgsl/kgsl-3d0/gpuclk");
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }
        }

    private static int readTegraGpuRate()
        {
            try {
                return CPUID.sysUtils.readSystemFileAsInt("/sys/kernel/tegra_gpu/gpu_rate");
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }
        }

    private static int readGr3dDevfreq()
        {
            try {
                return CPUID.sysUtils.readSystemFileAsInt("/sys/class/devfreq/gr3d/cur_freq");
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }
        }

    private static int readMaliClock()
        {
            try {
                // The raw value is multiplied by 1000000 before it is returned, unlike the other
                // sources.
                return CPUID.sysUtils.readSystemFileAsInt("/sys/class/misc/mali0/device/clock") * 1000000;
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }
        }

    private static int readDfrgxDevfreq()
        {
            try {
                // Scaled by 1000 before being returned.
                return CPUID.sysUtils.readSystemFileAsInt("/sys/class/devfreq/dfrgx/cur_freq") * 1000;
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }
        }

    private static int readVpuDevfreq()
        {
            try {
                return CPUID.sysUtils.readSystemFileAsInt("/sys/class/devfreq/devfreq-vpu.0/cur_freq") * 1000;
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }
        }

	public int getGPUFrequency()
	{
            // Tries the sources in a fixed order and stops at the first non-negative reading, so a
            // reading of 0 ends the chain. If every source before the last fails, the last
            // source's value is returned as-is, -1 included.
            int freq = readKgslGpuClock();

            if (freq < 0)
                freq = readTegraGpuRate();
            if (freq < 0)
                freq = readGr3dDevfreq();
            if(freq < 0)
                freq = readMaliClock();
            if (freq < 0)
                freq = readDfrgxDevfreq();
            if (freq < 0)
                return readVpuDevfreq();
            return freq;
	}
    
    /**
     * Returns the raw utilization value, or -1 when the node is missing.
     */
    private static int readMaliUtilization()
        {
            try {
                return CPUID.sysUtils.readSystemFileAsInt("/sys/class/misc/mali0/device/utilization");
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }
        }

    public int getGPULoad_TegraK1()
        {
            try {
                // The raw load is divided by 10 with integer truncation: 567 gives 56.
                return CPUID.sysUtils.readSystemFileAsInt("/sys/devices/platform/host1x/gk20a.0/load") / 10;
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }
        }

    /**
     * Parses two numbers, busy and total, from gpubusy and returns busy as an integer percentage
     * of total. For "  300  1000", the digits build up "300" and "1000", and the result is 300 *
     * 100 / 1000 = 30. An empty file gives -1, and a total of 0 or a missing second number gives
     * 0.
     */
    public int getGPULoad_Adreno()
        {
            String szNumber;
            float f = 0.0F;

            try {
                String szBusy = CPUID.sysUtils.readSystemFileAsString("/sys/class/kgsl/kgsl-3d0/gpubusy");
                int length = szBusy.length();
                if (length == 0) {
                    return -1;
                }

                int value[] = new int[2];
                value[1] = -1;
                value[0] = -1;

                szNumber = "";
                int inc = 0;

                // Two numbers separated by spaces: busy time and total time
                for (int i = 0; i < length; ++i) {
                    char c = szBusy.charAt(i);

                    // The digit is appended before the flush test, so a number that ends at the
                    // last character is still captured.
                    if (Character.isDigit(c)) {
                        szNumber = (new StringBuilder(String.valueOf(szNumber))).append(c).toString();
                    }

                    if (c == ' ' || i == length - 1) {

                        // Runs of spaces produce empty tokens, which are skipped. A third number
                        // would index past the two-slot array; the resulting exception is caught
                        // and returns -1.
                        if (szNumber.length() > 0) {
                            value[inc] = Integer.parseInt(szNumber);
                            ++inc;
                        }

                        szNumber = "";
                    }
                }
                if (value[0] != -1 && value[1] > 0) f = value[0] * 100.0F / value[1];
            } catch (Exception exception) {
                exception.printStackTrace();
                return -1;
            }

            return (int)f;
        }

    public int getGPULoad()
        {
            // Only an exact -1 moves on to the next source. A value of 0, or any other value, is
            // returned as-is.
            int i = readMaliUtilization();

            if (i == -1) i = getGPULoad_TegraK1();
            if (i == -1) i = getGPULoad_Adreno();
            return i;
        }

    /**
     * Returns the first line of cpu0's governor file. If the file cannot be opened or read, it
     * returns "unknown".
     */
    public String GetScalingGovernor()
	{
		String ans;
		try
		{
			RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", "r");
			try
			{
				ans = reader.readLine();
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			ans = "unknown";
		}
		return ans;
	}

	public void init()
	{
		// CPUs are counted first because every parser sizes its arrays from this count.
		this.m_iNbSystemCPUs = countSystemCPUs();

		if (CPUID.m_bDoCPULoad)
		{
			if (Build.VERSION.SDK_INT < 26)
				m_CPULoad = new CPULoad();
		}
		try
		{
			// Clearing here keeps repeated init calls from adding a second set of Soc entries.
			this.m_SocTable.clear();
			String szCpuArch;
			// SUPPORTED_ABIS exists from SDK 21 onward, and its first entry is the preferred ABI;
			// older levels fall back to CPU_ABI.
			if (Build.VERSION.SDK_INT < 21)
				szCpuArch = Build.CPU_ABI;
			else
				szCpuArch = Build.SUPPORTED_ABIS[0];

			// Any ABI containing "x86" goes to the x86 parser, and "mips" goes to the MIPS parser.
			// Every other ABI is handled by the Arm parser.
			if (szCpuArch.contains("x86") || szCpuArch.contains("x86_64"))
				parseX86CpuInfo();
			else if (szCpuArch.contains("mips"))
				parseMipsCpuInfo();
			else
				parseArmCpuInfo();

			// Fills current frequencies and GPU values right after parsing, so the table is
			// complete when init returns. Only IOException is caught; any other exception leaves
			// init.
			this.refresh();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void refresh()
	{
		// iCpuCore runs on across all Soc entries, so CPU numbering continues from one package to
		// the next. With two packages of 4 CPUs each, the second package's slot 0 reads cpu4.
		// Slots past the system CPU count are not read and keep their previous value.
		int iCpuCore = 0;
		// Update Frequencies
		for (Soc soc : this.m_SocTable)
		{
			for (int i = 0; i < soc.m_iNbCPUs; i++)
			{
				if (iCpuCore < this.m_iNbSystemCPUs)
					soc.m_iCoreFrequency[i] = getCPUCurrentFrequency(iCpuCore);
				iCpuCore += 1;
			}

			// Each Soc gets the same system-wide GPU clock and load, since the readers take no
			// package argument.
			soc.m_iGPUFrequency = getGPUFrequency();
            soc.m_iGPULoad = getGPULoad();

		}
		if (this.m_CPULoad != null)
			this.m_CPULoad.getUsage();
	}
}
