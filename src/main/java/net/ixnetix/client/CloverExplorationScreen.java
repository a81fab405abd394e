/*
 * Client screen that lists the explored markers from the last payload the server sent, with
 * sorting, paging and per-marker buttons that send actions back to the server. The payload is kept
 * in static state shared by every instance. update stores each new payload and rebuilds the open
 * screen only when the payload differs, and logging out clears it. init rebuilds all widgets from
 * that state, so a sort toggle, a page step or a new payload all go through rebuildWidgets.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.Comparator;

import net.ixnetix.network.CloverExploration;
import net.ixnetix.network.CloverExplorationPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverExplorationScreen extends Screen {
    /**
     * Last received payload; null before the first update and after logout, in which case init
     * adds no widgets at all.
     */
    public static CloverExplorationPayload state;
    public static boolean scaleConfirmedThisSession;
    private final Screen parent;
    private int page;
    private boolean distance = true;

    public CloverExplorationScreen(Screen parent) {
        super(Component.literal("Visited locations"));
        this.parent = parent;
    }

    public static void update(CloverExplorationPayload payload) {
        // A null state never equals a payload, so the first payload always counts as a change.
        boolean changed = !payload.equals(state);
        state = payload;
        Minecraft mc = Minecraft.getInstance();
        if (changed && mc.screen instanceof CloverExplorationScreen screen) {
            screen.rebuildWidgets();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        state = null;
        scaleConfirmedThisSession = false;
    }

    public static void send(int action, String id) {
        PacketDistributor.sendToServer(new CloverExplorationPayload.Action(action, id));
    }

    /**
     * True only while a payload exists, its setup flag is set and the scale has not been confirmed
     * this session.
     */
    public static boolean needsSetup() {
        return !scaleConfirmedThisSession && state != null && state.setup();
    }

    @Override
    protected void init() {
        // Centres a 350-pixel-wide layout; the widest row ends at x + 350.
        int x = width / 2 - 175;
        int y = Math.max(28, height / 2 - 100);
        if (state == null) {
            return;
        }
        String[] filters = {"All markers", "Towers only", "Exams only", "Hide all markers"};
        // floorMod keeps the label index in 0..3, so a filter of -1 shows "Hide all markers" and 5
        // shows "Towers only". The label changes only when the server sends a new payload.
        addRenderableWidget(Button.builder(Component.literal(filters[Math.floorMod(state.filter(), 4)]), button -> send(4, "")).bounds(x, y, 170, 20).build());
        addRenderableWidget(Button.builder(Component.literal(distance ? "Sort: nearest" : "Sort: name"), button -> {
            distance = !distance;
            page = 0;
            rebuildWidgets();
        }).bounds(x + 180, y, 170, 20).build());
        // Markers flagged removed are skipped, and the result is copied into a mutable list so it
        // can be sorted.
        ArrayList<CloverExploration.Marker> rows = new ArrayList<>(state.markers().stream().filter(marker -> !marker.removed()).toList());
        LocalPlayer player = minecraft.player;
        if (distance && player != null) {
            // Distance is measured in the horizontal plane only; height is ignored.
            rows.sort(Comparator.comparingDouble(marker -> Math.hypot(marker.x() - player.getX(), marker.z() - player.getZ())));
        } else {
            // Ties on name are broken by id. This order is also used when there is no player.
            rows.sort(Comparator.comparing(CloverExploration.Marker::name).thenComparing(CloverExploration.Marker::id));
        }
        // Rows are 27 pixels apart, with 95 pixels reserved below the header, and the count is
        // kept between 1 and 5. With height 240, y is 28 and (240 - 28 - 95) / 27 gives 4 rows.
        int perPage = Math.max(1, Math.min(5, (height - y - 95) / 27));
        // Clamps the page, including one stepped past either end by the arrow buttons, to the
        // valid range. For example, 7 rows at 5 per page allow pages 0 and 1, and an empty list
        // gives page 0.
        page = Math.max(0, Math.min(page, (Math.max(1, rows.size()) - 1) / perPage));
        for (int i = 0; i < perPage && page * perPage + i < rows.size(); i++) {
            CloverExploration.Marker marker = rows.get(page * perPage + i);
            int yy = y + 29 + i * 27;
            addRenderableWidget(Button.builder(Component.literal(marker.name() + "  " + marker.x() + ", " + marker.z()), button -> {
                if (parent instanceof CloverGrimoireScreen) {
                    CloverKingdomMapPage.selectedMarker = marker.id();
                }
                onClose();
            }).bounds(x, yy, 235, 20).build());
            addRenderableWidget(Button.builder(Component.literal(marker.hidden() ? "Show" : "Hide"), button -> send(1, marker.id())).bounds(x + 239, yy, 52, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Remove"), button -> send(2, marker.id())).bounds(x + 295, yy, 55, 20).build());
        }
        // The footer sits below all perPage slots, so it stays in place on a short last page.
        int bottom = y + 29 + perPage * 27;
        addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(x, bottom, 30, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(x + 34, bottom, 30, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Restore removed"), button -> send(5, "")).bounds(x + 70, bottom, 160, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(x + 240, bottom, 110, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        super.render(g, mx, my, dt);
        g.drawCenteredString(font, title, width / 2, 12, 0xffebd49d);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing every screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
