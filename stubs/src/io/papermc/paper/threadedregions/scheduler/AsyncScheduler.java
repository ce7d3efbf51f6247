// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * 异步调度器：任务在另一个线程上按提交顺序执行。
 */
public final class AsyncScheduler {

    /**
     * One thread runs tasks strictly in order, whereas Paper's pool may run them concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "async-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask();
        executor.execute(() -> task.accept(scheduled));
        return scheduled;
    }

    /** 替身宿主用：等待此前提交的任务全部完成 */
    public void awaitIdle() {
        try {
            executor.submit(() -> { }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
