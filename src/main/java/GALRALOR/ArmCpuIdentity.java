/*
 * Records the five fields of an ARM MIDR value and turns them into two strings: a dotted hex
 * identifier and a vendor-plus-model name. Each field starts at -1, so szGetProcessorID returns an
 * empty string until all five hold non-negative values. resolveCpuName first matches the
 * implementer against character codes. For some vendors it then matches the part or architecture
 * number against a table, and otherwise falls back to the vendor name plus the number in hex. A
 * non-empty result is also written to the inherited m_szName, so the fields must be filled in
 * before that call.
 */
package GALRALOR;

/**
 * Holds ARM-level identity fields and provides helpers for formatting processor
 * identity strings and resolving a human-friendly CPU name from MIDR fields.
 *
 * Usage:
 *  - Populate implementer/architecture/variant/partNumber/revision fields
 *  - Call szGetProcessorID() to get a compact identifier string
 *  - Call resolveCpuName() to obtain a mapped CPU model string and auto-cache it
 */
final class ArmCpuIdentity extends CoreSet
{
  // MIDR fields
  public int m_iImplementer;
  public int m_iArchitecture;
  public int m_iVariant;
  public int m_iPart;
  public int m_iRevision;

  /**
   * Sets every field to -1, which both methods treat as unset: szGetProcessorID returns "", and
   * resolveCpuName matches no implementer case.
   */
  public ArmCpuIdentity()
  {
    super();
    m_iImplementer = -1;
    m_iArchitecture = -1;
    m_iVariant = -1;
    m_iPart = -1;
    m_iRevision = -1;
  }

  @Override
  public final String szGetProcessorID()
  {
    // A single negative field, such as a revision never assigned, yields an empty identifier
    // rather than a partial one.
    if ((m_iImplementer >= 0) && (m_iVariant >= 0) && (m_iArchitecture >= 0) && (m_iPart >= 0) && (m_iRevision >= 0)) {
      // The order is implementer, variant, architecture, part, revision, which is not the order
      // the fields are declared in. Digits are lowercase hex without padding, so 0x41, 0, 0xF,
      // 0xD03 and 4 give "41.0.f.d03.4".
      return Integer.toHexString(m_iImplementer)    + "." +
             Integer.toHexString(m_iVariant)        + "." +
             Integer.toHexString(m_iArchitecture)   + "." +
             Integer.toHexString(m_iPart)     + "." +
             Integer.toHexString(m_iRevision);
    }

    return "";
  }

  /**
   * Resolve a human-friendly CPU name from MIDR fields.
   * A non-empty resolved name is stored in m_szName.
   */
  public final String resolveCpuName()
  {
    String cpuName = "";

    // The implementer is compared with character codes, so 'A' matches a value of 65 (0x41). Any
    // value with no case, including the initial -1, leaves cpuName empty.
    switch (this.m_iImplementer)
    {
      case 'A':
        switch (m_iPart)
        {
          case 0x920:
            /* ARM920T */
            cpuName = "ARM" + " ARM920T";
            break;

          case 0x926:
            /* ARM926EJ */
            cpuName = "ARM" + " ARM926EJ";
            break;

          case 0xB36:
            /* ARM1136 */
            cpuName = "ARM" + " ARM1136";
            break;

          case 0xB56:
            /* ARM1156 */
            cpuName = "ARM" + " ARM1156";
            break;

          case 0xB76:
            /* ARM1176 */
            cpuName = "ARM" + " ARM1176";
            break;

          case 0xC05:
            /* Cortex-A5 */
            cpuName = "ARM" + " Cortex-A5";
            break;

          case 0xC07:
            /* Cortex-A7 */
            cpuName = "ARM" + " Cortex-A7";
            break;

          case 0xC08:
            /* Cortex-A8 */
            cpuName = "ARM" + " Cortex-A8";
            break;

          case 0xC09:
            /* Cortex-A9 */
            cpuName = "ARM" + " Cortex-A9";
            break;

          case 0xC0C:
            /* Cortex-A12 */
            cpuName = "ARM" + " Cortex-A12";
            break;

          // Both part numbers fall through to the same Cortex-A17 name.
          case 0xC0D:
          case 0xC0E:
            /* Cortex-A17 */
            cpuName = "ARM" + " Cortex-A17";
            break;

          case 0xC0F:
            /* Cortex-A15 */
            cpuName = "ARM" + " Cortex-A15";
            break;

          case 0xD01:
            /* Cortex-A32 */
            cpuName = "ARM" + " Cortex-A32";
            break;

          case 0xD03:
            /* Cortex-A53 */
            cpuName = "ARM" + " Cortex-A53";
            break;

          case 0xD04:
            /* Cortex-A35 */
            cpuName = "ARM" + " Cortex-A35";
            break;

          case 0xD05:
            /* Cortex-A55 */
            cpuName = "ARM" + " Cortex-A55";
            break;

          case 0xD06:
            /* Cortex-A65 */
            cpuName = "ARM" + " Cortex-A65";
            break;

          case 0xD07:
            /* Cortex-A57 */
            cpuName = "ARM" + " Cortex-A57";
            break;

          case 0xD08:
            /* Cortex-A72 */
            cpuName = "ARM" + " Cortex-A72";
            break;

          case 0xD09:
            /* Cortex-A73 */
            cpuName = "ARM" + " Cortex-A73";
            break;

          case 0xD0A:
            /* Cortex-A75 */
            cpuName = "ARM" + " Cortex-A75";
            break;

          case 0xD0B:
            /* Cortex-A76 */
            cpuName = "ARM" + " Cortex-A76";
            break;

          case 0xD0C:
            /* Neoverse N1 */
            cpuName = "ARM" + " Neoverse N1";
            break;

          case 0xD0D:
            /* Cortex-A77 */
            cpuName = "ARM" + " Cortex-A77";
            break;

          case 0xD0E:
            /* Cortex-A76AE */
            cpuName = "ARM" + " Cortex-A76AE";
            break;

          case 0xD40:
            /* Cortex-A76 */
            cpuName = "ARM" + " Cortex-A76";
            break;

          case 0xD41:
            /* Cortex-A78 */
            cpuName = "ARM" + " Cortex-A78";
            break;

          case 0xD44:
            /* Cortex-X1 */
            cpuName = "ARM" + " Cortex-X1";
            break;

          case 0xD4A:
            /* Neoverse E1 */
            cpuName = "ARM" + " Neoverse E1";
            break;

          case 0xC20:
            /* Cortex-M0 */
            cpuName = "ARM" + " Cortex-M0";
            break;

          case 0xC21:
            /* Cortex-M1 */
            cpuName = "ARM" + " Cortex-M1";
            break;

          case 0xC23:
            /* Cortex-M3 */
            cpuName = "ARM" + " Cortex-M3";
            break;

          case 0xC24:
            /* Cortex-M4 */
            cpuName = "ARM" + " Cortex-M4";
            break;

          case 0xC15:
            /* Cortex-R5 */
            cpuName = "ARM" + " Cortex-R5";
            break;

          case 0xC14:
            /* Cortex-R4 */
            cpuName = "ARM" + " Cortex-R4";
            break;

          default:
            // Any ARM part number missing from the table still yields a name. A part left at -1
            // gives "ARM 0xffffffff", because toHexString prints the unsigned two's-complement
            // form.
            cpuName = "ARM" + " 0x" + Integer.toHexString(m_iPart);
            break;
        }
        break;

      // Vendors without a model table always get the vendor name followed by the part number in
      // hex, so every known implementer produces a non-empty string.
      case 'D':
        cpuName = "Digital" + " 0x" + Integer.toHexString(m_iPart);
        break;

      case 'i':
        /* Intel */
        cpuName = "Intel" + " 0x" + Integer.toHexString(m_iPart);
        break;

      case 'M':
        /* Motorola */
        cpuName = "Motorola" + " 0x" + Integer.toHexString(m_iPart);
        break;

      case 'N':
        /* NVIDIA */
        switch (m_iArchitecture)
        {
          // The NVIDIA branch selects on the architecture field, not the part number, so its
          // fallback prints the architecture in hex.
          case 0x8:
            cpuName = "NVIDIA" + " Tegra K1";
            break;

          default:
            cpuName = "NVIDIA" + " 0x" + Integer.toHexString(m_iArchitecture);
            break;
        }
        break;

      case 'Q':
        /* Qualcomm */
        switch (m_iPart)
        {
          case 0x00F:
            cpuName = "Qualcomm" + " Snapdragon S1/S2";
            break;
          case 0x02D:
            cpuName = "Qualcomm" + " Snapdragon S2/S3";
            break;
          case 0x04D:
            cpuName = "Qualcomm" + " Snapdragon S4";
            break;
          case 0x06F:
            cpuName = "Qualcomm" + " Snapdragon 200/400/600/800";
            break;
          case 0x802:
            cpuName = "Qualcomm" + " Kryo 385 Gold";
            break;
          case 0x803:
            cpuName = "Qualcomm" + " Kryo 385 Silver";
            break;

          default:
            // Unlisted Qualcomm parts fall back to the hex part number. For example, 0x800 gives
            // "Qualcomm 0x800".
            cpuName = "Qualcomm" + " 0x" + Integer.toHexString(m_iPart);
            break;
        }
        break;

      case 'S':
        /* Samsung */
        switch (m_iPart)
        {
          case 0x001:
            cpuName = "Samsung" + " Exynos M1";
            break;

          case 0x002:
            cpuName = "Samsung" + " Exynos M3";
            break;

          case 0x003:
            cpuName = "Samsung" + " Exynos M4";
            break;

          case 0x004:
            cpuName = "Samsung" + " Exynos M5";
            break;

          default:
            // Unlisted Samsung parts fall back in the same way. For example, 0x005 gives "Samsung
            // 0x5", since leading zeros are dropped.
            cpuName = "Samsung" + " 0x" + Integer.toHexString(m_iPart);
            break;
        }
        break;

      case 'V':
        /* Marvell */
        cpuName = "Marvell" + " 0x" + Integer.toHexString(m_iPart);
        break;
    }

    // cpuName still refers to the initial empty literal only when no implementer case ran. In that
    // case the earlier value of m_szName is kept rather than cleared.
    if (cpuName != "") {
      m_szName = cpuName;
    }

    // The returned string is empty exactly when the implementer is unrecognised, which lets
    // callers tell a failed lookup from a hex fallback name.
    return cpuName;
  }
}
