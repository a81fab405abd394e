package net.ixnetix.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.ixnetix.init.IxnetixModLootModifiers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import org.junit.jupiter.api.Test;

/** The luck loot modifier, loaded from the data pack, rolling the relic chest table once per draw plus its luck rolls. */
class CloverLuckLootModifierTest {
	private static final ResourceKey<LootTable> RELICS = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("ixnetix:chests/devil_relics"));

	/** Luck percent as the mod sets it, then the relics a devil binding altar holding the relic table gives Dev on opening. */
	private static int relicsOnOpening(int luckPercent) {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			ServerLevel level = player.serverLevel();
			console.run("/ixnetix set modifier luck " + luckPercent);
			console.tick(2);
			BlockPos floor = player.blockPosition().offset(0, -1, 2);
			level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("ixnetix:devil_binding_altar"))));
			player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor.above()), Direction.UP, floor, false));
			BlockPos altar = floor.above();
			RandomizableContainerBlockEntity container = (RandomizableContainerBlockEntity) level.getBlockEntity(altar);
			container.setLootTable(RELICS, 7L);
			player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(altar), Direction.NORTH, altar, false));
			int relics = 0;
			for (int slot = 0; slot < container.getContainerSize(); slot++) relics += container.getItem(slot).getCount();
			return relics;
		}
	}

	@Test
	void aLuckyPlayerOpeningARelicChestDrawsExtraRelics() {
		assertEquals(1, relicsOnOpening(0));
		// 400% luck is a luck attribute of 4: two extra rolls of the table.
		assertEquals(3, relicsOnOpening(400));
	}

	@Test
	void luckRollsAreCappedClampedAndLeftOffOrdinaryBlocks() {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			ServerLevel level = player.serverLevel();
			assertEquals(IxnetixModLootModifiers.LUCK_BONUS.get(), LootModifierManager.modifiers().get(0).codec());
			LootTable table = level.getServer().reloadableRegistries().getLootTable(RELICS);
			Vec3 origin = player.position();

			// Without a player the roll's own luck counts: 2.0 gives one extra roll; bad luck takes nothing away.
			assertEquals(2, roll(table, new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, origin).withLuck(2.0F).create(LootContextParamSets.CHEST)));
			assertEquals(1, roll(table, new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, origin).withLuck(-6.0F).create(LootContextParamSets.CHEST)));

			// A player's luck attribute wins over the roll's luck, and no luck at all gives no extra rolls.
			assertEquals(1, roll(table, new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, origin).withLuck(8.0F)
					.withParameter(LootContextParams.THIS_ENTITY, player).create(LootContextParamSets.CHEST)));

			// At most 12 extra rolls, however lucky.
			assertEquals(13, roll(table, new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, origin).withLuck(100.0F).create(LootContextParamSets.CHEST)));

			// Blocks other than ores keep their plain drops.
			assertEquals(1, roll(table, new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, origin).withLuck(8.0F)
					.withParameter(LootContextParams.BLOCK_STATE, Blocks.STONE.defaultBlockState())
					.withParameter(LootContextParams.TOOL, ItemStack.EMPTY).create(LootContextParamSets.BLOCK)));
		}
	}

	private static int roll(LootTable table, LootParams params) {
		return table.getRandomItems(params, 11L).size();
	}
}
