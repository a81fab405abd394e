/*
 * Seals a living target in a cube and holds it in place for a fixed time, with all live prisons
 * kept in the static PRISONS map keyed by target UUID. Players go through prepare, which returns a
 * Plan or null with a message, and then cast; mobs use castNpc, which checks and casts in one
 * step. A server tick handler moves each prison from a forming phase of SEAL_TICKS, which ends if
 * the target leaves the cube or the line is blocked, to an anchored phase that freezes the target.
 * While anchored, most damage to the target is cancelled; end removes the prison, clears
 * restraint, awards binding XP and tells nearby clients.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverEternalPrison {
	public static final int SPELL = 1;
	public static final int MANA = 210;
	public static final int COOLDOWN = 280;
	public static final int CAST_TICKS = 12;
	public static final int SEAL_TICKS = 14;
	/**
	 * Ticks held after sealing, so a prison lives SEAL_TICKS + 1200 = 1214 ticks from cast.
	 */
	public static final int PRISON_DURATION = 1200;
	public static final String NAME = "Eternal Prison";

	/**
	 * One prison per target; targets already present are filtered out by prepare and castNpc.
	 */
	private static final Map<UUID, Prison> PRISONS = new HashMap<>();

	private CloverEternalPrison() {
	}

	record Plan(LivingEntity target, Vec3 center, float half, int duration) {
	}

	public static boolean matches(int clover, int index) {
		return index == SPELL && "sealing".equals(CloverMagicData.magicId(clover));
	}

	/**
	 * A path counts only when no terrain obstructs it and it crosses no anti-magic barrier.
	 */
	private static boolean clear(LivingEntity caster, Vec3 start, Vec3 end) {
		ServerLevel level = (ServerLevel) caster.level();
		return !CloverKingdom.obstructs(level, start, end)
				&& CloverScutumServerHandler.antiMagicBarriers(caster, start, end).isEmpty();
	}

	/**
	 * Target must be present and an enemy of the caster, not a creative-mode player, and not a
	 * spell entity.
	 */
	private static boolean eligible(LivingEntity caster, LivingEntity target) {
		return CloverBarrierCaster.present(target, (ServerLevel) caster.level())
				&& CloverBarrierCaster.enemy(caster, target)
				&& (!(target instanceof Player player) || !player.isCreative())
				&& !CloverManaSenseServerHandler.isSpellEntity(target);
	}

	static Plan prepare(ServerPlayer caster, double scale) {
		ServerLevel level = caster.serverLevel();
		Vec3 start = caster.getEyePosition();
		// Scale is clamped to 1..4 and square-rooted, so factor runs 1..2: scale 4 gives a
		// 32-block reach and 1.16 of padding instead of 16 and 0.58.
		double factor = Math.sqrt(Math.clamp(scale, 1.0, 4.0));
		Vec3 loaded = CloverLampOfAvior.loadedEnd(level, start, caster.getLookAngle(), 16.0 * factor);
		Vec3 end = CloverLampOfAvior.clip(level, caster, start, loaded).getLocation();
		// Finds the first eligible, not yet sealed living entity along the clipped ray, searching
		// a box widened by 1 block.
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(
				caster,
				start,
				end,
				new AABB(start, end).inflate(1.0),
				entity -> entity instanceof LivingEntity target
						&& eligible(caster, target)
						&& !PRISONS.containsKey(target.getUUID()),
				start.distanceToSqr(end));
		if (hit == null || !clear(caster, start, hit.getLocation())) {
			caster.displayClientMessage(Component.literal("Aim at an unsealed enemy in sight for Eternal Prison"), true);
			return null;
		}
		LivingEntity target = (LivingEntity) hit.getEntity();
		// Half-size of the cube: a 1.8-tall, 0.6-wide target at factor 1 gives 0.9 + 0.58 = 1.48.
		float half = Math.max(target.getBbHeight(), target.getBbWidth()) * 0.5f + (float) (0.58 * factor);
		// Center is raised by half + 0.06, so the cube's floor sits 0.06 above the target's feet.
		Vec3 center = target.position().add(0, half + 0.06, 0);
		if (!level.getWorldBorder().isWithinBounds(new AABB(center, center).inflate(half))) {
			caster.displayClientMessage(Component.literal("Aim at an unsealed enemy in sight for Eternal Prison"), true);
			return null;
		}
		return new Plan(target, center, half, PRISON_DURATION);
	}

	public static boolean castNpc(Mob caster, LivingEntity target) {
		// Mobs cannot seal players, and need the target within 12 blocks (144 = 12²), in sight and
		// on a clear path; padding is fixed at 0.80.
		if (!(caster.level() instanceof ServerLevel level)
				|| target instanceof Player
				|| !eligible(caster, target)
				|| PRISONS.containsKey(target.getUUID())
				|| caster.distanceToSqr(target) > 144.0
				|| !caster.hasLineOfSight(target)
				|| !clear(caster, caster.getEyePosition(), target.getBoundingBox().getCenter())) {
			return false;
		}
		float half = Math.max(target.getBbHeight(), target.getBbWidth()) * 0.5f + 0.80f;
		Vec3 center = target.position().add(0.0, half + 0.06, 0.0);
		if (!level.getWorldBorder().isWithinBounds(new AABB(center, center).inflate(half))) {
			return false;
		}
		cast(caster, new Plan(target, center, half, PRISON_DURATION));
		return true;
	}

	/**
	 * Registering before send(0) means a prison already in the map for this target is replaced.
	 */
	static void cast(LivingEntity caster, Plan plan) {
		Prison prison = new Prison(caster, plan);
		PRISONS.put(plan.target().getUUID(), prison);
		prison.send(0);
		if (caster instanceof Mob) {
			caster.swing(InteractionHand.MAIN_HAND, true);
		}
		prison.level.playSound(null, BlockPos.containing(plan.center()), SoundEvents.AMETHYST_BLOCK_RESONATE,
				SoundSource.PLAYERS, 0.90f, 1.05f);
	}

	/**
	 * True only in the anchored phase, for the same entity instance, alive, in the prison's level,
	 * and before the end tick.
	 */
	public static boolean bound(Entity target) {
		if (target == null) {
			return false;
		}
		Prison prison = PRISONS.get(target.getUUID());
		return prison != null
				&& prison.plan.target() == target
				&& prison.anchor != null
				&& target.isAlive()
				&& target.level() == prison.level
				&& prison.level.getGameTime() < prison.start + SEAL_TICKS + prison.plan.duration();
	}

	static boolean unseal(Entity target) {
		Prison prison = PRISONS.get(target.getUUID());
		if (prison == null || prison.plan.target() != target || prison.level != target.level()) {
			return false;
		}
		end(prison);
		return true;
	}

	private static void end(Prison prison) {
		// Two-argument remove ends only this exact prison, so a repeated call, or a call for a
		// replaced one, does nothing.
		if (!PRISONS.remove(prison.plan.target().getUUID(), prison)) {
			return;
		}
		if (prison.anchor != null) {
			if (prison.plan.target() instanceof ServerPlayer player) {
				CloverRestraintCorrection.clear(player);
			}
			if (prison.caster instanceof ServerPlayer player && CloverBarrierCaster.present(player, prison.level)) {
				// XP equals the ticks spent sealed, game time minus start minus SEAL_TICKS.
				CloverSpellProgressionData.addBindingXp(player, NAME, prison.level.getGameTime() - prison.start - SEAL_TICKS);
			}
		}
		prison.send(2);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Iterates a copy because end removes entries; only prisons on the firing server are
		// advanced.
		for (Prison prison : List.copyOf(PRISONS.values())) {
			if (prison.level.getServer() == event.getServer()) {
				tick(prison);
			}
		}
	}

	private static void tick(Prison prison) {
		LivingEntity target = prison.plan.target();
		LivingEntity caster = prison.caster;
		ServerLevel level = prison.level;
		long age = level.getGameTime() - prison.start;
		if (age >= SEAL_TICKS + prison.plan.duration()
				|| !CloverBarrierCaster.present(caster, level)
				|| !eligible(caster, target)) {
			end(prison);
			return;
		}
		// While forming, moving more than 48 blocks from the caster breaks the seal.
		if (prison.anchor == null && caster.distanceToSqr(target) > 48.0 * 48.0) {
			end(prison);
			return;
		}
		if (prison.anchor == null) {
			Vec3 center = prison.plan.center();
			double half = prison.plan.half();
			Vec3 aim = target.getBoundingBox().getCenter();
			// Forming holds only while the target's center stays inside the cube and the caster's
			// eye line to it is unobstructed.
			if (!new AABB(center, center).inflate(half).contains(aim)
					|| CloverLampOfAvior.clip(level, caster, caster.getEyePosition(), aim).getType()
					!= HitResult.Type.MISS
					|| !clear(caster, caster.getEyePosition(), aim)) {
				end(prison);
				return;
			}
			if (age < SEAL_TICKS) {
				CloverDevilSealing.forming(caster, target, aim, age);
				return;
			}
			// When capture returns true the prison stays unanchored, so the same steps repeat next
			// tick.
			if (caster instanceof ServerPlayer player && CloverDevilSealing.capture(player, target)) {
				return;
			}
			prison.anchor = target.position();
			target.stopRiding();
			if (target instanceof ServerPlayer player) {
				CloverMagicServerHandler.cancelPendingCastForBinding(player);
				CloverSpiritStormServerHandler.stop(player);
			}
			prison.send(1);
			level.playSound(null, target.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
					SoundSource.PLAYERS, 0.85f, 1.55f);
		}
		// Each anchored tick clears velocity, fall distance and pathing, and teleports back when
		// drift exceeds 0.03 blocks (0.0009 = 0.03²).
		target.setDeltaMovement(Vec3.ZERO);
		target.fallDistance = 0.0f;
		if (target instanceof Mob navigator) {
			navigator.getNavigation().stop();
		}
		if (target.position().distanceToSqr(prison.anchor) > 0.0009) {
			target.teleportTo(prison.anchor.x, prison.anchor.y, prison.anchor.z);
		}
		if (target instanceof ServerPlayer player) {
			CloverRestraintCorrection.correct(player);
		}
	}

	@SubscribeEvent
	public static void protect(LivingIncomingDamageEvent event) {
		// Only sources tagged to bypass invulnerability get through while bound.
		if (bound(event.getEntity()) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		// Ends every prison whose caster or target leaves the level, server side only.
		if (event.getLevel().isClientSide()) {
			return;
		}
		for (Prison prison : List.copyOf(PRISONS.values())) {
			if (prison.caster == event.getEntity() || prison.plan.target() == event.getEntity()) {
				end(prison);
			}
		}
	}

	private static final class Prison {
		final LivingEntity caster;
		final ServerLevel level;
		final Plan plan;
		final long start;
		Vec3 anchor;

		Prison(LivingEntity caster, Plan plan) {
			this.caster = caster;
			this.level = (ServerLevel) caster.level();
			this.plan = plan;
			this.start = level.getGameTime();
		}

		/**
		 * Sends to players within 64 blocks plus the cube half-size; the payload carries the start
		 * and end ticks so clients can time the phase.
		 */
		void send(int phase) {
			Vec3 center = plan.center();
			PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z,
					64.0f + plan.half(), new CloverEternalPrisonPayload(
							caster.getUUID(), plan.target().getId(), center, plan.half(), start,
							start + SEAL_TICKS + plan.duration(), phase));
		}
	}
}
