/*
 * Exposes the private tooltip list of a game-rule screen entry through ixnetix$tooltip, so other
 * code can read it.
 */
package net.ixnetix.mixin;

import java.util.List;

import net.minecraft.client.gui.screens.worldselection.EditGameRulesScreen;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditGameRulesScreen.RuleEntry.class)
public interface GameRuleEntryAccessor {
    @Accessor("tooltip")
    List<FormattedCharSequence> ixnetix$tooltip();
}
