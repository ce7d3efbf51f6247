// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package io.papermc.paper.threadedregions.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * 区域调度器：任务排队，在宿主主线程的下一刻执行。
 */
public final class RegionScheduler {

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Ignores plugin and location; the task waits for tick instead of a region thread.
     */
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask();
        tasks.add(() -> task.accept(scheduled));
        return scheduled;
    }

    /** 替身宿主用：在主线程上执行排队的任务 */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
