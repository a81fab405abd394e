// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.screens.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The advancements screen: one tab per root advancement, each holding the advancements under it. */
public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;
    private final Map<AdvancementHolder, AdvancementTab> tabs = new LinkedHashMap<>();
    private AdvancementTab selectedTab;

    public AdvancementsScreen(ClientAdvancements advancements) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
    }

    @Override
    protected void init() {
        tabs.clear();
        selectedTab = null;
        for (AdvancementNode node : advancements.getTree().nodes()) if (node.parent() == null) onAddAdvancementRoot(node);
        for (AdvancementNode node : advancements.getTree().nodes()) if (node.parent() != null) onAddAdvancementTask(node);
    }

    public void onAddAdvancementRoot(AdvancementNode root) {
        root.advancement().display().ifPresent(display -> {
            AdvancementTab tab = new AdvancementTab(minecraft, this, AdvancementTabType.ABOVE, tabs.size(), 0, root, display);
            tabs.put(root.holder(), tab);
            if (selectedTab == null) selectedTab = tab;
        });
    }

    /** The window: the selected tab's tree, then the tabs and their widgets. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    public void onAddAdvancementTask(AdvancementNode node) {
        AdvancementTab tab = tabs.get(node.root().holder());
        if (tab != null) tab.addAdvancement(node);
    }
}
