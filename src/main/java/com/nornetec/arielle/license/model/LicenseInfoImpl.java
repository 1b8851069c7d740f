/*
 * Holds one license's key, watermark, validity window and option list, and answers feature
 * questions from them. The feature getters for tracking, auto-submit, dev servers, network and
 * custom runs all call isOptionAllowed, which tests each stored option as a bit mask. Product,
 * type and registration state come from the wrapped ParsedLicenseKey. The shorter constructors
 * fill in a window from the epoch to the latest representable date and the basic option set.
 * Jackson reads the two dates through a custom deserializer and skips the derived getters.
 */
package com.nornetec.arielle.license.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nornetec.arielle.license.util.JsonDateDeserializer;
import com.nornetec.arielle.model.types.Product;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class LicenseInfoImpl implements LicenseInfo{

    private static final String EMPTY_OWNER = "";
    private static final String TAG = "LicenseInfoImpl";
    /**
     * Together with MAX_DATE this is the default window, running from the epoch up to
     * Long.MAX_VALUE milliseconds, the latest instant a Date can hold.
     */
    private static final Date MIN_DATE = new Date(0); // 1970
    private static final Date MAX_DATE = new Date(Long.MAX_VALUE);
    /**
     * One-element list holding the combined mask BASIC_DEFAULTS (1+2+8 = 11). isOptionAllowed
     * therefore finds network, analytics and autosubmit inside that single entry.
     */
    private static final List<LicenseOption> BASIC_OPTIONS = Arrays.asList(LicenseOption.BASIC_DEFAULTS);


    private final ParsedLicenseKey licenseKey;
    private final String watermark;
    /**
     * Entries may be single flags or combined masks. The list passed to the constructor is kept by
     * reference, so changes made through the caller's list show here.
     */
    private final List<LicenseOption> options;

    /**
     * Both dates are built by JsonDateDeserializer when Jackson reads this object.
     */
    @JsonDeserialize(using = JsonDateDeserializer.class)
    private final Date startDate;

    @JsonDeserialize(using = JsonDateDeserializer.class)
    private final Date endDate;

    /**
     * Shared instance with the empty key, basic options and the default window; equals on it
     * compares only the key.
     */
    public static final LicenseInfo EMPTY_LICENSE_INFO = new LicenseInfoImpl(ParsedLicenseKey.EMPTY_LICENSE_KEY, EMPTY_OWNER, BASIC_OPTIONS);

    public LicenseInfoImpl() {
        // Builds the same values as EMPTY_LICENSE_INFO, but as a new instance.
        this(ParsedLicenseKey.EMPTY_LICENSE_KEY, EMPTY_OWNER, MIN_DATE, MAX_DATE, BASIC_OPTIONS);
    }

    public LicenseInfoImpl(Product product) {
        this(new ParsedLicenseKey(product), EMPTY_OWNER, MIN_DATE, MAX_DATE, BASIC_OPTIONS);
    }

    public LicenseInfoImpl(ParsedLicenseKey licenseKey, String watermark, Date startDate, Date endDate, List<LicenseOption> options) {
        this.licenseKey = licenseKey;
        this.watermark = watermark;
        // Cloning keeps later changes to the caller's Date objects out of this instance. A null
        // date throws NullPointerException here.
        this.startDate = (Date) startDate.clone();
        this.endDate = (Date) endDate.clone();
        this.options = options;
    }

    public LicenseInfoImpl(ParsedLicenseKey licenseKey, String watermark) {
        this(licenseKey, watermark, MIN_DATE, MAX_DATE, BASIC_OPTIONS);
    }

    public LicenseInfoImpl(ParsedLicenseKey licenseKey, String watermark, List<LicenseOption> options) {
        this(licenseKey, watermark, MIN_DATE, MAX_DATE, options);
    }

    /**
     * JsonIgnore keeps this derived flag out of serialized output, because it is recomputed from
     * options.
     */
    @Override
    @JsonIgnore
    public boolean isEnableOnlineTracking() {
        return isOptionAllowed(LicenseOption.USE_ANALYTICS);
    }

    @Override
    @JsonIgnore
    public boolean isDefaultAutoSubmitAllowed() {
        return isOptionAllowed(LicenseOption.AUTOSUBMIT);
    }

    @Override
    @JsonIgnore
    public boolean useDevServices() {
        return isOptionAllowed(LicenseOption.USE_DEV_SERVERS);
    }

    @Override
    @JsonIgnore
    public boolean isNetworkUseAllowed() {
        return isOptionAllowed(LicenseOption.USE_NETWORK);
    }

    @Override
    @JsonIgnore
    public boolean isCustomRunAllowed() {
        return isOptionAllowed(LicenseOption.CUSTOM_RUN_ALLOWED);
    };

    @Override
    public boolean isRegisteredLicense() {
        return licenseKey.isRegistedLicense();
    }

    @Override
    @JsonIgnore
    public Product getCurrentProduct() {
        return licenseKey.getProduct();
    }

    @Override
    @JsonIgnore
    public LicenseType getLicenseType() {
        return licenseKey.getLicenseType();
    }

    @Override
    public ParsedLicenseKey getLicenseKey() {
        return licenseKey;
    }

    @Override
    public Date getEndDate() {
        // Returns a copy, so callers cannot shift the stored window.
        return (Date) endDate.clone();
    }

    @Override
    public Date getStartDate() {
        return (Date) startDate.clone();
    }

    @Override
    public String getWatermark() {
        return watermark;
    }

    @Override
    public List<LicenseOption> getOptions() {
        return options;
    }

    /**
     * Returns true as soon as any entry's mask holds every bit of feature. Example with
     * BASIC_DEFAULTS (11): USE_ANALYTICS gives 11&2 = 2, which is true; USE_DEV_SERVERS gives 11&4
     * = 0, not 4, which is false. An empty list always yields false. NONE (0) yields true for any
     * non-empty list.
     */
    @Override
    public boolean isOptionAllowed(LicenseOption feature) {
        ListIterator<LicenseOption> it = options.listIterator();
        while(it.hasNext()){
            LicenseOption lo = it.next();
            if((lo.getValue() & feature.getValue()) == feature.getValue()){
                return true;
            }
        }
        return false;
    }
   
    @Override
    public String toString() {
        return "LicenseInfoImpl [licenseKey=" + licenseKey.toString() + ", watermark=" + watermark
                + ", startDate=" + startDate.toString() + ", endDate=" + endDate.toString() + ", options=" + getOptionsString() + "]";
    }

    /**
     * Option names are joined with a trailing space after each, including the last.
     */
    private String getOptionsString() {
        StringBuilder bdr = new StringBuilder();
        for (LicenseOption option : options) {
            bdr.append(option.name()).append(' ');
        }
        return bdr.toString();
    }

    /**
     * Equality rests on the license key alone, so two instances with different dates, watermark or
     * options but equal keys compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if(object == null || ! (object instanceof LicenseInfoImpl))
            return false;
        LicenseInfoImpl lic = (LicenseInfoImpl) object;
        return licenseKey.equals(lic.getLicenseKey());
    }

    @Override
    public int hashCode() {
        // Mixes key, both dates, watermark and options, starting from 0.
        final int prime = 31;
        int result = 0;
        result = prime * result + ((licenseKey == null) ? 0 : licenseKey.hashCode());
        result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
        result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
        result = prime * result + ((watermark == null) ? 0 : watermark.hashCode());
        result = prime * result + ((options == null) ? 0 : options.hashCode());
        return result;
    }
}
