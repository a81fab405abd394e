/*
 * Moves a player's or Mars's Laevateinn sword each tick, holding it beside and ahead of its
 * wielder, and sweeps it through a 12-tick swing that damages enemies along the blade. `scroll`,
 * reached from the scroll payload, changes how far ahead the sword floats. All state lives in the
 * sword's persistent data: reach `laev_distance`, swing countdown `laev_swing`, stroke counter
 * `laev_stroke`, last position `laev_x/y/z`, `laev_ready`, and per-target `laev_hit_<uuid>`
 * markers.
 */
package net.ixnetix.network;

import net.ixnetix.entity.LaevateinnEntity;
import net.ixnetix.entity.MarsEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CloverLaevateinnControl {

    /**
     * Blade length in blocks, measured from the sword's base.
     */
    public static final double LENGTH = 7.6;

    /**
     * Only the sign of `step` counts: each notch moves reach by 0.5 within 1.4–12, so the default
     * 1.4 becomes 1.9. It applies to every owned sword within 32 blocks.
     */
    public static void scroll(ServerPlayer player, int step) {
        if (step == 0 || CloverRestraintGate.blocked(player)
                || !CloverMagicServerHandler.isSpellSelected(player, "Laevateinn")) return;
        for (LaevateinnEntity sword : player.level().getEntitiesOfClass(
                LaevateinnEntity.class, player.getBoundingBox().inflate(32))) {
            if (!player.getUUID().equals(CloverMineralSpells.ownerId(sword))) continue;
            CompoundTag d = sword.getPersistentData();
            double v = d.contains("laev_distance") ? d.getDouble("laev_distance") : 1.4;
            d.putDouble("laev_distance",
                    Mth.clamp(v + Integer.signum(step) * 0.5, 1.4, 12.0));
        }
    }

    public static void tick(LivingEntity player, Mob sword) {
        if (CloverRestraintGate.blocked(player)) return;
        CompoundTag data = sword.getPersistentData();
        int swing = data.getInt("laev_swing");
        // A swing starts on the wielder's first swing tick, or every 35 sword ticks while Mars has
        // a target, and never during a running swing.
        if (swing == 0 && ((player.swinging && player.swingTime == 1)
                || (player instanceof MarsEntity mars && mars.getTarget() != null
                && sword.tickCount % 35 == 0))) {
            swing = 12;
            CloverWindLightDamage.beginWeaponSwing(sword);
            // Advancing the stroke counter lets each target be hit once per stroke.
            data.putInt("laev_stroke", data.getInt("laev_stroke") + 1);
        }
        if (player instanceof MarsEntity mars && mars.getTarget() != null) {
            // Mars keeps the sword 4 blocks short of its target, within 1.4–10; a target 9 blocks
            // away gives 5.
            data.putDouble("laev_distance", Mth.clamp(mars.distanceTo(mars.getTarget()) - 4, 1.4, 10));
        }
        // Yaw + 90 gives a horizontal sideways vector, putting the base 1.2 blocks to the side of
        // the eye and then `laev_distance` along the look direction.
        Vec3 side = Vec3.directionFromRotation(0, player.getYRot() + 90);
        Vec3 base = player.getEyePosition().add(side.scale(1.2)).add(player.getLookAngle()
                .scale(data.contains("laev_distance") ? data.getDouble("laev_distance") : 1.4));
        // At rest the blade tilts 35° up. During a swing the offset starts at −70 (swing 12) and
        // rises 12° per tick, reaching +62 at swing 1, so the blade sweeps from raised to lowered.
        float pitch = player.getXRot() + (swing > 0 ? -70 + (12 - swing) * 12 : -35);
        Vec3 dir = Vec3.directionFromRotation(pitch, player.getYRot());
        if (swing > 0) {
            Vec3 oldBase = new Vec3(data.getDouble("laev_x"), data.getDouble("laev_y"), data.getDouble("laev_z"));
            Vec3 oldDir = Vec3.directionFromRotation(sword.getXRot(), sword.getYRot());
            // On the first tick no earlier pose is stored, so the sweep starts from the current
            // pose instead of the origin.
            if (!data.getBoolean("laev_ready")) {
                oldBase = base;
                oldDir = dir;
            }
            // Seven poses interpolated between last tick and this tick keep a fast swing from
            // skipping over targets.
            for (int sample = 0; sample <= 6; sample++) {
                double t = sample / 6.0;
                Vec3 from = oldBase.lerp(base, t);
                Vec3 end = from.add(oldDir.lerp(dir, t).normalize().scale(LENGTH));
                end = player.level().clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player)).getLocation();
                for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(from, end).inflate(0.65), e -> CloverMineralSpells.enemy(player, e) && e != sword)) {
                    String key = "laev_hit_" + target.getUUID();
                    int stroke = data.getInt("laev_stroke");
                    if (data.getInt(key) == stroke) continue;
                    AABB box = target.getBoundingBox().inflate(0.5);
                    // Enemies whose box is only near the swept area are skipped unless this blade
                    // segment actually crosses their inflated box.
                    if (!box.contains(from) && box.clip(from, end).isEmpty()) continue;
                    data.putInt(key, stroke);
                    DamageSource source = player.damageSources().indirectMagic(sword, player);
                    // Damage is 18 × `mineral_power`; an unset power reads as 0.
                    float damage = 18.0F * data.getFloat("mineral_power");
                    CloverWindLightDamage.hitCrediting(sword, target, source, damage, "Laevateinn");
                }
            }
        }
        // Storing the pose and `laev_ready` gives the next tick the start of its sweep.
        sword.setPos(base);
        sword.setDeltaMovement(Vec3.ZERO);
        sword.setYRot(player.getYRot());
        sword.setXRot(pitch);
        data.putDouble("laev_x", base.x);
        data.putDouble("laev_y", base.y);
        data.putDouble("laev_z", base.z);
        data.putBoolean("laev_ready", true);
        data.putInt("laev_swing", Math.max(0, swing - 1));
    }
}
