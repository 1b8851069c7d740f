package GALRALOR;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds parsed cache topology information and provides helpers
 * to convert the collected entries into CacheLevel structures.
 */
final class CacheTopology extends CoreSet
{
  public int idFirst;
  public int idSecond;
  public int idThird;
  public int idFourth;

  public ArrayList<CpuInfo> entries;

  public CacheTopology()
  {
    super();
    idFirst  = -1;
    idSecond = -1;
    idThird  = -1;
    idFourth = -1;
    entries  = new ArrayList<>();
  }

  /**
   * Build a CacheLevel whose count is the number of distinct masked ids among
   * the entries; returns null when no entry has a valid id.
   */
  public final CacheLevel buildCacheLevel(int type, int level, int coherencyLineSize, int size)
  {
    // The table starts with room for 32 distinct ids and doubles in size whenever it is full.
    // Slots past uniqueCount are never read.
    int[] uids = new int[32];

    for (int i = 0; i < uids.length; i++) {
      uids[i] = -1;
    }

    int uniqueCount = 0;

    for (CpuInfo e : entries) {
      // A negative APIC ID marks an entry without an id, so it is neither counted nor able to make
      // the result non-null.
      if (e.m_iApicID < 0) continue;

      int mask = CPUID.sysUtils.Next_Highest_Pow2(coherencyLineSize) - 1;
      // Clearing the bits under the mask folds nearby ids into one shared id. With mask 3, ids 0
      // to 7 become 0 and 4, a count of 2.
      int uid  = e.m_iApicID & ~mask;

      boolean exists = false;

      for (int i = 0; i < uniqueCount; i++) {
        if (uids[i] == uid) { exists = true; break; }
      }

      if (!exists) {
        if (uniqueCount == uids.length) uids = Arrays.copyOf(uids, uids.length * 2);
        uids[uniqueCount] = uid;
        uniqueCount++;
      }
    }

    if (uniqueCount > 0) {
      return new CacheLevel(uniqueCount, type, level, size);
    }

    return null;
  }

  @Override
  public final String szGetProcessorID()
  {
    // idFourth plays no part in the identifier, and an unset first, second or third id gives "".
    if ((idFirst >= 0) && (idSecond >= 0) && (idThird >= 0)) {
      return Integer.toHexString(idFirst) + "." +
             Integer.toHexString(idSecond) + "." +
             Integer.toHexString(idThird);
    }

    return "";
  }

  @Override
  public final String szGetProcessorID_2()
  {
    return szGetProcessorID();
  }
}
