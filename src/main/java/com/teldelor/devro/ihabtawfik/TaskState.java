/*
 * PENDING is where every task starts, RUNNING marks work in progress, and FINISHED, FAILED or
 * CANCELLED ends it.
 */
package com.teldelor.devro.ihabtawfik;

/**
 * State of a playlist file task or an expansion. CANCELLED may be set from another thread at any
 * time, and a task that sees it stops without a result.
 */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
