/*
 * Carries a poll answer as a list of property names plus rows of values, the same shape that
 * ApiTask.PROPERTY_NAMES and ApiTask.flatten give for a task. Serialization goes through
 * TasksPollResponseConverter rather than straight from these fields.
 */
package com.vmware.task.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.vmware.task.rest.model.versioning.TasksPollResponseConverter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Response of a poll request.
 */

@JsonSerialize(converter = TasksPollResponseConverter.class)
@ApiModel(description = "Response of a task poll request.")
@SuppressWarnings({"checkstyle:VisibilityModifier", "MethodParameterNamingConvention"})
public class TasksPollResponse {
    @ApiModelProperty(
            value = "${tasksPollResponse.propertyNames.description}",
            example = "[ \"workflowInfo.type\" ]")
    public final List<String> propertyNames;

    @ApiModelProperty(value = "${tasksPollResponse.values.description}", example = "[]")
    public final List<List<Object>> values;

    @JsonCreator
    public TasksPollResponse(
            @JsonProperty("propertyNames") List<String> propertyNames,
            @JsonProperty("values") List<List<Object>> values) {
        // Both lists are kept exactly as passed, and nothing here checks that the rows line up
        // with the names.
        this.propertyNames = propertyNames;
        this.values = values;
    }
}
