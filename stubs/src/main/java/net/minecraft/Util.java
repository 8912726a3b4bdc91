// Stand-in for Minecraft's Util: the background executor, on daemon threads.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * Unbounded, with one shared thread name, while the game's pool is bounded by processor count.
     */
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }
}
