/*
 * Turns mobs from the "ixnetix" namespace into arena opponents through an operator's "BC OP" chat
 * toggle, keeping each boost in the mob's persistent NBT under keys built from KEY. set applies a
 * max-health multiplier, dealt and taken damage factors, a home position and a hidden Resistance
 * IV, and clear undoes these while keeping the health ratio and bringing back any earlier
 * resistance effect. The event handlers read that NBT to cancel or scale hits, refresh resistance,
 * drop player targets and pull mobs back home. Boosts are cleared when the owning operator goes
 * offline or switches the toggle off.
 */
package net.ixnetix.testing;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverArenaBoost {
    /**
     * Player NBT flag holding each operator's toggle state; the tick handler reads it to decide
     * whether owned boosts survive.
     */
    private static final String TOGGLE = "ixnetix_bc_op_enabled";
    private static final String KEY = "ixnetix_arena_boost";
    private static final ResourceLocation HEALTH = ResourceLocation.fromNamespaceAndPath("ixnetix", "arena_health");

    /**
     * Eligibility depends on the mob's entity type belonging to the "ixnetix" namespace; a null
     * entity fails the instanceof check, so callers may pass a missing attacker.
     */
    public static boolean eligible(Entity e) {
        return e instanceof Mob && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("ixnetix");
    }

    public static boolean enabled(Entity e) {
        return eligible(e) && e.getPersistentData().getBoolean(KEY);
    }

    public static boolean set(Mob mob, double health, double damage, double taken) {
        // Health and damage factors must be finite and within 1 to 100, and taken within 0.01 to
        // 1; otherwise nothing changes and false is returned.
        if (!eligible(mob) || !Double.isFinite(health) || !Double.isFinite(damage) || !Double.isFinite(taken) || health < 1 || health > 100 || damage < 1 || damage > 100 || taken < 0.01 || taken > 1) return false;
        AttributeInstance attr = mob.getAttribute(Attributes.MAX_HEALTH);
        if (attr == null) return false;
        // The health ratio is taken before the modifier changes so the mob keeps the same fraction
        // of health. For example, 15 of 20 becomes 150 of 200 under a factor of 10.
        float ratio = mob.getHealth() / mob.getMaxHealth();
        attr.removeModifier(HEALTH);
        // ADD_MULTIPLIED_TOTAL multiplies the total by one plus the amount, so an amount of health
        // - 1 scales max health by exactly health.
        attr.addPermanentModifier(new AttributeModifier(HEALTH, health - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        mob.setHealth(mob.getMaxHealth() * ratio);
        CompoundTag d = mob.getPersistentData();
        // The home position is stored only on the first boost, so a later set call keeps the
        // original anchor that the tick handler leashes to.
        if (!enabled(mob)) {
            d.putDouble(KEY + "_x", mob.getX());
            d.putDouble(KEY + "_y", mob.getY());
            d.putDouble(KEY + "_z", mob.getZ());
        }
        d.putBoolean(KEY, true);
        d.putDouble(KEY + "_damage", damage);
        d.putDouble(KEY + "_taken", taken);
        mob.addTag("bc_arena");
        refreshResistance(mob);
        if (mob.getTarget() instanceof Player) {
            mob.setTarget(null);
        }
        return true;
    }

    public static void clear(Mob mob) {
        if (!enabled(mob)) return;
        // Runs before the NBT keys are removed, because it needs the resistance bookkeeping to
        // recognise and undo the boost's own effect.
        releaseResistance(mob);
        float ratio = mob.getHealth() / mob.getMaxHealth();
        AttributeInstance attr = mob.getAttribute(Attributes.MAX_HEALTH);
        if (attr != null) attr.removeModifier(HEALTH);
        mob.setHealth(mob.getMaxHealth() * ratio);
        CompoundTag d = mob.getPersistentData();
        for (String suffix : new String[]{"", "_damage", "_taken", "_x", "_y", "_z", "_owner"}) d.remove(KEY + suffix);
        mob.removeTag("bc_arena");
    }

    private static Entity attacker(DamageSource source) {
        // A projectile's owner is credited with its hit, so arrows and spells from boosted mobs
        // get the same factor and protection as melee.
        return source.getDirectEntity() instanceof Projectile p && p.getOwner() != null ? p.getOwner() : source.getEntity();
    }

    private static boolean protectedPlayer(Entity e) {
        return e instanceof Player || e instanceof TamableAnimal pet && pet.isTame();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectPlayers(LivingIncomingDamageEvent e) {
        // HIGHEST priority cancels the hit before other handlers see it, so boosted mobs never
        // harm players or tamed pets.
        if (enabled(attacker(e.getSource())) && protectedPlayer(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingDamageEvent.Pre e) {
        // Generic kill damage, such as a kill command, passes through unscaled so a mob with a low
        // taken factor can still be removed.
        if (e.getSource().is(DamageTypes.GENERIC_KILL)) return;
        float amount = e.getNewDamage();
        Entity owner = attacker(e.getSource());
        // Both factors can apply to one hit. With boostFor's values (5 dealt, 1 taken), a hit of 4
        // from a boosted mob becomes 20.
        if (enabled(owner)) amount *= owner.getPersistentData().getDouble(KEY + "_damage");
        if (enabled(e.getEntity())) amount *= e.getEntity().getPersistentData().getDouble(KEY + "_taken");
        e.setNewDamage(amount);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post e) {
        if (!(e.getEntity() instanceof Mob mob) || mob.level().isClientSide || !enabled(mob)) return;
        // Only mobs boosted through boostFor carry an owner; mobs boosted through a direct set
        // call are never cleared here.
        if (mob.getPersistentData().hasUUID(KEY + "_owner")) {
            ServerPlayer owner = mob.getServer().getPlayerList().getPlayer(mob.getPersistentData().getUUID(KEY + "_owner"));
            if (owner == null || !owner.getPersistentData().getBoolean(TOGGLE)) {
                clear(mob);
                return;
            }
        }
        // The 60-tick effect is renewed every 20 ticks, so it does not run out while the boost
        // lasts.
        if (mob.tickCount % 20 == 0) refreshResistance(mob);
        if (protectedPlayer(mob.getTarget())) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        CompoundTag d = mob.getPersistentData();
        double x = d.getDouble(KEY + "_x"), y = d.getDouble(KEY + "_y"), z = d.getDouble(KEY + "_z");
        // 4096 is 64 squared: a mob more than 64 blocks from its stored home is sent back and
        // stopped.
        if (mob.distanceToSqr(x, y, z) > 4096) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            mob.teleportTo(x, y, z);
            mob.setDeltaMovement(Vec3.ZERO);
        }
    }

    private static void refreshResistance(Mob mob) {
        CompoundTag d = mob.getPersistentData();
        MobEffectInstance current = mob.getEffect(MobEffects.DAMAGE_RESISTANCE);
        // A Resistance IV or stronger that this boost did not apply is left untouched;
        // otherwise the previous effect is remembered once and replaced by a short hidden Resistance IV.
        if (current != null && current.getAmplifier() >= 3 && !d.getBoolean(KEY + "_resistance")) return;
        // A stronger effect added after the boost (above amplifier 3) is left in place rather than
        // replaced.
        if (current != null && current.getAmplifier() > 3) return;
        // The earlier effect and the start time are saved only once, so later refreshes do not
        // record the boost's own effect as the previous one.
        if (!d.getBoolean(KEY + "_resistance")) {
            if (current != null) d.put(KEY + "_previous_resistance", current.save());
            d.putLong(KEY + "_resistance_at", mob.level().getGameTime());
            d.putBoolean(KEY + "_resistance", true);
        }
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 3, false, false, false));
    }

    private static void releaseResistance(Mob mob) {
        CompoundTag d = mob.getPersistentData();
        MobEffectInstance current = mob.getEffect(MobEffects.DAMAGE_RESISTANCE);
        // The effect is removed only if it still matches what refreshResistance adds (amplifier 3,
        // at most 60 ticks, hidden), so a resistance from another source survives.
        if (d.getBoolean(KEY + "_resistance") && current != null && current.getAmplifier() == 3
                && current.getDuration() <= 60 && !current.isVisible()) {
            mob.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            if (d.contains(KEY + "_previous_resistance")) {
                CompoundTag tag = d.getCompound(KEY + "_previous_resistance").copy();
                // The previous effect is aged by the ticks since it was replaced. For example, 400
                // ticks saved at game time 1000 and restored at 1300 come back with 100.
                int ticks = Math.clamp(mob.level().getGameTime() - d.getLong(KEY + "_resistance_at"), 0, Integer.MAX_VALUE);
                ageEffect(tag, ticks);
                MobEffectInstance previous = MobEffectInstance.load(tag);
                if (previous != null && (previous.isInfiniteDuration() || previous.getDuration() > 0)) mob.addEffect(previous);
            }
        }
        // The bookkeeping keys are removed even when nothing was restored, so a later boost starts
        // fresh.
        for (String suffix : new String[]{"_resistance", "_previous_resistance", "_resistance_at"}) d.remove(KEY + suffix);
    }

    private static void ageEffect(CompoundTag tag, int ticks) {
        if (tag.contains("hidden_effect")) ageEffect(tag.getCompound("hidden_effect"), ticks);
        // Negative durations mark infinite effects and are kept; finite ones stop at zero and are
        // then skipped by the caller.
        if (tag.getInt("duration") >= 0) tag.putInt("duration", Math.max(0, tag.getInt("duration") - ticks));
    }

    private static void boostFor(Mob mob, ServerPlayer player) {
        if (enabled(mob)) return;
        // Owner tracking is what lets the tick handler clear the boost when this player logs off
        // or turns the toggle off.
        if (set(mob, 10, 5, 1)) mob.getPersistentData().putUUID(KEY + "_owner", player.getUUID());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chat(ServerChatEvent event) {
        // Needs permission level 2. The message is cancelled so the command text is not broadcast
        // to chat.
        if (!event.getRawText().trim().equalsIgnoreCase("BC OP") || !event.getPlayer().hasPermissions(2)) return;
        event.setCanceled(true);
        toggle(event.getPlayer());
    }

    public static void toggle(ServerPlayer player) {
        if (!player.hasPermissions(2)) return;
        boolean on = !player.getPersistentData().getBoolean(TOGGLE);
        player.getPersistentData().putBoolean(TOGGLE, on);
        int count = 0;
        if (on) {
            // The box finds candidates cheaply, and the squared-distance filter narrows them to a
            // 64-block sphere.
            for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(64),
                    m -> eligible(m) && m.distanceToSqr(player) <= 4096 && !enabled(m))) {
                boostFor(mob, player);
                count++;
            }
        } else {
            // Turning off searches every level, clearing boosts this player owns and any boosts
            // with no owner.
            for (ServerLevel level : player.server.getAllLevels()) for (Entity entity : level.getAllEntities())
                if (entity instanceof Mob mob && enabled(mob) && (!mob.getPersistentData().hasUUID(KEY + "_owner") || mob.getPersistentData().getUUID(KEY + "_owner").equals(player.getUUID()))) { clear(mob); count++; }
        }
        player.sendSystemMessage(Component.literal("BC OP " + (on ? "ON" : "OFF") + " - " + count + " mobs updated." + (on ? " Nearby Block Clover mobs and new spawn-egg mobs within 64 blocks gain health, Resistance IV and 5x melee/magic damage." : " Your arena boosts have been removed.")));
    }

    @SubscribeEvent
    public static void spawn(FinalizeSpawnEvent event) {
        if (event.getSpawnType() != MobSpawnType.SPAWN_EGG || !eligible(event.getEntity()) || !(event.getLevel().getLevel() instanceof ServerLevel level)) return;
        // Only spawn-egg spawns count; the boost goes to the nearest operator within 64 blocks who
        // has the toggle on.
        Player player = level.getNearestPlayer(event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(), 64,
                p -> p instanceof ServerPlayer sp && sp.hasPermissions(2) && sp.getPersistentData().getBoolean(TOGGLE));
        if (player instanceof ServerPlayer op) boostFor(event.getEntity(), op);
    }
}
