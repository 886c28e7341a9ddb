/*
 * Declares conversion of a Task into its REST ApiTask form, keeping the result type R.
 */
package com.vmware.task.rest.converter;

import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.ApiTask;

public interface TaskToApiTaskConverter {
    /**
     * Inverse operation to {@link ApiTaskToTaskConverter}
     */
    <R> ApiTask<R> toApiTask(Task<R> task);
}
