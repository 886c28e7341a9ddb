package com.vmware.h4.api.error.exceptions;

/**
 * Stand-in for the API's task-not-found error, which is not available here.
 */
public class TaskNotFoundException extends RuntimeException {
    public TaskNotFoundException(String taskId) {
        super("Task " + taskId + " was not found");
    }
}
