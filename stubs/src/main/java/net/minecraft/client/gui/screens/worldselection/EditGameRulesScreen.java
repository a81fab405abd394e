// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameRules;

/** The game rule editor of world creation: a list of rule entries over a copy of the rules. */
public class EditGameRulesScreen extends Screen {
    private final GameRules gameRules;
    private final Consumer<Optional<GameRules>> exitCallback;

    public EditGameRulesScreen(GameRules gameRules, Consumer<Optional<GameRules>> exitCallback) {
        super(Component.translatable("editGamerule.title"));
        this.gameRules = gameRules;
        this.exitCallback = exitCallback;
    }

    @Override
    protected void init() {
        addRenderableWidget(new RuleList(gameRules));
    }

    @Override
    public void onClose() {
        exitCallback.accept(Optional.empty());
    }

    public abstract static class RuleEntry extends ContainerObjectSelectionList.Entry<RuleEntry> {
        private final List<FormattedCharSequence> tooltip;

        public RuleEntry(List<FormattedCharSequence> tooltip) { this.tooltip = tooltip; }
    }

    /** A heading row between groups of rules. */
    public class CategoryRuleEntry extends RuleEntry {
        final Component label;

        public CategoryRuleEntry(Component label) {
            super(null);
            this.label = label;
        }
    }

    public class RuleList extends ContainerObjectSelectionList<RuleEntry> {
        public RuleList(GameRules gameRules) {
            super(Minecraft.getInstance(), EditGameRulesScreen.this.width, EditGameRulesScreen.this.height - 75, 43, 24);
        }
    }
}
