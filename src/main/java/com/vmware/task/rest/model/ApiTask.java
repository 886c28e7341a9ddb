/*
 * Models a monitored task for the REST API in two forms: a JSON object whose fields Jackson reads
 * and writes directly, and a flat row of fifteen values in the order of PROPERTY_NAMES. flatten
 * writes the row, turning the workflow info into four columns and the error and warnings into
 * nested lists, and the List constructor reads such a row back. Every constructor ends in the
 * @JsonCreator one, which replaces null warnings with an empty list. getResult and getError check
 * the state before handing out the result or error.
 */
package com.vmware.task.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.client.TaskResultHelper;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
 * Only fields are visible to Jackson; because getters are hidden, getResult and getError, which
 * throw outside their state, and the is* state checks are not turned into JSON properties.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@ApiModel(description = "Represents information related to task which can be monitored.")
@SuppressWarnings({"PublicField", "RedundantFieldInitialization", "MethodParameterNamingConvention"})
public class ApiTask<R> {
    @ApiModelProperty(
            value = "The unique identifier of the long-running task. It is unique and can be used for monitoring.",
            example = "f61d60d2-698a-46dc-a266-88df27644956")
    @NotNull
    public final UUID id;

    @ApiModelProperty(value = "The user who started the task.", example = "root")
    @NotNull
    public final String user;

    @ApiModelProperty(value = "Percentage-based progress of the task.", example = "100")
    @NotNull
    public final int progress;

    @ApiModelProperty(
            value = "The current state of the task. States: [RUNNING, SUCCEEDED, FAILED]",
            example = "SUCCEEDED")
    @NotNull
    public final Task.State state;

    @ApiModelProperty(value = "Timestamp in msec of the last task status update.", example = "1499929558827")
    @NotNull
    public final long lastUpdated;

    @ApiModelProperty(value = "Timestamp in msec of the creation time of the task.", example = "1499929548951")
    @NotNull
    public final long startTime;

    @ApiModelProperty(
            value = "Timestamp in msec of the completion time of the task. -1 indicates that the task did not " +
                    "complete yet.", example = "1499929558827")
    @NotNull
    public final long endTime;

    @ApiModelProperty(
            value = "Warnings, which occurred during the task execution.", example = "[]")
    @NotNull
    public final List<ResultWarning> warnings;

    @ApiModelProperty(value = "Workflow information about the task.")
    @NotNull
    public final ApiWorkflowInfo workflowInfo;

    // Set by determineResultType when the task is built through the constructor without a
    // resultType argument, e.g. "List<String>", and can be resolved with TaskResultHelper.getType.
    @ApiModelProperty(value = "Indicates the type of the task result. Populates only when the execution succeeds.")
    public final String resultType;

    @ApiModelProperty(value = "The result of the task. Populates only when the execution succeeds.")
    public final R result;

    @ApiModelProperty(
            value = "Error field, populated in case the task execution fails.",
            example = "null")
    public final ApiError error;

    // Column names in the same order as the entries of flatten and the indexes read by the List
    // constructor: 0 is id, 2 to 5 are the workflow info, 13 is error and 14 is warnings.
    @JsonIgnore
    public static final List<String> PROPERTY_NAMES = Arrays.asList(
            "id",
            "user",
            "workflowInfo.type",
            "workflowInfo.resourceType",
            "workflowInfo.resourceId",
            "workflowInfo.resourceName",
            "progress",
            "state",
            "lastUpdated",
            "startTime",
            "endTime",
            "resultType",
            "result",
            "error",
            "warnings");

    @JsonCreator
    public ApiTask(
            @JsonProperty("id") UUID id,
            @JsonProperty("user") String user,
            @JsonProperty("workflowInfo") ApiWorkflowInfo workflowInfo,
            @JsonProperty("progress") int progress,
            @JsonProperty("state") Task.State state,
            @JsonProperty("lastUpdated") long lastUpdated,
            @JsonProperty("startTime") long startTime,
            @JsonProperty("endTime") long endTime,
            @JsonProperty("resultType") String resultType,
            @JsonProperty("result") R result,
            @JsonProperty("error") ApiError error,
            @JsonProperty("warnings") List<ResultWarning> warnings) {
        this.id = id;
        this.user = user;
        this.workflowInfo = workflowInfo;
        this.progress = progress;
        this.state = state;
        this.lastUpdated = lastUpdated;
        this.startTime = startTime;
        this.endTime = endTime;
        this.resultType = resultType;
        this.result = result;
        this.error = error;
        // Null warnings become an immutable empty list, and since every constructor passes through
        // here, warnings is never null once constructed.
        this.warnings = (warnings == null) ? Collections.emptyList() : warnings;
    }

    // Rebuilds a task from a row in PROPERTY_NAMES order. It expects the id and state as strings,
    // progress as an Integer and the three timestamps as any Number, so a timestamp that arrives
    // as an Integer is widened to long. The error at index 13 and the warnings at index 14 use the
    // nested list shapes written by flatError and flatWarnings. A short row or a wrongly typed
    // entry fails with IndexOutOfBoundsException or ClassCastException, and a bad id or unknown
    // state name fails in UUID.fromString or valueOf.
    public ApiTask(List<Object> values) {
        this(
                UUID.fromString((String) values.get(0)),
                (String) values.get(1),
                new ApiWorkflowInfo(
                        (String) values.get(2),
                        (String) values.get(3),
                        (String) values.get(4),
                        (String) values.get(5)),
                (int) values.get(6),
                Task.State.valueOf((String) values.get(7)),
                ((Number) values.get(8)).longValue(),
                ((Number) values.get(9)).longValue(),
                ((Number) values.get(10)).longValue(),
                (String) values.get(11),
                (R) values.get(12),
                toApiError((List<Object>) values.get(13)),
                toResultWarnings((List<List<List<Object>>>) values.get(14)));
    }

    // Derives resultType from the runtime class of result, e.g. an ArrayList of Strings gives
    // "List<String>" and a null result gives a null resultType. Exceptions that
    // determineResultType throws for unsupported collections propagate out of this constructor.
    public ApiTask(
            UUID id, String user, ApiWorkflowInfo workflowInfo, int progress, Task.State state, long lastUpdated,
            long startTime, long endTime, R result, ApiError error, List<ResultWarning> warnings) {
        this(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
                TaskResultHelper.determineResultType(result), result, error, warnings);
    }

    // A null or empty list means no error, matching the empty list that flatError writes for a
    // null error.
    protected static ApiError toApiError(List<Object> values) {
        if ((values == null) || values.isEmpty()) {
            return null;
        }
        return new ApiError(values);
    }

    // Null or empty input gives an empty list; otherwise each row maps to one warning at the same
    // position.
    protected static List<ResultWarning> toResultWarnings(List<List<List<Object>>> values) {
        if ((values == null) || values.isEmpty()) {
            return Collections.emptyList();
        }
        return values.stream().map(v -> toResultWarning(v)).collect(Collectors.toList());
    }

    // Each warning row holds two entries, the error followed by the cause, as written by
    // flatWarning. An empty row is what flatWarning writes for a null warning, so it reads back as
    // null.
    private static ResultWarning toResultWarning(List<List<Object>> values) {
        if (values.isEmpty()) {
            return null;
        }
        return new ResultWarning(
                toApiError(values.get(0)),
                toApiError(values.get(1)));
    }

    // Each state check calls equals on the constant, so a null state yields false rather than an
    // exception.
    public boolean isSucceeded() {
        return Task.State.SUCCEEDED.equals(state);
    }

    public boolean isFailed() {
        return Task.State.FAILED.equals(state);
    }

    public boolean isRunning() {
        return Task.State.RUNNING.equals(state);
    }

    public boolean isQueued() {
        return Task.State.QUEUED.equals(state);
    }

    // Throws unless the state is SUCCEEDED, even if result is set; reading the public field skips
    // this check.
    public R getResult() {
        if (!isSucceeded()) {
            throw new IllegalStateException("Only SUCCEEDED tasks have results");
        }
        return result;
    }

    // Likewise throws unless the state is FAILED.
    public ApiError getError() {
        if (!isFailed()) {
            throw new IllegalStateException("Only FAILED tasks have errors");
        }
        return error;
    }

    // Builds the row read back by the List constructor, in PROPERTY_NAMES order. workflowInfo must
    // be non-null because its fields are read directly, and the returned Arrays.asList list is
    // fixed-size.
    public List<Object> flatten() {
        return Arrays.asList(
                id,
                user,
                workflowInfo.type,
                workflowInfo.resourceType,
                workflowInfo.resourceId,
                workflowInfo.resourceName,
                progress,
                state,
                lastUpdated,
                startTime,
                endTime,
                resultType,
                result,
                flatError(error),
                flatWarnings());
    }

    // Writes four entries in a fixed order: code, message, args and stacktrace. A null error
    // becomes an empty list, which toApiError reads back as null.
    private List<Object> flatError(ApiError error) {
        if (error == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(
                error.code,
                error.msg,
                error.args,
                error.stacktrace);
    }

    // Produces one entry per warning: a two-element list holding the flattened error and cause, or
    // an empty list for a null warning.
    private List<Object> flatWarnings() {
        if (warnings == null) {
            return Collections.emptyList();
        }
        return warnings.stream().map(w -> flatWarning(w)).collect(Collectors.toList());
    }

    private List<Object> flatWarning(ResultWarning warning) {
        if (warning == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(
                flatError(warning.error),
                flatError(warning.cause));
    }

    // Compares every field except resultType, so two tasks that differ only in resultType are
    // equal; hashCode uses the same set of fields, which keeps the two methods consistent.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApiTask)) {
            return false;
        }

        ApiTask<?> apiTask = (ApiTask<?>) o;

        if (progress != apiTask.progress) {
            return false;
        }
        if (lastUpdated != apiTask.lastUpdated) {
            return false;
        }
        if (startTime != apiTask.startTime) {
            return false;
        }
        if (endTime != apiTask.endTime) {
            return false;
        }
        if (id != null ? !id.equals(apiTask.id) : (apiTask.id != null)) {
            return false;
        }
        if (user != null ? !user.equals(apiTask.user) : (apiTask.user != null)) {
            return false;
        }
        // state is an enum, so an identity comparison is enough.
        if (state != apiTask.state) {
            return false;
        }
        if (warnings != null ? !warnings.equals(apiTask.warnings) : apiTask.warnings != null) {
            return false;
        }
        if (workflowInfo != null ? !workflowInfo.equals(apiTask.workflowInfo) : (apiTask.workflowInfo != null)) {
            return false;
        }
        if (result != null ? !result.equals(apiTask.result) : (apiTask.result != null)) {
            return false;
        }
        return error != null ? error.equals(apiTask.error) : (apiTask.error == null);
    }

    @Override
    public int hashCode() {
        int result1 = id != null ? id.hashCode() : 0;
        result1 = (31 * result1) + (user != null ? user.hashCode() : 0);
        result1 = (31 * result1) + progress;
        result1 = (31 * result1) + (state != null ? state.hashCode() : 0);
        // Each long is folded into an int as (int) (v ^ (v >>> 32)), the same as Long.hashCode;
        // e.g. an endTime of -1 gives 0xFFFFFFFF00000000, whose low 32 bits are 0.
        result1 = (31 * result1) + (int) (lastUpdated ^ (lastUpdated >>> 32));
        result1 = (31 * result1) + (int) (startTime ^ (startTime >>> 32));
        result1 = (31 * result1) + (int) (endTime ^ (endTime >>> 32));
        result1 = (31 * result1) + (warnings != null ? warnings.hashCode() : 0);
        result1 = (31 * result1) + (workflowInfo != null ? workflowInfo.hashCode() : 0);
        result1 = (31 * result1) + (result != null ? result.hashCode() : 0);
        result1 = (31 * result1) + (error != null ? error.hashCode() : 0);
        return result1;
    }

    @Override
    public String toString() {
        // Leaves out resultType, as equals does.
        return "ApiTask{"
                + "id=" + id
                + ", user='" + user + '\''
                + ", progress=" + progress
                + ", state=" + state
                + ", lastUpdated=" + lastUpdated
                + ", startTime=" + startTime
                + ", endTime=" + endTime
                + ", warnings=" + warnings
                + ", workflowInfo=" + workflowInfo
                + ", result=" + result
                + ", error=" + error
                + '}';
    }
}
