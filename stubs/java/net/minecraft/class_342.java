// Stand-in for Minecraft's TextFieldWidget (class_342): typed characters up to a maximum length, and
// Backspace. It shows its text in place of its message.
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }

    public String method_1882() { return text; }

    public void method_1852(String text) { this.text = text; }

    /**
     * Needs no focus and filters no character, unlike the game's text field.
     */
    public boolean method_25400(class_11905 input) {
        if (text.length() >= maxLength) return false;
        text += Character.toString(input.codepoint());
        return true;
    }

    public boolean method_25404(class_11908 input) {
        // 259 is GLFW's Backspace.
        if (input.key() != 259) return false;
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    String label() { return text; }
}
