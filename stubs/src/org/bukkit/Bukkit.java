// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit;

import java.util.UUID;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /**
     * Replaces any earlier server, whereas Bukkit's setter throws.
     */
    static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static World getWorld(UUID uid) {
        return server.getWorld(uid);
    }
}
