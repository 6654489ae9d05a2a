/*
 * Defines the shared-item expiry choices with display labels and lengths in hours; ONE_MONTH is
 * the default.
 */
package com.britelix;

public enum SharedItemExpiryType {
    ONE_MONTH,
    NEVER;

    @Override
    public String toString() {
        String ret = "";
        switch (this) {
            case ONE_MONTH:
                ret = "1 Month";
                break;
            case NEVER:
                ret = "Never";
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * ONE_MONTH gives 24 × 30 = 720 hours; NEVER keeps the starting value of 24.
     */
    public int getValueInHours() {
        int ret = 24;
        switch (this) {
            case ONE_MONTH:
                ret = 24 * 30;
                break;
            default:
                break;
        }
        return ret;
    }

    public static SharedItemExpiryType getDefaultExpiryType() {
        return ONE_MONTH;
    }
}
