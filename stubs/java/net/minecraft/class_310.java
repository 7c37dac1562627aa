// Stand-in for Minecraft's client (class_310): no window, world or sound. It plays a player's inputs, one
// line each; after each line come one client tick and one frame, which the stand-in DrawContext prints as text.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    final class_327 textRenderer = new class_327();
    private final class_320 session;
    private final PrintStream out;
    public class_437 screen;
    private int frame;

    public class_310(String username, PrintStream out) {
        this.session = new class_320(username);
        this.out = out;
    }

    public class_320 method_1548() { return session; }

    /**
     * Unlike the game, the old screen gets no removal call and the size is fixed.
     */
    public void method_1507(class_437 screen) {
        this.screen = screen;
        // 427 x 240 is an 854 x 480 window at GUI scale 2.
        if (screen != null) screen.open(this, 427, 240);
    }

    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) step(line);
    }

    /** One input line: "key <GLFW code>", "type <text>", "click <x> <y>" or nothing; then a tick and a frame. */
    public void step(String line) {
        String[] words = line.trim().split("\\s+");
        if (line.startsWith("type ")) {
            if (screen != null) line.substring(5).codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
        } else if (words[0].equals("key")) {
            int key = Integer.parseInt(words[1]);
            if (screen != null) {
                screen.method_25404(new class_11908(key, 0, 0));
            } else {
                for (class_304 binding : class_304.registered) if (binding.code == key) binding.press();
            }
        } else if (words[0].equals("click")) {
            int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]);
            if (screen != null) {
                for (class_339 widget : screen.widgets) {
                    if (widget.field_22763 && widget.contains(x, y)) {
                        widget.press();
                        break;
                    }
                }
            }
        } else if (!words[0].isEmpty()) {
            out.println("unknown input: " + line);
        }
        if (screen != null) screen.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        out.println("--- frame " + ++frame + (screen == null ? " (no screen)" : "") + " ---");
        if (screen != null) screen.method_25394(new class_332(out), 0, 0, 0f);
    }
}
