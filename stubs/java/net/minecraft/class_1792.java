// Stand-in for Minecraft's Item (class_1792): only a name to print.
package net.minecraft;

public class class_1792 {
    final String name;

    public class_1792(String name) { this.name = name; }
}
