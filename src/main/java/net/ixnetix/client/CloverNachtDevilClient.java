/*
 * Keeps the latest devil-state payload per id on the client and draws it after the level each
 * frame. The copies are darkened copies of a player at the payload's pack positions, fading trails
 * of earlier copies, Nacht Faust models for an NPC owner, and expanding crow rings. receive builds
 * a State with posed Ghost snapshots, and renderGroup reads STATES, drops entries 30 ticks after
 * receipt and draws the rest. check runs first in every entry point, so states from an earlier
 * level are discarded once the client's level object changes.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.client.model.Modelnacht_faust;
import net.ixnetix.entity.NachtFaustEntity;
import net.ixnetix.network.CloverDevilStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverNachtDevilClient {
	/**
	 * One frozen copy of a player: its world position, its body yaw, a model already posed when
	 * the copy was made, and the game time it was made, which drives trail fading.
	 */
	private record Ghost(Vec3 at, float yaw, PlayerModel<AbstractClientPlayer> model, long born) {}

	/**
	 * The payload plus the game time it arrived; pack holds the current copies and trails the
	 * older ones still fading out.
	 */
	private record State(CloverDevilStatePayload p, long received, List<Ghost> pack, List<Ghost> trails) {}

	/**
	 * Keyed by the payload's id, not its entity id, and cleared whenever check sees a different
	 * level.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Compared by identity with the current level; a change, including to or from null, clears
	 * STATES.
	 */
	private static Object world;
	/**
	 * Built on first use by drawNachtPack and then shared by every NPC copy.
	 */
	private static Modelnacht_faust<NachtFaustEntity> npcPack;

	private static void check() {
		ClientLevel w = Minecraft.getInstance().level;
		if (w != world) {
			world = w;
			STATES.clear();
		}
	}

	/** The local player's active devil mask. */
	public static int localMask() {
		// check runs first so a state left from an earlier level is never reported.
		CloverNachtDevilClient.check();
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return 0;
		State s = STATES.get(mc.player.getUUID());
		return s == null ? 0 : s.p.mask();
	}

	public static void receive(CloverDevilStatePayload p) {
		CloverNachtDevilClient.check();
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		if (mc.level.getEntity(p.entityId()) instanceof Player target) {
			// The low four form bits are written to the target's persistent data even when the
			// mask is zero, before the state itself is updated.
			target.getPersistentData().putInt("ixnetix_nacht_equipped_forms", p.mask() & 15);
		}
		// Mask 0 means no active devil: the state is dropped and no copies are built.
		if (p.mask() == 0) { STATES.remove(p.id()); return; }
		State previous = STATES.get(p.id());
		long now = mc.level.getGameTime();
		ArrayList<Ghost> pack = new ArrayList<>();
		ArrayList<Ghost> trails = new ArrayList<>();
		if (mc.level.getEntity(p.entityId()) instanceof AbstractClientPlayer player) {
			// With bit 1 set, the previous pack and trails become trails and anything older than
			// 12 ticks is dropped; at time 100 a copy born at 87 goes and one born at 88 stays.
			if (previous != null && (p.mask() & 1) != 0) {
				trails.addAll(previous.trails); trails.addAll(previous.pack); trails.removeIf(g -> now - g.born > 12);
			}
			// Each pack position gets its own snapshot of the player's current pose and body yaw;
			// if the entity is not a loaded client player, pack and trails stay empty.
			for (Vec3 at : p.pack()) pack.add(new Ghost(at, player.yBodyRot, snapshot(player), now));
		}
		STATES.put(p.id(), new State(p, now, pack, trails));
	}

	/**
	 * Bakes a new slim or wide player model to match the skin and poses it from the player's state
	 * right now, so the copy keeps that pose after the player moves on.
	 */
	private static PlayerModel<AbstractClientPlayer> snapshot(AbstractClientPlayer p) {
		Minecraft mc = Minecraft.getInstance();
		boolean slim = p.getSkin().model() == PlayerSkin.Model.SLIM;
		PlayerModel<AbstractClientPlayer> model = new PlayerModel<>(mc.getEntityModels().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim);
		model.crouching = p.isCrouching();
		model.attackTime = p.getAttackAnim(1.0F);
		model.riding = p.isPassenger();
		model.young = false;
		var main = p.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
		var off = p.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
		// The main-hand pose goes to the right arm for right-handed players and to the left arm
		// otherwise.
		model.rightArmPose = p.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? main : off;
		model.leftArmPose = p.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? off : main;
		model.prepareMobModel(p, p.walkAnimation.position(1.0F), p.walkAnimation.speed(1.0F), 1.0F);
		model.setupAnim(p, p.walkAnimation.position(1.0F), p.walkAnimation.speed(1.0F), p.tickCount, p.yHeadRot - p.yBodyRot, p.getXRot());
		model.hat.visible = p.isModelPartShown(PlayerModelPart.HAT);
		model.jacket.visible = p.isModelPartShown(PlayerModelPart.JACKET);
		model.leftSleeve.visible = p.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
		model.rightSleeve.visible = p.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
		model.leftPants.visible = p.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
		model.rightPants.visible = p.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
		return model;
	}

	/**
	 * The actual drawing runs inside CloverSharedInk.groups.
	 */
	@SubscribeEvent public static void render(RenderLevelStageEvent e) { CloverSharedInk.groups(() -> renderGroup(e)); }
	private static void renderGroup(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
		check();
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || STATES.isEmpty()) return;
		// States not refreshed within 30 ticks of receipt are removed here.
		STATES.values().removeIf(s -> mc.level.getGameTime() - s.received > 30);
		float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
		var clock = CloverShadowRenderTypes.shader().getUniform("Clock");
		// Clock advances 0.05 per tick and wraps with the 24000-tick day; time 24010 with partial
		// 0.5 gives 0.525.
		if (clock != null) clock.set((mc.level.getGameTime() % 24000L + partial) * 0.05F);
		mc.getMainRenderTarget().bindWrite(false);
		PoseStack pose = e.getPoseStack(); pose.pushPose(); pose.mulPose(e.getModelViewMatrix());
		var buffers = mc.renderBuffers().bufferSource(); Vec3 camera = e.getCamera().getPosition();
		for (State s : CloverSharedInk.selected(STATES.values(), s -> CloverSharedInk.select(s.p.id()))) {
			var p = s.p;
			var owner = mc.level.getEntity(p.entityId());
			// A Nacht Faust owner with any union form draws its pack only when form 1 is set; an
			// owner that is neither this nor a client player is skipped entirely, rings included.
			if (owner instanceof NachtFaustEntity nacht && nacht.unionMask() != 0) {
				if (nacht.hasForm(1)) drawNachtPack(nacht, p.pack(), pose, buffers, camera, partial);
			} else if (!(owner instanceof AbstractClientPlayer)) continue;
			if (owner instanceof AbstractClientPlayer player) {
				// Trail alpha falls from 65 to 0 over 13 ticks; a copy 6.5 ticks old is drawn at
				// 65 * 0.5 = 32.
				for (Ghost g : s.trails) draw(player, g, pose, buffers, camera, (int)(65 * Math.max(0, 1 - (mc.level.getGameTime() - g.born + partial) / 13F)));
				// With bit 16 each copy loops over 20 ticks if bit 4 is set and over 30 otherwise,
				// offset 5 ticks per index; it fades in over 4 ticks and out over 5, sinking 1.8
				// blocks times the missing alpha. With cycle 30 and t 2, alpha is 0.5, the drop is
				// 0.9 and 102 of 205 is drawn.
				for (int i = 0; i < s.pack.size(); i++) { Ghost g = s.pack.get(i); float alpha = 1; if ((p.mask() & 16) != 0) { int cycle = (p.mask() & 4) != 0 ? 20 : 30; float t = (mc.level.getGameTime() + i * 5) % cycle + partial; alpha = Math.min(1, Math.min(t / 4, (cycle - t) / 5)); g = new Ghost(g.at.add(0, -1.8 * (1 - alpha), 0), g.yaw, g.model, g.born); } draw(player, g, pose, buffers, camera, (int)(205 * alpha)); }
				buffers.endBatch(RenderType.entityTranslucent(player.getSkin().texture()));
			}
			// The crow age starts from the payload's crowAge plus the ticks since receipt, and
			// rings show only while it is between 0 and 25.
			float age = p.crowAge() + mc.level.getGameTime() - s.received + partial;
			if (age < 0 || age >= 25) continue;
			var out = buffers.getBuffer(CloverShadowRenderTypes.beam()); Vec3 at = owner.getPosition(partial).subtract(camera); pose.pushPose(); pose.translate(at.x, at.y, at.z); var m = pose.last().pose();
			// Three rings sit one block above the owner, each starting 4 ticks after the one
			// before and growing 0.55 blocks per tick. Each circle is closed by 64 rods of pi/32,
			// and all fade by 1 - age/25; at age 10 the radii are 5.5, 3.3 and 1.1.
			for (int ring = 0; ring < 3; ring++) { double radius = Math.max(0, (age - ring * 4) * .55); if (radius <= 0) continue; for (int i = 0; i < 64; i++) { double a = i * Math.PI / 32.0, b = (i + 1) * Math.PI / 32.0; CloverMonumentClient.rod(out, m, new Vec3(Math.cos(a) * radius, 1, Math.sin(a) * radius), new Vec3(Math.cos(b) * radius, 1, Math.sin(b) * radius), .05, 1 - age / 25F); } }
			pose.popPose(); buffers.endBatch(CloverShadowRenderTypes.beam());
		}
		pose.popPose();
	}

	private static void drawNachtPack(NachtFaustEntity nacht, List<Vec3> pack, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers, Vec3 camera, float partial) {
		if (pack.isEmpty()) return;
		// Baked lazily once, then reused for every owner and every frame.
		if (npcPack == null) npcPack = new Modelnacht_faust<>(Minecraft.getInstance().getEntityModels().bakeLayer(Modelnacht_faust.LAYER_LOCATION));
		ResourceLocation texture = ResourceLocation.parse("ixnetix:textures/entities/nacht_faust.png");
		RenderType shadowLayer = RenderType.entityTranslucent(texture);
		npcPack.setupAnim(nacht, nacht.tickCount * .5F, .65F, nacht.tickCount + partial, 0, 0);
		// Every copy shares the owner's animation and yaw; the flip and the -1.501 offset put the
		// model's feet at the position, drawn full bright with a translucent dark tint.
		for (Vec3 at : pack) { pose.pushPose(); Vec3 p = at.subtract(camera); pose.translate(p.x, p.y, p.z); pose.mulPose(Axis.YP.rotationDegrees(180 - nacht.yBodyRot)); pose.scale(-1, -1, 1); pose.translate(0, -1.501, 0); npcPack.renderToBuffer(pose, buffers.getBuffer(shadowLayer), 0xf000f0, OverlayTexture.NO_OVERLAY, 0xBC302744); pose.popPose(); }
		buffers.endBatch(shadowLayer);
	}

	private static void draw(AbstractClientPlayer player, Ghost g, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, Vec3 camera, int alpha) {
		// Copies whose box would overlap the player's own box, grown by 0.2, are skipped so no
		// copy covers the player.
		if (alpha <= 0 || player.getBoundingBox().inflate(0.2).intersects(player.getBoundingBox().move(g.at.subtract(player.position())))) return;
		// Scaling by 0.9375 with x and y flipped gives normal player size; the colour puts alpha
		// in the top byte over a dark tint, and the light is full bright.
		pose.pushPose(); Vec3 p = g.at.subtract(camera); pose.translate(p.x, p.y, p.z); pose.mulPose(Axis.YP.rotationDegrees(180 - g.yaw)); pose.scale(-.9375F, -.9375F, .9375F); pose.translate(0, -1.501, 0); g.model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(player.getSkin().texture())), 0xf000f0, OverlayTexture.NO_OVERLAY, (alpha << 24) | 0x181820); pose.popPose();
	}
}
