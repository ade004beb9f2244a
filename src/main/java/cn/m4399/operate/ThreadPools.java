/*
 * Holds the one executor that the SDK's background work is handed to. It is a cached pool, so it
 * starts threads as tasks arrive and reuses idle ones.
 */
package cn.m4399.operate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads that the SDK's background work runs on.
 */
public final class ThreadPools {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        // Atomic because the pool may ask for new threads from several threads at once; the names
        // run m4399-operate-1, -2 and so on.
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "m4399-operate-" + count.incrementAndGet());
            // Daemon threads do not keep the process's JVM running once the other threads end.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ExecutorService executor() {
        return EXECUTOR;
    }
}
