// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.event;

/** 事件基类；替身中所有事件均可取消 */
public abstract class Event {

    /**
     * Bukkit's Event has no cancel flag of its own; only events implementing Cancellable carry
     * one.
     */
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
