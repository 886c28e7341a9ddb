/*
 * Value type pairing a warning's ApiError with the ApiError that caused it, either of which may be
 * null. Jackson builds it through the annotated constructor and writes the public fields, and
 * Swagger describes both fields. equals and hashCode cover both fields, so lists of warnings
 * compare element by element after a round trip.
 */
package com.vmware.task.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * A warning raised while a task ran: the error, and the error that caused it. ApiTask flattens it
 * into a row of two entries, the error followed by the cause.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PROTECTED_AND_PUBLIC)
@ApiModel(description = "A warning, which occurred during the task execution.")
@SuppressWarnings("PublicField")
public class ResultWarning {
    @ApiModelProperty(value = "The warning.")
    public final ApiError error;

    @ApiModelProperty(value = "The cause of the warning.", example = "null")
    public final ApiError cause;

    /**
     * The JSON property names error and cause must match the public field names, or reading back
     * what was written would lose a field.
     */
    @JsonCreator
    public ResultWarning(
            @JsonProperty("error") ApiError error,
            @JsonProperty("cause") ApiError cause) {
        this.error = error;
        this.cause = cause;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResultWarning)) {
            return false;
        }
        ResultWarning warning = (ResultWarning) o;
        // Objects.equals treats two null causes as equal, as for a warning that has no cause.
        return Objects.equals(error, warning.error) && Objects.equals(cause, warning.cause);
    }

    @Override
    public int hashCode() {
        return Objects.hash(error, cause);
    }

    @Override
    public String toString() {
        return "ResultWarning{error=" + error + ", cause=" + cause + '}';
    }
}
