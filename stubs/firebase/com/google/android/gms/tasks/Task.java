/* Stand-in for the push host's task: its result, settled when it is made. */
package com.google.android.gms.tasks;

public final class Task<T> {
    final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> done(T result) { return new Task<>(result); }
}
