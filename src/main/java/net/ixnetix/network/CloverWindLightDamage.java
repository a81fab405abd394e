/*
 * Scales and caps damage from a fixed set of wind, light, lightning, time and mineral spells.
 * begin installs a thread-local Snapshot for the spell being cast and returns a Scope that
 * restores the outer one. While it is active, capture stamps a spawned entity's persistent data
 * with a fresh cast UUID, a damage ratio and a per-target limit. Later hits from a stamped entity
 * go through deal, which multiplies the requested amount by the ratio. deal also keeps a ledger on
 * each target so one cast's total there never exceeds the limit. Unstamped entities fall through
 * to ordinary damage.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class CloverWindLightDamage {
    private static final String CAST = "ixnetix_wind_light_cast";
    private static final String RATIO = "ixnetix_wind_light_ratio";
    private static final String LIMIT = "ixnetix_wind_light_limit";
    private static final String RECEIVED = "ixnetix_wind_light_received";
    /**
     * Holds the snapshot of the spell being cast on this thread; nested begin calls save and
     * restore it.
     */
    private static final ThreadLocal<Snapshot> CURRENT = new ThreadLocal<>();

    /**
     * deal turns a requested originalHit into hit, both times strength, and total times strength
     * caps one cast against one target.
     */
    private record Profile(float originalHit, float hit, float total) {
    }

    record Snapshot(UUID id, float baseRatio, float limit) {
        void write(CompoundTag data, float originalMultiplier) {
            data.putUUID(CAST, this.id);
            // The multiplier the entity also bakes into its raw damage is divided back out,
            // floored at 0.05. Example for Wind Trident at strength 1 with multiplier 2: the ratio
            // is 0.8 / 2 = 0.4, so a raw 40 * 2 = 80 hit becomes 32.
            data.putFloat(RATIO, this.baseRatio / Math.max(0.05f, originalMultiplier));
            data.putFloat(LIMIT, this.limit);
        }
    }

    /**
     * close is redeclared without a checked exception so a Scope works in try-with-resources
     * without a catch.
     */
    interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private static Profile profile(String name) {
        return switch (name) {
            case "Laevateinn" -> new Profile(18f, 12f, 36f);
            case "Harpe" -> new Profile(5f, 4f, 20f);
            case "Crystal March" -> new Profile(12f, 24f, 24f);
            case "Chrono Projectile" -> new Profile(20f, 14f, 24f);
            case "Thunderclap Crumbling Orb" -> new Profile(36f, 18f, 32f);
            case "Swift White Hawk" -> new Profile(12f, 12f, 12f);
            case "Wind Blades Shower" -> new Profile(5f, 4f, 18f);
            case "Towering Tornado" -> new Profile(7f, 2f, 28f);
            case "Gale White Bow" -> new Profile(12f, 6f, 22f);
            case "Tornado Fang" -> new Profile(32f, 26f, 26f);
            case "Wind Trident" -> new Profile(40f, 32f, 40f);
            case "Black Wind Blade Shower" -> new Profile(10f, 6f, 32f);
            case "Black Tornado Fang" -> new Profile(64f, 36f, 36f);
            case "Light Swords of Judgement" -> new Profile(5f, 5f, 10f);
            case "Heaven-Splitting Flash" -> new Profile(14f, 18f, 18f);
            case "Bright Judgment Whip" -> new Profile(14f, 10f, 30f);
            case "Light Shaft of Divine Punishment" -> new Profile(55f, 32f, 32f);
            case "Arrows of Judgment" -> new Profile(65f, 36f, 36f);
            default -> null;
        };
    }

    static Snapshot current() {
        return CURRENT.get();
    }

    /**
     * Only spells whose magic id is listed and that have a profile get a snapshot, with strength
     * from CloverDarkDamage.strength. With neither an outer snapshot nor a profile, a no-op scope
     * is returned. An unprofiled spell nested in a profiled one clears CURRENT so its entities are
     * not stamped with the outer spell's values. Example for Wind Trident at strength 1: ratio 32
     * / 40 = 0.8 and limit 40. Close the scope on the same thread to restore the outer snapshot.
     */
    static Scope begin(ServerPlayer caster, int magic, int slot, double output) {
        Snapshot previous = current();
        String magicId = CloverMagicData.magicId(magic);
        Profile profile = magicId.equals("wind_yuno") || magicId.equals("light") || magicId.equals("lightning")
                || magicId.equals("time_julius") || magicId.equals("mineral")
                ? profile(CloverMagicData.spellName(magic, slot)) : null;
        if (previous == null && profile == null) {
            return () -> {
            };
        }
        if (profile == null) {
            CURRENT.remove();
        } else {
            float strength = CloverDarkDamage.strength(caster, magic, slot, output);
            CURRENT.set(new Snapshot(UUID.randomUUID(),
                    strength * profile.hit / profile.originalHit,
                    strength * profile.total));
        }
        return () -> {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    /**
     * Without an active snapshot this writes nothing, so the entity stays unmarked and its hits
     * use plain damage. Call it once the entity's multiplier is final, since the ratio divides by
     * it.
     */
    static void capture(CompoundTag data, float originalMultiplier) {
        Snapshot current = current();
        if (current != null) {
            current.write(data, originalMultiplier);
        }
    }

    /**
     * An entity counts as stamped exactly when it carries the cast UUID.
     */
    public static boolean marked(Entity entity) {
        return entity.getPersistentData().hasUUID(CAST);
    }

    /**
     * Gives a stamped weapon a new cast id, so each swing opens fresh ledger entries and a fresh
     * limit on every target; unstamped entities are left as they are.
     */
    static void beginWeaponSwing(Entity entity) {
        if (marked(entity)) {
            entity.getPersistentData().putUUID(CAST, UUID.randomUUID());
        }
    }

    static boolean hit(Entity entity, LivingEntity target, DamageSource source, float amount) {
        return deal(entity, target, source, amount, false, null);
    }

    /**
     * XP is the drop in the target's health plus absorption measured around the hit, and a failed
     * hit credits nothing. Unstamped entities go to CloverScaledSpellDamage and earn no XP here.
     */
    static boolean hitCrediting(Entity entity, LivingEntity target, DamageSource source, float amount,
            String spellName) {
        if (!marked(entity)) {
            return CloverScaledSpellDamage.hurt(target, source, amount);
        }
        float health = target.getHealth() + target.getAbsorptionAmount();
        if (!hit(entity, target, source, amount)) {
            return false;
        }
        if (source.getEntity() instanceof ServerPlayer player) {
            CloverSpellProgressionData.addDamageXp(player, spellName,
                    Math.max(0.0f, health - target.getHealth() - target.getAbsorptionAmount()));
        }
        return true;
    }

    static boolean windAreaHit(Entity entity, LivingEntity target, DamageSource source, float amount) {
        return deal(entity, target, source, amount, false, "wind");
    }

    static boolean areaHit(Entity entity, LivingEntity target, DamageSource source, float amount,
            String affinity) {
        return deal(entity, target, source, amount, false, affinity);
    }

    static boolean lightningHit(Entity entity, LivingEntity target, DamageSource source, float amount) {
        return deal(entity, target, source, amount, false, "lightning");
    }

    public static boolean splash(Entity entity, LivingEntity target, DamageSource source, float amount) {
        return deal(entity, target, source, amount, true, null);
    }

    /**
     * Splash amounts are used as given, while other amounts are multiplied by the stored ratio. A
     * null affinity means a plain hurt; otherwise the hit goes through
     * CloverSlashAdaptation.areaHurt.
     */
    private static boolean deal(Entity entity, LivingEntity target, DamageSource source, float amount, boolean splash,
            String affinity) {
        CompoundTag data = entity.getPersistentData();
        if (!marked(entity)) {
            return affinity == null ? target.hurt(source, amount)
                    : CloverSlashAdaptation.areaHurt(target, source, amount, affinity);
        }
        // Each target keeps a per-cast ledger so one cast never deals more than its limit to it;
        // entries expire 1200 ticks after the last hit.
        String casting = data.getUUID(CAST).toString();
        long time = target.level().getGameTime();
        CompoundTag ledger = target.getPersistentData().getCompound(RECEIVED);
        // Expired entries are pruned before reading, so an old cast id cannot block new damage.
        ledger.getAllKeys().removeIf(key -> ledger.getCompound(key).getLong("until") < time);
        CompoundTag existing = ledger.getCompound(casting);
        float used = existing.getFloat("spent");
        float limit = data.getFloat(LIMIT);
        float requested = splash ? amount : amount * data.getFloat(RATIO);
        // Example: with limit 40, 32 already spent and 32 requested, allowed is 8; with 40 spent
        // it is 0 and nothing is dealt.
        float allowed = Math.min(limit - used, requested);
        if (allowed <= 0f) {
            return false;
        }
        // The hit is rebuilt as indirect magic with the stamped entity as direct source and the
        // original attacker kept, then wrapped as a spell source.
        DamageSource wrapped = new CloverDarkDamage.SpellSource(entity.damageSources().indirectMagic(entity,
                source.getEntity()));
        boolean dealt = affinity == null ? target.hurt(wrapped, allowed)
                : CloverSlashAdaptation.areaHurt(target, wrapped, allowed, affinity);
        // Spent damage is recorded only when the hurt lands, so blocked hits leave the budget
        // untouched. The ledger is written back onto the target so new entries persist.
        if (dealt) {
            existing.putFloat("spent", used + allowed);
            existing.putLong("until", time + 1200L);
            ledger.put(casting, existing);
            target.getPersistentData().put(RECEIVED, ledger);
        }
        return dealt;
    }

    private CloverWindLightDamage() {
    }
}
