/*
 * Checks that TaskQuery's with and sortBy methods return new queries and leave the one they were
 * called on unchanged, and that TaskUriBuilder turns a query into name=value pairs in a fixed
 * order.
 */
package com.vmware.task.rest.api.spaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.jobengine.Task;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.junit.jupiter.api.Test;

class TaskQueryTest {

   @Test
   void withCopiesKeepTheOtherFieldsAndPaging() {
      TaskQuery base = new TaskQuery().withUser("root").withLimit(5).withOffset(10);
      TaskQuery query = base.withState(Task.State.RUNNING).sortByUser(SortingInfo.Direction.ASC)
            .sortByStartTime(SortingInfo.Direction.DESC);

      assertEquals(Optional.of("root"), query.user);
      assertEquals(Optional.of(5), query.limit);
      assertEquals(Optional.of(10), query.offset);
      // base still has no state, so withState returned a copy rather than changing base.
      assertEquals(Optional.empty(), base.state);
      // Sort entries accumulate in call order, user before startTime.
      assertEquals(List.of(new SortingInfo("user", SortingInfo.Direction.ASC),
            new SortingInfo("startTime", SortingInfo.Direction.DESC)), query.sort.get());
      // limit takes part in equality, so changing it gives an unequal query.
      assertNotEquals(query, query.withLimit(6));
   }

   @Test
   void buildsPairsInOrderWithCommaJoinedLists() {
      UUID first = UUID.randomUUID();
      UUID second = UUID.randomUUID();
      // The setters are called out of order and each time bound gets a distinct value from 1 to 4,
      // so the expected list shows the builder, not the call order, decides the order of the
      // pairs.
      TaskQuery query = new TaskQuery().sortByEndTime(SortingInfo.Direction.ASC)
            .withResourceTypes(List.of("vm", "host")).withEndTimeAfter(4).withEndTimeBefore(3)
            .withStartTimeBefore(2).withStartTimeAfter(1).withIds(List.of(first, second))
            .withOffset(20).withLimit(10);

      List<NameValuePair> pairs = new TaskUriBuilder().buildPairs(query);

      // Lists are joined with commas, as in resourceType=vm,host, and sort is written as
      // field:direction.
      assertEquals(List.of("limit=10", "offset=20", "ids=" + first + "," + second, "startTimeAfter=1",
            "startTimeBefore=2", "endTimeBefore=3", "endTimeAfter=4", "resourceType=vm,host", "sort=endTime:ASC"),
            pairs.stream().map(Object::toString).collect(Collectors.toList()));
      // A builder that was never given a query leaves the path without a query string.
      assertEquals("/tasks", new TaskUriBuilder().build("/tasks"));
   }
}
