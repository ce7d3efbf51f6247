// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package io.papermc.paper.plugin.lifecycle.event.types;

public enum LifecycleEvents {
    COMMANDS
}
