package com.vmware.h4.jobengine;

import java.util.UUID;

/**
 * Stand-in for the job engine's task, which is not available here: the state enum and the members
 * that the task client reads.
 */
public class Task<R> {
    public enum State { QUEUED, RUNNING, SUCCEEDED, FAILED }

    public final UUID id;
    public final State state;
    public final int progress;
    public final R result;

    public Task(UUID id, State state, int progress, R result) {
        this.id = id;
        this.state = state;
        this.progress = progress;
        this.result = result;
    }

    public boolean isFailed() {
        return state == State.FAILED;
    }
}
