// Stand-in for Minecraft's Screen (class_437): its widgets, keys (Escape closes it) and a render that
// draws its widgets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    final List<class_339> widgets = new ArrayList<>();
    private class_310 client;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** The client's part of showing a screen: size it, then build it. */
    void open(class_310 client, int width, int height) {
        this.client = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.textRenderer;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25393() {
    }

    /**
     * Keys reach no widget here; the game's screen passes them to the focused one.
     */
    public boolean method_25404(class_11908 input) {
        // 256 is GLFW's Escape.
        if (input.key() != 256) return false;
        method_25419();
        return true;
    }

    public boolean method_25400(class_11905 input) { return false; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : widgets) widget.render(context);
    }

    public void method_25419() { client.method_1507(null); }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void method_37067() { widgets.clear(); }
}
