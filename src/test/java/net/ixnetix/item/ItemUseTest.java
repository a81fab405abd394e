/*
 * Runs mod items through a fresh Console session per test and checks what the player ends up with:
 * armour slots, hand and inventory contents, vehicle, cooldowns, mana and entities nearby. The use
 * helper does the right click once on the server through gameMode.useItem, then holds the client's
 * use key while the console ticks, so items that need a held use can finish. Messages the mod
 * prints are caught with Printed.by, and magic is unlocked through "/ixnetix" commands run on the
 * same console.
 */
package net.ixnetix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.ixnetix.Printed;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Items given to Dev and used as a player uses them: a right click held for some ticks, carrying them. */
class ItemUseTest {
	/**
	 * Made anew before each test and closed after it, so unlocked magic, mana, cooldowns and
	 * equipment from one test never reach the next.
	 */
	private Console console;

	@BeforeEach
	void start() {
		console = Console.start();
	}

	@AfterEach
	void close() {
		console.close();
	}

	/**
	 * Looks the item up in the "ixnetix" namespace of the item registry.
	 */
	private static Item item(String id) {
		return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("ixnetix", id));
	}

	/** Puts the stack in the selected slot, right-clicks with it and keeps the use key down for the given ticks. */
	private InteractionResult use(ItemStack stack, int holdTicks) {
		ServerPlayer player = console.player();
		player.getInventory().setItem(player.getInventory().selected, stack);
		// The returned result comes from this one server-side call only; what happens while the
		// key is held afterwards does not change it, so CONSUME, PASS or FAIL in the tests
		// describe the first click.
		InteractionResult result = player.gameMode.useItem(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
		KeyMapping key = Minecraft.getInstance().options.keyUse;
		// The key is released in finally, so a failure while ticking still leaves the shared
		// client key up for the next step.
		key.setDown(true);
		try {
			console.tick(holdTicks);
		} finally {
			key.setDown(false);
		}
		return result;
	}

	@Test
	void eatingTheKikonganPutsOnTheYamiDemonForm() {
		ServerPlayer player = console.player();
		// Held for 33 ticks, long enough here for both form armour pieces to be worn; the Kikongan
		// itself stays in hand afterwards.
		assertEquals(InteractionResult.CONSUME, use(new ItemStack(item("kikongan")), 33));
		assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(item("yami_demon_form_helmet")));
		assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).is(item("yami_demon_form_chestplate")));
		assertTrue(player.getMainHandItem().is(item("kikongan")));
	}

	@Test
	void kikonganIsRefusedDuringTheFormAndWhileItsCooldownRuns() {
		ServerPlayer player = console.player();
		use(new ItemStack(item("kikongan")), 33);
		// Used again while the form is on, with the printed refusal caught so it can be checked.
		String refused = Printed.by(() -> use(player.getMainHandItem(), 33));
		assertTrue(refused.contains("Turn off Yami Demon Form before using Kikongan"), refused);
		// The form feeds on mana: with none left it ends, and the item cools down with it.
		CloverMagicServerHandler.trySpendMana(player, CloverMagicServerHandler.getCurrentMana(player), "test");
		// After all mana is spent, 40 ticks are given for the form to end and the cooldown to
		// start.
		console.tick(40);
		assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
		assertTrue(player.getCooldowns().isOnCooldown(item("kikongan")));
		// On cooldown the click gives PASS and the form does not come back.
		assertEquals(InteractionResult.PASS, use(player.getMainHandItem(), 33));
		assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
	}

	@Test
	void spiritScrollNeedsItsMagicAndIsUsedUpOnlyByABond() {
		ServerPlayer player = console.player();
		// Without Fire magic unlocked the scroll is refused with FAIL and stays in hand.
		assertEquals(InteractionResult.FAIL, use(new ItemStack(item("fire_scroll")), 25));
		assertTrue(player.getMainHandItem().is(item("fire_scroll")));

		console.run("/ixnetix unlock magic fire_magna");
		use(player.getMainHandItem(), 25);
		assertTrue(player.getMainHandItem().isEmpty());
		// The new bond is read back from the command's printed list of the player's powers.
		assertTrue(console.run("/ixnetix get all").contains("Spirit (Fire)"));

		// A second scroll finds the bond taken and is kept.
		String kept = Printed.by(() -> use(new ItemStack(item("fire_scroll")), 25));
		assertTrue(kept.contains("You already have a spirit"), kept);
		assertTrue(player.getMainHandItem().is(item("fire_scroll")));
	}

	@Test
	void broomFallsBackIntoTheInventoryWhenManaRunsOut() {
		ServerPlayer player = console.player();
		// One held tick is enough: the player rides a broom entity and the item has left the hand.
		use(new ItemStack(item("broom_item")), 1);
		assertInstanceOf(BroomEntityEntity.class, player.getVehicle());
		assertTrue(player.getMainHandItem().isEmpty());

		// With mana gone, 25 ticks pass and the broom comes back as exactly one item.
		CloverMagicServerHandler.trySpendMana(player, CloverMagicServerHandler.getCurrentMana(player), "test");
		console.tick(25);
		assertEquals(null, player.getVehicle());
		assertEquals(1, player.getInventory().countItem(item("broom_item")));
	}

	@Test
	void carriedStonesAndAntiMagicSwordsChangeTheCarriersMana() {
		ServerPlayer player = console.player();
		// Max mana is read before any stone is carried; two red stones add 200 together, and one
		// blue stone adds 200 more, for 400.
		int base = CloverProgressionData.maxMana(player);
		player.getInventory().add(new ItemStack(item("red_magic_stone")));
		player.getInventory().add(new ItemStack(item("red_magic_stone")));
		// Two ticks let the carried stones be counted before max mana is read.
		console.tick(2);
		assertEquals(base + 200, CloverProgressionData.maxMana(player));
		player.getInventory().add(new ItemStack(item("blue_magic_stone")));
		console.tick(2);
		assertEquals(base + 400, CloverProgressionData.maxMana(player));

		// A Demon-Destroyer drains 3 mana a tick from a carrier whose magic is not Anti-Magic.
		int mana = CloverMagicServerHandler.getCurrentMana(player);
		player.getInventory().add(new ItemStack(item("demon_destroyer")));
		console.tick(10);
		// Ten ticks at 3 a tick would take 30, so a drop of at least 25 passes.
		assertTrue(CloverMagicServerHandler.getCurrentMana(player) <= mana - 25, "mana " + CloverMagicServerHandler.getCurrentMana(player));
		console.run("/ixnetix unlock magic anti_magic");
		// One tick is given after the unlock so the mana baseline is taken once Anti-Magic is in
		// effect.
		console.tick(1);
		mana = CloverMagicServerHandler.getCurrentMana(player);
		console.tick(10);
		assertTrue(CloverMagicServerHandler.getCurrentMana(player) >= mana);
	}

	@Test
	void weaponsServeOnlyTheHandsTheyBelongTo() {
		ServerPlayer player = console.player();
		// A bandit is placed 1.5 blocks along X from the player so the direct attack call has a
		// target.
		LivingEntity bandit = IxnetixModEntities.BANDIT.get().create(player.serverLevel());
		bandit.moveTo(player.getX() + 1.5, player.getY(), player.getZ(), 0.0F, 0.0F);
		player.serverLevel().addFreshEntity(bandit);
		player.getInventory().setItem(0, new ItemStack(item("demon_slayer")));
		// Ticks pass before each hit so the held sword's state is applied before health is
		// compared.
		console.tick(25);
		float health = bandit.getHealth();
		player.attack(bandit);
		assertEquals(health, bandit.getHealth(), "an Anti-Magic sword gives no hit without sword powers");
		console.run("/ixnetix unlock magic anti_magic");
		console.tick(25);
		player.attack(bandit);
		assertTrue(bandit.getHealth() < health);

		// A summoned blade held by someone who did not summon it fades at once.
		player.getInventory().setItem(1, new ItemStack(item("lemiel_light_sword")));
		// One tick is enough for the held blade to be taken from slot 1.
		console.tick(1);
		assertTrue(player.getInventory().getItem(1).isEmpty());
	}

	@Test
	void rightClickingALichtSwordOpensItsGuardOnTheServer() {
		ServerPlayer player = console.player();
		player.getInventory().setItem(player.getInventory().selected, new ItemStack(item("demon_slayer_licht")));
		// One tick lets the new held item reach the client before the use key is pressed through
		// the console.
		console.tick(1);
		String out = console.run("key key.use");
		assertTrue(out.contains("Deflect"), out);
	}

	@Test
	void aDroppedSummonedBladeVanishes() {
		ServerPlayer player = console.player();
		player.getInventory().setItem(player.getInventory().selected, new ItemStack(item("bone_sword")));
		console.tick(1);
		console.run("key key.drop");
		console.tick(1);
		// Nothing dropped is left as an item entity within 8 blocks of the player.
		assertTrue(player.serverLevel().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8)).isEmpty());
	}

	@Test
	void sneakUsingAGrimoireSendsItOutAsItsFloatingForm() {
		ServerPlayer player = console.player();
		player.setShiftKeyDown(true);
		// Sneaking is on and the key is held for no ticks, so only the first click acts.
		assertEquals(InteractionResult.CONSUME, use(GrimoireItem.createForMagicType(3), 0));
		assertTrue(player.getMainHandItem().isEmpty());
		// The first grimoire entity within 8 blocks is taken; the test fails with an exception if
		// there is none.
		GrimoireEntity grimoire = player.serverLevel().getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(8)).get(0);
		assertTrue(grimoire.isOwnedBy(player));
	}
}
