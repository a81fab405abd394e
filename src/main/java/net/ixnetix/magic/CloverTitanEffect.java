/*
 * Registers a beneficial effect that makes its holder large, slow and hard-hitting by attaching
 * seven attribute modifiers under one id. The game adds these modifiers while the effect is active
 * and removes them when it ends. effect() returns the registry holder and throws if called before
 * registration.
 */
package net.ixnetix.magic;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverTitanEffect extends MobEffect {
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ixnetix", "heavy_armored_titan");

	private CloverTitanEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xA9DCE8);
		// ADD_MULTIPLIED_TOTAL multiplies by 1 plus the amount, so scale becomes three times its
		// value, for example 1 to 3.
		addAttributeModifier(Attributes.SCALE, ID, 2.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		// The next five modifiers are flat additions on top of whatever value the attribute
		// already has.
		addAttributeModifier(Attributes.ATTACK_DAMAGE, ID, 12.0D, AttributeModifier.Operation.ADD_VALUE);
		addAttributeModifier(Attributes.ATTACK_KNOCKBACK, ID, 1.5D, AttributeModifier.Operation.ADD_VALUE);
		addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, ID, 0.8D, AttributeModifier.Operation.ADD_VALUE);
		addAttributeModifier(Attributes.ENTITY_INTERACTION_RANGE, ID, 1.5D, AttributeModifier.Operation.ADD_VALUE);
		addAttributeModifier(Attributes.STEP_HEIGHT, ID, 0.6D, AttributeModifier.Operation.ADD_VALUE);
		// The same operation with -0.25 keeps 75% of speed, so 0.1 becomes 0.075.
		addAttributeModifier(Attributes.MOVEMENT_SPEED, ID, -0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.MOB_EFFECT, helper -> helper.register(ID, new CloverTitanEffect()));
	}

	public static Holder<MobEffect> effect() {
		return BuiltInRegistries.MOB_EFFECT.getHolder(ID).orElseThrow();
	}
}
