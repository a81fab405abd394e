/*
 * Adds a JEI category that shows each workbench tool as its own recipe page. registerRecipes makes
 * one Recipe for each index into WorkbenchRules.TOOLS. For that index, setRecipe lays the
 * ingredients out in a grid three slots wide and fills one output slot that cycles through the
 * result versions; draw then writes the tool name and fixed hint text. The workbench block is
 * registered as the catalyst, and a click area on the workbench screen opens the category.
 */
package net.ixnetix.integration.jei;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.ixnetix.client.WorkbenchScreen;
import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.item.CloverMarketItemData;
import net.ixnetix.workbench.WorkbenchRules;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class CloverWorkbenchJei implements IModPlugin {
    /**
     * The recipe class is the record below, which holds only a tool index, so every lookup goes
     * back to WorkbenchRules.
     */
    public static final RecipeType<Recipe> TYPE = RecipeType.create("ixnetix", "magic_tool_workbench", Recipe.class);

    @Override public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ixnetix", "workbench");
    }

    @Override public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new Category(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override public void registerRecipes(IRecipeRegistration registration) {
        // With five tools this yields Recipe(0) through Recipe(4); an empty TOOLS list yields no
        // pages.
        registration.addRecipes(TYPE, IntStream.range(0, WorkbenchRules.TOOLS.size()).mapToObj(Recipe::new).toList());
    }

    @Override public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(IxnetixModBlocks.MAGIC_TOOL_WORKBENCH.get(), TYPE);
    }

    @Override public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // The click area is at x 246, y 4, is 70 by 24 pixels, and is measured from the screen's
        // own origin.
        registration.addRecipeClickArea(WorkbenchScreen.class, 246, 4, 70, 24, TYPE);
    }

    public record Recipe(int tool) {
    }

    static final class Category implements IRecipeCategory<Recipe> {
        private final IDrawable background;
        private final IDrawable icon;

        Category(IGuiHelper guiHelper) {
            // A blank 194 by 128 drawable gives the page its size; everything visible comes from
            // slots and from draw.
            this.background = guiHelper.createBlankDrawable(194, 128);
            this.icon = guiHelper.createDrawableItemStack(new ItemStack(IxnetixModBlocks.MAGIC_TOOL_WORKBENCH.get()));
        }

        @Override public RecipeType<Recipe> getRecipeType() {
            return TYPE;
        }

        @Override public Component getTitle() {
            return Component.literal("Magic Tool Workbench");
        }

        @Override public IDrawable getBackground() {
            return background;
        }

        @Override public IDrawable getIcon() {
            return icon;
        }

        @Override public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focus) {
            List<WorkbenchRules.Ingredient> ingredients = WorkbenchRules.recipe(recipe.tool());

            for (int i = 0; i < ingredients.size(); i++) {
                WorkbenchRules.Ingredient ingredient = ingredients.get(i);
                var stacks = new ArrayList<ItemStack>();

                // The ingredient's icon shows the required count, so a stack of 3 means three are
                // needed.
                ItemStack first = ingredient.icon();
                first.setCount(ingredient.count());
                stacks.add(first);

                // A crystal ingredient also cycles a red crystal shard at the same count, since
                // either color is accepted.
                if (ingredient.id().equals("crystal")) {
                    stacks.add(new ItemStack(
                            BuiltInRegistries.ITEM.get(ResourceLocation.parse("ixnetix:red_crystal_shard")),
                            ingredient.count()));
                }

                // For leaves, the icon is replaced by every item in the leaves tag; if the tag is
                // absent, the slot is left empty.
                if (ingredient.id().equals("leaves")) {
                    stacks.clear();
                    BuiltInRegistries.ITEM.getTag(ItemTags.LEAVES)
                            .ifPresent(tag -> tag.forEach(item -> stacks.add(new ItemStack(item, ingredient.count()))));
                }

                // Slots sit three per row on a 21 pixel grid; for example i = 4 gives column 1,
                // row 1, so x = 5 + 21 = 26 and y = 23 + 21 = 44.
                builder.addSlot(RecipeIngredientRole.INPUT, 5 + (i % 3) * 21, 23 + (i / 3) * 21)
                        .setStandardSlotBackground()
                        .addItemStacks(stacks);
            }

            var results = new ArrayList<ItemStack>();
            // Tool indices below 6 show six results for rarities 0 to 5; index 6 and above show
            // only the rarity 0 result.
            for (int rarity = 0; rarity < (recipe.tool() < 6 ? 6 : 1); rarity++) {
                ItemStack result = WorkbenchRules.result(recipe.tool(), rarity);
                if (recipe.tool() == 4 || recipe.tool() == 5) {
                    // Tools 4 and 5 get their extra data rolled with a fixed seed of 42 plus the
                    // rarity, so rarity 3 always uses seed 45 and the page looks the same each
                    // time it is built.
                    CloverMarketItemData.roll(result, rarity, new Random(42 + rarity));
                }
                results.add(result);
            }

            builder.addSlot(RecipeIngredientRole.OUTPUT, 139, 33)
                    .setOutputSlotBackground()
                    .addItemStacks(results);
        }

        @Override public void draw(Recipe recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
            Font font = Minecraft.getInstance().font;
            // The tool's display name is taken from the same index, drawn at the top left in dark
            // grey without a shadow.
            graphics.drawString(font, WorkbenchRules.TOOLS.get(recipe.tool()).name(), 3, 3, 0x303030, false);
            graphics.drawString(font, "->", 100, 37, 0x303030, false);
            graphics.drawString(font, "Required ingredients above", 3, 72, 0x303030, false);
            // Only tool 6 states that it needs both blue and red crystals; every other tool says
            // the two colors can be mixed.
            graphics.drawString(font, recipe.tool() == 6 ? "Blue + red required" : "Blue/red crystals can mix", 3, 83, 0x303030, false);
            // Tools from index 6 up, apart from tool 8, say they have one version; all others say
            // that extra materials improve rarity.
            graphics.drawString(font, recipe.tool() >= 6 && recipe.tool() != 8 ? "This tool has one version" : "Extra materials improve rarity", 3, 94, 0x303030, false);
            graphics.drawString(font, "Crafting always succeeds", 3, 105, 0x303030, false);
            graphics.drawString(font, "All deposited materials consumed", 3, 116, 0x303030, false);
        }
    }
}
