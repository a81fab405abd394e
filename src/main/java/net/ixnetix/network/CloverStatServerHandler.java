/*
 * Server-side event handlers that turn the mod's progression, race, transformation, ring and luck
 * data into vanilla attributes, damage, healing, drops and enchantments. Each server player tick,
 * refreshAttributes re-syncs a fixed set of keyed attribute modifiers, then soul-chain stats and
 * challenge health rules run and health is clamped to the new maximum. onIncomingDamage passes
 * every hit through a chain of offense multipliers, defender reduction, dummy scaling and PvE
 * scaling before writing the amount back, and feeds Kikongan Rage from the final value.
 * totalLuckPercent is the single luck figure behind the luck attribute, bonus wither skulls and
 * enchanting boosts.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.entity.DummyEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.entity.ToweringTornadoEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.CloverCrystalBlocks;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverRaceSkillBonuses;
import net.ixnetix.progression.CloverRingEquipment;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.progression.CloverStatOverrides;
import net.ixnetix.race.CloverRaceData;
import net.ixnetix.social.CloverCombatTitles;
import net.ixnetix.testing.CloverDummy;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.enchanting.EnchantmentLevelSetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverStatServerHandler {
    /**
     * Used by pveDamageMultiplier when a player, or an entity owned by a player, damages a mob
     * that CloverManaSenseServerHandler does not treat as a spell entity.
     */
    private static final float PLAYER_DAMAGE_AGAINST_MOBS = 1.5f;
    /**
     * Used by pveDamageMultiplier when an ixnetix-namespace mob with no player owner damages a
     * player, e.g. a 10-damage hit becomes 6.5.
     */
    private static final float CLOVER_MOB_DAMAGE_AGAINST_PLAYERS = 0.65f;
    /**
     * Each ID keys exactly one modifier, so applyModifier can replace or remove it every tick
     * without stacking duplicates. Three IDs target movement speed with ADD_MULTIPLIED_TOTAL, so
     * their bonuses multiply: 0.1, 0.2 and 0.5 give base × 1.1 × 1.2 × 1.5 = 1.98 times.
     */
    private static final ResourceLocation SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "stat_speed");
    /**
     * The only ID that applyModifier stores as a permanent modifier; all others are transient.
     */
    private static final ResourceLocation HEALTH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "stat_health");
    private static final ResourceLocation RACE_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "race_skill_speed");
    private static final ResourceLocation RACE_ARMOR_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "race_skill_armor");
    private static final ResourceLocation RACE_KNOCKBACK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "race_skill_knockback");
    private static final ResourceLocation RACE_LUCK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "race_skill_luck");
    private static final ResourceLocation TRANSFORMATION_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "transformation_speed");
    private static final ResourceLocation TRANSFORMATION_ATTACK_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "transformation_attack_speed");
    private static final ResourceLocation TRANSFORMATION_KNOCKBACK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "transformation_knockback");
    /**
     * Applied with ADD_VALUE, so the penalty is a flat change to attack speed rather than a
     * fraction of it.
     */
    private static final ResourceLocation BLACK_DIVIDER_ATTACK_SPEED_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("ixnetix", "black_divider_attack_speed");
    /**
     * The shared "c:ores" tag, checked in isOreBlock together with the vanilla ore tags so ores
     * outside the vanilla tags still receive bonus fortune drops.
     */
    private static final TagKey<Block> COMMON_ORES = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("c", "ores")
    );

    /**
     * Static-only holder; never instantiated.
     */
    private CloverStatServerHandler() {
    }

    /**
     * Runs after each player tick; client copies are skipped so attribute and health changes
     * happen only on the server.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        // Attributes are refreshed first so the clamp below compares against a max health that
        // already reflects this tick's bonuses.
        refreshAttributes(player);
        CloverSoulChainStats.apply(player, CloverSoulChainHandler.stats(player));
        CloverChallengeRules.enforceHealth(player);
        // Removing a health bonus lowers max health but not current health; e.g. max 40 dropping
        // to 20 with 35 health leaves the player at 20.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Re-derives every stat modifier from current data; when nothing changed, applyModifier
     * returns early for each one, so repeated calls leave attributes untouched. Null and
     * client-side players are ignored.
     */
    public static void refreshAttributes(Player player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        // Progression data must exist before the bonus getters below read it.
        CloverProgressionData.ensure(player);
        applyModifier(
                player.getAttribute(Attributes.MOVEMENT_SPEED),
                SPEED_MODIFIER_ID,
                CloverProgressionData.speedBonus(player),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        applyModifier(
                player.getAttribute(Attributes.MAX_HEALTH),
                HEALTH_MODIFIER_ID,
                CloverProgressionData.healthBonus(player),
                AttributeModifier.Operation.ADD_VALUE
        );
        applyModifier(
                player.getAttribute(Attributes.MOVEMENT_SPEED),
                RACE_SPEED_MODIFIER_ID,
                CloverRaceSkillBonuses.movementSpeedBonus(player),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        // The race armor bonus is handed to CloverStatOverrides, whose returned value is what gets
        // applied.
        applyModifier(
                player.getAttribute(Attributes.ARMOR),
                RACE_ARMOR_MODIFIER_ID,
                CloverStatOverrides.baseArmor(player, CloverRaceSkillBonuses.armorBonus(player)),
                AttributeModifier.Operation.ADD_VALUE
        );
        applyModifier(
                player.getAttribute(Attributes.KNOCKBACK_RESISTANCE),
                RACE_KNOCKBACK_MODIFIER_ID,
                CloverStatOverrides.knockbackResistanceBonus(
                        player,
                        CloverRaceSkillBonuses.knockbackResistanceBonus(player)
                ),
                AttributeModifier.Operation.ADD_VALUE
        );
        // Luck percent becomes attribute points at 100 percent per point, e.g. 150 percent luck
        // adds 1.5 luck.
        applyModifier(
                player.getAttribute(Attributes.LUCK),
                RACE_LUCK_MODIFIER_ID,
                luckAttributeBonus(player),
                AttributeModifier.Operation.ADD_VALUE
        );
        // Transformation stats are factors around 1.0, so 1.0 is subtracted to get the
        // ADD_MULTIPLIED_TOTAL amount; a factor of exactly 1.0 yields 0 and the modifier is
        // removed.
        CloverTransformationStats.Stats transformation = CloverTransformationStats.forPlayer(player);
        applyModifier(
                player.getAttribute(Attributes.MOVEMENT_SPEED),
                TRANSFORMATION_SPEED_MODIFIER_ID,
                transformation.movementSpeedMultiplier() - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        applyModifier(
                player.getAttribute(Attributes.ATTACK_SPEED),
                TRANSFORMATION_ATTACK_SPEED_MODIFIER_ID,
                transformation.attackSpeedMultiplier() - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        applyModifier(
                player.getAttribute(Attributes.KNOCKBACK_RESISTANCE),
                TRANSFORMATION_KNOCKBACK_MODIFIER_ID,
                transformation.knockbackResistanceBonus(),
                AttributeModifier.Operation.ADD_VALUE
        );
        // The penalty is 0 whenever the Black Divider is not in the main hand, which makes
        // applyModifier remove it as soon as the player switches items.
        double blackDividerAttackSpeedPenalty = player.getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get())
                ? BlackDividerItem.attackSpeedPenalty(BlackDividerItem.targetScale(player.getMainHandItem()))
                : 0.0;
        applyModifier(
                player.getAttribute(Attributes.ATTACK_SPEED),
                BLACK_DIVIDER_ATTACK_SPEED_MODIFIER_ID,
                blackDividerAttackSpeedPenalty,
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    /**
     * Each stage multiplies amount in a fixed order. Preserved sources (dark spell or full
     * reflection) skip every attacker-side multiplier but still receive defender reduction, dummy
     * scaling and PvE scaling. The result is clamped to zero at the end.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        float amount = event.getAmount();
        DamageSource source = event.getSource();
        Entity attacker = source.getEntity();
        // Sources already scaled as dark or anti-magic damage take their player defense from
        // CloverDarkDamage.againstPlayer instead of the normal reduction sum.
        boolean scaledDark = source instanceof CloverDarkDamage.SpellSource;
        boolean scaledAnti = source instanceof CloverAntiMagicDamage.PhysicalSource;
        // A direct melee hit from a player who is in melee and wielding an anti-magic weapon is
        // scaled here and then flagged scaledAnti, which keeps the generic physical multiplier
        // below from applying on top.
        if (!scaledAnti && attacker instanceof ServerPlayer wielder
                && source.getDirectEntity() == wielder
                && source.is(DamageTypeTags.IS_PLAYER_ATTACK)
                && CloverCombatTitles.inMelee(wielder)
                && CloverAntiMagicDamage.wielding(wielder, wielder.getMainHandItem())) {
            scaledAnti = true;
            amount *= CloverAntiMagicDamage.weaponMultiplier(wielder, wielder.getMainHandItem());
        }
        // Light sword strikes count as magic for defense and the Neverland multiplier, but are
        // excluded from the magic progression block further down.
        boolean lightSword = attacker instanceof ServerPlayer player
                && CloverLemielLightSword.isStrike(source, player);
        boolean magicDamageSource = lightSword || isMagicDamage(source);
        boolean preserved = scaledDark || CloverFullReflection.preserved(source);

        // The Neverland multiplier applies to any living magic attacker, mobs included, unless it
        // is soul-chained.
        if (!preserved && magicDamageSource && attacker instanceof LivingEntity mage
                && !CloverSoulChainHandler.active(mage)) {
            amount *= (float) CloverNeverlandServerHandler.magicMultiplier(mage);
        }

        // Skipped while CloverScaledSpellDamage reports it is applying damage. Progression and
        // transformation factors multiply, e.g. 1.2 × 1.25 = 1.5.
        if (!preserved && !scaledAnti && attacker instanceof Player physicalAttacker
                && !magicDamageSource && !CloverScaledSpellDamage.applyingDamage()
                && isPhysicalDamage(source)) {
            double multiplier = CloverProgressionData.outgoingPhysicalDamageMultiplier(physicalAttacker)
                    * CloverTransformationStats.forPlayer(physicalAttacker).physicalDamageMultiplier();
            // The Black Divider factor depends on the weapon's target scale and only counts for
            // direct player-attack damage from an attacker not soul-chained.
            if (!CloverSoulChainHandler.active(physicalAttacker)
                    && source.is(DamageTypeTags.IS_PLAYER_ATTACK)
                    && physicalAttacker.getMainHandItem().is(IxnetixModItems.BLACK_DIVIDER.get())) {
                multiplier *= BlackDividerItem.damageMultiplier(
                        BlackDividerItem.targetScale(physicalAttacker.getMainHandItem()));
            }
            amount *= (float) multiplier;
        }
        // Applies to any player-attack damage type, whether it was classed as physical or magic
        // above.
        if (!preserved && attacker instanceof ServerPlayer serverAttacker
                && !CloverSoulChainHandler.active(serverAttacker)
                && source.is(DamageTypeTags.IS_PLAYER_ATTACK)) {
            amount *= (float) CloverCombatServerHandler.outgoingDamageMultiplier(serverAttacker);
        }

        // Magic progression scaling is skipped while any listed handler is applying its own
        // damage, for light sword strikes, and for black-wind slashes, tornado fangs and black
        // wind blade showers, whose damage is not put through this multiplier.
        if (!preserved && !lightSword && attacker instanceof Player magicAttacker && (magicDamageSource
                && !CloverScaledSpellDamage.applyingDamage()
                && !CloverGravityHandler.applyingDamage()
                && !CloverBoneHandler.applyingDamage()
                && !CloverFangsHandler.applyingDamage()
                && !CloverGrandSlamHandler.applyingDamage()
                && !CloverExplosiveReheatingHandler.applyingDamage()
                && !CloverExplodingFireballHandler.applyingDamage()
                && !CloverSeaDragonHandler.applyingDamage()
                && !CloverValkyrieHandler.applyingDamage())
                && !(source.getDirectEntity() instanceof LightlessSlashEntity slash && slash.isBlackWind())
                && !(source.getDirectEntity() instanceof ToweringTornadoEntity fang
                && CloverBlackTornadoFangServerHandler.isTornadoFang(fang))
                && !(source.getDirectEntity() instanceof WindBladesShowerEntity blade
                && CloverBlackWindShowerHandler.isBlack(blade))) {
            amount *= (float) (
                    CloverProgressionData.outgoingMagicDamageMultiplier(magicAttacker)
                            * CloverTransformationStats.forPlayer(magicAttacker).magicDamageMultiplier()
            );
            // The recent spell factor needs server-side spell progression data, so only
            // ServerPlayer attackers get it.
            if (magicAttacker instanceof ServerPlayer serverPlayer) {
                amount *= (float) CloverSpellProgressionData.recentSpellDamageMultiplier(serverPlayer);
            }
        }
        // Mana pressure scales any living attacker that is not soul-chained, mobs included.
        if (!preserved && attacker instanceof LivingEntity livingAttacker
                && !CloverSoulChainHandler.active(livingAttacker)) {
            amount *= (float) CloverManaPressureServerHandler.outgoingDamageMultiplier(livingAttacker);
        }
        // Zetten melee damage returns a replacement amount rather than a factor, so it is assigned
        // instead of multiplied.
        if (!preserved && attacker instanceof ServerPlayer meleeAttacker
                && !CloverSoulChainHandler.active(meleeAttacker)
                && source.is(DamageTypeTags.IS_PLAYER_ATTACK)) {
            amount = CloverSkillCooldownServerHandler.applyZettenMeleeDamage(meleeAttacker, source, amount);
        }

        if ((scaledDark || scaledAnti) && event.getEntity() instanceof Player defender) {
            amount = CloverDarkDamage.againstPlayer(defender, source, amount, scaledDark);
        } else if (event.getEntity() instanceof Player defendingPlayer) {
            // Reduction is progression defense plus mana skin plus transformation defense, then
            // passed through soul-chain stats and capped at 0.90 before slash adaptation. If those
            // calls return their input, 0.4 + 0.3 + 0.3 = 1.0 is capped to 0.9 and a 20-damage hit
            // becomes 2.
            double reduction = magicDamageSource
                    ? CloverProgressionData.magicDefenseReduction(defendingPlayer)
                    : CloverProgressionData.physicalDefenseReduction(defendingPlayer);
            reduction += magicDamageSource
                    ? CloverSkillCooldownServerHandler.manaSkinMagicDefenseReduction(defendingPlayer)
                    : CloverSkillCooldownServerHandler.manaSkinPhysicalDefenseReduction(defendingPlayer);
            CloverTransformationStats.Stats transformation = CloverTransformationStats.forPlayer(defendingPlayer);
            reduction += magicDamageSource
                    ? transformation.magicDefenseBonus()
                    : transformation.physicalDefenseBonus();
            reduction = CloverSoulChainStats.value(
                    defendingPlayer,
                    magicDamageSource ? "magicDefense" : "physicalDefense",
                    reduction
            );
            reduction = CloverSlashAdaptation.defense(source, event.getEntity(), Math.min(0.90, reduction), magicDamageSource);
            // Clamped at zero so a reduction above 1 from slash adaptation cannot turn damage
            // negative.
            amount *= (float) Math.max(0.0, 1.0 - reduction);
        }
        // Soul-chained non-player targets use their soul-chain defense stat, defaulting to 0 and
        // capped at 90 percent.
        if (!(event.getEntity() instanceof Player) && CloverSoulChainHandler.active(event.getEntity())) {
            amount *= (float) (1.0 - Math.min(0.90, CloverSoulChainStats.value(
                    event.getEntity(),
                    magicDamageSource ? "magicDefense" : "physicalDefense",
                    0.0
            )));
        }
        // A soul-chained non-player attacker uses its own soul-chain offense stat, defaulting to a
        // factor of 1.0.
        if (!preserved && attacker instanceof LivingEntity living
                && !(attacker instanceof Player)
                && CloverSoulChainHandler.active(living)) {
            amount *= (float) CloverSoulChainStats.value(living, magicDamageSource ? "magic" : "physical", 1.0);
        }
        // Dummy defense and dummy damage factors apply even to preserved sources.
        if (event.getEntity() instanceof DummyEntity targetDummy) {
            amount *= (float) (1.0 - CloverDummy.defense(targetDummy, magicDamageSource));
        }
        if (attacker instanceof DummyEntity attackerDummy) {
            amount *= (float) CloverDummy.damageMultiplier(attackerDummy, magicDamageSource);
        }
        // PvE scaling comes last, and rage is computed from this post-scaling amount before the
        // final clamp to zero.
        amount *= pveDamageMultiplier(event.getEntity(), source);
        updateKikonganRage(event, attacker, amount);
        event.setAmount(Math.max(0.0f, amount));
    }

    /**
     * Returns 1.0 for non-server levels, invulnerability-bypassing damage, dummies and targets
     * that are neither players nor mobs; otherwise picks a factor from who is really behind the
     * damage.
     */
    private static float pveDamageMultiplier(LivingEntity target, DamageSource source) {
        if (!(target.level() instanceof ServerLevel level)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || target instanceof DummyEntity
                || !(target instanceof Player || target instanceof Mob)) {
            return 1.0f;
        }

        Entity attacker = source.getEntity();
        // When the source entity is not living, the direct entity's recorded owner UUID is
        // resolved first in this level, then through the server player list.
        if (!(attacker instanceof LivingEntity) && source.getDirectEntity() != null) {
            UUID owner = CloverProjectileInteractions.owner(source.getDirectEntity());
            if (owner != null) {
                attacker = level.getEntity(owner);
            }
            if (attacker == null && owner != null) {
                attacker = level.getServer().getPlayerList().getPlayer(owner);
            }
        }
        // A clover mob is any mob whose entity type is in the ixnetix namespace, excluding
        // dummies.
        boolean cloverMob = attacker instanceof Mob && !(attacker instanceof DummyEntity)
                && "ixnetix".equals(BuiltInRegistries.ENTITY_TYPE
                .getKey(attacker.getType()).getNamespace());
        // Ownership comes from OwnableEntity or a RealDoubleEntity's owner; clover mobs without
        // either fall back to the owner UUID held by CloverProjectileInteractions.
        Entity owner = attacker instanceof OwnableEntity pet
                ? pet.getOwner()
                : attacker instanceof RealDoubleEntity doubleEntity ? doubleEntity.owner() : null;
        if (owner == null && cloverMob) {
            UUID ownerId = CloverProjectileInteractions.owner(attacker);
            if (ownerId != null) {
                owner = level.getServer().getPlayerList().getPlayer(ownerId);
            }
        }
        boolean playerAttack = attacker instanceof Player || owner instanceof Player;

        // Against players only unowned clover mobs are weakened; player attacks and other mobs get
        // 1.0.
        if (target instanceof Player) {
            return cloverMob && !playerAttack
                    ? CLOVER_MOB_DAMAGE_AGAINST_PLAYERS
                    : 1.0f;
        }
        // Against mobs, player or player-owned damage is boosted unless the target is a spell
        // entity.
        if (playerAttack && !CloverManaSenseServerHandler.isSpellEntity(target)) {
            return PLAYER_DAMAGE_AGAINST_MOBS;
        }
        return 1.0f;
    }

    /**
     * Transformation 5 gains rage both from dealing and from taking damage, scaled by the damage's
     * share of the damaged entity's max health; nonpositive damage gives nothing. Dealing 10 to a
     * 40-health target gives round(10 / 40 × 35) = 9; taking 10 with 20 max health gives
     * round(27.5) = 28. Each gain is at least 1, and max health is floored at 1 to avoid dividing
     * by zero. State is synced to the client after each gain.
     */
    private static void updateKikonganRage(
            LivingIncomingDamageEvent event, Entity attacker, float finalAmount
    ) {
        if (finalAmount <= 0.0f) {
            return;
        }
        if (attacker instanceof ServerPlayer attackingPlayer
                && CloverTransformationStats.activeTransformation(attackingPlayer) == 5) {
            float targetMaximum = event.getEntity().getMaxHealth();
            int gain = Math.max(1, Math.round(finalAmount / Math.max(1.0f, targetMaximum) * 35.0f));
            announceMaximumKikonganRage(
                    attackingPlayer,
                    CloverTransformationStats.addKikonganRage(attackingPlayer, gain)
            );
            CloverTransformationServerHandler.syncTransformationState(attackingPlayer);
        }
        if (event.getEntity() instanceof ServerPlayer damagedPlayer
                && CloverTransformationStats.activeTransformation(damagedPlayer) == 5) {
            int gain = Math.max(1, Math.round(finalAmount / Math.max(1.0f, damagedPlayer.getMaxHealth()) * 55.0f));
            announceMaximumKikonganRage(
                    damagedPlayer,
                    CloverTransformationStats.addKikonganRage(damagedPlayer, gain)
            );
            CloverTransformationServerHandler.syncTransformationState(damagedPlayer);
        }
    }

    /**
     * addKikonganRage reports whether the maximum was reached; only then is the action-bar message
     * shown and a spell screen shake sent around the player.
     */
    private static void announceMaximumKikonganRage(ServerPlayer player, boolean reachedMaximum) {
        if (!reachedMaximum) {
            return;
        }
        player.displayClientMessage(Component.literal("Kikongan Rage: MAXIMUM"), true);
        CloverMagicServerHandler.sendSpellScreenShake(
                player.serverLevel(),
                player.position(),
                20.0f,
                10,
                0.45f,
                0
        );
    }

    /**
     * Race healing percent becomes a factor (25 percent gives 1.25), which CloverStatOverrides may
     * replace; factors within 0.0001 of 1.0 leave the event untouched.
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        double multiplier = CloverStatOverrides.healingReceivedMultiplier(
                player,
                1.0 + CloverRaceSkillBonuses.healingBonusPercent(player) / 100.0
        );
        if (Math.abs(multiplier - 1.0) > 0.0001) {
            event.setAmount((float) (event.getAmount() * multiplier));
        }
    }

    /**
     * Gives player-killed wither skeletons an extra skull chance of luck percent / 2000, capped at
     * 0.75: 300 percent luck gives 15 percent, and the cap is reached at 1500 percent. Nothing is
     * added when luck is not positive or a skull already dropped.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof WitherSkeleton witherSkeleton)) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }

        double luckPercent = totalLuckPercent(player);
        if (luckPercent <= 0.0 || containsDrop(event.getDrops(), Items.WITHER_SKELETON_SKULL)) {
            return;
        }

        double bonusSkullChance = Math.min(0.75, luckPercent / 2000.0);
        if (witherSkeleton.getRandom().nextDouble() >= bonusSkullChance) {
            return;
        }

        ItemEntity skull = new ItemEntity(
                witherSkeleton.level(),
                witherSkeleton.getX(),
                witherSkeleton.getY(),
                witherSkeleton.getZ(),
                new ItemStack(Items.WITHER_SKELETON_SKULL)
        );
        // The default pickup delay keeps the new skull from being collected on the same tick it
        // spawns.
        skull.setDefaultPickUpDelay();
        event.getDrops().add(skull);
    }

    /**
     * Only speeds mining up; a multiplier of 1.0 or less leaves the event speed unchanged.
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        var player = event.getEntity();
        if (player == null || player.level().isClientSide()) {
            return;
        }

        double multiplier = CloverStatOverrides.miningSpeedMultiplier(
                player,
                CloverRaceSkillBonuses.miningSpeedMultiplier(player)
        );
        if (multiplier > 1.0) {
            event.setNewSpeed((float) (event.getNewSpeed() * multiplier));
        }
    }

    /**
     * Fortune-style bonus for ores and crystals: extraRolls is uniform from 0 to fortune, so
     * fortune 3 gives nothing one time in four. Each stackable drop is duplicated count × rolls
     * times, capped at one stack; crystal blocks only multiply their shard drops, and unstackable
     * drops are never duplicated.
     */
    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof Player player) || player.level().isClientSide()) {
            return;
        }

        int fortune = CloverStatOverrides.miningFortune(
                player,
                CloverRaceSkillBonuses.baseFortuneLevel(player)
        );
        boolean crystal = CloverCrystalBlocks.isCrystal(event.getState());
        if (fortune <= 0 || (!crystal && !isOreBlock(event.getState())) || event.getDrops().isEmpty()) {
            return;
        }

        int extraRolls = event.getLevel().random.nextInt(fortune + 1);
        if (extraRolls <= 0) {
            return;
        }

        // Iterates over a snapshot because new drops are appended to the same list inside the
        // loop.
        List<ItemEntity> originalDrops = List.copyOf(event.getDrops());
        for (ItemEntity drop : originalDrops) {
            ItemStack stack = drop.getItem();
            if (crystal
                    && !stack.is(CloverCrystalBlocks.SHARD.get())
                    && !stack.is(CloverCrystalBlocks.RED_SHARD.get())) {
                continue;
            }
            if (stack.isEmpty() || stack.getMaxStackSize() <= 1) {
                continue;
            }
            // E.g. 2 raw iron with 3 rolls adds 6; 40 items with 3 rolls would be 120, capped at a
            // 64 stack.
            ItemStack extra = stack.copyWithCount(Math.min(stack.getMaxStackSize(), stack.getCount() * extraRolls));
            ItemEntity extraDrop = new ItemEntity(
                    event.getLevel(),
                    drop.getX(),
                    drop.getY(),
                    drop.getZ(),
                    extra
            );
            // Copies the original drop's velocity so the extra stack scatters the same way.
            extraDrop.setDeltaMovement(drop.getDeltaMovement());
            extraDrop.setDefaultPickUpDelay();
            event.getDrops().add(extraDrop);
        }
    }

    /**
     * Enforces a minimum level per table row, where row indexes 0, 1 and 2 get floors 1, 2 and 3
     * and higher indexes still get 3, and caps every row at 30. Items with no enchantability are
     * left as they are.
     */
    @SubscribeEvent
    public static void onEnchantmentLevelSet(EnchantmentLevelSetEvent event) {
        if (event.getLevel().isClientSide() || event.getItem().isEmpty() || event.getItem().getEnchantmentValue() <= 0) {
            return;
        }

        int minimumForRow = Math.max(1, Math.min(3, event.getEnchantRow() + 1));
        event.setEnchantLevel(Math.min(30, Math.max(minimumForRow, event.getEnchantLevel())));
    }

    /**
     * Luck raises chosen enchantment levels and adds extra random rolls: at 300 percent luck
     * levelBoost is 1.5 (1, or 2 half the time) and extraRolls is 1.2 (1, or 2 one time in five).
     */
    @SubscribeEvent
    public static void onPlayerEnchantItem(PlayerEnchantItemEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) {
            return;
        }
        double luckPercent = totalLuckPercent(player);
        if (luckPercent <= 0.0 || event.getEnchantedItem().isEmpty() || event.getEnchantments().isEmpty()) {
            return;
        }

        int levelBoost = randomizedCount(player, luckPercent / 200.0);
        int extraRolls = randomizedCount(player, luckPercent / 250.0);
        ItemStack enchantedItem = event.getEnchantedItem();
        // Enchanted books are swapped for a plain book when choosing extra candidates, so
        // selection runs as for an unenchanted book.
        ItemStack selectionItem = enchantedItem.is(Items.ENCHANTED_BOOK) ? new ItemStack(Items.BOOK) : enchantedItem;
        // Enchantments already on the item seed both collections, so they are kept and block
        // incompatible additions.
        ItemEnchantments current = EnchantmentHelper.getEnchantmentsForCrafting(enchantedItem);

        Map<Holder<Enchantment>, Integer> improvedLevels = new LinkedHashMap<>();
        List<Holder<Enchantment>> accepted = new ArrayList<>();
        for (Holder<Enchantment> enchantment : current.keySet()) {
            improvedLevels.put(enchantment, current.getLevel(enchantment));
            accepted.add(enchantment);
        }

        for (EnchantmentInstance instance : event.getEnchantments()) {
            acceptLuckEnchantment(instance, levelBoost, accepted, improvedLevels);
        }

        // Extra rolls draw level-30 selections from the in-table tag; if the tag cannot be found,
        // only the level boost applies.
        HolderSet.Named<Enchantment> tableEnchantments = player.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getTag(EnchantmentTags.IN_ENCHANTING_TABLE)
                .orElse(null);
        if (tableEnchantments != null) {
            for (int roll = 0; roll < extraRolls; roll++) {
                List<EnchantmentInstance> candidates = EnchantmentHelper.selectEnchantment(
                        player.getRandom(),
                        selectionItem,
                        30,
                        tableEnchantments.stream()
                );
                for (EnchantmentInstance candidate : candidates) {
                    acceptLuckEnchantment(candidate, levelBoost, accepted, improvedLevels);
                }
            }
        }

        // Writes every accumulated level back onto the item, including the unchanged pre-existing
        // ones.
        EnchantmentHelper.updateEnchantments(enchantedItem, mutable ->
                improvedLevels.forEach(mutable::set));
    }

    /**
     * New enchantments are accepted only if compatible with all accepted ones; those already
     * present can only rise, because merge keeps the higher level. Levels are capped at the
     * enchantment's maximum, e.g. level 3 plus a boost of 2 on a max-4 enchantment gives 4.
     */
    private static void acceptLuckEnchantment(
            EnchantmentInstance instance,
            int levelBoost,
            List<Holder<Enchantment>> accepted,
            Map<Holder<Enchantment>, Integer> improvedLevels
    ) {
        Holder<Enchantment> enchantment = instance.enchantment;
        boolean alreadyPresent = improvedLevels.containsKey(enchantment);
        if (!alreadyPresent && accepted.stream().anyMatch(existing -> !Enchantment.areCompatible(existing, enchantment))) {
            return;
        }
        int improvedLevel = Math.min(enchantment.value().getMaxLevel(), instance.level + levelBoost);
        improvedLevels.merge(enchantment, improvedLevel, Math::max);
        if (!alreadyPresent) {
            accepted.add(enchantment);
        }
    }

    /**
     * Stochastic rounding: the integer part is kept and the fraction is the chance of one more, so
     * 2.3 gives 2, or 3 with 30 percent chance; negative input gives 0.
     */
    private static int randomizedCount(Player player, double exactCount) {
        int count = (int) Math.floor(Math.max(0.0, exactCount));
        double fractional = Math.max(0.0, exactCount) - count;
        if (fractional > 0.0 && player.getRandom().nextDouble() < fractional) {
            count++;
        }
        return count;
    }

    /**
     * Keeps one modifier per ID in sync: a null attribute is ignored, a near-zero amount removes
     * the modifier, an unchanged amount and operation returns early, and anything else is removed
     * and re-added.
     */
    private static void applyModifier(
            AttributeInstance instance,
            ResourceLocation id,
            double amount,
            AttributeModifier.Operation operation
    ) {
        if (instance == null) {
            return;
        }

        if (Math.abs(amount) < 0.0001) {
            instance.removeModifier(id);
            return;
        }

        AttributeModifier current = instance.getModifier(id);
        if (current != null
                && Math.abs(current.amount() - amount) < 0.0001
                && current.operation() == operation) {
            return;
        }

        instance.removeModifier(id);
        // Permanent modifiers are saved with the entity while transient ones are not, so only the
        // health bonus survives a save and load before the next refresh.
        if (id.equals(HEALTH_MODIFIER_ID)) {
            instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
        } else {
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /**
     * Sums mastery (20 percent per mastery point), race base luck including both hybrid races,
     * race skill luck, the four-leaf grimoire bonus (server players only) and ring luck, then lets
     * CloverStatOverrides return the final value, e.g. mastery 3 contributes 60.
     */
    public static double totalLuckPercent(Player player) {
        int fourLeafLuck = player instanceof ServerPlayer serverPlayer
                ? CloverGrimoireSlotHandler.fourLeafLuckBonusPercent(serverPlayer)
                : 0;
        int masteryLuck = CloverProgressionData.masteryValue(player, 0) * 20;
        return CloverStatOverrides.luckPercent(
                player,
                masteryLuck
                        + CloverRaceData.baseLuckPercent(
                        CloverProgressionData.race(player),
                        CloverProgressionData.hybridRaceOne(player),
                        CloverProgressionData.hybridRaceTwo(player)
                )
                        + CloverRaceSkillBonuses.luckBonusPercent(player)
                        + fourLeafLuck
                        + CloverRingEquipment.bonus(player, "luck")
        );
    }

    private static double luckAttributeBonus(Player player) {
        return totalLuckPercent(player) / 100.0;
    }

    /**
     * Player attacks, projectiles and both mob attack types count as physical; other types get
     * neither this nor the magic scaling.
     */
    private static boolean isPhysicalDamage(DamageSource source) {
        return source.is(DamageTypeTags.IS_PLAYER_ATTACK)
                || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
    }

    /**
     * Vanilla magic, indirect magic, dragon breath and wither damage count as magic.
     */
    public static boolean isMagicDamage(DamageSource source) {
        return source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.DRAGON_BREATH)
                || source.is(DamageTypes.WITHER);
    }

    /**
     * A block counts as ore if it is in the common ores tag or any of the listed vanilla ore tags.
     */
    private static boolean isOreBlock(BlockState state) {
        return state.is(COMMON_ORES)
                || state.is(BlockTags.COAL_ORES)
                || state.is(BlockTags.COPPER_ORES)
                || state.is(BlockTags.DIAMOND_ORES)
                || state.is(BlockTags.EMERALD_ORES)
                || state.is(BlockTags.GOLD_ORES)
                || state.is(BlockTags.IRON_ORES)
                || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.REDSTONE_ORES);
    }

    /**
     * Used to skip the bonus skull when a skull is already among the drops.
     */
    private static boolean containsDrop(Iterable<ItemEntity> drops, Item item) {
        for (ItemEntity drop : drops) {
            if (drop.getItem().is(item)) {
                return true;
            }
        }
        return false;
    }
}
