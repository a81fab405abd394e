/*
 * Shows an interactive wireframe map of a dungeon read from an NBT chart. The constructor loads
 * room boxes, path segments, the exit and floor spacing, and fits the view to the rooms' bounding
 * box, while the player and exit positions are shifted by the chart's offset into the boxes'
 * frame. Each frame, project turns 3D points into screen positions using the yaw, pitch, zoom and
 * pan that dragging and scrolling change, and render draws paths, rooms, the chosen route, the
 * exit and the player. A left click released without dragging selects the room with the nearest
 * projected centre, asks DungeonAtlasRoute for a route and, when one exists, sends
 * CloverAtlasRouteAward to the server. tick refreshes that route every 20 ticks and closes the
 * screen once the player leaves the dimension or the area.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.dungeon.CloverDungeon;
import net.ixnetix.dungeon.GravitoHideout;
import net.ixnetix.network.CloverAtlasRouteAward;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DungeonMapScreen extends Screen {
    /**
     * b holds a box as min x, y, z then max x, y, z; the constructor keeps only six-element
     * arrays, so indexes 0 to 5 are always present.
     */
    private record Room(String name, int kind, int[] b) {}

    private final List<Room> rooms = new ArrayList<>();
    /**
     * Each segment is x1, y1, z1, x2, y2, z2, with at most 4096 read from the chart.
     */
    private final List<int[]> paths = new ArrayList<>();
    /**
     * World position subtracted from the player and exit so they share the chart's coordinate
     * frame.
     */
    private final BlockPos offset;
    private final BlockPos exit;
    private final boolean partial;
    private final boolean gravito;
    /**
     * Floor heights are floorBase plus multiples of floorStep; a step of zero or less switches
     * floor filtering to a height band around the player.
     */
    private final int floorBase;
    private final int floorStep;
    private double yaw = 0.7;
    private double pitch = 0.65;
    private double zoom = 1.0;
    private double panX;
    private double panY;
    /**
     * Centre of the rooms' bounding box, the point that project rotates around.
     */
    private double cx;
    private double cy;
    private double cz;
    /**
     * Largest bounding-box extent, at least 80, used to scale the map to the panel; it stays 100
     * when the chart has no valid rooms.
     */
    private double span = 100;
    private boolean floorOnly;
    /**
     * Index into rooms of the clicked room, or -1 for none.
     */
    private int selected = -1;
    private int routeTicks;
    private List<Vec3> route = List.of();
    /**
     * Left-press position inside the map panel; dragged turns true once the pointer moves more
     * than 3 pixels from it, which makes the release a rotation instead of a room pick.
     */
    private double pressX;
    private double pressY;
    private boolean pressed;
    private boolean dragged;

    public static void open(CompoundTag chart) {
        Minecraft.getInstance().setScreen(new DungeonMapScreen(chart));
    }

    public DungeonMapScreen(CompoundTag chart) {
        super(Component.literal("Dungeon Atlas"));
        offset = BlockPos.of(chart.getLong("offset"));
        exit = BlockPos.of(chart.getLong("exit")).subtract(offset);
        partial = chart.getBoolean("partial");
        gravito = chart.getBoolean("gravito");
        floorBase = chart.getInt("floorBase");
        floorStep = chart.getInt("floorStep");
        ListTag list = chart.getList("pieces", Tag.TAG_COMPOUND);
        // Bounds start inverted so the first valid box sets them.
        double x0 = Double.MAX_VALUE;
        double y0 = x0;
        double z0 = x0;
        double x1 = -x0;
        double y1 = x1;
        double z1 = x1;
        // At most 512 pieces are read, and boxes that are not six ints are skipped before they can
        // affect the bounds.
        for (int i = 0; i < Math.min(512, list.size()); i++) {
            CompoundTag n = list.getCompound(i);
            int[] b = n.getIntArray("box");
            if (b.length != 6) continue;
            rooms.add(new Room(n.getString("name"), n.getInt("kind"), b));
            x0 = Math.min(x0, b[0]);
            y0 = Math.min(y0, b[1]);
            z0 = Math.min(z0, b[2]);
            x1 = Math.max(x1, b[3]);
            y1 = Math.max(y1, b[4]);
            z1 = Math.max(z1, b[5]);
        }
        if (!rooms.isEmpty()) {
            cx = (x0 + x1) * 0.5;
            cy = (y0 + y1) * 0.5;
            cz = (z0 + z1) * 0.5;
            // Example: boxes spanning 60 by 20 by 40 give span 80, because the floor of 80 stops
            // small maps from being drawn oversized.
            span = Math.max(80.0, Math.max(x1 - x0, Math.max(y1 - y0, z1 - z0)));
        }
        ListTag lines = chart.getList("lines", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < Math.min(lines.size(), 4096); i++) {
            int[] a = lines.getIntArray(i);
            if (a.length == 6) paths.add(a);
        }
    }

    @Override
    protected void init() {
        // Restores the initial angles, zoom and pan; floor filtering is left unchanged.
        addRenderableWidget(Button.builder(Component.literal("Reset view"), b -> {
            yaw = 0.7;
            pitch = 0.65;
            zoom = 1.0;
            panX = 0.0;
            panY = 0.0;
        }).bounds(width - 112, 12, 96, 20).build());
        // The label is rebuilt from floorOnly on every init, such as after a resize, so it stays
        // in step with the toggle.
        addRenderableWidget(Button.builder(Component.literal(floorOnly ? "Current floor" : "All floors"), b -> {
            floorOnly = !floorOnly;
            b.setMessage(Component.literal(floorOnly ? "Current floor" : "All floors"));
        }).bounds(width - 214, 12, 96, 20).build());
    }

    private Vec3 player() {
        return minecraft.player.position().subtract(offset.getX(), offset.getY(), offset.getZ());
    }

    /**
     * With a positive floorStep, the player's height is snapped down to its floor, and only rooms
     * whose bottom lies exactly at that height pass. Example: base 10, step 8 and player y 27.5
     * give floor(17.5/8)=2, so the deck is 26. Without a step, a room passes when its vertical
     * range comes within 6 blocks of the player.
     */
    private boolean roomOnFloor(int[] box, double playerY) {
        if (!floorOnly) return true;
        if (floorStep <= 0) return box[1] <= playerY + 6.0 && box[4] >= playerY - 6.0;
        int deck = floorBase + (int) Math.floor((playerY - floorBase) / floorStep) * floorStep;
        return box[1] == deck;
    }

    // Rotates around the vertical axis by yaw, then tilts by pitch and maps to screen space.
    private double[] project(double x, double y, double z) {
        // Coordinates are taken relative to the map centre so rotation and zoom keep it at the
        // middle of the screen.
        x -= cx;
        y -= cy;
        z -= cz;
        double xx = x * Math.cos(yaw) + z * Math.sin(yaw);
        double zz = -x * Math.sin(yaw) + z * Math.cos(yaw);
        // Fits span to 83 percent of the smaller panel dimension, after subtracting room for the
        // margins, then multiplies by zoom.
        double scale = Math.min(width - 48, height - 112) / span * 0.83 * zoom;
        // Screen y grows downward, so the tilted height is subtracted; the rotated depth zz only
        // enters the picture through the pitch tilt.
        return new double[] { width * 0.5 + panX + xx * scale, height * 0.5 + panY - (y * Math.cos(pitch) - zz * Math.sin(pitch)) * scale };
    }

    /**
     * Draws a one-pixel strip by moving the pose to the start, rotating by the segment's angle and
     * filling the rounded-up length; segments under 0.2 pixels are skipped.
     */
    private void line(GuiGraphics g, double[] a, double[] b, int color) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double len = Math.hypot(dx, dy);
        if (len < 0.2) return;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(a[0], a[1], 0);
        pose.mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        g.fill(0, 0, (int) Math.ceil(len), 1, color);
        pose.popPose();
    }

    private int color(int kind) {
        return switch (kind) {
            case 1 -> 0xFF51C9EA;
            case 2, 3, 4 -> 0xFF77A9C8;
            case 5 -> 0xFFDAB5FF;
            default -> 0xFF3E667E;
        };
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xF4091420);
        g.fill(12, 40, width - 12, height - 59, 0xFF0C2030);
        g.drawString(font, gravito ? "GRAVITO ATLAS" : "DUNGEON ATLAS", 18, 17, 0x9DEDF3, false);
        Vec3 p = player();
        g.enableScissor(14, 42, width - 14, height - 61);
        // Paths are filtered against the snapped floor plus one, or against the raw player height
        // when floors are unevenly spaced; in floor mode a path is hidden when its whole height
        // range is more than 6 blocks away.
        double routeY = floorStep > 0 ? floorBase + Math.floor((p.y - floorBase) / (double) floorStep) * floorStep + 1 : p.y;
        for (int[] path : paths) {
            if (floorOnly && (Math.min(path[1], path[4]) > routeY + 6.0 || Math.max(path[1], path[4]) < routeY - 6.0)) continue;
            line(g, project(path[0], path[1], path[2]), project(path[3], path[4], path[5]), 0xFF78D7CD);
        }
        String hovered = null;
        // The hovered room is the one whose projected centre is nearest the mouse within 18
        // pixels, while click picking uses 24.
        double nearest = 18.0;
        for (Room room : rooms) {
            int[] b = room.b;
            if (!roomOnFloor(b, p.y)) continue;
            boolean here = p.x >= b[0] && p.x <= b[3] && p.y >= b[1] && p.y <= b[4] && p.z >= b[2] && p.z <= b[5];
            // The selection colour wins over the colour for the room containing the player, which
            // in turn wins over the kind colour.
            int c = rooms.indexOf(room) == selected ? 0xFFFFE68A : here ? 0xFFE1FFFF : color(room.kind);
            double[][] v = new double[8][];
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i choose min or max for x, y and z, so the eight values of i
                // give the eight corners.
                v[i] = project(b[(i & 1) == 0 ? 0 : 3], b[(i & 2) == 0 ? 1 : 4], b[(i & 4) == 0 ? 2 : 5]);
            }
            // Connect each box corner to its neighbours along the three axes.
            for (int i = 0; i < 8; i++) for (int bit : new int[] { 1, 2, 4 }) if ((i & bit) == 0) line(g, v[i], v[i | bit], c);
            double[] center = project((b[0] + b[3]) * 0.5, (b[1] + b[4]) * 0.5, (b[2] + b[5]) * 0.5);
            double d = Math.hypot(mx - center[0], my - center[1]);
            if (d < nearest) {
                nearest = d;
                hovered = gravito ? room.name + " - click for route" : room.kind >= 2 ? "Room - click for route" : room.kind == 1 ? "Main hall - click for route" : "Passage - click for route";
            }
        }
        // Each route leg is drawn twice, the second copy 0.8 blocks higher, to thicken it.
        for (int i = 1; i < route.size(); i++) {
            Vec3 a = route.get(i - 1);
            Vec3 b = route.get(i);
            line(g, project(a.x, a.y, a.z), project(b.x, b.y, b.z), 0xFFFFE68A);
            line(g, project(a.x, a.y + 0.8, a.z), project(b.x, b.y + 0.8, b.z), 0xFFFFE68A);
        }
        double[] end = project(exit.getX(), exit.getY(), exit.getZ());
        g.fill((int) end[0] - 3, (int) end[1] - 3, (int) end[0] + 4, (int) end[1] + 4, 0xFF7BE79C);
        g.drawString(font, "Exit", (int) end[0] + 6, (int) end[1] - 4, 0xFF7BE79C, false);
        double[] at = project(p.x, p.y, p.z);
        g.fill((int) at[0] - 3, (int) at[1] - 3, (int) at[0] + 4, (int) at[1] + 4, 0xFFFFFFFF);
        g.drawString(font, "You", (int) at[0] + 6, (int) at[1] - 4, 0xFFFFFFFF, false);
        g.disableScissor();
        g.drawString(font, gravito ? "Cyan: entrance   Violet: Licht   Gold: route" : "Cyan: main hall   Blue: rooms   Gold: selected route", 18, height - 48, 0xB6DBE8, false);
        g.drawString(font, "Drag: rotate   Right-drag: pan   Scroll: zoom   Esc: close", 18, height - 33, 0x83A7B8, false);
        // The footer depends first on whether a room is selected and a route was found, then on
        // whether the chart is partial.
        g.drawString(font, selected >= 0 ? route.isEmpty() ? "No connected route recorded for this room" : "Route selected - click another room to change" : partial ? "Older layout: recorded rooms only" : "Click a room to show the route from your position", 18, height - 18, 0x92D5C5, false);
        // super draws the buttons after the map so they sit on top; the tooltip only shows while
        // the mouse is inside the map panel.
        super.render(g, mx, my, delta);
        if (hovered != null && my > 42 && my < height - 61) g.renderTooltip(font, Component.literal(hovered), mx, my);
    }

    @Override
    public void tick() {
        // Closes when the player or level is gone, or when the player is in a dimension other than
        // the one this chart belongs to.
        if (minecraft.player == null || minecraft.level == null || minecraft.level.dimension() != (gravito ? GravitoHideout.LEVEL : CloverDungeon.DIMENSION)) {
            onClose();
            return;
        }
        // routeTicks only counts while a room is selected, so the route follows the moving player
        // once every 20 ticks.
        if (selected >= 0 && ++routeTicks % 20 == 0) updateRoute();
        Vec3 p = player();
        // Leaving a 1000-block square around the chart offset also closes the map.
        if (Math.abs(p.x) > 1000 || Math.abs(p.z) > 1000) onClose();
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (Math.hypot(x - pressX, y - pressY) > 3) dragged = true;
        if (y > 40 && y < height - 59) {
            if (button == 0) {
                yaw += dx * 0.01;
                // Pitch stays within plus or minus 1.4 radians, while yaw turns freely.
                pitch = Math.clamp(pitch + dy * 0.01, -1.4, 1.4);
                return true;
            }
            if (button == 1) {
                panX += dx;
                panY += dy;
                return true;
            }
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Each scroll notch multiplies or divides zoom by 1.12, within 0.3 to 8.
        zoom = Math.clamp(zoom * Math.pow(1.12, vertical), 0.3, 8.0);
        return true;
    }

    private void updateRoute() {
        // Passes every room box, all paths, the player's chart-relative position and the selected
        // index; the result replaces route, and an empty list shows the no-route message.
        route = net.ixnetix.dungeon.DungeonAtlasRoute.find(rooms.stream().map(Room::b).toList(), paths, player(), selected);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Buttons get the click first; otherwise only a left click inside the map panel starts a
        // press.
        if (super.mouseClicked(x, y, button)) return true;
        if (button != 0 || y <= 40 || y >= height - 59) return false;
        pressX = x;
        pressY = y;
        pressed = true;
        dragged = false;
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && pressed) {
            pressed = false;
            if (!dragged) {
                // Picks the nearest projected centre within 24 pixels among rooms that pass the
                // floor filter; a click far from all of them sets selected back to -1.
                int found = -1;
                double nearest = 24.0;
                for (int i = 0; i < rooms.size(); i++) {
                    int[] b = rooms.get(i).b;
                    if (!roomOnFloor(b, player().y)) continue;
                    double[] c = project((b[0] + b[3]) * 0.5, (b[1] + b[4]) * 0.5, (b[2] + b[5]) * 0.5);
                    double d = Math.hypot(x - c[0], y - c[1]);
                    if (d < nearest) {
                        nearest = d;
                        found = i;
                    }
                }
                selected = found;
                updateRoute();
                // The award packet carries the selected index and is sent on every click that
                // yields a route, including one on the already selected room.
                if (!route.isEmpty()) PacketDistributor.sendToServer(new CloverAtlasRouteAward(selected));
            }
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the atlas is open.
        return false;
    }
}
