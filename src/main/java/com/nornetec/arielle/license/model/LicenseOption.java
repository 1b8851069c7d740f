/*
 * Defines license feature flags, each a distinct power of two from 1 to 128, plus preset bundles
 * whose values are sums of flags. Because the bits never overlap, each sum equals the bitwise OR
 * of its flags, which lets isOptionAllowed find a single flag inside a bundle by masking.
 */
package com.nornetec.arielle.license.model;

public enum LicenseOption {

    /**
     * Has no bits, so a mask test for it matches any entry.
     */
    NONE(0),
    
    
    /**
     * Executable is allowed to send data online.
     */
    USE_NETWORK(1),
    
    USE_ANALYTICS(2),
    
    USE_DEV_SERVERS(4),
    
    /**
     * Automatically submit results to online result database.
     */
    AUTOSUBMIT(8),
    
    IMAGE_DUMP_ALLOWED(16),
    
    AUTOMATION_INSTALL_ALLOWED(32),
    
    CUSTOM_RUN_ALLOWED(64),
    
    AUTOMATION_RUN_ALLOWED(128),
    
    /**
     * Earlier constants are already built when this initializer runs, since enum constants are
     * created in declaration order. The value is 16+32+64+128 = 240, the same as PRO_DEFAULTS.
     */
    BDP_DEFAULTS(IMAGE_DUMP_ALLOWED.getValue()
                                    + AUTOMATION_INSTALL_ALLOWED.getValue()
                                    + CUSTOM_RUN_ALLOWED.getValue()
                                    + AUTOMATION_RUN_ALLOWED.getValue()),
    
    /**
     * Sums to 240+1+8 = 249: every single flag except analytics (2) and dev servers (4).
     */
    DEV_DEFAULTS(LicenseOption.IMAGE_DUMP_ALLOWED.getValue() +
                                    LicenseOption.AUTOMATION_INSTALL_ALLOWED.getValue() +
                                    LicenseOption.CUSTOM_RUN_ALLOWED.getValue() +
                                    LicenseOption.AUTOMATION_RUN_ALLOWED.getValue() +
                                    LicenseOption.USE_NETWORK.getValue() + 
                                    LicenseOption.AUTOSUBMIT.getValue()),
    
    
    /**
     * Professional edition default options
     */
    PRO_DEFAULTS(IMAGE_DUMP_ALLOWED.getValue()
                    + AUTOMATION_INSTALL_ALLOWED.getValue()
                    + AUTOMATION_RUN_ALLOWED.getValue() 
                    + CUSTOM_RUN_ALLOWED.getValue()),
    /**
     * Basic edition default options
     */
    BASIC_DEFAULTS(LicenseOption.USE_NETWORK.getValue()
                    + LicenseOption.USE_ANALYTICS.getValue()
                    + LicenseOption.AUTOSUBMIT.getValue());
    
    private final int value;
    
    private LicenseOption(int i) {
        this.value = i;
    }
    
    public int getValue(){
        return value;
    }
}
