package com.vmware.task.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.versioning.PeerApiVersionHolder;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.TasksPollResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Stand-in for the task REST server, which is not available here: an in-memory server on a free
 * loopback port that serves GET /tasks/{taskId}, POST /tasks/poll and GET /tasks?... for the tasks
 * put into it. A poll is written while PeerApiVersionHolder holds the version sent in the
 * {@link #PEER_VERSION_HEADER} header, as the real server does.
 */
public class TaskServer {
    public static final String PEER_VERSION_HEADER = "X-Peer-Api-Version";

    private final Map<UUID, ApiTask<?>> tasks = new LinkedHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;

    public TaskServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tasks", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * Adds the task, or replaces the one with the same id.
     */
    public synchronized void put(ApiTask<?> task) {
        tasks.put(task.id, task);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && path.equals("/tasks/poll")) {
            List<UUID> ids = mapper.readValue(exchange.getRequestBody(), new TypeReference<List<UUID>>() {});
            PeerApiVersionHolder.versionHolder.set(exchange.getRequestHeaders().getFirst(PEER_VERSION_HEADER));
            try {
                respond(exchange, 200, mapper.writeValueAsBytes(poll(ids)));
            } finally {
                PeerApiVersionHolder.versionHolder.remove();
            }
        } else if ("GET".equals(method) && path.equals("/tasks")) {
            respond(exchange, 200, mapper.writeValueAsBytes(query(exchange)));
        } else if ("GET".equals(method) && path.startsWith("/tasks/")) {
            ApiTask<?> task = get(UUID.fromString(path.substring("/tasks/".length())));
            if (task == null) {
                respond(exchange, 404, ("Task not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 200, mapper.writeValueAsBytes(task));
            }
        } else {
            respond(exchange, 404, ("No such resource: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized ApiTask<?> get(UUID id) {
        return tasks.get(id);
    }

    private synchronized TasksPollResponse poll(List<UUID> ids) {
        return new TasksPollResponse(ApiTask.PROPERTY_NAMES, ids.stream().map(tasks::get)
                .filter(task -> task != null).map(ApiTask::flatten).collect(Collectors.toList()));
    }

    private QueryResult<ApiTask<?>> query(HttpExchange exchange) {
        List<ApiTask<?>> matching;
        synchronized (this) {
            matching = new ArrayList<>(tasks.values());
        }
        Stream<ApiTask<?>> result = matching.stream();
        Comparator<ApiTask<?>> order = null;
        int offset = 0;
        int limit = Integer.MAX_VALUE;
        for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
            String value = pair.getValue();
            switch (pair.getName()) {
                case "limit":
                    limit = Integer.parseInt(value);
                    break;
                case "offset":
                    offset = Integer.parseInt(value);
                    break;
                case "sort":
                    String[] sort = value.split(":");
                    Comparator<ApiTask<?>> next = Comparator.comparing(sortKey(sort[0]),
                            Comparator.nullsFirst(Comparator.naturalOrder()));
                    next = "DESC".equals(sort[1]) ? next.reversed() : next;
                    order = order == null ? next : order.thenComparing(next);
                    break;
                default:
                    result = result.filter(filter(pair.getName(), value));
            }
        }
        if (order != null) {
            result = result.sorted(order);
        }
        return new QueryResult<>(result.skip(offset).limit(limit).collect(Collectors.toList()));
    }

    private static Predicate<ApiTask<?>> filter(String name, String value) {
        switch (name) {
            case "ids":
                return task -> Arrays.asList(value.split(",")).contains(task.id.toString());
            case "user":
                return task -> value.equals(task.user);
            case "state":
                return task -> value.equals(String.valueOf(task.state));
            case "startTimeAfter":
                return task -> task.startTime > Long.parseLong(value);
            case "startTimeBefore":
                return task -> task.startTime < Long.parseLong(value);
            case "endTimeAfter":
                return task -> task.endTime > Long.parseLong(value);
            case "endTimeBefore":
                return task -> task.endTime < Long.parseLong(value);
            case "type":
                return task -> value.equals(task.workflowInfo.type);
            case "resourceId":
                return task -> value.equals(task.workflowInfo.resourceId);
            case "resourceName":
                return task -> value.equals(task.workflowInfo.resourceName);
            case "resourceType":
                return task -> Arrays.asList(value.split(",")).contains(task.workflowInfo.resourceType);
            default:
                throw new IllegalArgumentException("Unknown query parameter: " + name);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Function<ApiTask<?>, Comparable> sortKey(String field) {
        switch (field) {
            case "user":
                return task -> task.user;
            case "state":
                return task -> task.state;
            case "startTime":
                return task -> task.startTime;
            case "endTime":
                return task -> task.endTime;
            case "resourceId":
                return task -> task.workflowInfo.resourceId;
            case "resourceName":
                return task -> task.workflowInfo.resourceName;
            default:
                throw new IllegalArgumentException("Unknown sort field: " + field);
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
