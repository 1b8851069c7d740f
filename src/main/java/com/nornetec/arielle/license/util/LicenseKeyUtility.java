package com.nornetec.arielle.license.util;

import android.util.Base64;

import com.nornetec.cryptoutil.SecureHash;
import com.nornetec.cryptoutil.SecureHashSha512;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseKeyUtility {

    private static final Pattern whiteSpacePattern = Pattern.compile("\\s+");

    private static final SecureHash secureHash = new SecureHashSha512();

    // This regex consists of series of two alphanumeric character groups, an optional date and 4 groups of 5
    // characters from character set not containing any of characters 'o', 'O', 'i', 'I', '0', '1'.
    private static final String prefixPartRegex = "[A-Z0-9]{1,7}";
    private static final String typeCodeParts = "^([A-Z]+)([0-9]+)$";

    private static final Pattern typeCodePartsPattern = Pattern.compile(typeCodeParts);
    private static final Pattern licenseKeyPattern =
            Pattern.compile("^([A-Z0-9]{1,7})-([A-Z0-9]{1,7})(?:-([0-9]{8}))?-([2345679ACDEFHJKLMNPQRSTUVWXYZ]{5})-([2345679ACDEFHJKLMNPQRSTUVWXYZ]{5})-([2345679ACDEFHJKLMNPQRSTUVWXYZ]{5})-([2345679ACDEFHJKLMNPQRSTUVWXYZ]{5})$");
    private static final Pattern prefixPartPattern = Pattern.compile("^" + prefixPartRegex + "$");

    /**
     * SHA-512 of the input, Base64-encoded. Any whitespace or line breaks in the encoded text are
     * stripped.
     */
    public static String getSha512Base64Hash(String input) {
        byte[] rawHash = secureHash.hashToBytes(input);
        String hash64 = new String(Base64.encode(rawHash, rawHash.length));
        return whiteSpacePattern.matcher(hash64).replaceAll("");
    }

    /**
     * Returns the letter part of a type code, e.g. "WIN" for "WIN20".
     */
    public static String getTypeCodeWithoutNumber(String typeCode) {
        // A code that is not letters followed by digits comes back unchanged.
        Matcher m = typeCodePartsPattern.matcher(typeCode);
        if (!m.matches()) {
            return typeCode;
        } else {
            return m.group(1);
        }
    }

    /**
     * Returns the digits after the letters, e.g. "WIN20" gives 20, and 0 when the code is not
     * letters then digits. A digit run beyond int range throws NumberFormatException.
     */
    public static int getOriginalActivationCountFromTypeCode(String code) {
        Matcher m = typeCodePartsPattern.matcher(code);
        if (!m.matches()) {
            return 0;
        } else {
            return Integer.parseInt(m.group(2));
        }
    }

    /**
     * Both format checks use the prefix rule: 1 to 7 uppercase letters or digits, with no case
     * folding.
     */
    public static boolean checkProductCodeFormat(String productCode) {
        Matcher m = prefixPartPattern.matcher(productCode);
        return m.matches();
    }

    public static boolean checkTypeCodeFormat(String typeCode) {
        Matcher m = prefixPartPattern.matcher(typeCode);
        return m.matches();
    }


    /**
     * Whitespace is removed and the key is upper-cased before matching, so spaced or lower-case
     * input is accepted. The form is product, type, an optional yyyyMMdd date, then four groups of
     * five.
     */
    public static ParsedLicenseKey parseGenericLicenseKey(String licenseKey) {
        String processedKey = whiteSpacePattern.matcher(licenseKey).replaceAll("");
        // Locale.ROOT keeps the upper-casing independent of the device language.
        processedKey = processedKey.toUpperCase(Locale.ROOT);

        Matcher m = licenseKeyPattern.matcher(processedKey);
        if (!m.matches()) {
            throw new IllegalArgumentException("Input does not look like license key:" + processedKey);
        }

        ParsedLicenseKey key = new ParsedLicenseKey();

        // The data is the four groups joined without dashes, 20 characters in all.
        key.setData(m.group(4) + m.group(5) + m.group(6) + m.group(7));
        key.setProductCode(m.group(1));
        key.setTypeCode(m.group(2));
        // Time-limited keys (TSPY, PROS) carry their end date after the type code.
        key.setEndDate(m.group(3));

        return key;
    }

}
