/*
 * Keeps a per-player mastery level and XP for each spell in the player's persistent NBT, keyed by
 * magic type and spell index, and turns the level into damage, distance and speed multipliers.
 * Cast, sword-hit, damage, defense, binding and travel XP all pass through addXp, which carries
 * leftover XP across level thresholds, writes the tag, shows a popup on level-up and resyncs
 * cooldowns. Level reads and writes first run migrateSpellOrders, which remaps entries saved under
 * older spell orderings once per player, guarded by boolean flags. markRecentCast remembers the
 * last cast for a short window so that the damage event handler can credit generic magic damage to
 * that spell.
 */
package net.ixnetix.progression;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverCombatServerHandler;
import net.ixnetix.network.CloverDarkDamage;
import net.ixnetix.network.CloverGravityHandler;
import net.ixnetix.network.CloverMagicBulletHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionPopupServerHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverScaledSpellDamage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Registered on the mod's event bus so onMagicDamageApplied receives every LivingDamageEvent.Post.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpellProgressionData {
    public static final int MAX_LEVEL = 10;
    /**
     * Highest level that addCastXp can reach for spells outside its explicit list; further levels
     * must come from other XP sources.
     */
    public static final int CAST_ONLY_LEVEL_CAP = 4;
    /**
     * Each level above 1 adds this many percent, so level 10 gives 9 * 3 = 27 percent.
     */
    public static final int DAMAGE_BONUS_PERCENT_PER_LEVEL = 3;
    /**
     * Full keys are prefix + magicType + "_" + spell; for example, magic type 2, spell 5 gives
     * "ixnetix_spell_level_2_5".
     */
    private static final String LEVEL_PREFIX = "ixnetix_spell_level_";
    private static final String XP_PREFIX = "ixnetix_spell_xp_";
    /**
     * The next three keys hold a single recent cast: magic type, spell index and the game tick
     * until which it counts.
     */
    private static final String RECENT_MAGIC_KEY = "ixnetix_spell_mastery_recent_magic";
    private static final String RECENT_SPELL_KEY = "ixnetix_spell_mastery_recent_spell";
    private static final String RECENT_UNTIL_KEY = "ixnetix_spell_mastery_recent_until";
    /**
     * When one of these flags is true in a tag, the matching reordering is never applied to that
     * tag again.
     */
    private static final String ANTI_MAGIC_ORDER_MIGRATED_KEY = "ixnetix_anti_magic_spell_order_v2";
    private static final String WIND_LIGHT_ORDER_MIGRATED_KEY = "ixnetix_wind_light_spell_mastery_order_v2";
    private static final String LIGHTNING_ORDER_MIGRATED_KEY = "ixnetix_lightning_spell_mastery_order_v2";
    private static final String LIGHTNING_ORDER_V3_MIGRATED_KEY = "ixnetix_lightning_spell_mastery_order_v3";
    private static final String SPIRIT_FIRE_ORDER_MIGRATED_KEY = "ixnetix_spirit_fire_mastery_v2";
    /**
     * These are resolved once when the class loads, and the migrations skip a type whose lookup is
     * negative.
     */
    private static final int ANTI_MAGIC_TYPE = CloverMagicData.findMagicType("anti_magic");
    private static final int WIND_YUNO_TYPE = CloverMagicData.findMagicType("wind_yuno");
    private static final int LIGHT_TYPE = CloverMagicData.findMagicType("light");
    private static final int LIGHTNING_TYPE = CloverMagicData.findMagicType("lightning");
    // Each entry gives the old spell index whose saved data moves to that new index.
    private static final int[] OLD_ANTI_MAGIC_INDEX_BY_NEW_INDEX = {0, 8, 1, 9, 7, 5, 6, 4, 2, 3};
    private static final int[] OLD_WIND_INDEX_BY_NEW_INDEX = {3, 1, 2, 0, 5, 4, 7, 6};
    private static final int[] OLD_LIGHT_INDEX_BY_NEW_INDEX = {0, 6, 4, 1, 5, 2, 3};
    private static final int[] OLD_LIGHTNING_INDEX_BY_NEW_INDEX = {0, 1, 3, 4, 5};
    /**
     * Applied after the previous lightning table, so for example v3 index 0 takes the entry that
     * sat at v2 index 4.
     */
    private static final int[] V2_LIGHTNING_INDEX_BY_V3_INDEX = {4, 3, 0, 1, 2};
    /**
     * At the standard 20 ticks per second this is a ten-second window.
     */
    private static final int RECENT_CAST_TICKS = 200;

    private CloverSpellProgressionData() {
    }

    /**
     * A missing key reads as 0 and is clamped up to 1, so spells with no saved data count as level
     * 1, as do invalid indices.
     */
    public static int level(ServerPlayer player, int magicType, int spell) {
        migrateSpellOrders(player.getPersistentData());
        if (!valid(magicType, spell)) {
            return 1;
        }
        return Mth.clamp(player.getPersistentData().getInt(levelKey(magicType, spell)), 1, MAX_LEVEL);
    }

    /**
     * Returns 0 at max level, because addXp zeroes XP there and xpNeeded is 0; a stored negative
     * value is floored to 0.
     */
    public static int xp(ServerPlayer player, int magicType, int spell) {
        return valid(magicType, spell) && level(player, magicType, spell) < MAX_LEVEL
                ? Math.max(0, player.getPersistentData().getInt(xpKey(magicType, spell)))
                : 0;
    }

    public static int level(ServerPlayer player, String spellName) {
        SpellRef spell = findSpell(spellName);
        return spell == null ? 1 : level(player, spell.magicType(), spell.spell());
    }

    /**
     * Rejects out-of-range input before touching data; a valid call also discards any partial XP
     * toward the next level.
     */
    public static boolean setLevel(ServerPlayer player, int magicType, int spell, int level) {
        if (!valid(magicType, spell) || level < 1 || level > MAX_LEVEL) {
            return false;
        }
        migrateSpellOrders(player.getPersistentData());
        player.getPersistentData().putInt(levelKey(magicType, spell), level);
        player.getPersistentData().putInt(xpKey(magicType, spell), 0);
        CloverMagicServerHandler.syncSpellCooldowns(player);
        return true;
    }

    /**
     * Writes level 10 with zero XP for every spell of every magic type, whether or not the player
     * has discovered it.
     */
    public static void maxAll(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        migrateSpellOrders(data);
        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
            for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
                data.putInt(levelKey(magicType, spell), MAX_LEVEL);
                data.putInt(xpKey(magicType, spell), 0);
            }
        }
        CloverMagicServerHandler.syncSpellCooldowns(player);
    }

    /**
     * Cost to go from level to level + 1: level 1 needs 100, level 9 needs 500, and climbing from
     * 1 to 10 totals 2700 before practice scaling.
     */
    public static int xpNeeded(int level) {
        return level >= MAX_LEVEL ? 0 : 50 + Mth.clamp(level, 1, MAX_LEVEL - 1) * 50;
    }

    public static int damageBonusPercent(ServerPlayer player, int magicType, int spell) {
        return Math.max(0, level(player, magicType, spell) - 1) * DAMAGE_BONUS_PERCENT_PER_LEVEL;
    }

    /**
     * For example, a level 5 spell gives 12 percent, so the multiplier is 1.12.
     */
    public static double damageMultiplier(ServerPlayer player, int magicType, int spell) {
        return 1.0 + damageBonusPercent(player, magicType, spell) / 100.0;
    }

    /**
     * An unknown name resolves to level 1, which gives 1.0; level 10 gives 1 + 9 * 0.055 = 1.495.
     */
    public static double utilityDistanceMultiplier(ServerPlayer player, String spellName) {
        return 1.0 + Math.max(0, level(player, spellName) - 1) * 0.055;
    }

    /**
     * Level 10 gives 1 + 9 * 0.045 = 1.405.
     */
    public static double travelSpeedMultiplier(ServerPlayer player, String spellName) {
        return 1.0 + Math.max(0, level(player, spellName) - 1) * 0.045;
    }

    /**
     * Overwrites any earlier recent cast, so only the latest spell within the window can receive
     * damage XP from onMagicDamageApplied.
     */
    public static void markRecentCast(ServerPlayer player, int magicType, int spell) {
        if (!valid(magicType, spell)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.putInt(RECENT_MAGIC_KEY, magicType);
        data.putInt(RECENT_SPELL_KEY, spell);
        data.putLong(RECENT_UNTIL_KEY, player.serverLevel().getGameTime() + RECENT_CAST_TICKS);
    }

    public static double recentSpellDamageMultiplier(ServerPlayer player) {
        SpellRef spell = recentSpell(player);
        return spell == null ? 1.0 : damageMultiplier(player, spell.magicType(), spell.spell());
    }

    /**
     * Maps each sword item to a fixed anti-magic spell index, and the spell gains XP only if the
     * player has discovered it.
     */
    public static void addSwordHitXp(ServerPlayer player, ItemStack stack) {
        int spell = stack.is(IxnetixModItems.DEMON_SLAYER.get()) ? 0
                : stack.is(IxnetixModItems.DEMON_DWELLER.get()) ? 1
                : stack.is(IxnetixModItems.DEMON_DESTROYER.get()) ? 2
                : stack.is(IxnetixModItems.DEMON_SLASHER.get()) ? 3
                : stack.is(IxnetixModItems.BLACK_DIVIDER.get()) ? 7 : -1;
        int magic = CloverMagicData.findMagicType("anti_magic");
        if (spell >= 0 && CloverSpellDiscoveryData.isDiscovered(player, magic, spell)) {
            addXp(player, magic, spell, 12, MAX_LEVEL);
        }
    }

    /**
     * Casting alone can take the listed spells to max level; every other spell stops at
     * CAST_ONLY_LEVEL_CAP.
     */
    public static void addCastXp(ServerPlayer player, int magicType, int spell) {
        int cap = switch (CloverMagicData.spellName(magicType, spell)) {
            case "Conjunction", "Shadow Travel", "Shadow Corridor", "Heaven's Shadow Second Sight",
                    "Revelation of the Cowardly", "Never-Never Land", "Black Neverland",
                    "Fallen Angel Gate", "Teleport Entity", "Mirrors Shift", "Full Reflection",
                    "Silver Eagle", "Hydra's Regrowth", "Mirrors Brigade", "Evil Eye" -> MAX_LEVEL;
            default -> CAST_ONLY_LEVEL_CAP;
        };
        addXp(player, magicType, spell, 10, cap);
    }

    public static void addBootsTravelXp(ServerPlayer player, int amount) {
        SpellRef boots = findSpell("Thunder God's Boots");
        if (boots != null) {
            addXp(player, boots.magicType(), boots.spell(), amount, MAX_LEVEL);
        }
    }

    /**
     * XP is three per point of damage, rounded up and clamped to 1..120; for example, 7.5 damage
     * gives 23, or ceil(23 * 0.25) = 6 for an area spell.
     */
    public static void addDamageXp(ServerPlayer player, int magicType, int spell, float damage) {
        if (damage <= 0.0F) {
            return;
        }
        int amount = Mth.clamp(Mth.ceil(damage * 3.0F), 1, 120);
        if (isAreaSpell(CloverMagicData.spellName(magicType, spell))) {
            amount = Math.max(1, Mth.ceil(amount * 0.25F));
        }
        addXp(player, magicType, spell, amount, MAX_LEVEL);
    }

    public static void addDamageXp(ServerPlayer player, String spellName, float damage) {
        SpellRef spell = findSpell(spellName);
        if (spell != null) {
            addDamageXp(player, spell.magicType(), spell.spell(), damage);
        }
    }

    /**
     * For example, 3 absorbed damage gives 6 XP; the amount is clamped to 2..150.
     */
    public static void addDefenseXp(ServerPlayer player, String spellName, float absorbedDamage) {
        SpellRef spell = findSpell(spellName);
        if (spell == null || absorbedDamage <= 0.0F) {
            return;
        }
        addXp(player, spell.magicType(), spell.spell(), Mth.clamp(Mth.ceil(absorbedDamage * 2.0F), 2, 150), MAX_LEVEL);
    }

    /**
     * For example, 100 bound ticks give ceil(40) = 40 XP; 200 ticks or more hit the cap of 80.
     */
    public static void addBindingXp(ServerPlayer player, String spellName, long boundTicks) {
        SpellRef spell = findSpell(spellName);
        if (spell == null || boundTicks <= 0L) {
            return;
        }
        addXp(player, spell.magicType(), spell.spell(), Mth.clamp(Mth.ceil(boundTicks / 2.5), 1, 80), MAX_LEVEL);
    }

    /**
     * Migrates the old tag first, so the entries copied here are already in the current order.
     */
    public static void copyFrom(CompoundTag original, ServerPlayer player) {
        migrateSpellOrders(original);
        CompoundTag current = player.getPersistentData();
        // Set before copying because the copied entries already follow the new order, so a later
        // migrateSpellOrders on this player must not remap them again.
        current.putBoolean("ixnetix_leviathan_mastery_order_v2", true);
        current.putBoolean("ixnetix_spirit_fire_mastery_v2", true);
        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
            for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
                String levelKey = levelKey(magicType, spell);
                String xpKey = xpKey(magicType, spell);
                // Copies only keys present in the original, so any entry missing there keeps the
                // new player's existing value.
                if (original.contains(levelKey)) {
                    current.putInt(levelKey, original.getInt(levelKey));
                }
                if (original.contains(xpKey)) {
                    current.putInt(xpKey, original.getInt(xpKey));
                }
            }
        }
        // The remaining flags are carried over only when the original has them set.
        if (original.getBoolean(ANTI_MAGIC_ORDER_MIGRATED_KEY)) {
            current.putBoolean(ANTI_MAGIC_ORDER_MIGRATED_KEY, true);
        }
        if (original.getBoolean(WIND_LIGHT_ORDER_MIGRATED_KEY)) {
            current.putBoolean(WIND_LIGHT_ORDER_MIGRATED_KEY, true);
        }
        if (original.getBoolean(LIGHTNING_ORDER_MIGRATED_KEY)) {
            current.putBoolean(LIGHTNING_ORDER_MIGRATED_KEY, true);
        }
        if (original.getBoolean(LIGHTNING_ORDER_V3_MIGRATED_KEY)) {
            current.putBoolean(LIGHTNING_ORDER_V3_MIGRATED_KEY, true);
        }
    }

    /**
     * The sequence matters: the lightning v3 table assumes the v2 table has already run on the
     * same tag.
     */
    private static void migrateSpellOrders(CompoundTag data) {
        if (!data.getBoolean(SPIRIT_FIRE_ORDER_MIGRATED_KEY)) {
            int magic = CloverMagicData.findMagicType("spirit_fire");
            // New index 0 takes old 1 and new index 1 takes old 2; the old index 0 entry is
            // overwritten, and the removals below drop indices 2 and 3.
            migrateIndexedSpellData(data, magic, new int[] {1, 2});
            data.remove(levelKey(magic, 2));
            data.remove(xpKey(magic, 2));
            data.remove(levelKey(magic, 3));
            data.remove(xpKey(magic, 3));
            // Expires any recent cast of this type, because its stored spell index may not match
            // the new order.
            if (data.getInt(RECENT_MAGIC_KEY) == magic) {
                data.remove(RECENT_UNTIL_KEY);
            }
            data.putBoolean(SPIRIT_FIRE_ORDER_MIGRATED_KEY, true);
        }
        if (!data.getBoolean("ixnetix_leviathan_mastery_order_v2")) {
            int magic = CloverMagicData.findMagicType("water_leviathan");
            // Shifts entries 1 to 3 down by one, dropping the old index 0 entry, then clears the
            // now-duplicated index 3.
            migrateIndexedSpellData(data, magic, new int[] {1, 2, 3});
            data.remove(levelKey(magic, 3));
            data.remove(xpKey(magic, 3));
            if (data.getInt(RECENT_MAGIC_KEY) == magic) {
                data.remove(RECENT_UNTIL_KEY);
            }
            data.putBoolean("ixnetix_leviathan_mastery_order_v2", true);
        }
        migrateAntiMagicOrder(data);
        if (!data.getBoolean(WIND_LIGHT_ORDER_MIGRATED_KEY)) {
            migrateIndexedSpellData(data, WIND_YUNO_TYPE, OLD_WIND_INDEX_BY_NEW_INDEX);
            migrateIndexedSpellData(data, LIGHT_TYPE, OLD_LIGHT_INDEX_BY_NEW_INDEX);
            data.putBoolean(WIND_LIGHT_ORDER_MIGRATED_KEY, true);
        }
        if (!data.getBoolean(LIGHTNING_ORDER_MIGRATED_KEY)) {
            migrateIndexedSpellData(data, LIGHTNING_TYPE, OLD_LIGHTNING_INDEX_BY_NEW_INDEX);
            data.putBoolean(LIGHTNING_ORDER_MIGRATED_KEY, true);
        }
        if (!data.getBoolean(LIGHTNING_ORDER_V3_MIGRATED_KEY)) {
            migrateIndexedSpellData(data, LIGHTNING_TYPE, V2_LIGHTNING_INDEX_BY_V3_INDEX);
            data.putBoolean(LIGHTNING_ORDER_V3_MIGRATED_KEY, true);
        }
    }

    /**
     * Works like migrateIndexedSpellData but leaves the recent-spell index alone.
     */
    private static void migrateAntiMagicOrder(CompoundTag data) {
        if (data.getBoolean(ANTI_MAGIC_ORDER_MIGRATED_KEY) || ANTI_MAGIC_TYPE < 0) {
            return;
        }
        int count = Math.min(OLD_ANTI_MAGIC_INDEX_BY_NEW_INDEX.length, CloverMagicData.spellCount(ANTI_MAGIC_TYPE));
        int[] levels = new int[count];
        int[] xp = new int[count];
        boolean[] hasLevel = new boolean[count];
        boolean[] hasXp = new boolean[count];
        // All old values are read before anything is written, because the table moves entries
        // between indices; for example, new 1 takes old 8 while old 1 moves to new 2.
        for (int newIndex = 0; newIndex < count; newIndex++) {
            int oldIndex = OLD_ANTI_MAGIC_INDEX_BY_NEW_INDEX[newIndex];
            String oldLevelKey = levelKey(ANTI_MAGIC_TYPE, oldIndex);
            String oldXpKey = xpKey(ANTI_MAGIC_TYPE, oldIndex);
            hasLevel[newIndex] = data.contains(oldLevelKey);
            hasXp[newIndex] = data.contains(oldXpKey);
            levels[newIndex] = data.getInt(oldLevelKey);
            xp[newIndex] = data.getInt(oldXpKey);
        }
        for (int index = 0; index < count; index++) {
            data.remove(levelKey(ANTI_MAGIC_TYPE, index));
            data.remove(xpKey(ANTI_MAGIC_TYPE, index));
        }
        for (int newIndex = 0; newIndex < count; newIndex++) {
            if (hasLevel[newIndex]) {
                data.putInt(levelKey(ANTI_MAGIC_TYPE, newIndex), levels[newIndex]);
            }
            if (hasXp[newIndex]) {
                data.putInt(xpKey(ANTI_MAGIC_TYPE, newIndex), xp[newIndex]);
            }
        }
        data.putBoolean(ANTI_MAGIC_ORDER_MIGRATED_KEY, true);
    }

    /**
     * Uses three passes (read everything, clear, write) so that swaps such as the wind table's 0
     * and 3 do not overwrite data that has not been read yet.
     */
    private static void migrateIndexedSpellData(CompoundTag data, int magicType, int[] oldIndexByNewIndex) {
        if (magicType < 0) {
            return;
        }
        int count = Math.min(oldIndexByNewIndex.length, CloverMagicData.spellCount(magicType));
        int[] levels = new int[count];
        int[] xp = new int[count];
        boolean[] hasLevel = new boolean[count];
        boolean[] hasXp = new boolean[count];
        for (int newIndex = 0; newIndex < count; newIndex++) {
            int oldIndex = oldIndexByNewIndex[newIndex];
            String oldLevelKey = levelKey(magicType, oldIndex);
            String oldXpKey = xpKey(magicType, oldIndex);
            // Presence is tracked separately, so an entry with no saved key stays absent instead
            // of becoming an explicit 0.
            hasLevel[newIndex] = data.contains(oldLevelKey);
            hasXp[newIndex] = data.contains(oldXpKey);
            levels[newIndex] = data.getInt(oldLevelKey);
            xp[newIndex] = data.getInt(oldXpKey);
        }
        for (int index = 0; index < count; index++) {
            data.remove(levelKey(magicType, index));
            data.remove(xpKey(magicType, index));
        }
        for (int newIndex = 0; newIndex < count; newIndex++) {
            if (hasLevel[newIndex]) {
                data.putInt(levelKey(magicType, newIndex), levels[newIndex]);
            }
            if (hasXp[newIndex]) {
                data.putInt(xpKey(magicType, newIndex), xp[newIndex]);
            }
        }
        // If the recent cast belongs to this type, its index is moved to the new index that took
        // its old slot; if no slot matches, it stays as it was.
        if (data.getInt(RECENT_MAGIC_KEY) == magicType) {
            int oldRecent = data.getInt(RECENT_SPELL_KEY);
            for (int newIndex = 0; newIndex < count; newIndex++) {
                if (oldIndexByNewIndex[newIndex] == oldRecent) {
                    data.putInt(RECENT_SPELL_KEY, newIndex);
                    break;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onMagicDamageApplied(LivingDamageEvent.Post event) {
        // Returns early while either handler reports that it is applying damage.
        if (CloverGravityHandler.applyingDamage() || CloverMagicBulletHandler.applyingDamage()) {
            return;
        }
        DamageSource source = event.getSource();
        // Melee hits from a player with damage above zero end in this branch: one of the three
        // spirit weapons credits its spirit_wind spell, and any other held item gets no XP.
        if (source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() instanceof ServerPlayer player
                && event.getNewDamage() > 0.0F) {
            ItemStack held = player.getItemInHand(CloverCombatServerHandler.attackHand(player));
            String weapon;
            if (held.is(IxnetixModItems.SPIRIT_OF_ZEPHYR.get())) {
                weapon = "Spirit of Zephyr";
            } else if (held.is(IxnetixModItems.SAINT_SPIRIT_OF_ZEPHYR.get())) {
                weapon = "Saint Spirit of Zephyr";
            } else if (held.is(IxnetixModItems.SPIRIT_OF_BOREAS.get())) {
                weapon = "Spirit of Boreas";
            } else {
                return;
            }
            int magic = CloverMagicData.findMagicType("spirit_wind");
            int slot = CloverMagicData.findSpell(magic, weapon);
            if (CloverSpellDiscoveryData.isDiscovered(player, magic, slot)) {
                addDamageXp(player, magic, slot, event.getNewDamage());
            }
            return;
        }
        // These sources award their own XP, so crediting them here would count it twice.
        if (CloverDarkDamage.creditsOwnXp(source) || CloverScaledSpellDamage.creditsOwnXp(source)) {
            return;
        }
        // Other magic-type damage goes to the caster's recent spell, and none is given after the
        // recent window has passed.
        if (source.getEntity() instanceof ServerPlayer caster && isMagicDamage(source)) {
            SpellRef spell = recentSpell(caster);
            if (spell != null) {
                addDamageXp(caster, spell.magicType(), spell.spell(), Math.max(0.0F, event.getNewDamage()));
            }
        }
    }

    /**
     * Example: level 1 with 90 XP gains 30 after practice scaling, making 120; that is at least
     * 100, so the spell reaches level 2 with 20 left, which is below 150, so the loop stops.
     */
    private static void addXp(ServerPlayer player, int magicType, int spell, int baseAmount, int levelCap) {
        if (player == null || !valid(magicType, spell) || baseAmount <= 0) {
            return;
        }
        int level = level(player, magicType, spell);
        // Calls never gain XP once the spell is at or above this cap; a cap below the current
        // level also blocks gains.
        int cap = Mth.clamp(levelCap, 1, MAX_LEVEL);
        if (level >= cap) {
            return;
        }
        // Practice scaling can shrink the amount, but every accepted call still adds at least 1
        // XP.
        int xp = xp(player, magicType, spell) + Math.max(1, CloverProgressionData.spellPracticeXp(player, baseAmount));
        boolean leveled = false;
        while (level < cap && xp >= xpNeeded(level)) {
            xp -= xpNeeded(level);
            level++;
            leveled = true;
        }
        // Reaching the cap discards any leftover XP, matching xp() reporting 0 at max level.
        if (level >= cap) {
            xp = 0;
        }
        CompoundTag data = player.getPersistentData();
        data.putInt(levelKey(magicType, spell), level);
        data.putInt(xpKey(magicType, spell), Math.max(0, xp));
        if (leveled) {
            // Anti-magic level-ups also resync the progression data for that tree.
            if (magicType == CloverAntiMagicTree.magic()) {
                CloverProgressionServerHandler.sync(player);
            }
            String spellName = CloverMagicData.spellName(magicType, spell);
            CloverProgressionPopupServerHandler.show(
                    player,
                    "Spell Level Up",
                    spellName + " reached Level " + level,
                    0xFFB56DFF);
        }
        // Runs after every write, whether or not the level changed.
        CloverMagicServerHandler.syncSpellCooldowns(player);
    }

    /**
     * Scans the types in order and then the spells in index order, returning the first exact name
     * match; a null or blank name returns null.
     */
    private static SpellRef findSpell(String spellName) {
        if (spellName == null || spellName.isBlank()) {
            return null;
        }
        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
            for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
                if (spellName.equals(CloverMagicData.spellName(magicType, spell))) {
                    return new SpellRef(magicType, spell);
                }
            }
        }
        return null;
    }

    private static SpellRef recentSpell(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A missing expiry reads as 0, so a player who has not cast recently in this data gets
        // null.
        if (player.serverLevel().getGameTime() > data.getLong(RECENT_UNTIL_KEY)) {
            return null;
        }
        int magicType = data.getInt(RECENT_MAGIC_KEY);
        int spell = data.getInt(RECENT_SPELL_KEY);
        return valid(magicType, spell) ? new SpellRef(magicType, spell) : null;
    }

    /**
     * Only these four vanilla damage types count as magic when XP goes to the recent spell.
     */
    private static boolean isMagicDamage(DamageSource source) {
        return source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.DRAGON_BREATH)
                || source.is(DamageTypes.WITHER);
    }

    /**
     * Spells named here get a quarter of the normal damage XP, because one cast can hit many
     * targets.
     */
    private static boolean isAreaSpell(String spellName) {
        return switch (spellName) {
            case "Towering Tornado", "Wind Blades Shower", "Tornado Fang", "Gale White Bow",
                    "Light Swords of Judgement", "Heaven-Splitting Flash", "Bright Judgment Whip",
                    "Black Hurricane", "Light Shaft of Divine Punishment", "Arrows of Judgment",
                    "Thunderclap Crumbling Orb", "Thunder Fiend", "Keraunos", "Silver Rain",
                    "Silver Star of Execution", "Reflect Refrain", "Double Reflect Refrain",
                    "Large Reflect Refrain", "Large Reflect Ray", "Dark Cloaked Lightless Blade Storm",
                    "Demon Porcupine's Stingers", "Chimera's Roar", "Salamander's Breath", "Death Thrust",
                    "Salamander's Claw" -> true;
            default -> false;
        };
    }

    /**
     * Every index-based entry point uses this bounds check before touching data.
     */
    private static boolean valid(int magicType, int spell) {
        return magicType >= 0 && magicType < CloverMagicData.magicTypeCount()
                && spell >= 0 && spell < CloverMagicData.spellCount(magicType);
    }

    private static String levelKey(int magicType, int spell) {
        return LEVEL_PREFIX + magicType + "_" + spell;
    }

    private static String xpKey(int magicType, int spell) {
        return XP_PREFIX + magicType + "_" + spell;
    }

    private record SpellRef(int magicType, int spell) {
    }
}
