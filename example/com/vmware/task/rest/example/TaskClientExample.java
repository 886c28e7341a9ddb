/*
 * Starts a TaskServer, seeds it with tasks in different states, and walks a TaskClient through
 * single fetches, batch polling, a filtered query, a blocking wait and background monitoring of
 * child tasks, printing each outcome. The static server field is shared by put and main, so put
 * must only run after main has set it. Results come back as Disk because Disk is added to the
 * TaskResultHelper mappings before the client is built. Background steps depend on another thread
 * or the loop in main re-putting a task under the same id, which the poller and the monitor then
 * read on their next request.
 */
package com.vmware.task.rest.example;

import com.fasterxml.jackson.databind.JavaType;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.jobengine.Task;
import com.vmware.rest.client.json.RestClient;
import com.vmware.task.rest.api.spaf.TaskQuery;
import com.vmware.task.rest.client.ChildTaskManager;
import com.vmware.task.rest.client.TaskClient;
import com.vmware.task.rest.client.TaskMonitor;
import com.vmware.task.rest.client.TaskMonitorService;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ApiWorkflowInfo;
import com.vmware.task.server.TaskServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Drives each job of the task client against the stand-in task server from stubs/, started on a
 * free loopback port, and prints what each job gives.
 */
public class TaskClientExample {
    private static final Map<String, List<String>> NO_HEADERS = Map.of();

    /**
     * Result type of several seeded tasks; main adds it to the result-type mappings, and
     * TaskClientTest shows that an unregistered record type makes get throw.
     */
    public record Disk(String name, int sizeGb) {
    }

    /**
     * The caller's converter from the REST form of a task to the job engine's, which
     * TaskMonitorService hands to its monitors.
     */
    static class ToTask implements ApiTaskToTaskConverter {
        @Override
        public <R> Task<R> toTask(ApiTask<R> apiTask) {
            // Copies only id, state, progress and result; the ApiTask's error, timestamps and
            // workflow info are not carried into the Task.
            return new Task<>(apiTask.id, apiTask.state, apiTask.progress, apiTask.result);
        }
    }

    /**
     * Set at the start of main; put writes through it from both the main thread and the runAsync
     * thread.
     */
    private static TaskServer server;

    /**
     * Builds a task on a fixed backup workflow whose resource id is resourceType-1, stores it in
     * the server and returns it; main re-puts an existing id this way to move that task on.
     */
    private static ApiTask<Object> put(UUID id, String user, String resourceType, Task.State state, int progress,
            long startTime, Object result) {
        // Only SUCCEEDED and FAILED count as ended; they get an end time of now, and every other
        // state gets -1.
        boolean ended = state == Task.State.SUCCEEDED || state == Task.State.FAILED;
        long now = System.currentTimeMillis();
        // The two trailing nulls leave the task without an error and without warnings.
        ApiTask<Object> task = new ApiTask<>(id, user,
                new ApiWorkflowInfo("backup", resourceType, resourceType + "-1", "web-" + resourceType), progress,
                state, now, startTime, ended ? now : -1, result, null, null);
        server.put(task);
        return task;
    }

    /**
     * Renders each task as user/resourceType state, for example root/vm SUCCEEDED, in the order
     * the client returned them.
     */
    private static List<String> describe(List<? extends ApiTask<?>> tasks) {
        return tasks.stream().map(task -> task.user + "/" + task.workflowInfo.resourceType + " " + task.state)
                .collect(Collectors.toList());
    }

    public static void main(String[] args) throws Exception {
        server = new TaskServer();
        System.out.println("Stand-in task server at " + server.baseUrl());
        long now = System.currentTimeMillis();
        // Four tasks with start times a second apart: a finished vm backup with a Disk result, a
        // running host task, an admin's queued vm task, and a failed vm task whose id is not kept.
        UUID backup = put(UUID.randomUUID(), "root", "vm", Task.State.SUCCEEDED, 100, now - 4000,
                new Disk("disk-1", 40)).id;
        UUID snapshot = put(UUID.randomUUID(), "root", "host", Task.State.RUNNING, 60, now - 3000, null).id;
        UUID queued = put(UUID.randomUUID(), "admin", "vm", Task.State.QUEUED, 0, now - 2000, null).id;
        put(UUID.randomUUID(), "root", "vm", Task.State.FAILED, 30, now - 1000, null);

        Map<String, JavaType> types = TaskResultHelper.defaultMappings();
        TaskResultHelper.addType(Disk.class, types);
        RestClient restClient = new RestClient(server.baseUrl());
        TaskClient client = new TaskClient(restClient, new TaskResultHelper(types));

        // The untyped get resolves Disk from the registered mapping, so this prints
        // Disk[name=disk-1, sizeGb=40].
        System.out.println("Fetched one task, typed result: " + client.get(backup, NO_HEADERS).getResult());
        // The random id matches no task; TaskClientTest shows pollTasks drops such ids, so three
        // tasks are printed.
        System.out.println("Polled several: "
                + describe(client.pollTasks(List.of(backup, snapshot, queued, UUID.randomUUID()), NO_HEADERS)));
        // Only the backup (start now-4000) and the failed task (now-1000) are root's vm tasks at
        // this point; newest first with offset 0 and limit 1 leaves just root/vm FAILED.
        TaskQuery query = new TaskQuery().withUser("root").withResourceType("vm")
                .sortByStartTime(SortingInfo.Direction.DESC).withOffset(0).withLimit(1);
        System.out.println("Queried root's vm tasks, newest first, one a page: "
                + describe(client.get(query, NO_HEADERS).items));
        // With the peer-version header set to 4.3 the queued task is reported as RUNNING, as
        // TaskClientTest also checks.
        System.out.println("Polled as a 4.3 peer: " + describe(client.pollTasks(List.of(queued),
                Map.of(TaskServer.PEER_VERSION_HEADER, List.of("4.3")))));

        // After 300 ms another thread re-puts the snapshot task as SUCCEEDED with a Disk result
        // and its original start time, while the main thread blocks below.
        CompletableFuture.runAsync(() -> {
            sleep(300);
            put(snapshot, "root", "host", Task.State.SUCCEEDED, 100, now - 3000, new Disk("snap-1", 8));
        });
        // Passing null for the callback means nothing runs between fetches; the call returns once
        // a fetch sees the task ended, with the result read as Disk.
        ApiTask<Disk> waited = new TaskPoller().waitForTask(client, snapshot, null, NO_HEADERS, Disk.class);
        System.out.println("Waited for a task that another thread completed: " + waited.state + " "
                + waited.getResult());

        // One scheduler thread carries the service's periodic polling.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        TaskMonitorService service = new TaskMonitorService(TaskPoller.DEFAULT_TASK_TIMEOUT,
                TaskPoller.DEFAULT_QUEUED_TIMEOUT, 100, List.of(), scheduler);
        // The monitor is kept under the key local, polls through the same client, converts with
        // ToTask, and is stopped by that key at the end.
        TaskMonitor monitor = service.taskMonitor("local", ids -> client.pollTasks(ids, NO_HEADERS), new ToTask(),
                restClient.jsonConverter.mapper);
        UUID first = put(UUID.randomUUID(), "root", "vm", Task.State.RUNNING, 0, now, null).id;
        UUID second = put(UUID.randomUUID(), "root", "disk", Task.State.QUEUED, 0, now, null).id;
        CompletableFuture<String> outcome = new CompletableFuture<>();
        // One-element array so the lambda can update the last printed mean.
        double[] lastProgress = {-1};
        // The progress callback gets the mean progress of both children; the third callback runs
        // with all tasks once every child succeeded, the fourth with the succeeded and failed
        // lists once any fails, and either completes outcome.
        new ChildTaskManager<Object>(Map.of(monitor, List.of(first, second)),
                progress -> {
                    // Each poll reports the mean again; print it only when it changes.
                    if (progress != lastProgress[0]) {
                        lastProgress[0] = progress;
                        System.out.println("Child tasks' progress: " + progress + "%");
                    }
                },
                done -> outcome.complete(done.size() + " child tasks succeeded"),
                (done, failed) -> outcome.complete(failed.size() + " child task(s) failed")).startMonitoring();
        // Moves both children to 50 and then to 100 with SUCCEEDED, 300 ms apart, so the monitor
        // has time to report the middle step before the final one.
        for (int progress : new int[] {50, 100}) {
            sleep(300);
            Task.State state = progress == 100 ? Task.State.SUCCEEDED : Task.State.RUNNING;
            put(first, "root", "vm", state, progress, now, null);
            put(second, "root", "disk", state, progress, now, null);
        }
        // Waits at most ten seconds for one of the outcome callbacks; past that, get throws
        // TimeoutException out of main.
        System.out.println("Monitored child tasks: " + outcome.get(10, TimeUnit.SECONDS));

        // TaskClientTest expects an unknown id to fail with an IllegalStateException whose message
        // contains 404.
        try {
            client.get(UUID.randomUUID(), NO_HEADERS);
        } catch (RuntimeException e) {
            System.out.println("Fetching an unknown id failed: " + e.getMessage());
        }

        // Stops the monitor, then the service, then its scheduler, and only then the server the
        // monitor was polling.
        service.stopMonitor("local");
        service.stop();
        scheduler.shutdown();
        server.stop();
    }

    /**
     * Rethrows an interruption as an unchecked IllegalStateException so the helper fits the
     * runAsync lambda and the loop in main.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
