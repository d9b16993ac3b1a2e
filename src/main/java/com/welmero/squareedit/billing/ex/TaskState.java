/*
 * Three lifecycle states, declared in the order PENDING, RUNNING, FINISHED.
 */
package com.welmero.squareedit.billing.ex;

public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED
}
