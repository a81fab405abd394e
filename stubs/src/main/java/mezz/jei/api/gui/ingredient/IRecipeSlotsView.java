// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package mezz.jei.api.gui.ingredient;

/** The laid-out slots of one recipe, as the category draws them. */
public interface IRecipeSlotsView {
}
