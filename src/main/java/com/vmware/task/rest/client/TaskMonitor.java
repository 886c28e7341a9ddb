/*
 * Polls a batch of remote tasks and drives one listener per task. register stores a Listener for
 * each task id and rejects duplicates; the Listener holds the caller's callback, newly initialized
 * thread configurers and the running and queued timeouts. Each call to work refreshes every
 * registered id in one call. It turns ids that are missing, have not been updated in time, or
 * stayed queued too long into synthetic FAILED tasks. It then calls onComplete and unregisters the
 * id for finished tasks, or calls onUpdate for the rest. Each callback runs with the listener's
 * thread configurers applied, and they are cleared afterwards.
 */
package com.vmware.task.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.exceptions.TaskMonitoringTimeOutException;
import com.vmware.h4.api.error.exceptions.TaskNotFoundException;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ApiWorkflowInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskMonitor {
    
    private static final Logger log = LoggerFactory.getLogger(TaskMonitor.class);
    
    public interface TaskListener<R> {
        void onUpdate(Task<R> task);
        void onComplete(Task<R> completedTask);
    }
    
    public interface TaskRefresher {
        List<? extends ApiTask<?>> refresh(final List<UUID> taskIds);
    }
    
    /**
     * Shared between register on the callers' threads and workImpl on the polling thread;
     * putIfAbsent gives an atomic check for duplicate registration.
     */
    protected final ConcurrentHashMap<UUID, Listener<?>> map = new ConcurrentHashMap<>();
    protected final TaskRefresher refresher;
    protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;
    protected final ApiTaskToTaskConverter converter;
    protected final long defaultTimeout;
    protected final long defaultQueuedTimeout;
    protected final ObjectMapper mapper;


    public TaskMonitor(final TaskRefresher refresher,
    				final List<Class<? extends ThreadConfigurer<?>>> configurerClasses,
    				final ApiTaskToTaskConverter converter,
    				final long defaultTimeout,
    				final long defaultQueuedTimeout,
    				final ObjectMapper mapper
    		) {
    	
        this.refresher = refresher;
        this.configurerClasses = configurerClasses;
        this.converter = converter;
        this.defaultTimeout = defaultTimeout;
        this.defaultQueuedTimeout = defaultQueuedTimeout;
        this.mapper = mapper;
    }

    public <R> void register(final UUID taskId, final TaskListener<R> taskListener) {
        register(taskId, taskListener, this.defaultTimeout);
    }

    public <R> void register(final UUID taskId, final TaskListener<R> taskListener, final long timeout) {
        // A timeout of zero or less turns off the staleness check for running tasks in workImpl;
        // the queued timeout is always the monitor's default.
        Listener<R> listener = new Listener<>(taskListener, ThreadConfigurer.initializeAll(this.configurerClasses), timeout, 
                this.defaultQueuedTimeout);
        // Checking and inserting happen as one atomic step, so a second registration for the same
        // id throws and the first listener stays in place.
        if (map.putIfAbsent(taskId, listener) != null) {
            throw new IllegalStateException("A listener for task " + taskId + " already exists");
        }
        log.debug("Now monitoring remote task: {}", taskId);
    }
   
    //invoked periodically by the scheduler of TaskMonitorService
    public void work() {
        try {
            // Catching here keeps a failed poll, for example a refresher exception, from escaping
            // a scheduleWithFixedDelay task, which would stop all later runs.
            workImpl();
        } catch (Exception e) {
            log.error("Error while polling remote tasks", e);
        }
    }

    protected void workImpl() {
        // The ids are copied before refreshing, so ids registered after this point are first
        // polled on the next run.
        final List<UUID> taskIds = new ArrayList<>(map.keySet());
        if (taskIds.isEmpty()) {
            log.trace("Nothing to do");
            return;
        }
        
        List<? extends ApiTask<?>> taskList = refresher.refresh(taskIds);
        Map<UUID, ApiTask<?>> updatedTasks = new HashMap<>();
        for (ApiTask<?> task: taskList) {
        	updatedTasks.put(task.id, task);
        }
        final long now = System.currentTimeMillis();
        
        for (UUID taskId: taskIds) {
            // Used as the default when the refresher did not return this id: a FAILED task at 100
            // progress carrying TaskNotFoundException, so the listener is completed on this run.
            ApiTask<?> notFound = new ApiTask<>(taskId, null, ApiWorkflowInfo.UNKNOWN,
                                100, Task.State.FAILED, now, -1, now, null, new ApiError(new TaskNotFoundException(taskId.toString()), null), null);
            ApiTask<?> updatedTask = updatedTasks.getOrDefault(taskId, notFound);
            if (updatedTask.equals(notFound)) {
                log.warn("Task {} was not found", taskId);
            }
            
            final Listener<Object> listener = (Listener<Object>)map.get(taskId);
            // Tests how stale lastUpdated is, not how long the task has run: with timeout 10000
            // and lastUpdated 1000, a poll at now 11001 gives 11000 < 11001, and the task is
            // replaced by a FAILED timeout task.
            if (listener.timeout > 0 && updatedTask.isRunning() && (updatedTask.lastUpdated + listener.timeout < now)) {
                log.warn("Task {} has timed out (it hasn't been updated since {}, in {} msec)", taskId, updatedTask.lastUpdated, listener.timeout);
                updatedTask = new ApiTask<>(taskId, null, ApiWorkflowInfo.UNKNOWN,
                                    100, Task.State.FAILED, now, -1, now, null, new ApiError(new TaskMonitoringTimeOutException(taskId.toString()), null), null);
            }
            
            // Measured from the task's startTime: with the 900000 msec default and startTime 0, a
            // task still QUEUED at now 900001 is failed.
            if (listener.queuedTimeout > 0 && updatedTask.isQueued() && (updatedTask.startTime + listener.queuedTimeout < now)) {
                log.warn("The task {} has stayed in the QUEUED state for more than {} msec.", taskId, listener.queuedTimeout);
                updatedTask = new ApiTask<>(taskId, null, ApiWorkflowInfo.UNKNOWN,
                                100, Task.State.FAILED, now, -1, now, null, new ApiError(new TaskMonitoringTimeOutException(taskId.toString()), null), null);
            }
           
            ApiTask<Object> task = (ApiTask<Object>)updatedTask;
            // The id is removed before notifying, so a finished task is not polled again even if
            // onComplete throws; such an exception leaves workImpl and skips the remaining ids
            // until the next run.
            if (task.isFailed() || task.isSucceeded()) {
                map.remove(task.id);

                notifyListener(listener, task, 
                		l -> { 
                			l.listener.onComplete(converter.toTask(task)); 
                		}
                );
            } else {
                notifyListener(listener, task, 
                		l -> { 
                			l.listener.onUpdate(converter.toTask(task)); 
                		}
                );
            }
        }
        
    }


	protected void notifyListener(Listener<Object> listener, ApiTask<Object> task,
    		final Consumer<Listener<Object>> notification
    		) {
        log.debug("Remote task complete: {}", task);
        try {
            // Each configurer is set up before the callback; the finally clears every configurer
            // even when configure or the callback threw, and logs each failure to clear so the
            // rest still get cleared.
            for (ThreadConfigurer<?> configurer: listener.threadConfigurers) {
                configurer.configure();
            }

            notification.accept(listener);
            
        } finally {
            
            for (ThreadConfigurer<?> configurer: listener.threadConfigurers) {
                try {
                    configurer.clear();
                } catch (Exception e) {
                    log.error("Error while trying to clear thread configuration", e);
                }
            }
            
        }
	}
    
    
    
    
    
    
    
    
    /**
     * Per-task registration record read by workImpl for dispatch and timeout checks.
     */
    protected static class Listener<R> {
        public final TaskListener<R> listener;
        public final List<ThreadConfigurer<?>> threadConfigurers;
        public final long timeout;
        public final long queuedTimeout;
        
        public Listener(final TaskListener<R> listener,
                        final List<ThreadConfigurer<?>> threadConfigurers,
                        final long timeout,
                        final long queuedTimeout) {
            this.listener = listener;
            this.threadConfigurers = threadConfigurers;
            this.timeout = timeout;
            this.queuedTimeout = queuedTimeout;
        }
    }


}
