/*
 * Averages the combat profile of two linked living entities into a Snapshot and makes an entity
 * use that shared profile while CloverSoulChainHandler reports it as active. capture averages
 * seven vanilla attributes, six mod stat values, a protection factor per damage type and current
 * health. begin applies the averaged attributes as one transient modifier per attribute, sets the
 * shared health and stores the health fraction. checkpoint keeps that fraction current, and
 * restore removes the modifiers and rescales health by it. The damage listener then swaps vanilla
 * effect and enchantment reductions for the averaged protection factor.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSoulChainStats {
	/**
	 * Single modifier id shared by apply and restore, so re-applying replaces the previous
	 * modifier instead of stacking, and restore can find it again.
	 */
	private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "soul_chain_equalization");
	/**
	 * Key of the compound in persistent data that holds the health fraction across checkpoint and
	 * restore.
	 */
	private static final String RECOVERY = "ixnetix_soul_chain_recovery";
	private static final List<Holder<Attribute>> ATTRIBUTES = List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE,
			Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.MOVEMENT_SPEED,
			Attributes.ATTACK_SPEED, Attributes.KNOCKBACK_RESISTANCE);

	/**
	 * attributes holds averaged attribute values, values holds averaged stat multipliers and
	 * "protection:<damage type>" factors, and health is the averaged current health.
	 */
	public record Snapshot(Map<Holder<Attribute>, Double> attributes, Map<String, Double> values, float health) {}

	/**
	 * Players are refreshed first so the averages use their current stat attributes; every value
	 * is a plain mean, so max health 20 and 40 gives 30.
	 */
	public static Snapshot capture(LivingEntity first, LivingEntity second) {
		if (first instanceof Player player) CloverStatServerHandler.refreshAttributes(player);
		if (second instanceof Player player) CloverStatServerHandler.refreshAttributes(player);
		Map<Holder<Attribute>, Double> attributes = new HashMap<>();
		Map<String, Double> values = new HashMap<>();
		for (Holder<Attribute> attribute : ATTRIBUTES) {
			attributes.put(attribute, (attribute(first, attribute) + attribute(second, attribute)) / 2.0);
		}
		for (String key : List.of("physical", "magic", "physicalDefense", "magicDefense", "output", "cast")) {
			values.put(key, (natural(first, key) + natural(second, key)) / 2.0);
		}
		// Walks every damage type registered in the first entity's registry; with Resistance II on
		// one side (factor 0.6) and nothing on the other (1.0), the stored factor is 0.8.
		first.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).holders().forEach(type -> {
			DamageSource source = new DamageSource(type);
			String key = "protection:" + source.typeHolder().unwrapKey().orElseThrow().location();
			values.put(key, (protection(first, source) + protection(second, source)) / 2.0);
		});
		return new Snapshot(attributes, values, (first.getHealth() + second.getHealth()) / 2.0F);
	}

	private static double attribute(LivingEntity entity, Holder<Attribute> attribute) {
		// An entity without the attribute counts as the attribute's default value, so the mean
		// stays defined.
		return entity.getAttribute(attribute) == null ? attribute.value().getDefaultValue() : entity.getAttributeValue(attribute);
	}

	/**
	 * Returns fallback both when the entity has no active snapshot and when the key is absent from
	 * it.
	 */
	public static double value(LivingEntity entity, String key, double fallback) {
		Snapshot snapshot = CloverSoulChainHandler.stats(entity);
		return snapshot == null ? fallback : snapshot.values.getOrDefault(key, fallback);
	}

	/**
	 * Players combine progression, transformation and handler multipliers; both defense reductions
	 * are summed and capped at 0.90, so 0.5 + 0.3 + 0.2 yields 0.90.
	 */
	private static double natural(LivingEntity entity, String key) {
		if (entity instanceof Player player) {
			CloverTransformationStats.Stats base = CloverTransformationStats.forPlayer(player);
			return switch (key) {
				case "physical" -> CloverProgressionData.outgoingPhysicalDamageMultiplier(player) * base.physicalDamageMultiplier() * CloverManaPressureServerHandler.outgoingDamageMultiplier(player) * (player instanceof ServerPlayer serverPlayer ? CloverCombatServerHandler.outgoingDamageMultiplier(serverPlayer) : 1.0);
				case "magic" -> CloverProgressionData.outgoingMagicDamageMultiplier(player) * base.magicDamageMultiplier() * CloverManaPressureServerHandler.outgoingDamageMultiplier(player) * CloverNeverlandServerHandler.magicMultiplier(player);
				case "physicalDefense" -> Math.min(0.90, CloverProgressionData.physicalDefenseReduction(player) + base.physicalDefenseBonus() + CloverSkillCooldownServerHandler.manaSkinPhysicalDefenseReduction(player));
				case "magicDefense" -> Math.min(0.90, CloverProgressionData.magicDefenseReduction(player) + base.magicDefenseBonus() + CloverSkillCooldownServerHandler.manaSkinMagicDefenseReduction(player));
				case "output" -> CloverProgressionData.manaOutputMultiplier(player);
				case "cast" -> CloverProgressionData.castTimeMultiplier(player);
				default -> 1.0;
			};
		}
		// For non-players the two keys ending in "Defense" mean no reduction (0.0) and the other
		// keys mean an unchanged multiplier (1.0).
		return key.endsWith("Defense") ? 0.0 : 1.0;
	}

	/**
	 * Returns the fraction of damage left after Resistance and protection enchantments; a source
	 * tagged BYPASSES_EFFECTS returns 1.0 before either is checked.
	 */
	private static double protection(LivingEntity entity, DamageSource source) {
		if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) return 1.0;
		double value = 1.0;
		var effect = entity.getEffect(MobEffects.DAMAGE_RESISTANCE);
		// Each Resistance level removes 0.2: amplifier 1 (level II) gives 0.6, and amplifier 4 or
		// more floors at 0.0.
		if (effect != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) value = Math.max(0.0, 1.0 - 0.2 * (effect.getAmplifier() + 1));
		if (!source.is(DamageTypeTags.BYPASSES_ENCHANTMENTS) && entity.level() instanceof ServerLevel level) {
			// Protection points are clamped to 20 and divided by 25, so reduction tops out at 80%;
			// 20 points with Resistance II gives 0.6 × 0.2 = 0.12.
			value *= 1.0 - Math.clamp(EnchantmentHelper.getDamageProtection(level, entity, source), 0.0F, 20.0F) / 25.0;
		}
		return value;
	}

	@SubscribeEvent
	public static void damage(LivingDamageEvent.Pre event) {
		// Adds the container's recorded effect and enchantment reductions back onto the damage,
		// then multiplies by the averaged factor; 6 damage after a 4-point effect reduction
		// becomes 10, and a factor of 0.8 makes it 8. Damage types with no registry key are left
		// untouched.
		if (!CloverSoulChainHandler.active(event.getEntity())) return;
		var container = event.getContainer();
		float vanilla = event.getNewDamage() + container.getReduction(DamageContainer.Reduction.MOB_EFFECTS)
				+ container.getReduction(DamageContainer.Reduction.ENCHANTMENTS);
		var key = event.getSource().typeHolder().unwrapKey();
		if (key.isPresent()) event.setNewDamage((float) (vanilla * value(event.getEntity(), "protection:" + key.get().location(), 1.0)));
	}

	/**
	 * apply must run before setHealth so the new max health is in place, and checkpoint runs last
	 * so the stored fraction matches the shared health under the averaged max.
	 */
	public static void begin(LivingEntity entity, Snapshot snapshot) {
		apply(entity, snapshot);
		entity.setHealth(snapshot.health);
		checkpoint(entity);
	}

	public static void checkpoint(LivingEntity entity) {
		CompoundTag tag = entity.getPersistentData().getCompound(RECOVERY);
		// The max of 1.0 keeps the division defined at zero max health; 15 health out of a max of
		// 30 stores 0.5.
		tag.putFloat("HealthFraction", entity.getHealth() / Math.max(1.0F, entity.getMaxHealth()));
		// getCompound hands back a detached tag when none is stored yet
		entity.getPersistentData().put(RECOVERY, tag);
	}

	/**
	 * Removing the modifiers first makes getMaxHealth return the entity's own max, so a fraction
	 * of 0.5 with max 20 restores 10 health. begin or checkpoint must have run before, because a
	 * missing fraction reads as 0.
	 */
	public static void restore(LivingEntity entity) {
		CompoundTag tag = entity.getPersistentData().getCompound(RECOVERY);
		float fraction = tag.getFloat("HealthFraction");
		for (Holder<Attribute> attribute : ATTRIBUTES) {
			AttributeInstance instance = entity.getAttribute(attribute);
			if (instance != null) instance.removeModifier(ID);
		}
		entity.setHealth(Math.clamp(fraction, 0.0F, 1.0F) * entity.getMaxHealth());
	}

	/**
	 * Solves for an ADD_VALUE amount that lands the attribute on the averaged value, treating
	 * every added flat point as scaled by (1 + sum of ADD_MULTIPLIED_BASE) × product of (1 + each
	 * ADD_MULTIPLIED_TOTAL). Does nothing for a null snapshot.
	 */
	public static void apply(LivingEntity entity, Snapshot snapshot) {
		if (snapshot == null) return;
		snapshot.attributes.forEach((attribute, value) -> {
			AttributeInstance instance = entity.getAttribute(attribute);
			if (instance == null) return;
			// The old modifier is removed before reading getValue, so the difference is measured
			// from the entity's own value.
			instance.removeModifier(ID);
			double multiplier = 1.0;
			double additive = 1.0;
			for (AttributeModifier modifier : instance.getModifiers()) {
				if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) multiplier *= 1.0 + modifier.amount();
				else if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) additive += modifier.amount();
			}
			multiplier *= additive;
			// Example: value 20, target 30 and one ADD_MULTIPLIED_BASE of 0.25 give (30 − 20) /
			// 1.25 = 8. A near-zero scale, as from an ADD_MULTIPLIED_TOTAL of −1, skips the
			// modifier, because the division would blow up.
			if (Math.abs(multiplier) > 1.0E-9) instance.addOrUpdateTransientModifier(new AttributeModifier(ID, (value - instance.getValue()) / multiplier, AttributeModifier.Operation.ADD_VALUE));
		});
	}
}
