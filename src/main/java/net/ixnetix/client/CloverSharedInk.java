/*
 * Keeps a client-side table of entities marked with shared ink, each mark holding an owner UUID
 * and the game tick at which it ends. receive fills and clears the table, and the tick and logout
 * handlers prune it. Renderers read it through ink, drawConstruct and drawModel, and through
 * groups, selected and select. These run a render callback in two passes: first with drawing false
 * for unmarked entities, then, only if a marked one was seen, with drawing true for marked ones.
 * hud separately draws a shared anti-magic charge readout.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.network.CloverSharedCast;
import net.ixnetix.network.CloverSharedInkState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSharedInk {
    /**
     * An entity's mark: the UUID of the entity that owns it and the absolute game tick at which it
     * lapses.
     */
    private record Mark(UUID owner, long end) {
    }

    private static final Map<UUID, Mark> marks = new HashMap<>();
    /**
     * True while inked geometry is being drawn, either inside drawModel or during the second pass
     * of groups; select compares against it to pick the pass an entity belongs to.
     */
    private static boolean drawing;
    /**
     * Set by select(true) during a grouping pass so groups knows a second, inked pass is needed.
     */
    private static boolean requested;
    /**
     * True only inside groups; while false, selected returns the whole iterable unfiltered.
     */
    private static boolean grouping;
    private static boolean spawningParticles;

    /**
     * A non-positive tick count removes the id's own mark and every mark owned by that id.
     * Otherwise the mark is replaced by one ending that many ticks from now, e.g. 100 ticks at
     * game time 5000 ends at 5100. Updates that arrive with no level loaded are dropped.
     */
    public static void receive(CloverSharedInkState state) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null)
            return;
        if (state.ticks() <= 0) {
            marks.remove(state.id());
            marks.values().removeIf(mark -> mark.owner.equals(state.id()));
        } else
            marks.put(state.id(), new Mark(state.owner(), level.getGameTime() + state.ticks()));
    }

    public static boolean spawningParticles() {
        return spawningParticles || drawing;
    }

    public static void spawnParticles(Runnable action) {
        // The earlier flag is restored in finally, so nested calls and exceptions leave it as it
        // was.
        boolean previous = spawningParticles;
        spawningParticles = true;
        try {
            action.run();
        } finally {
            spawningParticles = previous;
        }
    }

    /**
     * An entity is drawn inked only if its mark is owned by another entity and ink says that mark
     * is still live; a self-owned mark takes the plain path here.
     */
    public static void drawConstruct(Entity entity, MultiBufferSource source, Runnable draw) {
        Mark mark = marks.get(entity.getUUID());
        drawModel(mark != null && !entity.getUUID().equals(mark.owner) && ink(entity.getUUID()), source, draw);
    }

    public static void drawModel(boolean inked, MultiBufferSource source, Runnable draw) {
        // The pending batch is ended before and after the draw so inked geometry is flushed apart
        // from what surrounds it. A draw already inside an inked pass, or a source that is not a
        // BufferSource, just runs directly.
        if (inked && !drawing && source instanceof MultiBufferSource.BufferSource batch) {
            batch.endBatch();
            boolean previous = drawing;
            drawing = true;
            try {
                draw.run();
                batch.endBatch();
            } finally {
                drawing = previous;
            }
        } else
            draw.run();
    }

    public static boolean active() {
        return drawing;
    }

    /**
     * A mark counts until its end tick. A self-owned mark needs nothing more, while a mark owned
     * by another entity also needs that owner to have no mark or an unexpired one. At tick 200, a
     * mark ending at 300 whose owner's mark ended at 150 gives false.
     */
    public static boolean ink(UUID id) {
        Mark m = marks.get(id);
        ClientLevel level = Minecraft.getInstance().level;
        if (m == null || level == null || level.getGameTime() >= m.end)
            return false;
        if (id.equals(m.owner))
            return true;
        Mark owner = marks.get(m.owner);
        return owner == null || owner.end > level.getGameTime();
    }

    /**
     * Outside a grouping pass, or with no marks, the original iterable is returned without
     * copying; otherwise only values passing the predicate are copied into a new list.
     */
    static <T> Iterable<T> selected(Iterable<T> group, Predicate<T> inPass) {
        if (!grouping || marks.isEmpty())
            return group;
        ArrayList<T> selected = new ArrayList<>();
        for (T value : group)
            if (inPass.test(value))
                selected.add(value);
        return selected;
    }

    static boolean select(UUID id) {
        return select(ink(id));
    }

    /**
     * True when an entity's inked state matches the current pass: unmarked entities in the first
     * pass, marked ones in the second. Meeting a marked entity records that a second pass is
     * needed.
     */
    static boolean select(boolean black) {
        if (black)
            requested = true;
        return drawing == black;
    }

    /**
     * The numeric id is resolved through the current level. A missing level or entity becomes a
     * null UUID, which finds no mark and so selects into the first pass.
     */
    static boolean select(int id) {
        ClientLevel level = Minecraft.getInstance().level;
        return select(level == null ? null : level.getEntity(id));
    }

    static boolean select(Entity actor) {
        return select(actor == null ? null : actor.getUUID());
    }

    /**
     * With no marks the callback runs once, unchanged. Otherwise it runs with drawing false, then
     * again with drawing true only if a select call flagged a marked entity. All three flags are
     * restored afterwards so groups can nest.
     */
    static void groups(Runnable render) {
        if (marks.isEmpty()) {
            render.run();
            return;
        }
        boolean oldRequest = requested;
        boolean oldDraw = drawing;
        boolean oldGrouping = grouping;
        try {
            grouping = true;
            requested = false;
            drawing = false;
            render.run();
            if (requested) {
                drawing = true;
                render.run();
            }
        } finally {
            drawing = oldDraw;
            requested = oldRequest;
            grouping = oldGrouping;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded the table is emptied, since end ticks follow a level's game clock.
        if (level == null) {
            marks.clear();
            return;
        }
        // Expired marks are swept once every 20 game ticks; between sweeps, ink already treats
        // them as absent by checking the end tick.
        if (level.getGameTime() % 20L == 0L) {
            marks.values().removeIf(m -> m.end <= level.getGameTime());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        marks.clear();
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn unless the player exists, the GUI is shown and CloverSharedCast reports
        // a charge count of zero or more.
        if (mc.player == null || mc.options.hideGui)
            return;
        int charges = CloverSharedCast.charges(mc.player);
        if (charges < 0)
            return;
        MobEffectInstance effect = mc.player.getEffect(IxnetixModMobEffects.ANTI_MAGIC);
        // Rounds ticks up to whole seconds: 41 ticks gives 3 and 40 gives 2.
        int sec = (effect.getDuration() + 19) / 20;
        GuiGraphics gui = e.getGuiGraphics();
        String label = String.format(Locale.ROOT, "Shared Anti-Magic  %d/2   %d:%02d",
                charges, sec / 60, sec % 60);
        // The extra 30 pixels leave room after the text for the two charge diamonds at the right
        // end.
        int width = mc.font.width(label) + 30;
        int x = (gui.guiWidth() - width) / 2;
        int y = 19;
        gui.fill(x - 4, y - 3, x + width + 3, y + 10, 0xb0101010);
        gui.drawString(mc.font, label, x, y, 0xffededed);
        // Each diamond is seven rows tall, with half-width w running 0,1,2,3,2,1,0. A grey row
        // spans 2w+1 pixels, and where w is positive an inner row of 2w-1 pixels is light for a
        // held charge and dark for a spent one.
        for (int i = 0; i < 2; i++) {
            int cx = x + width - 18 + i * 11;
            int centerY = y + 3;
            for (int dy = -3; dy <= 3; dy++) {
                int w = 3 - Math.abs(dy);
                gui.fill(cx - w, centerY + dy, cx + w + 1, centerY + dy + 1, 0xffb2b2b2);
                if (w > 0)
                    gui.fill(cx - w + 1, centerY + dy, cx + w, centerY + dy + 1, i < charges ? 0xfff1f1f1 : 0xff161616);
            }
        }
    }
}
