/*
 * Opens every mod screen by the route a player or the server would use: a key, a command, an item,
 * a block, an entity or a payload. Each route is a record naming the screen class it must produce
 * and an opener that runs against one shared console. Before each route, payload failures are
 * cleared and the screen is closed, and after it every key is released. Problems are collected
 * rather than thrown at once, so one run lists every broken route. A second test buys an
 * anti-magic tree node through its on-screen buttons.
 */
package net.ixnetix.client;

import static net.ixnetix.client.ScreenInput.click;
import static net.ixnetix.client.ScreenInput.field;
import static net.ixnetix.client.ScreenInput.giveGrimoire;
import static net.ixnetix.client.ScreenInput.hold;
import static net.ixnetix.client.ScreenInput.mc;
import static net.ixnetix.client.ScreenInput.openGrimoire;
import static net.ixnetix.client.ScreenInput.release;
import static net.ixnetix.client.ScreenInput.render;
import static net.ixnetix.client.ScreenInput.skipOriginRoll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.ixnetix.dungeon.DungeonGates;
import net.ixnetix.entity.WanderingMerchantEntity;
import net.ixnetix.init.IxnetixModBlocks;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverCorridorStatePayload;
import net.ixnetix.network.CloverLeviathanOfferPayload;
import net.ixnetix.network.CloverMagicSelectPayload;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Every screen that a key, a command, an item, a block, an entity or a server's message opens:
 * each is opened that way, laid out in the 427x240 GUI, ticked and drawn with the mouse across it.
 */
class ScreenOpeningPathsTest {
	/**
	 * The name labels problem messages, and the class is the screen the opener must leave open.
	 */
	private record Path(String name, Class<? extends Screen> screen, Consumer<Console> open) {
	}

	@Test
	void eachScreenOpensFromItsOwnPathAndDrawsWithoutError() {
		try (Console console = Console.start()) {
			skipOriginRoll(console);
			giveGrimoire(console);
			// Everything a later route needs is unlocked once at the start, since all routes share
			// this player.
			console.run("/ixnetix unlock magic all");
			console.run("/ixnetix unlock skill reinforcementmagic");
			ServerLevel level = console.server().overworld();
			// An 81 by 81 grass floor at height 64 gives the routes ground around the player. Flag
			// 3 both updates neighbouring blocks and sends the change to clients.
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) level.setBlock(new BlockPos(x, 64, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
			console.tick(2);

			// Each opener must leave its screen open, and the wheels need their key still held,
			// which is why hold does not release until the loop's own release.
			List<Path> paths = List.of(
					new Path("grimoire key", CloverGrimoireScreen.class, c -> openGrimoire(c)),
					new Path("grimoire page turned onto Skills", CloverSkillTreeHubScreen.class, c -> {
						CloverGrimoireScreen grimoire = openGrimoire(c);
						for (int i = 0; i < 4; i++) grimoire.keyPressed(GLFW.GLFW_KEY_D, 0, 0);
					}),
					new Path("skill tree hub key 1", CloverSkillTreeScreen.class, c -> {
						// Fire magic is selected so that key 1 on the hub opens the skill tree
						// screen; with anti magic the same key opens the anti-magic tree, as the
						// second test shows.
						select(c, "fire_magna");
						CloverGrimoireScreen grimoire = openGrimoire(c);
						for (int i = 0; i < 4; i++) grimoire.keyPressed(GLFW.GLFW_KEY_D, 0, 0);
						// The page turns have replaced the grimoire, so the key goes to whatever
						// screen is now open.
						mc().screen.keyPressed(GLFW.GLFW_KEY_1, 0, 0);
					}),
					new Path("switch spell held", CloverSpellWheelScreen.class, c -> hold(c, "key.ixnetix.switch_spell", 11)),
					new Path("switch skill held", CloverSkillWheelScreen.class, c -> hold(c, "key.ixnetix.switch_skill", 1)),
					new Path("transformations held", CloverTransformationWheelScreen.class, c -> {
						select(c, "fire_magna");
						hold(c, "key.ixnetix.transformations", 1);
					}),
					new Path("transformations held with shadow magic", CloverNachtFormScreen.class, c -> {
						// This uses the same key as the previous route, and the chosen magic
						// decides which screen opens.
						select(c, "shadow");
						hold(c, "key.ixnetix.transformations", 1);
					}),
					new Path("switch mode held", CloverMagicTypeWheelScreen.class, c -> hold(c, "key.ixnetix.switch_mode", 11)),
					new Path("wizard emperor key", CloverWizardEmperorMenu.class, c -> c.pressKey("key.ixnetix.wizard_emperor")),
					new Path("reinforcement used while sneaking", CloverReinforcementScreen.class, c -> {
						// Key 1 on the skill wheel picks a skill before the wheel's key is let go,
						// and the sneaking use then opens the reinforcement screen.
						hold(c, "key.ixnetix.switch_skill", 1);
						mc().screen.keyPressed(GLFW.GLFW_KEY_1, 0, 0);
						release(c);
						c.run("key key.sneak+key.ixnetix.use_skill");
						c.tick(1);
					}),
					new Path("/ixnetix magicchances", CloverMagicChancesScreen.class, c -> c.run("/ixnetix magicchances")),
					new Path("/ixnetix debug 3danimator", Clover3DAnimatorScreen.class, c -> c.run("/ixnetix debug 3danimator")),
					new Path("/ixnetix debug starfestival start", CloverStarFestivalScreen.class, c -> c.run("/ixnetix debug starfestival start")),
					new Path("/ixnetix unlock devil liebe", CloverLiebeBondScreen.class, c -> {
						select(c, "anti_magic");
						c.run("/ixnetix unlock devil liebe");
					}),
					new Path("merchant used", CloverMerchantScreen.class, c -> {
						c.run("/ixnetix add wandering_merchant supply");
						// If no merchant is found, get(0) throws, and the loop records that as
						// this route's problem.
						WanderingMerchantEntity merchant = level.getEntitiesOfClass(WanderingMerchantEntity.class, c.player().getBoundingBox().inflate(64)).get(0);
						mc().gameMode.interact(mc().player, merchant, InteractionHand.MAIN_HAND);
					}),
					new Path("devil binding altar used", DevilBindingScreen.class, c -> {
						BlockPos pos = c.player().blockPosition().east(2);
						level.setBlock(pos, IxnetixModBlocks.DEVIL_BINDING_ALTAR.get().defaultBlockState(), 3);
						// Uses the top face of the altar two blocks east, as a right click from
						// the client would.
						mc().gameMode.useItemOn(mc().player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
					}),
					new Path("dungeon portal entered", DungeonEntryScreen.class, c -> {
						c.run("/ixnetix dungeon spawn");
						DungeonGates.Data gate = DungeonGates.nearest(c.player());
						// The player is moved onto the centre of the gate's origin block before
						// entering it.
						c.player().teleportTo(gate.origin.getX() + 0.5, gate.origin.getY(), gate.origin.getZ() + 0.5);
						DungeonGates.enter(c.player(), gate.origin);
					}),
					new Path("Finral's locations", CloverFinralLocationsScreen.class, c -> {
						select(c, "spatial");
						c.run("/ixnetix unlock spell spatial all");
						sneakCast(c, 0);
					}),
					new Path("fate targets", CloverFateTargetsScreen.class, c -> {
						select(c, "thread");
						c.run("/ixnetix unlock spell thread all");
						sneakCast(c, 2);
					}),
					new Path("Leviathan's offer", CloverLeviathanPactScreen.class, c -> PacketDistributor.sendToPlayer(c.player(),
							new CloverLeviathanOfferPayload(c.server().overworld().getGameTime() + 6000L))),
					new Path("corridor mark saved", CloverCorridorScreen.class, c -> {
						Vec3 at = c.player().position();
						// Sends the player's own id, dimension and position as the corridor's
						// state, and the client must open its screen on receipt.
						PacketDistributor.sendToPlayer(c.player(), new CloverCorridorStatePayload(c.player().getUUID(), 0,
								c.player().level().dimension().location().toString(), at.x, at.y, at.z, 0, 0));
					}));

			List<String> problems = new ArrayList<>();
			for (Path path : paths) {
				NetworkRegistry.clearFailures();
				mc().setScreen(null);
				// One client tick lets the client settle with no screen before the route runs.
				console.clientTick();
				String error = null;
				try {
					path.open.accept(console);
					Screen screen = mc().screen;
					if (!path.screen.isInstance(screen)) {
						problems.add(path.name + " opened " + screen + " instead of " + path.screen.getSimpleName());
					} else {
						// One tick before drawing, as the game ticks a screen between frames.
						screen.tick();
						// Seven columns (0 to 366) by six rows (0 to 200) give 42 frames, with the
						// mouse spread over the 427 by 240 GUI.
						for (int x = 0; x < 427; x += 61) for (int y = 0; y < 240; y += 40) render(screen, x, y);
					}
				} catch (RuntimeException | AssertionError e) {
					// Failed assertions are AssertionErrors, not RuntimeExceptions, so both are
					// caught to keep the remaining routes running.
					error = path.name + ": " + e;
				} finally {
					// Without this, keys held by an opener would stay down into the next route.
					release(console);
				}
				if (error != null) problems.add(error);
				// Payload failures are charged to the route during which they were recorded.
				NetworkRegistry.failures().forEach(t -> problems.add(path.name + ": payload failed " + t));
			}
			assertEquals(List.of(), problems);
		}
	}

	@Test
	void anAntiMagicUsersManaSealOpensTheAntiMagicTreeWhoseUnlockButtonBuysTheNode() {
		try (Console console = Console.start()) {
			skipOriginRoll(console);
			console.run("/ixnetix unlock magic all");
			select(console, "anti_magic");
			giveGrimoire(console);
			// Level and skill points are set before the tree is opened to buy the node.
			console.run("/ixnetix set level 10");
			console.run("/ixnetix set points skill 3");
			CloverGrimoireScreen grimoire = openGrimoire(console);
			// Turns at most eight pages, stopping as soon as the grimoire is no longer the open
			// screen.
			for (int i = 0; i < 8 && mc().screen == grimoire; i++) grimoire.keyPressed(GLFW.GLFW_KEY_D, 0, 0);
			assertInstanceOf(CloverSkillTreeHubScreen.class, mc().screen).keyPressed(GLFW.GLFW_KEY_1, 0, 0);
			CloverAntiMagicTreeScreen tree = assertInstanceOf(CloverAntiMagicTreeScreen.class, mc().screen);
			// One frame lays the tree out before the clicks.
			render(tree, 0, 0);

			// The Overview tab, the middle of Sword Recall's 140x42 box at 1200, 270 in tree units, then the unlock button.
			click(tree, 250, 70);
			double zoom = (double) field(tree, "zoom");
			// A tree point maps to the screen as pan plus units times zoom. The box's centre is
			// (1270, 291), so with zoom 0.5 and pan (10, 20) the click lands at (645, 165.5).
			click(tree, (double) field(tree, "panX") + (1200 + 70) * zoom, (double) field(tree, "panY") + (270 + 21) * zoom);
			render(tree, 0, 0);
			click(tree, tree.width - 20, tree.height - 70);
			// The unlock is checked on the server after one tick.
			console.tick(1);
			assertTrue(CloverAntiMagicTree.unlocked(console.player(), CloverAntiMagicTree.RECALL));
			// Closing the tree goes back to the hub rather than closing all screens.
			tree.onClose();
			assertInstanceOf(CloverSkillTreeHubScreen.class, mc().screen);
		}
	}

	/** The spell wheel's choice of the spell, then use spell pressed while sneaking. */
	private static void sneakCast(Console console, int spell) {
		console.tick(1);
		// Sets the client's selected spell directly, in place of the wheel.
		CloverMagicClientState.setSelectedSpell(spell);
		console.run("key key.sneak+key.ixnetix.use_spell");
		console.tick(1);
	}

	/** The magic wheel's choice, as the client sends it. */
	private static void select(Console console, String magic) {
		PacketDistributor.sendToServer(new CloverMagicSelectPayload(CloverMagicData.findMagicType(magic)));
		// One tick lets the server apply the choice before the next step.
		console.tick(1);
	}
}
