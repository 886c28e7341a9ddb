package com.vmware.h4.api.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the API error model, which is not available here: a code, a message, the message
 * arguments and the stack trace of the failure.
 */
public class ApiError {
    public final String code;
    public final String msg;
    public final List<Object> args;
    public final String stacktrace;

    @JsonCreator
    public ApiError(
            @JsonProperty("code") String code,
            @JsonProperty("msg") String msg,
            @JsonProperty("args") List<Object> args,
            @JsonProperty("stacktrace") String stacktrace) {
        this.code = code;
        this.msg = msg;
        this.args = args;
        this.stacktrace = stacktrace;
    }

    /**
     * Reads a row in the order code, msg, args, stacktrace.
     */
    @SuppressWarnings("unchecked")
    public ApiError(List<Object> values) {
        this((String) values.get(0), (String) values.get(1), (List<Object>) values.get(2), (String) values.get(3));
    }

    /**
     * The code is the exception's class name; null args give none.
     */
    public ApiError(Throwable error, List<Object> args) {
        this(error.getClass().getSimpleName(), error.getMessage(),
                args == null ? Collections.emptyList() : args, stackTraceOf(error));
    }

    private static String stackTraceOf(Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApiError)) {
            return false;
        }
        ApiError error = (ApiError) o;
        return Objects.equals(code, error.code) && Objects.equals(msg, error.msg)
                && Objects.equals(args, error.args) && Objects.equals(stacktrace, error.stacktrace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, msg, args, stacktrace);
    }

    @Override
    public String toString() {
        return "ApiError{code=" + code + ", msg=" + msg + ", args=" + args + '}';
    }
}
