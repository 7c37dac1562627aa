// Stand-in for Minecraft's Items (class_1802): the items the project draws, each named by its field.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8687 = new class_1792("field_8687");
    public static final class_1792 field_8081 = new class_1792("field_8081");
    public static final class_1792 field_8557 = new class_1792("field_8557");
    public static final class_1792 field_8077 = new class_1792("field_8077");
}
