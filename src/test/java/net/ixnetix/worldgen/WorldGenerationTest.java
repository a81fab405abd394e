/*
 * Tests the mod's world generation on a server started through Console: landmark chunks, data-pack
 * features, records of placed templates and a mob joining the level. A feature is found by reading
 * its placed-feature JSON, then its configured-feature JSON, then looking the configured "type" up
 * in the FEATURE registry. Each placement draws from a RandomSource built from a spread seed.
 * Results are checked by scanning the positions in the level's blockMap. Each test opens its own
 * Console in try-with-resources; the saved-record test first writes an NBT file into a temporary
 * world folder and starts the Console from that folder.
 */
package net.ixnetix.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.ixnetix.entity.BanditEntity;
import net.ixnetix.init.CloverCrystalBlocks;
import net.ixnetix.init.CloverFaustItems;
import net.ixnetix.init.IxnetixModEntities;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.commands.PlaceCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capital, the demon skull and the Gravito rock are written by mixins into chunk generation, which the stand-in
 * does not run; these tests call the mod's entry points that those mixins call, for the chunks concerned.
 */
class WorldGenerationTest {
	/**
	 * Reads a JSON object from the classpath under data/ixnetix/. A missing resource gives a null
	 * stream, which makes the InputStreamReader constructor throw a NullPointerException instead
	 * of a parse error.
	 */
	private static JsonObject data(String path) throws Exception {
		try (InputStream in = WorldGenerationTest.class.getClassLoader().getResourceAsStream("data/ixnetix/" + path)) {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** The feature a placed feature of the data pack names, through its configured feature. */
	@SuppressWarnings("unchecked")
	private static Feature<NoneFeatureConfiguration> placedFeature(ServerLevel level, String name) throws Exception {
		// Only the path of the named configured feature is kept, so the configured-feature file is
		// always looked up under data/ixnetix, whatever namespace the placed feature names.
		ResourceLocation configured = ResourceLocation.parse(data("worldgen/placed_feature/" + name + ".json").get("feature").getAsString());
		ResourceLocation type = ResourceLocation.parse(data("worldgen/configured_feature/" + configured.getPath() + ".json").get("type").getAsString());
		// The cast is unchecked, so a feature with another configuration type would fail only when
		// placed. A type missing from the registry makes place() throw on null.
		return (Feature<NoneFeatureConfiguration>) level.registryAccess().registryOrThrow(Registries.FEATURE).get(type);
	}

	/** Places with a random source for that seed; seeds are spread, as the first draws of nearby seeds are alike. */
	private static boolean place(Feature<NoneFeatureConfiguration> feature, ServerLevel level, BlockPos origin, long seed) {
		// The long multiply wraps on overflow. Seed 0 still gives RandomSource.create(0), while
		// seeds 1 and 2 map to values far apart.
		return feature.place(new FeaturePlaceContext<>(Optional.empty(), level, level.getChunkSource().getGenerator(), RandomSource.create(seed * 0x9E3779B97F4A7C15L), origin, NoneFeatureConfiguration.INSTANCE));
	}

	private static int blocksIn(ServerLevel level, ChunkPos chunk) {
		// Scans every stored position on each call. ChunkPos divides by shifting, so x = -1 falls
		// in chunk -1 and not chunk 0.
		return (int) level.blockMap().keySet().stream().filter(pos -> new ChunkPos(pos).equals(chunk)).count();
	}

	@Test
	void theCapitalSkullAndForestArePlacedFromTheirDataAndReachedByTheirTeleports() throws Exception {
		try (Console console = Console.start()) {
			ServerLevel level = console.server().overworld();
			// 1500 >> 4 = 93, and chunk (0, 93) covers z 1488 to 1503, so it holds the point (0,
			// 1500) that the teleport targets.
			ChunkAccess capital = level.getChunk(0, 1500 >> 4);
			CloverRoyalCapital.landscape(level, capital);
			CloverRoyalCapital.generate(level, capital);
			// The count covers only positions inside this one chunk, so it checks that the capital
			// filled the chunk it was asked for.
			assertTrue(blocksIn(level, capital.getPos()) > 1_000);
			assertEquals("Teleported to the Royal Capital (X: 0, Z: 1500).\n", console.run("/ixnetix tp capital"));
			ServerPlayer player = console.player();
			// The cast drops the fraction of Y. getHeight gives the first free Y above the top
			// block, so the player stands one block above that.
			assertEquals(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 1500) + 1, (int) player.getY());
			assertEquals(1500, player.blockPosition().getZ());
			// If getHeight is 70, the player is at 71, and below(2) is 69: the top solid block of
			// the column.
			assertFalse(level.getBlockState(player.blockPosition().below(2)).isAir());

			BlockPos skull = CloverDemonSkull.get(level).origin();
			assertNotNull(skull);
			// + binds tighter than >>, so this is (x + 177) >> 4. For an origin x of 0, that is
			// 177 >> 4 = 11. It picks the chunk holding the point that visiting() is asked about
			// below.
			ChunkAccess landmark = level.getChunk(skull.getX() + 177 >> 4, skull.getZ() + 2 >> 4);
			// Both values of the boolean pass run on the same chunk, one after the other, before
			// blocks are counted.
			CloverDemonSkull.generate(level, landmark, true);
			CloverDemonSkull.generate(level, landmark, false);
			assertTrue(blocksIn(level, landmark.getPos()) > 1_000);
			assertTrue(CloverDemonSkull.get(level).visiting(skull.offset(177, 10, 2)));

			CloverWitchesForest forest = CloverWitchesForest.get(level);
			assertTrue(forest.available);
			assertTrue(place(placedFeature(level, "witches_forest"), level, new BlockPos(forest.x, 0, forest.z - 26), 0));
			assertTrue(console.run("/ixnetix tp witchesforest center").contains("Teleported to Witches Forest center"));
			assertTrue(Math.abs(console.player().getX() - forest.x) < 20 && Math.abs(console.player().getZ() - forest.z + 26) < 20);
		}
	}

	@Test
	void theVolcanoAndRedCrystalsPlaceOnlyWhereTheirRulesAllow() throws Exception {
		try (Console console = Console.start()) {
			ServerLevel level = console.server().overworld();
			Feature<NoneFeatureConfiguration> volcano = placedFeature(level, "yultim_volcano");
			BlockPos center = CloverYultimVolcanoServerHandler.chooseCenter(console.server());
			assertTrue(place(volcano, level, center, 0));
			assertTrue(blocksIn(level, new ChunkPos(center)) > 1_000);
			// The same feature with the same seed must refuse an origin 10,000 blocks away on both
			// axes from the chosen center.
			assertFalse(place(volcano, level, center.offset(10_000, 0, 10_000), 0));

			// Red crystals grow in a cave inside stone, facing out of the stone they hang on; open air gets none.
			Feature<NoneFeatureConfiguration> crystals = placedFeature(level, "red_crystals");
			// -4000 is a multiple of 16, so the 16 x 16 box is exactly chunk (-250, -250). The
			// fill leaves y 10 to 12 as a three-high air layer between stone.
			BlockPos corner = new BlockPos(-4000, 0, -4000);
			for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = -62; y < 40; y++)
				level.setBlockAndUpdate(corner.offset(x, y, z), y >= 10 && y <= 12 ? Blocks.AIR.defaultBlockState() : Blocks.STONE.defaultBlockState());
			boolean placed = false;
			// Tries seeds 0 to 63 in order and stops at the first one that places.
			for (long seed = 0; seed < 64 && !placed; seed++) placed = place(crystals, level, corner, seed);
			assertTrue(placed);
			// peek runs on each match because filter clears the known stream size, so count()
			// cannot skip the pipeline. Any red crystal anywhere outside y 10 to 12 fails the
			// test.
			long grown = level.blockMap().entrySet().stream().filter(e -> e.getValue().is(CloverCrystalBlocks.RED_SMALL.get()) || e.getValue().is(CloverCrystalBlocks.RED_MEDIUM.get())
					|| e.getValue().is(CloverCrystalBlocks.RED_LARGE.get())).peek(e -> assertTrue(e.getKey().getY() >= 10 && e.getKey().getY() <= 12)).count();
			assertTrue(grown > 0);
			// None of the same 64 seeds may place at (8000, 8000), where no cave was carved.
			for (long seed = 0; seed < 64; seed++) assertFalse(place(crystals, level, new BlockPos(8000, 0, 8000), seed));
		}
	}

	@Test
	void templatesPlacedByThePlaceCommandAreRecordedAndTheFaustHouseIsRepairedAndOpensToItsKey() throws Exception {
		try (Console console = Console.start()) {
			ServerLevel level = console.server().overworld();
			ServerPlayer player = console.player();
			// Permission level 4 lets the place command run. CommandSource.NULL discards its
			// feedback.
			CommandSourceStack source = new CommandSourceStack(CommandSource.NULL, player.position(), new Vec2(0.0F, 0.0F), level, 4, "Dev", Component.literal("Dev"), console.server(), player);
			ResourceLocation house = ResourceLocation.fromNamespaceAndPath("ixnetix", "house_faust");
			BlockPos origin = new BlockPos(6000, 64, 6000);
			// placeTemplate returns 1 on success; a missing template gives 0, as the last check of
			// this test shows.
			assertEquals(1, PlaceCommand.placeTemplate(source, house, origin, Rotation.NONE, Mirror.NONE, 1.0F, 0));
			// What PlacedTemplateCommandMixin does once /place template has succeeded.
			CloverPlacedStructures.template(level, house, origin, Rotation.NONE, Mirror.NONE);
			assertEquals(1, CloverPlacedStructures.snapshot(level).size());
			var start = CloverPlacedStructures.snapshot(level).get(0);
			assertEquals(house, level.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(start.getStructure()));
			// Converts template-local coordinates (53, 43, 19) into world coordinates through the
			// recorded start.
			BlockPos door = CloverFaustHouse.local(start, 53, 43, 19);
			assertTrue(level.getBlockState(door).is(Blocks.IRON_DOOR));
			// The basement key, in the hand of a player who right-clicks that door, opens it: the placed house is found again.
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CloverFaustItems.KEY.get()));
			Direction side = Direction.NORTH;
			// Plane.HORIZONTAL yields NORTH, EAST, SOUTH, WEST, so the last side with air above
			// the neighbour wins. NORTH stays if none has air.
			for (Direction d : Direction.Plane.HORIZONTAL) if (level.getBlockState(door.relative(d).above()).isAir()) side = d;
			// The player stands on the bottom center of the block beside the door and looks at the
			// door's center from eye height.
			Vec3 stand = Vec3.atBottomCenterOf(door.relative(side));
			console.clientPlayer().moveTo(stand.x, stand.y, stand.z);
			console.clientPlayer().lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(door));
			// One tick runs between moving the client player and pressing the use key.
			console.tick(1);
			console.run("key key.use");
			// The door opens only if the key use found the recorded house around this door.
			assertTrue(level.getBlockState(door).getValue(DoorBlock.OPEN));
			// The same template placed again at the same spot replaces the record; other templates are not recorded.
			CloverPlacedStructures.template(level, house, origin, Rotation.NONE, Mirror.NONE);
			CloverPlacedStructures.template(level, ResourceLocation.withDefaultNamespace("igloo"), origin, Rotation.NONE, Mirror.NONE);
			assertEquals(1, CloverPlacedStructures.snapshot(level).size());
			// An unknown template id makes the command itself fail, with 0 placed.
			assertEquals(0, PlaceCommand.placeTemplate(source, ResourceLocation.fromNamespaceAndPath("ixnetix", "no_such_template"), origin, Rotation.NONE, Mirror.NONE, 1.0F, 0));
		}
	}

	@Test
	void aSavedRecordThatNoLongerDecodesIsKeptWhenAPlacedTemplateIsReplaced(@TempDir Path world) throws Exception {
		// The world's record of a structure this version no longer has.
		CompoundTag gone = new CompoundTag();
		// Builds the layout that is read back from disk: data, then a structures list, then a
		// record whose start id is a structure the registry does not have.
		gone.put("start", new CompoundTag());
		gone.getCompound("start").putString("id", "ixnetix:retired_structure");
		gone.putString("mirror", "NONE");
		ListTag records = new ListTag();
		records.add(gone);
		CompoundTag file = new CompoundTag();
		file.put("data", new CompoundTag());
		file.getCompound("data").put("structures", records);
		Files.createDirectories(world.resolve("data"));
		// Written before the Console starts, so the world loads this record when it opens.
		NbtIo.writeCompressed(file, world.resolve("data/ixnetix_placed_structures.dat"));
		try (Console console = Console.start(world)) {
			ServerLevel level = console.server().overworld();
			ResourceLocation house = ResourceLocation.fromNamespaceAndPath("ixnetix", "house_faust");
			BlockPos origin = new BlockPos(6000, 64, 6000);
			CloverPlacedStructures.template(level, house, origin, Rotation.NONE, Mirror.NONE);
			CloverPlacedStructures.template(level, house, origin, Rotation.NONE, Mirror.NONE);
			// The snapshot holds only the record that decodes: the house, once, after two
			// identical placements.
			assertEquals(1, CloverPlacedStructures.snapshot(level).size());
			ListTag saved = CloverPlacedStructures.get(level).save(new CompoundTag(), level.registryAccess()).getList("structures", Tag.TAG_COMPOUND);
			// Saving writes 2 entries: the house record plus the undecodable record, kept
			// unchanged.
			assertEquals(2, saved.size());
			// On failure the message shows the saved list.
			assertTrue(saved.contains(gone), saved.toString());
		}
	}

	@Test
	void aNamedMobInsideTheWitchesForestIsKeptWhenItJoinsTheLevelAgain() {
		try (Console console = Console.start()) {
			ServerLevel level = console.server().overworld();
			CloverWitchesForest forest = CloverWitchesForest.get(level);
			assertTrue(forest.available);
			// A naturally spawned bandit that a player named, coming back with its chunk.
			BanditEntity bandit = IxnetixModEntities.BANDIT.get().create(level);
			bandit.moveTo(forest.x, 80, forest.z);
			// finalizeSpawn runs as a natural spawn with no group data before the name is set, as
			// it would for a mob spawned by the world.
			bandit.finalizeSpawn(level, level.getCurrentDifficultyAt(bandit.blockPosition()), MobSpawnType.NATURAL, null);
			bandit.setCustomName(Component.literal("Old Bones"));
			assertTrue(level.addFreshEntity(bandit));
			// Looking the bandit up by UUID returns the same instance, so the level kept it
			// instead of discarding it on join.
			assertEquals(bandit, level.getEntity(bandit.getUUID()));
		}
	}
}
