package com.vmware.task.rest.model.versioning;

import com.fasterxml.jackson.databind.util.StdConverter;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.api.versioning.PeerApiVersionHolder;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;

/**
 * Converter for {@link com.vmware.task.rest.model.TasksPollResponse} that keeps
 * backward compatibility with peers of API version 4.3 and older.
 *
 * Such peers don't know the QUEUED state of {@link Task.State}, so queued tasks
 * are reported to them as RUNNING, with their last update time set to now.
 */
public class TasksPollResponseConverter extends StdConverter<TasksPollResponse, TasksPollResponse> {

   /**
    * {@inheritDoc}
    */
   @Override
   public TasksPollResponse convert(final TasksPollResponse value) {
      String version = PeerApiVersionHolder.versionHolder.get();

      // Without a peer version, the response goes out unchanged.
      return version != null && ApiVersion.isValidUntil("4.3", version) ? transform(value) : value;
   }

   private static TasksPollResponse transform(final TasksPollResponse tasksPollResponse) {
      // If either column is absent, nothing is rewritten.
      int stateIdx = tasksPollResponse.propertyNames.indexOf("state");
      int lastUpdatedIdx = tasksPollResponse.propertyNames.indexOf("lastUpdated");

      if (stateIdx >= 0 && lastUpdatedIdx >= 0) {
         final long now = System.currentTimeMillis();
         // Rows are rewritten in place, and all share one timestamp.
         for (final List<Object> task : tasksPollResponse.values) {
            final int len = task.size();
            // Rows are positional lists, so shorter rows are skipped rather than risking an index
            // error; == is enough because enum constants are singletons.
            if (stateIdx < len && lastUpdatedIdx < len && task.get(stateIdx) == Task.State.QUEUED) {
               task.set(stateIdx, Task.State.RUNNING);
               task.set(lastUpdatedIdx, now);
            }
         }
        return tasksPollResponse;
      } else {
         return tasksPollResponse;
      }
   }

}
