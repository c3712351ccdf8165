/*
 * Wraps a Future so callers can cancel it or check whether it is done, and done includes having
 * been cancelled.
 */
package com.obmelio.core.network;

import java.util.concurrent.Future;

public class FutureTaskCanceller {

    private final Future futureTask;

    public FutureTaskCanceller(Future futureTask) {
        this.futureTask = futureTask;
    }

    public void cancel(boolean interrupt) {
        futureTask.cancel(interrupt);
    }

    public boolean isFinished() {
        return futureTask.isDone();
    }
}
