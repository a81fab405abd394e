/*
 * Client-side drawing and use-key handling for the objects described by CloverShangrilaPayload
 * packets. update keeps the latest packet per id in a shared map, along with the center and normal
 * to ease from. That map is cleared whenever the client level changes, both there and in the
 * renderer. Each frame, at the AFTER_LEVEL stage, render drops stale entries and then draws each
 * remaining one by weapon code: 6 is a hammer whose age field is bit-packed, 4 goes to the
 * guillotine renderer, other nonzero codes are a scaled mesh, and 0 is four folding crystal
 * panels. useEmbedded cancels a use-key press aimed at an EMBEDDED entry and asks the server to
 * pick it up.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.network.CloverRegaliaHammer;
import net.ixnetix.network.CloverRegaliaPayload;
import net.ixnetix.network.CloverRegaliaWeapons;
import net.ixnetix.network.CloverShangrilaPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class CloverShangrilaEffects {
    /**
     * Subscribes on the mod bus, where shader registration fires; until that callback runs,
     * crystal stays null and renderSharedGroup skips drawing.
     */
    @EventBusSubscriber(modid = "ixnetix", value = net.neoforged.api.distmarker.Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static class Material {
        /**
         * Both render types read this through a supplier, so they pick up the shader whenever
         * registration assigns it.
         */
        static ShaderInstance crystal;

        @net.neoforged.bus.api.SubscribeEvent
        public static void shaders(net.neoforged.neoforge.client.event.RegisterShadersEvent e) throws IOException {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.parse("ixnetix:shangrila_crystal"),
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR), s -> crystal = s);
        }
    }

    /**
     * Translucent triangles with no culling that also write depth, so crystal faces drawn later
     * are hidden behind nearer ones; every three vertices form one face, matching Mesh.face.
     */
    static final RenderType CRYSTAL = RenderType.create("shangrila_crystal",
            com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR,
            com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES, 16384, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new net.minecraft.client.renderer.RenderStateShard.ShaderStateShard(() -> Material.crystal))
                    .setTransparencyState(net.minecraft.client.renderer.RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(net.minecraft.client.renderer.RenderStateShard.NO_CULL)
                    .setWriteMaskState(net.minecraft.client.renderer.RenderStateShard.COLOR_DEPTH_WRITE)
                    .createCompositeState(false));
    /**
     * Additive lightning blending that writes colour only, with no depth, so glows and trails
     * brighten what is behind them without hiding it.
     */
    private static final RenderType LIGHT = RenderType.create("shangrila_light",
            com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR,
            com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES, 2048, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new net.minecraft.client.renderer.RenderStateShard.ShaderStateShard(() -> Material.crystal))
                    .setTransparencyState(net.minecraft.client.renderer.RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(net.minecraft.client.renderer.RenderStateShard.NO_CULL)
                    .setWriteMaskState(net.minecraft.client.renderer.RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Resets the four uniforms shared by every crystal draw; callers then override Halo, Pulse or
     * Fade, so this must run first. Clock wraps every 24000 ticks and is scaled by .05, so tick
     * 24020 gives 1.0.
     */
    static void material(double tick) {
        Material.crystal.safeGetUniform("Clock").set((float) (tick % 24000.0D) * .05F);
        Material.crystal.safeGetUniform("Fade").set(1F);
        Material.crystal.safeGetUniform("Halo").set(0F);
        Material.crystal.safeGetUniform("Pulse").set(0F);
    }

    /**
     * The last packet, the center and normal to interpolate from, and the level game time when
     * that packet arrived.
     */
    private record State(CloverShangrilaPayload packet, Vec3 oldCenter, Vec3 oldNormal, long tick) {
    }

    /**
     * Keyed by payload id.
     */
    private static final Map<UUID, State> active = new HashMap<>();
    private static ClientLevel world;

    /**
     * True only when the entry stored under the local player's own UUID is weapon 6 and was
     * refreshed within the last 10 game ticks of the current level.
     */
    static boolean hasRegaliaHammer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || world == null || mc.level != world) return false;
        State state = active.get(mc.player.getUUID());
        return state != null && state.packet.weapon() == 6
                && world.getGameTime() - state.tick < 10;
    }

    /**
     * Highest priority so the press can be cancelled before other handlers act on it.
     */
    @net.neoforged.bus.api.SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEmbedded(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isUseItem()
                || mc.player == null
                || mc.level != world
                || mc.screen != null
                || active.isEmpty()
                || mc.player.isSpectator()) {
            return;
        }
        // Chooses the EMBEDDED entry with the smallest pickupDistance along the ray from the eye
        // to the pickup end; an infinite distance is never chosen, and ties keep the first one
        // found.
        Vec3 eye = mc.player.getEyePosition();
        Vec3 end = CloverRegaliaWeapons.pickupRayEnd(mc.player);
        UUID nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (State state : active.values()) {
            CloverShangrilaPayload p = state.packet;
            if (p.phase() != CloverShangrilaPayload.Phase.EMBEDDED) continue;
            double distance = CloverRegaliaWeapons.pickupDistance(
                    p.id(), p.weapon(), p.center(), p.normal(), eye, end);
            if (distance < best) {
                nearest = p.id();
                best = distance;
            }
        }
        if (nearest == null) return;
        // Cancelling without a swing blocks item use for whichever hand fires, but only the
        // main-hand event sends a pickup, so each press sends one request.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            PacketDistributor.sendToServer(new CloverRegaliaPayload.Pickup(nearest));
        }
    }

    public static void update(CloverShangrilaPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        // A packet from a new level discards all entries from the old one.
        if (world != level) {
            active.clear();
            world = level;
        }
        // END, or having no level, removes the entry instead of storing it.
        if (level == null || p.phase() == CloverShangrilaPayload.Phase.END) active.remove(p.id());
        else {
            State old = active.get(p.id());
            // Smooths only small moves (under 5 blocks, since 25 is the squared distance) within
            // the same phase; otherwise the object snaps. Easing restarts from the previous
            // packet's target, not from any partly blended position.
            boolean nearby = old != null && old.packet.center().distanceToSqr(p.center()) < 25D
                    && old.packet.phase() == p.phase();
            active.put(p.id(), new State(p, nearby ? old.packet.center() : p.center(),
                    nearby ? old.packet.normal() : p.normal(), level.getGameTime()));
        }
    }

    /**
     * elapsed counts ticks since the packet arrived, and age adds that to the packet's own age.
     * For example, a non-hammer FLIGHT packet with age 88 received 3 ticks ago has age 91 and so
     * expires, even though elapsed is under 5. The hammer's flight expires by elapsed alone, since
     * its age field holds packed values.
     */
    private static boolean expired(State state, double now) {
        CloverShangrilaPayload packet = state.packet;
        double elapsed = now - state.tick, age = packet.age() + elapsed;
        return switch (packet.phase()) {
            case FLIGHT -> packet.weapon() == 6
                    ? elapsed > 10D
                    : elapsed > 5D || age >= 90D;
            case EMBEDDED -> elapsed > 10D || age >= 100D;
            case GATHER -> elapsed > 34D;
            case FOLD -> elapsed > 18D;
            case SHATTER, GUARD_BREAK -> elapsed > 6D;
            default -> elapsed > 10D;
        };
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        CloverSharedInk.groups(() -> renderSharedGroup(e));
    }

    private static void renderSharedGroup(RenderLevelStageEvent e) {
        // The event fires for several stages; everything is drawn once, after the level.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        // Same level-change reset as in update, for when no packet has arrived since the change.
        if (mc.level != world) {
            active.clear();
            world = mc.level;
        }
        // Nothing is drawn before the shader is loaded or during a shadow pass reported by
        // CloverShaderCompatibility.
        if (world == null || active.isEmpty() || Material.crystal == null
                || CloverShaderCompatibility.shadowPass()) return;
        // Fractional game time, including the partial tick, so motion stays smooth between ticks.
        double now = world.getGameTime() + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        active.values().removeIf(s -> expired(s, now));
        PoseStack pose = e.getPoseStack();
        // Applying the model-view matrix lets every vertex be given relative to the camera
        // position.
        pose.pushPose();
        pose.mulPose(e.getModelViewMatrix());
        mc.getMainRenderTarget().bindWrite(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (State state : CloverSharedInk.selected(active.values(),
                item -> CloverSharedInk.select(item.packet.id()))) {
            CloverShangrilaPayload p = state.packet;
            // blend reaches 1 one tick after a packet; at elapsed 0.5 the object sits halfway
            // between the old and new center.
            double elapsed = Math.max(0D, now - state.tick);
            double blend = Math.min(1D, elapsed);
            Vec3 at = state.oldCenter.lerp(p.center(), blend).subtract(e.getCamera().getPosition());
            Vec3 normal = state.oldNormal.lerp(p.normal(), blend).normalize();
            // If the old and new normals nearly cancel out, the lerp is close to zero and
            // normalizes badly, so the packet's normal is used instead.
            if (normal.lengthSqr() < .9D) normal = p.normal();
            Vec3 right = CloverRegaliaWeapons.right(normal), up = normal.cross(right);
            double age = p.age() + elapsed;
            if (p.weapon() == 6) {
                // Flushes queued crystal faces first, so the hammer's Halo value does not change
                // how faces already queued get drawn.
                buffers.endBatch(CRYSTAL);
                material(now);
                Material.crystal.safeGetUniform("Halo").set(-1F);
                // the hammer's age packs the swing step, contact time and flight tick as bit fields
                int step = p.age() >>> 12;
                age = (p.age() & 0xFFF) + elapsed;
                // For example, an age of 0x1A45 gives step 1, low bits 2629, contact 18 quarter
                // ticks (4.5 ticks), and a flight tick of 5.
                double contact = (p.age() >>> 5 & 63) * .25D;
                if (p.phase() == CloverShangrilaPayload.Phase.FLIGHT) age = (p.age() & 31) + elapsed;
                // Outside FLIGHT, -1 is passed in place of a time.
                CloverRegaliaHammer.Frame frame = CloverRegaliaHammer.frame(normal, step,
                        p.phase() == CloverShangrilaPayload.Phase.FLIGHT ? age : -1D, contact);
                Vec3 x = frame.face(), y = frame.shaft(), z = frame.depth();
                // JOML takes this constructor column by column, so local x, y and z map to face,
                // shaft and depth after translating to the object's position.
                Matrix4f model = new Matrix4f(pose.last().pose())
                        .translate((float) at.x, (float) at.y, (float) at.z)
                        .mul(new Matrix4f((float) x.x, (float) x.y, (float) x.z, 0,
                                (float) y.x, (float) y.y, (float) y.z, 0, (float) z.x, (float) z.y,
                                (float) z.z, 0, 0, 0, 0, 1));
                float head = 1F;
                // While gathering, the shaft grows from 5% to full height over 5 ticks, and the
                // head fades in between ages 3 and 8.
                if (p.phase() == CloverShangrilaPayload.Phase.GATHER) {
                    model.scale(1F, (float) (.05D + .95D * smooth(age / 5D)), 1F);
                    head = (float) smooth((age - 3D) / 5D);
                }
                new CloverRegaliaMesh(buffers.getBuffer(CRYSTAL), model)
                        .giantHammer(head);
                // Flushes the hammer before Halo changes for the trail.
                buffers.endBatch(CRYSTAL);
                // The trail shows only in flight, from age 6 until 1.5 ticks after contact.
                if (p.phase() == CloverShangrilaPayload.Phase.FLIGHT && age > 6D
                        && age < contact + 1.5D) {
                    Material.crystal.safeGetUniform("Halo").set(1F);
                    // An identity basis, because trail points come from hammer frames already in
                    // world axes.
                    Mesh trail = new Mesh(buffers.getBuffer(LIGHT), pose.last().pose(), at,
                            new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1));
                    double lead = step == 0 ? -1.85D : 1.85D;
                    // Eight ribbon segments sample the swing 0.23 ticks apart, spanning shaft
                    // distances 5.53 to 6.97. Alpha fades from 104 for the newest segment to 13
                    // for the oldest.
                    for (int i = 0; i < 8; i++) {
                        double t = age - i * .23D;
                        CloverRegaliaHammer.Frame first =
                                CloverRegaliaHammer.frame(normal, step, t, contact);
                        CloverRegaliaHammer.Frame second =
                                CloverRegaliaHammer.frame(normal, step, t - .23D, contact);
                        Vec3 a = first.shaft().scale(6.97D).add(first.face().scale(lead));
                        Vec3 b = second.shaft().scale(6.97D).add(second.face().scale(lead));
                        Vec3 c = first.shaft().scale(5.53D).add(first.face().scale(lead));
                        Vec3 d = second.shaft().scale(5.53D).add(second.face().scale(lead));
                        trail.face(a, b, c, 0xCAB3FF, (8 - i) * 13);
                        trail.face(c, b, d, 0xCAB3FF, (8 - i) * 13);
                    }
                    buffers.endBatch(LIGHT);
                }
                Material.crystal.safeGetUniform("Halo").set(0F);
                continue;
            } else if (p.weapon() == 4) {
                // Flushes pending crystal faces before handing off, since the guillotine renderer
                // draws on its own.
                buffers.endBatch(CRYSTAL);
                CloverGuillotineRenderer.draw(buffers, pose.last().pose(), at, normal, p.phase(), age);
                continue;
            } else if (p.weapon() != 0) {
                // These weapons skip the flush and share the batch, since material gives them
                // identical uniforms. Size shrinks to zero over 5 ticks of SHATTER and grows from
                // 8% over 8 ticks of GATHER.
                material(now);
                float size = CloverRegaliaWeapons.weaponScale(p.id(), p.weapon());
                if (p.phase() == CloverShangrilaPayload.Phase.SHATTER)
                    size *= 1 - smooth(age / 5D);
                if (p.phase() == CloverShangrilaPayload.Phase.GATHER)
                    size *= .08F + .92F * (float) smooth(age / 8D);
                pose.pushPose();
                pose.translate(at.x, at.y, at.z);
                pose.mulPose(CloverRegaliaWeapons.weaponOrientation(p.id(), normal));
                pose.scale(size, size, size);
                // Applied after scaling, so this offset grows and shrinks with the weapon.
                pose.translate(0, -1.1D, 0);
                new CloverRegaliaMesh(buffers.getBuffer(CRYSTAL), pose.last().pose()).draw(p.weapon());
                pose.popPose();
                continue;
            }
            buffers.endBatch(CRYSTAL);
            boolean flying = p.phase() == CloverShangrilaPayload.Phase.FLIGHT;
            boolean breaking = p.phase() == CloverShangrilaPayload.Phase.SHATTER ||
                    p.phase() == CloverShangrilaPayload.Phase.GUARD_BREAK;
            // fold is 1 in flight or shatter, ramps from 0 to 1 over 14 ticks of FOLD, and is 0
            // otherwise. GUARD grows the panels from 65% over 3 ticks.
            double fold = flying || p.phase() == CloverShangrilaPayload.Phase.SHATTER ? 1
                    : p.phase() == CloverShangrilaPayload.Phase.FOLD
                    ? Math.clamp(age / 14D, 0, 1) : 0;
            double grow = p.phase() == CloverShangrilaPayload.Phase.GUARD
                    ? 0.65D + 0.35D * smooth(age / 3D) : 1;
            // Adds up to 0.4 radians of roll as fold passes .46, plus a spin of 0.33 radians per
            // tick in flight.
            double roll = smooth((fold - .46D) / .54D) * .4D + (flying ? age * 0.33D : 0);
            material(now);
            Material.crystal.safeGetUniform("Halo").set(-2F);
            Material.crystal.safeGetUniform("Pulse").set((float) fold);
            // In SHATTER and GUARD_BREAK, the panels fade out over 6 ticks after the last packet.
            Material.crystal.safeGetUniform("Fade")
                    .set(breaking ? (float) Math.max(0, 1 - elapsed / 6D) : 1F);
            Mesh mesh = new Mesh(buffers.getBuffer(CRYSTAL), pose.last().pose(), at, right, up, normal);
            // at is camera-relative, so a positive dot product means the normal faces away and the
            // viewer sees the back. Being inside also needs first person and a distance under
            // about 2.24 blocks.
            boolean fromBehind = at.dot(normal) > 0;
            boolean inside = fromBehind && mc.options.getCameraType().isFirstPerson()
                    && at.lengthSqr() < 5;
            for (int i = 0; i < 4; i++)
                panel(mesh, i, fold, grow, roll,
                        breaking ? elapsed * 0.13D : 0D, inside, fromBehind);
            buffers.endBatch(CRYSTAL);
            // Peaks when smooth gives .5 (fold .45) and is zero for fold at or below .1 and at or
            // above .8.
            double flash = p.phase() == CloverShangrilaPayload.Phase.FOLD
                    ? Math.sin(Math.PI * smooth((fold - .1D) / .7D))
                    : 0D;
            if (flash > .01D) {
                Material.crystal.safeGetUniform("Halo").set(1F);
                Mesh glow = new Mesh(buffers.getBuffer(LIGHT), pose.last().pose(), at, right,
                        up, normal);
                // Four thin rays at 45, 135, 225 and 315 degrees, each made of two triangles. They
                // start .18 in front of the panels and fade from alpha 178 at the center to 0 at
                // the tips, reaching up to 1.9 long.
                for (int i = 0; i < 4; i++) {
                    double angle = i * Math.PI / 2 + Math.PI / 4;
                    double length = 1.9D * flash;
                    Vec3 axis = new Vec3(Math.cos(angle), Math.sin(angle), 0);
                    Vec3 side = new Vec3(-axis.y, axis.x, 0).scale(.046D * flash);
                    Vec3 origin = new Vec3(0, 0, .18D);
                    glow.vertex(origin, 0, 0, 0xFFEAFF, 178);
                    glow.vertex(origin.add(side), 1, 0, 0xDF95FF, 0);
                    glow.vertex(origin.add(axis.scale(length)), 0, 1, 0xDF95FF, 0);
                    glow.vertex(origin, 0, 0, 0xFFEAFF, 178);
                    glow.vertex(origin.add(axis.scale(length)), 1, 0, 0xDF95FF, 0);
                    glow.vertex(origin.subtract(side), 0, 1, 0xDF95FF, 0);
                }
                buffers.endBatch(LIGHT);
            }
        }
        // Flushes the weapons that were queued without their own flush.
        buffers.endBatch(CRYSTAL);
        pose.popPose();
    }

    /**
     * Smoothstep after clamping to 0..1: smooth(.25) is .15625 and smooth(.5) is .5.
     */
    private static double smooth(double x) {
        x = Math.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Three five-point shapes indexed together: the flat pane outline as fractions of width and
     * height, the sliver as (r, w, z), and the arrow as (x, z).
     */
    private static final double[][] PANE_OUTLINE = {
            {0, 0}, {1, 0}, {1, .84D}, {.84D, 1}, {0, 1}
    };
    private static final double[][] SLIVER = {
            {.28D, 0, .10D}, {.90D, .16D, .04D}, {1.77D, .035D, -.13D},
            {1.54D, -.09D, -.10D}, {.70D, -.13D, .04D}
    };
    private static final double[][] ARROW = {
            {0, 1.2D}, {.23D, .31D}, {.47D, -.58D}, {.079D, -.31D}, {0, -.94D}
    };

    /**
     * Turns (r, w) by 45 degrees into the quadrant chosen by the signs; r 1, w 0 with both signs
     * positive gives (.7071, .7071).
     */
    private static Vec3 sliver(double r, double w, double z, int sx, int sy) {
        return new Vec3(sx * (r + w) * .7071D, sy * (r - w) * .7071D, z);
    }

    /**
     * Two-stage morph: pane to shard by open, and once close is above 0, shard to arrow. By then
     * open is about 1, since close starts at fold .49.
     */
    private static Vec3 foldPoint(Vec3 pane, Vec3 shard, Vec3 arrow, double open, double close) {
        return close > 0 ? shard.lerp(arrow, close) : pane.lerp(shard, open);
    }

    private static void panel(Mesh mesh, int index, double fold, double grow, double roll,
            double burst, boolean inside, boolean fromBehind) {
        // index 0 is the (+,+) quadrant, 1 is (-,+), 2 is (-,-) and 3 is (+,-).
        int sx = index == 0 || index == 3 ? 1 : -1, sy = index < 2 ? 1 : -1;
        double part = smooth(fold / .5D), close = smooth((fold - .49D) / .51D);
        // The gap between panels swells to .24 at fold .24 and closes again by .48. burst widens
        // it only while fold is below 1, so GUARD_BREAK (fold 0) spreads apart fully but SHATTER
        // does not.
        double split = .24D * Math.sin(Math.PI * smooth(fold / .48D)) + burst * (1 - fold);
        double width = 1.30D * grow, height = 1.50D * grow;
        Vec3[] front = new Vec3[5], back = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            double[] g = PANE_OUTLINE[i], s = SLIVER[i], a = ARROW[i];
            Vec3 pane = new Vec3(sx * (g[0] * width + split), sy * (g[1] * height + split), .04D);
            Vec3 shard = sliver(s[0], s[1], s[2], sx, sy);
            Vec3 arrow = new Vec3(sx * (a[0] + burst), sy * burst * .7D, a[1])
                    .zRot((float) roll);
            front[i] = foldPoint(pane, shard, arrow, part, close);
            // The back outline sits slightly behind the front until the arrow stage, where both
            // meet.
            back[i] = foldPoint(pane.add(0, 0, -.08D), shard.add(0, 0, -.07D), arrow, part, close);
        }
        Vec3 pane = new Vec3(sx * (width * .49D + split), sy * (height * .49D + split), .04D);
        Vec3 ridge = sliver(1.01D, .01D, .08D, sx, sy);
        Vec3 spine = new Vec3(sx * burst, sy * (.13D + burst * .7D), -.16D).zRot((float) roll);
        // crown and heel are the front and back apexes, fanned to the outline edges.
        Vec3 crown = foldPoint(pane, ridge, spine, part, close);
        Vec3 heel = foldPoint(pane.add(0, 0, -.08D), ridge.add(0, 0, -.13D), spine, part, close);
        int glass = inside ? 50 : 178;
        // Opacity rises from 178 (50 when inside) to 255 as fold reaches 1; at fold .5 it is 216.
        int opacity = (int) (glass + (255 - glass) * smooth(fold));
        for (int i = 0; i < 5; i++) {
            int j = (i + 1) % 5;
            boolean perimeter = i >= 1 && i <= 3;
            // Side walls are drawn until fully closed. On a flat, unsplit pane only the outer
            // edges 1 to 3 get them, since edges 0 and 4 lie along the axes where panels meet.
            if (close < 1 && (perimeter || split > .001D || fold > .01D)) {
                mesh.face(back[i], back[j], front[j], 0xB49ADF, Math.min(255, opacity + 56));
                mesh.face(back[i], front[j], front[i], 0xD6C4F5, Math.min(255, opacity + 56));
            }
            if (close == 1 && i == 4) continue;
            // Faces move from one base colour at fold 0 to per-edge facet colours at fold 1, with
            // darker tones on the lower panels.
            int facet = sy < 0 ? i == 1 ? 0x6D529D : 0x846AB3
                    : i == 1 ? 0xE4D9FF : 0xBBA7E4;
            int color = FastColor.ARGB32.lerp((float) smooth(fold), 0xFFB99CE8, 0xFF000000 | facet)
                    & 0xFFFFFF;
            // Only the side facing the viewer gets its cap fan, so the translucent crystal is not
            // layered over itself.
            if (fromBehind) mesh.face(heel, back[j], back[i], color, opacity);
            else mesh.face(crown, front[i], front[j], color, opacity);
            // While the pane is still flat, a border strip is inset toward the apex and nudged
            // .002 toward the viewer so it does not z-fight with the cap.
            if (perimeter && part < 1) {
                Vec3 a = fromBehind ? back[i] : front[i], b = fromBehind ? back[j] : front[j];
                Vec3 center = fromBehind ? heel : crown;
                double inset = .045D * (1 - part), dz = fromBehind ? -.002D : .002D;
                a = a.add(0, 0, dz);
                b = b.add(0, 0, dz);
                Vec3 c = b.lerp(center, inset), d = a.lerp(center, inset);
                mesh.face(a, b, c, 0xE3D0FF, 183);
                mesh.face(a, c, d, 0xE3D0FF, 183);
            }
        }
    }

    /**
     * Local coordinates are right, up and normal offsets around center, given relative to the
     * camera.
     */
    private record Mesh(VertexConsumer out, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up,
                        Vec3 normal) {
        void face(Vec3 a, Vec3 b, Vec3 c, int rgb, int alpha) {
            vertex(a, 0, 0, rgb, alpha);
            vertex(b, 1, 0, rgb, alpha);
            vertex(c, 0, 1, rgb, alpha);
        }

        void vertex(Vec3 local, float u, float v, int rgb, int alpha) {
            Vec3 p = center.add(right.scale(local.x)).add(up.scale(local.y)).add(normal.scale(local.z));
            // Texture coordinates come from the local position, skewed by depth, so the shader
            // pattern follows the geometry as it folds.
            out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                    .setUv((float) (local.x + local.z * .61D), (float) (local.y + local.z * .34D))
                    .setColor(rgb >> 16, rgb >> 8 & 255, rgb & 255, alpha);
        }
    }
}
