/*
 * Scales and caps the damage that listed burst spells deal on each cast. A spell name maps to a
 * Profile, and release combines it with the caster's strength into a per-hit ratio and a
 * per-target limit. The static hit and area helpers route damage through apply, which scales each
 * raw hit, charges it against the target's ledger and refunds hits that fail; with no budget they
 * fall back to unbudgeted damage. begin installs a budget in a thread-local for the span of a cast
 * and returns a scope that restores the previous one, so its close must run on the same thread.
 * nextWindow keeps the ratio and limit but starts a fresh ledger.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-cast damage budget for a burst spell. Each hit is scaled by a fixed
 * ratio and the total damage dealt to any one target is capped.
 */
final class CloverSpellBudget {
    /**
     * originalHit is the nominal per-hit damage the spell code passes in, hit is the wanted
     * per-hit damage at strength 1, and total is the per-target cap at strength 1.
     */
    private record Profile(float originalHit, float hit, float total) {}

    /**
     * Per-thread active budget: begin sets it and its scope restores it, and current reads it.
     */
    private static final ThreadLocal<CloverSpellBudget> ACTIVE = new ThreadLocal<>();
    private final int magicType;
    private final int slot;
    private final float ratio;
    private final float limit;
    /**
     * Damage already dealt this window, keyed by target UUID; nextWindow does not carry it over.
     */
    private final Map<UUID, Float> spent = new HashMap<>();

    private CloverSpellBudget(int magic, int slot, float current, float original, Profile p) {
        magicType = magic;
        this.slot = slot;
        // Lion's Ray (20, 13, 13) with current 1 and original 1 gives ratio 13 / 20 = 0.65 and
        // limit 13, so a raw 20 hit deals 13 and a second one on the same target is refused. The
        // 0.05 floor keeps the divisor positive when original is zero or negative.
        ratio = current * p.hit / (p.originalHit * Math.max(0.05F, original));
        limit = current * p.total;
    }

    /**
     * Matches the exact spell name, punctuation included; any unlisted name yields null, which
     * callers treat as no budget.
     */
    private static Profile profile(String name) {
        return switch (name) {
            case "Lion's Ray" -> new Profile(20F, 13F, 13F);
            case "Leo Rugiens" -> new Profile(30F, 20F, 20F);
            case "Crimson Eruption" -> new Profile(42F, 24F, 24F);
            case "Wild Bursting Flame" -> new Profile(8F, 6F, 14F);
            case "Spiral Flame" -> new Profile(14F, 8F, 11F);
            case "Sol Linea" -> new Profile(18F, 10F, 10F);
            case "Profound Spiral Flames" -> new Profile(24F, 16F, 21F);
            case "Exploding Fireball" -> new Profile(14F, 7F, 7F);
            case "Exploding Buckshot" -> new Profile(5F, 3F, 9F);
            case "Demon-Dweller Sword: Conquering Eon" -> new Profile(52F, 33F, 48F);
            case "Real Double" -> new Profile(12F, 5F, 5F);
            case "Mirrors Brigade" -> new Profile(12F, 2F, 2F);
            case "Reflect Ray" -> new Profile(12F, 7F, 7F);
            case "Large Reflect Ray" -> new Profile(32F, 28F, 28F);
            case "Calidus Brachium" -> new Profile(16F, 8F, 10F);
            case "Calidus Brachium Barrage" -> new Profile(6F, 3F, 24F);
            case "Calidus Brachium Purgatory" -> new Profile(12F, 4F, 32F);
            case "Chrono Stasis: Throw" -> new Profile(32F, 24F, 26F);
            case "Keraunos" -> new Profile(58F, 34F, 34F);
            case "Sea Dragon God's Tail" -> new Profile(36F, 28F, 28F);
            case "Sea Dragon God's Vortex" -> new Profile(12F, 5F, 34F);
            case "Sea Dragon's Roar" -> new Profile(28F, 26F, 36F);
            case "Salamander's Breath" -> new Profile(80F, 24F, 24F);
            case "Salamander's Claw" -> new Profile(72F, 32F, 32F);
            case "Spatial Erasure" -> new Profile(32F, 10F, 10F);
            case "Sylph's Breath" -> new Profile(8F, 5F, 20F);
            case "Gravity Boulder" -> new Profile(12F, 7F, 7F);
            case "Gravity Singularity" -> new Profile(40F, 36F, 36F);
            case "Presence of the Demon King" -> new Profile(3F, 2F, 12F);
            case "Evil God's Pressure Craft" -> new Profile(22F, 10F, 30F);
            case "Prison of the Fallen King" -> new Profile(7F, 4F, 22F);
            case "Prison Kill Buckshot" -> new Profile(6F, 4F, 18F);
            case "Extreme Killing Vanishing Fireball" -> new Profile(18F, 18F, 18F);
            // Both scattershot names share one profile.
            case "Explosive Vanishing Scattershot", "Timed Explosion Scattershot" -> new Profile(8F, 7F, 21F);
            case "Maximum Exploding Fireball" -> new Profile(40F, 34F, 34F);
            case "Grand Slam" -> new Profile(22F, 22F, 22F);
            case "Voodoo Artillery" -> new Profile(38F, 30F, 32F);
            case "Voodoo Eclipse" -> new Profile(56F, 34F, 40F);
            case "Lamp of Avior" -> new Profile(22F, 9F, 10F);
            case "Lamp of Avior Gloria" -> new Profile(19F, 6F, 28F);
            case "Giant Light Sword" -> new Profile(72F, 36F, 36F);
            case "Silver Bullet" -> new Profile(5F, 2F, 10F);
            case "Silver Blade" -> new Profile(9F, 5F, 18F);
            case "Silver Spear" -> new Profile(10F, 6F, 18F);
            case "Silver Rain" -> new Profile(4F, 2F, 10F);
            case "Silver Shining Regal Spear" -> new Profile(24F, 22F, 22F);
            case "Silver Star of Execution" -> new Profile(6F, 5F, 32F);
            case "Voodoo Regalia" -> new Profile(16F, 11F, 28F);
            case "Voodoo Guillotine" -> new Profile(24F, 28F, 32F);
            case "Sea Dragon's Waterball" -> new Profile(14F, 7F, 7F);
            case "Archangel Shootdown" -> new Profile(12F, 4F, 24F);
            case "Archangel Destruction" -> new Profile(60F, 36F, 36F);
            case "Chimera's Roar" -> new Profile(28F, 20F, 20F);
            case "Demon Porcupine's Stingers" -> new Profile(22F, 6F, 30F);
            case "Voodoo Regalia – Hammer" -> new Profile(30F, 16F, 38F);
            case "Point-Blank Sea Dragon's Roar" -> new Profile(42F, 34F, 34F);
            case "Light Sword" -> new Profile(25F, 20F, 20F);
            case "Calidus Brachium Purgatory: Abyss" -> new Profile(32F, 6F, 36F);
            case "Calidus Brachium Purgatory: Flame Burial" -> new Profile(140F, 40F, 40F);
            case "Reflect Refrain" -> new Profile(6F, 3F, 18F);
            case "Double Reflect Refrain" -> new Profile(6F, 4F, 26F);
            case "Large Reflect Refrain" -> new Profile(12F, 6F, 34F);
            case "Explosive Reheating" -> new Profile(8F, 4F, 22F);
            case "Severing Rush" -> new Profile(8F, 5F, 24F);
            case "Spinning Slash" -> new Profile(30F, 24F, 24F);
            case "Star Beams" -> new Profile(12F, 10F, 16F);
            case "Quartile Hasta" -> new Profile(18F, 20F, 26F);
            case "Quintile: Atrum Hasta" -> new Profile(36F, 32F, 36F);
            case "Quartile Flagellum" -> new Profile(8F, 6F, 24F);
            case "Quintile: Atrum Flagellum" -> new Profile(16F, 9F, 36F);
            case "Fallen Angel Flapping" -> new Profile(4F, 4F, 8F);
            case "Thunder Arrow" -> new Profile(20F, 14F, 14F);
            case "Spirit Storm" -> new Profile(6F, 5F, 12F);
            default -> null;
        };
    }

    /**
     * Returns null when the spell has no profile, so callers must accept a null budget.
     */
    static CloverSpellBudget release(ServerPlayer caster, int type, int spellSlot,
                                     double current, float original) {
        Profile p = profile(CloverMagicData.spellName(type, spellSlot));
        return p == null ? null
                : release(caster, type, spellSlot, current, original, p);
    }

    private static CloverSpellBudget release(ServerPlayer caster, int type, int spellSlot,
                                             double current, float original, Profile p) {
        // The caster's strength for this spell becomes current, which multiplies both the ratio
        // and the limit.
        float total = CloverDarkDamage.strength(caster, type, spellSlot, current);
        // Spirit fire additionally scales with the magic stat and with spell mastery.
        if ("spirit_fire".equals(CloverMagicData.magicId(type))) {
            // Stat 10 is read as a percentage clamped to 0..1, and the mastery level maps 1 to 0
            // and 10 to 1; the level is not clamped.
            float stat = Math.clamp(CloverProgressionData.statValue(caster, 10) / 100F, 0F, 1F);
            float level = (CloverSpellProgressionData.level(caster, type, spellSlot)
                    - 1) / 9F;
            // Stat 50 at level 1 gives 0.38 + 0.62 × 0.35 ≈ 0.597; stat 100 at level 10 gives
            // exactly 1.
            total *= 0.38F + 0.62F * (0.70F * stat + 0.30F * level);
        }
        return new CloverSpellBudget(type, spellSlot, total, original, p);
    }

    /** Copy with the same ratio and limit but an empty per-target ledger. */
    CloverSpellBudget nextWindow() { return new CloverSpellBudget(this); }

    /**
     * The ledger is not copied, so it starts empty through its field initializer.
     */
    private CloverSpellBudget(CloverSpellBudget other) {
        magicType = other.magicType;
        slot = other.slot;
        ratio = other.ratio;
        limit = other.limit;
    }

    /**
     * Scales a nominal value by the ratio alone, with no per-target cap and no ledger entry.
     */
    float weaponPower(float nominal) { return nominal * ratio; }

    static CloverSpellBudget current() { return ACTIVE.get(); }

    /**
     * An unlisted spell with no outer budget gets a do-nothing scope. An unlisted spell inside an
     * outer budget clears it, so the outer cast's budget does not cap this one. A listed spell
     * installs a new budget whose original is the cast damage multiplier.
     */
    static CloverWindLightDamage.Scope begin(ServerPlayer caster, int t, int s, double out) {
        CloverSpellBudget old = current();
        Profile p = profile(CloverMagicData.spellName(t, s));
        if (p == null && old == null) return () -> {};
        if (p == null) ACTIVE.remove();
        else ACTIVE.set(release(caster, t, s, out,
                CloverMagicServerHandler.castDamageMultiplier(caster, t, s, out), p));
        // Restores whatever was active before begin, or clears the slot if nothing was.
        return () -> {
            if (old == null) ACTIVE.remove();
            else ACTIVE.set(old);
        };
    }

    /**
     * With no budget the raw damage is applied unscaled.
     */
    static boolean hit(CloverSpellBudget budget, LivingEntity target, DamageSource source, float raw) {
        if (budget == null) return CloverScaledSpellDamage.hurtWithExplicitXp(target, source, raw);
        return budget.apply(target, source, raw, null);
    }

    /** Also credits the caster's spell mastery with the health actually removed. */
    static boolean hitCrediting(CloverSpellBudget budget, LivingEntity target,
                                DamageSource source, float raw) {
        if (budget == null) return CloverScaledSpellDamage.hurt(target, source, raw);
        // Health plus absorption is measured before and after, so mastery is credited only with
        // what the hit removed; the max with 0 drops negative differences.
        float before = target.getHealth() + target.getAbsorptionAmount();
        if (!budget.apply(target, source, raw, null)) return false;
        // Mastery goes to the budget's own magic type and slot, not to whatever the player has
        // selected now, and only when the source's entity is a ServerPlayer.
        if (source.getEntity() instanceof ServerPlayer player) {
            CloverSpellProgressionData.addDamageXp(player, budget.magicType, budget.slot,
                    Math.max(0F, before - target.getHealth() - target.getAbsorptionAmount()));
        }
        return true;
    }

    /**
     * Without a budget this uses areaHurt with the raw amount, while area below uses
     * scaledAreaHurt.
     */
    static boolean areaWithUnscaledFallback(CloverSpellBudget budget, LivingEntity target,
                                            DamageSource source, float raw, String group) {
        if (budget == null) return CloverSlashAdaptation.areaHurt(target, source, raw, group);
        return budget.apply(target, source, raw, group);
    }

    /** Without a budget, falls back to scaled area damage. */
    static boolean area(CloverSpellBudget budget, LivingEntity target,
                        DamageSource source, float raw, String group) {
        if (budget == null) return CloverSlashAdaptation.scaledAreaHurt(target, source, raw, group);
        return budget.apply(target, source, raw, group);
    }

    /**
     * Wild Bursting Flame (8, 6, 14) at current 1 and original 1 has ratio 0.75 and limit 14, so
     * raw 8 hits on one target deal 6, 6, then 2 (14 − 12), then are refused. The negated test
     * also refuses a NaN amount.
     */
    private boolean apply(LivingEntity target, DamageSource source, float raw, String group) {
        UUID id = target.getUUID();
        float before = spent.getOrDefault(id, 0F);
        float amount = Math.min(raw * ratio, limit - before);
        if (!(amount > 0F)) return false;
        // The ledger is charged before damage is dealt, and the refund below takes the charge back
        // if the hit fails.
        spent.put(id, before + amount);
        // Every budgeted hit is dealt through a CloverDarkDamage.SpellSource wrapping the given
        // source.
        DamageSource hardSource = new CloverDarkDamage.SpellSource(source);
        // A null group selects single-target damage; otherwise group-based area damage is used.
        boolean hit = group == null
                ? CloverScaledSpellDamage.hurtWithExplicitXp(target, hardSource, amount)
                : CloverSlashAdaptation.scaledAreaHurt(target, hardSource, amount, group);
        // Give back the budget of a hit that did not land.
        if (!hit) spent.computeIfPresent(id, (k, v) -> v <= amount ? null : v - amount);
        return hit;
    }
}
