package com.vmware.h4.jobengine;

import java.util.Objects;

/**
 * Stand-in for the job engine's workflow information, which is not available here: what a task
 * does and the resource it works on.
 */
public class WorkflowInfo {
    public static final WorkflowInfo UNKNOWN = new WorkflowInfo("unknown", "unknown", "unknown", "unknown");

    public final String type;
    public final String resourceType;
    public final String resourceId;
    public final String resourceName;

    public WorkflowInfo(String type, String resourceType, String resourceId, String resourceName) {
        this.type = type;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkflowInfo)) {
            return false;
        }
        WorkflowInfo info = (WorkflowInfo) o;
        return Objects.equals(type, info.type) && Objects.equals(resourceType, info.resourceType)
                && Objects.equals(resourceId, info.resourceId) && Objects.equals(resourceName, info.resourceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, resourceType, resourceId, resourceName);
    }

    @Override
    public String toString() {
        return "WorkflowInfo{type=" + type + ", resourceType=" + resourceType + ", resourceId=" + resourceId
                + ", resourceName=" + resourceName + '}';
    }
}
