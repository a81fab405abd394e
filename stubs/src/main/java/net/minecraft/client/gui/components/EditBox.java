// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: value, cursor, maximum length, filter and responder are real. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private Component hint;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public int getCursorPosition() { return cursorPos; }
    public void setCursorPosition(int position) { cursorPos = Math.max(0, Math.min(position, value.length())); }
    /**
     * The select flag is ignored because this stub keeps no selection. The public class collapses
     * its selection to the cursor when the flag is false.
     */
    public void moveCursorToEnd(boolean select) { cursorPos = value.length(); }

    /** Puts the text in at the cursor, cut to the room left, if the filter allows the result. */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        String added = text.length() > room ? text.substring(0, room) : text;
        String next = value.substring(0, cursorPos) + added + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += added.length();
        onValueChange(value);
    }

    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    private boolean canConsumeInput() { return isVisible() && isFocused() && editable; }
    public boolean isVisible() { return visible; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> setCursorPosition(0);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(false);
            default -> {
                // This only moves the cursor to the end, where the public class selects all the
                // text. Copy, cut and paste keys are not handled here.
                if (keyCode == GLFW.GLFW_KEY_A && Screen.hasControlDown()) {
                    moveCursorToEnd(false);
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // This counts from the start of the value and ignores how far long text has scrolled in
        // the box, unlike the public class.
        setCursorPosition(font.plainSubstrByWidth(value, (int) mouseX - getX() - 4).length());
    }
}
