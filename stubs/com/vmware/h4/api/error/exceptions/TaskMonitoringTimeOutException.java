package com.vmware.h4.api.error.exceptions;

/**
 * Stand-in for the API's task-monitoring time-out error, which is not available here.
 */
public class TaskMonitoringTimeOutException extends RuntimeException {
    public TaskMonitoringTimeOutException(String taskId) {
        super("Monitoring of task " + taskId + " timed out");
    }
}
