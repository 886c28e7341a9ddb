package com.vmware.task.rest.client;

import com.vmware.h4.jobengine.Task;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Utility class for tracking the progress of child (waited for) tasks, particularly in the context of synchronous calls, so
 * that progress reporting in the parent can continue.
 * In certain cases, it can be used for asynchronous calls too, if the returned results can be processed, at any point, from
 * several callback threads.
 * <p>
 * Note: instances of {@link ChildTaskManager} cannot be reused!
 * 
 */
public class ChildTaskManager<R> {
    protected final Map<TaskMonitor, List<UUID>> monitorToTasks;
    protected final Consumer<Double> onProgress;
    protected final Consumer<List<Task<R>>> nextStep;
    protected final BiConsumer<List<Task<R>>, List<Task<R>>> onError;
    protected final int totalTasks;
    /**
     * Seeded with 0 for every tracked id, so tasks that have not reported yet still count in the
     * mean.
     */
    protected final Map<UUID, Integer> progressMap = new ConcurrentHashMap<UUID, Integer>();
    protected final Map<UUID, Task<R>> resultMap = new ConcurrentHashMap<UUID, Task<R>>();
    /**
     * Lets exactly one onComplete call go on to fire nextStep or onError, even when the last
     * completions arrive together on different threads.
     */
    protected final AtomicBoolean allCompleted = new AtomicBoolean();


    /**
     * @param monitorToTasks records the mapping between the {@link TaskMonitor} handling the specific tasks and the
     * UUIDs of the tasks being tracked. Multiple tasks can be registered with the same monitor.
     * @param onProgress callback to be invoked whenever any of the tracked tasks reports an update. The mean progress
     * (in percent) of all tracked tasks, up to the current moment, is supplied as an arg of this {@link Consumer}.
     * @param nextStep callback for when all tracked tasks have completed successfully. Can be used for continuing execution
     * when it was waiting upon them, or for continuing processing in the context of some async call. No task that failed
     * can be present in the results supplied to this callback.
     * @param onError callback for when all tracked tasks have completed and at least one of them failed. The first
     * argument passed to this callback represents the list of tracked tasks that have completed successfully, while the
     * second argument contains all the tracked tasks that failed.
     */
    public ChildTaskManager(final Map<TaskMonitor, List<UUID>> monitorToTasks, final Consumer<Double> onProgress,
            final Consumer<List<Task<R>>> nextStep, final BiConsumer<List<Task<R>>, List<Task<R>>> onError) {
        if (monitorToTasks == null || monitorToTasks.isEmpty()) {
            throw new IllegalArgumentException("At least one task needs to be given!");
        }

        this.monitorToTasks = monitorToTasks;
        this.onProgress = onProgress;
        this.nextStep = nextStep;
        this.onError = onError;

        // Lists without elements are skipped, and an id listed under two monitors is counted once,
        // so totalTasks is the number of distinct ids.
        monitorToTasks.values().stream().filter(CollectionUtil::hasElements).flatMap(Collection::stream)
                .forEach(taskId -> progressMap.put(taskId, 0));
        totalTasks = progressMap.size();
        // Also fails when the map has entries but every list is empty.
        if (totalTasks == 0) {
            throw new IllegalArgumentException("At least one task needs to be given!");
        }
    }

    /**
     * Start monitoring by registering the tasks to be tracked to their respective {@link TaskMonitor}s.
     * Important! - <strong>Should be invoked at most once, per {@link ChildTaskManager} instance</strong>.
     */
    public void startMonitoring(final long timeout) {
        // Registering the same id twice makes TaskMonitor.register throw IllegalStateException,
        // which is why this runs at most once.
        monitorToTasks.forEach((monitor, tasks) -> registerTasks(monitor, tasks, Optional.of(timeout)));
    }

    /**
     * Same as the previous method, but uses the default timeout of each {@link TaskMonitor}.
     * Important! - <strong>Should be invoked at most once, per {@link ChildTaskManager} instance</strong>.
     */
    public void startMonitoring() {
        monitorToTasks.forEach((monitor, tasks) -> registerTasks(monitor, tasks, Optional.empty()));
    }

    protected void registerTasks (TaskMonitor taskMonitor, List<UUID> taskIds, Optional<Long> timeout) {
        // With no timeout, the monitor's own default timeout applies.
        Consumer<UUID> registerTask = timeout.isPresent() ?
                taskId -> taskMonitor.register(taskId, new ChildTaskListener(taskId), timeout.get())
                : taskId -> taskMonitor.register(taskId, new ChildTaskListener(taskId));
        taskIds.forEach(registerTask);
    }


    /**
     * Each {@link ChildTaskListener} object is always associated to a specific task and, implicitly, to the
     * {@link ChildTaskManager} that manages all the other tracked tasks spawned by the same parent context/action.
     */
    public class ChildTaskListener implements TaskMonitor.TaskListener<R> {
        public final UUID id;

        public ChildTaskListener(final UUID id) {
            this.id = id;
        }

        public void onUpdate (final Task<R> task) {
            progressMap.put(id, task.progress);
            // Mean over all tracked tasks; e.g. three tasks at 50, 0 and 100 give 150 / 3 = 50.0.
            double totalProgress = progressMap.values().stream().mapToDouble(i -> i).sum();
            totalProgress = totalProgress / totalTasks;
            if (onProgress != null) {
                onProgress.accept(totalProgress);
            }
        }

        public void onComplete (final Task<R> completedTask) {
            resultMap.put(id, completedTask);
            // A repeated completion for the same id replaces its entry without growing the map, so
            // it cannot trigger the final step early.
            boolean isLast = resultMap.size() == totalTasks ? allCompleted.compareAndSet(false, true) : false;

            if (!isLast) {
                return;
            }

            // partitioningBy always yields both keys, so both lists below are non-null, though
            // either may be empty.
            Map<Boolean, List<Task<R>>> taskResults =
                    new ArrayList<Task<R>>(resultMap.values()).stream().collect(Collectors.partitioningBy(task -> !task.isFailed()));

            final List<Task<R>> succeededTasks = taskResults.get(true);
            final List<Task<R>> failedTasks = taskResults.get(false);

            // Unlike onProgress, nextStep and onError are called without a null check, so both
            // must be supplied.
            if (failedTasks.isEmpty()) {
                nextStep.accept(succeededTasks);

            } else {
                onError.accept(succeededTasks, failedTasks);
            }
        }
    }
}
