package com.vmware.h4.api.spaf;

import java.util.Objects;

/**
 * Stand-in for the sorting entry of the query framework, which is not available here: a field name
 * and its direction.
 */
public class SortingInfo {
   public enum Direction { ASC, DESC }

   public final String field;
   public final Direction direction;

   public SortingInfo(String field, Direction direction) {
      this.field = field;
      this.direction = direction;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof SortingInfo)) {
         return false;
      }
      SortingInfo info = (SortingInfo) o;
      return Objects.equals(field, info.field) && direction == info.direction;
   }

   @Override
   public int hashCode() {
      return Objects.hash(field, direction);
   }

   @Override
   public String toString() {
      return field + ":" + direction;
   }
}
