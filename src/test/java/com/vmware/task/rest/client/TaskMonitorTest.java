/*
 * Tests TaskMonitor both under TaskMonitorService, which polls on a scheduler, and through direct
 * work() calls: listener events, failing unknown and stale tasks, and thread configurers around
 * each callback. Recorder turns callbacks into strings on a blocking queue so that events from the
 * scheduler thread can be awaited with a five-second bound. LoggingConfigurer records the thread
 * that created it and each configure and clear call.
 */
package com.vmware.task.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskMonitorTest extends ServerTestBase {

    static class Recorder implements TaskMonitor.TaskListener<Object> {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onUpdate(Task<Object> task) {
            events.add("update " + task.state + " " + task.progress);
        }

        @Override
        public void onComplete(Task<Object> task) {
            events.add("complete " + task.state);
        }

        /**
         * Returns null when no event arrives within five seconds, which then fails the assertion
         * comparing it.
         */
        String next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Logs its calls, each with the name of the thread that made the configurer.
     */
    public static class LoggingConfigurer implements ThreadConfigurer<String> {
        /**
         * Static because the monitor creates configurers itself from their class, so each test
         * must clear it before checking it.
         */
        static final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Captured when the instance is built, so log entries name the thread that created the
         * configurer, not the one calling it.
         */
        private final String owner = Thread.currentThread().getName();

        @Override
        public void configure() {
            log.add("configure " + owner);
        }

        @Override
        public void clear() {
            log.add("clear " + owner);
        }
    }

    @Test
    void monitorsTasksInTheBackground() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        TaskMonitorService service = new TaskMonitorService(60_000, 60_000, 10, List.of(), scheduler);
        ObjectMapper mapper = new ObjectMapper();
        TaskMonitor.TaskRefresher refresher = ids -> client.pollTasks(ids, NO_HEADERS);
        TaskMonitor monitor = service.taskMonitor("local", refresher, converter, mapper);
        // Asking again with a key that is already in use returns the existing monitor.
        assertSame(monitor, service.taskMonitor("local", refresher, converter, mapper));

        UUID running = put(UUID.randomUUID(), Task.State.RUNNING, 40, System.currentTimeMillis(), null).id;
        UUID unknown = UUID.randomUUID();
        Recorder runningListener = new Recorder();
        Recorder unknownListener = new Recorder();
        monitor.register(running, runningListener);
        monitor.register(unknown, unknownListener);

        assertEquals("update RUNNING 40", runningListener.next());
        // An id the server does not know completes as FAILED, and the converted task carries
        // TaskNotFoundException as its error code.
        assertEquals("complete FAILED", unknownListener.next());
        assertEquals("TaskNotFoundException", convertedError(unknown).code);

        put(running, Task.State.SUCCEEDED, 100, System.currentTimeMillis(), null);
        // Polls can repeat the running update before the success is read, so those are skipped
        // until a different event arrives.
        String event;
        do {
            event = runningListener.next();
        } while ("update RUNNING 40".equals(event));
        assertEquals("complete SUCCEEDED", event);

        // Once stopped, the old monitor no longer polls: a new registration gets no event within
        // 200 ms, and asking for the key builds a fresh monitor.
        service.stopMonitor("local");
        UUID late = put(UUID.randomUUID(), Task.State.RUNNING, 10, System.currentTimeMillis(), null).id;
        Recorder lateListener = new Recorder();
        monitor.register(late, lateListener);
        assertNull(lateListener.events.poll(200, TimeUnit.MILLISECONDS));
        assertNotSame(monitor, service.taskMonitor("local", refresher, converter, mapper));
        service.stop();
        scheduler.shutdown();
    }

    @Test
    void failsStaleRunningAndQueuedTasksAsTimedOut() throws Exception {
        // Running and queued timeouts of one second each.
        TaskMonitor monitor = monitor(1000, 1000, List.of());
        // Ten seconds in the past, well beyond both timeouts.
        long stale = System.currentTimeMillis() - 10_000;
        UUID staleRunning = put(UUID.randomUUID(), Task.State.RUNNING, 10, stale, null).id;
        UUID staleQueued = put(UUID.randomUUID(), Task.State.QUEUED, 0, stale, null).id;
        UUID noTimeout = put(UUID.randomUUID(), Task.State.RUNNING, 20, stale, null).id;
        UUID freshQueued = put(UUID.randomUUID(), Task.State.QUEUED, 0, System.currentTimeMillis(), null).id;
        List<Recorder> recorders = List.of(new Recorder(), new Recorder(), new Recorder(), new Recorder());
        monitor.register(staleRunning, recorders.get(0));
        monitor.register(staleQueued, recorders.get(1));
        // Registered with the extra argument 0; the expected events show this task gets a plain
        // update instead of timing out.
        monitor.register(noTimeout, recorders.get(2), 0);
        monitor.register(freshQueued, recorders.get(3));

        // One synchronous poll delivers every event before the assertions read them.
        monitor.work();

        assertEquals(List.of("complete FAILED", "complete FAILED", "update RUNNING 20", "update QUEUED 0"),
                List.of(recorders.get(0).next(), recorders.get(1).next(), recorders.get(2).next(),
                        recorders.get(3).next()));
        // Both stale tasks fail with TaskMonitoringTimeOutException as their error code.
        assertEquals("TaskMonitoringTimeOutException", convertedError(staleRunning).code);
        assertEquals("TaskMonitoringTimeOutException", convertedError(staleQueued).code);
    }

    @Test
    void configurersRunAroundEachCallbackEvenWhenItThrows() {
        TaskMonitor monitor = monitor(60_000, 60_000, List.of(LoggingConfigurer.class));
        UUID id = put(UUID.randomUUID(), Task.State.RUNNING, 10, System.currentTimeMillis(), null).id;
        // Listener whose onUpdate logs and then throws.
        monitor.register(id, new Recorder() {
            @Override
            public void onUpdate(Task<Object> task) {
                LoggingConfigurer.log.add("update");
                throw new IllegalStateException("listener failed");
            }
        });
        // A second listener for an id that already has one is refused.
        assertThrows(IllegalStateException.class, () -> monitor.register(id, new Recorder()));
        String registering = Thread.currentThread().getName();
        // The log is static and registration may already have written to it, so it is emptied
        // before the poll.
        LoggingConfigurer.log.clear();

        monitor.work();

        // The configurer runs before the callback and is cleared after it even though the listener
        // threw, and work() still returns normally.
        assertEquals(List.of("configure " + registering, "update", "clear " + registering), LoggingConfigurer.log);
    }
}
