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
        } catch (Exception e1) {
            if (listener != null)
                listener.onError(e1);
        }
    }

    public abstract void doWork() throws IOException;
}
