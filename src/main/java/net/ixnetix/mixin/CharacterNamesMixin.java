/*
 * Adjusts client translation lookups. Results from getOrDefault pass through the character-name
 * resolver and then the game rule label resolver. The has check reports true for any key the rule
 * labels contain, even when the loaded language lacks that key.
 */
package net.ixnetix.mixin;

import net.ixnetix.client.CloverCharacterNames;
import net.ixnetix.client.CloverGameRuleLabels;
import net.minecraft.client.resources.language.ClientLanguage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLanguage.class)
public abstract class CharacterNamesMixin {
	@Inject(method = "getOrDefault", at = @At("RETURN"), cancellable = true)
	private void ixnetix$versionedNames(String key, String fallback,
			CallbackInfoReturnable<String> callback) {
		// Resolution is chained with character names first, and the return value is replaced only
		// when the final text differs from what the language returned.
		String original = callback.getReturnValue();
		String corrected = CloverGameRuleLabels.resolve(key,
				CloverCharacterNames.resolve(key, original));
		if (!corrected.equals(original)) callback.setReturnValue(corrected);
	}

	/**
	 * Injected at HEAD so that listed keys return true before the normal lookup runs.
	 */
	@Inject(method = "has", at = @At("HEAD"), cancellable = true)
	private void ixnetix$ruleDescriptions(String key, CallbackInfoReturnable<Boolean> callback) {
		if (CloverGameRuleLabels.contains(key)) callback.setReturnValue(true);
	}
}
