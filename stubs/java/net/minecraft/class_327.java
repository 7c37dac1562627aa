// Stand-in for Minecraft's TextRenderer (class_327): the stand-in DrawContext prints text, so it measures nothing.
package net.minecraft;

public class class_327 {
}
