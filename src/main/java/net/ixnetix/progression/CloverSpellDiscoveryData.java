/*
 * Keeps, for each player and magic type, a bitmask of discovered spells in the player's persistent
 * NBT, and decides whether a spell may be seen, rolled for or cast. Spells are gained through a
 * starter grant after login and through random rolls after casts, hits taken and melee hits. Every
 * roll goes through tryDiscover, which scales a base chance by mastery, recent combat, early
 * progress, luck and challenge state, then picks among spells whose prerequisites hold. Every
 * stored-mask read in discoveredMask first runs one-shot index migrations guarded by boolean
 * markers. Damage events record combat timestamps that later rolls read, and clone copies masks
 * and markers to the new player.
 */
package net.ixnetix.progression;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.ixnetix.challenge.CloverChallengeData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverAviorGloria;
import net.ixnetix.network.CloverCopyMagic;
import net.ixnetix.network.CloverEvilEye;
import net.ixnetix.network.CloverExercitusServerHandler;
import net.ixnetix.network.CloverGiantLightSword;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverHellfireSpellServerHandler;
import net.ixnetix.network.CloverLemielLightSword;
import net.ixnetix.network.CloverLightSwordBinding;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverNeverlandServerHandler;
import net.ixnetix.network.CloverProgressionPopupServerHandler;
import net.ixnetix.network.CloverPuppetAvatar;
import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.ixnetix.network.CloverStarInfusion;
import net.ixnetix.network.CloverStatServerHandler;
import net.ixnetix.network.CloverTravellingArrow;
import net.ixnetix.network.CloverTwinUnion;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpellDiscoveryData {
    /**
     * Followed by the magic type index; the stored int has bit n set when spell index n of that
     * type is discovered.
     */
    private static final String UNLOCK_MASK_PREFIX = "ixnetix_discovered_spell_mask_";
    /**
     * Game tick of the last hit the player took from another living entity; cast rolls count as
     * fighting for COMBAT_MEMORY_TICKS after it.
     */
    private static final String LAST_COMBAT_HIT_KEY = "ixnetix_spell_discovery_last_combat_hit";
    /**
     * Set both when the player damages an Enemy and when an Enemy damages the player.
     */
    private static final String LAST_HOSTILE_COMBAT_KEY = "ixnetix_spell_discovery_last_hostile_combat";
    private static final String LAST_MAGIC_COMBAT_KEY = "ixnetix_spell_discovery_last_magic_combat";
    /**
     * The three attempt keys hold the next tick at which that kind of roll may run. An absent key
     * reads as 0, so the first attempt is never blocked.
     */
    private static final String CAST_ATTEMPT_KEY = "ixnetix_spell_discovery_cast_attempt";
    private static final String HIT_ATTEMPT_KEY = "ixnetix_spell_discovery_hit_attempt";
    private static final String MELEE_ATTEMPT_KEY = "ixnetix_spell_discovery_melee_attempt";
    /**
     * Tick until which no roll can succeed after a discovery, transformation discoveries included.
     */
    private static final String SUCCESS_COOLDOWN_KEY = "ixnetix_spell_discovery_success_cooldown";
    /**
     * Migration markers read with getBoolean, so an absent marker reads false and that migration
     * runs once.
     */
    private static final String WIND_LIGHT_ORDER_MIGRATED_KEY = "ixnetix_wind_light_spell_order_v2";
    private static final String LIGHTNING_ORDER_MIGRATED_KEY = "ixnetix_lightning_spell_order_v2";
    private static final String LIGHTNING_ORDER_V3_MIGRATED_KEY = "ixnetix_lightning_spell_order_v3";
    private static final String SPIRIT_FIRE_ORDER_MIGRATED_KEY = "ixnetix_spirit_fire_order_v2";
    /**
     * Remembers that spirit fire spell 1 was learned, so recoverSalamanderClaw can restore its
     * bit; an explicit false written by removeSpell stops that restore.
     */
    private static final String SALAMANDER_CLAW_LEARNED_KEY = "ixnetix_salamander_claw_learned";
    /**
     * The migrations rewrite the saved selected spell index when the selected magic is the type
     * being reordered.
     */
    private static final String SELECTED_MAGIC_KEY = "ixnetix_selected_magic_type";
    private static final String SELECTED_SPELL_KEY = "ixnetix_selected_spell_index";
    /**
     * Resolved by id once at class load; remapMask does nothing for a negative type.
     */
    private static final int WIND_YUNO_TYPE = CloverMagicData.findMagicType("wind_yuno");
    private static final int SPIRIT_FIRE_TYPE = CloverMagicData.findMagicType("spirit_fire");
    private static final int LIGHT_TYPE = CloverMagicData.findMagicType("light");
    private static final int LIGHTNING_TYPE = CloverMagicData.findMagicType("lightning");
    /**
     * Each entry at a new index holds the old index it replaces. Old wind spell 3 becomes new
     * spell 0, so an old mask of 0b1000 remaps to 0b1.
     */
    private static final int[] OLD_WIND_INDEX_BY_NEW_INDEX = {3, 1, 2, 0, 5, 4, 7, 6};
    private static final int[] OLD_LIGHT_INDEX_BY_NEW_INDEX = {0, 6, 4, 1, 5, 2, 3};
    /**
     * Old index 2 is absent, so its bit is dropped during the v2 lightning remap.
     */
    private static final int[] OLD_LIGHTNING_INDEX_BY_NEW_INDEX = {0, 1, 3, 4, 5};
    /**
     * Applied after the v2 table. Old v2 spell 4 becomes v3 spell 0, and old 0 becomes 2.
     */
    private static final int[] V2_LIGHTNING_INDEX_BY_V3_INDEX = {4, 3, 0, 1, 2};
    /**
     * 200 ticks, ten seconds at the normal 20 ticks per second.
     */
    private static final int COMBAT_MEMORY_TICKS = 200;
    private static final int CAST_ATTEMPT_INTERVAL = 40;
    private static final int HIT_ATTEMPT_INTERVAL = 20;
    private static final int MELEE_ATTEMPT_INTERVAL = 20;
    private static final int SUCCESS_COOLDOWN_TICKS = 200;
    /**
     * Cast while fighting at half health: 0.0025 + 0.005 + 0.0325 * 0.5 * 0.5 = 0.015625, before
     * any multiplier.
     */
    private static final double CAST_BASE_CHANCE = 0.0025D;
    private static final double CAST_COMBAT_BONUS = 0.0325D;
    private static final double HIT_BASE_CHANCE = 0.0040D;
    /**
     * The bonus grows with the square of missing health, so it stays small until health is low.
     */
    private static final double HIT_LOW_HEALTH_BONUS = 0.0550D;
    private static final double MELEE_BASE_CHANCE = 0.00150D;
    private static final double MELEE_LOW_HEALTH_BONUS = 0.0135D;
    /**
     * Used when at most one spell of the active type is discovered; TWO_SPELL applies at exactly
     * two.
     */
    private static final double ONE_SPELL_DISCOVERY_MULTIPLIER = 2.0D;
    private static final double TWO_SPELL_DISCOVERY_MULTIPLIER = 1.5D;
    /**
     * Both combat multipliers stack, giving 2.25 when hostile and magic combat are both recent.
     */
    private static final double HOSTILE_COMBAT_DISCOVERY_MULTIPLIER = 1.50D;
    private static final double MAGIC_COMBAT_DISCOVERY_MULTIPLIER = 1.50D;
    /**
     * 100% luck adds 0.25; the 0.50 cap is reached at 200% luck.
     */
    private static final double LUCK_DISCOVERY_BONUS_PER_100_PERCENT = 0.25D;
    private static final double MAX_LUCK_DISCOVERY_BONUS = 0.50D;
    /**
     * Counts only spells inside allMask, so magic bullet and meteorite bits never count.
     */
    private static final int DARK_DIMENSION_SLASH_MIN_SPELLS = 5;
    private static final int ANTI_MAGIC_INFINITE_SLASH_MIN_SPELLS = 7;

    /**
     * Static-only holder; instances are never needed.
     */
    private CloverSpellDiscoveryData() {
    }

    /**
     * Checks run in order and the first matching case decides. Twin-union magic, the mythical
     * beast grant, copied magic and the meteorite each bypass the saved mask. Magic bullets depend
     * only on the type being unlocked. Every other spell needs its bit in discoveredMask.
     */
    public static boolean isDiscovered(ServerPlayer player, int magicType, int spell) {
        // Temporary magic counts as fully known for any valid index, but only while it is the
        // player's current twin-union magic.
        if (CloverTwinUnion.temporaryMagic(magicType)) return player != null && CloverTwinUnion.magic(player) == magicType && valid(magicType, spell);
        // The beast grant covers exactly spells 0 to 2, matching the 0b111 returned by
        // discoveredMask.
        if (magicType == CloverEvilEye.MYTHICAL && CloverEvilEye.grantsBeastSpells(player)) return spell >= 0 && spell < 3;
        if (CloverCopyMagic.copied(player, magicType)) return valid(magicType, spell) && (CloverCopyMagic.spells(player, magicType) & 1 << spell) != 0;
        // Meteorite bits are cleared by allMask, so the saved mask never holds them and knowledge
        // is derived instead.
        if (CloverMagicData.isYunoMeteorite(magicType, spell)) {
            return player != null && CloverMagicData.canSeeSpell(magicType, spell, CloverMagicServerHandler.getUnlockedMagicMask(player))
                    && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), magicType)
                    && CloverStarInfusion.holdsDweller(player);
        }
        return player != null && CloverMagicData.canSeeSpell(magicType, spell, CloverMagicServerHandler.getUnlockedMagicMask(player))
                && valid(magicType, spell) && (CloverMagicData.isMagicBullet(magicType, spell)
                ? player != null && CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(player), magicType)
                : (discoveredMask(player, magicType) & 1 << spell) != 0);
    }

    /**
     * Silent refusals come first, then checks that explain themselves when showMessage is set.
     * Creative mode returns true after the implementation, Exercitus and hellfire gates, skipping
     * saint, grimoire, discovery, Keraunos and Mana Zone checks.
     */
    public static boolean canUseSpell(ServerPlayer player, int magicType, int spell, boolean showMessage) {
        if (CloverTwinUnion.temporaryMagic(magicType)) return isDiscovered(player, magicType, spell);
        if (player != null && CloverCopyMagic.blocksSpell(player, magicType, spell)) return false;
        // While a puppet avatar is active, only spells in the avatar's mask for this type may be
        // used.
        if (player != null && CloverPuppetAvatar.active(player) && (CloverPuppetAvatar.mask(player, magicType) & 1 << spell) == 0) return false;
        if (player == null || !valid(magicType, spell)) return false;
        if (CloverMagicData.isYunoMeteorite(magicType, spell) && !isDiscovered(player, magicType, spell)) return false;
        if (!CloverMagicData.canSeeSpell(magicType, spell, CloverMagicServerHandler.getUnlockedMagicMask(player))) return false;
        if (!CloverMagicData.isCurrentlyImplementedSpell(magicType, spell)) {
            if (showMessage) player.displayClientMessage(Component.literal(CloverMagicData.spellName(magicType, spell) + " is not available yet"), true);
            return false;
        }
        if (CloverMagicData.isExercitus(magicType, spell) && !CloverExercitusServerHandler.canUse(player, showMessage)) return false;
        // The abyss flag is true only for spells whose name ends with ": Abyss".
        if (CloverMagicData.requiresHellfire(magicType, spell) && !CloverHellfireSpellServerHandler.canUse(player, CloverMagicData.spellName(magicType, spell).endsWith(": Abyss"), showMessage)) return false;
        // Magic bullets return here, before creative mode, so creative players still need the type
        // unlocked.
        if (CloverMagicData.isMagicBullet(magicType, spell)) return isDiscovered(player, magicType, spell);
        if (player.isCreative()) return true;
        if ("spirit_wind".equals(CloverMagicData.magicId(magicType)) && CloverMagicData.spellName(magicType, spell).startsWith("Saint ")
                && !CloverSpiritData.get(player.server).saint(player.getUUID())) {
            if (showMessage) player.displayClientMessage(Component.literal("Saint spells require 100% spirit bond"), true);
            return false;
        }
        if (!CloverGrimoireSlotHandler.hasGrimoire(player)) {
            if (showMessage) player.displayClientMessage(Component.literal("Obtain your grimoire before using spells"), true);
            return false;
        }
        if (!isDiscovered(player, magicType, spell)) {
            if (showMessage) player.displayClientMessage(Component.literal("You have not discovered " + CloverMagicData.spellName(magicType, spell)), true);
            return false;
        }
        if ("Keraunos".equals(CloverMagicData.spellName(magicType, spell)) && !CloverSkillCooldownServerHandler.isManaMethodActive(player)) {
            if (showMessage) player.displayClientMessage(Component.literal("Keraunos requires active Mana Method"), true);
            return false;
        }
        if (CloverMagicData.requiresActiveManaZone(magicType, spell) && !CloverSkillCooldownServerHandler.isManaZoneActive(player)) {
            if (showMessage) player.displayClientMessage(Component.literal(CloverMagicData.spellName(magicType, spell) + " requires active Mana Zone"), true);
            return false;
        }
        return true;
    }

    /**
     * Builds the per-type masks sent for display: discovered bits plus the magic bullet bit when
     * known, with bits cleared for spells canSeeSpell rejects given the owned magic mask. A null
     * player gets an all-zero array of the right length.
     */
    public static int[] visibleMasks(ServerPlayer player) {
        int[] masks = new int[CloverMagicData.magicTypeCount()];
        if (player != null) for (int magicType = 0; magicType < masks.length; magicType++) masks[magicType] = discoveredMask(player, magicType)
                | (isDiscovered(player, magicType, CloverMagicData.magicBulletIndex(magicType)) ? 1 << CloverMagicData.magicBulletIndex(magicType) : 0);
        long owned = player == null ? 0L : CloverMagicServerHandler.getUnlockedMagicMask(player);
        for (int magic = 0; magic < masks.length; magic++) {
            // Filtering uses the player's own unlocked mask, so spells hidden for that ownership
            // never show even if their bit is set.
            for (int spell = 0; spell < CloverMagicData.spellCount(magic); spell++) if (player != null && !CloverMagicData.canSeeSpell(magic, spell, owned))
                masks[magic] &= ~(1 << spell);
        }
        return masks;
    }

    /**
     * Gives one free spell of the type. Slash always makes sure Severing Blades is known, even
     * when other slash spells are known. Every other type gets a starter only while its mask is
     * still zero, so calling this repeatedly grants nothing more.
     */
    public static void grantStarterSpell(ServerPlayer player, int magicType) {
        if (magicType == CloverEvilEye.MYTHICAL && CloverEvilEye.grantsBeastSpells(player)) return;
        if (CloverCopyMagic.copied(player, magicType)) return;
        // Initializes the anti-magic tree for any non-null player, whatever the magic type.
        if (player != null) CloverAntiMagicTree.initialize(player);
        if (player != null && "slash".equals(CloverMagicData.magicId(magicType))) {
            int starter = CloverMagicData.findSpell(magicType, "Severing Blades");
            if (!isDiscovered(player, magicType, starter)) {
                // The starter flag is set only when nothing of the type was known, which picks the
                // "First Spell Awakened" popup and lower pitch.
                unlockSpell(player, magicType, starter, discoveredMask(player, magicType) == 0);
            }
            return;
        }
        if (player == null || magicType < 0 || magicType >= CloverMagicData.magicTypeCount() || CloverMagicData.spellCount(magicType) <= 0
                || discoveredMask(player, magicType) != 0) return;
        // An empty list grants nothing, for example when every candidate costs more than the
        // player's max mana.
        List<Integer> candidates = starterCandidates(player, magicType);
        if (!candidates.isEmpty()) {
            unlockSpell(player, magicType, candidates.get(player.getRandom().nextInt(candidates.size())), true);
        }
    }

    /**
     * Fixed-list ids return spell 0 without a mana or prerequisite check. Sealing gets spell 0
     * only if affordable. Other types build a preferred list, drop unaffordable or blocked spells,
     * and fall back to any other affordable non-bullet spell unless the magic is light.
     */
    private static List<Integer> starterCandidates(ServerPlayer player, int magicType) {
        List<Integer> preferred = new ArrayList<>();
        String magicId = CloverMagicData.magicId(magicType);
        if ("gel".equals(magicId) || "wraith".equals(magicId) || "copy".equals(magicId) || "fire_fana".equals(magicId) || "fire_leopold".equals(magicId)) return List.of(0);
        if ("sealing".equals(magicId)) {
            int starter = 0;
            return starterManaCost(player, magicType, starter) <= CloverProgressionData.maxMana(player) ? List.of(starter) : List.of();
        }
        if ("slash".equals(magicId)) return List.of(CloverMagicData.findSpell(magicType, "Severing Blades"));
        if ("anti_magic".equals(magicId)) {
            int demonSlayer = findSpell(magicType, "Demon-Slayer Sword");
            if (demonSlayer >= 0) preferred.add(demonSlayer);
        } else if ("dark".equals(magicId)) {
            int blackBlade = findSpell(magicType, "Dark Cloaked Black Blade");
            int lightlessSlash = findSpell(magicType, "Dark Cloaked Lightless Slash");
            if (blackBlade >= 0) preferred.add(blackBlade);
            if (lightlessSlash >= 0) preferred.add(lightlessSlash);
        } else if ("fire_magna".equals(magicId)) {
            preferred.add(0);
        } else if ("water_noelle".equals(magicId)) {
            preferred.add(3);
        } else if ("wind_yuno".equals(magicId)) {
            int crescentKamaitachi = findSpell(magicType, "Crescent Kamaitachi");
            int swiftWhiteHawk = findSpell(magicType, "Swift White Hawk");
            if (crescentKamaitachi >= 0) preferred.add(crescentKamaitachi);
            if (swiftWhiteHawk >= 0) preferred.add(swiftWhiteHawk);
        } else if ("light".equals(magicId)) {
            int lightSwords = findSpell(magicType, "Light Swords of Judgement");
            if (lightSwords >= 0) preferred.add(lightSwords);
        } else if ("lightning".equals(magicId)) {
            int gloves = findSpell(magicType, "Thunder God's Gloves");
            if (gloves >= 0) preferred.add(gloves);
        } else if ("fire_mereoleona".equals(magicId)) {
            int calidusBrachium = findSpell(magicType, "Calidus Brachium");
            if (calidusBrachium >= 0) preferred.add(calidusBrachium);
        } else for (int spell = 0; spell < Math.min(2, CloverMagicData.spellCount(magicType)); spell++) preferred.add(spell);
        int maxMana = CloverProgressionData.maxMana(player);
        int mask = discoveredMask(player, magicType);
        preferred.removeIf(spell -> starterManaCost(player, magicType, spell) > maxMana || !prerequisitesMet(player, magicType, spell, mask));
        if (!preferred.isEmpty()) return preferred;
        // Light never falls back, so a light player who cannot use Light Swords of Judgement gets
        // no starter.
        if ("light".equals(magicId)) return preferred;
        for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) if (!CloverMagicData.isMagicBullet(magicType, spell) && starterManaCost(player, magicType, spell) <= maxMana && prerequisitesMet(player, magicType, spell, mask)) preferred.add(spell);
        return preferred;
    }

    /**
     * Passes the catalog base cost through the player's progression scaling, so max-mana
     * comparisons use the cost the player would actually pay.
     */
    private static int starterManaCost(ServerPlayer player, int magicType, int spell) {
        return CloverProgressionData.spellManaCost(player, CloverMagicData.baseSpellManaCost(magicType, spell));
    }

    /**
     * Public path for commands and other callers: never marked as a starter, and false for a null
     * player.
     */
    public static boolean unlockSpell(ServerPlayer player, int magicType, int spell) {
        return player != null && unlockSpell(player, magicType, spell, false);
    }

    /**
     * Restores the spirit fire spell 1 bit for players who learned it before but lack the bit. The
     * learned flag is derived once, from the discovery advancement, a level above 1 or any xp,
     * then stored so later calls read it directly.
     */
    public static void recoverSalamanderClaw(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Puppet and copied states make discoveredMask return a mask other than the saved one, and
        // the write below is built from that value.
        if (CloverPuppetAvatar.active(player) || CloverCopyMagic.copied(player, SPIRIT_FIRE_TYPE)) return;
        int mask = discoveredMask(player, SPIRIT_FIRE_TYPE);
        if ((mask & 1 << 1) != 0) {
            data.putBoolean(SALAMANDER_CLAW_LEARNED_KEY, true);
            return;
        }
        boolean learned = data.getBoolean(SALAMANDER_CLAW_LEARNED_KEY);
        if (!data.contains(SALAMANDER_CLAW_LEARNED_KEY)) {
            AdvancementHolder discovery = player.server.getAdvancements().get(ResourceLocation.parse("ixnetix:magic/spirit_fire_discovery"));
            learned = discovery != null && player.getAdvancements().getOrStartProgress(discovery).isDone()
                    || CloverSpellProgressionData.level(player, SPIRIT_FIRE_TYPE, 1) > 1
                    || CloverSpellProgressionData.xp(player, SPIRIT_FIRE_TYPE, 1) > 0;
            data.putBoolean(SALAMANDER_CLAW_LEARNED_KEY, learned);
        }
        // learned stays false from a stored false flag, so a spell removed through removeSpell is
        // not brought back.
        if (!learned) return;
        data.putInt(maskKey(SPIRIT_FIRE_TYPE), mask | 1 << 1);
        CloverMagicServerHandler.syncState(player);
    }

    public static void unlockAllSpells(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        // Every order is migrated first so that its marker is set, and the full mask written below
        // is not remapped by a later read.
        migrateWindAndLightOrder(data);
        migrateLightningOrder(data);
        migrateLightningOrderV3(data);
        migrateLeviathanOrder(data);
        migrateSpiritFireOrder(data);
        // allMask leaves out magic bullets and meteorites; those follow their own rules in
        // isDiscovered.
        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) data.putInt(maskKey(magicType), allMask(magicType));
        CloverMagicServerHandler.syncState(player);
        CloverMagicServerHandler.syncSpellCooldowns(player);
    }

    /**
     * Clears the saved bit and resyncs. Returns false if the spell was not known, leaving the data
     * unchanged.
     */
    public static boolean removeSpell(ServerPlayer player, int magicType, int spell) {
        if (player == null || !valid(magicType, spell) || !isDiscovered(player, magicType, spell)) return false;
        CompoundTag data = player.getPersistentData();
        data.putInt(maskKey(magicType), data.getInt(maskKey(magicType)) & ~(1 << spell));
        // Stores false rather than removing the key, so recoverSalamanderClaw will not derive and
        // restore the spell again.
        if (magicType == SPIRIT_FIRE_TYPE && spell == 1) data.putBoolean(SALAMANDER_CLAW_LEARNED_KEY, false);
        CloverMagicServerHandler.syncState(player);
        CloverMagicServerHandler.syncSpellCooldowns(player);
        return true;
    }

    /**
     * Rolls at most once per CAST_ATTEMPT_INTERVAL ticks; the next allowed tick is stored before
     * rolling, so a failed roll still uses up the window.
     */
    public static void tryDiscoverFromCast(ServerPlayer player) {
        if (!canAttempt(player)) return;
        long now = player.serverLevel().getGameTime();
        CompoundTag data = player.getPersistentData();
        if (now < data.getLong(CAST_ATTEMPT_KEY)) return;
        data.putLong(CAST_ATTEMPT_KEY, now + CAST_ATTEMPT_INTERVAL);
        float healthRatio = healthRatio(player.getHealth(), player.getMaxHealth());
        double missingHealth = 1.0D - healthRatio;
        // Fighting means a hit taken from a living attacker within the last 200 ticks; an absent
        // key counts as not fighting.
        boolean fighting = data.contains(LAST_COMBAT_HIT_KEY)
                && now - data.getLong(LAST_COMBAT_HIT_KEY) <= COMBAT_MEMORY_TICKS;
        // At full health while fighting the chance is 0.0025 + 0.005 = 0.0075; when not fighting
        // it stays 0.0025.
        double chance = CAST_BASE_CHANCE + (fighting ? 0.005D + CAST_COMBAT_BONUS * missingHealth * missingHealth : 0.0D);
        tryDiscover(player, chance);
    }

    /**
     * Runs for all living damage after it is applied. It marks combat context for a player hitting
     * an Enemy, rolls a melee discovery for player attacks, and rolls a hit discovery when a
     * player is hurt by another living entity.
     */
    @SubscribeEvent
    public static void onPlayerDamaged(LivingDamageEvent.Post event) {
        // Damage reduced to zero or less starts no combat memory and no roll.
        if (event.getNewDamage() <= 0.0F) return;
        DamageSource source = event.getSource();
        if (source.getEntity() instanceof ServerPlayer caster && event.getEntity() instanceof Enemy) {
            markCombatContext(caster, LAST_HOSTILE_COMBAT_KEY);
            if (isMagicDamage(source)) markCombatContext(caster, LAST_MAGIC_COMBAT_KEY);
        }
        // Only vanilla player-attack damage counts as melee, and hitting oneself is ignored.
        if (source.is(DamageTypes.PLAYER_ATTACK) && source.getEntity() instanceof ServerPlayer attacker && event.getEntity() != attacker) {
            if (event.getEntity() instanceof Enemy) markCombatContext(attacker, LAST_HOSTILE_COMBAT_KEY);
            tryDiscoverFromMelee(attacker);
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        // Environmental and self-inflicted damage have no other living attacker, so they neither
        // refresh combat memory nor roll.
        boolean combatHit = source.getEntity() instanceof LivingEntity livingAttacker && livingAttacker != player;
        if (!combatHit) return;
        long now = player.serverLevel().getGameTime();
        CompoundTag data = player.getPersistentData();
        // Timestamps are written before the attempt checks, so combat memory updates even when no
        // roll is allowed.
        data.putLong(LAST_COMBAT_HIT_KEY, now);
        if (source.getEntity() instanceof Enemy) data.putLong(LAST_HOSTILE_COMBAT_KEY, now);
        if (isMagicDamage(source)) data.putLong(LAST_MAGIC_COMBAT_KEY, now);
        if (!canAttempt(player) || now < data.getLong(HIT_ATTEMPT_KEY)) return;
        data.putLong(HIT_ATTEMPT_KEY, now + HIT_ATTEMPT_INTERVAL);
        float healthAfterHit = Math.max(0.0F, player.getHealth());
        // A hit that left the player at zero health gives no roll.
        if (healthAfterHit <= 0.0F) return;
        double missingHealth = 1.0D - healthRatio(healthAfterHit, player.getMaxHealth());
        // At 25% health missing health is 0.75, so the chance is 0.004 + 0.055 * 0.5625 =
        // 0.0349375 before multipliers.
        tryDiscover(player, HIT_BASE_CHANCE + HIT_LOW_HEALTH_BONUS * missingHealth * missingHealth);
    }

    /**
     * Throttled like cast rolls. At full health the chance is 0.0015, and it rises toward 0.015 as
     * health nears zero.
     */
    private static void tryDiscoverFromMelee(ServerPlayer player) {
        if (!canAttempt(player)) return;
        long now = player.serverLevel().getGameTime();
        CompoundTag data = player.getPersistentData();
        if (now < data.getLong(MELEE_ATTEMPT_KEY)) return;
        data.putLong(MELEE_ATTEMPT_KEY, now + MELEE_ATTEMPT_INTERVAL);
        double missingHealth = 1.0D - healthRatio(player.getHealth(), player.getMaxHealth());
        tryDiscover(player, MELEE_BASE_CHANCE + MELEE_LOW_HEALTH_BONUS * missingHealth * missingHealth);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Deferred through the server work queue, and skipped if the player has since been removed
        // or has no grimoire.
        IxnetixMod.queueServerWork(1, () -> {
            if (player.isRemoved() || !CloverGrimoireSlotHandler.hasGrimoire(player)) return;
            int magicType = CloverMagicServerHandler.getActiveMagicType(player);
            grantStarterSpell(player, magicType);
            CloverMagicServerHandler.syncState(player);
        });
    }

    /**
     * Migrates the old player's data first so the copied masks already use the current order. Then
     * all markers are set on the new data so those masks are not remapped a second time.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag original = event.getOriginal().getPersistentData();
        CompoundTag current = player.getPersistentData();
        migrateWindAndLightOrder(original);
        migrateLightningOrder(original);
        migrateLightningOrderV3(original);
        migrateLeviathanOrder(original);
        migrateSpiritFireOrder(original);
        for (int magicType = 0; magicType < CloverMagicData.magicTypeCount(); magicType++) {
            String key = maskKey(magicType);
            // Only keys present on the old player are copied, leaving the rest of the new data as
            // it is.
            if (original.contains(key)) current.putInt(key, original.getInt(key));
        }
        current.putBoolean(WIND_LIGHT_ORDER_MIGRATED_KEY, true);
        current.putBoolean(LIGHTNING_ORDER_MIGRATED_KEY, true);
        current.putBoolean(LIGHTNING_ORDER_V3_MIGRATED_KEY, true);
        current.putBoolean("ixnetix_leviathan_spell_order_v2", true);
        current.putBoolean(SPIRIT_FIRE_ORDER_MIGRATED_KEY, true);
        if (original.contains(SALAMANDER_CLAW_LEARNED_KEY)) {
            current.putBoolean(SALAMANDER_CLAW_LEARNED_KEY, original.getBoolean(SALAMANDER_CLAW_LEARNED_KEY));
        }
    }

    /**
     * Returns 5.0 when activeChallenge() is 0 and 1.0 otherwise.
     */
    public static double challengeDiscoveryMultiplier(ServerPlayer player) {
        return CloverChallengeData.get(player.server).activeChallenge() == 0 ? 5.0D : 1.0D;
    }

    /**
     * A transformation discovery gets the first try at the combat-adjusted chance and ends the
     * roll if it succeeds. Otherwise the chance is scaled again for the active magic and a random
     * eligible spell is unlocked. With base 0.0075, no mastery and both combat contexts: 0.016875;
     * then times 2 early, 1.25 luck and 5 challenge gives 0.2109375.
     */
    private static void tryDiscover(ServerPlayer player, double chance) {
        if (CloverPuppetAvatar.active(player)) return;
        long now = player.serverLevel().getGameTime();
        if (now < player.getPersistentData().getLong(SUCCESS_COOLDOWN_KEY)) return;
        // Each mastery point in slot 3 adds 20%, so a value of 2 gives 1.4.
        double insightMultiplier = 1.0D + CloverProgressionData.masteryValue(player, 3) * 20 / 100.0D;
        // Clamped to [0, 1] here because the transformation roll uses this value directly.
        double combatAdjustedChance = Math.min(1.0D, Math.max(0.0D, chance * insightMultiplier * combatContextMultiplier(player, now)));
        if (CloverTransformationDiscoveryData.tryDiscover(player, combatAdjustedChance)) {
            player.getPersistentData().putLong(SUCCESS_COOLDOWN_KEY, now + SUCCESS_COOLDOWN_TICKS);
            return;
        }
        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        double adjustedChance = Math.min(1.0D, combatAdjustedChance * earlySpellDiscoveryMultiplier(player, magicType) * luckDiscoveryMultiplier(player) * challengeDiscoveryMultiplier(player));
        // The chance is checked before building candidates, so most calls stop without scanning
        // spells.
        if (player.getRandom().nextDouble() >= adjustedChance) return;
        List<Integer> candidates = discoveryCandidates(player, magicType);
        if (candidates.isEmpty()) return;
        int spell = candidates.get(player.getRandom().nextInt(candidates.size()));
        // The success cooldown starts only when a spell was actually unlocked.
        if (unlockSpell(player, magicType, spell, false)) {
            player.getPersistentData().putLong(SUCCESS_COOLDOWN_KEY, now + SUCCESS_COOLDOWN_TICKS);
        }
    }

    /**
     * Limits rolls to indices up to one past the number already discovered, capped at the last
     * index. With two discovered, indices 0 to 3 are considered. If all of those are known or
     * blocked, it widens to every index.
     */
    private static List<Integer> discoveryCandidates(ServerPlayer player, int magicType) {
        List<Integer> candidates = new ArrayList<>();
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) return candidates;
        int mask = discoveredMask(player, magicType);
        int discovered = Integer.bitCount(mask & allMask(magicType));
        int progressionLimit = Math.min(CloverMagicData.spellCount(magicType) - 1, discovered + 1);
        addEligibleCandidates(player, magicType, mask, progressionLimit, candidates);
        if (candidates.isEmpty()) addEligibleCandidates(player, magicType, mask, CloverMagicData.spellCount(magicType) - 1, candidates);
        return candidates;
    }

    private static void addEligibleCandidates(ServerPlayer player, int magicType, int mask, int maxSpell, List<Integer> candidates) {
        for (int spell = 0; spell <= maxSpell; spell++) {
            // Known spells and spells failing prerequisitesMet are skipped.
            if ((mask & 1 << spell) != 0 || !prerequisitesMet(player, magicType, spell, mask)) continue;
            candidates.add(spell);
        }
    }

    /**
     * Order matters because each rule returns early. Blanket exclusions come first, then chains of
     * required spells per magic. Dark magic is fully decided by its switch, and the generic
     * base-variant rule applies only to spells that reach the end.
     */
    private static boolean prerequisitesMet(ServerPlayer player, int magicType, int spell, int mask) {
        if ("spirit_wind".equals(CloverMagicData.magicId(magicType)) && CloverMagicData.spellName(magicType, spell).startsWith("Saint ")
                && !CloverSpiritData.get(player.server).saint(player.getUUID())) return false;
        // Mana Zone spells can be rolled only once mana skill 5 is unlocked, even though casting
        // checks whether the zone is active.
        if (CloverMagicData.requiresActiveManaZone(magicType, spell) && !CloverProgressionData.manaSkillUnlocked(player, 5)) return false;
        if (CloverMagicData.isFinalSlash(magicType, spell)) return false;
        if (CloverMagicData.isValkyrieSpear(magicType, spell)) return CloverTransformationDiscoveryData.hasDiscoveredValkyrieDress(player);
        // Bullets and meteorites are never rolled; isDiscovered derives them from other state.
        if (CloverMagicData.isMagicBullet(magicType, spell) || CloverMagicData.isYunoMeteorite(magicType, spell)) return false;
        String magicId = CloverMagicData.magicId(magicType);
        String name = CloverMagicData.spellName(magicType, spell);
        if ("anti_magic".equals(magicId)) {
            // For anti-magic, Demon Dweller and every index from 4 up are never rolled.
            if ("Demon Dweller".equals(name) || spell >= 4) return false;
            if ("Demon-Destroyer Sword".equals(name)) return false;
            if ("Demon Slasher Katana".equals(name)) return has(mask, magicType, "Demon-Destroyer Sword");
        }
        if (!CloverMagicData.isCurrentlyImplementedSpell(magicType, spell)) return false;
        if ("barrier".equals(magicId) && spell == 6) return has(mask, magicType, "Voodoo Artillery");
        if ("barrier".equals(magicId) && (spell == 3 || spell == 4 || spell == 5)) return has(mask, magicType, "Voodoo Regalia");
        if ("barrier".equals(magicId) && spell == 1) return has(mask, magicType, "Voodoo Shangrila");
        if (CloverAviorGloria.matches(magicType, spell) || CloverLemielLightSword.matches(magicType, spell) || CloverTravellingArrow.matches(magicType, spell)) return has(mask, magicType, "Lamp of Avior");
        if (CloverLightSwordBinding.matches(magicType, spell)) return has(mask, magicType, "Light Sword");
        if (CloverGiantLightSword.matches(magicType, spell)) return has(mask, magicType, "Light Sword Binding");
        if ("smoke".equals(magicId) && spell == 1) return has(mask, magicType, "Garden of Plundering Smoke");
        if ("smoke".equals(magicId) && spell == 2) return has(mask, magicType, "Binding Cross Prison");
        if ("smoke".equals(magicId) && spell == 3) return has(mask, magicType, "Prison of the Fallen King");
        if ("smoke".equals(magicId) && spell == 4) return has(mask, magicType, "Hermit's Thick Smoke");
        // Infused variants are never rolled, because discoveredMask sets their bit whenever the
        // base spell is known.
        for (InfusedPair pair : infusedPairs(magicType)) if (spell == pair.variant()) return false;
        if ("star".equals(magicId) && "Never-Never Land".equals(name)) return has(mask, magicType, "Conjunction") && CloverNeverlandServerHandler.hasSpiritWind(player);
        if ("star".equals(magicId) && ("Quartile Scutum".equals(name) || "Quartile Hasta".equals(name) || "Quartile Flagellum".equals(name))) return has(mask, magicType, "Conjunction");
        // Any dark spell not named in the switch is eligible, and this return skips every rule
        // below for dark magic.
        if ("dark".equals(magicId)) return switch (name) {
            case "Dark Cloaked Black Blade Blunt Slash" -> has(mask, magicType, "Dark Cloaked Black Blade") && has(mask, magicType, "Dark Cloaked Lightless Blunt Strike");
            case "Dark Cloaked Lightless Blade Storm" -> has(mask, magicType, "Dark Cloaked Lightless Slash");
            case "Dark Cloaked Dimension Slash" -> discoveredSpellCount(mask, magicType) >= DARK_DIMENSION_SLASH_MIN_SPELLS;
            case "Dark Cloaked Dimension Slash: Equinox" -> has(mask, magicType, "Dark Cloaked Dimension Slash");
            case "Dark Cloaked Iai Slash", "Death Thrust" -> has(mask, magicType, "Dark Cloaked Dimension Slash");
            case "Dark Cloaked Deep Black Blade" -> has(mask, magicType, "Dark Cloaked Black Blade");
            case "Black Moon" -> has(mask, magicType, "Black Hole");
            default -> true;
        };
        if ("anti_magic".equals(magicId) && "Infinite Slash Equinox".equals(name)) {
            return discoveredSpellCount(mask, magicType) >= ANTI_MAGIC_INFINITE_SLASH_MIN_SPELLS;
        }
        if ("lightning".equals(magicId) && "Keraunos".equals(name) && !CloverProgressionData.manaSkillUnlocked(player, 6)) return false;
        // These two light spells need at least one light spell discovered first.
        if ("light".equals(magicId) && ("Light Shaft of Divine Punishment".equals(name) || "Arrows of Judgment".equals(name)) && discoveredSpellCount(mask, magicType) == 0) return false;
        if ("fire_mereoleona".equals(magicId) && "Exercitus Leonum".equals(name)) return has(mask, magicType, "Calidus Brachium Purgatory: Abyss") && has(mask, magicType, "Calidus Brachium Purgatory: Flame Burial");
        String baseVariant = baseVariantName(name);
        // Passes when the name has no base, when the base is not a spell of this type, or when the
        // base is known.
        return baseVariant == null || findSpell(magicType, baseVariant) < 0 || has(mask, magicType, baseVariant);
    }

    /**
     * Text before the first colon is the base, so "Calidus Brachium Purgatory: Abyss" needs
     * "Calidus Brachium Purgatory". A colon at position 0 is ignored, and named exceptions cover
     * chains without a colon.
     */
    private static String baseVariantName(String name) {
        int separator = name.indexOf(':');
        if (separator > 0) return name.substring(0, separator);
        return switch (name) {
            case "Calidus Brachium Barrage" -> "Calidus Brachium";
            case "Calidus Brachium Purgatory" -> "Calidus Brachium Barrage";
            case "Point-Blank Sea Dragon's Roar" -> "Sea Dragon's Roar";
            case "Double Reflect Refrain" -> "Reflect Refrain";
            case "Saint Spirit of Zephyr" -> "Spirit of Zephyr";
            case "Saint Spirit of Boreas" -> "Spirit of Boreas";
            default -> null;
        };
    }

    /**
     * Refuses copied magic, invalid or already known spells, and the Valkyrie spear before its
     * dress. Otherwise it sets the saved bit, shows a popup and sound, and syncs state and
     * cooldowns.
     */
    private static boolean unlockSpell(ServerPlayer player, int magicType, int spell, boolean starter) {
        if (CloverCopyMagic.copied(player, magicType)) return false;
        if (!valid(magicType, spell) || isDiscovered(player, magicType, spell)) return false;
        if (CloverMagicData.isValkyrieSpear(magicType, spell) && !CloverTransformationDiscoveryData.hasDiscoveredValkyrieDress(player)) return false;
        CompoundTag data = player.getPersistentData();
        data.putInt(maskKey(magicType), data.getInt(maskKey(magicType)) | 1 << spell);
        if (magicType == SPIRIT_FIRE_TYPE && spell == 1) data.putBoolean(SALAMANDER_CLAW_LEARNED_KEY, true);
        String spellName = CloverMagicData.spellName(magicType, spell);
        CloverProgressionPopupServerHandler.show(player, starter ? "First Spell Awakened" : "New Spell Discovered", spellName, 0xFFB56DFF);
        // Played at the player's position one block up, heard by nearby players; pitch 1.15 for a
        // starter, 1.40 otherwise.
        player.level().playSound(null, player.getX(), player.getY() + 1.0D, player.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, starter ? 1.15F : 1.40F);
        CloverMagicServerHandler.syncState(player);
        CloverMagicServerHandler.syncSpellCooldowns(player);
        return true;
    }

    /**
     * Allows a roll only for a living, non-creative player with a grimoire and a valid active
     * magic. Something must also remain to find: an unknown spell of that type or a discoverable
     * transformation.
     */
    private static boolean canAttempt(ServerPlayer player) {
        if (player == null || player.isCreative() || !player.isAlive() || !CloverGrimoireSlotHandler.hasGrimoire(player)) return false;
        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        return magicType >= 0 && (discoveredMask(player, magicType) != allMask(magicType)
                || CloverTransformationDiscoveryData.hasDiscoverableTransformation(player));
    }

    /**
     * A name not found in this magic type counts as not known.
     */
    private static boolean has(int mask, int magicType, String spellName) {
        int spell = findSpell(magicType, spellName);
        return spell >= 0 && (mask & 1 << spell) != 0;
    }

    /**
     * Exact, case-sensitive name match; -1 when absent.
     */
    private static int findSpell(int magicType, String spellName) {
        for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) if (spellName.equals(CloverMagicData.spellName(magicType, spell))) return spell;
        return -1;
    }

    /**
     * A base spell and the variant that discoveredMask grants along with it.
     */
    private record InfusedPair(int base, int variant) { }

    /**
     * Indices are resolved by name when the class loads.
     */
    private static InfusedPair pair(int type, String base, String variant) { return new InfusedPair(findSpell(type, base), findSpell(type, variant)); }

    /**
     * Declared before STAR_PAIRS because static fields initialize in text order and the pairs read
     * this value.
     */
    private static final int STAR_MAGIC = CloverMagicData.findMagicType("star");

    private static final InfusedPair[] WIND_PAIRS = {
            pair(WIND_YUNO_TYPE, "Crescent Kamaitachi", "Black Crescent Kamaitachi"),
            pair(WIND_YUNO_TYPE, "Tornado Fang", "Black Tornado Fang"),
            pair(WIND_YUNO_TYPE, "Wind Blades Shower", "Black Wind Blade Shower")
    };

    private static final InfusedPair[] STAR_PAIRS = {
            pair(STAR_MAGIC, "Never-Never Land", "Black Neverland"),
            pair(STAR_MAGIC, "Quartile Flagellum", "Quintile: Atrum Flagellum"),
            pair(STAR_MAGIC, "Quartile Scutum", "Quintile: Atrum Scutum"),
            pair(STAR_MAGIC, "Quartile Hasta", "Quintile: Atrum Hasta")
    };

    private static final InfusedPair[] NO_PAIRS = new InfusedPair[0];

    /**
     * Looks up pairs by type; types without pairs get the shared empty array.
     */
    private static InfusedPair[] infusedPairs(int type) {
        return type == STAR_MAGIC ? STAR_PAIRS : type == WIND_YUNO_TYPE ? WIND_PAIRS : NO_PAIRS;
    }

    /**
     * Mythical beast, copied and puppet masks override the saved one. Otherwise every migration
     * runs first, and the stored bits are limited to allMask and then widened with infused
     * variants. Example: known Tornado Fang also reports Black Tornado Fang.
     */
    private static int discoveredMask(ServerPlayer player, int magicType) {
        if (magicType == CloverEvilEye.MYTHICAL && CloverEvilEye.grantsBeastSpells(player)) return 0b111;
        if (CloverCopyMagic.copied(player, magicType)) return CloverCopyMagic.spells(player, magicType);
        if (player != null) {
            int puppetMask = CloverPuppetAvatar.mask(player, magicType);
            // A negative puppet mask means no puppet override for this type.
            if (puppetMask >= 0) return puppetMask;
        }
        if (player == null || magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) return 0;
        migrateWindAndLightOrder(player.getPersistentData());
        migrateLightningOrder(player.getPersistentData());
        migrateLightningOrderV3(player.getPersistentData());
        migrateLeviathanOrder(player.getPersistentData());
        migrateSpiritFireOrder(player.getPersistentData());
        int mask = player.getPersistentData().getInt(maskKey(magicType)) & allMask(magicType);
        for (InfusedPair pair : infusedPairs(magicType)) {
            if ((mask & 1 << pair.base()) != 0) mask |= 1 << pair.variant();
        }
        return mask;
    }

    /**
     * Old spirit fire spells 1 and 2 become 0 and 1, and old bit 0 is dropped: an old mask 0b110
     * becomes 0b11. A selected old spell 2 becomes 1; every other selection becomes 0.
     */
    private static void migrateSpiritFireOrder(CompoundTag data) {
        if (data.getBoolean(SPIRIT_FIRE_ORDER_MIGRATED_KEY)) return;
        remapMask(data, SPIRIT_FIRE_TYPE, new int[] {1, 2});
        if (data.getInt(SELECTED_MAGIC_KEY) == SPIRIT_FIRE_TYPE && data.contains(SELECTED_SPELL_KEY)) {
            data.putInt(SELECTED_SPELL_KEY, data.getInt(SELECTED_SPELL_KEY) == 2 ? 1 : 0);
        }
        data.putBoolean(SPIRIT_FIRE_ORDER_MIGRATED_KEY, true);
    }

    /**
     * Old leviathan spells 1 to 3 move down to 0 to 2, and the old bit 0 is dropped. The selected
     * index moves down by one, clamped so old 0 stays 0 and old 3 becomes 2.
     */
    private static void migrateLeviathanOrder(CompoundTag data) {
        String marker = "ixnetix_leviathan_spell_order_v2";
        if (data.getBoolean(marker)) return;
        int magic = CloverMagicData.findMagicType("water_leviathan");
        remapMask(data, magic, new int[] {1, 2, 3});
        if (data.contains(SELECTED_MAGIC_KEY) && data.getInt(SELECTED_MAGIC_KEY) == magic && data.contains(SELECTED_SPELL_KEY)) {
            data.putInt(SELECTED_SPELL_KEY, Math.clamp(data.getInt(SELECTED_SPELL_KEY) - 1, 0, 2));
        }
        data.putBoolean(marker, true);
    }

    /**
     * Remaps wind and light together under one marker. The selected spell uses the inverse lookup,
     * so a selected old wind spell 3 becomes 0.
     */
    private static void migrateWindAndLightOrder(CompoundTag data) {
        if (data.getBoolean(WIND_LIGHT_ORDER_MIGRATED_KEY)) return;
        remapMask(data, WIND_YUNO_TYPE, OLD_WIND_INDEX_BY_NEW_INDEX);
        remapMask(data, LIGHT_TYPE, OLD_LIGHT_INDEX_BY_NEW_INDEX);
        if (data.contains(SELECTED_MAGIC_KEY) && data.contains(SELECTED_SPELL_KEY)) {
            int selectedMagic = data.getInt(SELECTED_MAGIC_KEY);
            int oldSelectedSpell = data.getInt(SELECTED_SPELL_KEY);
            if (selectedMagic == WIND_YUNO_TYPE) data.putInt(SELECTED_SPELL_KEY, newIndexForOld(OLD_WIND_INDEX_BY_NEW_INDEX, oldSelectedSpell));
            else if (selectedMagic == LIGHT_TYPE) data.putInt(SELECTED_SPELL_KEY, newIndexForOld(OLD_LIGHT_INDEX_BY_NEW_INDEX, oldSelectedSpell));
        }
        data.putBoolean(WIND_LIGHT_ORDER_MIGRATED_KEY, true);
    }

    /**
     * A selected old lightning spell 2 has no new index and falls back to 0, matching its dropped
     * mask bit.
     */
    private static void migrateLightningOrder(CompoundTag data) {
        if (data.getBoolean(LIGHTNING_ORDER_MIGRATED_KEY)) return;
        remapMask(data, LIGHTNING_TYPE, OLD_LIGHTNING_INDEX_BY_NEW_INDEX);
        if (data.contains(SELECTED_MAGIC_KEY) && data.contains(SELECTED_SPELL_KEY) && data.getInt(SELECTED_MAGIC_KEY) == LIGHTNING_TYPE) {
            int oldSelectedSpell = data.getInt(SELECTED_SPELL_KEY);
            int newSelectedSpell = newIndexForOld(OLD_LIGHTNING_INDEX_BY_NEW_INDEX, oldSelectedSpell);
            data.putInt(SELECTED_SPELL_KEY, oldSelectedSpell == 2 ? 0 : newSelectedSpell);
        }
        data.putBoolean(LIGHTNING_ORDER_MIGRATED_KEY, true);
    }

    /**
     * Every caller runs this after the v2 lightning migration, because its table expects v2
     * indices.
     */
    private static void migrateLightningOrderV3(CompoundTag data) {
        if (data.getBoolean(LIGHTNING_ORDER_V3_MIGRATED_KEY)) return;
        remapMask(data, LIGHTNING_TYPE, V2_LIGHTNING_INDEX_BY_V3_INDEX);
        if (data.contains(SELECTED_MAGIC_KEY) && data.contains(SELECTED_SPELL_KEY) && data.getInt(SELECTED_MAGIC_KEY) == LIGHTNING_TYPE) {
            data.putInt(SELECTED_SPELL_KEY, newIndexForOld(V2_LIGHTNING_INDEX_BY_V3_INDEX, data.getInt(SELECTED_SPELL_KEY)));
        }
        data.putBoolean(LIGHTNING_ORDER_V3_MIGRATED_KEY, true);
    }

    /**
     * An absent mask reads as 0 and is written back as 0. Bits whose old index is not in the table
     * are lost.
     */
    private static void remapMask(CompoundTag data, int magicType, int[] oldIndexByNewIndex) {
        if (magicType < 0) return;
        int oldMask = data.getInt(maskKey(magicType));
        int newMask = 0;
        for (int newIndex = 0; newIndex < oldIndexByNewIndex.length; newIndex++) {
            if ((oldMask & 1 << oldIndexByNewIndex[newIndex]) != 0) newMask |= 1 << newIndex;
        }
        data.putInt(maskKey(magicType), newMask);
    }

    /**
     * An index missing from the table is returned unchanged.
     */
    private static int newIndexForOld(int[] oldIndexByNewIndex, int oldIndex) {
        for (int newIndex = 0; newIndex < oldIndexByNewIndex.length; newIndex++) {
            if (oldIndexByNewIndex[newIndex] == oldIndex) return newIndex;
        }
        return oldIndex;
    }

    /**
     * Counts only spells that can be rolled or unlocked through the saved mask, excluding magic
     * bullets and meteorites.
     */
    private static int allMask(int magicType) {
        int count = CloverMagicData.spellCount(magicType);
        int mask = 0;
        for (int spell = 0; spell < count; spell++) if (!CloverMagicData.isMagicBullet(magicType, spell) && !CloverMagicData.isYunoMeteorite(magicType, spell)) mask |= 1 << spell;
        return mask;
    }

    /**
     * Compares against allMask, so magic bullets and meteorites never decide the answer.
     */
    public static boolean hasDiscoveredAllSpells(ServerPlayer player, int magicType) {
        return player != null && magicType >= 0 && magicType < CloverMagicData.magicTypeCount()
                && discoveredMask(player, magicType) == allMask(magicType);
    }

    /**
     * Type 4 gives the prefix followed by "4".
     */
    private static String maskKey(int magicType) {
        return UNLOCK_MASK_PREFIX + magicType;
    }

    /**
     * The denominator is at least 1 to avoid division by zero, and the result is clamped to [0,
     * 1]; 5 of 20 health gives 0.25.
     */
    private static float healthRatio(float health, float maxHealth) {
        return Math.max(0.0F, Math.min(1.0F, health / Math.max(1.0F, maxHealth)));
    }

    private static double earlySpellDiscoveryMultiplier(ServerPlayer player, int magicType) {
        // Counts every bit discoveredMask reports, infused variants and override masks included.
        int discovered = Integer.bitCount(discoveredMask(player, magicType));
        if (discovered <= 1) return ONE_SPELL_DISCOVERY_MULTIPLIER;
        if (discovered == 2) return TWO_SPELL_DISCOVERY_MULTIPLIER;
        return 1.0D;
    }

    /**
     * Each context counts when its timestamp is within COMBAT_MEMORY_TICKS of now, giving 1.0, 1.5
     * or 2.25.
     */
    private static double combatContextMultiplier(ServerPlayer player, long now) {
        CompoundTag data = player.getPersistentData();
        double multiplier = 1.0D;
        if (data.contains(LAST_HOSTILE_COMBAT_KEY)
                && now - data.getLong(LAST_HOSTILE_COMBAT_KEY) <= COMBAT_MEMORY_TICKS) {
            multiplier *= HOSTILE_COMBAT_DISCOVERY_MULTIPLIER;
        }
        if (data.contains(LAST_MAGIC_COMBAT_KEY)
                && now - data.getLong(LAST_MAGIC_COMBAT_KEY) <= COMBAT_MEMORY_TICKS) {
            multiplier *= MAGIC_COMBAT_DISCOVERY_MULTIPLIER;
        }
        return multiplier;
    }

    private static double luckDiscoveryMultiplier(ServerPlayer player) {
        // Negative luck counts as zero, so luck can only raise the chance; 60% luck returns 1.15.
        double luckPercent = Math.max(0.0D, CloverStatServerHandler.totalLuckPercent(player));
        double bonus = Math.min(MAX_LUCK_DISCOVERY_BONUS,
                luckPercent / 100.0D * LUCK_DISCOVERY_BONUS_PER_100_PERCENT);
        return 1.0D + bonus;
    }

    private static int discoveredSpellCount(int mask, int magicType) {
        return Integer.bitCount(mask & allMask(magicType));
    }

    private static void markCombatContext(ServerPlayer player, String key) {
        // Stores the current game tick under the given key; a null player is ignored.
        if (player != null) player.getPersistentData().putLong(key, player.serverLevel().getGameTime());
    }

    /**
     * Counts vanilla magic, indirect magic, dragon breath and wither damage as magic combat.
     */
    private static boolean isMagicDamage(DamageSource source) {
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.DRAGON_BREATH) || source.is(DamageTypes.WITHER);
    }

    /**
     * Bounds check against the catalog; every mask shift uses it before touching saved data.
     */
    private static boolean valid(int magicType, int spell) {
        return magicType >= 0 && magicType < CloverMagicData.magicTypeCount() && spell >= 0 && spell < CloverMagicData.spellCount(magicType);
    }
}
