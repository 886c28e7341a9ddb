package com.vmware.h4.api.versioning;

/**
 * Stand-in for the API versioning helper, which is not available here.
 */
public final class ApiVersion {
    private ApiVersion() {
    }

    /**
     * True when version is lastVersion or older, comparing the dot-separated numbers in turn; a
     * missing number counts as 0, so "4.3" and "4.2.1" are until "4.3", and "4.10" is not.
     */
    public static boolean isValidUntil(String lastVersion, String version) {
        String[] last = lastVersion.split("\\.");
        String[] given = version.split("\\.");
        for (int i = 0; i < Math.max(last.length, given.length); i++) {
            int l = i < last.length ? Integer.parseInt(last[i].trim()) : 0;
            int g = i < given.length ? Integer.parseInt(given[i].trim()) : 0;
            if (g != l) {
                return g < l;
            }
        }
        return true;
    }
}
