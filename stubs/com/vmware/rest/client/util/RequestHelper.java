package com.vmware.rest.client.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stand-in for the REST client's request helpers, which are not available here.
 */
public final class RequestHelper {
    private RequestHelper() {
    }

    public static NameValuePair buildNameValuePair(String name, Object value) {
        return new BasicNameValuePair(name, String.valueOf(value));
    }

    /**
     * The path with the pairs as an encoded query string.
     */
    public static URI buildUri(String path, List<NameValuePair> pairs) {
        try {
            return new URIBuilder(path).addParameters(pairs).build();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid path: " + path, e);
        }
    }

    /**
     * Turns each {placeholder} of a path into %s, so "/tasks/{taskId}" becomes "/tasks/%s".
     */
    public static String pathToFmt(String path) {
        return path.replaceAll("\\{[^}]*}", "%s");
    }
}
