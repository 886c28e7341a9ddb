package com.vmware.rest.client.util;

import java.util.Collection;

/**
 * Stand-in for the REST client's collection helpers, which are not available here.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean hasElements(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
