package com.vmware.rest.client.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.rest.client.http.HttpMethod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the REST client's JSON client, which is not available here. It sends real HTTP
 * requests through Apache HttpClient to paths under a base URL, writes a body as JSON and reads the
 * answer as JSON; a status other than 2xx throws an IllegalStateException naming the status and
 * the body.
 */
public class RestClient {
    public final JsonConverter jsonConverter = new JsonConverter();
    private final String baseUrl;
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    public RestClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public <T> T get(String uri, Map<String, List<String>> headers, Class<T> type) {
        return send(new HttpGet(baseUrl + uri), headers, jsonConverter.mapper.constructType(type));
    }

    public <T> T get(String uri, Map<String, List<String>> headers, TypeReference<T> type) {
        return send(new HttpGet(baseUrl + uri), headers, jsonConverter.mapper.constructType(type));
    }

    public <T> T exchange(HttpMethod method, String uri, Object body, Map<String, List<String>> headers,
            Class<T> type) {
        if (method == HttpMethod.GET) {
            return get(uri, headers, type);
        }
        HttpPost post = new HttpPost(baseUrl + uri);
        try {
            post.setEntity(new StringEntity(jsonConverter.mapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return send(post, headers, jsonConverter.mapper.constructType(type));
    }

    private <T> T send(HttpRequestBase request, Map<String, List<String>> headers, JavaType type) {
        if (headers != null) {
            headers.forEach((name, values) -> values.forEach(value -> request.addHeader(name, value)));
        }
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IllegalStateException(request.getMethod() + " " + request.getURI()
                        + " failed with status " + status + ": " + body);
            }
            return jsonConverter.mapper.readValue(body, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Holds the ObjectMapper that the client reads and writes with.
     */
    public static class JsonConverter {
        public final ObjectMapper mapper = new ObjectMapper();
    }
}
