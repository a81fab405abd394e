/*
 * Runs the mod's server-side systems inside live consoles: mana regeneration, the black market
 * auction, story quests, missions, kill rewards and titles, world challenges, squads and the star
 * festival, Ki training, glow teams, mana pressure and spell unlocks. Tests set state with
 * commands or direct data calls, send client payloads through PacketDistributor and then tick the
 * console so the server handles them. They read results back from the data classes or from the
 * text the console printed. killWithAPunch is shared by the kill tests: it brings a target down
 * with one attack and returns what was printed meanwhile.
 */
package net.ixnetix.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.ixnetix.Printed;
import net.ixnetix.booth.EiliaBoothData;
import net.ixnetix.client.CloverBlackMarketClientState;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.init.CloverCloakItems;
import net.ixnetix.init.CloverEventGameRules;
import net.ixnetix.item.CloverMarketItemData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.challenge.CloverChallengeData;
import net.ixnetix.challenge.CloverChallengeRules;
import net.ixnetix.network.CloverBlackMarketBidPayload;
import net.ixnetix.network.CloverChallengeApplyPayload;
import net.ixnetix.network.CloverMissionActionPayload;
import net.ixnetix.network.CloverQuestActionPayload;
import net.ixnetix.social.CloverEarnedTitles;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class ServerSystemsTest {
	private static int mana(ServerPlayer player) {
		// Read straight from persistent data, so it shows the stored value without going through
		// any progression getter.
		return player.getPersistentData().getInt("ixnetix_mana");
	}

	private static CloverBlackMarketData.MarketSnapshot market(Console console) {
		// The tests call this again after each change instead of reusing a snapshot taken before
		// it.
		return CloverBlackMarketData.get(console.server()).snapshotFor(console.player());
	}

	@Test
	void serverTicksRegenerateManaAndEndTheBlackMarketWithTheWinnerPaid() {
		try (Console console = Console.start()) {
			console.command("/ixnetix set race human");
			console.command("/ixnetix set character yuno");
			ServerPlayer player = console.player();
			// Mana must start below max, or the rise checked after 100 ticks could not show.
			int start = mana(player), max = CloverProgressionData.maxMana(player);
			assertTrue(start < max, start + " of " + max);
			// A hundred ticks, five seconds, must raise mana without passing max.
			console.tick(100);
			assertTrue(mana(player) > start, "no mana came back: " + start + " -> " + mana(player));
			assertTrue(mana(player) <= max);

			// New cycles until a listing is an Eilia's booth above tier 0, the tier a stack without data reads as;
			// the winner gets its listed tier and percent.
			int slot = -1;
			// Up to 200 forced endings, each opening a new cycle, until a booth listed above tier
			// 0 appears.
			for (int cycle = 0; cycle < 200 && slot < 0; cycle++) {
				console.command("/ixnetix debug blackmarket end");
				slot = List.of(market(console).itemIds()).indexOf("ixnetix:eilias_booth");
				// A tier 0 booth is skipped because a stack with no data reads as tier 0 too, so
				// it could not show that the tier was carried over.
				if (slot >= 0 && market(console).rarityIndexes()[slot] == 0) slot = -1;
			}
			CloverBlackMarketData.MarketSnapshot before = market(console);
			// Each listing is drawn from its rarity's item pool: a mod item whose stats the market rolls.
			for (String id : before.itemIds()) assertTrue(CloverMarketItemData.supportsRoll(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)))), id);
			// Funding 1000 above the minimum bid leaves a known balance afterwards: yul minus that
			// minimum.
			int yul = before.minBids()[slot] + 1000;
			console.command("/ixnetix set yul " + yul);
			// The bid is sent from the client side as a payload, so the server's deduction only
			// shows after the next tick.
			PacketDistributor.sendToServer(new CloverBlackMarketBidPayload(slot, before.minBids()[slot]));
			console.tick(1);
			assertEquals(yul - before.minBids()[slot], CloverProgressionData.yul(player));
			String listed = before.itemData()[slot];
			// The listing's data text starts with the healing percent, read as the digits before
			// the first %.
			int tier = before.rarityIndexes()[slot], percent = Integer.parseInt(listed.substring(0, listed.indexOf('%')));
			// The client's copy of the listed stack already carries the listed tier.
			assertEquals(tier, EiliaBoothData.tier(CloverBlackMarketClientState.itemStack(slot)), listed);
			console.command("/ixnetix debug blackmarket settime 1");
			// After settime 1, the console's tick command runs 25 ticks and its printed text is
			// searched for the end message.
			String ended = console.run("tick 25");
			assertTrue(ended.contains("Black Market auctions have ended"), ended);
			// Finds the won booth in the main inventory; orElseThrow ends the test if the winner
			// was not given one.
			ItemStack booth = player.getInventory().items.stream().filter(EiliaBoothData::matches).findFirst().orElseThrow();
			assertEquals(tier, EiliaBoothData.tier(booth), listed);
			assertEquals(percent, EiliaBoothData.healing(booth), listed);
			CloverBlackMarketData.MarketSnapshot after = market(console);
			assertEquals(-1, after.playerBidSlot());
			// 20 × 60 × 10 is ten minutes of ticks; more time than that remaining shows a new
			// market was opened after the end.
			assertTrue(after.ticksRemaining() > 20 * 60 * 10, "the next market was not opened: " + after.ticksRemaining());
		}
	}

	@Test
	void bidsFollowTheMarketRules() {
		try (Console console = Console.start()) {
			console.command("/ixnetix set race human");
			console.command("/ixnetix set yul 5000");
			ServerPlayer player = console.player();
			CloverBlackMarketData data = CloverBlackMarketData.get(console.server());
			// Minimum bids are read from listings 1 to 4.
			int opening = market(console).minBids()[1];
			// A bid on listing 9 is refused even with the whole 5000 yul.
			assertFalse(data.bid(player, 9, 5000));
			assertTrue(data.bid(player, 1, opening));
			assertEquals(5000 - opening, CloverProgressionData.yul(player));
			// Moving the bid to another listing refunds the first one.
			int other = market(console).minBids()[2];
			// other is read after the first bid; a balance of exactly 5000 − other shows the first
			// bid was refunded.
			assertTrue(data.bid(player, 2, other));
			assertEquals(5000 - other, CloverProgressionData.yul(player));
			assertEquals(2, market(console).playerBidSlot());
			// A bid raises that listing's next minimum above itself.
			assertTrue(market(console).minBids()[2] > other);
			// A million, far above the player's balance, is refused.
			assertFalse(data.bid(player, 3, 1_000_000));
			// In the final minute a bidder keeps to the offer they chose; a late bid sets the timer to thirty seconds.
			data.setTicksRemaining(20 * 50);
			assertFalse(data.bid(player, 3, market(console).minBids()[3]));
			// Twenty seconds left; resetPlayer drops the earlier bid and yul is refilled, so the
			// bid on listing 4 is a first bid.
			data.setTicksRemaining(20 * 20);
			data.resetPlayer(player);
			CloverProgressionData.setYul(player, 5000);
			assertTrue(data.bid(player, 4, market(console).minBids()[4]));
			// That late bid raised the timer from 20 to 30 seconds, 600 ticks.
			assertEquals(20 * 30, market(console).ticksRemaining());
		}
	}

	@Test
	void aStoryQuestBecomesReadyOnItsTriggerAndPaysOnceWhenClaimed() {
		try (Console console = Console.start()) {
			console.command("/ixnetix set race human");
			ServerPlayer player = console.player();
			assertEquals(CloverQuestData.STATUS_AVAILABLE, CloverQuestData.status(player, CloverQuestData.OBTAIN_GRIMOIRE));
			assertEquals(CloverQuestData.STATUS_LOCKED, CloverQuestData.status(player, CloverQuestData.ENTRANCE_EXAM));
			// A claim before the trigger changes nothing; the quest stays available.
			PacketDistributor.sendToServer(new CloverQuestActionPayload(CloverQuestData.OBTAIN_GRIMOIRE, CloverQuestData.ACTION_CLAIM));
			console.tick(1);
			assertEquals(CloverQuestData.STATUS_AVAILABLE, CloverQuestData.status(player, CloverQuestData.OBTAIN_GRIMOIRE));

			// Setting a character is the trigger that makes the grimoire quest ready.
			console.command("/ixnetix set character yuno");
			assertEquals(CloverQuestData.STATUS_READY, CloverQuestData.status(player, CloverQuestData.OBTAIN_GRIMOIRE));
			// Level and XP are folded into one number, level × 100000 + XP, so a level-up that
			// lowers XP still counts as a gain.
			int xp = CloverProgressionData.xp(player) + CloverProgressionData.level(player) * 100_000, yul = CloverProgressionData.yul(player);
			// Claimed twice; the yul check below shows only one reward was paid.
			for (int claim = 0; claim < 2; claim++) {
				PacketDistributor.sendToServer(new CloverQuestActionPayload(CloverQuestData.OBTAIN_GRIMOIRE, CloverQuestData.ACTION_CLAIM));
				console.tick(1);
			}
			assertEquals(CloverQuestData.STATUS_COMPLETED, CloverQuestData.status(player, CloverQuestData.OBTAIN_GRIMOIRE));
			assertEquals(yul + CloverQuestData.rewardYul(CloverQuestData.OBTAIN_GRIMOIRE), CloverProgressionData.yul(player));
			assertTrue(CloverProgressionData.xp(player) + CloverProgressionData.level(player) * 100_000 > xp);
			// Finishing the first quest opens the entrance exam.
			assertEquals(CloverQuestData.STATUS_AVAILABLE, CloverQuestData.status(player, CloverQuestData.ENTRANCE_EXAM));
			// An operator's completion of a later quest does not complete the ones before it.
			console.command("/ixnetix quest complete " + CloverQuestData.id(CloverQuestData.WIZARD_KING));
			assertTrue(CloverQuestData.completed(player, CloverQuestData.WIZARD_KING));
			assertFalse(CloverQuestData.completed(player, CloverQuestData.ENTRANCE_EXAM));
		}
	}

	@Test
	void banditAndCaptainKillsPayRewardsAndTitles() {
		try (Console console = Console.start()) {
			console.command("/ixnetix set race human");
			console.command("/ixnetix set status peasant");
			ServerPlayer player = console.player();
			assertTrue(console.run("/ixnetix add bandit 1").contains("Tier 1"));
			// The first bandit found within 16 blocks is the one just summoned.
			BanditEntity bandit = player.serverLevel().getEntitiesOfClass(BanditEntity.class, player.getBoundingBox().inflate(16)).get(0);
			String kill = killWithAPunch(console, bandit);
			assertTrue(kill.contains("Bandit defeated: +20 XP"), kill);
			// XP now equals the 20 the kill message reported.
			assertEquals(20, CloverProgressionData.xp(player));

			// A peasant who brings down a captain earns Out of Your League; a commoner does not.
			MereoleonaEntity captain = IxnetixModEntities.MEREOLEONA.get().spawn(player.serverLevel(), player.blockPosition().east(2), MobSpawnType.SPAWN_EGG);
			assertTrue(killWithAPunch(console, captain).contains("Title unlocked: Out of Your League"));
			console.command("/ixnetix set status commoner");
			MereoleonaEntity another = IxnetixModEntities.MEREOLEONA.get().spawn(player.serverLevel(), player.blockPosition().east(2), MobSpawnType.SPAWN_EGG);
			String second = killWithAPunch(console, another);
			// The kill itself happens; only the title is withheld from a commoner.
			assertFalse(another.isAlive());
			assertFalse(second.contains("Title unlocked"), second);
		}
	}

	@Test
	void aMissionCountsItsKillsAndPaysOnceClaimed() {
		try (Console console = Console.start()) {
			console.command("/ixnetix set race human");
			ServerPlayer player = console.player();
			// Normal missions open only after ten easy ones.
			PacketDistributor.sendToServer(new CloverMissionActionPayload(CloverMissionData.BANDIT_SCOUT, CloverMissionData.ACTION_ACCEPT));
			console.tick(1);
			assertFalse(CloverMissionData.accepted(player, CloverMissionData.BANDIT_SCOUT));
			PacketDistributor.sendToServer(new CloverMissionActionPayload(CloverMissionData.MONSTER_CLEANUP, CloverMissionData.ACTION_ACCEPT));
			console.tick(1);
			assertTrue(CloverMissionData.accepted(player, CloverMissionData.MONSTER_CLEANUP));
			// Each counted kill summons a bandit and kills the first living one found, so an
			// earlier corpse is never picked.
			int target = CloverMissionData.target(CloverMissionData.MONSTER_CLEANUP);
			for (int kill = 0; kill < target; kill++) {
				console.command("/ixnetix add bandit 1");
				killWithAPunch(console, player.serverLevel().getEntitiesOfClass(BanditEntity.class, player.getBoundingBox().inflate(16), LivingEntity::isAlive).get(0));
			}
			assertEquals(target, CloverMissionData.progress(player, CloverMissionData.MONSTER_CLEANUP));
			int level = CloverProgressionData.level(player), xp = CloverProgressionData.xp(player);
			// Claimed twice; the status reads claimed either way.
			for (int claim = 0; claim < 2; claim++) {
				PacketDistributor.sendToServer(new CloverMissionActionPayload(CloverMissionData.MONSTER_CLEANUP, CloverMissionData.ACTION_CLAIM));
				console.tick(1);
			}
			assertEquals(CloverMissionData.STATUS_CLAIMED, CloverMissionData.status(player, CloverMissionData.MONSTER_CLEANUP));
			// Either a level or an XP rise counts, since the pay may level the player up and lower
			// XP.
			assertTrue(CloverProgressionData.level(player) > level || CloverProgressionData.xp(player) > xp);
		}
	}

	@Test
	void theChallengeChosenForTheWorldHoldsAndMayNotBeSwapped() {
		try (Console console = Console.start()) {
			console.command("/ixnetix set race human");
			ServerPlayer player = console.player();
			PacketDistributor.sendToServer(new CloverChallengeApplyPayload(CloverChallengeData.ONE_HEART));
			// Two ticks let the payload arrive and the challenge take effect.
			console.tick(2);
			// One heart is 2.0 health.
			assertEquals(2.0F, player.getMaxHealth());
			// Infinite mana is stored as the display maximum.
			assertEquals(CloverChallengeRules.INFINITE_DISPLAY_MAX, mana(player));
			// A second choice is refused: ONE_HEART stays active and health stays at 2.
			PacketDistributor.sendToServer(new CloverChallengeApplyPayload(CloverChallengeData.FINITE_MANA));
			console.tick(2);
			assertEquals(CloverChallengeData.ONE_HEART, CloverChallengeData.get(console.server()).activeChallenge());
			assertEquals(2.0F, player.getMaxHealth());
		}
		// A new console for the next challenge, since the first world already holds one.
		try (Console console = Console.start()) {
			console.command("/ixnetix set race human");
			console.command("/ixnetix unlock magic wind_yuno");
			PacketDistributor.sendToServer(new CloverChallengeApplyPayload(CloverChallengeData.MAGIC_CHANGES_EVERY_MINUTE));
			console.tick(2);
			String first = console.run("/ixnetix get magic");
			// Ticks the server directly for the change interval plus 20 ticks, so at least one
			// change is due.
			for (int tick = 0; tick < CloverChallengeData.MAGIC_CHANGE_INTERVAL_TICKS + 20; tick++) console.server().tickServer(() -> true);
			String second = console.run("/ixnetix get magic");
			// Only the challenge's magic is held, and it changes every minute.
			assertTrue(second.matches("(?s).*active=([^;]+); unlocked=\\1\\s*"), second);
			assertFalse(first.equals(second), first + " / " + second);
		}
	}

	@Test
	void aCanonicalSquadGivesItsCloakOnceAndTheStarFestivalAwardsStarChaserAndWaitsTheRulesInterval() {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			// Golden Dawn is joined twice with Black Bulls in between, yet each cloak is given
			// only once.
			console.command("/ixnetix set squad golden_dawn");
			console.command("/ixnetix set squad black_bulls");
			console.command("/ixnetix set squad golden_dawn");
			assertEquals(1, player.getInventory().countItem(CloverCloakItems.GOLDEN_DAWN.get()));
			assertEquals(1, player.getInventory().countItem(CloverCloakItems.BLACK_BULLS.get()));

			CloverSquadData squads = CloverSquadData.get(console.server());
			// The stars needed for Star Chaser are given first, so the title appears in the
			// festival start's output.
			squads.awardDungeonStars(player, CloverEarnedTitles.STAR_CHASER_REQUIREMENT);
			// A 5-minute rule at 1200 ticks per minute gives 6000 ticks remaining.
			console.server().getGameRules().getRule(CloverEventGameRules.STAR_FESTIVAL_MINUTES).set(5, console.server());
			String festival = console.run("/ixnetix debug starfestival start");
			assertTrue(festival.contains("Title unlocked: Star Chaser"), festival);
			assertEquals(5 * 1200, squads.festivalTicksRemaining());
		}
	}

	@Test
	void carryingAllElevenMagicStonesEarnsTheirTitleOnATick() {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			// Adds one of every registered item that has a stone index.
			BuiltInRegistries.ITEM.stream().filter(item -> CloverMagicStoneData.stoneIndex(item) >= 0).forEach(stone -> player.getInventory().add(new ItemStack(stone)));
			// The title is granted on a tick, so 40 ticks are run and their printed text is
			// checked.
			String shown = console.run("tick 40");
			assertTrue(shown.contains("Title unlocked: Gotta Catch Them All"), shown);
		}
	}

	/** The player's fully charged punch on the target, brought down to the last sliver of health first. */
	private static String killWithAPunch(Console console, LivingEntity target) {
		ServerPlayer player = console.player();
		// Near-zero health makes any landed punch lethal.
		target.setHealth(0.01F);
		// Resetting the ticker and then waiting 20 ticks recharges attack strength before the
		// swing.
		player.resetAttackStrengthTicker();
		console.tick(20);
		// Captures the text printed while the attack and the tick after it run, where kill rewards
		// and titles appear.
		String shown = Printed.by(() -> {
			player.attack(target);
			console.tick(1);
		});
		assertFalse(target.isAlive(), "the punch did not kill " + target);
		return shown;
	}

	@Test
	void aPlayerWhoIsNeitherTheOwnerNorAnOperatorMayNotChooseTheChallenge() {
		try (Console console = Console.start()) {
			// With operator status removed, the request is refused and no challenge becomes
			// active.
			console.server().getPlayerList().deop(console.player().getGameProfile());
			PacketDistributor.sendToServer(new CloverChallengeApplyPayload(CloverChallengeData.ONE_HEART));
			console.tick(2);
			assertEquals(CloverChallengeData.NONE, CloverChallengeData.get(console.server()).activeChallenge());
		}
	}

	@Test
	void aMeleeBlowFromAModMobIsNoSpellHitForKiTraining() {
		try (Console console = Console.start()) {
			console.command("/ixnetix set race human");
			console.command("/ixnetix set yul 500");
			ServerPlayer player = console.player();
			LivingEntity yami = IxnetixModEntities.YAMI.get().spawn(player.serverLevel(), player.blockPosition().east(2), MobSpawnType.SPAWN_EGG);
			// Interacting with Yami starts Ki training.
			player.interactOn(yami, net.minecraft.world.InteractionHand.MAIN_HAND);
			assertTrue(CloverProgressionData.kiTrainingStarted(player));
			BanditEntity bandit = IxnetixModEntities.BANDIT.get().spawn(player.serverLevel(), player.blockPosition().west(2), MobSpawnType.SPAWN_EGG);
			// A spell hit awakens Ki one time in fifty, so 400 blows would all but surely do it if they counted.
			for (int blow = 0; blow < 400; blow++) {
				// invulnerableTime is zeroed so each blow lands, and health is refilled so 400
				// blows never kill.
				player.invulnerableTime = 0;
				player.hurt(player.damageSources().mobAttack(bandit), 1.0F);
				player.setHealth(player.getMaxHealth());
			}
			assertFalse(CloverProgressionData.kiUnlocked(player));
		}
	}

	@Test
	void aPlayerWhoLeavesATeamWhileGlowingIsNotPutBackOnItWhenTheGlowEnds() {
		try (Console console = Console.start()) {
			console.run("/ixnetix unlock magic fire_magna");
			ServerPlayer player = console.player();
			String name = player.getScoreboardName();
			var scoreboard = player.getScoreboard();
			// Joined to team red; glowing then moves the player to a bcglow_ team.
			scoreboard.addPlayerToTeam(name, scoreboard.addPlayerTeam("red"));
			player.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.GLOWING, 200));
			console.tick(1);
			assertTrue(scoreboard.getPlayersTeam(name).getName().startsWith("bcglow_"));
			// The player leaves while glowing; when the glow ends they must stay teamless, not go
			// back to red.
			scoreboard.removePlayerFromTeam(name);
			console.tick(1);
			player.removeEffect(net.minecraft.world.effect.MobEffects.GLOWING);
			console.tick(1);
			assertEquals(null, scoreboard.getPlayersTeam(name), "the player was put back on the team they left");
		}
	}

	@Test
	void manaPressureSparesTheCastersOwnPet() {
		try (Console console = Console.start()) {
			console.run("/ixnetix unlock magic fire_magna");
			ServerPlayer player = console.player();
			var pet = IxnetixModEntities.ANTI_BIRD.get().spawn(player.serverLevel(), player.blockPosition().east(2), MobSpawnType.SPAWN_EGG);
			// Tamed to the player so it is the caster's own pet.
			pet.tame(player);
			BanditEntity bandit = IxnetixModEntities.BANDIT.get().spawn(player.serverLevel(), player.blockPosition().west(2), MobSpawnType.SPAWN_EGG);
			// Pressure at 100 lowers the bandit's outgoing damage multiplier below 1, while the
			// pet's stays exactly 1.
			console.run("/ixnetix debug manapressure 100");
			assertTrue(net.ixnetix.network.CloverManaPressureServerHandler.outgoingDamageMultiplier(bandit) < 1.0, "the bandit was not pressed");
			assertEquals(1.0, net.ixnetix.network.CloverManaPressureServerHandler.outgoingDamageMultiplier(pet));
		}
	}

	@Test
	void unlockingEverySpellForAPlayerFromBeforeTheSpellOrdersChangedKeepsThemAll() {
		try (Console console = Console.start()) {
			ServerPlayer player = console.player();
			// A player saved before the newer spell orders carries none of their markers.
			for (String marker : List.of("ixnetix_wind_light_spell_order_v2", "ixnetix_lightning_spell_order_v2",
					"ixnetix_lightning_spell_order_v3", "ixnetix_leviathan_spell_order_v2"))
				player.getPersistentData().remove(marker);
			// Must cover each magic whose spell order markers were removed above.
			CloverSpellDiscoveryData.unlockAllSpells(player);
			for (String magic : List.of("wind_yuno", "light", "lightning", "water_leviathan"))
				assertTrue(CloverSpellDiscoveryData.hasDiscoveredAllSpells(player, CloverMagicData.findMagicType(magic)), magic);
		}
	}
}
