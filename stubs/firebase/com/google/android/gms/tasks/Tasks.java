/* Stand-in for the push host's task helper: await gives a task's result, off the main thread. */
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Must not be called on the main application thread");
        return task.result;
    }
}
