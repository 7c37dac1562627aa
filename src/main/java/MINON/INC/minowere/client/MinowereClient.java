/*
 * Registers a key binding defaulting to M and, at the end of every client tick, opens a new
 * ChildManagerScreen for each press queued since the previous tick.
 */
package MINON.INC.minowere.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class MinowereClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // M opens the manager screen.
        class_304 openManager = KeyBindingHelper.registerKeyBinding(new class_304("key.minowere.open_manager",
                class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, class_304.class_11900.field_62556));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains all queued presses; each one opens a fresh screen, so only the last
            // remains shown.
            while (openManager.method_1436()) {
                client.method_1507(new ChildManagerScreen());
            }
        });
    }
}
