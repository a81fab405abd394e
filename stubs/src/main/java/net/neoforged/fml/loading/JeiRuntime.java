// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * The host's side of the recipe viewer plug-in API: it hands the registration objects to each
 * plug-in and keeps what they register (categories, recipes, catalysts, click areas).
 */
public final class JeiRuntime implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration, IGuiHandlerRegistration, IJeiHelpers, IGuiHelper {
    public record RecipeClickArea(Class<?> screenClass, int x, int y, int width, int height, List<RecipeType<?>> types) {
    }

    public record LaidOutSlot(RecipeIngredientRole role, int x, int y, List<ItemStack> stacks, String background) {
    }

    private final Map<ResourceLocation, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final List<RecipeClickArea> clickAreas = new ArrayList<>();

    @Override public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> category : recipeCategories) {
            ResourceLocation uid = category.getRecipeType().uid();
            if (categories.putIfAbsent(uid, category) != null) throw new IllegalArgumentException("Duplicate recipe category " + uid);
        }
    }

    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }

    @Override public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType.uid(), k -> new ArrayList<>()).addAll(list);
    }

    @Override public void addRecipeCatalyst(ItemLike ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) catalysts.computeIfAbsent(type.uid(), k -> new ArrayList<>()).add(new ItemStack(ingredient));
    }

    @Override public <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> containerScreenClass, int xPos, int yPos, int width, int height, RecipeType<?>... recipeTypes) {
        clickAreas.add(new RecipeClickArea(containerScreenClass, xPos, yPos, width, height, List.of(recipeTypes)));
    }

    @Override public IDrawable createBlankDrawable(int width, int height) { return drawable(width, height); }

    @Override public IDrawable createDrawableItemStack(ItemStack stack) { return drawable(16, 16); }

    /**
     * Each drawable only reports its size and its draw paints nothing. The viewer's own drawables
     * render the blank area or, for createDrawableItemStack, the item stack itself.
     */
    private static IDrawable drawable(int width, int height) {
        return new IDrawable() {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {}
        };
    }

    public Map<ResourceLocation, IRecipeCategory<?>> categories() { return categories; }
    public List<Object> recipes(RecipeType<?> type) { return recipes.getOrDefault(type.uid(), List.of()); }
    public List<ItemStack> catalysts(RecipeType<?> type) { return catalysts.getOrDefault(type.uid(), List.of()); }
    public List<RecipeClickArea> clickAreas() { return clickAreas; }

    /** Lays out one recipe as its category does when the viewer shows it. */
    @SuppressWarnings("unchecked")
    public <T> List<LaidOutSlot> layout(RecipeType<T> type, T recipe) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.get(type.uid());
        if (category == null) throw new IllegalArgumentException("No recipe category for " + type.uid());
        List<LaidOutSlot> slots = new ArrayList<>();
        IRecipeLayoutBuilder builder = (role, x, y) -> {
            List<ItemStack> stacks = new ArrayList<>();
            slots.add(new LaidOutSlot(role, x, y, stacks, ""));
            int index = slots.size() - 1;
            return new IRecipeSlotBuilder() {
                @Override public IRecipeSlotBuilder addItemStacks(List<ItemStack> list) { stacks.addAll(list); return this; }
                @Override public IRecipeSlotBuilder setStandardSlotBackground() { return background("standard"); }
                @Override public IRecipeSlotBuilder setOutputSlotBackground() { return background("output"); }

                private IRecipeSlotBuilder background(String kind) {
                    slots.set(index, new LaidOutSlot(role, x, y, stacks, kind));
                    return this;
                }
            };
        };
        // The recipe is always laid out with an empty focus group, whereas the viewer passes the
        // focus the player looked up.
        category.setRecipe(builder, recipe, IFocusGroup.EMPTY);
        return slots;
    }
}
