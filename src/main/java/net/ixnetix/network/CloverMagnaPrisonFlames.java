/*
 * Keeps a static list of timed flame spots left by magna swing entities, shared across all levels,
 * and burns them each server tick. Particles appear every 5 game ticks, and every 20 ticks nearby
 * targets take damage and are set alight. The list holds at most 128 flames, drops the oldest
 * first, and is cleared when the server stops.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.ixnetix.entity.MagnaSwingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagnaPrisonFlames {
	private record Flame(MagnaSwingEntity owner, Vec3 pos, long until) {
	}

	private static final List<Flame> FLAMES = new ArrayList<>();

	public static void add(MagnaSwingEntity owner, Vec3 pos) {
		if (FLAMES.size() >= 128) {
			FLAMES.removeFirst();
		}
		// Each flame lasts 100 game ticks, measured on its owner's level clock.
		FLAMES.add(new Flame(owner, pos, owner.level().getGameTime() + 100));
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		HashSet<UUID> hits = new HashSet<>();
		// Flames also end early once their owner dies or is removed.
		FLAMES.removeIf(flame -> !flame.owner.isAlive() || flame.owner.isRemoved() || flame.owner.level().getGameTime() >= flame.until);
		for (Flame f : FLAMES) {
			ServerLevel level = (ServerLevel) f.owner.level();
			// Spots in water skip both particles and damage. Since 20 is a multiple of 5, damage
			// ticks always get past the interval check.
			if (level.getGameTime() % 5 != 0 || level.getBlockState(BlockPos.containing(f.pos)).getFluidState().is(FluidTags.WATER)) continue;
			level.sendParticles(ParticleTypes.FLAME, f.pos.x, f.pos.y + 0.1, f.pos.z, 3, 0.5, 0.08, 0.5, 0.01);
			if (level.getGameTime() % 20 == 0) {
				// Targets are living entities within 1 block of the spot that the owner is allowed
				// to damage.
				for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, new AABB(f.pos, f.pos).inflate(1.0), f.owner::canDamageTarget)) {
					// The hit set is shared by all flames this tick, so an entity in overlapping
					// flames takes 2 damage once per second, not once per flame.
					if (f.owner.hasLineOfSight(t) && hits.add(t.getUUID())) {
						t.hurt(f.owner.damageSources().indirectMagic(f.owner, f.owner), 2.0F);
						t.igniteForSeconds(2.0F);
					}
				}
			}
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent e) {
		FLAMES.clear();
	}
}
