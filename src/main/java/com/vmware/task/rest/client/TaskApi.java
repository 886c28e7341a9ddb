/*
 * Sends raw task REST calls through a RestClient supplied by the caller and returns the responses
 * as ApiTask values, leaving each result as it was deserialized. pollTasks posts a list of ids to
 * the poll path and wraps each flat entry of the response in a new ApiTask. getTask reads one task
 * by id. getTasks turns a TaskQuery into query parameters and reads a paged QueryResult. No
 * per-call state is kept; the URI builder and the type reference are static and shared.
 */
package com.vmware.task.rest.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.json.RestClient;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.api.spaf.TaskQuery;
import com.vmware.task.rest.api.spaf.TaskUriBuilder;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;

public class TaskApi {
	
    
    public static final String TASKS = "/tasks";
    public static final String TASKS_POLL = "/tasks/poll";

    public static final String TASK_BY_ID = TASKS + "/{taskId}";
    /**
     * The path template in format-string form; both getTask and TaskClient fill it with
     * String.format and the task id.
     */
    public static final String TASK_BY_ID_FMT = RequestHelper.pathToFmt(TASK_BY_ID);

    
    /**
     * The anonymous subclass keeps the nested generic type available at runtime, so Jackson can
     * deserialize QueryResult<ApiTask<?>>, which a plain Class cannot express.
     */
    protected static final TypeReference<QueryResult<ApiTask<?>>> QUERY_OF_TASKS =
            new TypeReference<QueryResult<ApiTask<?>>>() {};
   
    
    
    private static final TaskUriBuilder uriBuilder = new TaskUriBuilder();

    
    public List<ApiTask<?>> pollTasks(
            final RestClient client, 
            final List<UUID> taskIds, final Map<String,
            List<String>> headers) {
        
        return client.exchange(HttpMethod.POST, TASKS_POLL, taskIds, headers, TasksPollResponse.class).values.stream()
                .map(flat -> new ApiTask<>(flat))
                .collect(Collectors.toList());
    }

    public ApiTask<?> getTask( final RestClient client, 
            final UUID taskId, final Map<String, List<String>> headers) {
        return client.get(String.format(TASK_BY_ID_FMT, taskId.toString()), headers, ApiTask.class);
    }

    public QueryResult<ApiTask<?>> getTasks(
    		final RestClient client,
    		final TaskQuery query,
            final Map<String, List<String>> headers) {
        // The query fields become name-value pairs that are appended to /tasks as the query
        // string.
        List<NameValuePair> pairs = uriBuilder.buildPairs(query);
        final String uri = RequestHelper.buildUri(TASKS, pairs).toString();
        return client.get(uri, headers, QUERY_OF_TASKS);
    }

}
