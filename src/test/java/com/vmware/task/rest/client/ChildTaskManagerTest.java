/*
 * Tests ChildTaskManager over monitors whose work() is called by hand, so each poll happens at a
 * known point in the test. progress and outcomes collect the callbacks in order. ids sorts task
 * ids so that outcome strings do not depend on the order in which children finished.
 */
package com.vmware.task.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.h4.jobengine.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ChildTaskManagerTest extends ServerTestBase {
    private final List<Double> progress = new ArrayList<>();
    private final List<String> outcomes = new ArrayList<>();

    /**
     * Next-step callbacks record next with the sorted done ids; error callbacks record the sorted
     * done and failed ids.
     */
    private ChildTaskManager<Object> manager(Map<TaskMonitor, List<UUID>> monitorToTasks) {
        return new ChildTaskManager<>(monitorToTasks, progress::add,
                done -> outcomes.add("next " + ids(done)),
                (done, failed) -> outcomes.add("error " + ids(done) + " " + ids(failed)));
    }

    private static List<UUID> ids(List<Task<Object>> tasks) {
        return tasks.stream().map(task -> task.id).sorted().collect(Collectors.toList());
    }

    private UUID running(int progress) {
        return put(UUID.randomUUID(), Task.State.RUNNING, progress, System.currentTimeMillis(), null).id;
    }

    @Test
    void reportsMeanProgressThenNextStepOnceAllSucceed() {
        TaskMonitor first = monitor(60_000, 60_000, List.of());
        TaskMonitor second = monitor(60_000, 60_000, List.of());
        UUID a = running(30);
        UUID b = running(60);
        manager(Map.of(first, List.of(a), second, List.of(b))).startMonitoring();

        first.work();
        second.work();
        put(a, Task.State.SUCCEEDED, 100, 5, null);
        first.work();
        put(b, Task.State.SUCCEEDED, 100, 5, null);
        second.work();
        // The extra poll after both succeeded must not fire the next step a second time; outcomes
        // holds one entry.
        second.work();

        // The mean is taken over both children: (30 + 0) / 2 = 15 after the first poll, when b has
        // not been read yet, then (30 + 60) / 2 = 45; the completions add no progress entry.
        assertEquals(List.of(15.0, 45.0), progress);
        assertEquals(List.of("next " + Stream.of(a, b).sorted().collect(Collectors.toList())), outcomes);
    }

    @Test
    void reportsTheSucceededAndTheFailedOnceAnyFails() {
        TaskMonitor monitor = monitor(60_000, 60_000, List.of());
        UUID ok = put(UUID.randomUUID(), Task.State.SUCCEEDED, 100, 5, null).id;
        UUID bad = put(UUID.randomUUID(), Task.State.FAILED, 50, 5, null).id;
        manager(Map.of(monitor, List.of(ok, bad))).startMonitoring(60_000);

        // Two polls; the failed child ends the group, and the single outcome lists ok as done and
        // bad as failed.
        monitor.work();
        monitor.work();

        assertEquals(List.of("error [" + ok + "] [" + bad + "]"), outcomes);
    }

    @Test
    void refusesToTrackNoTasks() {
        // Both an empty map and a monitor with an empty id list are rejected when the manager is
        // built.
        assertThrows(IllegalArgumentException.class, () -> manager(Map.of()));
        assertThrows(IllegalArgumentException.class,
                () -> manager(Map.of(monitor(1, 1, List.of()), List.of())));
    }
}
