/*
 * Covers dungeon instances and the Gravito hideout: generating a dungeon and being moved into its
 * dimension, returning to the overworld, choosing an instance's grid slot inside the world border,
 * carving the hideout only in its own level, keeping a logout record that cannot be settled yet,
 * and which way the Licht faces when it spawns in the sanctum. Most tests open a Console in
 * try-with-resources so it closes even when an assertion fails. The slot test needs no Console and
 * calls CloverDungeon.instanceOffset with a bare WorldBorder.
 */
package net.ixnetix.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.ixnetix.client.DungeonMapScreen;
import net.ixnetix.entity.LichtElfReincarnationEntity;
import net.ixnetix.init.CloverMapItem;
import net.ixnetix.init.IxnetixModFeatures;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class DungeonGenerationTest {
	private static ServerPlayer enterDungeon(Console console) {
		// Generation runs over several ticks, so this polls every 10 ticks, for at most 1200
		// ticks, until the player is in the dungeon dimension. The player is returned either way,
		// so callers must check the dimension themselves.
		for (int tick = 0; tick < 1200 && console.player().level().dimension() != CloverDungeon.DIMENSION; tick += 10) console.tick(10);
		return console.player();
	}

	@Test
	void generateBuildsADungeonFromItsTemplatesAndTakesThePlayerIn() {
		try (Console console = Console.start()) {
			// Generation starts by reporting progress at 0%.
			assertTrue(console.run("/ixnetix dungeon generate").contains("Generating dungeon: 0%"));
			ServerPlayer player = enterDungeon(console);
			assertEquals(CloverDungeon.DIMENSION, player.level().dimension());
			ServerLevel dungeon = player.serverLevel();
			// The player stands in the open on the arrival platform, and the rooms with their loot chests stand around.
			assertTrue(dungeon.getBlockState(player.blockPosition()).isAir());
			assertFalse(dungeon.getBlockState(player.blockPosition().below()).isAir());
			// More than 10,000 entries are expected in the dungeon level's block map. The count is
			// added to the failure message.
			assertTrue(dungeon.blockMap().size() > 10_000, dungeon.blockMap().size() + " blocks");
			assertFalse(dungeon.blockEntityList().isEmpty());
			// The Dungeon Atlas used inside opens its map, which stays open while the player is in the dungeon.
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CloverMapItem.ATLAS.get()));
			// The screen is cleared first, so only an atlas-opened screen can pass the check
			// below.
			Minecraft.getInstance().setScreen(null);
			// The use key is run with the atlas in hand, and five ticks are then given for the map
			// screen to open.
			console.run("key key.use");
			console.tick(5);
			assertInstanceOf(DungeonMapScreen.class, Minecraft.getInstance().screen);
		}
	}

	@Test
	void oneDungeonGeneratesAtATimeAndReturnTakesThePlayerBack() {
		try (Console console = Console.start()) {
			Vec3 before = console.player().position();
			console.run("/ixnetix dungeon generate");
			// While one dungeon is generating, a second generate command is refused.
			assertTrue(console.run("/ixnetix dungeon generate").contains("A dungeon is already generating"));
			enterDungeon(console);
			console.run("/ixnetix dungeon return");
			assertEquals(Level.OVERWORLD, console.player().level().dimension());
			// The return puts the player back at the exact position saved before generating.
			assertEquals(before, console.player().position());
			// Without a saved return the player is sent to the world spawn.
			console.player().teleportTo(500.5, 90.0, 500.5);
			// This second return has no saved position, and it also works from the overworld.
			console.run("/ixnetix dungeon return");
			BlockPos spawn = console.server().overworld().getSharedSpawnPos();
			// The world spawn is taken as the centre of the spawn block, one block up.
			assertEquals(new Vec3(spawn.getX() + 0.5, spawn.getY() + 1, spawn.getZ() + 0.5), console.player().position());
		}
	}

	@Test
	void instancesTakeTheirGridSlotOrTheFirstFreeOneInsideTheBorder() {
		WorldBorder border = new WorldBorder();
		border.setSize(20_000);
		// Slot 1 lies one 2048-block step along x and slot 8192 one step along z, both measured
		// from the origin.
		assertEquals(new BlockPos(2048, 0, 0), CloverDungeon.instanceOffset(1, border, List.of()));
		assertEquals(new BlockPos(0, 0, 2048), CloverDungeon.instanceOffset(8192, border, List.of()));
		// A taken slot, or one outside the border, falls back to the first free slot from the low corner.
		BlockPos fallback = CloverDungeon.instanceOffset(1, border, List.of(new BlockPos(3000, 0, 1000)));
		// A 20,000-block border reaches 10,000 blocks from its centre, so the fallback at -9500 is
		// 500 blocks inside the low corner.
		assertEquals(new BlockPos(-9500, 0, -9500), fallback);
		// Slot 9 would be at 9 × 2048 = 18,432 on x, which is past the border edge at 10,000, so
		// it gets the same fallback slot.
		assertEquals(fallback, CloverDungeon.instanceOffset(9, border, List.of()));
		// Slots within 2000 blocks of an instance on both axes are taken.
		assertNotEquals(new BlockPos(-9500, 0, -9500), CloverDungeon.instanceOffset(9, border, List.of(new BlockPos(-8000, 0, -8000))));
		border.setSize(1_000);
		// With a 1,000-block border, even slot 0 gets no position and the call returns null.
		assertEquals(null, CloverDungeon.instanceOffset(0, border, List.of()));
	}

	@Test
	void gravitoHideoutIsCarvedOnlyInItsOwnDimension() {
		try (Console console = Console.start()) {
			ServerLevel hideout = console.server().getLevel(GravitoHideout.LEVEL);
			ServerLevel overworld = console.server().overworld();
			BlockPos origin = GravitoLayout.origin(0);
			// In its own level the hideout feature places and sets more than 1,000 blocks.
			assertTrue(place(hideout, origin));
			assertTrue(hideout.blockMap().size() > 1_000);
			// At the same origin in the overworld the feature returns false and sets nothing.
			assertFalse(place(overworld, origin));
			assertTrue(overworld.blockMap().isEmpty());
		}
	}

	private static boolean place(ServerLevel level, BlockPos origin) {
		// The context uses the level's own generator and a random source with the fixed seed 0, so
		// every call gets the same draws.
		return IxnetixModFeatures.GRAVITO_HIDEOUT.get().place(new FeaturePlaceContext<>(Optional.empty(), level, level.getChunkSource().getGenerator(),
				RandomSource.create(0), origin, NoneFeatureConfiguration.INSTANCE));
	}

	@Test
	void aLoginThatCannotLeaveAClosedDungeonKeepsItsRecordForTheNextLogin() {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			// The player stands inside the dungeon dimension when the login event fires.
			player.teleportTo(console.server().getLevel(CloverDungeon.DIMENSION), 0.5, 80.0, 0.5, 0.0F, 0.0F);
			// The player logged out before the countdown in an instance that has closed since, and the
			// dimension of the saved return is gone.
			CompoundTag logout = new CompoundTag();
			// The logout record names instance 3 and marks the logout as happening before the
			// countdown.
			logout.putLong("id", 3);
			logout.putBoolean("before", true);
			player.getPersistentData().put("ixnetix_dungeon_logout", logout);
			CompoundTag back = new CompoundTag();
			// The saved return points to a dimension that does not exist, so login cannot send the
			// player back.
			back.putString("dimension", "ixnetix:removed");
			player.getPersistentData().put("ixnetix_dungeon_return", back);
			// Posting the login event directly runs the mod's login handling without a real
			// reconnect.
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
			// The logout record could not be settled, so it is still there for the next login.
			assertTrue(player.getPersistentData().contains("ixnetix_dungeon_logout"));
		}
	}

	@Test
	void lichtSpawnsInTheSanctumFacingThePlayerWhoApproaches() {
		try (Console console = Console.start()) {
			ServerLevel hideout = console.server().getLevel(GravitoHideout.LEVEL);
			// East of the sanctum at (0, 75, -27), within reach of its approach.
			console.player().teleportTo(hideout, 40.5, 76.0, -26.5, 0.0F, 0.0F);
			// Ten ticks of the player standing near the sanctum are enough for the Licht to spawn.
			console.tick(10);
			LichtElfReincarnationEntity licht = hideout.getEntitiesOfClass(LichtElfReincarnationEntity.class,
					new AABB(-30, 60, -60, 30, 110, 5), e -> true).get(0);
			// The direction's x part above 0.99 means the Licht faces east, the side the player
			// came from, to within about 8 degrees.
			assertTrue(Vec3.directionFromRotation(0.0F, licht.getYRot()).x > 0.99, "yaw " + licht.getYRot());
		}
	}
}
