/*
 * Turns a TaskQuery into HTTP query parameters and a request URI string. buildPairs emits paging
 * parameters from PagingUriBuilder first, then one parameter for each present filter, then the
 * sort parameters from SortingUriBuilder. build passes that list with a path to
 * RequestHelper.buildUri, and build(path) passes a null query to get an empty list.
 */
package com.vmware.task.rest.api.spaf;

import com.vmware.h4.api.spaf.PagingUriBuilder;
import com.vmware.h4.api.spaf.SortingUriBuilder;
import com.vmware.rest.client.util.RequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;

public class TaskUriBuilder {

   /**
    * Protected and not final, so a subclass can substitute a different paging encoder.
    */
   protected PagingUriBuilder pagingUriBuilder = new PagingUriBuilder();

   public List<NameValuePair> buildPairs(TaskQuery query) {
      List<NameValuePair> pairs = new ArrayList<>();
      // A null query returns before any paging pair is added, so no defaults are emitted either.
      if (query == null) {
         return pairs;
      }

      pairs.addAll(pagingUriBuilder.buildPagingPairs(query));
      // List values are flattened into one comma-separated parameter, e.g. two UUIDs give
      // ids=<first>,<second>; an empty list still adds ids with an empty value.
      query.ids.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("ids",
                  value.stream()
                        .map(UUID::toString)
                        .collect(Collectors.joining(",")))));
      query.user.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("user", value)));
      query.state.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("state", value.toString())));
      // Pairs are appended in this fixed order, startTimeAfter before startTimeBefore, and the
      // parameter list keeps that sequence.
      query.startTimeAfter.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("startTimeAfter", value)));
      query.startTimeBefore.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("startTimeBefore", value)));
      query.endTimeBefore.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("endTimeBefore", value)));
      query.endTimeAfter.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("endTimeAfter", value)));
      query.type.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("type", value)));
      query.resourceId.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("resourceId", value)));
      query.resourceName.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("resourceName", value)));
      // Joined with commas like ids; the String::toString map leaves each value unchanged.
      query.resourceType.ifPresent(value -> pairs.add(RequestHelper
            .buildNameValuePair("resourceType",
                  value.stream()
                        .map(String::toString)
                        .collect(Collectors.joining(",")))));

      // Sort pairs always come last; SortingUriBuilder receives the Optional itself, including
      // when it is empty.
      pairs.addAll(SortingUriBuilder.buildSorting(query.sort));

      return pairs;
   }

   public String build(String path, TaskQuery query) {
      return RequestHelper.buildUri(path, buildPairs(query))
            .toString();
   }

   /**
    * A null query reaches the early return in buildPairs, so no parameters are added.
    */
   public String build(String path) {
      return build(path, null);
   }
}
