/*
 * Shows one toggle button per cutting-rule bit plus a Done button, starting from the mask passed
 * in. Each click flips a bit, remembers the new mask locally and sends the whole mask to the
 * server at once.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverDemonSlasherFilterOpenClientHandler;
import net.ixnetix.network.CloverDemonSlasherFilterPayload;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverDemonSlasherFilterScreen extends Screen {
    private static final String[] NAMES = { "Players", "Squad Mates", "Hostile Mobs", "Peaceful Mobs", "Tamed Animals", "Spells", "Blocks" };
    /**
     * Paired by index with NAMES, each flag is a distinct bit. A mask of 5 shows Players and
     * Hostile Mobs as ON.
     */
    private static final int[] FLAGS = { 1, 2, 4, 8, 16, 32, 64 };
    private int mask;

    public CloverDemonSlasherFilterScreen(int mask) {
        super(Component.literal("Demon Slasher Cutting Rules"));
        this.mask = mask;
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the old buttons are removed before new ones are
        // added.
        clearWidgets();
        int left = width / 2 - 105;
        int top = height / 2 - 92;
        for (int index = 0; index < FLAGS.length; index++) {
            int i = index;
            addRenderableWidget(Button.builder(label(i), button -> {
                // XOR toggles just this bit, and the label is rebuilt from the new mask so the
                // text matches what was sent.
                mask ^= FLAGS[i];
                CloverDemonSlasherFilterOpenClientHandler.rememberMask(mask);
                button.setMessage(label(i));
                PacketDistributor.sendToServer(new CloverDemonSlasherFilterPayload(mask));
            }).bounds(left, top + index * 23, 210, 20).build());
        }
        // The seven toggles are 23 pixels apart, so the last one starts at top + 138, which leaves
        // room before Done at top + 166.
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(left, top + 166, 210, 20).build());
    }

    private Component label(int index) {
        boolean enabled = (mask & FLAGS[index]) != 0;
        return Component.literal(NAMES[index] + ": " + (enabled ? "ON" : "OFF"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 114, 0xFFF4D8A6);
        graphics.drawCenteredString(font, "Used by Demon Slasher and Infinite Slash Equinox", width / 2, height / 2 - 102, 0xFFB6BAC4);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
