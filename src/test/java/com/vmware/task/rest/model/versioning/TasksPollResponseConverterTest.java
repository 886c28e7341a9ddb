/*
 * Checks how a TasksPollResponse row of a QUEUED task comes back after a JSON round trip,
 * depending on the peer API version held in PeerApiVersionHolder while it is written. Versions
 * "4.3" and older give RUNNING with a new timestamp, while newer or unknown versions keep QUEUED.
 * A row is also kept as is when its names or its values lack the needed columns.
 */
package com.vmware.task.rest.model.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.versioning.PeerApiVersionHolder;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.ApiWorkflowInfo;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TasksPollResponseConverterTest {
   private final ObjectMapper mapper = new ObjectMapper();

   @AfterEach
   void clearVersion() {
      // The version is a thread-local, so clearing it keeps one test's value out of the next test
      // on the same thread.
      PeerApiVersionHolder.versionHolder.remove();
   }

   private TasksPollResponse writeAndRead(String version, List<String> names, List<Object> row) throws Exception {
      PeerApiVersionHolder.versionHolder.set(version);
      String json = mapper.writeValueAsString(new TasksPollResponse(names, List.of(row)));
      // Only the write sees the peer version, because the read below runs with none held.
      PeerApiVersionHolder.versionHolder.remove();
      return mapper.readValue(json, TasksPollResponse.class);
   }

   /**
    * Each call gives a new row with a random id, built by ApiTask.flatten.
    */
   private static List<Object> queuedRow() {
      return new ApiTask<>(UUID.randomUUID(), "root", ApiWorkflowInfo.UNKNOWN, 0, Task.State.QUEUED, 7L, 1L, -1L,
            null, null, null).flatten();
   }

   @Test
   void queuedBecomesRunningOnlyForPeersOf43OrOlder() throws Exception {
      // The ninth value of the converted row must be a timestamp taken at or after this moment.
      long before = System.currentTimeMillis();
      List<Object> old = writeAndRead("4.3", ApiTask.PROPERTY_NAMES, queuedRow()).values.get(0);
      assertEquals("RUNNING", old.get(7));
      assertTrue(((Number) old.get(8)).longValue() >= before);

      // "4.10" must count as newer than "4.3", so the parts are compared as numbers, not as
      // strings.
      assertEquals("QUEUED", writeAndRead("4.10", ApiTask.PROPERTY_NAMES, queuedRow()).values.get(0).get(7));
      assertEquals("QUEUED", writeAndRead(null, ApiTask.PROPERTY_NAMES, queuedRow()).values.get(0).get(7));
   }

   @Test
   void rowsWithoutBothColumnsAreLeftAlone() throws Exception {
      // The names are copied so the shared PROPERTY_NAMES list is not changed, and then the ninth
      // name is replaced.
      List<String> noLastUpdated = new ArrayList<>(ApiTask.PROPERTY_NAMES);
      noLastUpdated.set(8, "updated");
      assertEquals("QUEUED", writeAndRead("4.3", noLastUpdated, queuedRow()).values.get(0).get(7));
      // This row holds a single value under the full name list, and it comes back unchanged.
      assertEquals(List.of("QUEUED"),
            writeAndRead("4.3", ApiTask.PROPERTY_NAMES, new ArrayList<>(List.of(Task.State.QUEUED))).values.get(0));
   }
}
