package com.vmware.h4.api.spaf;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stand-in for the sorting parameter builder of the query framework, which is not available here.
 */
public final class SortingUriBuilder {
   private SortingUriBuilder() {
   }

   /**
    * One "sort" pair for each entry, in order, valued "field:DIRECTION"; none when empty.
    */
   public static List<NameValuePair> buildSorting(Optional<List<SortingInfo>> sort) {
      return sort.orElse(List.of()).stream()
            .map(info -> new BasicNameValuePair("sort", info.field + ":" + info.direction))
            .collect(Collectors.toList());
   }
}
