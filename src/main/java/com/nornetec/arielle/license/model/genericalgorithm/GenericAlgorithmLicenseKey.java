/*
 * Builds and checks license key strings laid out as product, type, an optional end date, three id
 * groups of 5, 5 and 4 characters, and a checksum split 1-5. A key is made either from parts,
 * leaving the checksum to be computed, or from a full string parsed by LicenseKeyUtility, which
 * keeps the carried checksum so isValid can recompute and compare it. The checksum is a 29-bit
 * value taken from a hash of a per-product secret joined with the visible key text, then base-29
 * encoded. getKeyString, isValid and getSha512Base64Hash all rebuild that visible text through
 * getPartWithoutChecksum.
 */
package com.nornetec.arielle.license.model.genericalgorithm;

import com.nornetec.arielle.license.model.LicenseKey;
import com.nornetec.arielle.license.util.LicenseKeyUtility;
import com.nornetec.arielle.license.util.ParsedLicenseKey;
import com.nornetec.cryptoutil.Base29EncodedData;
import com.nornetec.cryptoutil.SecureHash;
import com.nornetec.cryptoutil.SecureHashSha512;

/**
 * License key entity. Combines a licenseKey id and licenseKey checksum.
 *
 */
public final class GenericAlgorithmLicenseKey implements LicenseKey {

    public static final int idByteCount = 8;
    /**
     * The 14 id characters appear in the key string as groups of 5, 5 and 4.
     */
    public static final int idCharacterCount = 14;

    public static final int checksumBytes = 4;
    /**
     * 29 bits is 5 bits left in the first hash byte after masking, plus the 24 bits of the other
     * three bytes.
     */
    public static final int checksumBits = 29;
    /**
     * Written in the key as one character, a dash, then five characters.
     */
    public static final int checksumCharacterCount = 6;
    /**
     * Shared static hasher used only by computeChecksum.
     */
    private static final SecureHash secureHash = new SecureHashSha512();

    private final String encodedIdString;// 14 characters, product code not included
    private final String productCode;  // String Product code
    private final String typeCode;
    /**
     * Empty for keys built from parts, which makes getKeyString compute a checksum and isValid
     * return true. Parsed keys hold the six characters read from the string.
     */
    private final String providedChecksum;
    private final String checksumSecret;
    /**
     * Set only for parsed keys with type code TSPY or PROS, and null otherwise. When set, it
     * becomes part of both the key text and the checksummed text.
     */
    private final String endingDate;



    /**
     * After the format checks, calls the constructor whose parameters run (id, product, type,
     * secret), unlike the other two constructors.
     */
    public static GenericAlgorithmLicenseKey valueOf(String productCode, String typeCode, String encodedIdString, String checksumSecret) {
        if(!LicenseKeyUtility.checkProductCodeFormat(productCode))
            throw new IllegalArgumentException("Illegal productCode:" + productCode);
        if(!LicenseKeyUtility.checkTypeCodeFormat(typeCode))
            throw new IllegalArgumentException("Illegal productCode:" + typeCode);
        return new GenericAlgorithmLicenseKey(encodedIdString, productCode, typeCode, checksumSecret);
    }

    /**
     * Throws whatever the parse throws, and IllegalArgumentException for an empty secret.
     */
    public static GenericAlgorithmLicenseKey valueOf(String licenseKeyString, String checksumSecret) {
        ParsedLicenseKey parsedLicenseKey = LicenseKeyUtility.parseGenericLicenseKey(licenseKeyString);
        if (
                parsedLicenseKey.getTypeCode().equals("TSPY") ||
                parsedLicenseKey.getTypeCode().equals("PROS")
        ) {
            String idWithCheckSum = parsedLicenseKey.getData();
            // The parsed data must hold 14 id characters followed by 6 checksum characters.
            // Shorter data throws StringIndexOutOfBoundsException, and characters past the
            // twentieth are ignored.
            String id = idWithCheckSum.substring(0, idCharacterCount);
            String checkSum = idWithCheckSum.substring(idCharacterCount, idCharacterCount+checksumCharacterCount);
            return new GenericAlgorithmLicenseKey(
                    parsedLicenseKey.getProductCode(),
                    parsedLicenseKey.getTypeCode(),
                    parsedLicenseKey.getEndDate(),
                    checksumSecret,
                    checkSum,
                    id
            );
        } else {
            String idWithCheckSum = parsedLicenseKey.getData();
            String id = idWithCheckSum.substring(0, idCharacterCount);
            String checkSum = idWithCheckSum.substring(idCharacterCount, idCharacterCount+checksumCharacterCount);
            return new GenericAlgorithmLicenseKey(parsedLicenseKey.getProductCode(), parsedLicenseKey.getTypeCode(), checksumSecret, checkSum, id);
        }
    }

    /**
     * An empty secret is rejected; a null secret throws NullPointerException at the length call.
     */
    private GenericAlgorithmLicenseKey(String encodedIdString, String productCode, String typeCode, String checksumSecret) {
        if(checksumSecret.length() == 0)
            throw new IllegalArgumentException("checksumSecret per product secret data required");
        this.encodedIdString = encodedIdString;
        this.productCode = productCode;
        this.typeCode = typeCode;
        this.providedChecksum = "";
        this.checksumSecret = checksumSecret;
        this.endingDate = null;
    }

    /**
     * Parameter order here is (product, type, secret, checksum, id), so mixing up call sites
     * silently swaps fields of the same type.
     */
    private GenericAlgorithmLicenseKey(String productCode, String typeCode, String checksumSecret, String checksum, String id) {
        if(checksumSecret.length() == 0)
            throw new IllegalArgumentException("checksumSecret per product secret data required");
        this.encodedIdString = id;
        this.productCode = productCode;
        this.typeCode = typeCode;
        this.providedChecksum = checksum;
        this.checksumSecret = checksumSecret;
        this.endingDate = null;
    }


    private GenericAlgorithmLicenseKey(String productCode, String typeCode, String endingDate, String checksumSecret, String checksum, String id) {
        if(checksumSecret.length() == 0)
            throw new IllegalArgumentException("checksumSecret per product secret data required");
        this.encodedIdString = id;
        this.productCode = productCode;
        this.typeCode = typeCode;
        this.providedChecksum = checksum;
        this.checksumSecret = checksumSecret;
        this.endingDate = endingDate;
    }

    @Override
    public String getKeyString(){
        try {
            // Prefers the parsed checksum so the key string is reproduced as given, even when it
            // would fail isValid.
            String checksum = providedChecksum.length() == 0 ? computeChecksum() : providedChecksum;
            // Example: an id of ABCDEFGHIJKLMN with checksum QRSTUV gives
            // product-type-ABCDE-FGHIJ-KLMN-Q-RSTUV.
            return getPartWithoutChecksum() + getChecksumPart(checksum);
        } catch (Exception e) {
            throw new RuntimeException("Encypting or checksumming license key failed", e);
        }
    }

    @Override
    public String getTypeCode() {
        return typeCode;
    }

    @Override
    public String getProductCode() {
        return productCode;
    }

    @Override
    public boolean isValid() {
        // Keys built from parts carry no checksum of their own, so there is nothing to compare and
        // they count as valid.
        if(providedChecksum.length() == 0)
            return true;
        try {
            return computeChecksum().equals(providedChecksum);
        } catch (Exception e) {
            throw new RuntimeException("Failed to compute checksum", e);
        }
    }

    /**
     * Needs at least six characters, or substring throws.
     */
    private String getChecksumPart(String checksum) {
        // there's a delimiter after the first character
        return checksum.substring(0, 1) + "-" + checksum.substring(1, 6);
    }

    // returns the part of the full key string which is covered by the checksum
    private String getPartWithoutChecksum() throws Exception {
        // encodedIdString must hold at least 14 characters for these substrings.
        if (endingDate != null) {
            return getProductCode() + "-" + getTypeCode() + "-" + endingDate + "-" + encodedIdString.substring(0, 5) + "-" + encodedIdString.substring(5, 10) + "-"
                    + encodedIdString.substring(10, 14);
        }
        return getProductCode() + "-" + getTypeCode() + "-" + encodedIdString.substring(0, 5) + "-" + encodedIdString.substring(5, 10) + "-"
                + encodedIdString.substring(10, 14);
    }

    private String computeChecksum() throws Exception {
        // Prefixing the secret means the same visible text under a different product secret yields
        // a different checksum.
        String information = checksumSecret + "-" + getPartWithoutChecksum();
        byte[] hashBytes = secureHash.hashToBytes(information, checksumBytes);
        // Clears the top three bits of the first byte, so the four bytes carry exactly
        // checksumBits (29) bits.
        hashBytes[0] &= (byte)0x1F;
        Base29EncodedData checksumData = Base29EncodedData.valueOf(hashBytes);
        // The first character of the encoding is dropped, and the remaining characters form the
        // checksum.
        return checksumData.getEncoded().substring(1);
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same five fields that equals compares, so equal keys hash alike.
        result = prime * result + ((checksumSecret == null) ? 0 : checksumSecret.hashCode());
        result = prime * result + ((encodedIdString == null) ? 0 : encodedIdString.hashCode());
        result = prime * result + ((productCode == null) ? 0 : productCode.hashCode());
        result = prime * result + ((providedChecksum == null) ? 0 : providedChecksum.hashCode());
        result = prime * result + ((typeCode == null) ? 0 : typeCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GenericAlgorithmLicenseKey other = (GenericAlgorithmLicenseKey) obj;
        if (checksumSecret == null) {
            if (other.checksumSecret != null)
                return false;
        } else if (!checksumSecret.equals(other.checksumSecret))
            return false;
        if (encodedIdString == null) {
            if (other.encodedIdString != null)
                return false;
        } else if (!encodedIdString.equals(other.encodedIdString))
            return false;
        if (productCode == null) {
            if (other.productCode != null)
                return false;
        } else if (!productCode.equals(other.productCode))
            return false;
        if (providedChecksum == null) {
            if (other.providedChecksum != null)
                return false;
        } else if (!providedChecksum.equals(other.providedChecksum))
            return false;
        if (typeCode == null) {
            if (other.typeCode != null)
                return false;
        } else if (!typeCode.equals(other.typeCode))
            return false;

        return true;
    }

    @Override
    public String toString() {
        // Leaves out the checksum and the secret.
        return "GenericAlgorithmLicenseKey [encodedIdString=" + encodedIdString
                + ", productCode=" + productCode + ", typeCode=" + typeCode
                + "]";
    }

    @Override
    public String getSha512Base64Hash() {
        // Builds the full key string first, so it can throw the RuntimeException from
        // getKeyString.
        return LicenseKeyUtility.getSha512Base64Hash(this.getKeyString());
    }

    @Override
    public String getTypeCodeWithoutNumber() {
        return LicenseKeyUtility.getTypeCodeWithoutNumber(this.typeCode);
    }

    @Override
    public int getOriginalActivationCount() {
        return LicenseKeyUtility.getOriginalActivationCountFromTypeCode(this.typeCode);
    }

    public String getEncodedIdString() {
        return encodedIdString;
    }
}
