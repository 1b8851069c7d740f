package GALRALOR;

/**
 * A core set with no identity fields, used where /proc/cpuinfo names no core type (MIPS).
 */
public class GenericCoreSet extends CoreSet
{
}
