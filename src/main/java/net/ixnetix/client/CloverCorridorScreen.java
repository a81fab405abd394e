/*
 * Lets the player edit a destination, prefilled from a server-sent state payload, and pick one of
 * two placement modes. Saving parses and range-checks the three fields. Only valid values are sent
 * to the server as a coordinates payload, after which the screen closes. Invalid input leaves the
 * screen open and shows a message.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverCorridorCoordinatesPayload;
import net.ixnetix.network.CloverCorridorStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverCorridorScreen extends Screen {
    private final CloverCorridorStatePayload mark;
    private EditBox x, y, z;
    private String error = "";
    /**
     * False means the nearest-safe-spot mode and true the highest-exposed-surface mode; it is sent
     * alongside the coordinates.
     */
    private boolean highest;

    public CloverCorridorScreen(CloverCorridorStatePayload mark) {
        super(Component.literal("Shadow Corridor"));
        this.mark = mark;
    }

    @Override
    protected void init() {
        // The 300-wide panel is centred; the three 96-wide fields sit at offsets 0, 102 and 204,
        // leaving 6-pixel gaps.
        int left = width / 2 - 150;
        int top = height / 2 - 75;
        x = field(left, top + 46, mark.x());
        y = field(left + 102, top + 46, mark.y());
        z = field(left + 204, top + 46, mark.z());
        // Each click flips the mode and relabels the button; the initial label matches highest
        // being false.
        addRenderableWidget(Button.builder(Component.literal("Nearest safe spot (20 blocks)"), button -> {
            this.highest = !this.highest;
            button.setMessage(Component.literal(this.highest ? "Highest exposed surface" : "Nearest safe spot (20 blocks)"));
        }).bounds(left, top + 74, 300, 20).build());
        // Save (195) plus a 10-pixel gap plus Done (95) spans the full 300 width.
        addRenderableWidget(Button.builder(Component.literal("Save coordinates"), button -> save()).bounds(left, top + 100, 195, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(left + 205, top + 100, 95, 20).build());
    }

    private EditBox field(int x, int y, double value) {
        EditBox box = new EditBox(font, x, y, 96, 20, Component.literal("Coordinate"));
        box.setMaxLength(18);
        // Double.toString may produce scientific notation such as 1.0E7, which parseDouble accepts
        // back.
        box.setValue(Double.toString(value));
        addRenderableWidget(box);
        return box;
    }

    private void save() {
        try {
            // Any unparsable field throws and jumps to the catch, so nothing is sent.
            double px = Double.parseDouble(x.getValue());
            double py = Double.parseDouble(y.getValue());
            double pz = Double.parseDouble(z.getValue());
            ClientLevel level = Minecraft.getInstance().level;
            // isFinite rejects the NaN and Infinity strings that parseDouble accepts; Y must lie
            // between one above the minimum build height and three below the maximum, e.g. -63 to
            // 317 for heights -64 and 320.
            if (level == null || !Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz)
                || Math.abs(px) > 29_999_984 || Math.abs(pz) > 29_999_984
                || py < level.getMinBuildHeight() + 1 || py > level.getMaxBuildHeight() - 3) {
                error = "Coordinates are outside the world.";
                return;
            }
            PacketDistributor.sendToServer(new CloverCorridorCoordinatesPayload(px, py, pz, highest));
            onClose();
        } catch (NumberFormatException ex) {
            error = "Enter valid X, Y and Z numbers.";
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Draws the dimming fill, then the panel, then the widgets, then the labels on top.
        graphics.fill(0, 0, width, height, 0xA0080611);
        int left = width / 2 - 150;
        int top = height / 2 - 75;
        graphics.fill(left - 14, top - 16, left + 314, top + 140, 0xEE171221);
        super.render(graphics, mouseX, mouseY, partial);
        graphics.drawString(font, "SHADOW CORRIDOR", left, top, 0xD8BBFF);
        graphics.drawString(font, "Current position marked. Edit destination below.", left, top + 17,
            0xCCCCDD);
        graphics.drawString(font, "X", left, top + 33, 0xBBBBDD);
        graphics.drawString(font, "Y (feet)", left + 102, top + 33, 0xBBBBDD);
        graphics.drawString(font, "Z", left + 204, top + 33, 0xBBBBDD);
        graphics.drawString(font, error, left, top + 126, 0xFF7777);
    }

    /**
     * Left empty because render draws its own dimming.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
