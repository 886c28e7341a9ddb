package com.vmware.h4.api.spaf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Stand-in for the paging query of the query framework, which is not available here: an optional
 * limit and offset.
 */
public class PagingQuery {
   public final Optional<Integer> limit;
   public final Optional<Integer> offset;

   public PagingQuery() {
      this(Optional.empty(), Optional.empty());
   }

   public PagingQuery(Optional<Integer> limit, Optional<Integer> offset) {
      this.limit = limit;
      this.offset = offset;
   }

   public PagingQuery withLimit(int limit) {
      return new PagingQuery(Optional.of(limit), offset);
   }

   public PagingQuery withOffset(int offset) {
      return new PagingQuery(limit, Optional.of(offset));
   }

   /**
    * A new list: the current entries, then the new one.
    */
   protected static List<SortingInfo> withSortInfo(String field, SortingInfo.Direction direction,
         Optional<List<SortingInfo>> current) {
      List<SortingInfo> sort = new ArrayList<>(current.orElse(List.of()));
      sort.add(new SortingInfo(field, direction));
      return sort;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof PagingQuery)) {
         return false;
      }
      PagingQuery query = (PagingQuery) o;
      return Objects.equals(limit, query.limit) && Objects.equals(offset, query.offset);
   }

   @Override
   public int hashCode() {
      return Objects.hash(limit, offset);
   }
}
