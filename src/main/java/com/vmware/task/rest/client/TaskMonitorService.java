/*
 * Keeps one TaskMonitor per server id and schedules its work method on the given executor at a
 * fixed delay of pollInterval milliseconds, starting at once. Every public method is synchronized
 * on the service, which guards the plain HashMap of servers. taskMonitor returns the existing
 * monitor when the new one's mapper is the same instance; otherwise it replaces the monitor and
 * carries over its registrations. stop and stopMonitor cancel the scheduled futures without
 * interrupting a poll in progress.
 */
package com.vmware.task.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Registers {@link TaskMonitor}s for different target task servers (REST endpoints).
 * Each registered {@link TaskMonitor} is scheduled to periodically poll its Task REST API endpoint.
 * 
 */
public class TaskMonitorService {
    protected final Map<String, MonitorInfo> remoteServers = new HashMap<>();
    protected final ScheduledExecutorService scheduler;
    protected final long taskTimeout;
    protected final long taskQueuedTimeout;
	protected final long pollInterval;
    protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;

	/**
	 * @param pollInterval msec between successive polls
	 */
    public TaskMonitorService(final long taskTimeout,
    						final long taskQueuedTimeout,
    						final long pollInterval,
							final List<Class<? extends ThreadConfigurer<?>>> configurerClasses, 
							final ScheduledExecutorService scheduler) {
        this.taskTimeout = taskTimeout;
        this.taskQueuedTimeout = taskQueuedTimeout;
		this.pollInterval = pollInterval;
        this.configurerClasses = configurerClasses;
        this.scheduler = scheduler;
    }
    
    public synchronized TaskMonitor taskMonitor(
    		final String serverId,
    		final TaskMonitor.TaskRefresher taskRefresher,
    		final ApiTaskToTaskConverter converter,
    		final ObjectMapper mapper
    		) {
        
    	MonitorInfo oldInfo = remoteServers.get(serverId);
    	// A new monitor is built on every call, even when the cached one ends up being returned.
    	TaskMonitor monitor = new TaskMonitor(taskRefresher, configurerClasses, converter, taskTimeout, taskQueuedTimeout, mapper);
        if (oldInfo != null) {
        	// Compares references: the same ObjectMapper instance keeps the running monitor, and
        	// the refresher and converter passed in are not used.
        	if (monitor.mapper == oldInfo.taskMonitor.mapper) {
        		return oldInfo.taskMonitor;
        	} else {
        		// Cancels the old schedule and moves its pending listeners into the new monitor,
        		// so those tasks keep being polled through the new refresher.
        		stopMonitor(serverId);
        		monitor.map.putAll(oldInfo.taskMonitor.map);
        	}
        }
        
        // An initial delay of zero runs the first poll right away; each later poll starts
        // pollInterval ms after the previous one has finished.
        ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(() -> monitor.work(), 0, this.pollInterval, TimeUnit.MILLISECONDS);
        remoteServers.put(serverId, new MonitorInfo(monitor, future));
        return monitor;
    }
    
	public synchronized void stop() {
		// cancel(false) lets a work call already in progress run to its end.
		remoteServers.values().stream().forEach(x -> x.future.cancel(false));
		remoteServers.clear();
	}

	protected static class MonitorInfo {
		public final TaskMonitor taskMonitor;
		public final ScheduledFuture<?> future;
		
		public MonitorInfo(TaskMonitor taskMonitor, ScheduledFuture<?> future) {
			this.taskMonitor = taskMonitor;
			this.future = future;
		}
	}
    
	public synchronized void stopMonitor(final String serverId) {
		MonitorInfo monitor = remoteServers.remove(serverId);
		if (monitor != null) {
			monitor.future.cancel(false);
		}
	}
}
