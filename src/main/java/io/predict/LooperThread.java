package io.predict;

import android.os.HandlerThread;
import android.os.Looper;

public class LooperThread extends HandlerThread {

    public LooperThread(String name) {
        super(name);
    }

    /**
     * Starts the thread; getLooper blocks until the looper exists, and calling this twice throws
     * because start may run only once.
     */
    public Looper getLooperBlocking() {
        start();
        // getLooper() waits until the thread's looper is ready
        return getLooper();
    }

}
