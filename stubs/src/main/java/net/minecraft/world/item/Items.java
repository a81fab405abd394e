// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.state.BlockState;

/** The vanilla items the mod names or looks up by id, registered in BuiltInRegistries.ITEM. */
public final class Items {
    // Equip sounds are not played by the stand-in; both materials share one.
    private static final Holder<ArmorMaterial> IRON_MATERIAL = material("iron", 2, 6, 5, 2, 9, 0.0F);
    private static final Holder<ArmorMaterial> DIAMOND_MATERIAL = material("diamond", 3, 8, 6, 3, 10, 2.0F);

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()));
    public static final Item OAK_LEAVES = tag(register("oak_leaves", new Item(new Item.Properties())), ItemTags.LEAVES);
    public static final Item OBSIDIAN = register("obsidian", new Item(new Item.Properties()));
    public static final Item WHITE_WOOL = tag(register("white_wool", new Item(new Item.Properties())), ItemTags.WOOL);
    public static final Item YELLOW_WOOL = tag(register("yellow_wool", new Item(new Item.Properties())), ItemTags.WOOL);
    public static final Item LIME_WOOL = tag(register("lime_wool", new Item(new Item.Properties())), ItemTags.WOOL);
    public static final Item BLUE_WOOL = tag(register("blue_wool", new Item(new Item.Properties())), ItemTags.WOOL);
    public static final Item PURPLE_WOOL = tag(register("purple_wool", new Item(new Item.Properties())), ItemTags.WOOL);
    public static final Item MAGENTA_WOOL = tag(register("magenta_wool", new Item(new Item.Properties())), ItemTags.WOOL);
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item ANVIL = register("anvil", new Item(new Item.Properties()));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item CHAIN = register("chain", new Item(new Item.Properties()));
    public static final Item GLASS = register("glass", new Item(new Item.Properties()));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item TERRACOTTA = register("terracotta", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties().fireResistant()));
    public static final Item IRON_SWORD = tag(register("iron_sword", sword(Tiers.IRON)), ItemTags.SWORDS);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", pickaxe(Tiers.IRON));
    public static final Item DIAMOND_SWORD = tag(register("diamond_sword", sword(Tiers.DIAMOND)), ItemTags.SWORDS);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", pickaxe(Tiers.DIAMOND));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", armor(IRON_MATERIAL, ArmorItem.Type.CHESTPLATE, 15));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", armor(DIAMOND_MATERIAL, ArmorItem.Type.HELMET, 33));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", armor(DIAMOND_MATERIAL, ArmorItem.Type.CHESTPLATE, 33));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", armor(DIAMOND_MATERIAL, ArmorItem.Type.LEGGINGS, 33));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", armor(DIAMOND_MATERIAL, ArmorItem.Type.BOOTS, 33));
    public static final Item BOW = register("bow", new ProjectileWeaponItem(new Item.Properties().durability(384)) {
    });
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    /**
     * A plain Item in this stub, unlike Minecraft's shield, which has its own item class and
     * blocks while in use.
     */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    /**
     * A plain Item here that does nothing when used, unlike Minecraft's snowball, which is thrown.
     */
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    /**
     * None of the foods in this stub carry a food component, so unlike in Minecraft they cannot be
     * eaten.
     */
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties()));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE)));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new EnderpearlItem(new Item.Properties().stacksTo(16)));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item ECHO_SHARD = register("echo_shard", new Item(new Item.Properties()));
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item ENDERMAN_SPAWN_EGG = register("enderman_spawn_egg", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    private static Item tag(Item item, TagKey<Item> tag) {
        BuiltInRegistries.ITEM.addToTag(tag, item);
        return item;
    }

    private static Item sword(Tiers tier) {
        return new SwordItem(tier, new Item.Properties().attributes(SwordItem.createAttributes(tier, 3, -2.4F)));
    }

    /** A pickaxe is the right tool for the blocks in minecraft:mineable/pickaxe, less those its tier is too weak for. */
    private static Item pickaxe(Tiers tier) {
        // Unlike Minecraft's pickaxe, this one has no attack damage or attack speed modifiers and
        // no mining speed; only the correct-tool check is kept.
        return new TieredItem(tier, new Item.Properties()) {
            @Override
            public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
                return state.is(BlockTags.MINEABLE_WITH_PICKAXE) && !state.is(tier.getIncorrectBlocksForDrops());
            }
        };
    }

    private static Item armor(Holder<ArmorMaterial> material, ArmorItem.Type type, int durabilityFactor) {
        int base = switch (type) {
            case HELMET -> 11;
            case CHESTPLATE -> 16;
            case LEGGINGS -> 15;
            case BOOTS -> 13;
            case BODY -> 16;
        };
        return new ArmorItem(material, type, new Item.Properties().durability(base * durabilityFactor));
    }

    /**
     * The body slot reuses the chestplate defense, so in this stub iron body armor gives 6 and
     * diamond gives 8, where Minecraft gives 5 and 11.
     */
    private static Holder<ArmorMaterial> material(String name, int boots, int chest, int legs, int helmet, int enchantment, float toughness) {
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs, ArmorItem.Type.CHESTPLATE, chest,
                ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, chest), enchantment, SoundEvents.ARMOR_EQUIP_LEATHER, Ingredient::of,
                List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name))), toughness, 0.0F));
    }
}
