/*
 * Client-side rendering of a family of light, flame and sword spell effects, plus the arm poses
 * that go with them. Each receive method stores an incoming payload, stamped with the current game
 * tick, in a static map or list keyed by caster, target or id. The level-stage render handler ages
 * those entries, drops the expired ones and draws the rest as coloured triangles into one
 * translucent render type through the Mesh helper. pose and spiralGesture read the same charge and
 * blast entries to bend the player model. All state is static and shared; updateWorld empties
 * every collection whenever the client level object changes, and nothing is drawn until the shader
 * registered by Material has loaded.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverAviorPayload;
import net.ixnetix.network.CloverClosedSorrowPayload;
import net.ixnetix.network.CloverDwellerImpact;
import net.ixnetix.network.CloverElsdociaWavePayload;
import net.ixnetix.network.CloverEternalPrisonPayload;
import net.ixnetix.network.CloverFaintOmenPayload;
import net.ixnetix.network.CloverGiantLightSword;
import net.ixnetix.network.CloverGiantLightSwordPayload;
import net.ixnetix.network.CloverInverseReleasePayload;
import net.ixnetix.network.CloverLadrosEmission;
import net.ixnetix.network.CloverLampOfAvior;
import net.ixnetix.network.CloverLemielLightSword;
import net.ixnetix.network.CloverLeoRugiens;
import net.ixnetix.network.CloverLightSwordBinding;
import net.ixnetix.network.CloverLightSwordBindingPayload;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverSolLinea;
import net.ixnetix.network.CloverTravellingArrowPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Subscribed on the game event bus for the client only, so render receives every level render
 * stage; the nested Material class listens on the mod bus instead.
 */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverAviorEffects {
	/**
	 * Registers the avior_light shader on the mod bus and keeps the loaded instance in a static
	 * field, which the LIGHT render type's shader supplier and lightShader read when they need it.
	 */
	@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
	public static final class Material {
		/**
		 * Stays null until the registration callback runs; renderSharedGroup returns early while
		 * it is null, so nothing is drawn with a missing shader.
		 */
		private static ShaderInstance shader;

		@SubscribeEvent
		public static void register(RegisterShadersEvent event) throws IOException {
			// The POSITION_TEX_COLOR format must match both the LIGHT render type and the
			// position, uv and colour order written by Mesh.vertex.
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
				ResourceLocation.parse("ixnetix:avior_light"), DefaultVertexFormat.POSITION_TEX_COLOR),
				loaded -> shader = loaded);
		}
	}

	/**
	 * Facets around every tube; each facet costs six vertices, so one tube emits 84 vertices and
	 * one orb, built from three tubes, emits 252.
	 */
	private static final int SIDES = 14;

	/**
	 * A spell payload paired with the game tick it arrived on; age is fractional when the time
	 * passed in includes the partial tick, e.g. start 100 and time 103.4 give age 3.4.
	 */
	record Visual(CloverAviorPayload packet, long start) {
		double age(double time) {
			return time - start;
		}
	}

	/**
	 * The level the stored visuals belong to, compared by object identity so any change of level
	 * object, including to null, triggers a full clear.
	 */
	private static ClientLevel world;
	/**
	 * One charge per caster entity id; a newer charge packet from the same caster replaces the
	 * older one.
	 */
	private static final Map<Integer, Visual> CHARGES = new HashMap<>();
	/**
	 * Spell 15 visuals keyed by caster id, where the packet's windupTicks serves as the aura's
	 * lifetime.
	 */
	private static final Map<Integer, Visual> PROTECTED = new HashMap<>();
	/**
	 * A list rather than a map because one caster can have several blasts alive at once; insertion
	 * order matters, since spiralGesture scans from the end to find the newest.
	 */
	private static final List<Visual> BLASTS = new ArrayList<>();
	private static final Map<Integer, ArrowVisual> ARROWS = new HashMap<>();
	/**
	 * Keyed by target id; the released tick stays -1 until an ended packet with a matching start
	 * arrives.
	 */
	private static final Map<Integer, BindingVisual> BINDINGS = new HashMap<>();
	/**
	 * Holds the raw payload keyed by its UUID, because the payload already carries its own start
	 * and impact ticks.
	 */
	private static final Map<UUID, CloverGiantLightSwordPayload> GIANT_SWORDS = new HashMap<>();
	private static final List<ReleaseVisual> RELEASES = new ArrayList<>();
	/**
	 * Keyed by target id; release is -1 until a phase 2 packet with a matching start arrives.
	 */
	private static final Map<Integer, PrisonVisual> PRISONS = new HashMap<>();
	private static final Map<Integer, TreatmentVisual> TREATMENTS = new HashMap<>();
	private static final Map<Integer, OmenVisual> OMENS = new HashMap<>();
	private static final Map<UUID, ElsdociaVisual> ELSDOCIA_WAVES = new HashMap<>();
	/**
	 * Lifetime in ticks for any blast whose spell number has no dedicated lifetime in the prune
	 * step of renderSharedGroup.
	 */
	private static final int BLAST_TICKS = 12;

	/**
	 * Triangle-list render type with a buffer of 8192 bytes; lightning transparency blends
	 * additively, NO_CULL shows both faces of every panel, and COLOR_WRITE leaves depth untouched
	 * so overlapping glows do not hide each other. The shader supplier is read at draw time, so
	 * the type can be built before the shader loads.
	 */
	private static final RenderType LIGHT = RenderType.create("lamp_of_avior",
		DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES, 8192, false, false,
		RenderType.CompositeState.builder().setShaderState(new RenderStateShard.ShaderStateShard(() -> Material.shader))
			.setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL)
			.setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false));

	private CloverAviorEffects() {}
	/**
	 * Lets other client classes reuse the loaded shader; it returns null until Material.register's
	 * callback has run.
	 */
	static ShaderInstance lightShader() {
		return Material.shader;
	}

	private record ArrowVisual(CloverTravellingArrowPayload packet, long start) {}
	/**
	 * released holds the tick the binding was let go, or -1 while it is still held.
	 */
	private record BindingVisual(CloverLightSwordBindingPayload packet, long released) {}
	private record ReleaseVisual(CloverInverseReleasePayload packet, long start) {}
	private record PrisonVisual(CloverEternalPrisonPayload packet, long release) {}
	private record TreatmentVisual(CloverClosedSorrowPayload packet, long start) {}
	/**
	 * hit and end hold the ticks the HIT and END packets arrived, or -1 until they do; start is
	 * the caster's own start stamp used to match later packets.
	 */
	private record OmenVisual(UUID caster, int target, long start, long hit, long end) {}
	/**
	 * received is the local tick, which drives the wave's five-tick travel and fade.
	 */
	private record ElsdociaVisual(CloverElsdociaWavePayload packet, long received) {}

	/**
	 * Every receive method and the render pass call this first, so entity ids stored for one level
	 * are never looked up in another. A null level also clears everything and leaves world null,
	 * which makes the callers return without storing anything.
	 */
	private static void updateWorld(ClientLevel level) {
		if (world == level)
			return;
		world = level;
		PROTECTED.clear();
		CHARGES.clear();
		BLASTS.clear();
		ARROWS.clear();
		BINDINGS.clear();
		GIANT_SWORDS.clear();
		RELEASES.clear();
		PRISONS.clear();
		TREATMENTS.clear();
		OMENS.clear();
		ELSDOCIA_WAVES.clear();
	}

	/**
	 * Keyed by the wave's id, so a repeated id restarts that wave's five-tick life instead of
	 * adding a second copy.
	 */
	public static void receiveElsdocia(CloverElsdociaWavePayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world != null)
			ELSDOCIA_WAVES.put(packet.id(), new ElsdociaVisual(packet, world.getGameTime()));
	}

	/**
	 * Tracks each omen through START, HIT and END packets. START only creates an entry when there
	 * is none or its start differs, so a repeated START does not reset the timing. HIT and END
	 * stamp the current tick into their slot and keep the other; e.g. START with start 500 gives
	 * (500, -1, -1), HIT at tick 540 gives (500, 540, -1), END at 560 gives (500, 540, 560), and
	 * the entry is pruned at tick 570.
	 */
	public static void receiveFaintOmen(CloverFaintOmenPayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world == null)
			return;
		OmenVisual old = OMENS.get(packet.target());
		if (packet.phase() == CloverFaintOmenPayload.Phase.START) {
			if (old == null || old.start() != packet.start())
				OMENS.put(packet.target(),
					new OmenVisual(packet.caster(), packet.target(), packet.start(), -1, -1));
			return;
		}
		// A HIT or END for an omen that is unknown or was replaced by a newer start is dropped, so
		// late packets from an earlier cast cannot touch the current one.
		if (old == null || old.start() != packet.start())
			return;
		long now = world.getGameTime();
		OMENS.put(packet.target(), new OmenVisual(packet.caster(), packet.target(), packet.start(),
			packet.phase() == CloverFaintOmenPayload.Phase.HIT ? now : old.hit(),
			packet.phase() == CloverFaintOmenPayload.Phase.END ? now : old.end()));
	}

	/**
	 * Keyed by target, so a second treatment on the same target restarts the 28-tick animation
	 * rather than layering another one.
	 */
	public static void receiveTreatment(CloverClosedSorrowPayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world != null)
			TREATMENTS.put(packet.target(), new TreatmentVisual(packet, world.getGameTime()));
	}

	/**
	 * Phase 2 only stamps the release tick onto an existing prison with the same start and keeps
	 * the stored payload; any other phase replaces the entry and resets release to -1.
	 * eternalPrison treats phase 1 as the interior variant.
	 */
	public static void receivePrison(CloverEternalPrisonPayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world == null)
			return;
		if (packet.phase() == 2) {
			PrisonVisual old = PRISONS.get(packet.target());
			if (old != null && old.packet().start() == packet.start())
				PRISONS.put(packet.target(), new PrisonVisual(old.packet(), world.getGameTime()));
		} else
			PRISONS.put(packet.target(), new PrisonVisual(packet, -1));
	}

	/**
	 * Appended without any de-duplication; each release simply expires 16 ticks after it arrived.
	 */
	public static void receiveRelease(CloverInverseReleasePayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world != null)
			RELEASES.add(new ReleaseVisual(packet, world.getGameTime()));
	}

	/**
	 * An ended packet removes the sword immediately; any other packet replaces the stored payload,
	 * which lets later packets add an impact tick to an existing sword.
	 */
	public static void receiveGiantSword(CloverGiantLightSwordPayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world == null)
			return;
		if (packet.ended())
			GIANT_SWORDS.remove(packet.id());
		else
			GIANT_SWORDS.put(packet.id(), packet);
	}

	/**
	 * A live packet always replaces the entry with released -1; an ended packet only marks the
	 * release time when its start matches the stored binding, so an ended packet from an older
	 * binding is ignored.
	 */
	public static void receiveBinding(CloverLightSwordBindingPayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world == null)
			return;
		if (!packet.ended())
			BINDINGS.put(packet.target(), new BindingVisual(packet, -1));
		else {
			BindingVisual old = BINDINGS.get(packet.target());
			if (old != null && old.packet().start() == packet.start())
				BINDINGS.put(packet.target(), new BindingVisual(old.packet(), world.getGameTime()));
		}
	}

	/**
	 * FINISHED removes the caster's arrow; every other phase replaces it and restarts its start
	 * tick, so the age used in rendering counts from the latest phase packet.
	 */
	public static void receiveArrow(CloverTravellingArrowPayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world == null)
			return;
		if (packet.phase() == CloverTravellingArrowPayload.Phase.FINISHED)
			ARROWS.remove(packet.caster());
		else
			ARROWS.put(packet.caster(), new ArrowVisual(packet, world.getGameTime()));
	}

	/**
	 * Sorts the main spell payload by spell number and by the sign of windupTicks: a positive
	 * value starts a charge, zero is a pure stop, and a negative value ends the charge and adds a
	 * blast. Spells 15 and 17 take their own branches and return before this logic.
	 */
	public static void receive(CloverAviorPayload packet) {
		updateWorld(Minecraft.getInstance().level);
		if (world == null)
			return;
		Visual visual = new Visual(packet, world.getGameTime());
		// Spell 15 goes only to PROTECTED, never to CHARGES or BLASTS.
		if (packet.spell() == 15) {
			PROTECTED.put(packet.casterId(), visual);
			return;
		}
		if (packet.spell() == 17) { // Each caster keeps only its latest contact visual.
			BLASTS.removeIf(old -> old.packet.casterId() == packet.casterId() && old.packet.spell() == packet.spell());
			BLASTS.add(visual);
			// Returning here means a spell 17 packet never starts or clears a charge.
			return;
		}
		if (packet.spell() == 16) // A new wave replaces the caster's unburst wave; a burst also drops the contact.
			BLASTS.removeIf(old -> old.packet.casterId() == packet.casterId()
				&& (old.packet.spell() == packet.spell() && !old.packet.burst()
					|| packet.burst() && old.packet.spell() == 17));
		// Spell 16 packets fall through to here after their BLASTS filter. A positive windup
		// replaces the caster's charge; otherwise the charge is removed on a zero windup, or on a
		// negative one unless the packet is a gloria cast, where the old charge stays until its
		// own windup elapses and the prune step removes it.
		if (packet.windupTicks() > 0)
			CHARGES.put(packet.casterId(), visual);
		else {
			// A Gloria release keeps its charge visual; an explicit stop always clears it.
			if (packet.windupTicks() == 0 || !packet.gloria())
				CHARGES.remove(packet.casterId());
			// Only a negative windup adds a blast; a zero windup just clears the charge.
			if (packet.windupTicks() < 0)
				BLASTS.add(visual);
		}
	}

	/** Pose weights for the spiral flame casts. */
	public record SpiralGesture(float hold, float thrust, boolean twin) {}

	/** How long the pose lingers after the release. */
	private static final int HOLD_TICKS = 8;

	/**
	 * Only spells 5 and 6 produce a gesture, with spell 6 setting twin. While charging, hold eases
	 * in over the first two ticks and thrust rises over the last 45% of the windup; e.g. windup 20
	 * and age 15 give a thrust argument of (0.75 - 0.55) / 0.45 ≈ 0.44. After release, hold stays
	 * full until age 3 and is gone by age 8, with thrust fixed at 1.
	 */
	private static SpiralGesture gesture(Visual cast, double now, boolean charging) {
		int spell = cast.packet.spell();
		if (spell != 5 && spell != 6)
			return null;
		double age = cast.age(now);
		// A negative age or one past the window, the windup while charging or HOLD_TICKS after
		// release, returns null so the caller falls back to the other poses.
		if (age < 0 || age >= (charging ? cast.packet.windupTicks() : HOLD_TICKS))
			return null;
		float hold = charging ? CloverSpiralFlameEffects.smooth((age + 1) / 3)
			: 1 - CloverSpiralFlameEffects.smooth((age - 3) / 5);
		float thrust = charging
			? CloverSpiralFlameEffects.smooth((age / cast.packet.windupTicks() - 0.55) / 0.45) : 1;
		return new SpiralGesture(hold, thrust, spell == 6);
	}

	/** The spiral gesture this player is currently acting out, if any, straight from the cast packets. */
	public static SpiralGesture spiralGesture(AbstractClientPlayer player, float partial) {
		// Returns null when the player is in a different level object than the stored visuals. A
		// charge still inside its windup takes priority over any blast.
		if (world != player.level())
			return null;
		double now = world.getGameTime() + partial;
		Visual charge = CHARGES.get(player.getId());
		if (charge != null && charge.age(now) < charge.packet.windupTicks())
			return gesture(charge, now, true);
		// Scanning from the end means the most recently added blast of this player decides; if
		// that blast is not spell 5 or 6, gesture returns null and older blasts are not
		// considered.
		for (int i = BLASTS.size() - 1; i >= 0; i--)
			if (BLASTS.get(i).packet.casterId() == player.getId())
				return gesture(BLASTS.get(i), now, false);
		return null;
	}

	/** Poses the arms and torso for the spiral cast; the twin variant uses both arms. */
	private static void spiralPose(PlayerModel<?> model, AbstractClientPlayer player, SpiralGesture gesture) {
		// Both arms are blended from their current vanilla pose toward a target by hold, so hold 0
		// leaves the model untouched and hold 1 fully replaces the angles.
		float hold = gesture.hold(), thrust = gesture.thrust();
		boolean twin = gesture.twin();
		// leftHand is true when castingArm reports RIGHT, and then the right arm (side 1) is the
		// one carried in the single-arm variant.
		boolean leftHand = CloverLampOfAvior.castingArm(player) == HumanoidArm.RIGHT;
		float brace = 1 - thrust;
		for (int side = -1; side <= 1; side += 2) {
			// Parsed as (side == 1) == leftHand; the twin variant carries both arms.
			boolean carried = twin || side == 1 == leftHand;
			ModelPart arm = side == 1 ? model.rightArm : model.leftArm;
			// The carried arm's pitch follows the head's pitch and swings from -0.82 rad at no
			// thrust to -1.68 rad at full thrust; the free arm settles at -0.5 rad.
			arm.xRot = Mth.lerp(hold, arm.xRot, carried ? -0.82f - 0.86f * thrust + model.head.xRot : -0.5f);
			arm.yRot = Mth.lerp(hold, arm.yRot, carried ? model.head.yRot * 0.65f
				+ side * (0.33f * brace - 0.08f) : side * 0.24f);
			arm.zRot = Mth.lerp(hold, arm.zRot, side * (carried ? 0.32f * brace + 0.06f : 0.23f));
			(side == 1 ? model.rightSleeve : model.leftSleeve).copyFrom(arm);
		}
		// With hold at 1 the torso leans back by 0.07 rad while bracing and forward by 0.18 rad at
		// full thrust; the yaw twist below applies only to the single-arm cast.
		model.body.xRot += hold * (0.18f * thrust - 0.07f * brace);
		if (!twin)
			model.body.yRot += hold * (leftHand ? 1 : -1) * (0.3f * brace - 0.12f * thrust);
		// The jacket and sleeves copy their parts so the outer skin layer follows the new pose.
		model.jacket.copyFrom(model.body);
	}

	/** Replaces the vanilla cast stance while a Lamp of Avior effect is visible. */
	public static void pose(PlayerModel<?> model, AbstractClientPlayer player, float partial) {
		// Checked in order: spiral gesture, spell 13 strike, then a shared readiness weight that
		// picks the gloria, ground-strike or plain one-arm stance; each earlier branch returns
		// before the later ones.
		if (world != player.level())
			return;
		// The partial tick is clamped to 0..1 here, while spiralGesture receives the unclamped
		// value.
		double now = world.getGameTime() + Math.clamp(partial, 0, 1);
		SpiralGesture spiral = spiralGesture(player, partial);
		if (spiral != null) {
			spiralPose(model, player, spiral);
			return;
		}
		float ready = 0;
		boolean gloria = false, sword = false, groundStrike = false;
		Visual presently = CHARGES.get(player.getId());
		// A spell 13 charge counts only while inside its windup; otherwise the first spell 13
		// blast of this player younger than 11 ticks is used.
		Visual eon = presently != null && presently.packet.spell() == 13
			&& presently.age(now) < presently.packet.windupTicks() ? presently : null;
		if (eon == null)
			for (Visual blast : BLASTS)
				if (blast.packet.casterId() == player.getId() && blast.packet.spell() == 13 && blast.age(now) < 11) {
					eon = blast;
					break;
				}
		if (eon != null) {
			// Picks the main arm when the main hand holds DEMON_DWELLER_LICHT and the other arm
			// when it does not.
			boolean hitArm = player.getMainArm() == HumanoidArm.RIGHT
				== player.getMainHandItem().is(IxnetixModItems.DEMON_DWELLER_LICHT.get());
			ModelPart arm = hitArm ? model.rightArm : model.leftArm;
			double age = eon.age(now);
			boolean charging = eon.packet.windupTicks() > 0;
			// Raise the arm overhead while charging, then swing it down on release.
			float raise = (float) (charging ? smooth(age / 7)
				: 1 - smooth((age - 6) / 5));
			// While charging the arm rises over seven ticks to -1.78 rad; after release raise
			// holds until age 6 and fades by age 11, and the arm swings from -1.78 to 0.34 rad
			// over the first three ticks.
			float overhead = charging ? -1.78f : Mth.lerp((float) smooth(age / 3), -1.78f, 0.34f);
			arm.xRot = Mth.lerp(raise, arm.xRot, overhead);
			arm.zRot = (hitArm ? -0.12f : 0.12f) * raise;
			(hitArm ? model.rightSleeve : model.leftSleeve).copyFrom(arm);
			return;
		}
		// During a live charge, ready rises between 28% and 89% of the windup; e.g. windup 20 and
		// age 11 give (0.55 - 0.28) / 0.61 ≈ 0.44, which smooths to about 0.41.
		if (presently != null && presently.age(now) < presently.packet.windupTicks()) {
			ready = (float) smooth((presently.age(now) / presently.packet.windupTicks() - 0.28) / 0.61);
			gloria = presently.packet.gloria();
			sword = presently.packet.sword();
			groundStrike = presently.packet.spell() == 7;
		}
		// Any blast from this player adds a recoil weight that stays 1 until age 3 and reaches 0
		// at age 8; whichever of the charge and the blasts is strongest sets ready and also
		// supplies the gloria, sword and ground-strike flags.
		for (Visual blast : BLASTS) {
			if (blast.packet.casterId() != player.getId())
				continue;
			float recoil = (float) (1 - smooth((blast.age(now) - 3) / 5));
			if (recoil > ready) {
				ready = recoil;
				gloria = blast.packet.gloria();
				sword = blast.packet.sword();
				groundStrike = blast.packet.spell() == 7;
			}
		}
		// Zero weight means nothing is active, and the vanilla pose is left as it is.
		if (ready <= 0)
			return;
		// The gloria stance raises both arms, each partly following the head's pitch and yaw, with
		// the left arm lifted higher than the right.
		if (gloria) {
			model.rightArm.xRot = Mth.lerp(ready, model.rightArm.xRot, -0.96f + model.head.xRot * 0.4f);
			model.leftArm.xRot = Mth.lerp(ready, model.leftArm.xRot, -1.28f + model.head.xRot * 0.55f);
			model.rightArm.yRot = Mth.lerp(ready, model.rightArm.yRot, 0.21f + model.head.yRot * 0.55f);
			model.leftArm.yRot = Mth.lerp(ready, model.leftArm.yRot, -0.35f + model.head.yRot * 0.55f);
			model.rightArm.zRot = Mth.lerp(ready, model.rightArm.zRot, 0.41f);
			model.leftArm.zRot = Mth.lerp(ready, model.leftArm.zRot, -0.57f);
			model.rightSleeve.copyFrom(model.rightArm);
			model.leftSleeve.copyFrom(model.leftArm);
			return;
		}
		// Uses the same arm mapping as spiralPose: the right arm is posed when castingArm reports
		// RIGHT.
		boolean leftHand = CloverLampOfAvior.castingArm(player) == HumanoidArm.RIGHT;
		ModelPart arm = leftHand ? model.rightArm : model.leftArm;
		// The ground strike lifts the arm to -2.35 rad and brings it down to -0.38 rad between 55%
		// and 90% of the windup; with no charge stored the arm is already down. Doubling ready
		// makes the arm reach its pose at half weight.
		if (groundStrike) {
			float drop = presently == null ? 1
				: (float) smooth((presently.age(now) / presently.packet.windupTicks() - 0.55) / 0.35);
			arm.xRot = Mth.lerp(Math.min(1, ready * 2), arm.xRot, Mth.lerp(drop, -2.35f, -0.38f));
			arm.zRot = (leftHand ? -0.3f : 0.3f) * ready;
			model.body.xRot += 0.28f * drop * ready;
			(leftHand ? model.rightSleeve : model.leftSleeve).copyFrom(arm);
			model.jacket.copyFrom(model.body);
			return;
		}
		// The plain stance points the arm along the head's pitch, raised further for a sword cast
		// (-2.04 rad instead of -π/2).
		arm.xRot = Mth.lerp(ready, arm.xRot, (sword ? -2.04f : -Mth.HALF_PI) + model.head.xRot);
		arm.yRot = Mth.lerp(ready, arm.yRot, model.head.yRot * 0.75f);
		arm.zRot = Mth.lerp(ready, arm.zRot, leftHand ? 0.06f : -0.06f);
		(leftHand ? model.rightSleeve : model.leftSleeve).copyFrom(arm);
	}

	/**
	 * The whole pass runs inside CloverSharedInk.groups, which is given renderSharedGroup to call.
	 */
	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		CloverSharedInk.groups(() -> renderSharedGroup(event));
	}

	private static void renderSharedGroup(RenderLevelStageEvent event) {
		// Only the AFTER_LEVEL stage draws, so the effects land on top of the finished level.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		Minecraft mc = Minecraft.getInstance();
		updateWorld(mc.level);
		// Nothing is drawn without a level, before the shader has loaded, or while
		// CloverShaderCompatibility reports a shadow pass.
		if (world == null || Material.shader == null || CloverShaderCompatibility.shadowPass())
			return;
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		double now = world.getGameTime() + partial;
		// Charges expire once their age reaches the windup, so a charge that was never stopped
		// disappears by itself.
		CHARGES.values().removeIf(visual -> visual.age(now) >= visual.packet.windupTicks());
		// Blast lifetimes in ticks: spell 16 lives 40 when burst and 7 otherwise, spell 4 lives
		// 20, spell 9 lives 24, spell 8 lives 18, and every other spell lives BLAST_TICKS.
		BLASTS.removeIf(visual -> visual.age(now) >= (visual.packet.spell() == 16 ? visual.packet.burst() ? 40 : 7
			: visual.packet.spell() == 4 ? 20 : visual.packet.spell() == 9 ? 24
				: visual.packet.spell() == 8 ? 18 : BLAST_TICKS));
		// An arrow expires after the payload's tick count, measured from its latest phase packet.
		ARROWS.values().removeIf(arrow -> now - arrow.start() >= arrow.packet().ticks());
		// A binding ends at the payload's end tick or five ticks after its release, whichever
		// comes first.
		BINDINGS.values().removeIf(binding -> now >= binding.packet().end()
			|| binding.released() >= 0 && now - binding.released() >= 5);
		// A sword that has struck lives 26 ticks past impact; one that never strikes is dropped 39
		// ticks after its start.
		GIANT_SWORDS.values().removeIf(sword -> sword.impact() >= 0 ? now >= sword.impact() + 26
			: now - sword.start() > 39);
		RELEASES.removeIf(release -> now - release.start() >= 16);
		// A released prison fades for nine ticks; an unreleased one lives until nine ticks past
		// the payload's end.
		PRISONS.values().removeIf(prison -> prison.release() >= 0
			? now - prison.release() >= 9 : now > prison.packet().end() + 9);
		TREATMENTS.values().removeIf(treatment -> now - treatment.start() >= 28);
		// Ten ticks past omenEnd matches the ten-tick dismissal fade in faintOmen.
		OMENS.values().removeIf(omen -> now >= omenEnd(omen) + 10);
		ELSDOCIA_WAVES.values().removeIf(wave -> now - wave.received() >= 5);
		// Auras also vanish as soon as the caster entity is no longer found in the level.
		PROTECTED.values().removeIf(visual -> visual.age(now) >= visual.packet.windupTicks()
			|| world.getEntity(visual.packet.casterId()) == null);
		// Returning when every collection is empty avoids binding the render target and opening a
		// buffer for a frame with nothing to draw.
		if (PROTECTED.isEmpty() && CHARGES.isEmpty() && BLASTS.isEmpty() && ARROWS.isEmpty()
			&& BINDINGS.isEmpty() && GIANT_SWORDS.isEmpty() && RELEASES.isEmpty() && PRISONS.isEmpty()
			&& TREATMENTS.isEmpty() && OMENS.isEmpty() && ELSDOCIA_WAVES.isEmpty())
			return;

		PoseStack stack = event.getPoseStack();
		stack.pushPose();
		// Every effect builds its vertices relative to the camera position, so only the model-view
		// rotation is applied here.
		stack.mulPose(event.getModelViewMatrix());
		// Draws into the main render target; the false argument leaves the viewport as it is.
		mc.getMainRenderTarget().bindWrite(false);
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		// The shader clock wraps every 240 ticks, e.g. now 1000.5 becomes 40.5, which keeps the
		// float small however long the world has run.
		Material.shader.safeGetUniform("Clock").set((float) (now % 240));
		// One Mesh over the LIGHT buffer collects every effect below until endBatch flushes it.
		Mesh mesh = new Mesh(buffers.getBuffer(LIGHT), stack.last().pose());
		Vec3 camera = event.getCamera().getPosition();
		// Only auras whose caster id CloverSharedInk.select accepts are drawn in this group.
		for (Visual aura : CloverSharedInk.selected(PROTECTED.values(),
			visual -> CloverSharedInk.select(visual.packet.casterId()))) {
			if (!(world.getEntity(aura.packet.casterId()) instanceof LivingEntity ally) || !ally.isAlive())
				continue;
			// The aura is centred at 52% of the ally's height, following the ally's interpolated
			// position.
			Vec3 center = ally.getPosition(partial).add(0, ally.getBbHeight() * 0.52, 0).subtract(camera);
			double age = aura.age(now);
			// Full strength until 14 ticks before the aura's lifetime ends; e.g. windupTicks 100
			// and age 93 give 7 / 14 = 0.5.
			double fade = Math.min(1, (aura.packet.windupTicks() - age) / 14.0);
			// Radius grows from 82% to 100% over eight ticks; e.g. an ally 0.6 wide gives a full
			// base radius of 0.40 + 0.348 = 0.748.
			double radius = (0.40 + ally.getBbWidth() * 0.58) * (0.82 + 0.18 * smooth(age / 8));
			Vec3 up = new Vec3(0, 1, 0);
			// For the first 16 ticks a line joins the payload's two points, a second line grows
			// from the from point to the ally over six ticks, and a spark marks the ally, all
			// fading linearly.
			if (age < 16) {
				Vec3 from = aura.packet.from().subtract(camera);
				Vec3 to = aura.packet.to().subtract(camera);
				mesh.bindingLine(to, from, 0.035, (int) (220 * (1 - age / 16)));
				mesh.bindingLine(from, from.lerp(center, smooth(age / 6)), 0.030, (int) (230 * (1 - age / 16)));
				mesh.spark(center, up, radius * 1.6, (int) (200 * (1 - age / 16)));
			}
			mesh.orb(center, up, radius * 1.24, 0xffe397, (int) (24 * fade));
			// Two tilted rings half a turn apart rotate slowly around the ally.
			for (int ring = 0; ring < 2; ring++) {
				double angle = age * 0.045 + ring * Math.PI;
				mesh.ring(center, new Vec3(0.48 * Math.cos(angle), 0.45, 0.48 * Math.sin(angle)).normalize(),
					radius * 1.18, (int) (80 * fade));
			}
		}
		for (Visual charge : CloverSharedInk.selected(CHARGES.values(),
			visual -> CloverSharedInk.select(visual.packet.casterId()))) {
			if (!(world.getEntity(charge.packet.casterId()) instanceof LivingEntity caster) || !caster.isAlive())
				continue;
			// Dispatch by spell: 13 draws the eon charge, any other number of 11 or more draws the
			// orb or chest flare, 4 draws the growing lion halo, and spiral-flame spells, 7 and 9
			// draw nothing here. The rest go to the fire-beam, gloria, sword or default charge by
			// flag, in that order.
			if (charge.packet.spell() == 13)
				eonCharge(mesh, charge, caster, camera, partial, now);
			else if (charge.packet.spell() >= 11) {
				Vec3 center = caster.getPosition(partial).add(0, caster.getBbHeight() * 0.55, 0).subtract(camera);
				// A zero windup would divide by zero, so it is treated as a complete charge.
				double progress = smooth(charge.packet.windupTicks() == 0 ? 1 : charge.age(now) / charge.packet.windupTicks());
				if (charge.packet.scale() > 1) { // Scaled-up casts only show a flare at the chest.
					// The flare appears only in the last 23% of the charge.
					double flare = smooth((progress - 0.77) / 0.23);
					if (flare > 0) {
						Vec3 chest = center.add(caster.getViewVector(partial).scale(0.3));
						mesh.orb(chest, new Vec3(0, 1, 0), 0.12 + 0.49 * flare, 0xabf8ff, (int) (190 * flare));
					}
				} else {
					// Spell 12 uses an orange core; any other spell in this branch uses purple.
					int core = charge.packet.spell() == 12 ? 0xff501a : 0xad52ff;
					double radius = (0.55 + 0.85 * progress) * charge.packet.scale();
					Vec3 up = new Vec3(0, 1, 0);
					mesh.orb(center, up, radius, core, 48);
					for (int strand = 0; strand < 10; strand++) {
						// Ten strands spaced 2.4 rad apart turn slowly; fall repeats about every
						// 17 ticks (1 / 0.059) and moves each strand tip from 1.25 beyond the
						// orb's surface inward to the surface.
						double angle = strand * 2.4 + now * 0.09;
						Vec3 root = new Vec3(Math.cos(angle), 0.85 * Math.sin(strand * 1.7), Math.sin(angle)).normalize();
						double fall = (now * 0.059 + strand * 0.27) % 1;
						Vec3 tip = center.add(root.scale(radius + (1 - fall) * 1.25));
						mesh.tube(tip, tip.subtract(root.scale(0.38)), 0.015, 0.048, core, 160);
					}
				}
			} else if (charge.packet.spell() == 4) {
				// A halo behind the lion's mouth grows while the roar charges.
				double progress = smooth(charge.age(now) / charge.packet.windupTicks());
				// The halo sits 1.7 scaled blocks behind the mouth point from
				// CloverLeoRugiens.mouth and grows from 2.0 to 4.7 times the beam scale as the
				// charge completes.
				Vec3 facing = caster.getViewVector(partial);
				float beamScale = charge.packet.scale();
				Vec3 jaw = CloverLeoRugiens.mouth(caster.getEyePosition(partial), facing,
					caster.getViewYRot(partial), beamScale);
				CloverLeoLionEffects.halo(mesh,
					jaw.subtract(camera).subtract(facing.scale(1.7 * beamScale)), (2.0 + 2.7 * progress) * beamScale,
					(int) (130 * progress));
			} else if (CloverSpiralFlameEffects.matches(charge.packet.spell()) || charge.packet.spell() == 7
				|| charge.packet.spell() == 9)
				continue; // These spells draw no charge visual here.
			else if (CloverSolLinea.isFireBeam(charge.packet.spell()))
				solarCharge(mesh, charge, caster, camera, partial, now);
			else if (charge.packet.gloria())
				gloriaCharge(mesh, charge, caster.getViewVector(partial), camera, now);
			else if (charge.packet.sword())
				swordCharge(mesh, charge, caster, camera, partial, now);
			else
				charge(mesh, charge, caster, camera, partial, now);
		}
		for (Visual blast : CloverSharedInk.selected(BLASTS, visual -> CloverSharedInk.select(visual.packet.casterId()))) {
			// Spells 16 and 17 share dwellerImpact, which tells the wave, contact and burst cases
			// apart itself.
			if (blast.packet.spell() == 16 || blast.packet.spell() == 17) {
				dwellerImpact(mesh, blast, camera, now);
			} else if (blast.packet.spell() == 14) {
				// The beam extends over its first ticks, then thins and fades.
				CloverAviorPayload shot = blast.packet;
				// The beam's head reaches the end point at age 2, since (2 + 1) / 3 = 1.
				Vec3 start = shot.from().subtract(camera), end = shot.to().subtract(camera);
				Vec3 axis = end.subtract(start).normalize();
				double age = blast.age(now), fade = 1 - smooth(age / 12.0);
				Vec3 head = start.lerp(end, smooth((age + 1) / 3));
				double scale = shot.scale() * fade;
				mesh.tube(start, head, 0.32 * scale, 1.05 * scale, 0x71dccc, (int) (110 * fade));
				mesh.tube(start, head, 0.19 * scale, 0.78 * scale, 0xccffe9, (int) (220 * fade));
				mesh.tube(start, head, 0.11 * scale, 0.49 * scale, 0xffffef, (int) (250 * fade));
				// Three rings mark 24%, 48% and 72% of the beam's drawn length and widen slightly
				// toward the head.
				for (int band = 1; band <= 3; band++)
					mesh.ring(start.lerp(head, 0.24 * band), axis, scale * (0.5 + 0.14 * band), (int) (165 * fade));
				mesh.spark(head, axis, shot.scale() * (1 + age * 0.18), (int) (235 * fade));
			} else if (blast.packet.spell() == 13)
				eonStrike(mesh, blast, camera, now);
			else if (blast.packet.spell() >= 11) {
				// A burst in this branch draws the millionLaser ribbon instead of the tube beam.
				if (blast.packet.burst()) {
					millionLaser(mesh, blast, camera, now);
					continue;
				}
				double intensity = 1 - smooth(blast.age(now) / 8.0);
				if (intensity <= 0)
					continue;
				Vec3 start = blast.packet.from().subtract(camera);
				Vec3 end = blast.packet.to().subtract(camera);
				int outer = blast.packet.spell() == 12 ? 0xff5118 : 0xa446ff;
				double scale = blast.packet.scale() * intensity;
				mesh.tube(start, end, 0.22 * scale, 0.12 * scale, outer, (int) (110 * intensity));
				mesh.tube(start, end, 0.085 * scale, 0.045 * scale, 0xffe6ff, (int) (250 * intensity));
				mesh.orb(end, new Vec3(0, 1, 0), 0.24 * scale, outer, (int) (175 * intensity));
			} else if (blast.packet.spell() == 4) {
				// Lion halos are laid along the beam between its retreating tail and advancing head.
				double age = blast.age(now);
				// Full strength until age 10 and gone by age 20, which matches the 20-tick
				// lifetime the prune step gives spell 4.
				double intensity = 1 - smooth((age - 10) / 10.0);
				Vec3 jaw = blast.packet.from().subtract(camera);
				Vec3 path = blast.packet.to().subtract(blast.packet.from());
				float authoredScale = blast.packet.scale();
				// A burst adds a large halo behind the mouth.
				if (blast.packet.burst())
					CloverLeoLionEffects.halo(mesh, jaw.subtract(path.normalize().scale(1.7 * authoredScale)),
						4.7 * authoredScale, (int) (150 * intensity));
				// The leading halo reaches the end of the path by age 4 and the tail starts eating
				// back at age 8, reaching the end by age 18; halos are laid every 1.5 scaled
				// blocks in between, and a zero-length path draws none.
				double leadAge = smooth((age + 1) / 5.0), tailAge = smooth((age - 8) / 10.0);
				for (double distance = tailAge * path.length(); distance < leadAge * path.length(); distance += 1.5 * authoredScale) {
					double width = CloverLeoRugiens.width(distance, authoredScale);
					CloverLeoLionEffects.halo(mesh, jaw.add(path.normalize().scale(distance)), 2.1 * width, (int) (100 * intensity));
				}
			} else if (CloverSpiralFlameEffects.matches(blast.packet.spell()) || blast.packet.spell() == 7
				|| blast.packet.spell() == 9)
				continue; // These spells draw no beam here.
			else if (CloverSolLinea.isFireBeam(blast.packet.spell()))
				solarBeam(mesh, blast, camera, now);
			else if (blast.packet.sword()) {
				// Sword thrusts draw a growing blade rather than a beam.
				swordThrust(mesh, blast, camera, now);
			} else
				blast(mesh, blast, camera, now);
		}
		for (ArrowVisual arrow : CloverSharedInk.selected(ARROWS.values(),
			visual -> CloverSharedInk.select(visual.packet().caster()))) {
			if (!(world.getEntity(arrow.packet().caster()) instanceof LivingEntity caster) || !caster.isAlive())
				continue;
			double age = now - arrow.start();
			// While FORMING the arrow is drawn above the caster with progress = age / ticks; any
			// other phase draws the beam trailing the moving caster.
			if (arrow.packet().phase() == CloverTravellingArrowPayload.Phase.FORMING)
				travellingArrow(mesh, caster, camera, partial, arrow.packet().scale(),
					age / arrow.packet().ticks());
			else
				travelBeam(mesh, caster, camera, partial, arrow.packet(), age);
		}
		// Bindings, giant swords, releases, prisons, treatments, omens and waves each pass through
		// the same CloverSharedInk selection by caster or id before drawing.
		for (BindingVisual binding : CloverSharedInk.selected(BINDINGS.values(),
			visual -> CloverSharedInk.select(visual.packet().caster())))
			binding(mesh, binding, camera, partial, now);
		for (CloverGiantLightSwordPayload sword : CloverSharedInk.selected(GIANT_SWORDS.values(),
			visual -> CloverSharedInk.select(visual.id())))
			giantSword(mesh, sword, camera, now);
		for (ReleaseVisual release : CloverSharedInk.selected(RELEASES,
			visual -> CloverSharedInk.select(visual.packet().caster())))
			inverseRelease(mesh, release, camera, now);
		for (PrisonVisual prison : CloverSharedInk.selected(PRISONS.values(),
			visual -> CloverSharedInk.select(visual.packet().caster())))
			eternalPrison(mesh, prison, camera, now);
		for (TreatmentVisual treatment : CloverSharedInk.selected(TREATMENTS.values(),
			visual -> CloverSharedInk.select(visual.packet().caster())))
			closedSorrow(mesh, treatment, camera, partial, now);
		for (OmenVisual omen : CloverSharedInk.selected(OMENS.values(),
			visual -> CloverSharedInk.select(visual.caster())))
			faintOmen(mesh, omen, camera, partial, now);
		for (ElsdociaVisual wave : CloverSharedInk.selected(ELSDOCIA_WAVES.values(),
			visual -> CloverSharedInk.select(visual.packet().id())))
			elsdociaWave(mesh, wave, camera, now);
		// All light geometry is flushed here, before CloverLeoLionEffects draws its own types
		// through the same buffer source.
		buffers.endBatch(LIGHT);
		// The lion effects receive the same pruned charges and blasts, so their lifetimes follow
		// this pass.
		CloverLeoLionEffects.render(world, CHARGES.values(), BLASTS, buffers, stack.last().pose(),
			camera, partial, now);
		// Restores the pose stack pushed before the model-view matrix was applied.
		stack.popPose();
	}

	/**
	 * The wave slides from its from point to its to point over the first tick, stays bright until
	 * age 1 and fades out by age 5, matching its prune time.
	 */
	private static void elsdociaWave(Mesh mesh, ElsdociaVisual visual, Vec3 camera, double now) {
		CloverElsdociaWavePayload packet = visual.packet();
		double age = now - visual.received();
		Vec3 direction = packet.to().subtract(packet.from()).normalize();
		// Identical endpoints normalize to a zero vector, so there is no direction to build the
		// crescent from.
		if (direction.lengthSqr() < 0.5)
			return;
		Vec3 center = packet.from().lerp(packet.to(), Math.clamp(age, 0, 1)).subtract(camera);
		Vec3 side = CloverReflectRay.right(direction), up = direction.cross(side).normalize();
		float power = packet.power();
		double halfWidth = CloverElsdociaWavePayload.halfWidth(power);
		double fade = 1 - smooth((age - 1) / 4.0);
		// A swept crescent: a trailing body, a bright top face, an underside and a thin seam along the ridge.
		for (int bit = 0; bit < 20; bit++) {
			// Twenty slices cross the crescent with t from -1 to 1 in steps of 0.1.
			double sideA = bit / 10.0 - 1, sideB = (bit + 1) / 10.0 - 1;
			Vec3 leadA = elsdociaEdge(center, direction, side, up, halfWidth, sideA);
			Vec3 leadB = elsdociaEdge(center, direction, side, up, halfWidth, sideB);
			// 1 - t² is 1 in the middle and 0 at the horns, so the trailing body, ridge and front
			// taper to nothing at both tips; e.g. t = 0.5 gives 0.75 and a body depth of 0.75 ×
			// (1.3 + power).
			double lengthA = 1 - sideA * sideA, lengthB = 1 - sideB * sideB;
			Vec3 roofA = leadA.subtract(direction.scale(lengthA * (1.3 + power))).add(up.scale(lengthA * 0.22));
			Vec3 roofB = leadB.subtract(direction.scale(lengthB * (1.3 + power))).add(up.scale(lengthB * 0.22));
			mesh.panel(leadA, leadB, roofB, roofA, 0x187ffc, (int) (100 * fade));
			Vec3 ridgeA = leadA.subtract(direction.scale(lengthA * 0.36)).add(up.scale(lengthA * 0.2));
			Vec3 ridgeB = leadB.subtract(direction.scale(lengthB * 0.36)).add(up.scale(lengthB * 0.2));
			Vec3 frontA = leadA.subtract(direction.scale(lengthA * 0.31)).subtract(up.scale(lengthA * 0.17));
			Vec3 frontB = leadB.subtract(direction.scale(lengthB * 0.31)).subtract(up.scale(lengthB * 0.17));
			mesh.panel(leadA, leadB, ridgeB, ridgeA, 0xbbf3ff, (int) (220 * fade));
			mesh.panel(frontA, frontB, leadB, leadA, 0x5ac7ff, (int) (190 * fade));
			mesh.panel(ridgeA, ridgeB, ridgeB.lerp(roofB, 0.11), ridgeA.lerp(roofA, 0.11),
				0xffda82, (int) (205 * fade));
		}
	}

	/**
	 * Places the leading edge on a parabola: sideways by t × halfWidth, pulled back by t² × 0.67 ×
	 * halfWidth, and raised by t × 0.23 × halfWidth, so both tips sit 0.67 × halfWidth behind the
	 * centre and one tip is higher than the other.
	 */
	private static Vec3 elsdociaEdge(Vec3 center, Vec3 direction, Vec3 side, Vec3 up, double halfWidth, double t) {
		return center.add(side.scale(t * halfWidth)).subtract(direction.scale(t * t * halfWidth * 0.67))
			.add(up.scale(t * halfWidth * 0.23));
	}

	/**
	 * An omen that never received END is treated as ending 120 ticks after its start.
	 */
	private static long omenEnd(OmenVisual omen) {
		return omen.end() >= 0 ? omen.end() : omen.start() + 120;
	}

	/**
	 * forming completes over 11 ticks, dismissal runs for ten ticks after omenEnd, trigger is a
	 * nine-tick pulse after a hit, and presence fades in over four ticks and out with dismissal.
	 */
	private static void faintOmen(Mesh mesh, OmenVisual omen, Vec3 camera, float partial, double now) {
		if (!(world.getEntity(omen.target()) instanceof LivingEntity target) || !target.isAlive())
			return;
		double age = Math.max(0, now - omen.start());
		double forming = smooth(age / 11);
		double dismissal = smooth((now - omenEnd(omen)) / 10);
		double trigger = omen.hit() < 0 ? 0 : 1 - smooth((now - omen.hit()) / 9);
		double presence = (1 - dismissal) * smooth(age / 4);
		double height = target.getBbHeight();
		// The radius starts at 1.44 times its base and shrinks to 1 as the omen forms, then grows
		// toward 1.48 while dismissed; the base is at least 0.32 so small targets still get a
		// visible ring.
		double radius = Math.max(0.32, target.getBbWidth() * 0.67)
			* (1.44 - 0.44 * forming + 0.48 * dismissal);
		Vec3 center = target.getPosition(partial).subtract(camera);
		Vec3 chest = center.add(0, height * 0.64, 0);
		// The body yaw is interpolated and negated so that sin and cos of it give the target's
		// facing in the horizontal plane.
		double yaw = Math.toRadians(-Mth.rotLerp(partial, target.yBodyRotO, target.yBodyRot));
		Vec3 facing = new Vec3(Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 side = new Vec3(facing.z, 0, -facing.x);
		// Three broken rings around the chest, each split into eight segments with gaps.
		for (int band = -1; band <= 1; band++) {
			// Each band starts turned 1.55 rad away and twists into place as forming completes;
			// the bands are offset from each other by π/8.
			double angle = yaw + band * Math.PI / 8 + (1 - forming) * 1.55;
			double current = radius * (1 - 0.11 * Math.abs(band));
			// The top and bottom bands sit further from the chest while forming and spread out
			// again during dismissal.
			Vec3 plane = chest.add(0, band * height * (0.163 + 0.13 * (1 - forming) + 0.10 * dismissal), 0);
			for (int i = 0; i < 8; i++) {
				double start = angle + i * Math.PI / 4, end = start + Math.PI / 4;
				Vec3 a0 = plane.add(Math.sin(start) * current, 0, Math.cos(start) * current);
				Vec3 a1 = plane.add(Math.sin(end) * current, 0, Math.cos(end) * current);
				// The gap trimmed from each segment end grows from 5.5% to 24.5% of the segment as
				// the omen is dismissed.
				double gap = 0.055 + 0.19 * dismissal;
				Vec3 from = a0.lerp(a1, gap), to = a1.lerp(a0, gap);
				// Thickness follows the ring size but stays between 0.008 and 0.045.
				double thickness = Math.clamp(current * 0.021, 0.008, 0.045);
				mesh.tube(from, to, thickness * 3.1, thickness * 3.1, 0x42adfa,
					(int) (presence * (75 + 92 * trigger)));
				mesh.tube(from, to, thickness, thickness, 0xcbf9ff, (int) (presence * (158 + 90 * trigger)));
				// Hooks hang only from the lower and middle bands, on every other segment, giving
				// four per band.
				if (band < 1 && i % 2 == 0) {
					Vec3 hook = from.lerp(to, 0.5);
					double drain = height * (0.047 + 0.023 * trigger);
					mesh.tube(hook, hook.add(0, drain, 0), thickness, thickness * 0.64, 0xf1fdff,
						(int) (presence * (143 + 96 * trigger)));
				}
			}
		}
		// A diamond sigil in front of and behind the target.
		double unit = Math.min(radius * 0.54, height * 0.18);
		// sideBit -1 places a sigil behind the target and +1 in front, each 0.96 radii from the
		// chest.
		for (int sideBit = -1; sideBit <= 1; sideBit += 2) {
			Vec3 center0 = chest.add(facing.scale(sideBit * radius * 0.96));
			Vec3 top = center0.add(0, unit, 0), bottom = center0.add(0, -unit, 0);
			Vec3 left = center0.subtract(side.scale(unit * 0.73));
			Vec3 right = center0.add(side.scale(unit * 0.73));
			Vec3[] outline = {top, right, bottom, left};
			double thickness = Math.clamp(unit * 0.047, 0.008, 0.033);
			for (int i = 0; i < outline.length; i++) {
				Vec3 from = outline[i], to = outline[(i + 1) % outline.length];
				double gap = 0.18 * dismissal;
				mesh.tube(from.lerp(to, gap), to.lerp(from, gap), thickness, thickness, 0xe3fbff,
					(int) (presence * (193 + 62 * trigger)));
			}
			mesh.panel(top, right, bottom, left, 0x58baff, (int) (presence * (32 + 48 * trigger)));
			mesh.orb(center0, facing, unit * (0.15 + 0.23 * trigger + 0.19 * (1 - forming)), 0xddf9ff,
				(int) (presence * (136 + 115 * trigger)));
		}
	}

	/**
	 * The arcs contract over 12 ticks, and life stays full until age 15 and is gone by age 28,
	 * matching the treatment's prune time.
	 */
	private static void closedSorrow(Mesh mesh, TreatmentVisual visual, Vec3 camera, float partial, double now) {
		CloverClosedSorrowPayload packet = visual.packet();
		if (!(world.getEntity(packet.target()) instanceof LivingEntity target) || !target.isAlive())
			return;
		double age = Math.max(0, now - visual.start());
		double contraction = smooth(age / 12);
		double life = 1 - smooth((age - 15) / 13);
		double radius = packet.size();
		Vec3 center = target.getPosition(partial).subtract(camera).add(0, target.getBbHeight() * packet.woundHeight(), 0);
		Vec3 outward = packet.outward();
		// A near-zero outward vector from the payload falls back to the target's yaw direction,
		// since the arc geometry needs a unit horizontal direction.
		if (outward.lengthSqr() < 0.5)
			outward = Vec3.directionFromRotation(0, target.getYRot());
		Vec3 side = new Vec3(outward.z, 0, -outward.x);
		// Two arcs above and below the wound draw together as the treatment closes.
		int strands = 18;
		// Two arcs are drawn, one above and one below the wound, each from 18 segments.
		for (int opening = -1; opening <= 1; opening += 2) {
			Vec3 previous = null;
			for (int i = 0; i <= strands; i++) {
				// along spans about ±2.71 rad, so each arc wraps roughly 310 degrees around the
				// wound point and leaves its opening on the side opposite the outward direction.
				double along = ((double) i / strands - 0.5) * 5.42;
				double wide = radius * (1.21 - 0.24 * contraction);
				// The arcs start 0.45 radii apart and close to 0.08 radii as contraction
				// completes.
				double separation = radius * (0.37 * (1 - contraction) + 0.08);
				Vec3 point = center.add(outward.scale(Math.cos(along) * wide))
					.add(side.scale(Math.sin(along) * wide))
					.add(0, opening * separation + radius * 0.10 * Math.sin(along * 2 + age * 0.2), 0);
				if (previous != null) {
					mesh.tube(previous, point, 0.043 * radius, 0.043 * radius, 0x49a8fb, (int) (83 * life));
					mesh.tube(previous, point, 0.016 * radius, 0.016 * radius, 0xbbf9ff, (int) (215 * life));
				}
				previous = point;
			}
		}
		// Stitches across the wound appear from the middle outward once the arcs start closing.
		for (int suture = -3; suture <= 3; suture++) {
			// Stitches start from the middle at age 3 and each step outward begins 1.55 ticks
			// later, so the outermost pair starts at age 7.65 and is complete by 10.65.
			double stitch = smooth((age - 3 - Math.abs(suture) * 1.55) / 3.0);
			if (stitch <= 0)
				continue;
			double along = suture * 0.29;
			Vec3 point = center.add(outward.scale(Math.cos(along) * radius * 1.03))
				.add(side.scale(Math.sin(along) * radius));
			double separation = radius * (0.17 + 0.16 * (1 - contraction));
			Vec3 stitchDirection = side.scale(radius * 0.09).add(0, separation, 0);
			mesh.tube(point.subtract(stitchDirection), point.add(stitchDirection),
				0.024 * radius, 0.024 * radius, 0xe3fcff, (int) (235 * life * stitch));
		}
		mesh.orb(center.add(outward.scale(radius)), outward, radius * (0.13 + 0.15 * contraction),
			0xc6f6ff, (int) (168 * life));
	}

	/**
	 * The closing clock stops at the release tick, so a released prison keeps the shape it had at
	 * release while it fades over nine ticks.
	 */
	private static void eternalPrison(Mesh mesh, PrisonVisual visual, Vec3 camera, double now) {
		CloverEternalPrisonPayload packet = visual.packet();
		double closeClock = visual.release() < 0 ? now : Math.min(now, visual.release());
		double age = Math.max(0, closeClock - packet.start());
		double close = smooth(age / 14.0);
		double life = visual.release() < 0 ? 1 : 1 - smooth((now - visual.release()) / 9.0);
		double half = packet.half();
		Vec3 center = packet.center().subtract(camera);
		double rod = Math.min(0.065, 0.019 * half);
		boolean interior = packet.phase() == 1;
		// The interior variant, phase 1, adds an extra glow from age 14 that has faded by age 23.
		double caughtBreath = interior ? 1 - smooth((age - 14) / 9.0) : 0;
		// Six faces are built, one per axis and sign.
		for (Vec3 axis : new Vec3[]{new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)}) {
			Vec3 u0 = CloverReflectRay.right(axis), v0 = axis.cross(u0);
			for (int sign = -1; sign <= 1; sign += 2) {
				// Each face starts 1.23 half-widths out and closes to one half-width, then drifts
				// out by up to 0.12 half-widths more as it fades after release.
				Vec3 face = center.add(axis.scale(sign * half * (1.23 - 0.23 * close + (1 - life) * 0.12)));
				Vec3 horizontal = u0.scale(half * (0.38 + 0.62 * close));
				Vec3 vertical = v0.scale(half * (0.38 + 0.62 * close));
				Vec3 a = face.subtract(horizontal).subtract(vertical);
				Vec3 b = face.add(horizontal).subtract(vertical);
				Vec3 c = face.add(horizontal).add(vertical);
				Vec3 d = face.subtract(horizontal).add(vertical);
				mesh.panel(a, b, c, d, 0x54bffd, (int) ((10 + 16 * close + caughtBreath * 25) * life));
				if (axis.x > 0 && sign * face.x > 0 || axis.y > 0 && sign * face.y > 0 || axis.z > 0 && sign * face.z > 0)
					continue; // Faces turned away from the camera keep only their panel.
				for (List<Vec3> edge : List.of(List.of(a, b), List.of(b, c), List.of(c, d), List.of(d, a))) {
					Vec3 start = edge.getFirst(), end = edge.getLast();
					// Edge rods grow from 26% of each edge to the full edge as the prison closes.
					double reach = 0.26 + close * 0.74;
					mesh.tube(start, start.lerp(end, reach), rod * 2.5, rod * 2.5,
						0x388bf1, (int) (75 * life));
					mesh.tube(start, start.lerp(end, reach), rod, rod, 0xc5faff,
						(int) ((153 + caughtBreath * 86) * life));
				}
				// Short struts circle each visible face.
				for (int i = 0; i < 12; i++) {
					// Twelve short struts sit on a circle 0.61 half-widths across the face, scaled
					// by close, each tilted 0.85 rad off the radial direction.
					double angle = Math.TAU * i / 12;
					Vec3 root = face.add(u0.scale(Math.cos(angle) * half * 0.61 * close)).add(v0.scale(Math.sin(angle) * half * 0.61 * close));
					Vec3 radial = u0.scale(Math.cos(angle + 0.85)).add(v0.scale(Math.sin(angle + 0.85)));
					mesh.tube(root, root.add(radial.scale(half * 0.10)), rod * 0.55, rod * 0.45,
						0x94eaff, (int) ((70 + caughtBreath * 95) * close * life));
				}
			}
		}
	}

	/**
	 * The contact orb shrinks over seven ticks, the hand orb shows only for the first eight ticks,
	 * and four arches unfold between ages 3 and 15 while everything fades out by age 16.
	 */
	private static void inverseRelease(Mesh mesh, ReleaseVisual visual, Vec3 camera, double now) {
		CloverInverseReleasePayload packet = visual.packet();
		double age = Math.max(0, now - visual.start());
		double unfold = smooth((age - 3) / 12.0);
		double life = 1 - smooth(age / 16.0);
		Vec3 point = packet.point().subtract(camera);
		Vec3 normal = packet.normal();
		Vec3 u0 = CloverReflectRay.right(normal), v0 = normal.cross(u0);
		float scale = packet.size();
		mesh.orb(point, normal, scale * (0.13 + 0.19 * (1 - smooth(age / 7.0))), 0xc9faff, (int) (220 * life));
		if (age < 8) {
			Vec3 held = packet.hand().subtract(camera);
			mesh.orb(held, normal, 0.15 * (1 - age / 10.0), 0x66baff, (int) (175 * life));
		}
		for (int archIndex = 0; archIndex < 4; archIndex++) {
			double direction = archIndex * Math.PI / 2 + 0.35;
			Vec3 previous = null;
			for (int i = 0; i <= 5; i++) {
				double t = i / 5.0;
				// Each arch sweeps 0.8 rad at first and narrows to 0.2 rad as it unfolds, with a
				// small jitter that changes over time.
				double angle = direction + t * 0.8 * (1 - 0.75 * unfold)
					+ 0.065 * Math.sin(i * 19 + age * 1.4 + archIndex);
				// The arch radius grows outward along its length and again as it unfolds; e.g.
				// scale 1 at t = 1 and full unfold gives 0.53 + 0.30 + 0.64 = 1.47.
				double radius = scale * (0.53 + 0.30 * t + unfold * (0.44 + 0.20 * t));
				Vec3 current = point.add(u0.scale(Math.cos(angle) * radius)).add(v0.scale(Math.sin(angle) * radius))
					.add(normal.scale(scale * (unfold * 0.31 + 0.15 * Math.sin(t * 4 + archIndex))));
				if (previous != null) {
					mesh.tube(previous, current, 0.030 * scale, 0.026 * scale, 0x3e8bff, (int) (94 * life));
					mesh.tube(previous, current, 0.012 * scale, 0.009 * scale, 0xb8efff, (int) (217 * life));
				}
				previous = current;
			}
		}
	}

	/**
	 * Before impact the point moves from the origin toward the execution point by
	 * CloverGiantLightSword.drop(age); the blade's length grows from 25% to its full 18 widths
	 * over 16 ticks.
	 */
	private static void giantSword(Mesh mesh, CloverGiantLightSwordPayload packet, Vec3 camera, double now) {
		double age = now - packet.start();
		Vec3 caster = packet.origin().subtract(camera), executionPoint = packet.point().subtract(camera);
		Vec3 axis = executionPoint.subtract(caster).normalize();
		Vec3 side = CloverReflectRay.right(axis);
		// The flat of the blade is turned off the side axis; 0.87² + 0.493² ≈ 1, so the mix keeps
		// its length.
		Vec3 thickness = side.scale(0.87).add(axis.cross(side).scale(0.493));
		Vec3 broadSide = axis.cross(thickness);
		boolean impacted = packet.impact() >= 0;
		double sinceImpact = impacted ? Math.max(0, now - packet.impact()) : 0;
		double materialization = smooth(age / 16.0);
		double life = impacted ? 1 - smooth((sinceImpact - 9) / 17.0) : 1;
		float width = packet.scale();
		Vec3 point = impacted ? executionPoint : caster.lerp(executionPoint, CloverGiantLightSword.drop(age));
		double length = 18.0 * width * (0.25 + 0.75 * materialization);
		Vec3 crossguard = point.subtract(axis.scale(length));
		Vec3 riseEnd = point.lerp(crossguard, 0.32);
		double halfWidth = 1.47 * width * (0.16 + 0.84 * materialization);
		int opacity = (int) (233 * smooth(age / 3) * life);
		// The halo width follows the blade's silhouette as seen from the camera.
		Vec3 projection = axis.cross(point.lerp(crossguard, 0.50)).normalize();
		if (projection.lengthSqr() < 0.5)
			projection = thickness;
		// The larger of the edge-on thickness and 24% of the broad side matches the 0.24 width
		// factor in swordSection's diamond.
		double seamWidth = halfWidth * Math.max(Math.abs(thickness.dot(projection)), 0.24 * Math.abs(broadSide.dot(projection)));
		int core = packet.elsdocia() ? 0x64cdff : 0xffffff;
		int glitter = packet.elsdocia() ? 0xffcc65 : 0xffffff;
		// The blade is two stretches: from the point it widens to 78% of its half-width at 32% of
		// the way to the crossguard, then to its full half-width at the crossguard.
		mesh.swordHalo(point, riseEnd, projection, 0, seamWidth * 0.78, 0.58 * width, opacity / 3);
		mesh.swordHalo(riseEnd, crossguard, projection, seamWidth * 0.78, seamWidth, 0.58 * width, opacity / 3);
		mesh.swordSection(point, riseEnd, thickness, broadSide, 0, halfWidth * 0.78, core, opacity);
		mesh.swordSection(riseEnd, crossguard, thickness, broadSide, halfWidth * 0.78, halfWidth, core, opacity);
		Vec3 pommel = crossguard.subtract(axis.scale(3.6 * width));
		Vec3 escutcheon = pommel.subtract(axis.scale(0.82 * width));
		mesh.swordSection(crossguard, pommel, thickness, broadSide, 0.30 * width, 0.25 * width, glitter, opacity);
		mesh.swordSection(pommel, escutcheon, thickness, broadSide, 0.52 * width, 0, glitter, opacity);
		for (int side2 = -1; side2 <= 1; side2 += 2) {
			Vec3 quillon = crossguard.add(thickness.scale(side2 * 2.25 * width)).add(axis.scale(0.26 * width));
			mesh.swordSection(crossguard, quillon, axis, broadSide, 0.49 * width, 0.27 * width, glitter, opacity);
			mesh.swordSection(quillon, quillon.add(thickness.scale(side2 * 0.53 * width)).add(axis.scale(0.23 * width)),
				axis, broadSide, 0.27 * width, 0, glitter, opacity);
		}
		// For the first 20 ticks without impact, nine motes converge on the blade and a ground
		// ring fades in at the execution point; later it shows a flame trail and a spark, and
		// after impact only the shockwave.
		if (!impacted && age < 20) {
			Vec3 source = point.lerp(crossguard, 0.67);
			for (int i = 0; i < 9; i++) {
				double angle = i * 2.399 + age * 0.13;
				Vec3 direction = thickness.scale(Math.cos(angle)).add(broadSide.scale(Math.sin(angle)));
				Vec3 mote = source.add(direction.scale((0.5 + 4.4 * (1 - materialization)) * width))
					.add(axis.scale((i - 4) * length / 12.0));
				mesh.tube(mote.add(direction.scale(0.68 * width)), mote, 0, 0.055 * width, 0xffe5a1,
					(int) (102 * (1 - 0.69 * materialization)));
			}
			mesh.ring(executionPoint.add(0, 0.09, 0), new Vec3(0, 1, 0), 6.0 * width, (int) (58 * materialization));
		} else if (!impacted) {
			Vec3 flameEnd = escutcheon.subtract(axis.scale(3.7 * width));
			mesh.tube(flameEnd, escutcheon, 0, 0.49 * width, 0xfff0c0, 70);
			mesh.spark(crossguard, axis, 2.7 * width, 113);
		} else
			giantSwordImpact(mesh, executionPoint, width, sinceImpact);
	}

	/**
	 * The shockwave eases out quadratically to six widths by age 17; e.g. age 8.5 gives 1 - 0.5² =
	 * 0.75 of that. The flash lasts seven ticks and the rings fade from age 2 to 22.
	 */
	private static void giantSwordImpact(Mesh mesh, Vec3 point, double width, double age) {
		Vec3 up = new Vec3(0, 1, 0);
		double expansion = (1 - Math.pow(1 - Math.clamp(age / 17.0, 0, 1), 2)) * 6.0 * width;
		double life = 1 - smooth((age - 2) / 20.0);
		double flash = 1 - smooth(age / 7.0);
		Vec3 groundPoint = point.add(0, 0.11, 0);
		mesh.ring(groundPoint, up, expansion + 0.32, (int) (202 * life));
		// The inner ring's radius is kept from going negative.
		mesh.ring(groundPoint.add(0, 0.09, 0), up, Math.max(0, expansion * 0.74), (int) (118 * life));
		if (flash > 0) {
			mesh.orb(groundPoint, up, width * (1.8 + 0.45 * age), 0xffeabc, (int) (84 * flash));
			mesh.spark(groundPoint, up, width * (2.0 + 0.68 * age), (int) (240 * flash));
		}
	}

	/**
	 * Age stops at the release tick; life fades in over the last seven ticks before the payload's
	 * end while held, or out over five ticks after release.
	 */
	private static void binding(Mesh mesh, BindingVisual visual, Vec3 camera, float partial, double now) {
		CloverLightSwordBindingPayload packet = visual.packet();
		double age = (visual.released() < 0 ? now : Math.min(now, visual.released())) - packet.start();
		double life = visual.released() < 0 ? smooth((packet.end() - now) / 7.0)
			: 1 - smooth((now - visual.released()) / 5.0);
		// Threads follow the caught entity while it is loaded and fall back to the payload's
		// centre otherwise.
		Vec3 targetPoint = world.getEntity(packet.target()) instanceof LivingEntity caught
			? caught.getPosition(partial) : packet.center();
		Vec3 targetCenter = targetPoint.subtract(camera).add(0, packet.height() * 0.49, 0);
		double tetherRadius = packet.width() * 0.68 + 0.045;
		// Thread width follows the square root of half the target height, e.g. height 2 gives 1,
		// clamped between 0.52 and 3.1.
		double threadWidth = Math.clamp(Math.sqrt(packet.height() / 2.0), 0.52, 3.1);
		// Threads and coil only begin 34 ticks after the binding's start.
		double encircle = age - 34.0;
		// Swords drop in one after another around the target.
		for (int i = 0; i < packet.swords().size(); i++) {
			// Swords land one every four ticks, each falling over six ticks with height × (1 -
			// p²); e.g. p = 0.5 leaves 75% of the drop.
			double fall = age - i * 4.0;
			if (fall < 0)
				continue;
			CloverLightSwordBindingPayload.Sword sword = packet.swords().get(i);
			double progress = Math.clamp(fall / 6.0, 0, 1);
			double height = sword.drop() * (1 - progress * progress);
			Vec3 base = sword.foot().subtract(camera).add(0, height, 0);
			Vec3 radial = sword.foot().subtract(packet.center()).multiply(1, 0, 1).normalize();
			Vec3 guardAxis = new Vec3(radial.z, 0, -radial.x);
			bindingSword(mesh, base, guardAxis, radial, sword.height(),
				(int) (224 * life * smooth(fall / 1.3)));
			// Each sword's thread reaches toward the target before the coil forms.
			double wireAge = smooth((encircle - i % 3 * 0.58) / 4.5);
			// Threads start in groups of three, staggered by 0.58 ticks, and reach the knot from
			// CloverLightSwordBinding.threadKnot over 4.5 ticks.
			if (wireAge <= 0)
				continue;
			Vec3 pommel = base.add(0, sword.height() * 0.97, 0);
			Vec3 wireEnd = CloverLightSwordBinding.threadKnot(targetPoint, packet.width(), packet.height(),
				radial, i).subtract(camera);
			mesh.bindingLine(pommel, pommel.lerp(wireEnd, wireAge), 0.012 * threadWidth, (int) (194 * life));
		}
		double encircleStart = 2.4;
		double encircleRate = 7.0;
		// The coil starts 2.4 ticks after the threads begin and completes seven ticks later,
		// growing its segment count toward 66 segments that span three turns (6π) and descend by
		// 0.24 of the target's height.
		double encircleAge = smooth((encircle - encircleStart) / encircleRate);
		int loopSegments = (int) (66 * encircleAge);
		Vec3 previous = null;
		for (int i = 0; i <= loopSegments; i++) {
			double t = i / 66.0;
			double angle = t * Math.PI * 6 + 0.55;
			Vec3 loop = targetCenter.add(Math.cos(angle) * tetherRadius,
				packet.height() * (0.12 - 0.24 * t), Math.sin(angle) * tetherRadius);
			if (previous != null)
				mesh.bindingLine(previous, loop, 0.017 * threadWidth, (int) (205 * life));
			previous = loop;
		}
	}

	/**
	 * Builds an upright sword with its point at base and the hilt at the top: a blade up to 64% of
	 * the height, then grip, escutcheon, pommel and a cap that closes at full height.
	 */
	private static void bindingSword(Mesh mesh, Vec3 base, Vec3 thickness, Vec3 broadSide, double height, int alpha) {
		Vec3 riseEnd = base.add(0, height * 0.29, 0), crossguard = base.add(0, height * 0.64, 0);
		Vec3 escutcheon = base.add(0, height * 0.89, 0), pommel = base.add(0, height * 0.945, 0);
		// seamSide is horizontal and perpendicular to the camera-relative base position; directly
		// under the camera it becomes zero and the thickness axis is used instead.
		Vec3 seamSide = new Vec3(-base.z, 0, base.x).normalize();
		if (seamSide.lengthSqr() < 0.5) seamSide = thickness;
		double seamWidth = Math.max(Math.abs(seamSide.dot(thickness)), 0.24 * Math.abs(seamSide.dot(broadSide)));
		mesh.swordHalo(base, riseEnd, seamSide, 0, height * 0.105 * seamWidth, height * 0.075, alpha / 3);
		mesh.swordHalo(riseEnd, crossguard, seamSide, height * 0.105 * seamWidth, height * 0.120 * seamWidth, height * 0.075, alpha / 3);
		mesh.swordSection(base, riseEnd, thickness, broadSide, 0, height * 0.105, alpha);
		mesh.swordSection(riseEnd, crossguard, thickness, broadSide, height * 0.105, height * 0.120, alpha);
		mesh.swordSection(crossguard, escutcheon, thickness, broadSide, height * 0.036, height * 0.030, alpha);
		mesh.swordSection(escutcheon, pommel, thickness, broadSide, height * 0.030, height * 0.057, alpha);
		mesh.swordSection(pommel, base.add(0, height, 0), thickness, broadSide, height * 0.057, 0, alpha);
		for (int side = -1; side <= 1; side += 2) {
			Vec3 quillon = crossguard.add(thickness.scale(side * height * 0.21));
			mesh.swordSection(crossguard, quillon, new Vec3(0, 1, 0), broadSide,
				height * 0.033, height * 0.046, alpha);
			mesh.swordSection(quillon, quillon.add(thickness.scale(side * height * 0.045)), new Vec3(0, 1, 0),
				broadSide, height * 0.046, 0, alpha);
		}
	}

	private static void travellingArrow(Mesh mesh, LivingEntity caster, Vec3 camera, float partial,
		float scale, double progress) {
		// The arrow forms above the caster, tilted slightly upward from the view direction.
		Vec3 axis = caster.getViewVector(partial).add(0, 0.24, 0).normalize();
		Vec3 halfThickness = CloverReflectRay.right(axis);
		Vec3 broadSide = axis.cross(halfThickness);
		double formed = smooth(progress / 0.67);
		double length = scale * (0.44 + 0.56 * formed);
		// The arrow floats 2.8 blocks above the eyes and higher when its axis is steep, so a long
		// arrow pointing up or down stays clear of the caster.
		Vec3 center = caster.getEyePosition(partial).subtract(camera).add(0, 2.8 + Math.abs(axis.y) * 4.0 * length, 0);
		Vec3 feathers = center.subtract(axis.scale(5.2 * length));
		Vec3 nock = center.add(axis.scale(5.6 * length));
		Vec3 shoulders = nock.subtract(axis.scale(1.72 * length));
		int opacity = (int) (220 * smooth(progress / 0.28));
		mesh.tube(feathers, shoulders, 0.16 * length, 0.085 * length, 0xffffff, opacity);

		// 0.68² + 0.7332² ≈ 1, so the head's width axis keeps unit length.
		Vec3 halfWidth = halfThickness.scale(0.68).add(broadSide.scale(0.7332));
		Vec3 widthNormal = axis.cross(halfWidth);
		Vec3 neck = nock.subtract(axis.scale(0.95 * length));
		mesh.swordSection(shoulders.add(axis.scale(0.25 * length)), neck, halfWidth, widthNormal,
			0.14 * length, 0.49 * length, opacity);
		mesh.swordSection(neck, nock, halfWidth, widthNormal, 0.49 * length, 0, opacity);
		for (int side = -1; side <= 1; side += 2) {
			Vec3 barb = shoulders.add(halfWidth.scale(side * 0.40 * length));
			mesh.orb(barb, axis, 0.40 * length, 0xffffff, opacity);
		}

		Vec3 broadStart = feathers.add(axis.scale(1.65 * length));
		Vec3 broadEnd = feathers.subtract(axis.scale(0.47 * length));
		mesh.swordSection(broadStart, feathers.add(axis.scale(0.88 * length)), halfWidth, widthNormal,
			0.13 * length, 0.58 * length, opacity);
		mesh.swordSection(feathers.add(axis.scale(0.88 * length)), broadEnd, halfWidth, widthNormal,
			0.58 * length, 0.32 * length, opacity);
		// A soft halo along the shaft.
		Vec3 projection = axis.cross(center).normalize();
		if (projection.lengthSqr() < 0.5) projection = halfWidth;
		mesh.swordHalo(feathers, shoulders, projection, 0.16 * length, 0.085 * length,
			0.25 * length, opacity / 3);
	}

	private static void travelBeam(Mesh mesh, LivingEntity caster, Vec3 camera, float partial,
		CloverTravellingArrowPayload packet, double age) {
		// The beam trails behind the caster along the launch direction.
		Vec3 axis = packet.direction();
		double renderScale = packet.scale();
		Vec3 mouth = caster.getPosition(partial);
		double height = caster.getBbHeight() * 0.52;
		Vec3 source = mouth.subtract(camera).add(0, height, 0);
		// The visible length is the distance already travelled along the launch axis plus 0.5,
		// capped at 15 scaled blocks; e.g. six blocks travelled at scale 1 draws 6.5 blocks.
		double actual = Math.max(0, mouth.subtract(packet.origin()).dot(axis));
		double visibleLength = Math.min(actual + 0.5, 15.0 * renderScale);
		drawTravelBeam(mesh, source, axis, renderScale, visibleLength);
		// Companions still loaded are drawn with thinner copies of the beam at the same length.
		for (int companion : packet.companions())
			if (world.getEntity(companion) instanceof LivingEntity held)
				drawTravelBeam(mesh, held.getPosition(partial).subtract(camera).add(0, held.getBbHeight() * 0.52, 0),
					axis, renderScale * 0.66, visibleLength);
		// A launch flash at the origin lasts four ticks.
		double flash = 1 - smooth(age / 4.0);
		if (flash > 0) {
			Vec3 origin = packet.origin().subtract(camera).add(0, height, 0);
			mesh.orb(origin, axis, renderScale * (1.1 - 0.38 * flash), 0xfff6d2, (int) (90 * flash));
			mesh.spark(origin, axis, 1.07 * renderScale, (int) (180 * flash));
		}
	}

	/**
	 * The trail is a cone from almost nothing at the tail to 0.27 scale just ahead of the caster,
	 * wrapped in a faint wider glow, and capped by a pointed tip 1.1 scaled blocks long.
	 */
	private static void drawTravelBeam(Mesh mesh, Vec3 source, Vec3 axis, double renderScale, double visibleLength) {
		Vec3 tail = source.subtract(axis.scale(visibleLength));
		Vec3 neck = source.add(axis.scale(0.87 * renderScale));
		mesh.tube(tail, neck, 0.015 * renderScale, 0.27 * renderScale, 0xffffff, 218);
		mesh.tube(tail, neck, 0.040 * renderScale, 0.55 * renderScale, 0xfff6d2, 32);
		mesh.tube(neck, neck.add(axis.scale(1.1 * renderScale)), 0.27 * renderScale, 0,
			0xffffff, 166);
	}

	private static void swordCharge(Mesh mesh, Visual visual, LivingEntity caster, Vec3 camera, float partial, double now) {
		Vec3 view = caster.getViewVector(partial);
		Vec3 hand = CloverLemielLightSword.thrustHand(caster, caster.getEyePosition(partial), view,
			caster.getViewYRot(partial)).subtract(camera);
		// The glow at the thrust hand only starts after 24% of the windup and reaches full size at
		// the end.
		double progress = smooth((visual.age(now) / visual.packet.windupTicks() - 0.24) / 0.76);
		double scale = visual.packet.scale() * progress;
		mesh.orb(hand, view, 0.24 * scale, 0xffeac4, (int) (95 * progress));
		mesh.spark(hand, view, 0.68 * scale, (int) (205 * progress));
		Vec3 side = CloverReflectRay.right(view), up = view.cross(side);
		for (int i = 0; i < 4; i++) {
			double angle = i * Math.PI * 0.5 + now * 0.23;
			Vec3 direction = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
			// Four motes circle the hand and close in on it as progress rises.
			Vec3 mote = hand.add(direction.scale(0.31 + 0.43 * (1 - progress)))
				.add(view.scale(0.35 * (1 - progress)));
			mesh.tube(mote, mote.lerp(hand, 0.35), 0.014, 0.001, 0xffe8b0, (int) (165 * progress));
		}
	}

	/**
	 * Skips near-zero thrusts; the tip reaches the far point at age 1.25, and life holds until age
	 * 3 and is gone by age 10.
	 */
	private static void swordThrust(Mesh mesh, Visual visual, Vec3 camera, double now) {
		Vec3 hand = visual.packet.from().subtract(camera);
		Vec3 descriptionTip = visual.packet.to().subtract(camera);
		double descriptionLength = hand.distanceTo(descriptionTip);
		if (descriptionLength < 0.045)
			return;
		double age = visual.age(now);
		double progress = smooth((age + 0.55) / 1.8);
		double life = 1 - smooth((age - 3) / 7.0);
		if (life <= 0)
			return;
		Vec3 axis = descriptionTip.subtract(hand).scale(1 / descriptionLength);
		Vec3 right = CloverReflectRay.right(axis);
		Vec3 sideAxis = right.scale(0.64).add(axis.cross(right).scale(0.7684));
		Vec3 broadAxis = axis.cross(sideAxis);
		Vec3 tip = hand.lerp(descriptionTip, progress);
		// The blade's scale is capped at 53% of the thrust length so short thrusts stay in
		// proportion, and it grows from 60% to full as the tip extends.
		double scale = Math.min(visual.packet.scale(), descriptionLength * 0.53) * (0.60 + 0.40 * progress);
		double halfWidth = 0.73 * scale;
		Vec3 crossguard = hand.add(axis.scale(Math.min(0.27 * scale, descriptionLength * progress * 0.35)));
		Vec3 halfShoulder = crossguard.lerp(tip, 0.08), taper = crossguard.lerp(tip, 0.73);
		int alpha = (int) (220 * life);
		Vec3 projection = axis.cross(hand.lerp(tip, 0.5)).normalize();
		if (projection.lengthSqr() < 0.5) projection = sideAxis;
		// Seam width follows the same silhouette rule as the giant sword, keeping the halo as wide
		// as the blade looks from the camera.
		double seamWidth = halfWidth * Math.max(Math.abs(sideAxis.dot(projection)), 0.24 * Math.abs(broadAxis.dot(projection)));
		double halo = 0.26 * scale;
		mesh.swordHalo(crossguard, halfShoulder, projection, seamWidth * 0.65, seamWidth, halo, alpha / 3);
		mesh.swordHalo(halfShoulder, taper, projection, seamWidth, seamWidth * 0.71, halo, alpha / 3);
		mesh.swordHalo(taper, tip, projection, seamWidth * 0.71, 0, halo, alpha / 3);
		mesh.swordSection(crossguard, halfShoulder, sideAxis, broadAxis, halfWidth * 0.65, halfWidth, alpha);
		mesh.swordSection(halfShoulder, taper, sideAxis, broadAxis, halfWidth, halfWidth * 0.71, alpha);
		mesh.swordSection(taper, tip, sideAxis, broadAxis, halfWidth * 0.71, 0, alpha);
		mesh.swordSection(hand.subtract(axis.scale(0.49 * scale)), crossguard, sideAxis, broadAxis,
			0.08 * scale, 0.13 * scale, alpha);
		for (int side = -1; side <= 1; side += 2) {
			// Two guard points sit either side of the crossguard, slightly behind it.
			Vec3 tsuba = crossguard.add(sideAxis.scale(side * 0.91 * scale)).subtract(axis.scale(0.16 * scale));
			mesh.swordSection(crossguard, tsuba, axis, broadAxis, 0.16 * scale, 0, alpha);
		}
	}

	/**
	 * Each emitter's growth is delayed by 2.1% of progress per index and completes 62% later, so
	 * emitters swell one after another.
	 */
	private static void gloriaCharge(Mesh mesh, Visual visual, Vec3 facing, Vec3 camera, double now) {
		double age = visual.age(now);
		double progress = Math.clamp(age / visual.packet.windupTicks(), 0, 1);
		double scale = visual.packet.scale();
		Vec3 side = CloverReflectRay.right(facing), up = facing.cross(side);
		for (int i = 0; i < visual.packet.emitters().size(); i++) {
			Vec3 emitter = visual.packet.emitters().get(i).subtract(camera);
			double widen = smooth((progress - i * 0.021) / 0.62);
			// A ±6% breathing pulse, offset per emitter.
			double breath = 0.94 + 0.06 * Math.cos(age * 0.62 + i);
			double orb = (0.14 + widen * 0.28) * scale * breath;
			mesh.orb(emitter, facing, orb * 1.65, 0xffb641, (int) (30 * widen));
			mesh.orb(emitter, facing, orb, 0xffe088, (int) (81 * widen));
			mesh.orb(emitter, facing, orb * 0.60, 0xfff7d1, (int) (167 * widen));
			mesh.spark(emitter, facing, orb * (1.35 + widen), (int) (160 * widen));
			for (int t = 0; t < 4; t++) {
				double phase = age * 0.42 + i * 1.5 + t * Math.PI / 2;
				Vec3 direction = side.scale(Math.cos(phase)).add(up.scale(Math.sin(phase)))
					.add(facing.scale(Math.sin(phase * 2) * 0.33));
				Vec3 mote = emitter.add(direction.scale(scale * (1.06 - progress * 0.47)));
				mesh.tube(mote, mote.lerp(emitter, 0.32), 0.01 * scale, 0.04 * scale,
					0xffd16a, (int) (155 * widen));
			}
		}
	}

	/** A layered glowing sphere with rays turning around it. */
	private static void miniatureSun(Mesh mesh, Vec3 center, Vec3 facing, double scale, double age, double fade) {
		// Three nested orbs from a faint wide red shell to a bright small core, with nine rays
		// turning at 0.12 rad per tick and bent sideways at their tips.
		mesh.orb(center, facing, scale * 1.40, 0xff4510, (int) (38 * fade));
		mesh.orb(center, facing, scale, 0xff8116, (int) (205 * fade));
		mesh.orb(center, facing, scale * 0.76, 0xffe891, (int) (250 * fade));
		Vec3 side = CloverReflectRay.right(facing), up = facing.cross(side);
		for (int ray = 0; ray < 9; ray++) {
			double angle = ray * Math.PI * 2 / 9 + age * 0.12;
			Vec3 direction = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
			Vec3 guard = facing.cross(direction);
			Vec3 base = center.add(direction.scale(scale * 0.86));
			Vec3 tip = center.add(direction.scale(scale * (1.22 + 0.13 * Math.sin(age * 0.65 + ray))))
				.add(guard.scale(scale * 0.22));
			mesh.tube(base, tip, scale * 0.14, 0, 0xff7620, (int) (180 * fade));
		}
	}

	/**
	 * Three cases: an unburst spell 16 wave drawn as a beam that fades between ages 5 and 7, a
	 * spell 17 contact ring at a fixed radius fading between ages 5 and 8, and a burst whose
	 * radius comes from CloverDwellerImpact.bloomRadius and fades between ages 12 and 39.
	 */
	private static void dwellerImpact(Mesh mesh, Visual visual, Vec3 camera, double now) {
		CloverAviorPayload packet = visual.packet;
		Vec3 launch = packet.from().subtract(camera), contact = packet.to().subtract(camera);
		double age = visual.age(now);
		double scale = packet.scale();
		boolean contactVisual = packet.spell() == 17;
		if (!packet.burst() && !contactVisual) {
			double shimmer = 1 + 0.035 * Math.sin(now * 1.1);
			dwellerWave(mesh, launch, contact, 0.34 * scale, scale * shimmer, 1 - smooth((age - 5) / 2.0));
			return;
		}
		double radius = contactVisual ? scale : CloverDwellerImpact.bloomRadius(age, scale);
		double fade = contactVisual ? 1 - smooth((age - 5) / 3.0) : 1 - smooth((age - 12) / 27.0);
		if (fade <= 0)
			return;
		Vec3 up = new Vec3(0, 1, 0);
		mesh.ring(contact.add(0, 0.35, 0), up, radius, (int) (225 * fade));
		Vec3 previousFoot = null, previousLip = null;
		// 65 points give 64 segments; the last angle is a full turn, so the wall closes on itself.
		for (int segment = 0; segment <= 64; segment++) {
			double angle = Math.PI * 2 * segment / 64.0;
			// Two sine ripples with 7 and 13 lobes move in opposite directions around the wall.
			double wave = 0.045 * Math.sin(angle * 7 - now * 0.15) + 0.025 * Math.cos(angle * 13 + now * 0.21);
			Vec3 side = new Vec3(Math.cos(angle), 0, Math.sin(angle));
			Vec3 foot = contact.add(side.scale(radius * (0.70 + wave)))
				.add(0, -radius * 0.22, 0);
			Vec3 lip = contact.add(side.scale(radius * (0.98 + wave)))
				.add(0, radius * (0.035 + 0.048 * Math.sin(angle * 9 + now * 0.18)), 0);
			if (previousFoot != null) {
				// A rippling wall with a jagged crest on top.
				mesh.panel(previousFoot, foot, lip, previousLip, 0xfc5610, (int) (155 * fade));
				double bite = (0.14 + 0.09 * Math.sin(angle * 5 + now * 0.15)
					+ 0.065 * Math.cos(angle * 17 - now * 0.21)) * radius;
				Vec3 teeth = lip.add(side.scale(0.090 * radius))
					.add(-side.z * 0.035 * radius, bite, side.x * 0.035 * radius);
				// Each segment adds one extra triangle as a flame tooth rising above the lip,
				// faint at its tip.
				mesh.vertex(previousLip, 0, 0, 0xff9f22, (int) (210 * fade));
				mesh.vertex(lip, 1, 0, 0xffc33e, (int) (205 * fade));
				mesh.vertex(teeth, 0.5f, 1, 0xd93e0b, (int) (65 * fade));
			}
			previousFoot = foot;
			previousLip = lip;
		}
		mesh.orb(contact, up, radius * 0.17, 0xffffda, (int) (225 * fade));
		mesh.ring(contact.add(0, 0.55, 0), up, radius * (0.42 + 0.08 * Math.sin(now * 0.4)), (int) (140 * fade));
	}

	/**
	 * Three nested tubes from a faint wide sheath to a bright core, plus rings near the start and
	 * at the end; a degenerate direction or a spent fade draws nothing.
	 */
	private static void dwellerWave(Mesh mesh, Vec3 from, Vec3 to, double fromScale, double toScale, double fade) {
		Vec3 axis = to.subtract(from).normalize();
		if (axis.lengthSqr() < 0.5 || fade <= 0)
			return;
		mesh.tube(from, to, 1.30 * fromScale, 1.25 * toScale, 0x68e4c1, (int) (85 * fade));
		mesh.tube(from, to, fromScale, toScale, 0xdaffdb, (int) (220 * fade));
		mesh.tube(from, to, 0.79 * fromScale, 0.84 * toScale, 0xffffef, (int) (255 * fade));
		mesh.ring(from.lerp(to, 0.13), axis, 1.30 * fromScale, (int) (220 * fade));
		mesh.ring(to, axis, toScale * 1.06, (int) (180 * fade));
	}

	private static void eonCharge(Mesh mesh, Visual visual, LivingEntity caster, Vec3 camera, float partial, double now) {
		// The gathering point rises up to 0.94 above the eyes as the charge progresses, and sits
		// 0.32 to one side and 0.65 ahead.
		double age = visual.age(now), progress = smooth(age / visual.packet.windupTicks());
		Vec3 up = new Vec3(0, 1, 0);
		Vec3 facing = caster.getViewVector(partial);
		boolean mainHand = caster.getMainHandItem().is(IxnetixModItems.DEMON_DWELLER_LICHT.get());
		// Same arm rule as pose's spell 13 branch: the main arm when the main hand holds
		// DEMON_DWELLER_LICHT and the other arm otherwise.
		boolean right = caster.getMainArm() == HumanoidArm.RIGHT == mainHand;
		Vec3 horizontal = Vec3.directionFromRotation(0, caster.getViewYRot(partial));
		Vec3 side = horizontal.cross(up);
		Vec3 hand = caster.getEyePosition(partial).subtract(camera).add(0, 0.94 * progress, 0)
			.add(side.scale(right ? 0.32 : -0.32)).add(horizontal.scale(0.65));
		// One thread comes from each emitter plus three extra sources 1.6 below and 2.1 out from
		// the hand, spaced 2.4 rad apart.
		for (int i = 0; i < visual.packet.emitters().size() + 3; i++) {
			double angle = i * 2.4;
			Vec3 source = i < visual.packet.emitters().size()
				? visual.packet.emitters().get(i).subtract(camera)
				: hand.add(Math.cos(angle) * 2.1, -1.6, Math.sin(angle) * 2.1);
			// A bright pulse runs along each thread every 17 ticks, offset per thread; flash peaks
			// where t matches the pulse and is zero more than 0.2 away.
			double pulse = (age / 17.0 + i * 0.23) % 1;
			Vec3 previous = source;
			for (int point = 1; point <= 16; point++) {
				double t = point / 16.0, arc = Math.sin(Math.PI * t);
				Vec3 next = source.lerp(hand, t).add(Math.cos(angle + t * 5 + age * 0.07) * arc * 0.5,
					arc * (0.6 + progress), Math.sin(angle + t * 5 + age * 0.07) * arc * 0.5);
				double flash = Math.max(0, 1 - Math.abs(pulse - t) * 5);
				mesh.bindingLine(previous, next, 0.009 + 0.040 * flash, (int) ((65 + 170 * flash) * smooth(age / 5)));
				previous = next;
			}
		}
		mesh.orb(hand, up, 0.06 + 0.38 * progress, 0xffe79a, 155);
		mesh.spark(hand, facing, (0.20 + 1.50 * progress) * visual.packet.scale(), 225);
		mesh.ring(hand, up, 0.15 + 1.1 * (1 - progress), (int) (140 * progress));
	}

	/**
	 * The blade reaches the target over two ticks; from age 2 the impact flash, spark and rings
	 * grow over nine ticks, and the whole strike fades out by age 12.
	 */
	private static void eonStrike(Mesh mesh, Visual visual, Vec3 camera, double now) {
		Vec3 hand = visual.packet.from().subtract(camera), target = visual.packet.to().subtract(camera);
		Vec3 facing = target.subtract(hand).normalize();
		if (facing.lengthSqr() < 0.5)
			return;
		double age = visual.age(now), out = 1 - smooth(age / 12.0), scale = visual.packet.scale();
		Vec3 thickness = CloverReflectRay.right(facing), broadSide = facing.cross(thickness);
		Vec3 reachingBlade = hand.lerp(target, smooth((age + 1) / 3.0));
		double width = scale * (0.55 + 0.45 * out);
		// Thickness and broad side are passed swapped compared with other blades, so this blade's
		// wide face lies along broadSide.
		mesh.swordSection(hand, reachingBlade, broadSide, thickness,
			width * 0.33, width * 2.70, 0xffcf76, (int) (180 * out));
		mesh.swordSection(hand, reachingBlade, broadSide, thickness,
			width * 0.23, width * 2.05, 0xfffbe9, (int) (255 * out));
		mesh.swordHalo(hand, reachingBlade, broadSide, width * 0.33, width * 2.70, width * 0.85, (int) (150 * out));
		if (age < 2)
			return;
		double impact = smooth((age - 2) / 9.0);
		mesh.orb(target, facing, scale * (0.55 + 1.9 * impact), 0xfff6ca, (int) (210 * out));
		mesh.spark(target, facing, scale * (2 + 5 * impact), (int) (255 * out));
		mesh.ring(target, facing, scale * (0.5 + 3.4 * impact), (int) (230 * out));
		mesh.ring(target, broadSide.add(facing.scale(0.5)).normalize(), scale * (0.35 + 2.7 * impact), (int) (175 * out));
	}

	private static void solarCharge(Mesh mesh, Visual visual, LivingEntity caster, Vec3 camera, float partial, double now) {
		double age = visual.age(now);
		Vec3 view = caster.getViewVector(partial);
		Vec3 hand = CloverLampOfAvior.castingHand(caster, caster.getEyePosition(partial), view,
			caster.getViewYRot(partial));
		// The sun grows from 0.045 to 0.225 times the payload scale over the windup.
		double scale = (0.045 + 0.18 * smooth(age / visual.packet.windupTicks())) * visual.packet.scale();
		// Spell 10 adds six embers closing in on the hand and makes the sun 35% larger.
		if (visual.packet.spell() == 10) {
			double progress = smooth(age / visual.packet.windupTicks());
			Vec3 center = hand.subtract(camera), side = CloverReflectRay.right(view), up = view.cross(side);
			double radius = (0.10 + 0.77 * (1 - progress)) * visual.packet.scale();
			for (int i = 0; i < 6; i++) {
				double angle = i * Math.PI / 3.0 + age * 0.13;
				Vec3 direction = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
				// Embers close in on the hand as the charge completes.
				Vec3 start = center.add(direction.scale(radius)).subtract(view.scale(radius * 0.24));
				mesh.tube(start, start.lerp(center, 0.36), 0.023 * visual.packet.scale(), 0.009, 0xff9933,
					(int) (195 * (1 - progress)));
			}
			scale *= 1.35;
		}
		miniatureSun(mesh, hand.subtract(camera), view, scale, age, 1);
	}

	private static void solarBeam(Mesh mesh, Visual visual, Vec3 camera, double now) {
		CloverAviorPayload packet = visual.packet;
		Vec3 hand = packet.from().subtract(camera), tip = packet.to().subtract(camera);
		Vec3 facing = tip.subtract(hand).normalize();
		if (facing.lengthSqr() < 0.5)
			return;
		// The beam narrows to 55% of its scale and fades out over ten ticks.
		double age = visual.age(now), life = 1 - smooth(age / 10.0);
		double scale = packet.scale() * (0.55 + 0.45 * life);
		// Spell 10 makes the beam 32% wider, and its burst adds eight petals opening backward from
		// the tip.
		if (packet.spell() == 10) {
			scale *= 1.32;
			if (packet.burst()) {
				Vec3 side = CloverReflectRay.right(facing), up = facing.cross(side);
				for (int i = 0; i < 8; i++) {
					double angle = i * Math.PI / 4.0;
					Vec3 blossom = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)))
						.subtract(facing.scale(0.45));
					double length = (0.18 + age * 0.09) * visual.packet.scale();
					mesh.tube(tip.add(blossom.scale(length * 0.58)),
						tip.add(blossom.scale(length)), 0.035 * scale, 0.005,
						0xff8e24, (int) (200 * life));
				}
			}
		}
		miniatureSun(mesh, hand, facing, 0.23 * scale, age, life);
		mesh.tube(hand, tip, 0.107 * scale, 0.067 * scale, 0xff400a, (int) (110 * life));
		mesh.tube(hand, tip, 0.055 * scale, 0.039 * scale, 0xffa229, (int) (215 * life));
		mesh.tube(hand, tip, 0.026 * scale, 0.022 * scale, 0xfff7d5, (int) (250 * life));
		if (packet.burst())
			mesh.spark(tip, facing, (0.32 + age * 0.055) * scale, (int) (235 * life));
	}

	/**
	 * gather fills over the first 30% of the windup; accept runs from 52% to 98% and moves the
	 * swirl from the chest to the hand while shrinking it to 20%. E.g. progress 0.75 gives gather
	 * 1, accept 0.5 and radius 1.5 × 0.6 = 0.9 scale.
	 */
	private static void charge(Mesh mesh, Visual visual, LivingEntity caster, Vec3 camera, float partial, double now) {
		double age = visual.age(now), progress = Math.clamp(age / visual.packet.windupTicks(), 0, 1);
		Vec3 facing = caster.getViewVector(partial);
		Vec3 eye = caster.getEyePosition(partial);
		Vec3 hand = CloverLampOfAvior.castingHand(caster, eye, facing, caster.getViewYRot(partial)).subtract(camera);
		Vec3 chest = eye.subtract(camera).add(0, -0.48 * caster.getScale(), 0);
		double scale = visual.packet.scale() * caster.getScale();
		double gather = smooth(progress / 0.30);
		double accept = smooth((progress - 0.52) / 0.46);
		double radius = scale * (1.18 * gather + 0.32) * (1 - 0.80 * accept);
		Vec3 center = chest.lerp(hand, accept);
		for (int i = 0; i < 9; i++) {
			double angle = i * Math.PI * 2 / 9.0 + age * 0.32;
			Vec3 radial = new Vec3(Math.cos(angle), 0.08 * Math.sin(angle * 3), Math.sin(angle));
			Vec3 point = center.add(radial.scale(radius)).add(0, Math.sin(angle * 2 + i) * 0.72 * radius, 0);
			Vec3 tail = point.add(radial.scale(0.18 * scale)).add(0, -(0.38 + 0.32 * gather) * scale, 0);
			mesh.tube(tail, point, 0.012 * scale, (0.029 + 0.028 * gather) * scale,
				0xffbf45, (int) (105 * gather));
			mesh.spark(point, radial, 0.13 * scale * gather, (int) (165 * gather));
		}
		mesh.spark(hand, facing, (0.12 + 0.58 * accept) * scale * gather,
			(int) (82 * gather + 140 * accept));
	}

	/**
	 * speed is the travel time in ticks, the length over 24 (30 for gloria) clamped to 0.25–1.8;
	 * e.g. 12 blocks gives 0.5, and the tip arrives at age 0.2. The beam stays full until age 0.5
	 * and is gone by 5.5.
	 */
	private static void blast(Mesh mesh, Visual visual, Vec3 camera, double now) {
		Vec3 from = visual.packet.from().subtract(camera), to = visual.packet.to().subtract(camera);
		double length = from.distanceTo(to);
		// A near-zero length keeps a fixed axis so the arc and spark directions stay defined.
		Vec3 axis = length > 0.005 ? to.subtract(from).scale(1 / length) : new Vec3(0, 0, 1);
		double age = visual.age(now), life = Math.clamp(1 - (age - 0.5) / 5.0, 0, 1);
		double packetScale = visual.packet.scale();
		double speed = Math.clamp(length / (visual.packet.gloria() ? 30.0 : 24.0), 0.25, 1.8);
		double fraction = Math.clamp((age + 0.3) / speed, 0, 1);
		Vec3 tip = from.lerp(to, fraction);
		double radius = packetScale * (0.16 + 0.52 * life)
			* (visual.packet.gloria() ? 0.84 : 1.0);
		if (life > 0 && length > 0.04) {
			mesh.tube(from, tip, radius * 1.65, radius * 1.02, 0xff981c, (int) (24 * life));
			mesh.tube(from, tip, radius * 1.18, radius * 0.81, 0xffca55, (int) (47 * life));
			mesh.tube(from, tip, radius * 0.82, radius * 0.59, 0xffdf84, (int) (88 * life));
			mesh.tube(from, tip, radius * 0.48, radius * 0.42, 0xfff7ce, (int) (194 * life));
			Vec3 side = CloverReflectRay.right(axis), up = axis.cross(side);
			for (int arc = 0; arc < 5; arc++) {
				double angle = arc * Math.PI * 0.4 + age * 0.38;
				Vec3 direction = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
				mesh.tube(from.lerp(tip, 0.09 * arc).add(direction.scale(radius * 0.85)),
					tip.add(direction.scale(radius * 0.32)), radius * 0.09, radius * 0.015,
					0xffe79d, (int) (150 * life));
			}
			mesh.spark(from, axis, 1.03 * packetScale * life, (int) (155 * life));
		}
		// A burst blooms only once the tip has arrived, then expands over six ticks and fades over
		// ten.
		if (visual.packet.burst() && age >= speed) {
			double expansion = age - speed, bloom = smooth(expansion / 6.0);
			double fade = 1 - smooth(expansion / 10.0);
			mesh.spark(to, axis, (0.28 + bloom * 2.45) * packetScale, (int) (195 * fade));
			mesh.spark(to, axis, (0.66 + bloom * 0.56) * packetScale,
				(int) (230 * (1 - smooth(expansion / 4.0))));
			mesh.ring(to, axis, (0.16 + bloom * 2.55) * packetScale, (int) (118 * fade));
			Vec3 side = CloverReflectRay.right(axis), up = axis.cross(side);
			for (int ray = 0; ray < 9; ray++) {
				double angle = ray * Math.PI * 2 / 9.0 + 0.28;
				Vec3 direction = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)))
					.add(axis.scale(Math.sin(ray * 5.6) * 0.46));
				double reach = (0.25 + bloom * (1.65 + ray % 3 * 0.48)) * packetScale;
				mesh.tube(to.add(direction.scale(reach * 0.63)), to.add(direction.scale(reach)),
					0.036 * packetScale, 0.005 * packetScale, 0xffca62, (int) (156 * fade));
			}
		}
	}

	/**
	 * The head advances 24 blocks per tick starting from age -1; e.g. length 48 gives head (age +
	 * 1) / 2, full at age 1. The tail follows from age 8 to 78% by age 12, and the ribbon fades
	 * between ages 6 and 12.
	 */
	private static void millionLaser(Mesh mesh, Visual blast, Vec3 camera, double now) {
		double age = blast.age(now);
		Vec3 origin = blast.packet.from().subtract(camera);
		Vec3 segment = blast.packet.to().subtract(blast.packet.from());
		double length = segment.length();
		if (length < 0.03)
			return;
		Vec3 axis = segment.scale(1.0 / length);
		// The side axis is perpendicular to both the beam and the line from the camera to its
		// origin, so the flat ribbon faces the viewer; the fallback covers a beam aimed straight
		// at the camera.
		Vec3 side = axis.cross(origin);
		side = side.lengthSqr() > 1.0e-8 ? side.normalize() : CloverReflectRay.right(axis);
		double fade = 1 - smooth((age - 6) / 6.0);
		double head = Math.min(1, (age + 1) * 24.0 / length);
		double tail = 0.78 * smooth((age - 8) / 4.0);
		// Nothing is drawn once the tail has caught the head or the fade is spent.
		if (tail >= head || fade <= 0)
			return;
		Vec3 tailPoint = origin.add(segment.scale(tail)), frontPoint = origin.add(segment.scale(head));
		double scale = blast.packet.scale() * (0.70 + 0.30 * fade);
		Vec3 tailWidth = side.scale(CloverLadrosEmission.laserRadius(length * tail) * scale);
		Vec3 frontWidth = side.scale(CloverLadrosEmission.laserRadius(length * head) * scale);
		// The shoulder sits back from the front by the smaller of 22% of the visible length and
		// 2.2 times the front half-width, so the point never eats most of a short ribbon.
		Vec3 shoulder = frontPoint.subtract(axis.scale(Math.min(tailPoint.distanceTo(frontPoint) * 0.22, frontWidth.length() * 2.2)));
		laserRibbon(mesh, tailPoint, shoulder, frontPoint,
			tailWidth.scale(1.7), frontWidth.scale(1.7), 0x54ddea, (int) (69 * fade));
		laserRibbon(mesh, tailPoint, shoulder, frontPoint,
			tailWidth.scale(1.18), frontWidth.scale(1.18), 0x98f6ff, (int) (190 * fade));
		laserRibbon(mesh, tailPoint, shoulder, frontPoint, tailWidth, frontWidth,
			0xffffff, (int) (255 * fade));
	}

	private static void laserRibbon(Mesh mesh, Vec3 tail, Vec3 shoulder, Vec3 front, Vec3 tailWidth,
		Vec3 frontWidth, int rgb, int alpha) {
		// A quad from tail to shoulder followed by a single triangle out to the point.
		mesh.panel(tail.subtract(tailWidth), tail.add(tailWidth), shoulder.add(frontWidth),
			shoulder.subtract(frontWidth), rgb, alpha);
		mesh.vertex(shoulder.subtract(frontWidth), 0, 0, rgb, alpha);
		mesh.vertex(shoulder.add(frontWidth), 0, 1, rgb, alpha);
		mesh.vertex(front, 1, 0.5f, rgb, alpha);
	}

	/**
	 * Clamped smoothstep: 0 and below give 0, 1 and above give 1, e.g. 0.25 gives 0.15625. The
	 * common 1 - smooth((age - a) / b) therefore stays 1 until age a and reaches 0 at a + b.
	 */
	private static double smooth(double value) {
		double t = Math.clamp(value, 0, 1);
		return t * t * (3 - 2 * t);
	}

	/**
	 * Every helper writes whole triangles, a multiple of three vertices, because LIGHT uses
	 * TRIANGLES mode; positions are camera-relative and transformed by matrix.
	 */
	record Mesh(VertexConsumer out, Matrix4f matrix) {
		/**
		 * rgb is packed as 0xRRGGBB and split into channels; callers pass values without an alpha
		 * byte so red comes from the shift alone.
		 */
		void vertex(Vec3 position, float u, float v, int rgb, int alpha) {
			out.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
				.setUv(u, v).setColor(rgb >> 16, rgb >> 8 & 0xff, rgb & 0xff, alpha);
		}

		/**
		 * Emits the quad as triangles a-b-c and a-c-d, so the corners must be given in order
		 * around its edge.
		 */
		void panel(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int alpha) {
			vertex(a, 0, 0, rgb, alpha);
			vertex(b, 1, 0, rgb, alpha);
			vertex(c, 1, 1, rgb, alpha);
			vertex(a, 0, 0, rgb, alpha);
			vertex(c, 1, 1, rgb, alpha);
			vertex(d, 0, 1, rgb, alpha);
		}

		/**
		 * A truncated cone of SIDES facets; a zero radius at one end makes a point. A degenerate
		 * segment normalizes to a zero vector and is skipped; u runs along the length and v
		 * around.
		 */
		void tube(Vec3 from, Vec3 to, double fromRadius, double toRadius, int rgb, int alpha) {
			Vec3 axis = to.subtract(from).normalize();
			if (axis.lengthSqr() < 0.5)
				return;
			Vec3 side = CloverReflectRay.right(axis), up = axis.cross(side);
			float uLength = (float) to.distanceTo(from);
			Vec3 previous = side;
			for (int i = 1; i <= SIDES; i++) {
				double angle = Math.PI * 2 * i / SIDES;
				Vec3 normal = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
				Vec3 a = from.add(previous.scale(fromRadius)), b = from.add(normal.scale(fromRadius));
				Vec3 c = to.add(normal.scale(toRadius)), d = to.add(previous.scale(toRadius));
				float v0 = (i - 1f) / SIDES, v1 = i / (float) SIDES;
				vertex(a, 0, v0, rgb, alpha);
				vertex(b, 0, v1, rgb, alpha);
				vertex(c, uLength, v1, rgb, alpha);
				vertex(a, 0, v0, rgb, alpha);
				vertex(c, uLength, v1, rgb, alpha);
				vertex(d, uLength, v0, rgb, alpha);
				previous = normal;
			}
		}

		void swordSection(Vec3 from, Vec3 to, Vec3 thickness, Vec3 width,
			double fromHalf, double toHalf, int rgb, int alpha) {
			// A flattened diamond cross-section.
			Vec3[] section = {thickness, width.scale(0.24), thickness.scale(-1), width.scale(-0.24)};
			// A flattened diamond: the width axis is scaled to 24%, giving four panels from from
			// to to.
			for (int side = 0; side < section.length; side++) {
				Vec3 normal = section[side], nextNormal = section[(side + 1) % section.length];
				Vec3 a = from.add(normal.scale(fromHalf)), b = from.add(nextNormal.scale(fromHalf));
				Vec3 c = to.add(nextNormal.scale(toHalf)), d = to.add(normal.scale(toHalf));
				panel(a, b, c, d, rgb, alpha);
			}
		}

		void swordSection(Vec3 from, Vec3 to, Vec3 thickness, Vec3 width, double fromHalf, double toHalf, int alpha) {
			swordSection(from, to, thickness, width, fromHalf, toHalf, 0xffffff, alpha);
		}

		/**
		 * Two feathered strips, one on each side: the inner edge carries alpha and the outer edge,
		 * feather further out, has alpha 0. A toHalf of 0 pulls the outer far corner onto the axis
		 * so the halo tapers to a point.
		 */
		void swordHalo(Vec3 from, Vec3 to, Vec3 width, double fromHalf, double toHalf, double feather, int alpha) {
			for (int side : new int[]{-1, 1}) {
				Vec3 outward = width.scale(side);
				Vec3 a = from.add(outward.scale(fromHalf)), b = from.add(outward.scale(fromHalf + feather));
				Vec3 c = to.add(outward.scale(toHalf == 0 ? 0 : toHalf + feather)), d = to.add(outward.scale(toHalf));
				vertex(a, 0, 0, 0xfffbf0, alpha);
				vertex(b, 0, 0, 0xfffbf0, 0);
				vertex(c, 0, 0, 0xfffbf0, 0);
				vertex(a, 0, 0, 0xfffbf0, alpha);
				vertex(c, 0, 0, 0xfffbf0, 0);
				vertex(d, 0, 0, 0xfffbf0, alpha);
			}
		}

		void bindingLine(Vec3 from, Vec3 to, double radius, int alpha) {
			// The flat strip is turned to face the camera by crossing its axis with the midpoint's
			// camera-relative position, with a fallback when that cross product vanishes.
			Vec3 axis = to.subtract(from).normalize(), side = axis.cross(from.lerp(to, 0.5)).normalize();
			if (side.lengthSqr() < 0.5)
				side = CloverReflectRay.right(axis);
			Vec3 a = from.add(side.scale(radius)), b = from.subtract(side.scale(radius));
			Vec3 c = to.subtract(side.scale(radius)), d = to.add(side.scale(radius));
			// The soft halo is drawn before the solid strip, at a third of its alpha and 2.5 radii
			// wide.
			swordHalo(from, to, side, radius, radius, radius * 2.5, alpha / 3);
			vertex(a, 0, 0, 0xfffcf2, alpha);
			vertex(b, 0, 0, 0xfffcf2, alpha);
			vertex(c, 0, 0, 0xfffcf2, alpha);
			vertex(a, 0, 0, 0xfffcf2, alpha);
			vertex(c, 0, 0, 0xfffcf2, alpha);
			vertex(d, 0, 0, 0xfffcf2, alpha);
		}

		void spark(Vec3 center, Vec3 axis, double radius, int alpha) {
			Vec3 side = CloverReflectRay.right(axis), up = axis.cross(side);
			// Three wings, two across the axis and one along it at 64% length, each drawn as two
			// thin triangles whose outer tips have alpha 0, forming a star that fades outward.
			for (Vec3 wing : new Vec3[]{side, up, axis.scale(0.64)}) {
				Vec3 half = wing.cross(axis).normalize();
				// The along-axis wing crosses to a zero vector, so it borrows side for its base.
				if (half.lengthSqr() < 0.5)
					half = side;
				half = half.scale(radius * 0.115);
				for (int sign : new int[]{-1, 1}) {
					vertex(center.add(half), 0, 0, 0xfff4ca, alpha);
					vertex(center.subtract(half), 0, 0.5f, 0xfff4ca, alpha);
					vertex(center.add(wing.scale(sign * radius)), 1, 0.25f, 0xffb745, 0);
				}
			}
		}

		void orb(Vec3 center, Vec3 axis, double radius, int rgb, int alpha) {
			// A coarse sphere from three tubes: a band from -0.46 to +0.46 radii at 0.84 radii
			// wide, capped by two cones to the poles.
			Vec3 front = center.add(axis.scale(radius)), back = center.subtract(axis.scale(radius));
			double shoulder = radius * 0.84;
			tube(center.subtract(axis.scale(radius * 0.46)), center.add(axis.scale(radius * 0.46)),
				shoulder, shoulder, rgb, alpha);
			tube(center.add(axis.scale(radius * 0.46)), front, shoulder, 0, rgb, alpha);
			tube(center.subtract(axis.scale(radius * 0.46)), back, shoulder, 0, rgb, alpha);
		}

		void ring(Vec3 center, Vec3 axis, double radius, int alpha) {
			Vec3 side = CloverReflectRay.right(axis), up = axis.cross(side);
			Vec3 previous = side;
			// 32 segments form a band from the full radius in to 85%; the outer edge has alpha 0
			// and the inner edge full alpha, so the ring fades outward.
			for (int i = 1; i <= 32; i++) {
				double angle = Math.PI * 2 * i / 32.0;
				Vec3 next = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
				Vec3 a = center.add(previous.scale(radius)), b = center.add(next.scale(radius));
				Vec3 c = center.add(next.scale(radius * 0.85)), d = center.add(previous.scale(radius * 0.85));
				vertex(a, 0, 0, 0xffbf4d, 0);
				vertex(b, 0, 0, 0xffbf4d, 0);
				vertex(c, 1, 0.5f, 0xfff0af, alpha);
				vertex(a, 0, 0, 0xffbf4d, 0);
				vertex(c, 1, 0.5f, 0xfff0af, alpha);
				vertex(d, 1, 0.5f, 0xfff0af, alpha);
				previous = next;
			}
		}
	}
}
