/*
 * Blocks the calling thread, fetching a task through a supplier until it succeeds or fails, and
 * sleeps pollInterval ms between fetches. The public overloads build the supplier from
 * TaskClient.get with a Class or TypeReference result type, or take a supplier directly. All of
 * them pass identity as the converter and end in the protected loop. The loop throws
 * TaskMonitoringTimeOutException when a task is still running after timeout ms from the start of
 * the wait, or still queued after the fixed queued limit. onFetch receives each fetch that is not
 * final.
 */
package com.vmware.task.rest.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.error.exceptions.TaskMonitoringTimeOutException;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskPoller {

    public static final long DEFAULT_POLL_INTERVAL = 100;
    public static final long DEFAULT_TASK_TIMEOUT = 10000 /*10 seconds*/;
    /**
     * A fixed limit for queued tasks that applies whatever timeout the caller passes.
     */
    public static final long DEFAULT_QUEUED_TIMEOUT = 15 * 60 * 1000 /*15 minutes*/;
    public static final long LOG_INTERVAL = 1000;
    
	private static final Logger log = LoggerFactory.getLogger(TaskPoller.class);
	
	public <RT> ApiTask<RT> waitForTask(final TaskClient client, final UUID taskId, final Consumer<ApiTask<RT>> onFetch,
			final Map<String, List<String>> headers, final Class<RT> resultType, final long pollInterval,
			final long timeout) {
	    	Supplier<ApiTask<RT>> taskSupplier = () -> client.get(taskId, headers, resultType);
	        return waitForTask(taskSupplier, Function.identity(), onFetch, pollInterval, timeout);
	}

    public <RT> ApiTask<RT> waitForTask(final TaskClient client, final UUID taskId, final Consumer<ApiTask<RT>> onFetch,
                    final Map<String, List<String>> headers, final TypeReference<RT> resultType, final long pollInterval, final long timeout) {
            Supplier<ApiTask<RT>> taskSupplier = () -> client.get(taskId, headers, resultType);
        return waitForTask(taskSupplier, Function.identity(), onFetch, pollInterval, timeout);
    }
    
    public <RT> ApiTask<RT> waitForTask(final TaskClient client, final UUID taskId, final Consumer<ApiTask<RT>> onFetch, final Map<String, List<String>> headers, final Class<RT> resultType) {
        return waitForTask(client, taskId, onFetch, headers, resultType, DEFAULT_POLL_INTERVAL, DEFAULT_TASK_TIMEOUT);
    }

    public <RT> ApiTask<RT> waitForTask(final Supplier<ApiTask<RT>> taskSupplier, final long pollInterval, final long timeout) {
        return waitForTask(taskSupplier, Function.identity(), null, pollInterval, timeout);
}
    
    protected <RT,AR extends ApiTask<?>,AT extends ApiTask<RT>> AT waitForTask(
    		final Supplier<AR> taskSupplier,
    		final Function<AR, AT> taskConverter,
    		final Consumer<AR> onFetch,
                final long pollInterval, final long timeout) {
		// Both limits count from the start of the wait, not from the task's own timestamps.
		long startTime = System.currentTimeMillis();
		long lastLogged = 0;
        AR task = null;
        while (true) {//see below the timeout checks
            task = taskSupplier.get();
            long now = System.currentTimeMillis();
            // Example: with timeout 10000 and a start at 0, a fetch at 10001 that is still running
            // breaks out of the loop and throws.
            if (task.isRunning() && (startTime + timeout < now)) {
                log.warn("The running task: {} has timed out after {} msec", task.id, timeout);
                break;
            }
            if (task.isQueued() && (startTime + DEFAULT_QUEUED_TIMEOUT < now)) {
                log.warn("The queued task: {} has timed out after {} msec", task.id, DEFAULT_QUEUED_TIMEOUT);
                break;
            }
            if (task.isSucceeded() || task.isFailed()) {
                log.trace("done waiting for {}", task);
                return taskConverter.apply(task);
            }

            // Only fetches that are not final reach onFetch; the final task is returned instead.
            if (onFetch != null) {
                onFetch.accept(task);
            }
            
            // Trace logging happens at most about once per LOG_INTERVAL ms; because lastLogged
            // starts at 0, the first pass logs.
            if (lastLogged + LOG_INTERVAL < now) {
                log.trace("waiting waiting for {}", task);
                lastLogged = now;
            }
			
			try {
				// An interrupt during the sleep ends the wait with an unchecked exception that
				// wraps it.
				Thread.sleep(pollInterval);
			} catch (InterruptedException e) {
                log.warn("Thread interrupted while sleeping.", e);
				throw new RuntimeException(e);
			}
		}

		// Reached only through one of the two timeout breaks.
		String taskId = (task == null ? "null" : task.id.toString());

        log.error("Task with id {} timed out.", taskId);
		throw new TaskMonitoringTimeOutException(taskId);
	}

}
