/*
 * Renders client-side smoke-magic effects from network payloads for gardens, smoke bindings,
 * prison domes and veil bursts, plus the body and exhaust of a wind-ark cart. Each receive method
 * stores the latest payload per UUID in a map that is bound to the current client level and
 * emptied when that level changes. At the AFTER_LEVEL render stage, running inside
 * CloverSharedInk.groups, expired entries are pruned and the rest are culled by distance. Each
 * remaining effect becomes a set of camera-facing puffs, which are sorted far to near and drawn as
 * translucent quads. The quads use a custom shader whose vertex colors carry parameters rather
 * than colors.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.network.CloverSmokeBindingPayload;
import net.ixnetix.network.CloverSmokeGarden;
import net.ixnetix.network.CloverSmokeGardenPayload;
import net.ixnetix.network.CloverSmokePrison;
import net.ixnetix.network.CloverSmokePrisonPayload;
import net.ixnetix.network.CloverSmokeVeil;
import net.ixnetix.network.CloverSmokeVeilPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Registered on the client game event bus, where render receives level render stages; all state is
 * static and the private constructor prevents instances.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverSmokeGardenEffects {
	private CloverSmokeGardenEffects() {
	}

	/**
	 * Registers the smoke_magic shader on the mod bus; the callback stores the loaded instance,
	 * which stays null until then, so both render paths return early while it is null.
	 */
	@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Material {
		private static ShaderInstance shader;

		@SubscribeEvent
		public static void register(RegisterShadersEvent event) throws IOException {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					ResourceLocation.parse("ixnetix:smoke_magic"), DefaultVertexFormat.POSITION_TEX_COLOR),
					shader -> Material.shader = shader);
		}
	}

	/**
	 * Puff quads blend translucently, skip face culling and write color but not depth, so puffs do
	 * not hide one another and must be drawn back to front.
	 */
	private static final RenderType SMOKE = RenderType.create("ixnetix_smoke",
			DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 65536, false, false,
			RenderType.CompositeState.builder()
					.setShaderState(new RenderStateShard.ShaderStateShard(() -> Material.shader))
					.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL)
					.setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));
	/**
	 * Cart body uses the same shader but keeps the builder's default transparency and write mask,
	 * so unlike SMOKE it writes depth.
	 */
	private static final RenderType CART = RenderType.create("ixnetix_smoke_cart",
			DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 65536, false, false,
			RenderType.CompositeState.builder()
					.setShaderState(new RenderStateShard.ShaderStateShard(() -> Material.shader))
					.setCullState(RenderStateShard.NO_CULL).createCompositeState(false));

	/**
	 * distance is the horizontal offset from the garden center, used by the spreading reveal;
	 * phase drives the drift and the shader seed.
	 */
	private record Patch(Vec3 floor, double distance, double size, double phase) {
	}

	/**
	 * width and height are half-extents along the camera axes; opacity is 0 to 255; solid selects
	 * a density channel of 255 instead of 0.
	 */
	private record Puff(Vec3 center, double width, double height, double phase, int opacity, boolean solid) {
	}

	private record Garden(CloverSmokeGardenPayload packet, List<Patch> patches) {
	}

	/**
	 * start is the client game time when the burst packet arrived, not a time taken from the
	 * packet.
	 */
	private record VeilBurst(CloverSmokeVeilPayload packet, long start) {
	}

	/**
	 * One entry per key, so a newer packet replaces the older one: gardens and domes by owner,
	 * bindings by target, bursts by caster.
	 */
	private static final Map<UUID, Garden> GARDENS = new HashMap<>();
	private static final Map<UUID, CloverSmokeBindingPayload> PRISONS = new HashMap<>();
	private static final Map<UUID, CloverSmokePrisonPayload> DOMES = new HashMap<>();
	private static final Map<UUID, VeilBurst> VEIL_BURSTS = new HashMap<>();
	private static ClientLevel world;

	/**
	 * Every entry point calls this first, so effects received in one level are never drawn in
	 * another.
	 */
	private static void world(ClientLevel level) {
		if (world == level) return;
		world = level;
		GARDENS.clear();
		PRISONS.clear();
		DOMES.clear();
		VEIL_BURSTS.clear();
	}

	public static void receive(CloverSmokeGardenPayload packet) {
		world(Minecraft.getInstance().level);
		// A repeat packet with the same start keeps the existing garden, and its earlier packet,
		// to avoid redoing the raycasts; an empty patch list, as when no player existed, is
		// rebuilt.
		if (world == null || packet.ended()) GARDENS.remove(packet.owner());
		else GARDENS.compute(packet.owner(), (id, old) -> old != null && old.packet.start() == packet.start() && !old.patches.isEmpty() ? old
				: new Garden(packet, patches(packet)));
	}

	public static void receive(CloverSmokeBindingPayload packet) {
		world(Minecraft.getInstance().level);
		if (world == null || packet.ended()) PRISONS.remove(packet.target());
		else PRISONS.put(packet.target(), packet);
	}

	public static void receive(CloverSmokePrisonPayload packet) {
		world(Minecraft.getInstance().level);
		if (world == null || packet.ended()) DOMES.remove(packet.owner());
		else DOMES.put(packet.owner(), packet);
	}

	public static void receive(CloverSmokeVeilPayload packet) {
		world(Minecraft.getInstance().level);
		// The veil payload is forwarded even when world is null; only burst packets add a local
		// burst, stamped with the current game time.
		CloverSmokeVeil.receive(world, packet);
		if (world != null && packet.burst()) VEIL_BURSTS.put(packet.caster(), new VeilBurst(packet, world.getGameTime()));
	}

	/**
	 * Lays a jittered grid of floor patches; seeding from the owner bits and start makes the
	 * jitter repeat for the same garden. Expects world to be set, which the sole caller ensures.
	 */
	private static List<Patch> patches(CloverSmokeGardenPayload packet) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return List.of();
		final Vec3 center = packet.center();
		final Random random = new Random(packet.owner().getLeastSignificantBits() ^ packet.start());
		final ArrayList<Patch> patches = new ArrayList<>();
		final double spacing = 2.05;
		// Example: radius 6 gives range ceil(6 / 2.05) = 3, so 7 by 7 = 49 candidates before the
		// circle test.
		final int range = (int) Math.ceil(packet.radius() / spacing);
		for (int x = -range; x <= range; x++) for (int z = -range; z <= range; z++) {
			final double ox = x * spacing + random.nextDouble() - .5;
			final double oz = z * spacing + random.nextDouble() - .5;
			final double distance = Math.hypot(ox, oz);
			// Drops candidates outside the circle and those over unloaded chunks.
			if (distance >= packet.radius() || !world.hasChunkAt(BlockPos.containing(center.add(ox, 0, oz)))) continue;
			// The floor must lie between 1.3 above and 1.9 below the center height; a miss leaves
			// no patch at that spot.
			BlockHitResult hit = world.clip(new ClipContext(center.add(ox, 1.3, oz), center.add(ox, -1.9, oz), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, player));
			if (hit.getType() != HitResult.Type.BLOCK) continue;
			Vec3 floor = hit.getLocation();
			// Skip floors that are hidden from the garden's center by a wall
			if (world.clip(new ClipContext(center.add(0, .5, 0), floor.add(0, .65, 0), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;
			// Size falls in 1.15 to 1.70, and phase in 0 to about 2π.
			patches.add(new Patch(floor, distance, 1.15 + random.nextDouble() * .55, random.nextDouble() * 6.283));
		}
		return patches;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderSharedGroup(event));
	}

	private static void renderSharedGroup(RenderLevelStageEvent event) {
		// Only the AFTER_LEVEL stage draws; shadow passes and a missing shader also skip.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		Minecraft mc = Minecraft.getInstance();
		world(mc.level);
		if (world == null || Material.shader == null || CloverShaderCompatibility.shadowPass()) return;
		if (GARDENS.isEmpty() && PRISONS.isEmpty() && DOMES.isEmpty() && VEIL_BURSTS.isEmpty()) return;
		// now is fractional ticks, so animation moves between ticks.
		double now = world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Lifetimes in ticks: gardens 242, bindings 2 past their end, domes 134, bursts 18. Each
		// is at or past the point where its fade reaches zero; entries are removed only here,
		// during rendering.
		GARDENS.values().removeIf(garden -> now - garden.packet.start() >= 242);
		PRISONS.values().removeIf(state -> now >= state.end() + 2L);
		DOMES.values().removeIf(state -> now - state.start() >= 134);
		VEIL_BURSTS.values().removeIf(burst -> now - burst.start() >= 18);
		Vec3 eye = event.getCamera().getPosition();
		ArrayList<Puff> shapes = new ArrayList<>();
		// Each effect kind is filtered through CloverSharedInk.selected by owner or caster, then
		// culled by distance: 72 blocks for gardens and bindings, 80 for domes, 64 for bursts.
		for (Garden garden : CloverSharedInk.selected(GARDENS.values(), garden -> CloverSharedInk.select(garden.packet.owner()))) {
			if (garden.packet.center().distanceToSqr(eye) > 72 * 72) continue;
			collectGarden(garden, now - garden.packet.start(), shapes);
		}
		for (CloverSmokeBindingPayload prison : CloverSharedInk.selected(PRISONS.values(), state -> CloverSharedInk.select(state.caster()))) {
			if (prison.anchor().distanceToSqr(eye) > 72 * 72) continue;
			collectCross(prison, now, shapes);
		}
		for (CloverSmokePrisonPayload dome : CloverSharedInk.selected(DOMES.values(), state -> CloverSharedInk.select(state.owner()))) {
			if (dome.center().distanceToSqr(eye) > 80 * 80) continue;
			collectDome(dome, now, shapes);
		}
		for (VeilBurst burst : CloverSharedInk.selected(VEIL_BURSTS.values(), state -> CloverSharedInk.select(state.packet().caster()))) {
			if (burst.packet().center().distanceToSqr(eye) > 64 * 64) continue;
			collectVeilBurst(burst, now, shapes);
		}
		if (shapes.isEmpty()) return;
		// Far-to-near order is required because SMOKE writes no depth.
		shapes.sort(Comparator.<Puff>comparingDouble(puff -> puff.center.distanceToSqr(eye)).reversed());
		Vec3 side = new Vec3(event.getCamera().getLeftVector());
		Vec3 up = new Vec3(event.getCamera().getUpVector());
		// Puff corners are given relative to the eye, so the pose and model-view matrices are
		// combined once for all of them.
		Matrix4f matrix = new Matrix4f(event.getPoseStack().last().pose()).mul(event.getModelViewMatrix());
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		mc.getMainRenderTarget().bindWrite(false);
		// Clock is in seconds and wraps every 72000 ticks to keep float precision; for example,
		// now = 72010 gives 0.5.
		Material.shader.safeGetUniform("Clock").set((float)(now % 72_000 / 20));
		VertexConsumer out = buffers.getBuffer(SMOKE);
		for (Puff puff : shapes) {
			Vec3 at = puff.center.subtract(eye);
			// Skips puffs whose center is within 0.3 blocks of the camera.
			if (at.lengthSqr() < .09) continue;
			// Spanning along the camera's left and up vectors makes every quad face the viewer.
			Vec3 across = side.scale(puff.width);
			Vec3 high = up.scale(puff.height);
			// Example: phase 3.0 gives seed 96; the mask keeps the seed within 0 to 255.
			int seed = (int)(puff.phase * 32) & 255;
			int solid = puff.solid ? 255 : 0;
			vertex(out, matrix, at.subtract(across).subtract(high), 0, 0, seed, solid, puff.opacity);
			vertex(out, matrix, at.add(across).subtract(high), 1, 0, seed, solid, puff.opacity);
			vertex(out, matrix, at.add(across).add(high), 1, 1, seed, solid, puff.opacity);
			vertex(out, matrix, at.subtract(across).add(high), 0, 1, seed, solid, puff.opacity);
		}
		buffers.endBatch(SMOKE);
	}

	// The color channels carry shader parameters: density, noise seed, a constant and opacity
	private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 pos, float u, float v, int seed, int density, int opacity) {
		out.addVertex(matrix, (float)pos.x, (float)pos.y, (float)pos.z).setUv(u, v).setColor(density, seed, 255, opacity);
	}

	/**
	 * Draws the cart body scaled in by its age, then exhaust and swirl puffs; returns early during
	 * shadow passes, without the shader, or beyond 144 blocks. Both batches are ended here.
	 */
	static void renderCart(HeavenlyWindArkEntity cart, float partial, PoseStack pose, MultiBufferSource.BufferSource buffers, Camera camera) {
		if (Material.shader == null || CloverShaderCompatibility.shadowPass()) return;
		Vec3 position = cart.getPosition(partial);
		Vec3 relative = position.subtract(camera.getPosition());
		if (relative.lengthSqr() > 144 * 144) return;
		float yaw = Mth.rotLerp(partial, cart.yRotO, cart.getYRot());
		float age = cart.tickCount + partial;
		// form eases from 0 to 1 over the first 16 ticks; at age 4 it is 0.156.
		float form = (float) smooth(age / 16);
		Material.shader.safeGetUniform("Clock").set((cart.level().getGameTime() % 72_000 + partial) / 20);
		// The push and pop confine the translate, rotate and scale to the model.
		pose.pushPose();
		pose.translate(relative.x, relative.y, relative.z);
		pose.mulPose(Axis.YP.rotationDegrees(-yaw));
		// At form 0 the model is 0.74 wide and 0.32 tall relative to full size.
		pose.scale(.74f + .26f * form, .32f + .68f * form, .74f + .26f * form);
		VertexConsumer out = buffers.getBuffer(CART);
		CloverSmokeCartModel.render(out, pose.last().pose(), age, age * .18f);
		buffers.endBatch(CART);
		pose.popPose();

		// After the pop, puff centers are passed camera-relative through the caller's pose.
		Matrix4f matrix = pose.last().pose();
		Vec3 left = new Vec3(camera.getLeftVector());
		Vec3 up = new Vec3(camera.getUpVector());
		out = buffers.getBuffer(SMOKE);
		// Rotating offsets by this heading makes the puffs turn with the model's -yaw rotation.
		float heading = -yaw * Mth.DEG_TO_RAD;
		// Eight exhaust puffs, staggered by 4.5 ticks, each cycle over 36 ticks and fade in and
		// out by sin(phase·π). Example: age 9 and i = 0 give phase 0.25 and opacity 130.
		for (int i = 0; i < 8; i++) {
			double phase = ((age + i * 4.5) % 36) / 36;
			double alpha = Math.sin(phase * Math.PI);
			// Each puff rises from near the top of the scaled body by up to 1.28 and trails
			// backward from 1.5 to 2.87 along -z before rotation.
			Vec3 center = relative.add(new Vec3(.65 + Math.sin(age * .11 + i) * .27 * phase,
					2.92 * (.32 + .68 * form) + phase * 1.28, -1.5 - phase * 1.37).yRot(heading));
			cartPuff(out, matrix, left, up, center, .19 + phase * .64, i * 25, (int)(185 * alpha));
		}
		// Ten puffs circle an ellipse that widens in x as form grows, and thin as the cart forms:
		// size goes from 0.95 to 0.52 and opacity from 170 to 86.
		for (int i = 0; i < 10; i++) {
			double angle = i * Math.PI * 2 / 10 - age * .15;
			Vec3 source = new Vec3(Math.cos(angle) * (1.50 + form * .38), .23 + .54 * Math.sin(age * .12 + i), Math.sin(angle) * 2.35);
			cartPuff(out, matrix, left, up, relative.add(source.yRot(heading)), .52 + .43 * (1 - form), 20 + i * 20,
					(int)(170f - 84f * form));
		}
		buffers.endBatch(SMOKE);
	}

	/**
	 * Same quad as the main loop, but always dense and with a height of 0.8 times its width.
	 */
	private static void cartPuff(VertexConsumer out, Matrix4f matrix, Vec3 left, Vec3 up, Vec3 center, double size, int seed, int opacity) {
		Vec3 across = left.scale(size);
		Vec3 high = up.scale(size * .80);
		vertex(out, matrix, center.subtract(across).subtract(high), 0, 0, seed, 255, opacity);
		vertex(out, matrix, center.add(across).subtract(high), 1, 0, seed, 255, opacity);
		vertex(out, matrix, center.add(across).add(high), 1, 1, seed, 255, opacity);
		vertex(out, matrix, center.subtract(across).add(high), 0, 1, seed, 255, opacity);
	}

	/**
	 * Smoothstep with clamping; inputs outside 0 to 1 saturate, which lets fades be written as
	 * smooth((end - age) / duration). Example: 0.5 gives 0.5.
	 */
	private static double smooth(double value) {
		value = Math.clamp(value, 0, 1);
		return value * value * (3 - 2 * value);
	}

	private static void collectGarden(Garden garden, double age, List<Puff> shapes) {
		// The front radius grows by CloverSmokeGarden.spread; the whole garden fades in over 12
		// ticks and out over the 24 ticks before age 240.
		double radius = garden.packet.radius() * CloverSmokeGarden.spread(age);
		double global = smooth(age / 12) * smooth((240 - age) / 24);
		for (Patch patch : garden.patches) {
			// A patch brightens over 2.4 blocks as the front passes it. Example: radius 3 and
			// distance 2.2 give (3.4 - 2.2) / 2.4 = 0.5, so alpha is 0.5 of global.
			double alpha = global * smooth((radius + 0.4 - patch.distance) / 2.4);
			if (alpha < .03) continue;
			// The puff circles its floor point at 0.065 radians per tick and bobs around 0.48
			// above it.
			double drift = age * .065 + patch.phase;
			Vec3 center = patch.floor.add(
					Math.cos(drift) * .36,
					.48 + .13 * Math.sin(drift * .8),
					Math.sin(drift) * .31
			);
			shapes.add(new Puff(center, patch.size, .74, patch.phase, (int)(110 * alpha), false));
			// Phases above 2, about two thirds of patches, add a fainter second puff higher up.
			if (patch.phase > 2) shapes.add(new Puff(center.add(.22, .48, -.20), patch.size * .87, .86,
					patch.phase + .6, (int)(64 * alpha), false));
		}
	}

	private static void collectCross(CloverSmokeBindingPayload prison, double now, List<Puff> shapes) {
		double age = now - prison.start();
		// Appears over 7 ticks and fades over the last 6 ticks before end.
		double appear = smooth(age / 7);
		double fade = smooth((prison.end() - now) / 6);
		if (appear * fade < .015) return;
		double width = Math.max(.90, prison.width() * .97);
		double height = prison.height();
		Vec3 side = prison.side().scale(width);
		// depth is the side vector rotated 90 degrees in the horizontal plane; the cross stands in
		// front of the anchor by 0.36 width along it.
		Vec3 depth = new Vec3(-prison.side().z, 0, prison.side().x);
		Vec3 front = prison.anchor().add(depth.scale(prison.width() * .36));
		Vec3 heart = front.add(0, height * .71 * appear, 0);
		// Eight column puffs rise to 1.26 times the height, scaled by appear, so the column grows
		// upward.
		for (int row = 0; row <= 7; row++) {
			double local = height * 1.26 * row / 7 * appear;
			shapes.add(new Puff(front.add(0, local, 0), .29 + width * .19, .27 + height * .10, row * .64,
					(int)(250 * appear * fade), true));
		}
		// The crossbar sits at 0.71 height, with ten puffs reaching ±1.5 times the side vector;
		// index 0 is skipped because the column already covers the center.
		for (int i = -5; i <= 5; i++) {
			if (i == 0) continue;
			double track = i * .30 * appear;
			shapes.add(new Puff(heart.add(side.scale(track)), .31 + width * .11, .30 + height * .065, i + 6,
					(int)(250 * appear * fade), true));
			// Wing puffs sit ±track·0.28·height from the bar, so across both signs of i they trace
			// two diagonals crossing at the heart.
			for (int wing : new int[] { -1, 1 }) {
				shapes.add(new Puff(heart.add(side.scale(track * .72)).add(0, wing * track * height * .28, 0),
						.23 + width * .07, .27, i + wing + 7, (int)(177 * appear * fade), true));
			}
		}
		// A wide, non-dense puff lies at the anchor as a ground haze.
		shapes.add(new Puff(prison.anchor().add(0, .28, 0), width * 1.6, .80, 1.7,
				(int)(145 * appear * fade), false));
	}

	private static void collectVeilBurst(VeilBurst burst, double now, List<Puff> shapes) {
		CloverSmokeVeilPayload packet = burst.packet();
		double age = now - burst.start();
		// The ring grows over 16 ticks; alpha rises over 3 ticks and starts falling at age 6,
		// reaching zero at 18.
		double growth = smooth(age / 16);
		double alpha = smooth(age / 3) * smooth((18 - age) / 12);
		// An end of 0 uses a fixed extent of 0.56; otherwise extent is radius / 3.5, for example
		// radius 7 gives 2.
		double extent = packet.end() == 0L ? .56 : packet.radius() / 3.5;
		for (int i = 0; i < 18; i++) {
			double angle = i * Math.PI * 2 / 18 - age * .09;
			// i % 3 gives three levels, 0, 0.5 and 1; higher levels sit higher and on narrower
			// rings.
			double level = i % 3 / 2.0;
			double ring = extent * (.28 + growth * (1.6 - level * .53));
			Vec3 offset = new Vec3(Math.cos(angle) * ring, .25 + level * .88 + growth * .68, Math.sin(angle) * ring);
			shapes.add(new Puff(packet.center().add(offset), .42 + growth * .38, .36 + growth * .54, i * 1.13,
					(int)(220 * alpha), true));
		}
	}

	private static void collectDome(CloverSmokePrisonPayload dome, double now, List<Puff> shapes) {
		double age = now - dome.start();
		// Fades in over 6 ticks and out between ages 114 and 132.
		double alpha = smooth(age / 6) * smooth((132 - age) / 18);
		if (alpha < .01) return;
		// turn is a fixed angle derived from each owner's id.
		double turn = (dome.owner().getLeastSignificantBits() % 360) * Math.PI / 180;
		double width = dome.radius() * (.91 + .09 * smooth(age / 22));
		double height = dome.radius() * .82;
		double open = smooth((dome.closesAt() - now) / 6);
		for (int row = 0; row <= 5; row++) {
			// Row angles run from 0.056 to 1.456 radians of elevation.
			double angle = (row + .2) * .28;
			// Each row r starts at age 2.65·r, and every row finishes at 22. Example: row 2 at age
			// 13.65 gives stage 0.5.
			double stage = smooth((age - row * 2.65) / (22 - row * 2.65));
			double local = alpha * stage;
			if (local < .02) continue;
			// Until stage reaches 1, a row sits at a lower angle, so it is wider and lower; it
			// then tilts up to its latitude.
			double radial = width * Math.cos(angle * stage);
			// The puff count per row falls from 22 at the base to the minimum of 6 near the top.
			int count = Math.max(6, (int)(23 * Math.cos(angle)));
			for (int i = 0; i < count; i++) {
				// Rows are offset by 0.54 of a slot and spin slowly, with higher rows spinning
				// faster.
				double yaw = turn + (i + row * .54) * Math.PI * 2 / count - age * (.021 + row * .0018);
				double hammered = 1 + .045 * Math.sin(i * 3.12 + age * .092);
				Vec3 offset = new Vec3(Math.cos(yaw) * radial * hammered, .24 + (height * Math.sin(angle) - .24) * stage,
						Math.sin(yaw) * radial * hammered);
				// open stays 1 until 6 ticks before closesAt, then drops to 0. Puffs inside the
				// opening stay hidden while it is open and fade in as it closes.
				double passage = open > 0 && CloverSmokePrison.inOpening(offset, dome.opening()) ? 1 - open : 1;
				if (passage < .02) continue;
				double bloom = dome.radius() * (.175 + .030 * Math.cos(i * 1.20 + row));
				shapes.add(new Puff(dome.center().add(offset), bloom * 1.33, bloom * .97, i * .69 + row * 1.45,
						(int)(230 * local * passage), true));
			}
		}
		// After the rows finish at age 22, six cycles of 16 ticks follow. ascent exceeds 1 after
		// tick 13, so each cycle ends with a 3-tick gap; at diamond 6.5, witness is 1.
		double diamond = age - 22;
		if (diamond < 0 || diamond >= 96) return;
		double ascent = (diamond % 16) / 13;
		double witness = Math.sin(Math.PI * Math.clamp(ascent, 0, 1));
		if (witness < .025) return;
		// The six beams turn by 0.73 radians on each cycle.
		double beam = turn + Math.floor(diamond / 16) * .73;
		for (int i = 0; i < 6; i++) {
			double angle = beam + i * Math.PI / 3;
			Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
			// Beams pointing into the opening are skipped while it is more than 0.4 open.
			if (open > .4 && CloverSmokePrison.inOpening(direction, dome.opening())) continue;
			// Four trailing puffs each lag 0.08 of ascent and dim by 16 percent per step. As rise
			// grows, they move inward from 0.94 to 0.12 of the radius and down from 0.38 to 0.16
			// of the height.
			for (int trail = 0; trail < 4; trail++) {
				double rise = Math.clamp(ascent - trail * .08, 0, 1);
				Vec3 offset = direction.scale(dome.radius() * (.94 - .82 * rise)).add(0, height * (.38 - .22 * rise), 0);
				shapes.add(new Puff(dome.center().add(offset), width * .14, height * .16, i + trail * .9,
						(int)(160 * alpha * witness * (1 - trail * .16)), true));
			}
		}
	}
}
