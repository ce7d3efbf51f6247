// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.command.brigadier.Commands;

/**
 * Fixed to Commands and lacks Paper's cause().
 */
public final class ReloadableRegistrarEvent {

    private final Commands registrar;

    public ReloadableRegistrarEvent(Commands registrar) {
        this.registrar = registrar;
    }

    public Commands registrar() { return registrar; }
}
