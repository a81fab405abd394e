/*
 * Times a Full Release of an active Mana Zone using two absolute game-time values in persistent
 * data: END marks when the release stops and READY marks when it can be used again. activate
 * checks every precondition and sets both values. tick drains natural mana each second and calls
 * stop when a condition lapses or mana runs out. stop clears END and restarts recovery.
 * perceptionMultiplier feeds the Mana Sense range.
 */
package net.ixnetix.network;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/** Timed Full Release of an active Mana Zone, drawing on natural mana. */
public final class CloverManaZoneRelease {
	/**
	 * Both values are in ticks: 400 ticks is 20 s and 1200 ticks is 60 s at 20 ticks per second.
	 */
	public static final int DURATION = 400;
	public static final int RECOVERY = 1200;
	private static final String END = "ixnetix_zone_release_end";
	private static final String READY = "ixnetix_zone_release_ready";

	private CloverManaZoneRelease() {
	}

	public static double perceptionMultiplier(boolean zone, boolean release) {
		// Returns 1.0 with no zone, 1.5 with a zone, and 2.0 during Full Release.
		return !zone ? 1.0 : release ? 2.0 : 1.5;
	}

	public static double perceptionMultiplier(ServerPlayer p) {
		return perceptionMultiplier(CloverSkillCooldownServerHandler.isManaZoneActive(p)
				&& CloverNaturalMana.allowed(p), active(p));
	}

	public static boolean unlocked(ServerPlayer p) {
		return CloverNaturalMana.node(p, 17);
	}

	public static boolean active(Player p) {
		// A missing END reads as 0, which is never in the future, so the release counts as
		// inactive.
		return p instanceof ServerPlayer sp && unlocked(sp) && CloverSkillCooldownServerHandler.isManaZoneActive(sp)
				&& CloverNaturalMana.allowed(sp)
				&& sp.getPersistentData().getLong(END) > sp.serverLevel().getGameTime();
	}

	public static int remaining(ServerPlayer p) {
		// Capped at DURATION, so the value runs from 400 down to 1.
		return active(p) ? (int) Math.min(DURATION, p.getPersistentData().getLong(END)
				- p.serverLevel().getGameTime()) : 0;
	}

	public static int recovery(ServerPlayer p) {
		// A missing READY gives a negative difference, which clamps to 0 and means ready.
		return Math.clamp(p.getPersistentData().getLong(READY) - p.serverLevel().getGameTime(), 0,
				DURATION + RECOVERY);
	}

	public static boolean activate(ServerPlayer p) {
		// The first failing check picks the message. Seconds are rounded up, so 21 ticks left
		// shows (21 + 19) / 20 = 2 s. The 25% gate needs 25 mana at capacity 100, and at least 1
		// at capacity 3.
		String reason = CloverMagicServerHandler.chargingOrCasting(p) ? "Finish your current cast before Full Release"
				: !unlocked(p) ? "Master Mana Zone to unlock Full Release"
				: !CloverSkillCooldownServerHandler.isManaZoneActive(p) ? "Activate Mana Zone first"
				: !CloverNaturalMana.allowed(p) ? "Full Release is unavailable right now"
				: active(p) ? "Full Release is already active"
				: recovery(p) > 0 ? "Full Release recovering: " + ((recovery(p) + 19) / 20) + "s"
				: CloverNaturalMana.available(p) < Math.max(1, CloverNaturalMana.capacity(p) / 4)
				? "Full Release requires 25% natural mana" : null;
		if (reason != null) {
			p.displayClientMessage(Component.literal(reason), true);
			return false;
		}
		long now = p.serverLevel().getGameTime();
		p.getPersistentData().putLong(END, now + DURATION);
		// READY covers the full duration plus recovery, so an uninterrupted release can be reused
		// 1600 ticks after it starts.
		p.getPersistentData().putLong(READY, now + DURATION + RECOVERY);
		p.displayClientMessage(Component.literal("Mana Zone: FULL RELEASE"), true);
		p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
				SoundSource.PLAYERS, 1.4F, 0.65F);
		CloverSkillCooldownServerHandler.syncManaZone(p);
		return true;
	}

	/**
	 * Restarts recovery from now. A release stopped 100 ticks in becomes ready 1300 ticks after
	 * its start instead of 1600.
	 */
	public static void stop(ServerPlayer p) {
		if (!p.getPersistentData().contains(END)) {
			return;
		}
		p.getPersistentData().remove(END);
		p.getPersistentData().putLong(READY, p.serverLevel().getGameTime() + RECOVERY);
	}

	public static void tick(ServerPlayer p) {
		if (!p.getPersistentData().contains(END)) {
			return;
		}
		// Losing the zone, the unlock or natural-mana permission, or simply expiring, ends the
		// release here.
		if (!active(p)) {
			stop(p);
			CloverSkillCooldownServerHandler.syncManaZone(p);
			return;
		}
		if (p.tickCount % 5 == 0) {
			visual(p);
		}
		if (p.tickCount % 20 == 0) {
			// Drains 2% of capacity each second, rounded up and never below 1: capacity 500 drains
			// 10 and capacity 30 drains 1.
			int drain = Math.max(1, (int) Math.ceil(CloverNaturalMana.capacity(p) * 0.02));
			if (CloverNaturalMana.available(p) < drain) {
				stop(p);
				p.displayClientMessage(Component.literal("Full Release ended: natural mana exhausted"), true);
			} else {
				CloverNaturalMana.withdraw(p, drain);
			}
			CloverSkillCooldownServerHandler.syncManaZone(p);
		}
	}

	/**
	 * Draws 12 dust points π/6 apart that rotate 0.12 rad per tick at three heights. The radius
	 * grows as 1.0 + 0.35 × elapsed over the first 30 ticks, then stays at 1.2.
	 */
	private static void visual(ServerPlayer p) {
		int rgb = CloverMagicBulletHandler.attributeColor(CloverMagicServerHandler.getActiveMagicType(p));
		// Unpacks a 0xRRGGBB color into 0 to 1 channel floats for the dust.
		Vector3f color = new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
				(rgb & 0xFF) / 255f);
		DustParticleOptions dust = new DustParticleOptions(color, 1.2f);
		double phase = p.tickCount * 0.12;
		int elapsed = DURATION - remaining(p);
		for (int i = 0; i < 12; i++) {
			double angle = phase + i * Math.PI / 6.0;
			double radius = elapsed < 30 ? 1.0 + elapsed * 0.35 : 1.2;
			p.serverLevel().sendParticles(dust, p.getX() + Math.cos(angle) * radius, p.getY() + 0.15 + i % 3 * 0.55,
					p.getZ() + Math.sin(angle) * radius, 1, 0, 0.04, 0, 0);
		}
	}
}
