/*
 * Immutable filter, sort and paging description for task listings. Every field is final, and each
 * with*, sortBy*, withLimit and withOffset call returns a fresh TaskQuery built through the
 * fourteen-argument constructor, copying every other field including the inherited limit and
 * offset. Callers chain these from the empty query, e.g. new
 * TaskQuery().withUser(u).withLimit(10). TaskUriBuilder turns each present Optional into one
 * request parameter, and an empty one adds none. equals, hashCode and toString cover all twelve
 * filter fields and pass the inherited part to PagingQuery.
 */
package com.vmware.task.rest.api.spaf;

import com.vmware.h4.api.spaf.PagingQuery;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.jobengine.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class TaskQuery extends PagingQuery {

   /**
    * Field names accepted for sorting, the same six strings the sortBy* methods pass. The shared
    * set is wrapped in an unmodifiable view, so any attempt to add or remove throws
    * UnsupportedOperationException.
    */
   public static final Set<String> SUPPORTED_SORTING_FIELDS =
         Collections.unmodifiableSet(
               new HashSet<>(
                     Arrays.asList("user",
                           "state",
                           "startTime",
                           "endTime",
                           "resourceId",
                           "resourceName")
               )
         );

   /**
    * Constructors expect Optional.empty(), not null, for an unset filter, because TaskUriBuilder
    * calls ifPresent on every one of these fields.
    */
   public final Optional<List<UUID>> ids;
   public final Optional<String> user;
   public final Optional<Task.State> state;
   /**
    * Time bounds are raw long values passed through unchanged to the request parameters; this
    * class fixes no unit for them.
    */
   public final Optional<Long> startTimeBefore;
   public final Optional<Long> startTimeAfter;
   public final Optional<Long> endTimeBefore;
   public final Optional<Long> endTimeAfter;
   public final Optional<String> type;
   public final Optional<String> resourceId;
   public final Optional<String> resourceName;
   /**
    * A list so several resource types can be matched in one query; withResourceType stores a
    * single value as a one-element list.
    */
   public final Optional<List<String>> resourceType;
   /**
    * Ordered sort keys; the sortBy* helpers derive the new list from the current one.
    */
   public final Optional<List<SortingInfo>> sort;

   /**
    * Empty query: all twelve filters are absent, and paging comes from PagingQuery's no-argument
    * constructor because super is called implicitly.
    */
   public TaskQuery() {
      this(Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty());
   }

   /**
    * Sets the filters only; paging again comes from PagingQuery's implicit no-argument
    * constructor, so use the fourteen-argument form to carry limit and offset.
    */
   public TaskQuery(Optional<List<UUID>> ids,
         Optional<String> user,
         Optional<Task.State> state,
         Optional<Long> startTimeBefore,
         Optional<Long> startTimeAfter,
         Optional<Long> endTimeBefore,
         Optional<Long> endTimeAfter,
         Optional<String> type,
         Optional<String> resourceId,
         Optional<String> resourceName,
         Optional<List<String>> resourceType,
         Optional<List<SortingInfo>> sort) {
      this.ids = ids;
      this.user = user;
      this.state = state;
      this.startTimeBefore = startTimeBefore;
      this.startTimeAfter = startTimeAfter;
      this.endTimeBefore = endTimeBefore;
      this.endTimeAfter = endTimeAfter;
      this.type = type;
      this.resourceId = resourceId;
      this.resourceName = resourceName;
      this.resourceType = resourceType;
      this.sort = sort;
   }

   /**
    * Full constructor used by every copying method; it passes limit and offset up to PagingQuery
    * before filling in the filters.
    */
   public TaskQuery(Optional<List<UUID>> ids,
         Optional<String> user,
         Optional<Task.State> state,
         Optional<Long> startTimeBefore,
         Optional<Long> startTimeAfter,
         Optional<Long> endTimeBefore,
         Optional<Long> endTimeAfter,
         Optional<String> type,
         Optional<String> resourceId,
         Optional<String> resourceName,
         Optional<List<String>> resourceType,
         Optional<List<SortingInfo>> sort,
         Optional<Integer> limit,
         Optional<Integer> offset) {
      super(limit, offset);
      this.ids = ids;
      this.user = user;
      this.state = state;
      this.startTimeBefore = startTimeBefore;
      this.startTimeAfter = startTimeAfter;
      this.endTimeBefore = endTimeBefore;
      this.endTimeAfter = endTimeAfter;
      this.type = type;
      this.resourceId = resourceId;
      this.resourceName = resourceName;
      this.resourceType = resourceType;
      this.sort = sort;
   }

   /**
    * Replaces the ids filter and copies everything else, leaving this instance unchanged.
    * Optional.of rejects a null argument with NullPointerException, and the same holds for the
    * other object-valued with* methods.
    */
   public TaskQuery withIds(List<UUID> ids) {
      return new TaskQuery(Optional.of(ids), user, state, startTimeBefore, startTimeAfter,
            endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit,
            offset);
   }

   public TaskQuery withUser(String user) {
      return new TaskQuery(ids, Optional.of(user), state, startTimeBefore, startTimeAfter,
            endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit,
            offset);
   }

   public TaskQuery withState(Task.State state) {
      return new TaskQuery(ids, user, Optional.of(state), startTimeBefore, startTimeAfter,
            endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit,
            offset);
   }

   /**
    * The primitive long is boxed into the Optional, so a time bound set here can never be null.
    */
   public TaskQuery withStartTimeBefore(long startTimeBefore) {
      return new TaskQuery(ids, user, state, Optional.of(startTimeBefore), startTimeAfter,
            endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit,
            offset);
   }

   public TaskQuery withStartTimeAfter(long startTimeAfter) {
      return new TaskQuery(ids, user, state, startTimeBefore, Optional.of(startTimeAfter),
            endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit,
            offset);
   }

   public TaskQuery withEndTimeBefore(long endTimeBefore) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
            Optional.of(endTimeBefore),
            endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit,
            offset);
   }

   public TaskQuery withEndTimeAfter(long endTimeAfter) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
            Optional.of(endTimeAfter), type, resourceId, resourceName, resourceType, sort,
            limit,
            offset);
   }

   public TaskQuery withType(String type) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
            endTimeAfter, Optional.of(type), resourceId, resourceName, resourceType, sort,
            limit,
            offset);
   }

   public TaskQuery withResourceId(String resourceId) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
            endTimeAfter, type, Optional.of(resourceId), resourceName, resourceType, sort,
            limit,
            offset);
   }

   public TaskQuery withResourceName(String resourceName) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
            endTimeAfter, type, resourceId, Optional.of(resourceName), resourceType, sort,
            limit,
            offset);
   }

   /**
    * Arrays.asList yields a fixed-size list of one element, so the stored list cannot be grown
    * later.
    */
   public TaskQuery withResourceType(String resourceType) {
      return withResourceTypes(Arrays.asList(resourceType));
   }

   public TaskQuery withResourceTypes(List<String> resourceType) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, Optional.of(resourceType), sort, limit,
            offset);
   }

   /**
    * Replaces the whole sort list rather than appending to it.
    */
   public TaskQuery withSort(List<SortingInfo> sort) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter,
            endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType, Optional.of(sort),
            limit,
            offset);
   }

   /**
    * Passes the field name, the direction and the current sort to withSortInfo, then stores the
    * list it returns through withSort, which keeps every filter and the paging values.
    */
   public TaskQuery sortByUser(SortingInfo.Direction direction) {
      return withSort(withSortInfo("user", direction, sort));
   }

   public TaskQuery sortByState(SortingInfo.Direction direction) {
      return withSort(withSortInfo("state", direction, sort));
   }

   public TaskQuery sortByStartTime(SortingInfo.Direction direction) {
      return withSort(withSortInfo("startTime", direction, sort));
   }

   public TaskQuery sortByEndTime(SortingInfo.Direction direction) {
      return withSort(withSortInfo("endTime", direction, sort));
   }

   public TaskQuery sortByResourceId(SortingInfo.Direction direction) {
      return withSort(withSortInfo("resourceId", direction, sort));
   }

   public TaskQuery sortByResourceName(SortingInfo.Direction direction) {
      return withSort(withSortInfo("resourceName", direction, sort));
   }

   /**
    * Overrides the PagingQuery version so the returned copy is still a TaskQuery with all filters
    * kept, e.g. q.withUser("a").withLimit(5) still filters by user.
    */
   @Override
   public TaskQuery withLimit(int limit) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType, sort,
            Optional.of(limit),
            offset);
   }

   /**
    * Same pattern as withLimit: only the offset changes, and the filters, sort and limit are
    * copied.
    */
   @Override
   public TaskQuery withOffset(int offset) {
      return new TaskQuery(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit,
            Optional.of(offset));
   }

   @Override
   public boolean equals(Object o) {
      // Uses instanceof rather than a class check, so a subclass instance can compare equal.
      // Inherited state is checked by PagingQuery.equals before the twelve filters are compared.
      if (this == o) {
         return true;
      }
      if (!(o instanceof TaskQuery)) {
         return false;
      }
      if (!super.equals(o)) {
         return false;
      }
      TaskQuery query = (TaskQuery) o;
      return Objects.equals(ids, query.ids)
            && Objects.equals(user, query.user)
            && Objects.equals(state, query.state)
            && Objects.equals(startTimeBefore, query.startTimeBefore)
            && Objects.equals(startTimeAfter, query.startTimeAfter)
            && Objects.equals(endTimeBefore, query.endTimeBefore)
            && Objects.equals(endTimeAfter, query.endTimeAfter)
            && Objects.equals(type, query.type)
            && Objects.equals(resourceId, query.resourceId)
            && Objects.equals(resourceName, query.resourceName)
            && Objects.equals(resourceType, query.resourceType)
            && Objects.equals(sort, query.sort);
   }

   @Override
   public int hashCode() {
      // Folds in super.hashCode so the inherited state affects the hash, in line with equals.
      return Objects.hash(super.hashCode(),
            ids,
            user,
            state,
            startTimeBefore,
            startTimeAfter,
            endTimeBefore,
            endTimeAfter,
            type,
            resourceId,
            resourceName,
            resourceType,
            sort);
   }

   @Override
   public String toString() {
      // Also prints limit and offset, which equals leaves to the superclass.
      return "TaskQuery{" +
            "ids=" + ids +
            ", user=" + user +
            ", state=" + state +
            ", startTimeBefore=" + startTimeBefore +
            ", startTimeAfter=" + startTimeAfter +
            ", endTimeBefore=" + endTimeBefore +
            ", endTimeAfter=" + endTimeAfter +
            ", type=" + type +
            ", resourceId=" + resourceId +
            ", resourceName=" + resourceName +
            ", resourceType=" + resourceType +
            ", sort=" + sort +
            ", limit=" + limit +
            ", offset=" + offset +
            '}';
   }
}
