/*
 * Plays a fixed 160-tick awakening cutscene, either when a player enters a black form or a
 * spirit-dive form, or when a caller resumes it. begin records a Scene in the server-wide SCENES
 * map, freezes the player and broadcasts a payload. tick pins the player in place and plays timed
 * sounds until the scene expires or is invalidated, then calls end. end restores gravity and sends
 * an age of -1 to stop client effects. Persistent flags mark scenes already watched, and they are
 * copied across respawn. A saved gravity flag lets login restore gravity when a scene was never
 * ended.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.progression.CloverSpiritData;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBlackFormAwakening {
	public static final int DURATION = 160;
	public static final String SEEN = "ixnetix_black_form_awakening_seen";
	public static final String SPIRIT_SEEN = "ixnetix_spirit_dive_awakening_seen";
	private static final String RESTORE_GRAVITY = "ixnetix_awakening_restore_gravity";
	private record Scene(ServerPlayer player, long start, Vec3 anchor, float yaw,
			boolean gravity, int form, int tint, boolean first) {}
	/**
	 * Static, so scenes live across all levels until ended or until the server stops.
	 */
	private static final Map<UUID, Scene> SCENES = new HashMap<>();

	public static boolean active(Entity entity) {
		if (entity == null) return false;
		Scene scene = SCENES.get(entity.getUUID());
		// The identity check rejects a stale scene held by an earlier ServerPlayer object with the
		// same UUID.
		return scene != null && scene.player == entity && entity.isAlive()
				&& entity.level().getGameTime() >= scene.start
				&& entity.level().getGameTime() - scene.start < DURATION;
	}

	public static void begin(ServerPlayer player) {
		begin(player, false);
	}

	public static void begin(ServerPlayer player, boolean resume) {
		begin(player, 0, SEEN, resume);
	}

	/**
	 * Behaves the same as begin(player, true), replaying the black-form scene even if it was
	 * already seen.
	 */
	public static void beginQueen(ServerPlayer player) {
		begin(player, 0, SEEN, true);
	}

	/**
	 * SYLPH uses SPIRIT_SEEN as the base, and other spirits append their id. Form 7 uses the base
	 * as is, and other forms add "_" plus the form, so SYLPH with form 8 gives SPIRIT_SEEN + "_8".
	 */
	private static String spiritSeen(CloverSpiritData.Spirit spirit, int form) {
		String base = spirit == CloverSpiritData.Spirit.SYLPH
				? SPIRIT_SEEN : "ixnetix_spirit_dive_awakening_seen_" + spirit.id();
		return form == 7 ? base : base + "_" + form;
	}

	public static void beginSpirit(ServerPlayer player) {
		beginSpirit(player, 7, CloverSpiritData.Spirit.SYLPH);
	}

	public static void beginSpirit(ServerPlayer player, int form, CloverSpiritData.Spirit spirit) {
		beginSpirit(player, form, spirit, false);
	}

	public static void beginSpirit(ServerPlayer player, int form, CloverSpiritData.Spirit spirit, boolean resume) {
		if (spirit == null) spirit = CloverSpiritData.Spirit.SYLPH;
		begin(player, form, spiritSeen(spirit, form), resume, spirit.color);
	}

	private static void begin(ServerPlayer player, int form, String seenKey, boolean resume) {
		begin(player, form, seenKey, resume, 0);
	}

	private static void begin(ServerPlayer player, int form, String seenKey, boolean resume, int glowOverride) {
		boolean first = !player.getPersistentData().getBoolean(seenKey);
		// Starts only if the scene is unseen or resume is set, none is running, and the player is
		// alive, not spectating, and currently in the transformation matching form.
		if ((!first && !resume) || active(player) || !player.isAlive() || player.isSpectator()
				|| CloverTransformationServerHandler.activeTransformationId(player) != form) return;
		player.getPersistentData().putBoolean(seenKey, true);
		player.stopRiding(); player.stopFallFlying(); player.stopUsingItem();
		player.setSprinting(false);
		Scene scene = new Scene(player, player.level().getGameTime(),
				player.position(), player.getYRot(), player.isNoGravity(), form, glowOverride, first);
		SCENES.put(player.getUUID(), scene);
		CloverMagicServerHandler.cancelActiveSpellCharge(player);
		// The original gravity state is also written to persistent data so login can restore it if
		// the scene never reaches end. stopped clears SCENES without calling end.
		player.getPersistentData().putBoolean(RESTORE_GRAVITY, player.isNoGravity());
		player.setNoGravity(true);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, packet(scene));
		sound(player, form == 0 ? SoundEvents.WARDEN_HEARTBEAT : SoundEvents.BEACON_ACTIVATE, 0.65F, 0.7F);
	}

	private static CloverBlackFormAwakeningPayload packet(Scene scene) {
		return new CloverBlackFormAwakeningPayload(scene.player.getUUID(),
				(int)(scene.player.level().getGameTime() - scene.start), scene.yaw,
				CloverTransformationData.isSpiritDive(scene.form), scene.tint);
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Scene scene = SCENES.get(player.getUUID());
		if (scene == null) return;
		long age = player.level().getGameTime() - scene.start;
		// Any invalidation, such as leaving the form, respawning or timing out, ends the scene at
		// once rather than waiting for DURATION.
		if (scene.player != player || !player.isAlive() || player.isSpectator() || age < 0
				|| age >= DURATION || CloverTransformationServerHandler.activeTransformationId(player) != scene.form) {
			end(player); return;
		}
		// Position, motion and rotation are reset every tick, so the player stays frozen at the
		// anchor for the whole scene.
		player.setPos(scene.anchor.x, scene.anchor.y, scene.anchor.z);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
		player.setNoGravity(true);
		player.setSprinting(false);
		player.setYRot(scene.yaw); player.setXRot(0.0F);
		player.setYHeadRot(scene.yaw); player.yBodyRot = scene.yaw;
		if (age % 10L == 0L) CloverRestraintCorrection.correct(player);
		// Spirit-dive scenes use their own sound cues and return early, so they never play the
		// black-form heartbeat cues below.
		if (CloverTransformationData.isSpiritDive(scene.form)) {
			if (age == 30L || age == 60L)
				sound(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, age == 30L ? 0.8F : 1.2F);
			if (age == 78L) sound(player, SoundEvents.BEACON_POWER_SELECT, 0.7F, 1.2F);
			if (age == 96L) {sound(player, SoundEvents.ELYTRA_FLYING, 1.0F, 0.8F);
				sound(player, SoundEvents.BEACON_ACTIVATE, 0.9F, 1.5F);}
			return;
		}
		if (age == 24L || age == 46L || age == 65L)
			sound(player, SoundEvents.WARDEN_HEARTBEAT, 0.7F, age == 65L ? 1.2F : 0.8F);
		if (age == 70L) sound(player, SoundEvents.BEACON_POWER_SELECT, 0.65F, 0.55F);
		if (age == 96L) {
			sound(player, SoundEvents.ENDER_DRAGON_GROWL, 0.55F, 0.72F);
			sound(player, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5F, 0.65F);
		}
		if (age == 120L) sound(player, SoundEvents.ELYTRA_FLYING, 0.55F, 0.6F);
	}

	private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
		player.serverLevel().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
	}

	public static void end(ServerPlayer player) {
		// Safe to call repeatedly, because a second call finds no scene and returns.
		Scene scene = SCENES.remove(player.getUUID()); if (scene == null) return;
		scene.player.setNoGravity(scene.gravity);
		scene.player.getPersistentData().remove(RESTORE_GRAVITY);
		scene.player.setDeltaMovement(Vec3.ZERO);
		scene.player.fallDistance = 0.0F;
		CloverRestraintCorrection.clear(scene.player);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new CloverBlackFormAwakeningPayload(player.getUUID(), -1, 0.0F));
	}

	/**
	 * Runs at HIGHEST priority and cancels damage only during a first viewing. Damage that
	 * bypasses invulnerability still applies, and replays give no protection.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void damage(LivingIncomingDamageEvent event) {
		Scene scene = SCENES.get(event.getEntity().getUUID());
		if (scene != null && scene.first && active(event.getEntity())
				&& !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		Player player = event.getEntity();
		if (player.getPersistentData().contains(RESTORE_GRAVITY)) {
			player.setNoGravity(player.getPersistentData().getBoolean(RESTORE_GRAVITY));
			player.getPersistentData().remove(RESTORE_GRAVITY);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) end(player);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) end(player);
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		CompoundTag old = event.getOriginal().getPersistentData();
		// The prefix test covers both spirit-id and form-suffixed keys, so every seen flag
		// survives respawn. Only true flags are copied.
		for (String key : old.getAllKeys()) {
			if ((key.equals(SEEN) || key.equals(SPIRIT_SEEN)
					|| key.startsWith(SPIRIT_SEEN + "_")) && old.getBoolean(key))
				event.getEntity().getPersistentData().putBoolean(key, true);
		}
		if (event.getOriginal() instanceof ServerPlayer player) end(player);
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer viewer) {
			Scene scene = SCENES.get(event.getTarget().getUUID());
			if (scene != null && active(scene.player))
				PacketDistributor.sendToPlayer(viewer, packet(scene));
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) { SCENES.clear(); }
}
