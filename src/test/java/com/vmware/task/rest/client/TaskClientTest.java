/*
 * Exercises TaskClient against the per-test TaskServer from ServerTestBase: single fetches with
 * typed results, failures for unregistered result types and unknown ids, batch polling, filtered
 * and paged queries, and how a QUEUED task is reported to an older peer. The local put overload
 * builds running tasks with a chosen user, resource type and start time for the query test.
 */
package com.vmware.task.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.api.spaf.TaskQuery;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ApiWorkflowInfo;
import com.vmware.task.rest.model.ResultWarning;
import com.vmware.task.server.TaskServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TaskClientTest extends ServerTestBase {
    /**
     * Not added to the result-type mappings, so a task holding it cannot be typed.
     */
    record Volume(String name) {
    }

    @Test
    void fetchesOneTaskWithItsResultTyped() {
        UUID diskTask = put(UUID.randomUUID(), Task.State.SUCCEEDED, 100, 5, new Disk("d1", 10)).id;
        UUID listTask = put(UUID.randomUUID(), Task.State.SUCCEEDED, 100, 5, List.of(new Disk("d2", 20))).id;

        // The untyped get resolves Disk through the registered mapping; the Class and
        // TypeReference overloads name the type directly, the latter for the generic List<Disk>.
        assertEquals(new Disk("d1", 10), client.get(diskTask, NO_HEADERS).getResult());
        assertEquals(new Disk("d1", 10), client.get(diskTask, NO_HEADERS, Disk.class).getResult());
        assertEquals(List.of(new Disk("d2", 20)),
                client.get(listTask, NO_HEADERS, new TypeReference<List<Disk>>() {}).getResult());
    }

    @Test
    void fetchFailsForUnregisteredResultTypeAndUnknownId() {
        UUID volumeTask = put(UUID.randomUUID(), Task.State.SUCCEEDED, 100, 5, new Volume("v1")).id;

        // An unregistered result type fails with IllegalArgumentException, while an unknown id
        // fails with IllegalStateException whose message carries the 404 status.
        assertThrows(IllegalArgumentException.class, () -> client.get(volumeTask, NO_HEADERS));
        IllegalStateException notFound = assertThrows(IllegalStateException.class,
                () -> client.get(UUID.randomUUID(), NO_HEADERS));
        assertTrue(notFound.getMessage().contains("404"), notFound.getMessage());
    }

    @Test
    void pollsSeveralTasksInOneRequest() {
        ApiError slow = new ApiError("SLOW", "slow disk", List.of("d1"), null);
        // Built directly instead of through put so that it can carry a warning as well as an
        // error.
        ApiTask<Object> failed = new ApiTask<>(UUID.randomUUID(), "root", VM, 30, Task.State.FAILED, 5, 1, 5, null,
                new ApiError(new IllegalStateException("disk full"), null), List.of(new ResultWarning(slow, null)));
        server.put(failed);
        ApiTask<Object> succeeded = put(UUID.randomUUID(), Task.State.SUCCEEDED, 100, 5, new Disk("d1", 10));

        // The random id in the middle matches no task and is left out; the other two come back in
        // request order and equal to what was stored, warning included.
        List<? extends ApiTask<?>> polled = client.pollTasks(List.of(failed.id, UUID.randomUUID(), succeeded.id),
                NO_HEADERS);

        assertEquals(List.of(failed, succeeded), polled);
    }

    @Test
    void queriesWithFiltersSortingAndPaging() {
        UUID a = put("root", "vm", 10);
        UUID b = put("root", "host", 20);
        put("admin", "vm", 30);
        UUID d = put("root", "vm", 40);
        put("root", "disk", 50);

        // Tasks a, b and d pass the filter (root, vm or host, start before 45); newest first gives
        // d, b, a, so offset 1 with limit 2 yields b, a and offset 0 yields d, b.
        TaskQuery query = new TaskQuery().withUser("root").withResourceTypes(List.of("vm", "host"))
                .withStartTimeBefore(45).sortByStartTime(SortingInfo.Direction.DESC).withOffset(1).withLimit(2);

        assertEquals(List.of(b, a), ids(client.get(query, NO_HEADERS).items));
        assertEquals(List.of(d, b), ids(client.get(query.withOffset(0), NO_HEADERS).items));
    }

    @Test
    void olderPeersSeeQueuedTasksAsRunning() {
        List<UUID> queued = List.of(put(UUID.randomUUID(), Task.State.QUEUED, 0, 5, null).id);

        // Peer version 4.3 sees QUEUED reported as RUNNING; without the header the real state
        // comes back.
        assertEquals(Task.State.RUNNING,
                client.pollTasks(queued, Map.of(TaskServer.PEER_VERSION_HEADER, List.of("4.3"))).get(0).state);
        assertEquals(Task.State.QUEUED, client.pollTasks(queued, NO_HEADERS).get(0).state);
    }

    /**
     * The resource id r-<startTime> keeps each task's workflow info distinct.
     */
    private UUID put(String user, String resourceType, long startTime) {
        ApiTask<Object> task = new ApiTask<>(UUID.randomUUID(), user, new ApiWorkflowInfo("backup", resourceType,
                "r-" + startTime, "n"), 0, Task.State.RUNNING, startTime, startTime, -1, null, null, null);
        server.put(task);
        return task.id;
    }

    /**
     * Keeps the server's order, which the paging assertions compare against.
     */
    private static List<UUID> ids(List<ApiTask<?>> tasks) {
        return tasks.stream().map(task -> task.id).collect(Collectors.toList());
    }
}
