/*
 * Filters and re-lays out the magic advancement tab on the advancements screen. When the screen
 * adds nodes, magic nodes outside an unlocked branch are dropped. At the start of every render a
 * compact tab is built from the owned nodes only, laid out afresh with TreeNodePosition, and
 * swapped into the tabs map. The rebuild is skipped while the installed tab is still the last
 * compact one and the set of visible ids is unchanged, so it happens only after unlocks change or
 * a different tab has replaced it.
 */
package net.ixnetix.mixin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.ixnetix.client.CloverMagicClientState;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.TreeNodePosition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps locked magic branches out of the magic advancement tab and lays out the remaining nodes compactly. */
@Mixin(AdvancementsScreen.class)
public abstract class MagicAdvancementsLayoutMixin {
    @Shadow @Final private ClientAdvancements advancements;
    @Shadow @Final private Map<AdvancementHolder, AdvancementTab> tabs;
    @Shadow private AdvancementTab selectedTab;

    @Unique private static final ResourceLocation MAGIC_ROOT = ResourceLocation.parse("ixnetix:magic/root");
    /**
     * Ids shown in the last compact tab, compared on every render to detect unlock changes.
     */
    @Unique private Set<ResourceLocation> ixnetix$visibleMagicNodes = Set.of();
    /**
     * The tab this mixin last installed; if the map holds a different tab, the compact one must be
     * built again.
     */
    @Unique private AdvancementTab ixnetix$compactTab;

    @Inject(method = "onAddAdvancementTask", at = @At("HEAD"), cancellable = true)
    private void ixnetix$skipUnowned(AdvancementNode node, CallbackInfo ci) {
        // Nodes of other trees pass through; only magic-tree nodes outside an owned branch are
        // dropped.
        if (node.root().holder().id().equals(MAGIC_ROOT) && !ixnetix$ownsBranch(node)) ci.cancel();
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void ixnetix$compactMagic(CallbackInfo ci) {
        AdvancementNode root = this.advancements.getTree().get(MAGIC_ROOT);
        if (root == null) return;
        AdvancementTab old = this.tabs.get(root.holder());
        if (old == null) return;
        List<AdvancementNode> visible = new ArrayList<>();
        Set<ResourceLocation> ids = new HashSet<>();
        for (AdvancementNode node : this.advancements.getTree().nodes()) {
            if (!node.root().holder().id().equals(MAGIC_ROOT) || !ixnetix$ownsBranch(node)) continue;
            visible.add(node); ids.add(node.holder().id());
        }
        if (old == this.ixnetix$compactTab && ids.equals(this.ixnetix$visibleMagicNodes)) return;
        this.ixnetix$visibleMagicNodes = Set.copyOf(ids);
        List<AdvancementHolder> copies = new ArrayList<>();
        // Sorting by id string adds the copies in the same order on every rebuild, whatever order
        // the tree's node collection iterates in.
        visible.sort(Comparator.comparing(n -> n.holder().id().toString()));
        for (AdvancementNode node : visible) {
            Advancement advancement = node.advancement();
            // A new DisplayInfo per node gives the copied tree its own display objects, so the
            // positions TreeNodePosition writes land on these copies and not on the screen's
            // shared tree.
            Optional<DisplayInfo> display = advancement.display().map(d -> new DisplayInfo(d.getIcon(), d.getTitle(), d.getDescription(), d.getBackground(), d.getType(), d.shouldShowToast(), d.shouldAnnounceChat(), d.isHidden()));
            copies.add(new AdvancementHolder(node.holder().id(), new Advancement(advancement.parent(), display, advancement.rewards(), advancement.criteria(), advancement.requirements(), advancement.sendsTelemetryEvent())));
        }
        // addAll links each copy to its parent through advancement.parent(); every ancestor of a
        // visible node is also visible, because ownership is decided by the branch under the root
        // that they share.
        AdvancementTree tree = new AdvancementTree(); tree.addAll(copies);
        // Without a magic root in the copied tree there is nothing to lay out, so the old tab
        // stays.
        AdvancementNode compactRoot = tree.get(MAGIC_ROOT); if (compactRoot == null) return;
        TreeNodePosition.run(compactRoot);
        // Reusing the old tab's type, index and page puts the compact tab in the same slot; the
        // root must have a display, otherwise orElseThrow fails.
        AdvancementTab compact = new AdvancementTab(Minecraft.getInstance(), (AdvancementsScreen)(Object)this, old.getType(), old.getIndex(), old.getPage(), compactRoot, compactRoot.advancement().display().orElseThrow());
        // The root is left out because the tab already holds it as its root.
        for (AdvancementNode node : tree.nodes()) if (!node.holder().id().equals(MAGIC_ROOT)) compact.addAdvancement(node);
        // Progress comes from the client advancements through an accessor, because the widgets of
        // a freshly built tab carry none until it is set here.
        Map<AdvancementHolder, AdvancementProgress> progress = ((ClientAdvancementsProgressAccessor) this.advancements).ixnetix$progress();
        for (AdvancementNode node : visible) { AdvancementWidget widget = compact.getWidget(node.holder()); if (widget != null) widget.setProgress(progress.get(node.holder())); }
        this.tabs.put(root.holder(), compact);
        // If the magic tab was selected, the compact tab stays selected after the swap.
        if (this.selectedTab == old) this.selectedTab = compact;
        this.ixnetix$compactTab = compact;
    }

    @Unique
    private static boolean ixnetix$ownsBranch(AdvancementNode node) {
        if (node.holder().id().equals(MAGIC_ROOT)) return true;
        // Walks up until the parent is the root, so branch ends as the root's direct child that
        // heads this node's subtree; e.g. a node two levels below that child stops at the child.
        AdvancementNode branch = node; while (branch.parent() != null && !branch.parent().holder().id().equals(MAGIC_ROOT)) branch = branch.parent();
        String path = branch.holder().id().getPath(); if (!path.startsWith("magic/")) return false;
        // The branch path after "magic/" is looked up as a magic type; a negative result hides the
        // branch, as does a type that is not unlocked on the client.
        int magic = CloverMagicData.findMagicType(path.substring("magic/".length()));
        return magic >= 0 && CloverMagicClientState.isUnlocked(magic);
    }
}
