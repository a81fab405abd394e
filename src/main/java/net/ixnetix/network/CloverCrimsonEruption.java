/*
 * Erupts fire in an upright cylinder at an aimed point for slot 4 of the fire_leopold magic.
 * prepare fixes the level, center and combined scale. windup broadcasts a visual payload with a
 * tick count, and fire resends it with ticks -1, plays an explosion and burns enemies inside the
 * cylinder that have a clear line up from the floor.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public record CloverCrimsonEruption(ServerLevel level, Vec3 center, float scale) implements CloverFireArray {
	/**
	 * Spell index checked by matches and passed on to burn.
	 */
	public static final int SLOT = 4;
	public static final int VISUAL = 9;
	public static final int AFTERGLOW = 24;
	/**
	 * RADIUS and HEIGHT are multiplied by scale when fire builds its area.
	 */
	public static final double RADIUS = 12;
	public static final double HEIGHT = 15;

	public static boolean matches(int magic, int spell) {
		return spell == SLOT && "fire_leopold".equals(CloverMagicData.magicId(magic));
	}

	/**
	 * Aim reach is 48 times the output scale, adjusted by the rune spell's range; the stored scale
	 * multiplies the output scale by the rune scale.
	 */
	public static CloverCrimsonEruption prepare(LivingEntity caster, double output) {
		ServerLevel level = (ServerLevel) caster.level();
		CloverRuneSpell runes = new CloverRuneSpell(caster);
		float outputScale = CloverLampOfAvior.scale(output);
		Vec3 center = CloverLampOfAvior.aimPoint(level, caster, runes.range(48 * outputScale), true);
		return new CloverCrimsonEruption(level, center, outputScale * runes.scale());
	}

	@Override
	public void windup(LivingEntity caster, int ticks) {
		broadcast(caster, ticks);
	}

	private void broadcast(LivingEntity caster, int ticks) {
		var payload = new CloverAviorPayload(caster.getId(), center, center, scale, ticks, true, VISUAL, List.of());
		// Send range grows with the eruption, so at scale 1 players within 108 blocks of the
		// center receive the payload.
		PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, 96 + RADIUS * scale, payload);
	}

	@Override
	public void fire(LivingEntity caster, float power) {
		broadcast(caster, -1);
		level.playSound(
				null,
				center.x,
				center.y,
				center.z,
				SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.PLAYERS,
				1.8f,
				0.64f);
		double radius = RADIUS * scale;
		// At scale 2 the box spans 24 blocks out from the center, 0.6 below it and 30 above it.
		AABB area = new AABB(
				center.x - radius, center.y - 0.6, center.z - radius,
				center.x + radius, center.y + HEIGHT * scale, center.z + radius);
		for (LivingEntity target : level.getEntitiesOfClass(
				LivingEntity.class,
				area,
				e -> CloverBarrierCaster.enemy(caster, e) && !CloverManaSenseServerHandler.isSpellEntity(e))) {
			Vec3 body = target.getBoundingBox().getCenter();
			double dx = body.x - center.x;
			double dz = body.z - center.z;
			// Trims the box's corners to a cylinder: at scale 1, offsets of 9 and 9 give 162,
			// above 144, so the target is skipped.
			if (dx * dx + dz * dz > radius * radius) {
				continue;
			}
			// Require a clear line from just above the eruption floor up to the target's body.
			Vec3 foot = new Vec3(body.x, center.y + 0.12, body.z);
			if (CloverLampOfAvior.clip(level, caster, foot, body).getType() != HitResult.Type.MISS) {
				continue;
			}
			CloverSolLinea.burn(caster, target, center, 42 * power, CloverSpellBudget.current(), "fire_leopold",
					SLOT, 4);
		}
	}
}
