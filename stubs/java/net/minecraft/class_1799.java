// Stand-in for Minecraft's ItemStack (class_1799): one of an item.
package net.minecraft;

public final class class_1799 {
    final class_1792 item;

    public class_1799(class_1792 item) { this.item = item; }
}
