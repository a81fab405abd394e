/*
 * Extends GameRules in two ways. It hides rules whose ids begin with bcMagicWeight_ or
 * bcMagicLocked_ from every GameRuleTypeVisitor. It also rewrites saved rule data before
 * loadFromTag reads it, so values stored under the old names listed in the table carry over to
 * their BC-prefixed names.
 */
package net.ixnetix.mixin;

import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicLike;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRules.class)
public abstract class CloverGameRulesMixin {
	/**
	 * Maps each old saved rule name to its current name. The map is immutable and is only read
	 * during migration.
	 */
	private static final Map<String, String> ixnetix$legacy = Map.ofEntries(
			Map.entry("dungeonGateMinutes", "BCDungeonGateMinutes"),
			Map.entry("uniqueSpirits", "BCUniqueSpirits"),
			Map.entry("spiritMinimumLevel", "BCSpiritMinimumLevel"),
			Map.entry("partyMemberLimit", "BCPartyMemberLimit"),
			Map.entry("entranceExamWaitMinutes", "BCEntranceExamWaitMinutes"),
			Map.entry("blackMarketResetMinutes", "BCBlackMarketResetMinutes"),
			Map.entry("starFestivalMinutes", "BCStarFestivalMinutes"),
			Map.entry("bCRerollTokens", "BCRerollTokens"),
			Map.entry("randomMagic", "BCRandomMagic"),
			Map.entry("uniqueMagic", "BCUniqueMagic"),
			Map.entry("allowDuplicateMagicWhenFull", "BCAllowDuplicateMagicWhenFull"),
			Map.entry("magicBlockDestruction", "BCMagicBlockDestruction"));

	@Inject(method = "callVisitorCap", at = @At("HEAD"), cancellable = true)
	private static <T extends GameRules.Value<T>> void ixnetix$hideChanceSettings(GameRules.GameRuleTypeVisitor visitor,
			GameRules.Key<T> key, GameRules.Type<T> type, CallbackInfo callback) {
		// Cancelling at HEAD means the visitor never sees these keys, while every other key
		// proceeds normally.
		if (key.getId().startsWith("bcMagicWeight_") || key.getId().startsWith("bcMagicLocked_"))
			callback.cancel();
	}

	@ModifyVariable(method = "loadFromTag", at = @At("HEAD"), argsOnly = true)
	private DynamicLike<?> ixnetix$migrate(DynamicLike<?> dynamic) {
		// Only a Dynamic is migrated; any other DynamicLike is passed through unchanged.
		return dynamic instanceof Dynamic<?> data ? ixnetix$copyLegacy(data) : dynamic;
	}

	private static <T> Dynamic<T> ixnetix$copyLegacy(Dynamic<T> data) {
		for (Map.Entry<String, String> rule : ixnetix$legacy.entrySet()) {
			// A value already stored under the new name wins. For example, data holding both
			// randomMagic and BCRandomMagic keeps BCRandomMagic as it is.
			if (data.get(rule.getValue()).result().isPresent()) continue;
			Optional<Dynamic<T>> old = data.get(rule.getKey()).result();
			// Dynamic.set returns a new Dynamic, so data is reassigned, and the old key is left in
			// place.
			if (old.isPresent()) data = data.set(rule.getValue(), old.get());
		}
		return data;
	}
}
