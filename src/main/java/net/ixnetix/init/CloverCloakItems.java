/*
 * Registers a cloak armor material, a you-be-gone cloak and eight squad cloaks, and lists them in
 * the creative tabs. It also hands a player the cloak that matches a squad id. Each cloak
 * registered through cloak() is recorded in ALL, which the armor tab handler walks. awardForSquad
 * keeps a flag in the player's persistent data, so each cloak is handed over at most once.
 */
package net.ixnetix.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixnetix.item.SquadCloakItem;
import net.ixnetix.item.YouBeGoneCloakItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD)
public final class CloverCloakItems {
	public static final DeferredRegister<ArmorMaterial> MATERIALS =
			DeferredRegister.create(Registries.ARMOR_MATERIAL, "ixnetix");
	/**
	 * The material gives zero defense for every armor type and zero enchantability, toughness and
	 * knockback resistance. Its repair ingredient comes from calling Ingredient.of with no items.
	 * It uses a single texture layer, ixnetix:squad_cloak.
	 */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL = MATERIALS.register("squad_cloak", () ->
			new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, 0, ArmorItem.Type.CHESTPLATE, 0,
					ArmorItem.Type.LEGGINGS, 0, ArmorItem.Type.BOOTS, 0, ArmorItem.Type.BODY, 0), 0,
					SoundEvents.ARMOR_EQUIP_LEATHER, Ingredient::of,
					List.of(new ArmorMaterial.Layer(ResourceLocation.parse("ixnetix:squad_cloak"))), 0, 0));

	public static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("ixnetix");
	public static final DeferredItem<YouBeGoneCloakItem> YOU_BE_GONE =
			ITEMS.register("you_be_gone_cloak", YouBeGoneCloakItem::new);

	/**
	 * This list must be declared above the cloak fields. Static initializers run in textual order,
	 * so cloak() would otherwise call add on a null list.
	 */
	public static final List<DeferredItem<SquadCloakItem>> ALL = new ArrayList<>();

	public static final DeferredItem<SquadCloakItem> BLACK_BULLS =
			cloak("black_bulls", "blackbullscloak");
	public static final DeferredItem<SquadCloakItem> GOLDEN_DAWN =
			cloak("golden_dawn", "goldendawncloak");
	public static final DeferredItem<SquadCloakItem> SILVER_EAGLES =
			cloak("silver_eagles", "silvereaglecloak");
	public static final DeferredItem<SquadCloakItem> CRIMSON_LIONS =
			cloak("crimson_lions", "cimsonlionscloak");
	public static final DeferredItem<SquadCloakItem> BLUE_ROSE =
			cloak("blue_rose", "bluerosecloak");
	public static final DeferredItem<SquadCloakItem> GREEN_MANTIS =
			cloak("green_mantis", "greenmantiscloak");
	public static final DeferredItem<SquadCloakItem> CORAL_PEACOCKS =
			cloak("coral_peacocks", "coralpeacockcloak");
	public static final DeferredItem<SquadCloakItem> AQUA_DEER =
			cloak("aqua_deer", "aquadeercloak");

	/**
	 * Registers the id with a "_cloak" suffix, so "black_bulls" becomes "black_bulls_cloak", and
	 * passes the texture name to the item. It then appends the holder to ALL, so the armor tab
	 * lists cloaks in field declaration order.
	 */
	private static DeferredItem<SquadCloakItem> cloak(String id, String texture) {
		DeferredItem<SquadCloakItem> item =
				ITEMS.register(id + "_cloak", () -> new SquadCloakItem(texture));
		ALL.add(item);
		return item;
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ARMOR.getKey())) {
			for (DeferredItem<SquadCloakItem> item : ALL) event.accept(item.get());
		}
		if (event.getTabKey().equals(IxnetixModTabs.BLOCK_CLOVER_ITEMS.getKey())) {
			event.accept(YOU_BE_GONE.get());
		}
	}

	public static void awardForSquad(ServerPlayer player, String squadId) {
		// Only these eight ids map to a cloak. "canonical:7" and any other string, including an
		// empty one, yield null and award nothing.
		DeferredItem<SquadCloakItem> item = switch (squadId) {
			case "canonical:0" -> GOLDEN_DAWN;
			case "canonical:1" -> SILVER_EAGLES;
			case "canonical:2" -> BLACK_BULLS;
			case "canonical:3" -> BLUE_ROSE;
			case "canonical:4" -> CRIMSON_LIONS;
			case "canonical:5" -> GREEN_MANTIS;
			case "canonical:6" -> CORAL_PEACOCKS;
			case "canonical:8" -> AQUA_DEER;
			default -> null;
		};
		if (item == null) return;
		// One flag per cloak, for example "ixnetix_cloak_awarded_golden_dawn_cloak", so each
		// player gets each cloak at most once.
		String key = "ixnetix_cloak_awarded_" + item.getId().getPath();
		// The flag is checked before a stack is built, so a repeat call for the same cloak has no
		// effect at all.
		if (player.getPersistentData().getBoolean(key)) return;
		ItemStack stack = new ItemStack(item.get());
		// If the inventory cannot take the stack, it is dropped at the player. The flag below is
		// set on both paths, so a dropped cloak still counts as awarded.
		if (!player.getInventory().add(stack)) player.drop(stack, false);
		player.getPersistentData().putBoolean(key, true);
	}

	private CloverCloakItems() {}
}
