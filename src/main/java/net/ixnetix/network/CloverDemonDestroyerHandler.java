/*
 * Implements both uses of the Demon Destroyer item: a plain use cleanses one aimed living target
 * or the user, and a shift use nullifies magic inside a sphere. use gates the shift use on
 * anti-magic tree node 12 and checks the item cooldown. It then starts the cooldown only when the
 * chosen action reports success, which both actions always do once they run. severLastingMagic is
 * the shared removal step and is also public. The remaining methods handle aiming, particles and
 * sound.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverSpellRaycast;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CloverDemonDestroyerHandler {
	public static final String LASTING_CURSE_PREFIX = "ixnetix_magic_curse_";
	public static final int CLEANSE_COOLDOWN_TICKS = 300;
	public static final int NULLIFICATION_COOLDOWN_TICKS = 300;
	private static final double CLEANSE_TARGET_RANGE = 6D, NULLIFICATION_RADIUS = 5D;
	/**
	 * Near-black dust at scale 1.35, used by both cleanse and nullification particles.
	 */
	private static final DustParticleOptions BLACK = new DustParticleOptions(new Vector3f(.012F, 0F, .010F), 1.35F);

	private CloverDemonDestroyerHandler() {
	}

	public static boolean use(ServerPlayer player, boolean shift) {
		// The node-12 requirement is checked only for shift use with a non-null player; a null
		// player is then rejected by the next check.
		if (shift && player != null
				&& !CloverAntiMagicTree.require(player, 12))
			return false;
		if (player == null || player.getCooldowns().isOnCooldown(IxnetixModItems.DEMON_DESTROYER.get()))
			return false;
		boolean used = shift ? nullifyArea(player) : cleanseTarget(player);
		// Cooldown is 300 ticks for either mode, scaled by .75 with node 14, giving 225.
		if (used)
			player.getCooldowns().addCooldown(IxnetixModItems.DEMON_DESTROYER.get(),
					(int) ((shift ? NULLIFICATION_COOLDOWN_TICKS : CLEANSE_COOLDOWN_TICKS)
							* (CloverAntiMagicTree.unlocked(player, 14) ? .75D : 1D)));
		return used;
	}

	private static boolean cleanseTarget(ServerPlayer player) {
		LivingEntity target = findAimedTarget(player);
		// With nothing aimed at, the user cleanses themselves.
		if (target == null)
			target = player;
		// The count is 1 for a successful elf-reincarnation sever, plus everything
		// severLastingMagic removes. It drives the message's plural and a lower sound pitch when
		// anything went.
		int removed = (CloverElfReincarnation.sever(player, target) ? 1 : 0) + severLastingMagic(target, false);
		spawnCleanseEffect(player.serverLevel(), target);
		player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
				SoundSource.PLAYERS, .9F, removed > 0 ? .55F : .8F);
		player.displayClientMessage(Component.literal(removed > 0
				? "Demon-Destroyer severed " + removed + " magical effect" + (removed == 1 ? "" : "s")
				: "No removable magic was attached to " + target.getName().getString()), true);
		return true;
	}

	private static boolean nullifyArea(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		// Radius is 5, or 6.25 with node 13.
		double radius = NULLIFICATION_RADIUS
				* (CloverAntiMagicTree.unlocked(player, 13) ? 1.25D : 1D);
		Vec3 center = player.position().add(0, player.getBbHeight() * .5D, 0);
		AABB area = new AABB(center, center).inflate(radius);
		// Bandit spells and shared-cast flights near the centre are nullified first. Only the
		// number of flights returned is added to the final count.
		CloverBanditServerHandler.nullifySpellsNear(level, center, radius, player.getUUID());
		int virtualSpells = CloverSharedCast.nullifyFlights(player, center, radius);
		List<Entity> removedMagic = new ArrayList<>();
		// Passing the player as the excluded entity keeps the user out of the results. The cube is
		// filtered down to the sphere by squared distance from the centre.
		for (Entity entity : level.getEntities(player, area,
				candidate -> candidate.distanceToSqr(center) <= radius * radius)) {
			// Dispellable magic entities are only collected here and discarded after the loop,
			// rather than while the level's entity query is being walked.
			if (CloverBlackMeteoriteServerHandler.isDispellableMagic(entity))
				removedMagic.add(entity);
			else if (entity instanceof LivingEntity living) {
				CloverElfReincarnation.sever(player, living);
				// Effects stripped from living entities are not included in the erased count, so
				// the message can be absent even when effects were removed.
				severLastingMagic(living, true);
			}
		}
		for (Entity magic : removedMagic) {
			// The centre is read before discard so the particles mark where the construct was.
			Vec3 position = magic.getBoundingBox().getCenter();
			magic.discard();
			level.sendParticles(BLACK, position.x, position.y, position.z, 12, .25D, .25D, .25D, .045D);
			level.sendParticles(ParticleTypes.SQUID_INK, position.x, position.y, position.z, 4, .18D, .18D, .18D,
					.02D);
		}
		CloverBlackCocoonServerHandler.spawnNullificationFlash(level, center);
		spawnSphereEdge(level, center, radius);
		level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, .72F, .42F);
		level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.15F, .5F);
		int total = removedMagic.size() + virtualSpells;
		if (total > 0)
			player.displayClientMessage(
					Component.literal("Demon-Destroyer erased " + total + " magical construct" + (total == 1 ? "" : "s")), true);
		return true;
	}

	/**
	 * Returns the number of things removed. Harmful effects and Glowing are always removed. With
	 * nullification, every effect in the ixnetix namespace also goes, even beneficial ones.
	 * Anti-magic is never removed.
	 */
	public static int severLastingMagic(LivingEntity target, boolean nullification) {
		int removed = 0;
		// The arresting weave is tested before unsealing; the other three bindings report through
		// unseal's return. Each one that lets go adds 1.
		if (CloverArrestingDarkWeave.bound(target)) {
			CloverArrestingDarkWeave.unseal(target);
			removed++;
		}
		if (CloverSmokeBinding.unseal(target))
			removed++;
		if (CloverLightSwordBinding.unseal(target))
			removed++;
		if (CloverEternalPrison.unseal(target))
			removed++;
		// The loop iterates over a copy because removeEffect changes the active-effect map. The
		// test reads as curse OR (nullification AND ixnetix namespace), and a removal counts only
		// when removeEffect returns true.
		for (MobEffectInstance instance : List.copyOf(target.getActiveEffects())) {
			boolean antiMagic = instance.getEffect().is(IxnetixModMobEffects.ANTI_MAGIC);
			boolean blockclovermagic = instance.getEffect().unwrapKey()
					.map(key -> "ixnetix".equals(key.location().getNamespace())).orElse(false);
			boolean curse = instance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
					|| instance.getEffect().is(MobEffects.GLOWING);
			if (!antiMagic && (curse || nullification && blockclovermagic)
					&& target.removeEffect(instance.getEffect()))
				removed++;
		}
		// Each persistent key with the curse prefix counts once. For example, two such keys plus
		// one harmful effect return 3.
		for (String key : List.copyOf(target.getPersistentData().getAllKeys()))
			if (key.startsWith(LASTING_CURSE_PREFIX)) {
				target.getPersistentData().remove(key);
				removed++;
			}
		return removed;
	}

	private static LivingEntity findAimedTarget(ServerPlayer player) {
		Vec3 start = player.getEyePosition();
		Vec3 view = player.getLookAngle().normalize();
		// The spell raycast caps the search at its first hit, up to 6 blocks, so if it hits at 3.2
		// blocks, entities beyond that point are ignored. The entity query then looks along the
		// eye ray inside the swept box, padded by .8, for the nearest living, non-spectating
		// entity other than the user.
		HitResult aim = CloverSpellRaycast.aim(player, CLEANSE_TARGET_RANGE);
		double distance = aim.getType() == HitResult.Type.MISS ? CLEANSE_TARGET_RANGE
				: Math.min(CLEANSE_TARGET_RANGE, start.distanceTo(aim.getLocation()));
		Vec3 end = start.add(view.scale(distance));
		AABB search = player.getBoundingBox().expandTowards(end.subtract(start)).inflate(.8D);
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(player.serverLevel(), player, start, end, search,
				entity -> entity instanceof LivingEntity living && living != player && living.isAlive()
						&& !living.isSpectator());
		return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
	}

	public static void spawnCleanseEffect(ServerLevel level, LivingEntity target) {
		Vec3 center = target.position().add(0, target.getBbHeight() * .5D, 0);
		// Spread is 62% of the target's width but never less than .38, so small mobs still get a
		// visible cloud.
		double spread = Math.max(.38D, target.getBbWidth() * .62D);
		level.sendParticles(BLACK, center.x, center.y, center.z, 24, spread, target.getBbHeight() * .38D,
				spread, .065D);
		level.sendParticles(ParticleTypes.SQUID_INK, center.x, center.y, center.z, 8, spread * .6D,
				target.getBbHeight() * .24D, spread * .6D, .025D);
	}

	private static void spawnSphereEdge(ServerLevel level, Vec3 center, double radius) {
		int points = 128;
		// Golden-angle spiral spreads the points evenly over the sphere
		double increment = Math.PI * (3D - Math.sqrt(5D));
		for (int index = 0; index < points; index++) {
			double y = 1D - 2D * (index + .5D) / points;
			double ring = Math.sqrt(Math.max(0D, 1D - y * y));
			double angle = index * increment;
			Vec3 outward = new Vec3(Math.cos(angle) * ring, y, Math.sin(angle) * ring);
			Vec3 position = center.add(outward.scale(radius));
			// With a count of 0, the three offsets become a velocity scaled by the final argument,
			// so each particle drifts outward from the sphere at .035 per axis unit.
			level.sendParticles(BLACK, position.x, position.y, position.z, 0, outward.x * .035D,
					outward.y * .035D, outward.z * .035D, 1D);
		}
	}
}
