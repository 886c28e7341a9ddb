/*
 * Tests TaskPoller.waitForTask against the task server: the callback sees each fetched state and
 * can move the task on, a failed task is returned with its error instead of being thrown, and a
 * task that stays running past the limit ends in TaskMonitoringTimeOutException.
 */
package com.vmware.task.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.error.exceptions.TaskMonitoringTimeOutException;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.ApiTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TaskPollerTest extends ServerTestBase {
    private final TaskPoller poller = new TaskPoller();

    @Test
    void waitsUntilTheTaskSucceeds() {
        UUID id = put(UUID.randomUUID(), Task.State.QUEUED, 0, System.currentTimeMillis(), null).id;
        List<Task.State> fetched = new ArrayList<>();

        // The callback sees QUEUED and moves the task to RUNNING, then sees RUNNING and moves it
        // to SUCCEEDED; the fetch that reads SUCCEEDED returns without calling it, so fetched
        // holds two states.
        ApiTask<Disk> task = poller.waitForTask(client, id, fetch -> {
            fetched.add(fetch.state);
            // The caller moves the task on while the poller waits.
            if (fetched.size() == 1) {
                put(id, Task.State.RUNNING, 50, System.currentTimeMillis(), null);
            } else {
                put(id, Task.State.SUCCEEDED, 100, System.currentTimeMillis(), new Disk("d1", 10));
            }
        }, NO_HEADERS, Disk.class, 10, 5000);

        assertEquals(new Disk("d1", 10), task.getResult());
        assertEquals(List.of(Task.State.QUEUED, Task.State.RUNNING), fetched);
    }

    @Test
    void returnsAFailedTaskWithItsError() {
        UUID id = put(UUID.randomUUID(), Task.State.FAILED, 30, 5, null).id;

        // The failed task comes back as a value, and its error keeps the message disk full that
        // ServerTestBase.put gives every failed task.
        ApiTask<List<Disk>> task = poller.waitForTask(client, id, null, NO_HEADERS,
                new TypeReference<List<Disk>>() {}, 10, 5000);

        assertEquals("disk full", task.getError().msg);
    }

    @Test
    void timesOutOnATaskStillRunning() {
        UUID id = put(UUID.randomUUID(), Task.State.RUNNING, 50, System.currentTimeMillis(), null).id;

        // The Supplier overload on a task that stays RUNNING gives up with
        // TaskMonitoringTimeOutException.
        assertThrows(TaskMonitoringTimeOutException.class,
                () -> poller.waitForTask(() -> client.get(id, NO_HEADERS, Disk.class), 10, 100));
    }
}
