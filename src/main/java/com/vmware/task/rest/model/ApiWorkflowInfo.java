/*
 * Gives the job engine's WorkflowInfo a REST form that Jackson builds through the four-argument
 * constructor and writes from its public and protected fields. The inherited isPrivate property is
 * ignored in JSON in both directions.
 */
package com.vmware.task.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.jobengine.WorkflowInfo;

import io.swagger.annotations.ApiModel;

/**
 * Contains information of a workflow.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC)
@JsonIgnoreProperties("isPrivate")
@ApiModel(description = "Contains information of a workflow.")
@SuppressWarnings("PublicField")

public class ApiWorkflowInfo extends WorkflowInfo {

    // Counterpart of WorkflowInfo.UNKNOWN, with the same values.
    public static final ApiWorkflowInfo UNKNOWN = new ApiWorkflowInfo(
            WorkflowInfo.UNKNOWN.type,
            WorkflowInfo.UNKNOWN.resourceType,
            WorkflowInfo.UNKNOWN.resourceId,
            WorkflowInfo.UNKNOWN.resourceName
    );

    /**
     * All four values go straight to WorkflowInfo; ApiTask.PROPERTY_NAMES lists these names with a
     * workflowInfo. prefix.
     */
    @JsonCreator
    public ApiWorkflowInfo(
            @JsonProperty("type") String type,
            @JsonProperty("resourceType") String resourceType,
            @JsonProperty("resourceId") String resourceId,
            @JsonProperty("resourceName") String resourceName) {
        super(type, resourceType, resourceId, resourceName);
    }
}
