/*
 * Moves a spell's entity to the origin of the caster's active Mana Zone and shows that origin to
 * the player. `placement` resolves where to put the entity for a caster. `placeEntity` applies
 * that to a spawned entity's position, its stored direction keys, its motion and its rotation.
 * `preview` draws a ring of particles at the origin.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CloverZoneCasting {
    public static CloverManaZoneProjectilePlacement placement(LivingEntity caster, double radius) {
        if (!(caster instanceof ServerPlayer player)) return CloverManaZoneProjectilePlacement.NONE;
        CloverManaZoneProjectilePlacement placed = CloverManaZoneProjectilePlacement.forCast(player, radius);
        // The warning appears only when the zone is on and locked to a target but gave no origin.
        // Callers that are not players get NONE before this point.
        if (!placed.active() && CloverSkillCooldownServerHandler.isManaZoneActive(player)
                && CloverSkillCooldownServerHandler.manaZoneLockedTarget(player) != null) {
            long last = player.getPersistentData().getLong("ixnetix_zone_blocked_notice");
            // A strict greater-than limits the notice to once every 41 or more game ticks. The
            // timestamp is kept in the player's persistent data.
            if (player.serverLevel().getGameTime() - last > 40L) {
                player.getPersistentData().putLong("ixnetix_zone_blocked_notice", player.serverLevel().getGameTime());
                player.displayClientMessage(Component.literal("Mana Zone: no clear origin for this spell; casting normally"), true);
            }
        }
        return placed;
    }

    public static void placeEntity(Entity entity, LivingEntity caster, double radius) {
        CloverManaZoneProjectilePlacement placed = placement(caster, radius);
        if (!placed.active()) return;
        Vec3 origin = placed.origin().orElseThrow();
        Vec3 direction = placed.direction().orElseThrow();
        entity.setPos(origin);
        CompoundTag data = entity.getPersistentData();
        data.putBoolean("ixnetix_zone_placed", true);
        // Redirect any stored "<prefix>_direction_x/y/z" vectors to the zone direction
        for (String key : List.copyOf(data.getAllKeys())) {
            if (key.endsWith("_direction_x")) {
                String prefix = key.substring(0, key.length() - 1);
                data.putDouble(key, direction.x); data.putDouble(prefix + "y", direction.y); data.putDouble(prefix + "z", direction.z);
            }
        }
        // The speed is kept and only the heading changes. A speed of 0.5 toward (0,0,1) becomes
        // (0,0,0.5), and entities at rest stay still.
        double speed = entity.getDeltaMovement().length();
        if (speed > 0.0) entity.setDeltaMovement(direction.scale(speed));
        // A direction of (1,0,0) gives a yaw of -90 degrees. Pitch is negated, so aiming upward
        // gives a negative pitch.
        entity.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        entity.setXRot((float) -Math.toDegrees(Math.asin(direction.y)));
        // Resetting the old position stops interpolation from sliding the entity from its spawn
        // point, and hurtMarked makes the server send the new motion to clients.
        entity.setOldPosAndRot();
        entity.hurtMarked = true;
    }

    public static void preview(ServerPlayer player) {
        if (!CloverSkillCooldownServerHandler.isManaZoneActive(player) || (player.tickCount % 10) != 0) return;
        // The preview always uses radius 1.0, whatever spell is later cast.
        CloverManaZoneProjectilePlacement placed = CloverManaZoneProjectilePlacement.forCast(player, 1.0);
        if (!placed.active()) return;
        Vec3 origin = placed.origin().orElseThrow();
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.25F, 0.85F, 1.0F), 0.8F);
        for (int i = 0; i < 12; i++) {
            // Twelve points at 30 degree steps form a 0.55 wide circle level with the origin, sent
            // only to this player.
            double angle = Math.PI * i / 6.0;
            Vec3 pos = origin.add(Math.cos(angle) * 0.55, 0.0, Math.sin(angle) * 0.55);
            player.serverLevel().sendParticles(player, dust, true, pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
    private CloverZoneCasting() {}
}
