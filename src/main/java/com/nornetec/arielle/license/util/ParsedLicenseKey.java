package com.nornetec.arielle.license.util;

/**
 * The parts of a key string as LicenseKeyUtility splits them; nothing is checked yet.
 */
public class ParsedLicenseKey {
    private String productCode;
    private String typeCode;
    private String endDate;
    private String data;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * The end date group of a time-limited key, null for other keys.
     */
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * The 14 id characters followed by the 6 checksum characters.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
