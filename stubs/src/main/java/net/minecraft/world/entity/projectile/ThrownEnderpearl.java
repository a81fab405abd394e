// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/** A thrown ender pearl: where it lands, its thrower is moved (EntityTeleportEvent.EnderPearl may stop it) and takes fall damage. */
public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level); }
    public ThrownEnderpearl(Level level, LivingEntity owner) { super(EntityType.ENDER_PEARL, owner, level); }

    @Override
    protected Item getDefaultItem() { return Items.ENDER_PEARL; }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        hit.getEntity().hurt(damageSources().thrown(this, getOwner()), 0.0F);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (level().isClientSide() || isRemoved()) return;
        Entity owner = getOwner();
        // Minecraft also checks the player's connection and sleep, may spawn an endermite, and
        // teleports an owner that is not a player; this stub moves only a live server player in
        // the same level.
        if (owner instanceof ServerPlayer player && player.level() == level() && player.isAlive()) {
            EntityTeleportEvent.EnderPearl event = NeoForge.EVENT_BUS.post(new EntityTeleportEvent.EnderPearl(player, getX(), getY(), getZ(), this, 5.0F, hit));
            if (!event.isCanceled()) {
                if (player.isPassenger()) player.stopRiding();
                player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
                player.resetFallDistance();
                player.hurt(damageSources().fall(), event.getAttackDamage());
            }
        }
        discard();
    }
}
