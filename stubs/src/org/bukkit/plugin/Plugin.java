// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.plugin;

import java.util.logging.Logger;

/**
 * An abstract class in this stub, unlike Bukkit, where Plugin is an interface.
 */
public abstract class Plugin {

    public abstract boolean isEnabled();

    /** 启用时调用 onEnable，停用时调用 onDisable */
    public abstract void setEnabled(boolean enabled);

    public abstract Logger getLogger();
}
