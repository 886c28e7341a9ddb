package com.vmware.h4.api.versioning;

/**
 * Stand-in for the holder of the peer's API version, which is not available here.
 */
public final class PeerApiVersionHolder {
    /**
     * The API version of the peer whose request the current thread serves; null when unknown.
     */
    public static final ThreadLocal<String> versionHolder = new ThreadLocal<>();

    private PeerApiVersionHolder() {
    }
}
