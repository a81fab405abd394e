/*
 * Regroups the game rules screen once its list is built. Entries whose rule id, read from the
 * first tooltip line through GameRuleEntryAccessor, is listed in CloverGameRuleLabels.ORDER move
 * under a bold yellow ixnetix category header at the top, in ORDER's order. All remaining entries
 * follow in their original order.
 */
package net.ixnetix.mixin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixnetix.client.CloverGameRuleLabels;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.screens.worldselection.EditGameRulesScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EditGameRulesScreen.RuleList.class)
public abstract class IxneTixGameRuleListMixin
        extends ContainerObjectSelectionList<EditGameRulesScreen.RuleEntry> {
    /**
     * Needed only so the class compiles against its superclass; Mixin does not merge constructors
     * into the target.
     */
    protected IxneTixGameRuleListMixin(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /**
     * Runs at RETURN so children() already holds every entry the vanilla constructor added.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void ixnetix$groupRules(EditGameRulesScreen parent, GameRules rules, CallbackInfo callback) {
        HashMap<String, EditGameRulesScreen.RuleEntry> managed = new HashMap<>();
        ArrayList<EditGameRulesScreen.RuleEntry> vanilla = new ArrayList<>();
        for (EditGameRulesScreen.RuleEntry entry : children()) {
            // The first tooltip line holds the rule id
            List<FormattedCharSequence> tooltip = ((GameRuleEntryAccessor) entry)
                    .ixnetix$tooltip();
            StringBuilder key = new StringBuilder();
            // Copies the first tooltip line into a String one code point at a time.
            if (tooltip != null && !tooltip.isEmpty()) tooltip.getFirst().accept((i, s, c) -> {
                key.appendCodePoint(c); return true;
            });
            // Two entries with the same id keep only the later one in managed.
            if (CloverGameRuleLabels.ORDER.contains(key.toString())) managed.put(key.toString(), entry);
            else vanilla.add(entry);
        }
        // With no managed rules, the vanilla list stays as built.
        if (managed.isEmpty()) return;
        clearEntries();
        addEntry(parent.new CategoryRuleEntry(Component.translatable("gamerule.category.ixnetix")
                .withStyle(ChatFormatting.BOLD, ChatFormatting.YELLOW)));
        // Iterating ORDER rather than the map gives a fixed order, and ids in ORDER with no entry
        // are skipped.
        for (String key : CloverGameRuleLabels.ORDER) if (managed.containsKey(key)) addEntry(managed.get(key));
        for (EditGameRulesScreen.RuleEntry entry : vanilla) addEntry(entry);
    }
}
