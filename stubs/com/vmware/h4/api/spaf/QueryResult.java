package com.vmware.h4.api.spaf;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in for the query result of the query framework, which is not available here: one page of
 * items.
 */
public class QueryResult<T> {
   public final List<T> items;

   @JsonCreator
   public QueryResult(@JsonProperty("items") List<T> items) {
      this.items = items;
   }

   public <U> QueryResult<U> mapItems(Function<? super T, ? extends U> mapper) {
      return new QueryResult<>(items.stream().map(mapper).collect(Collectors.toList()));
   }
}
