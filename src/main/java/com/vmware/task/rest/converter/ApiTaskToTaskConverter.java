/*
 * Declares conversion of a REST ApiTask into a Task with the same result type R.
 */
package com.vmware.task.rest.converter;

import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.ApiTask;

public interface ApiTaskToTaskConverter {
    <R> Task<R> toTask(ApiTask<R> apiTask);
}
