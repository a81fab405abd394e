/*
 * Drives two swords. Right-clicking the Slayer, or shift-right-clicking the Dweller, opens a
 * 20-tick guard window kept in the player's persistent data along with the hand used and the blade
 * kind. Shift-right-clicking the Slayer instead toggles a model variant and a +2 interaction range
 * modifier. Each player tick, while a window is open, the first nearby hostile projectile touching
 * the guard is redirected by the Slayer, or, if it is one of this mod's entity types, absorbed as
 * stored damage on the Dweller stack. release spends that stored damage as a beam, and
 * swapGrimoireReserve carries it between stacks through player data.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.barrier.BarrierProtection;
import net.ixnetix.entity.TrapSpellEntity;
import net.ixnetix.init.IxnetixModItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverLichtSwords {
	/**
	 * GUARD stores the game time at which the window closes; the _offhand and _dweller suffixed
	 * keys store the hand and blade kind. ENERGY is the stored-damage key in the stack's custom
	 * data.
	 */
	private static final String GUARD = "ixnetix_licht_guard_until", ENERGY = "licht_stored_damage";
	/**
	 * Fixed id so the reach modifier can be found again and stripped.
	 */
	private static final ResourceLocation REACH = ResourceLocation.fromNamespaceAndPath("ixnetix", "licht_slayer_reach");

	@SubscribeEvent public static void use(PlayerInteractEvent.RightClickItem event) {
		ItemStack stack = event.getItemStack();
		boolean slayer = stack.is(IxnetixModItems.DEMON_SLAYER_LICHT.get());
		if (!slayer && !stack.is(IxnetixModItems.DEMON_DWELLER_LICHT.get())) return;
		// A Dweller used without sneaking falls through to normal item use.
		if (!slayer && !event.getEntity().isShiftKeyDown()) return;
		// Cancelled on both sides so vanilla use never runs; only the server continues below.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (!(event.getEntity() instanceof ServerPlayer player) || player.getCooldowns().isOnCooldown(stack.getItem())) return;

		if (slayer && player.isShiftKeyDown()) {
			// The presence of custom model data is the toggle state: with it, both model and reach
			// modifier are removed, and without it, model 1 and +2 main-hand reach are added.
			if (stack.has(DataComponents.CUSTOM_MODEL_DATA)) {
				stack.remove(DataComponents.CUSTOM_MODEL_DATA);
				ItemAttributeModifiers current = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
				// Filtering by id keeps every other modifier on the stack.
				stack.set(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(current.modifiers().stream()
					.filter(entry -> !entry.modifier().id().equals(REACH)).toList(), current.showInTooltip()));
			} else {
				stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(1));
				ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
				stack.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers.withModifierAdded(Attributes.ENTITY_INTERACTION_RANGE,
					new AttributeModifier(REACH, 2.0D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND));
			}
		} else {
			// For example, at game time 500 the window closes at 520, so ready holds through 519.
			player.getPersistentData().putLong(GUARD, player.level().getGameTime() + 20L);
			player.getPersistentData().putBoolean(GUARD + "_offhand", event.getHand() == InteractionHand.OFF_HAND);
			player.getPersistentData().putBoolean(GUARD + "_dweller", !slayer);
			player.displayClientMessage(Component.literal(slayer ? "Deflect" : "Absorb"), true);
		}
		// Applies to toggling and guarding alike: 30 ticks for the Slayer, 8 for the Dweller.
		player.getCooldowns().addCooldown(stack.getItem(), slayer ? 30 : 8);
	}

	/** Ends the guard, then either stops a running Dweller impact or fires the stored damage as a beam. */
	public static void release(ServerPlayer player, ItemStack stack) {
		// Identity comparison: a different stack object in the used hand means nothing happens.
		if (!player.isAlive() || player.getItemInHand(player.getUsedItemHand()) != stack) return;
		// Clearing the guard first makes ready false for later ticks.
		player.getPersistentData().remove(GUARD);
		if (CloverDwellerImpact.stop(player)) {
			player.getCooldowns().addCooldown(stack.getItem(), 8);
			return;
		}
		// Sneaking on release keeps the stored damage.
		if (player.isShiftKeyDown()) return;
		float damage = storedDamage(stack);
		if (damage <= 0) return;
		player.getCooldowns().addCooldown(stack.getItem(), 8);
		// The reserve is zeroed before the beam fires.
		setReserve(stack, 0);
		player.swing(player.getUsedItemHand(), true);
		CloverDwellerBeam.fire(player, damage);
	}

	static void setReserve(ItemStack stack, float amount) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			// A zero or negative amount removes the key; the older absorbed-power keys are cleared
			// either way.
			if (amount > 0) tag.putFloat(ENERGY, amount);
			else tag.remove(ENERGY);
			tag.remove("licht_absorbed_power");
			tag.remove("licht_absorbed_attribute");
		});
	}

	/** Whether the guard window for the given blade is open and the blade is still held in the guarded hand. */
	static boolean ready(ServerPlayer p, boolean dweller) {
		// Matching the saved _dweller flag keeps a Slayer window from counting as a Dweller one
		// and the reverse.
		return (!dweller || p.isShiftKeyDown())
			&& p.getPersistentData().getLong(GUARD) > p.level().getGameTime()
			&& p.getPersistentData().getBoolean(GUARD + "_dweller") == dweller
			&& !blade(p, dweller).isEmpty();
	}

	private static ItemStack blade(ServerPlayer p, boolean dweller) {
		Item item = dweller ? IxnetixModItems.DEMON_DWELLER_LICHT.get() : IxnetixModItems.DEMON_SLAYER_LICHT.get();
		// The hand comes from the saved flag, not the hand currently in use.
		ItemStack stack = p.getPersistentData().getBoolean(GUARD + "_offhand") ? p.getOffhandItem() : p.getMainHandItem();
		return stack.is(item) ? stack : ItemStack.EMPTY;
	}

	/**
	 * If the inventory already holds this blade, its stored damage is saved on the player.
	 * Otherwise the saved damage is moved onto the summoned stack and cleared from the player.
	 */
	static void swapGrimoireReserve(ServerPlayer player, ItemStack summoned) {
		String key = "ixnetix_grimoire_dweller_damage";
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack held = player.getInventory().getItem(i);
			// The first matching stack wins; its value is saved and the summoned stack is left
			// unchanged.
			if (held.is(summoned.getItem())) {
				player.getPersistentData().putFloat(key, storedDamage(held));
				return;
			}
		}
		float stored = player.getPersistentData().getFloat(key);
		if (stored > 0) CustomData.update(DataComponents.CUSTOM_DATA, summoned, tag -> tag.putFloat(ENERGY, stored));
		// The saved value is cleared whether or not it was applied.
		player.getPersistentData().remove(key);
	}

	/** Reads the stored damage; older stacks without it have their absorbed power converted at eight times its value. */
	public static float storedDamage(ItemStack stack) {
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// For example, an older stack with absorbed power 2.5 reads as 20; with neither key
		// present it reads as 0.
		float value = tag.contains(ENERGY) ? tag.getFloat(ENERGY) : 8.0F * tag.getFloat("licht_absorbed_power");
		// NaN or infinite values read as 0, and negatives are clamped to 0.
		return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
	}

	static void absorb(ServerPlayer p, String attribute, float damage) {
		if (!ready(p, true) || !Float.isFinite(damage) || damage <= 0.0F) return;
		ItemStack stack = blade(p, true);
		if (stack.isEmpty()) return;
		// The sum is taken in double and capped at Float.MAX_VALUE so it never becomes infinity.
		// For example, 12 stored plus 5 gives 17.
		float total = (float) Math.min(Float.MAX_VALUE, (double) storedDamage(stack) + damage);
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putFloat(ENERGY, total);
			tag.remove("licht_absorbed_power");
			tag.remove("licht_absorbed_attribute");
		});
		p.displayClientMessage(Component.literal("Absorbed: " + Math.round(total) + " damage stored"), true);
	}

	/**
	 * While a guard is up, the first hostile projectile touching it is redirected by the Slayer
	 * or, if it belongs to this mod, absorbed into the Dweller. The Dweller guard ends once sneaking stops.
	 */
	@SubscribeEvent public static void guard(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		// Releasing sneak closes a Dweller window.
		if (!p.isShiftKeyDown() && p.getPersistentData().getBoolean(GUARD + "_dweller")) p.getPersistentData().remove(GUARD);
		// Absorbing is checked first; with neither window open, the tick does nothing more.
		boolean absorb = ready(p, true);
		if (!absorb && !ready(p, false)) return;
		Vec3 face = p.getEyePosition().add(p.getLookAngle());
		p.serverLevel().sendParticles(ParticleTypes.END_ROD, face.x, face.y, face.z, 1, .2, .2, .2, 0);

		// Candidates are projectile entities within 5 blocks, excluding the player.
		for (Entity spell : p.level().getEntities(p, p.getBoundingBox().inflate(5),
				CloverProjectileInteractions::projectile)) {
			UUID owner = CloverProjectileInteractions.owner(spell);
			if (owner == null || CloverProjectileInteractions.friendly(p, owner)) continue;

			Vec3 from = TrapSpellEntity.isReflectableSpell(spell) ? TrapSpellEntity.reflectableSpellHead(spell) : spell.position();
			Vec3 direction = CloverProjectileInteractions.direction(spell);
			// The tested segment runs along the projectile's heading for its speed, or at least
			// one block.
			if (!CloverDemonSlayerDeflectHandler.touchesGuard(from, from.add(direction.scale(Math.max(1, spell.getDeltaMovement().length()))), p)) continue;

			// The Slayer handles only the first touching projectile per tick, and its window
			// closes only if the redirect succeeded.
			if (!absorb) {
				if (CloverDemonSlayerDeflectHandler.redirectAt(p, spell, face, p.getLookAngle(), owner))
					p.getPersistentData().remove(GUARD);
				return;
			}

			// Projectiles of other namespaces are skipped and the scan continues.
			if (BuiltInRegistries.ENTITY_TYPE.getKey(spell.getType()).getNamespace().equals("ixnetix")) {
				Entity source = p.serverLevel().getEntity(owner);
				// The attribute comes from a living caster, or "light" when the owner isn't loaded
				// or isn't living.
				absorb(p, source instanceof LivingEntity caster ? CloverSlashAdaptation.attribute(caster) : "light", BarrierProtection.impactDamage(spell));
				spell.discard();
				return;
			}
		}
	}
}
