/*
 * Checks the mod's two mob effects on the console's player, on both the server player and the
 * client player. Anti-magic is applied by command and must make
 * CloverManaSenseServerHandler.describe return null while it lasts. Elf reincarnation is added in
 * code and must be taken off. Each test starts its own Console and advances it with tick.
 */
package net.ixnetix.potion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.network.CloverManaSenseServerHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.fml.loading.Console;
import org.junit.jupiter.api.Test;

/** The mod's two mob effects on Dev: applied by command or code, counted down by ticks, and gone. */
class MobEffectsTest {
	@Test
	void antiMagicHidesTheHoldersManaUntilItRunsOut() {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			console.run("/ixnetix unlock magic fire_magna");
			// describe gives a value once magic is unlocked, so the later null is due to the
			// effect alone.
			assertNotNull(CloverManaSenseServerHandler.describe(player));

			console.run("/ixnetix set effect anti_magic 1");
			assertTrue(player.hasEffect(IxnetixModMobEffects.ANTI_MAGIC));
			assertTrue(console.clientPlayer().hasEffect(IxnetixModMobEffects.ANTI_MAGIC));
			assertNull(CloverManaSenseServerHandler.describe(player));
			// 21 ticks are enough for the duration of 1 given by the command to run out on both
			// sides, after which describe gives a value again.
			console.tick(21);
			assertFalse(player.hasEffect(IxnetixModMobEffects.ANTI_MAGIC));
			assertFalse(console.clientPlayer().hasEffect(IxnetixModMobEffects.ANTI_MAGIC));
			assertNotNull(CloverManaSenseServerHandler.describe(player));
		}
	}

	@Test
	void infiniteAntiMagicStaysAndElfReincarnationIsTakenOffOutsideTheForm() {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			console.run("/ixnetix set effect anti_magic infinite");
			console.tick(40);
			assertTrue(player.getEffect(IxnetixModMobEffects.ANTI_MAGIC).isInfiniteDuration());

			// The reincarnated form is kept as a player flag; the old effect is taken off within a second.
			player.addEffect(new MobEffectInstance(ElfReincarnationMobEffect.effect(), 400));
			assertTrue(player.hasEffect(ElfReincarnationMobEffect.effect()));
			console.tick(20);
			assertFalse(player.hasEffect(ElfReincarnationMobEffect.effect()));
		}
	}
}
