/*
 * Round-trips ApiTask through its flattened row and through JSON with Jackson, for a failed task
 * with warnings and for a succeeded task with a list result. Each path must rebuild a task equal
 * to the original, keeping error, warnings and result type.
 */
package com.vmware.task.rest.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.jobengine.Task;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ApiTaskTest {
    private final ObjectMapper mapper = new ObjectMapper();
    private final ApiWorkflowInfo info = new ApiWorkflowInfo("backup", "vm", "vm-1", "web");

    @Test
    void failedTaskWithWarningsSurvivesRowAndJsonRoundTrips() throws Exception {
        ApiError error = new ApiError(new IllegalStateException("disk full"), List.of("disk-1"));
        List<ResultWarning> warnings = List.of(
                new ResultWarning(new ApiError("SLOW", "slow disk", List.of(), "trace"), error),
                new ResultWarning(new ApiError("RETRY", "retried", List.of(2), null), null));
        // 3_000_000_000 exceeds Integer.MAX_VALUE, so once the row is read back as List<Object>
        // Jackson gives it as a Long while small numbers come back as Integer.
        ApiTask<Object> task = new ApiTask<>(UUID.randomUUID(), "root", info, 40, Task.State.FAILED,
                3_000_000_000L, 1L, 2L, null, error, warnings);

        // The row goes through JSON and back as plain objects before rebuilding, as it would for a
        // reader on the other side.
        List<Object> row = mapper.readValue(mapper.writeValueAsString(task.flatten()),
                new TypeReference<List<Object>>() {});
        ApiTask<Object> fromRow = new ApiTask<>(row);
        ApiTask<?> fromJson = mapper.readValue(mapper.writeValueAsString(task), ApiTask.class);

        assertEquals(task, fromRow);
        assertEquals(warnings, fromRow.warnings);
        assertEquals(task, fromJson);
        assertEquals(error, fromJson.getError());
        // A failed task has no result to read, so getResult throws.
        assertThrows(IllegalStateException.class, fromJson::getResult);
    }

    @Test
    void succeededTaskKeepsItsResultTypeAndReadsWithoutErrorOrWarnings() throws Exception {
        ApiTask<Object> task = new ApiTask<>(UUID.randomUUID(), "root", info, 100, Task.State.SUCCEEDED,
                5L, 1L, 5L, List.of("a", "b"), null, null);

        ApiTask<?> fromRow = new ApiTask<>(mapper.readValue(mapper.writeValueAsString(task.flatten()),
                new TypeReference<List<Object>>() {}));
        ApiTask<?> fromJson = mapper.readValue(mapper.writeValueAsString(task), ApiTask.class);

        // The result type key is taken from the list's contents and survives both paths.
        assertEquals("List<String>", fromRow.resultType);
        assertEquals(List.of("a", "b"), fromRow.getResult());
        assertNull(fromRow.error);
        // A task stored without warnings reads back from the row with an empty list, not null.
        assertEquals(List.of(), fromRow.warnings);
        assertEquals("List<String>", fromJson.resultType);
        assertEquals(task, fromJson);
    }
}
