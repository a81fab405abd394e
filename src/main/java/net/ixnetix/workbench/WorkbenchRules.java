/*
 * Holds the workbench's crafting rules: the list of craftable tools, a fixed ingredient list per
 * tool, an investment value per input item, and the odds shown for the six input slots.
 * odds(Container) sums crystals and item values over slots 0 to 5 and turns the total into rarity
 * weights. odds(Container,int) adds whether the chosen tool's recipe is covered. Tools are
 * addressed everywhere by their position in TOOLS, so recipe, odds and result must keep the same
 * order.
 */
package net.ixnetix.workbench;

import java.util.List;
import java.util.Locale;

import net.ixnetix.booth.EiliaBoothData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class WorkbenchRules {
    public record Tool(String id, String name) {}
    /**
     * The list position is the tool index used by recipe and result, so reordering entries changes
     * which recipe and item each index gives.
     */
    public static final List<Tool> TOOLS = List.of(new Tool("bracelet","Bracelet"),new Tool("ring","Ring"),new Tool("necklace","Necklace"),new Tool("earrings","Earrings"),new Tool("wand","Wand"),new Tool("broom_item","Broom"),new Tool("barrier_generator","Barrier"),new Tool("dungeon_atlas","Atlas"),new Tool("eilias_booth","Eilia's Booth"),new Tool("security_golem","Security Golem"),new Tool("you_be_gone_cloak","You-Be-Gone Cloak"));
    public static final String[] RARITIES={"Common","Uncommon","Rare","Epic","Legendary","Mythic"};

    /**
     * Gives the registry key as a "namespace:path" string, which every match below compares
     * against.
     */
    public static String id(ItemStack s){return BuiltInRegistries.ITEM.getKey(s.getItem()).toString();}
    public static boolean crystal(ItemStack s){return id(s).equals("ixnetix:blue_crystal_shard")||id(s).equals("ixnetix:red_crystal_shard");}
    /**
     * Both crystal shards count 8 each. Unlisted items are worth 0, so they add nothing to
     * investment but are still accepted when a recipe uses them.
     */
    public static double value(ItemStack s){if(crystal(s))return 8;return switch(id(s)){case"minecraft:iron_ingot","minecraft:copper_ingot","minecraft:lapis_lazuli","minecraft:redstone"->1;case"minecraft:gold_ingot","minecraft:amethyst_shard"->3;case"minecraft:diamond","minecraft:emerald"->8;case"minecraft:netherite_ingot"->32;default->0;};}
    /**
     * The ids "wool", "leaves" and "crystal" stand for groups: the two tags or either shard. Any
     * other id matches that path in the minecraft or ixnetix namespace, so "chain" matches either
     * "minecraft:chain" or "ixnetix:chain". available sums stack counts over slots 0 to 5 only.
     */
    public record Ingredient(String id,int count){public boolean matches(ItemStack s){return id.equals("wool")?s.is(ItemTags.WOOL):id.equals("leaves")?s.is(ItemTags.LEAVES):id.equals("crystal")?crystal(s):WorkbenchRules.id(s).equals("minecraft:"+id)||WorkbenchRules.id(s).equals("ixnetix:"+id);}public ItemStack icon(){String key=id.equals("wool")?"minecraft:white_wool":id.equals("leaves")?"minecraft:oak_leaves":id.equals("crystal")?"ixnetix:blue_crystal_shard":(id.endsWith("crystal_shard")?"ixnetix:":"minecraft:")+id;return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(key)));}public int available(Container input){int n=0;for(int i=0;i<6;i++)if(matches(input.getItem(i)))n+=input.getItem(i).getCount();return n;}public String name(){return id.equals("wool")?"Any wool":id.equals("leaves")?"Any leaves":id.equals("crystal")?"Magic Crystals (blue or red)":icon().getHoverName().getString();}}
    private static Ingredient ingredient(String id,int count){return new Ingredient(id,count);}
    /**
     * An index outside 0 to 10 yields an empty list.
     */
    public static List<Ingredient> recipe(int tool){return switch(tool){case 0->List.of(ingredient("copper_ingot",4),ingredient("gold_ingot",2),ingredient("crystal",2));case 1->List.of(ingredient("gold_ingot",2),ingredient("crystal",1));case 2->List.of(ingredient("chain",2),ingredient("gold_ingot",2),ingredient("crystal",3));case 3->List.of(ingredient("gold_ingot",2),ingredient("amethyst_shard",2),ingredient("crystal",2));case 4->List.of(ingredient("stick",2),ingredient("gold_ingot",2),ingredient("crystal",3));case 5->List.of(ingredient("stick",3),ingredient("wheat",6),ingredient("string",2),ingredient("crystal",2));case 6->List.of(ingredient("copper_ingot",8),ingredient("iron_ingot",4),ingredient("obsidian",4),ingredient("blue_crystal_shard",12),ingredient("red_crystal_shard",4));case 7->List.of(ingredient("compass",1),ingredient("book",1),ingredient("amethyst_shard",4),ingredient("crystal",8));case 8->List.of(ingredient("iron_ingot",4),ingredient("gold_ingot",6),ingredient("glass",4),ingredient("ghast_tear",1),ingredient("crystal",8));case 9->List.of(ingredient("leaves",1),ingredient("terracotta",3),ingredient("crystal",1));case 10->List.of(ingredient("wool",8),ingredient("string",4),ingredient("crystal",8));default->List.of();};}
    /**
     * An item is accepted if it has investment value or fits any ingredient of any tool.
     */
    public static boolean accepts(ItemStack stack){if(value(stack)>0)return true;for(int t=0;t<TOOLS.size();t++)for(Ingredient ingredient:recipe(t))if(ingredient.matches(stack))return true;return false;}
    /**
     * ready needs an in-range index and, for every ingredient, a slot total of at least its count.
     * Each ingredient is counted on its own.
     */
    public static Odds odds(Container input,int tool){Odds base=odds(input);boolean ready=tool>=0&&tool<TOOLS.size()&&recipe(tool).stream().allMatch(i->i.available(input)>=i.count());return new Odds(ready,base.crystals(),base.success(),base.rarity());}
    /**
     * rarity holds six weights in RARITIES order. Both endpoint tables in rarityOdds sum to 1, so
     * the blend does too.
     */
    public record Odds(boolean ready,int crystals,double success,double[] rarity){}
    /**
     * Here ready just means at least one crystal is present, and success is fixed at 1. Quality is
     * investment/(investment+128): sixteen diamonds give 128/256 = 0.5, which moves the Common
     * weight to .48 + (.03 − .48) × 0.5 = .255.
     */
    public static Odds odds(Container input){int crystals=0;double investment=0;for(int i=0;i<6;i++){ItemStack s=input.getItem(i);if(crystal(s))crystals+=s.getCount();investment+=value(s)*s.getCount();}return new Odds(crystals>0,crystals,1,rarityOdds(investment/(investment+128)));}
    // Shifts the basic rarity odds toward the premium ones as quality goes from 0 to 1.
    static double[] rarityOdds(double quality){double[] basic={.48,.28,.15,.065,.02,.005},premium={.03,.09,.23,.39,.2,.06};for(int i=0;i<basic.length;i++)basic[i]+=(premium[i]-basic[i])*quality;return basic;}
    /**
     * Only the first four tools have a rarity prefix in their item id, so rarity must be 0 to 5
     * for them. For example, tool 1 at rarity 2 gives "ixnetix:rare_ring". The booth starts at
     * the low end of its rarity's range.
     */
    public static ItemStack result(int tool,int rarity){String name=TOOLS.get(tool).id();if(tool<4)name=RARITIES[rarity].toLowerCase(java.util.Locale.ROOT)+"_"+name;ItemStack stack=new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("ixnetix",name)));if(tool==8)EiliaBoothData.set(stack,rarity,EiliaBoothData.range(rarity)[0]);return stack;}
}
