// Stand-in for Minecraft's DrawContext (class_332): instead of drawing, it prints each string with its
// position and colour, each fill, each item icon and each widget as a line of text.
package net.minecraft;

import java.io.PrintStream;

public class class_332 {
    private final PrintStream out;

    public class_332(PrintStream out) { this.out = out; }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        out.printf("text \"%s\" centred on %d,%d #%08X%n", text, centerX, y, color);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        out.printf("text \"%s\" at %d,%d #%08X%n", text, x, y, color);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        out.printf("fill %d,%d to %d,%d #%08X%n", x1, y1, x2, y2, color);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        out.printf("item %s at %d,%d%n", stack.item.name, x, y);
    }

    void widget(int x, int y, int width, int height, String label, boolean active) {
        out.printf("widget %d,%d %dx%d \"%s\" %s%n", x, y, width, height, label, active ? "active" : "inactive");
    }
}
