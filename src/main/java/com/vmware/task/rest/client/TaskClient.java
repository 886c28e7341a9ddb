/*
 * Wraps TaskApi calls for one RestClient and, for succeeded tasks, rebuilds the ApiTask with its
 * result converted by the client's Jackson mapper into a concrete type. The typed get overloads
 * convert to a Class or TypeReference given by the caller. The untyped get, pollTasks and the
 * query get all pass through withResult, which asks the TaskResultHelper for the target type based
 * on the task's own resultType. Tasks that have not succeeded are returned unchanged.
 */
package com.vmware.task.rest.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.rest.client.json.RestClient;
import com.vmware.task.rest.api.spaf.TaskQuery;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class TaskClient {
    
    protected final RestClient client;
    private final TaskApi taskApi = new TaskApi();
    private final TaskResultHelper taskResultHelper;
    
	public TaskClient(final RestClient client, TaskResultHelper taskResultHelper) {
		this.client = client;
        this.taskResultHelper = taskResultHelper;
	}
    
    public <RT> ApiTask<RT> get(final UUID taskId, final Map<String, List<String>> headers, final Class<RT> resultType) {
        ApiTask<?> task = taskApi.getTask(this.client, taskId, headers);
        // Only a succeeded task has a result to convert; any other task is returned through an
        // unchecked cast, with its content left as the server sent it.
        if (!task.isSucceeded()) {
            return (ApiTask<RT>)task;
        }
        // Every field except the result is copied as is; the error goes through getError, so it is
        // kept only when the task is failed.
        return new ApiTask<RT>(task.id, task.user, task.workflowInfo,
                        task.progress, task.state, task.lastUpdated, task.startTime, task.endTime,
                        client.jsonConverter.mapper.convertValue(task.getResult(), resultType),
                        getError(task), task.warnings);
    }

    public <RT> ApiTask<RT> get(final UUID taskId, final Map<String, List<String>> headers, final TypeReference<RT> resultType) {
        ApiTask<?> task = taskApi.getTask(this.client, taskId, headers);
        if (!task.isSucceeded()) {
            return (ApiTask<RT>)task;
        }
        return new ApiTask<RT>(task.id, task.user, task.workflowInfo,
                        task.progress, task.state, task.lastUpdated, task.startTime, task.endTime,
                        client.jsonConverter.mapper.convertValue(task.getResult(), resultType),
                        getError(task), task.warnings);
    }

    public ApiTask<?> get(final UUID taskId, final Map<String, List<String>> headers) {
        // This overload builds the same by-id URL itself instead of going through taskApi.getTask,
        // then applies the helper-driven conversion.
        ApiTask<?> task = client.get(String.format(TaskApi.TASK_BY_ID_FMT, taskId.toString()), headers, ApiTask.class);
        return withResult(task);
    }

    /**
     * Each polled task is converted on its own; a task without a resultType, or one that has not
     * succeeded, keeps its raw result.
     */
    public List<? extends ApiTask<?>> pollTasks(final List<UUID> taskIds, final Map<String, List<String>> headers) {
        return 
            taskApi.pollTasks(client, taskIds, headers)
            .stream().map(task -> withResult(task))
            .collect(Collectors.toList());
    }

    public QueryResult<ApiTask<?>> get(final TaskQuery query, final Map<String, List<String>> headers) {
        return taskApi.getTasks(client, query, headers)
                .mapItems(task -> withResult(task));
    }


    /**
     * Returns the task's error only when the task is in the failed state, and null for any other
     * state.
     */
    public static ApiError getError(final ApiTask<?> task) {
        if (!task.isFailed()) {
            return null;
        }
        return task.getError();
    }
    
    protected ApiTask<?> withResult(final ApiTask<?> task) {
    	// Without a resultType there is no way to choose a target type, so the task is kept with
    	// its result unconverted.
    	if (!task.isSucceeded() || task.resultType == null) {
    		return task;
    	}
    	Object result = client.jsonConverter.mapper.convertValue(task.getResult(), taskResultHelper.getType(task.resultType));
    	// Unlike the typed get overloads, this copies task.error directly instead of filtering it
    	// through getError.
    	return new ApiTask<>(task.id, task.user, task.workflowInfo,
                task.progress, task.state, task.lastUpdated, task.startTime, task.endTime,
                result,
                task.error, task.warnings);
    }
    
}
