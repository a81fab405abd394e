/*
 * Scales anti-magic sword hits. swordSlot maps each anti-magic sword to a slot, and strength
 * combines the caster's stat, slot mastery, extra physical multiplier, output and transformation
 * form into one multiplier. weaponMultiplier applies that multiplier to a held sword, and the
 * Black Divider also gets its size multiplier. offhandHit uses these to rescale off-hand melee
 * damage and wraps its source in PhysicalSource.
 */
package net.ixnetix.network;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class CloverAntiMagicDamage {
    private CloverAntiMagicDamage() {
    }

    public static float strength(ServerPlayer caster, int slot, double output) {
        int magic = CloverMagicData.findMagicType("anti_magic");
        // Each part is normalised: stat runs 0 to 1 over 0 to 100, mastery goes from 0 at level 1
        // to 1 at level 10, and extra is the physical multiplier beyond 1 + stat, divided by 0.55.
        // For example, stat 50, level 10, no extra, output 1 and no form give 1 + 0.30 + 0.20 =
        // 1.5.
        double stat = Math.clamp(CloverProgressionData.statValue(caster, 0) / 100.0, 0, 1);
        double extra = Math.clamp((CloverProgressionData.outgoingPhysicalDamageMultiplier(caster) - 1.0 - stat) / 0.55, 0, 1);
        double mastery = (CloverSpellProgressionData.level(caster, magic, slot) - 1) / 9.0;
        double form = CloverTransformationStats.forPlayer(caster).physicalDamageMultiplier();
        double formBonus = 0.65 * Math.clamp((form - 1.0) / 0.75, 0, 1);
        // Output is clamped to 0.75 to 5, and each unit above 1 adds 1/16, so output 5 adds 25%.
        // The form bonus adds up to 65% once the form multiplier reaches 1.75.
        return (float) ((1.0 + 0.60 * stat + 0.20 * mastery + 0.20 * extra)
                * (1.0 + (Math.clamp(output, 0.75, 5.0) - 1.0) / 16.0) * (1.0 + formBonus));
    }

    /**
     * The returned slot is the one strength uses for the anti_magic level lookup; -1 marks any
     * other item.
     */
    public static int swordSlot(ItemStack stack) {
        if (stack.is(IxnetixModItems.BLACK_DIVIDER.get())) {
            return 7;
        }
        if (stack.is(IxnetixModItems.DEMON_SLAYER.get())) {
            return 0;
        }
        if (stack.is(IxnetixModItems.DEMON_DWELLER.get())) {
            return 1;
        }
        if (stack.is(IxnetixModItems.DEMON_DESTROYER.get())) {
            return 2;
        }
        if (stack.is(IxnetixModItems.DEMON_SLASHER.get())) {
            return 3;
        }
        return -1;
    }

    static boolean wielding(ServerPlayer player, ItemStack stack) {
        return swordSlot(stack) >= 0 && CloverMagicServerHandler.usesAntiMagic(player);
    }

    public static float weaponMultiplier(ServerPlayer player, ItemStack stack) {
        float size = stack.is(IxnetixModItems.BLACK_DIVIDER.get())
                ? BlackDividerItem.damageMultiplier(BlackDividerItem.targetScale(stack)) : 1f;
        return size * strength(player, swordSlot(stack), 1.0);
    }

    public static DamageSource scaled(DamageSource original) {
        return new PhysicalSource(original);
    }

    static final class PhysicalSource extends DamageSource {
        /**
         * Builds a new DamageSource with the same type, direct entity and causing entity; only its
         * class differs from the original.
         */
        PhysicalSource(DamageSource source) {
            super(source.typeHolder(), source.getDirectEntity(), source.getEntity());
        }
    }

    // Hits the target with the off-hand item through the melee contact handler, scaling anti-magic swords.
    public static boolean offhandHit(ServerPlayer player, LivingEntity target, float damage) {
        DamageSource source = player.damageSources().playerAttack(player);
        ItemStack weapon = player.getOffhandItem();
        boolean scaledWeapon = wielding(player, weapon);
        // Only an anti-magic sword held by an anti-magic user gets the scaled source and
        // multiplier; any other off-hand item deals the given damage unchanged.
        DamageSource meleeSource = scaledWeapon ? scaled(source) : source;
        float meleeDamage = scaledWeapon ? damage * weaponMultiplier(player, weapon) : damage;
        // The hurt call is passed as a callback, so meleeContact decides whether and when it runs;
        // offhandHit returns whatever meleeContact returns.
        return CloverSkillCooldownServerHandler.meleeContact(player, meleeSource, () -> target.hurt(meleeSource, meleeDamage));
    }
}
