/*
 * Exercises the mod's placeable blocks on the server side: each test gets a fresh Console from
 * start and closes it in close, and start lays a stone floor under the player so placements have
 * ground. place and use call the server game mode directly with a built hit result, so no client
 * round trip or tick is needed between steps. The tests then tick the Console and check block
 * states, block entity fields, inventories and dropped item entities.
 */
package net.ixnetix.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.ixnetix.barrier.BarrierEntity;
import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.ixnetix.block.entity.TreeOfLifeMonumentBlockEntity;
import net.ixnetix.booth.EiliaBoothData;
import net.ixnetix.booth.EiliaBoothEntity;
import net.ixnetix.booth.EiliaBoothMenu;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicServerHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's blocks placed from their items in front of Dev, used by hand, left to tick and broken. */
class BlockTest {
	/**
	 * Eleven colour prefixes; each is joined with _magic_stone to form a stone item id, and the
	 * Lemiel test sets every one of them.
	 */
	private static final String[] STONES = {"white", "green", "yellow", "red", "orange", "cyan", "blue", "pink", "magenta", "lavender", "grey"};
	private Console console;
	private ServerPlayer player;
	private ServerLevel level;

	@BeforeEach
	void start() {
		console = Console.start();
		player = console.player();
		level = player.serverLevel();
		BlockPos feet = player.blockPosition();
		// The floor spans dx -4 to 4 and dz -2 to 6 one block below the feet, 9 by 9, which covers
		// every offset the tests place at, up to dz 6 for the monument.
		for (int dx = -4; dx <= 4; dx++) for (int dz = -2; dz <= 6; dz++) level.setBlockAndUpdate(feet.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
	}

	@AfterEach
	void close() {
		console.close();
	}

	private static Item item(String id) {
		// Unlike MenuInput.item this always uses the ixnetix namespace, so callers pass bare
		// paths.
		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("ixnetix", id));
	}

	/** Right-clicks the top of the floor block at the given offset from Dev's feet with the block's item; returns where it went. */
	private BlockPos place(String id, int dz) {
		return place(new ItemStack(item(id)), dz);
	}

	private BlockPos place(ItemStack stack, int dz) {
		// The click lands on the floor block's top face, so a normal placement ends at
		// floor.above(), which is what gets returned.
		BlockPos floor = player.blockPosition().offset(0, -1, dz);
		// The stack's text is the failure message, so an item that does not place is named.
		assertEquals(InteractionResult.CONSUME, use(floor, Direction.UP, stack), stack.toString());
		return floor.above();
	}

	private InteractionResult use(BlockPos pos, Direction face, ItemStack held) {
		player.setItemInHand(InteractionHand.MAIN_HAND, held);
		// The hit point is the block centre pushed half a block along the face normal, e.g. face
		// UP on block (0,64,0) gives (0.5,65.0,0.5), the middle of that face.
		Vec3 at = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
		return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
	}

	@Test
	void sealedLemielAwakensOnceAllElevenStonesAreSet() {
		BlockPos lower = place("sealed_lemiel", 3);
		// Each stone is used on the north face of the upper block, and after the last one the hand
		// must be empty.
		for (String stone : STONES) use(lower.above(), Direction.NORTH, new ItemStack(item(stone + "_magic_stone")));
		assertTrue(player.getMainHandItem().isEmpty());
		console.tick(60);

		// The search box is the pedestal block grown by three in every direction, and exactly one
		// Lemiel must be inside it.
		assertEquals(1, level.getEntitiesOfClass(LemielSilvamillionEntity.class, new AABB(lower).inflate(3)).size());
		assertTrue(SealedLemielBlock.isAwakenedPedestal(level.getBlockState(lower)));
		// The upper block is gone, leaving only the pedestal at lower in its awakened state.
		assertTrue(level.getBlockState(lower.above()).isAir());
		// The pedestal left behind is the one part a survival player may break.
		assertTrue(player.gameMode.destroyBlock(lower));
		assertTrue(level.getBlockState(lower).isAir());
	}

	@Test
	void sealedStatueAndMonumentHoldTheirStonesAgainstSurvivalHands() {
		BlockPos statue = place("sealed_lemiel", 3);
		use(statue.above(), Direction.NORTH, new ItemStack(item("red_magic_stone")));
		// With a stone set, breaking the upper block through the game mode must fail.
		assertFalse(player.gameMode.destroyBlock(statue.above()));
		// A sneaking empty hand takes the stones back and stops the count.
		player.setShiftKeyDown(true);
		// The sneaking use targets the lower block, yet the stone set above comes back into the
		// inventory.
		use(statue, Direction.NORTH, ItemStack.EMPTY);
		player.setShiftKeyDown(false);
		assertEquals(1, player.getInventory().countItem(item("red_magic_stone")));

		// The monument needs its whole 3x3 face free: not where Dev stands.
		assertEquals(InteractionResult.FAIL, use(player.blockPosition().below(), Direction.UP, new ItemStack(item("tree_of_life_monument"))));
		BlockPos base = place("tree_of_life_monument", 3 + 3);
		// Two up and one east of the base holds the same block, so the structure reaches beyond
		// the placed position.
		assertTrue(level.getBlockState(base.above(2).east()).is(level.getBlockState(base).getBlock()));
		TreeOfLifeMonumentBlockEntity tablet = (TreeOfLifeMonumentBlockEntity) level.getBlockEntity(base);
		use(base.above(), Direction.SOUTH, new ItemStack(item("blue_magic_stone")));
		// A second use with the same stone adds nothing: one socket stays filled and the stone
		// stays in hand.
		use(base.above(), Direction.SOUTH, new ItemStack(item("blue_magic_stone")));
		assertEquals(1, tablet.filledSockets());
		assertTrue(player.getMainHandItem().is(item("blue_magic_stone")));
		assertFalse(player.gameMode.destroyBlock(base.above()));
		player.setShiftKeyDown(true);
		use(base.above(), Direction.SOUTH, ItemStack.EMPTY);
		// Sneaking with an empty hand takes the socketed stone out again, leaving no socket
		// filled.
		assertEquals(0, tablet.filledSockets());
	}

	@Test
	void eiliaBoothBurnsCrystalsToHealAndKeepsItsRollWhenPickedUp() {
		ItemStack rolled = new ItemStack(item("eilias_booth"));
		// The item gets tier 3 and the second entry of range(3) as its healing before placement;
		// the same two values are read back from the picked-up item at the end.
		EiliaBoothData.set(rolled, 3, EiliaBoothData.range(3)[1]);
		BlockPos at = place(rolled, 3);
		EiliaBoothEntity booth = (EiliaBoothEntity) level.getBlockEntity(at);
		assertEquals(player.getUUID(), booth.owner);
		assertEquals(3, booth.rarity);
		use(at, Direction.NORTH, ItemStack.EMPTY);
		assertInstanceOf(EiliaBoothMenu.class, player.containerMenu);
		Minecraft.getInstance().screen.onClose();
		// Fuel comes in as crystals only, as a hopper feeds it; one burns a second while it fits.
		assertFalse(booth.canPlaceItem(0, new ItemStack(item("red_magic_stone"))));
		// Three shards go straight into slot 0 without a player click.
		booth.setItem(0, new ItemStack(item("blue_crystal_shard"), 3));

		player.setHealth(10.0F);
		// Forty-one ticks cover two one-second steps, so two of the three shards burn and one is
		// left.
		console.tick(41);
		assertTrue(booth.active);
		assertEquals(1, booth.getItem(0).getCount());
		// Health was set to 10, so a higher value shows at least one heal ran.
		assertTrue(player.getHealth() > 10.0F);

		player.setShiftKeyDown(true);
		// A sneaking empty-hand use picks the booth up: the block turns to air and the item goes
		// into the inventory.
		use(at, Direction.NORTH, ItemStack.EMPTY);
		assertTrue(level.getBlockState(at).isAir());
		// The picked item is searched for across the main inventory, not expected in the hand or a
		// fixed slot.
		ItemStack picked = player.getInventory().items.stream().filter(s -> s.is(item("eilias_booth"))).findFirst().orElseThrow();
		assertEquals(3, EiliaBoothData.tier(picked));
		assertEquals(EiliaBoothData.range(3)[1], EiliaBoothData.healing(picked));
	}

	@Test
	void barrierGeneratorRisesOnCrystalsAndDropsItsContentsWhenBroken() {
		BlockPos at = place("barrier_generator", 3);
		BarrierEntity barrier = (BarrierEntity) level.getBlockEntity(at);
		assertEquals(player.getUUID(), barrier.owner);
		barrier.setItem(0, new ItemStack(item("red_crystal_shard"), 3));
		// After 25 ticks the shell is up and its energy is below the full 3 * CRYSTAL_ENERGY.
		console.tick(25);
		assertTrue(barrier.active);
		// An active barrier gives the full signal strength, 15, on the up side.
		assertEquals(15, level.getBlockState(at).getSignal(level, at, Direction.UP));
		assertTrue(barrier.energy < 3 * BarrierEntity.CRYSTAL_ENERGY);

		// enabled is set on the field directly rather than through a menu button, and one tick is
		// enough to drop active.
		barrier.enabled = false;
		console.tick(1);
		assertFalse(barrier.active);

		BlockPos altarPos = place("devil_binding_altar", 5);
		DevilBindingAltarBlockEntity altar = (DevilBindingAltarBlockEntity) level.getBlockEntity(altarPos);
		// The offering slot and the relic slots exclude each other.
		altar.setItem(1, new ItemStack(item("lilith_frosthorn")));
		assertFalse(altar.canPlaceItem(0, new ItemStack(item("demon_slayer"))));
		assertFalse(altar.canPlaceItem(1, new ItemStack(item("naamah_cinderclaw"))));
		assertTrue(altar.canPlaceItem(2, new ItemStack(item("naamah_cinderclaw"))));
		// Breaking the altar must drop both its contents and the altar item within two blocks.
		assertTrue(player.gameMode.destroyBlock(altarPos));
		assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(altarPos).inflate(2)).stream().anyMatch(e -> e.getItem().is(item("lilith_frosthorn"))));
		assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(altarPos).inflate(2)).stream().anyMatch(e -> e.getItem().is(item("devil_binding_altar"))));
	}

	@Test
	void crystalsGiveShardsToAPickaxeAndNothingToAHand() {
		BlockPos bare = place("large_red_crystal", 3);
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		// A bare hand still breaks the crystal, but no item entity of any kind may appear nearby.
		assertTrue(player.gameMode.destroyBlock(bare));
		assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(bare).inflate(2)).isEmpty());

		BlockPos mined = place("large_red_crystal", 5);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
		assertTrue(player.gameMode.destroyBlock(mined));
		// The pickaxe must yield three red shards in all, summed over every item entity, since
		// they may land as separate stacks.
		assertEquals(3, level.getEntitiesOfClass(ItemEntity.class, new AABB(mined).inflate(2)).stream()
				.filter(e -> e.getItem().is(item("red_crystal_shard"))).mapToInt(e -> e.getItem().getCount()).sum());
	}

	@Test
	void anotherAntiMagicOwnerCannotTakeOverARitualInProgressAtTheAltar() {
		console.command("/ixnetix unlock magic anti_magic");
		console.command("/ixnetix unlock transformation devil_arm");
		// nameUUIDFromBytes gives Alex the same UUID on every run, and the player list joins Alex
		// to the server.
		ServerPlayer alex = new ServerPlayer(console.server(), level,
				new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"), ClientInformation.createDefault());
		console.server().getPlayerList().placeNewPlayer(alex);
		// Alex gets anti-magic through unlockMagic directly, while the test's own player got it
		// through the commands above.
		CloverMagicServerHandler.unlockMagic(alex, CloverMagicData.findMagicType("anti_magic"));
		BlockPos altarPos = place("devil_binding_altar", 5);
		DevilBindingAltarBlockEntity altar = (DevilBindingAltarBlockEntity) level.getBlockEntity(altarPos);
		altar.setItem(0, new ItemStack(item("demon_slayer")));
		// The first attempt, by the test's own player, records ritual_start in the altar's
		// persistent data.
		altar.tryRitual(player);
		assertTrue(altar.getPersistentData().contains("ritual_start"));
		// The offering is taken out and put back, which re-arms the latch, and Alex tries the altar.
		altar.removeItem(0, 1);
		// This attempt without a player runs while the offering slot is empty.
		altar.tryRitual();
		altar.setItem(0, new ItemStack(item("demon_slayer")));
		altar.tryRitual(alex);
		// The summoner is still the first player's UUID, so Alex's attempt did not take it over.
		assertEquals(player.getUUID(), altar.getPersistentData().getUUID("ritual_summoner"));
	}
}
