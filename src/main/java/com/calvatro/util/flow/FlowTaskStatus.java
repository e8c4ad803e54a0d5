/*
 * Task status with an integer code; of maps a code back to its constant and returns null for an
 * unknown code such as 5.
 */
package com.calvatro.util.flow;

public enum FlowTaskStatus {
    SLOW(0),
    RUNNABLE(1),
    END(2),
    STOP(3);

    private int status;

    FlowTaskStatus(int status) {
        this.status = status;
    }

    public int get() {
        return status;
    }

    public static FlowTaskStatus of(int status) {
        for (FlowTaskStatus item : FlowTaskStatus.values()) {
            if (item.get() == status) {
                return item;
            }
        }
        return null;
    }

}
