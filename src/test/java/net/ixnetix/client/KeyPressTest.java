/*
 * Presses the mod's key mappings through the console's key command, as a player would, and checks
 * what the server then holds: the selected spell index, mana, combat and dash charges, active
 * skills and transformations. Each test gets a fresh Console from the before-each method and
 * closes it afterwards, so no state carries over between tests. The press helpers close any
 * screen, hold the key for a number of ticks, then tick once so the client sees the release. A tap
 * and a long press differ only in that tick count.
 */
package net.ixnetix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverCombatServerHandler;
import net.ixnetix.network.CloverMagicSelectPayload;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverNachtDevilHandler;
import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's keys, pressed as a player presses them, and what the server does with each press. */
class KeyPressTest {
	/**
	 * Set anew before every test and closed after it, and every helper reads the player from it.
	 */
	private Console console;

	@BeforeEach
	void start() {
		console = Console.start();
		NetworkRegistry.clearFailures();
	}

	@AfterEach
	void close() {
		console.close();
	}

	private ServerPlayer player() {
		return console.player();
	}

	private int selectedSpell() {
		// The server keeps the chosen spell as a zero-based index in the player's persistent data,
		// so 1 is the second spell.
		return player().getPersistentData().getInt("ixnetix_selected_spell_index");
	}

	private int mana() {
		return CloverMagicServerHandler.getCurrentMana(player());
	}

	/** Presses the key for one tick, then lets the client see it released. */
	private String press(String key) {
		return hold(key, 1);
	}

	/** Holds the key down for the given ticks, then lets the client see it released. */
	private String hold(String key, int ticks) {
		// Closes any screen first so each press starts with no screen open, for example a wheel
		// left by an earlier long press.
		Minecraft.getInstance().setScreen(null);
		// The command's text is returned, joined with the tick's, so callers can look for server
		// messages such as the mana refusal.
		String out = console.run("key key.ixnetix." + key + " " + ticks);
		return out + console.run("tick 1");
	}

	/**
	 * A spell that charges is cast on release only once the server's confirmation of the charge
	 * has reached the client, a tick after the press, so the key is held for three ticks.
	 */
	private String cast() {
		String out = hold("use_spell", 3);
		// Ten more ticks pass, so mana is read well after the cast.
		return out + console.run("tick 10");
	}

	/** Holds the key with sneak on one key line. */
	private String sneaking(String key, int ticks) {
		// Both mappings are named on one key line, so sneak is held for exactly the same ticks as
		// the key.
		return hold(key + "+key.sneak", ticks);
	}

	@Test
	void switchSpellThenUseSpellCastsTheChosenSpellOnTheServer() {
		console.run("/ixnetix set character yuno");
		// Two ticks let the character change settle before any key is pressed.
		console.tick(2);
		press("switch_spell");
		press("switch_spell");
		assertEquals(1, selectedSpell(), "two presses from the last spell wrap to the first, then move to the second");
		int before = mana();
		cast();
		// Mana must fall by more than 50, not merely change.
		assertTrue(mana() < before - 50, "Swift White Hawk is cast and paid for: " + before + " -> " + mana());
		assertEquals(List.of(), NetworkRegistry.failures());
	}

	@Test
	void aSpellIsRefusedOnCooldownAndWithoutEnoughMana() {
		console.run("/ixnetix set character yuno");
		console.tick(2);
		press("switch_spell");
		press("switch_spell");
		cast();
		int afterFirst = mana();
		assertTrue(afterFirst < 200, "the first cast is paid: " + afterFirst);
		cast();
		// Equal or higher mana passes, since no cost is paid but mana may still rise during the
		// ticks.
		assertTrue(mana() >= afterFirst, "on cooldown the second press costs nothing: " + afterFirst + " -> " + mana());

		console.run("/ixnetix reset cooldown");
		cast();
		int afterSecond = mana();
		assertTrue(afterSecond < afterFirst, "once the cooldown is reset the spell casts again");
		console.run("/ixnetix reset cooldown");
		// Two paid casts have left mana below this spell's cost, so this third attempt is refused
		// and its output carries the message.
		String refused = cast();
		assertTrue(mana() >= afterSecond, "with less mana than the spell costs nothing is spent: " + afterSecond + " -> " + mana());
		// Lowercased, so the check does not depend on the message's capitals.
		assertTrue(refused.toLowerCase().contains("not enough mana"), refused);
	}

	@Test
	void switchSpellWrapsForwardAndSneakingStepsBack() {
		console.run("/ixnetix set character yuno");
		console.tick(2);
		int start = selectedSpell();
		press("switch_spell");
		int next = selectedSpell();
		assertNotEquals(start, next);
		sneaking("switch_spell", 1);
		assertEquals(start, selectedSpell(), "a sneaking press steps back to the spell before");
		// The count comes from the client's state for the active magic, so the loop makes exactly
		// one full turn whatever spells the character has.
		int count = CloverMagicClientState.unlockedSpellCount(CloverMagicClientState.activeMagicType());
		for (int i = 0; i < count; i++) press("switch_spell");
		assertEquals(start, selectedSpell(), "one press per spell comes round to the same spell");

		// Twelve ticks make a long press: the wheel opens, and letting go without a pick leaves
		// the spell as it was.
		hold("switch_spell", 12);
		assertEquals(start, selectedSpell(), "a long press opens the wheel and changes nothing on release");
	}

	@Test
	void switchModeTapTogglesCombatWhileAHoldOpensTheMagicWheel() {
		console.run("/ixnetix set character yuno");
		console.tick(2);
		// A dash starts from the ground; the console's world has no terrain, so the player is put
		// on the ground as the client's move report would put it.
		player().setOnGround(true);
		CompoundTag data = player().getPersistentData();
		press("switch_mode");
		assertTrue(CloverCombatServerHandler.isCombatMode(player()));
		// Dodge charges apply in combat mode and dash charges outside it, and each press must use
		// exactly one charge of the right kind.
		int dodges = data.getInt("ixnetix_combat_dodge_charges");
		press("dash");
		assertEquals(dodges - 1, data.getInt("ixnetix_combat_dodge_charges"), "in combat mode the dash key dodges");
		press("switch_mode");
		assertFalse(CloverCombatServerHandler.isCombatMode(player()));
		int dashes = data.getInt("ixnetix_dash_charges");
		double z = player().getZ();
		press("dash");
		assertEquals(dashes - 1, data.getInt("ixnetix_dash_charges"));
		assertNotEquals(z, player().getZ(), "the dash moves the player");

		Minecraft.getInstance().setScreen(null);
		KeyMapping mode = KeyMapping.get("key.ixnetix.switch_mode");
		// The mapping is pressed directly rather than through hold, which releases at once, so the
		// open wheel can be seen before the release.
		mode.press();
		console.tick(12);
		assertInstanceOf(CloverMagicTypeWheelScreen.class, Minecraft.getInstance().screen);
		mode.release();
		console.tick(1);
		assertNull(Minecraft.getInstance().screen);
		assertFalse(CloverCombatServerHandler.isCombatMode(player()), "a long press never toggles combat mode");

		int magic = CloverMagicServerHandler.getActiveMagicType(player());
		// Unlike the unsneaked long press above, this one must change the active magic.
		sneaking("switch_mode", 12);
		assertNotEquals(magic, CloverMagicServerHandler.getActiveMagicType(player()), "a long sneaking press selects the next magic");
	}

	@Test
	void theOtherKeysActOnTheServer() {
		press("use_skill");
		// No character is set yet, so no skill is unlocked and the press must leave Mana Skin off.
		assertFalse(CloverSkillCooldownServerHandler.isManaSkinActive(player()), "no skill is unlocked yet");

		console.run("/ixnetix set character yuno");
		console.run("/ixnetix unlock magic shadow");
		// Mana is reset so the skill presses below are not refused for lack of it.
		console.run("/ixnetix reset mana");
		console.tick(2);
		press("use_skill");
		assertTrue(CloverSkillCooldownServerHandler.isManaSkinActive(player()));
		// A second press turns the skill off again, so the key toggles it.
		press("use_skill");
		assertFalse(CloverSkillCooldownServerHandler.isManaSkinActive(player()));

		press("transformations");
		// Any id from zero up passes.
		assertTrue(CloverTransformationServerHandler.activeTransformationId(player()) >= 0,
				"releasing the key applies the transformation under the wheel's pointer");

		assertTrue(press("combo").contains("partner"), "the combo key asks the server for a partner");

		// The magic wheel picks Shadow; its transformations key opens the Nacht forms, and 4 takes Gallus.
		PacketDistributor.sendToServer(new CloverMagicSelectPayload(CloverMagicData.findMagicType("shadow")));
		press("transformations");
		assertInstanceOf(CloverNachtFormScreen.class, Minecraft.getInstance().screen);
		Minecraft.getInstance().screen.keyPressed(52, 0, 0);
		console.tick(1);
		assertEquals(8, CloverNachtDevilHandler.mask(player()));
		press("gallus_crow");
		// A nonzero time is stored once the crow key takes effect.
		assertTrue(player().getPersistentData().getLong("ixnetix_nacht_crow_until") > 0);
		press("gallus_flight");
		assertTrue(CloverNachtDevilHandler.flightActive(player()));
		assertEquals(List.of(), NetworkRegistry.failures());
	}
}
