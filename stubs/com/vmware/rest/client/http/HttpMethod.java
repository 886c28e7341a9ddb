package com.vmware.rest.client.http;

/**
 * Stand-in for the REST client's HTTP method, which is not available here.
 */
public enum HttpMethod {
    GET, POST
}
