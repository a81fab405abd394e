package net.ixnetix.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.ixnetix.client.WorkbenchScreen;
import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.integration.jei.CloverWorkbenchJei;
import net.ixnetix.workbench.WorkbenchRules;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.neoforged.fml.loading.Console;
import net.neoforged.fml.loading.JeiRuntime;
import org.junit.jupiter.api.Test;

/** The recipe viewer plug-in as the loader finds it: its category, one recipe per workbench tool, the workbench as catalyst. */
class CloverWorkbenchJeiTest {
	@Test
	void theWorkbenchCategoryShowsEveryToolWithItsIngredients() {
		try (Console console = Console.start()) {
			JeiRuntime jei = console.loader().jei();
			assertTrue(jei.categories().containsKey(CloverWorkbenchJei.TYPE.uid()));
			assertTrue(jei.catalysts(CloverWorkbenchJei.TYPE).get(0).is(IxnetixModBlocks.MAGIC_TOOL_WORKBENCH.get().asItem()));
			assertEquals(WorkbenchScreen.class, jei.clickAreas().get(0).screenClass());

			List<Object> recipes = jei.recipes(CloverWorkbenchJei.TYPE);
			assertEquals(WorkbenchRules.TOOLS.size(), recipes.size());
			for (Object recipe : recipes) {
				CloverWorkbenchJei.Recipe tool = (CloverWorkbenchJei.Recipe) recipe;
				List<JeiRuntime.LaidOutSlot> slots = jei.layout(CloverWorkbenchJei.TYPE, tool);
				List<JeiRuntime.LaidOutSlot> inputs = slots.stream().filter(s -> s.role() == RecipeIngredientRole.INPUT).toList();
				assertEquals(WorkbenchRules.recipe(tool.tool()).size(), inputs.size());
				// Every ingredient shows a real item with the count the workbench takes.
				for (int i = 0; i < inputs.size(); i++) {
					assertFalse(inputs.get(i).stacks().isEmpty() || inputs.get(i).stacks().get(0).isEmpty(), tool + " ingredient " + i);
					assertEquals(WorkbenchRules.recipe(tool.tool()).get(i).count(), inputs.get(i).stacks().get(0).getCount());
				}
				JeiRuntime.LaidOutSlot output = slots.get(slots.size() - 1);
				assertEquals(RecipeIngredientRole.OUTPUT, output.role());
				// The jewellery, wand and broom cycle all six rarities; the other tools have one version.
				assertEquals(tool.tool() < 6 ? 6 : 1, output.stacks().size());
				assertTrue(output.stacks().get(0).is(WorkbenchRules.result(tool.tool(), 0).getItem()));
			}
		}
	}
}
