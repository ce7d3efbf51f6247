// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class LifecycleEventManager {

    private final List<Consumer<ReloadableRegistrarEvent>> commandHandlers = new ArrayList<>();

    public void registerEventHandler(LifecycleEvents type, Consumer<ReloadableRegistrarEvent> handler) {
        // Ignores the type, whereas Paper runs each handler only for its own event type.
        commandHandlers.add(handler);
    }

    /** 替身宿主用：触发 COMMANDS 事件 */
    public void fireCommands(ReloadableRegistrarEvent event) {
        commandHandlers.forEach(handler -> handler.accept(event));
    }
}
