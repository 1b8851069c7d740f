package GALRALOR;

/**
 * One logical x86 CPU: its APIC ID and the package/core it belongs to. The per-package counts
 * default to 1 because they are divided by.
 */
public class CpuInfo
{
	public int m_iApicID = -1;
	public int m_iPackageID = 0;
	public int m_iCoreID = 0;
	public int m_iLogicalPerPackage = 1;
	public int m_iCoresPerPackage = 1;
}
