package com.vmware.task.rest.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.rest.client.json.RestClient;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ApiWorkflowInfo;
import com.vmware.task.server.TaskServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in task server on a free loopback port and points a TaskClient at it.
 */
abstract class ServerTestBase {
    static final Map<String, List<String>> NO_HEADERS = Map.of();
    static final ApiWorkflowInfo VM = new ApiWorkflowInfo("backup", "vm", "vm-1", "web");

    public record Disk(String name, int size) {
    }

    TaskServer server;
    TaskClient client;
    /**
     * Every ApiTask handed to the converter, so that tests can read the error of a completion.
     */
    final List<ApiTask<?>> converted = new CopyOnWriteArrayList<>();
    final ApiTaskToTaskConverter converter = new ApiTaskToTaskConverter() {
        @Override
        public <R> Task<R> toTask(ApiTask<R> apiTask) {
            converted.add(apiTask);
            return new Task<>(apiTask.id, apiTask.state, apiTask.progress, apiTask.result);
        }
    };

    @BeforeEach
    void startServer() throws IOException {
        server = new TaskServer();
        Map<String, JavaType> types = TaskResultHelper.defaultMappings();
        TaskResultHelper.addType(Disk.class, types);
        client = new TaskClient(new RestClient(server.baseUrl()), new TaskResultHelper(types));
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * A monitor that polls the server through TaskClient.pollTasks when its work() is called.
     */
    TaskMonitor monitor(long timeout, long queuedTimeout, List<Class<? extends ThreadConfigurer<?>>> configurers) {
        return new TaskMonitor(ids -> client.pollTasks(ids, NO_HEADERS), configurers, converter, timeout,
                queuedTimeout, new ObjectMapper());
    }

    ApiError convertedError(UUID id) {
        return converted.stream().filter(task -> task.id.equals(id) && task.isFailed()).findFirst().get().error;
    }

    /**
     * Puts a task of the given state into the server; time is its start and last update, and its
     * end once it has ended. A failed task carries an error.
     */
    ApiTask<Object> put(UUID id, Task.State state, int progress, long time, Object result) {
        boolean ended = state == Task.State.SUCCEEDED || state == Task.State.FAILED;
        ApiError error = state == Task.State.FAILED ? new ApiError(new IllegalStateException("disk full"), null) : null;
        ApiTask<Object> task = new ApiTask<>(id, "root", VM, progress, state, time, time, ended ? time : -1,
                result, error, null);
        server.put(task);
        return task;
    }
}
