// Stand-in for Minecraft's ClickableWidget (class_339): bounds, a message and whether it is active.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    final int x, y, width, height;
    final class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    void press() {
    }

    String label() { return message.toString(); }

    /**
     * Prints one text line rather than drawing, unlike Minecraft's widgets.
     */
    void render(class_332 context) {
        context.widget(x, y, width, height, label(), field_22763);
    }
}
