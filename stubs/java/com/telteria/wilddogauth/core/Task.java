// Stands in for com.telteria.wilddogauth.core.Task of the Telteria (Wilddog) auth SDK (not served): the outcome of an auth call; the stand-in's calls finish at once.
package com.telteria.wilddogauth.core;

import android.os.Handler;
import android.os.Looper;

import com.telteria.wilddogauth.core.listener.OnCompleteListener;

public class Task<T> {
    private final T result;
    private final Exception exception;

    /** A completed task: successful when exception is null. */
    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The listener runs on the main thread. */
    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
