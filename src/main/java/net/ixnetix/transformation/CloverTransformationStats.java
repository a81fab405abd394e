/*
 * Works out the stat modifiers a player gets from their current transformation. forPlayer first
 * checks a twin-union aspect, which overrides everything else. Otherwise it picks a transformation
 * id through activeTransformation and equippedTransformation (worn armor, devil arm, slash armor,
 * or an id kept in persistent data), looks up its Stats in forTransformation, adds the Kikongan
 * rage and mastery adjustments, and then folds in any equipped Nacht forms. Kikongan rage is an
 * int in persistent data, read clamped to 0..100, and only grows while transformation 5 is active.
 */
package net.ixnetix.transformation;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverDevilArmItems;
import net.ixnetix.network.CloverElfReincarnation;
import net.ixnetix.network.CloverNachtDevilHandler;
import net.ixnetix.network.CloverSlashArmorHands;
import net.ixnetix.network.CloverTwinUnion;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class CloverTransformationStats {
    /**
     * Persistent-data key that holds the rage counter read by kikonganRage and written by
     * addKikonganRage.
     */
    public static final String KIKONGAN_RAGE_KEY = "ixnetix_kikongan_rage";
    public static final int MAX_KIKONGAN_RAGE = 100;
    /**
     * Neutral value with every multiplier at 1, every bonus at 0 and no drain; other code checks
     * for it by identity, so it must stay a single shared instance.
     */
    private static final Stats NONE = new Stats(1.00D, 1.00D, 0.00D, 0.00D, 1.00D, 1.00D, 0.00D, 1.00D, 1.00D, 1.00D, 1.00D, 0);
    /**
     * Arguments follow the Stats record order, and the last int is the resource drain per second.
     */
    private static final Stats BLACK_FORM = new Stats(1.15D, 1.10D, 0.15D, 0.10D, 1.10D, 1.05D, 0.10D, 1.10D, 1.00D, 1.00D, 1.00D, 2);
    private static final Stats BERSERK_MODE = new Stats(1.35D, 1.35D, 0.20D, 0.05D, 1.25D, 1.15D, 0.25D, 1.25D, 1.10D, 1.00D, 1.00D, 6);
    private static final Stats DEVIL_ARM = new Stats(1.45D, 1.38D, 0.35D, 0.15D, 1.30D, 1.18D, 0.40D, 1.30D, 1.00D, 1.00D, 1.00D, 9);
    private static final Stats DEVIL_UNION = new Stats(1.55D, 1.40D, 0.50D, 0.30D, 1.35D, 1.20D, 0.60D, 1.40D, 0.90D, 1.00D, 1.00D, 12);
    private static final Stats TRUE_DEVIL_UNION = new Stats(1.85D, 1.60D, 0.75D, 0.50D, 1.50D, 1.30D, 1.00D, 1.65D, 0.80D, 1.00D, 1.00D, 50);
    private static final Stats LIGHTNING_BATTLE_FIEND = new Stats(1.45D, 1.38D, 0.28D, 0.14D, 1.75D, 1.28D, 0.35D, 1.34D, 0.95D, 0.90D, 1.20D, 9);
    private static final Stats YAMI_DEMON_FORM = new Stats(1.75D, 1.55D, 0.55D, 0.35D, 1.30D, 1.20D, 0.60D, 1.50D, 1.00D, 0.80D, 1.20D, 30);

    private CloverTransformationStats() {
    }

    public static Stats forPlayer(Player player) {
        // A null player gets mastery 0, which makes applyTransformationMastery leave the stats
        // unscaled.
        return forPlayer(player, player == null ? 0 : CloverProgressionData.masteryValue(player, 4));
    }

    public static Stats forPlayer(Player player, int masteryLevel) {
        int aspect = CloverTwinUnion.aspect(player);
        // A non-zero aspect replaces transformation and Nacht stats entirely, with no mastery
        // scaling. Aspect 1 gives 1.10 magic damage and 0.20 magic defense, aspect 2 gives 1.20
        // damage with no defense, and aspect 3 gives 1.20 damage and 0.20 defense, because odd
        // aspects get the defense.
        if (aspect != 0) {
            return new Stats(aspect == 1 ? 1.10D : 1.20D, 1.00D, (aspect & 1) != 0 ? 0.20D : 0.00D, 0.00D, 1.00D, 1.00D, 0.00D, 1.00D, 1.00D, 1.00D, 1.00D, 0);
        }
        Stats base = forTransformation(activeTransformation(player), player, masteryLevel);
        // Servers ask the handler; clients read the mask from persistent data
        int nachtMask = player == null ? 0
                : player instanceof ServerPlayer ? CloverNachtDevilHandler.mask(player)
                : player.getPersistentData().getInt("ixnetix_nacht_equipped_forms");
        // With no Nacht forms equipped, the transformation stats are returned unchanged.
        if (nachtMask == 0) {
            return base;
        }
        // Nacht stats are mastery-scaled separately from the base, so mastery affects both factors
        // of each product.
        Stats nacht = applyTransformationMastery(CloverNachtFormData.stats(nachtMask), masteryLevel);
        // Multipliers multiply and defense bonuses add; for example, a base of 1.15 and a Nacht
        // value of 1.20 give 1.38. Knockback resistance, resource cost and drain come from the
        // base alone.
        return new Stats(base.magicDamageMultiplier() * nacht.magicDamageMultiplier(), base.physicalDamageMultiplier() * nacht.physicalDamageMultiplier(), base.magicDefenseBonus() + nacht.magicDefenseBonus(), base.physicalDefenseBonus() + nacht.physicalDefenseBonus(), base.movementSpeedMultiplier() * nacht.movementSpeedMultiplier(), base.attackSpeedMultiplier() * nacht.attackSpeedMultiplier(), base.knockbackResistanceBonus(), base.outputMultiplier() * nacht.outputMultiplier(), base.resourceCostMultiplier(), base.castTimeMultiplier() * nacht.castTimeMultiplier(), base.projectileSpeedMultiplier() * nacht.projectileSpeedMultiplier(), base.resourceDrainPerSecond());
    }

    public static Stats forTransformation(int transformation, Player player) {
        return forTransformation(transformation, player, player == null ? 0 : CloverProgressionData.masteryValue(player, 4));
    }

    /**
     * Ids 0 to 15 map to presets, and id 6 is computed from the hellfire meter. Any other id,
     * including -1 and the 16 returned for elf reincarnation, falls to NONE.
     */
    public static Stats forTransformation(int transformation, Player player, int masteryLevel) {
        Stats base = switch (transformation) {
            case 0 -> BLACK_FORM;
            case 1 -> BERSERK_MODE;
            case 2 -> DEVIL_UNION;
            case 3 -> TRUE_DEVIL_UNION;
            case 4 -> LIGHTNING_BATTLE_FIEND;
            case 5 -> YAMI_DEMON_FORM;
            case 6 -> CloverHellfireData.stats(CloverHellfireData.meter(player));
            case 7 -> new Stats(1.25D, 1.10D, 0.15D, 0.10D, 1.30D, 1.10D, 0.15D, 1.20D, 1.00D, 0.90D, 1.10D, 5);
            case 8 -> new Stats(1.40D, 1.20D, 0.25D, 0.20D, 1.35D, 1.15D, 0.30D, 1.25D, 1.00D, 0.85D, 1.15D, 8);
            case 9 -> new Stats(1.60D, 1.35D, 0.30D, 0.25D, 1.50D, 1.25D, 0.35D, 1.45D, 0.90D, 0.75D, 1.30D, 12);
            case 10 -> DEVIL_ARM;
            case 11 -> new Stats(1.25D, 1.35D, 0.20D, 0.25D, 1.20D, 1.20D, 0.20D, 1.15D, 1.00D, 0.90D, 1.10D, 8);
            case 12 -> new Stats(1.50D, 1.20D, 0.25D, 0.20D, 1.45D, 1.20D, 0.25D, 1.40D, 1.00D, 0.80D, 1.25D, 10);
            case 13 -> new Stats(1.65D, 1.30D, 0.35D, 0.25D, 1.55D, 1.25D, 0.35D, 1.50D, 1.00D, 0.75D, 1.30D, 10);
            case 14 -> new Stats(1.80D, 1.40D, 0.45D, 0.30D, 1.60D, 1.30D, 0.50D, 1.60D, 1.00D, 0.70D, 1.40D, 25);
            case 15 -> new Stats(1.35D, 1.25D, 0.30D, 0.35D, 1.20D, 1.15D, 0.40D, 1.25D, 1.00D, 0.90D, 1.10D, 10);
            default -> NONE;
        };
        // NONE skips the rage and mastery steps, so callers can still compare the result by
        // identity.
        if (base == NONE) {
            return NONE;
        }
        // At full rage, Yami's damage multipliers rise by 10% and physical defense drops by 0.15,
        // floored at 0. For example, 1.75 becomes 1.925 and 0.35 becomes 0.20. Mastery is applied
        // after this.
        if (transformation == 5 && kikonganRage(player) >= MAX_KIKONGAN_RAGE) {
            base = new Stats(base.magicDamageMultiplier() * 1.10D, base.physicalDamageMultiplier() * 1.10D, base.magicDefenseBonus(), Math.max(0.00D, base.physicalDefenseBonus() - 0.15D), base.movementSpeedMultiplier(), base.attackSpeedMultiplier(), base.knockbackResistanceBonus(), base.outputMultiplier(), base.resourceCostMultiplier(), base.castTimeMultiplier(), base.projectileSpeedMultiplier(), base.resourceDrainPerSecond());
        }
        return applyTransformationMastery(base, masteryLevel);
    }

    /**
     * Null becomes NONE. NONE, or mastery of 0 or less, returns the base untouched. Otherwise,
     * gains above 1 are stretched, defense and knockback bonuses are multiplied by the scale, cost
     * and cast-time reductions are deepened, and drain is kept.
     */
    public static Stats applyTransformationMastery(Stats base, int masteryLevel) {
        if (base == null || base == NONE || masteryLevel <= 0) {
            return base == null ? NONE : base;
        }
        double scale = CloverProgressionData.transformationMasteryStatScale(masteryLevel);
        return new Stats(scalePositiveMultiplier(base.magicDamageMultiplier(), scale), scalePositiveMultiplier(base.physicalDamageMultiplier(), scale), base.magicDefenseBonus() * scale, base.physicalDefenseBonus() * scale, scalePositiveMultiplier(base.movementSpeedMultiplier(), scale), scalePositiveMultiplier(base.attackSpeedMultiplier(), scale), base.knockbackResistanceBonus() * scale, scalePositiveMultiplier(base.outputMultiplier(), scale), scaleBeneficialReduction(base.resourceCostMultiplier(), scale), scaleBeneficialReduction(base.castTimeMultiplier(), scale), scalePositiveMultiplier(base.projectileSpeedMultiplier(), scale), base.resourceDrainPerSecond());
    }

    /**
     * Only the part above 1 is scaled; for example, 1.20 with scale 1.5 gives 1.30. Values at or
     * below 1 pass through unchanged.
     */
    private static double scalePositiveMultiplier(double multiplier, double scale) {
        return multiplier <= 1.00D ? multiplier : 1.00D + (multiplier - 1.00D) * scale;
    }

    /**
     * Only the reduction below 1 is scaled, and the result never drops below 0.05. For example,
     * 0.80 with scale 1.5 gives 0.70, while scale 10 would give -1 and is floored to 0.05.
     */
    private static double scaleBeneficialReduction(double multiplier, double scale) {
        return multiplier >= 1.00D ? multiplier : Math.max(0.05D, 1.00D - (1.00D - multiplier) * scale);
    }

    /**
     * Elf reincarnation takes precedence over all equipment and returns 16, which has no preset in
     * forTransformation.
     */
    public static int activeTransformation(Player player) {
        if (CloverElfReincarnation.active(player)) {
            return 16;
        }
        return equippedTransformation(player);
    }

    /**
     * The checks run in priority order: a null player gives -1, then Yami armor, devil union
     * armor, berserk armor, black form armor, a tagged devil arm, visible slash armor, and finally
     * the stored id. A Yami helmet worn with a berserk chestplate therefore counts as 5.
     */
    public static int equippedTransformation(Player player) {
        if (player == null) {
            return -1;
        }
        if (hasYamiDemonArmor(player)) {
            return 5;
        }
        if (hasDevilUnionArmor(player)) {
            // Any worn union piece tagged 3 upgrades the result to true devil union; otherwise
            // plain devil union 2 is returned.
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
                ItemStack stack = player.getItemBySlot(slot);
                if (isDevilUnionPiece(stack)) {
                    // Items without custom data yield an empty tag, whose getInt gives 0, so
                    // untagged pieces never match 3.
                    CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    if (tag.getInt("ixnetix_transformation_id") == 3) {
                        return 3;
                    }
                }
            }
            return 2;
        }
        if (hasBerserkArmor(player)) {
            return 1;
        }
        if (hasBlackFormArmor(player)) {
            return 0;
        }

        ItemStack arm = player.getItemBySlot(EquipmentSlot.CHEST);
        // The devil arm counts only when its tag says 10; an untagged arm falls through to the
        // later checks.
        if (arm.is(CloverDevilArmItems.DEVIL_ARM.get())) {
            CompoundTag tag = arm.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (tag.getInt("ixnetix_transformation_id") == 10) {
                return 10;
            }
        }
        if (CloverSlashArmorHands.armorVisible(player)) {
            return 11;
        }
        // The stored value is offset by one
        int stored = player.getPersistentData().getInt("ixnetix_active_transformation") - 1;
        // Only the listed ids and spirit-dive ids are accepted from storage. Anything else,
        // including 0 from an absent key (stored as -1 after the offset), yields -1.
        return stored == 15 || stored == 14 || stored == 10 || stored == 9 || stored == 8 || CloverTransformationData.isSpiritDive(stored) || stored == 4 || stored == 6 ? stored : -1;
    }

    public static int kikonganRage(Player player) {
        // The stored value is clamped on every read, so out-of-range data cannot push rage past
        // 0..100.
        return player == null ? 0 : Math.max(0, Math.min(MAX_KIKONGAN_RAGE, player.getPersistentData().getInt(KIKONGAN_RAGE_KEY)));
    }

    public static boolean addKikonganRage(Player player, int amount) {
        // Rage only accumulates while Yami demon form is the active transformation, and only for
        // positive amounts.
        if (player == null || amount <= 0 || activeTransformation(player) != 5) {
            return false;
        }
        int oldRage = kikonganRage(player);
        int newRage = Math.min(MAX_KIKONGAN_RAGE, oldRage + amount);
        player.getPersistentData().putInt(KIKONGAN_RAGE_KEY, newRage);
        // True only on the call that first reaches the cap; for example, 90 plus 15 stores 100 and
        // returns true, and a later call starting at 100 returns false.
        return oldRage < MAX_KIKONGAN_RAGE && newRage >= MAX_KIKONGAN_RAGE;
    }

    public static void clearKikonganRage(Player player) {
        if (player != null) {
            // Removing the key makes kikonganRage read 0 afterwards.
            player.getPersistentData().remove(KIKONGAN_RAGE_KEY);
        }
    }

    private static boolean hasBlackFormArmor(Player player) {
        // Either the helmet or the chestplate alone is enough.
        return player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.BLACK_FORM_HELMET.get()) || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.BLACK_FORM_CHESTPLATE.get());
    }

    private static boolean hasBerserkArmor(Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.BERSERK_FORM_HELMET.get()) || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.BERSERK_FORM_CHESTPLATE.get()) || player.getItemBySlot(EquipmentSlot.LEGS).is(IxnetixModItems.BERSERK_FORM_LEGGINGS.get());
    }

    private static boolean hasDevilUnionArmor(Player player) {
        return isDevilUnionPiece(player.getItemBySlot(EquipmentSlot.HEAD)) || isDevilUnionPiece(player.getItemBySlot(EquipmentSlot.CHEST)) || isDevilUnionPiece(player.getItemBySlot(EquipmentSlot.LEGS));
    }

    private static boolean isDevilUnionPiece(ItemStack stack) {
        return stack.is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get()) || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get()) || stack.is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
    }

    private static boolean hasYamiDemonArmor(Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.YAMI_DEMON_FORM_HELMET.get()) || player.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.YAMI_DEMON_FORM_CHESTPLATE.get());
    }

    /**
     * Multipliers are neutral at 1, bonuses are neutral at 0, and resourceDrainPerSecond is kept
     * as a whole number.
     */
    public record Stats(double magicDamageMultiplier, double physicalDamageMultiplier, double magicDefenseBonus,
                        double physicalDefenseBonus, double movementSpeedMultiplier, double attackSpeedMultiplier,
                        double knockbackResistanceBonus, double outputMultiplier, double resourceCostMultiplier,
                        double castTimeMultiplier, double projectileSpeedMultiplier, int resourceDrainPerSecond) {
        public boolean active() {
            // The check is by identity, so a separately built Stats with neutral values still
            // reports active.
            return this != NONE;
        }
    }
}
