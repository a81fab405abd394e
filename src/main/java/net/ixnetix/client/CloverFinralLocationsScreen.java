/*
 * Lets the player manage saved destinations sent by the server, on two pages of five rows. Every
 * button sends an Action payload made of a numeric code, a slot and a text value, and the screen
 * never edits the list itself. open() builds a fresh screen from each new payload and keeps the
 * current page. One name box feeds both the save and rename actions.
 */
package net.ixnetix.client;

import net.ixnetix.network.CloverFinralLocations;
import net.ixnetix.network.CloverFinralLocationsPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverFinralLocationsScreen extends Screen {
    /**
     * Server snapshot; rebuilt widgets read it again, but only a new screen replaces it.
     */
    private final CloverFinralLocationsPayload state;
    private EditBox name;
    private int page;

    public CloverFinralLocationsScreen(CloverFinralLocationsPayload state) {
        super(Component.literal("Fallen Angel Destinations"));
        this.state = state;
    }

    public static void open(CloverFinralLocationsPayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Carrying the old page over keeps the player on the second page when an update arrives
        // while they are viewing it.
        int page = client.screen instanceof CloverFinralLocationsScreen old ? old.page : 0;
        CloverFinralLocationsScreen screen = new CloverFinralLocationsScreen(payload);
        screen.page = page;
        client.setScreen(screen);
    }

    /**
     * Codes used here: 0 saves, 1 selects, 2 deletes and 3 renames; code 1 with slot -1 picks the
     * aimed ground instead of a saved entry.
     */
    private void send(int action, int slot, String value) {
        PacketDistributor.sendToServer(new CloverFinralLocationsPayload.Action(action, slot, value));
    }

    @Override
    protected void init() {
        // Centres a 360-wide panel whose top sits 118 above centre, the same height as the title
        // drawn in render.
        int panelX = width / 2 - 180;
        int panelY = height / 2 - 118;
        name = new EditBox(font, panelX, panelY + 23, 230, 20, Component.literal("Destination name"));
        name.setMaxLength(32);
        name.setHint(Component.literal("Name for this location"));
        addRenderableWidget(name);
        addRenderableWidget(Button.builder(Component.literal("Save here (" + state.locations().size() + "/10)"),
            button -> send(0, -1, name.getValue())).bounds(panelX + 235, panelY + 23, 125, 20).build());
        addRenderableWidget(Button.builder(Component.literal(
                state.selected() == -1 ? "> Aim at ground" : "Use aimed ground"),
            button -> send(1, -1, "")).bounds(panelX, panelY + 48, 360, 20).build());
        for (int row = 0; row < 5; row++) {
            // Page 1, row 2 gives slot 7; the loop stops at the first slot past the list, so a
            // short page shows fewer rows.
            int slot = page * 5 + row;
            if (slot >= state.locations().size()) {
                break;
            }
            CloverFinralLocations.Location location = state.locations().get(slot);
            int y = panelY + 73 + row * 25;
            Button select = addRenderableWidget(Button.builder(Component.literal((state.selected() == slot
                    ? "> " : "") + location.name()), button -> send(1, slot, "")).bounds(panelX, y, 220, 20).build());
            select.setTooltip(Tooltip.create(Component.literal(
                location.dimension() + " | " + location.feet().toString())));
            // Rename sends whatever is in the shared name box when the button is clicked.
            addRenderableWidget(Button.builder(Component.literal("Rename"),
                button -> send(3, slot, name.getValue())).bounds(panelX + 225, y, 70, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Delete"), button -> minecraft.setScreen(
                    new ConfirmScreen(confirm -> {
                        if (confirm) {
                            send(2, slot, "");
                        }
                        minecraft.setScreen(this);
                    }, Component.literal("Delete " + location.name() + "?"),
                        Component.literal("You must revisit it to save it again."))))
                .bounds(panelX + 300, y, 60, 20).build());
        }
        // There are only two pages, so page flips between 0 and 1, and rebuildWidgets reruns init
        // to lay out the other rows.
        addRenderableWidget(Button.builder(Component.literal(page == 0 ? "Next 5" : "Previous 5"), button -> {
            page = 1 - page;
            rebuildWidgets();
        }).bounds(panelX, panelY + 205, 170, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
            .bounds(panelX + 190, panelY + 205, 170, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xB0101620);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 118, 0xDDEEFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Screen.render calls renderBackground, so leaving it empty keeps it from painting over the
     * fill and title drawn first.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Keeps the game running in single player while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
