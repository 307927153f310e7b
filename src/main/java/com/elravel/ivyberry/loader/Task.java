/*
 * Runnable that runs doWork once and hands any Exception it throws to the optional ErrorListener
 * instead of letting it propagate.
 */
package com.elravel.ivyberry.loader;

import java.io.IOException;

public abstract class Task
        implements Runnable {
    private final ErrorListener listener;

    public Task(ErrorListener listener) {
        this.listener = listener;
    }

    public void run() {
        try {
            doWork();
        } catch (Exception e) {
            if (listener != null)
                listener.onError(e);
        }
    }

    public abstract void doWork() throws IOException;
}
