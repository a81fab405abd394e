/*
 * Runs the mod's mobs on a live server and checks their combat and lifecycle: a boss from a spawn
 * egg that targets the player, hurts them and casts moving spells; every registered ixnetix entity
 * type spawning and ticking; fighters spawned by command and the training dummy; natural-spawn
 * rules; perching, drops and charge scaling; and freezing spells that undo their effects on logout
 * or chunk unload. Each test opens its own Console in try-with-resources. The test reads the
 * dummy's DummyTotal persistent value as the total damage it has taken.
 */
package net.ixnetix.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverChronoAnastasisServerHandler;
import net.ixnetix.network.CloverChronoStasisServerHandler;
import net.ixnetix.network.CloverMineralSpells;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Console;
import net.neoforged.neoforge.event.EventHooks;
import org.junit.jupiter.api.Test;

class EntityCombatTest {
	/** A stone floor under the player, so spawn eggs have a block to be used on; the origin is confirmed, so mobs may target the player. */
	private static BlockPos ground(Console console) {
		console.command("/ixnetix set race human");
		ServerLevel level = console.server().overworld();
		BlockPos below = console.player().blockPosition().below();
		// Lays a 25 by 25 square of stone, from -12 to 12 on both axes, one block below the
		// player.
		for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) level.setBlockAndUpdate(below.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
		return below;
	}

	@Test
	void aBossFromItsSpawnEggFightsThePlayerWithSpellsThatMoveAndExpire() {
		try (Console console = Console.start()) {
			// The egg is used on the stone five blocks east of the player.
			BlockPos floor = ground(console).east(5);
			ServerPlayer player = console.player();
			ServerLevel level = player.serverLevel();
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(IxnetixModItems.MARS_SPAWN_EGG.get()));
			// useItemOn on the top face of the floor block acts like a right-click with the egg.
			player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
			List<MarsEntity> spawned = level.getEntitiesOfClass(MarsEntity.class, player.getBoundingBox().inflate(16));
			assertEquals(1, spawned.size());
			// The egg is used up by spawning one Mars.
			assertTrue(player.getMainHandItem().isEmpty());
			MarsEntity mars = spawned.get(0);
			// The UUID is kept so spells can be matched to Mars through their owner id.
			UUID id = mars.getUUID();
			boolean targeted = false, hurt = false;
			Set<Entity> spells = new HashSet<>();
			Set<Vec3> moved = new HashSet<>();
			int expired = 0;
			for (int tick = 0; tick < 300; tick++) {
				console.tick(1);
				ServerPlayer now = console.player();
				targeted |= mars.getTarget() == now;
				hurt |= now.getHealth() < now.getMaxHealth();
				// The player is healed every tick, which keeps them alive for all 300 ticks and
				// lets each new hit show up as health below the maximum.
				now.setHealth(now.getMaxHealth());
				// Spells are the entities within 64 blocks of Mars whose owner id from
				// CloverMineralSpells is Mars's UUID.
				for (Entity spell : level.getEntities(mars, mars.getBoundingBox().inflate(64), e -> id.equals(CloverMineralSpells.ownerId(e)))) {
					spells.add(spell);
					// The set holds each distinct position a spell was seen at, so a spell that
					// moves adds more than one.
					moved.add(spell.position());
				}
				// Each removed spell is counted once, because the next line drops it from the
				// tracked set.
				for (Entity spell : spells) if (spell.isRemoved()) expired++;
				spells.removeIf(Entity::isRemoved);
			}
			assertTrue(targeted, "Mars never targeted the player");
			assertTrue(hurt, "Mars never hurt the player");
			assertTrue(expired > 0, "no spell of Mars expired");
			// Each spell adds at least one position. Having more positions than expired spells
			// means spells were seen at more than one place.
			assertTrue(moved.size() > expired, "Mars's spells did not move");
		}
	}

	@Test
	void everyRegisteredTypeSpawnsAndTicksWithoutError() {
		try (Console console = Console.start()) {
			ServerLevel level = console.server().overworld();
			List<EntityType<?>> types = new ArrayList<>();
			// Gathers every entity type registered under the ixnetix namespace.
			for (ResourceLocation key : BuiltInRegistries.ENTITY_TYPE.keySet()) if (key.getNamespace().equals("ixnetix")) types.add(BuiltInRegistries.ENTITY_TYPE.get(key));
			assertTrue(types.size() > 120, "only " + types.size() + " types");
			// Types are spawned 200 blocks apart along x starting at 1000, each on its own stone
			// block at y 63, so they do not meet.
			int x = 1000;
			for (EntityType<?> type : types) {
				level.setBlockAndUpdate(new BlockPos(x, 63, 0), Blocks.STONE.defaultBlockState());
				// spawn returns null if the entity could not be placed, and the type's short name
				// then becomes the failure message.
				assertNotNull(type.spawn(level, new BlockPos(x, 64, 0), MobSpawnType.COMMAND), type.toShortString());
				x += 200;
			}
			// Server ticks only: the client's frame of the mirror spells calls OpenGL, which has no window here.
			for (int tick = 0; tick < 40; tick++) console.server().tickServer(() -> true);
		}
	}

	@Test
	void commandSpawnedCombatantsAndTheDummyFightThePlayer() {
		try (Console console = Console.start()) {
			ground(console);
			ServerPlayer player = console.player();
			ServerLevel level = player.serverLevel();
			// The add command spawns a bandit near the player and names it in the reply.
			assertTrue(console.run("/ixnetix add bandit").contains("Bandit"));
			BanditEntity bandit = level.getEntitiesOfClass(BanditEntity.class, player.getBoundingBox().inflate(16)).get(0);
			boolean banditAttacked = false;
			// Runs for up to 200 ticks and stops as soon as the bandit has the player as its
			// target and the player has lost health.
			for (int tick = 0; tick < 200 && !banditAttacked; tick++) {
				console.tick(1);
				banditAttacked = bandit.getTarget() == console.player() && console.player().getHealth() < console.player().getMaxHealth();
			}
			assertTrue(banditAttacked, "the bandit never fought the player");
			// The bandit is removed and the player healed, so that any later damage comes from the
			// dummy.
			bandit.discard();
			console.player().setHealth(console.player().getMaxHealth());
			// For ten ticks after a hit only damage above it counts: the bandit's last blow wears off before the dummy's slashes.
			console.tick(10);

			// The dummy from this command becomes the next attacker.
			assertTrue(console.run("/ixnetix dummy spawn").contains("Dummy:"));
			// The dummy casts lightless_slash once every second.
			console.run("/ixnetix dummy cast lightless_slash 1");
			Set<Entity> slashes = new HashSet<>();
			float lowest = console.player().getHealth();
			// Over 25 ticks the test collects the slash entities and the player's lowest health,
			// since the player may heal between hits.
			for (int tick = 0; tick < 25; tick++) {
				console.tick(1);
				slashes.addAll(level.getEntitiesOfClass(LightlessSlashEntity.class, console.player().getBoundingBox().inflate(32)));
				lowest = Math.min(lowest, console.player().getHealth());
			}
			assertFalse(slashes.isEmpty(), "the dummy cast nothing");
			assertTrue(lowest < console.player().getMaxHealth(), "the dummy's slashes missed");
			// The dummy is stopped before it is hit, so it takes the hit without casting.
			console.run("/ixnetix dummy stop");
			DummyEntity dummy = level.getEntitiesOfClass(DummyEntity.class, console.player().getBoundingBox().inflate(32)).get(0);
			// A hit larger than its health is counted and healed; the dummy does not die.
			dummy.hurt(level.damageSources().playerAttack(console.player()), 500.0F);
			// A 500-point hit leaves the dummy alive at full health, while its DummyTotal records
			// damage above 0.
			assertTrue(dummy.isAlive());
			assertEquals(dummy.getMaxHealth(), dummy.getHealth());
			assertTrue(dummy.getPersistentData().getDouble("DummyTotal") > 0);

			// The add command also spawns devils by name and places traps at the player.
			assertTrue(console.run("/ixnetix add devil lilith").contains("Spawned"));
			assertFalse(level.getEntitiesOfClass(LilithEntity.class, console.player().getBoundingBox().inflate(8)).isEmpty());
			assertTrue(console.run("/ixnetix add trap").contains("Trap placed"));
			assertFalse(level.getEntitiesOfClass(TrapSpellEntity.class, console.player().getBoundingBox().inflate(4)).isEmpty());
		}
	}

	/** One natural spawn attempt as the host makes it: the placement rules, then the position check of the made mob. */
	private static boolean naturalSpawn(ServerLevel level, EntityType<? extends Mob> type, BlockPos pos, long seed) {
		// The placement rules are checked first, with the given seed. A failure here stops the
		// attempt before any mob is made.
		if (!SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, pos, RandomSource.create(seed))) return false;
		Mob mob = type.create(level);
		// The mob is centred on the block before its position is checked.
		mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
		if (!EventHooks.checkSpawnPosition(mob, level, MobSpawnType.NATURAL)) return false;
		// The mob is added to the level, so later attempts count it toward the caps on nearby
		// mobs.
		level.addFreshEntity(mob);
		return true;
	}

	/** How many of that many attempts pass the placement rules; the seeds are spread, as the first draws of nearby seeds are alike. */
	private static int naturalSpawns(ServerLevel level, EntityType<? extends Mob> type, BlockPos pos, int tries) {
		int passed = 0;
		// Only the placement rules are checked and no mob is added, so attempts do not affect one
		// another. Multiplying each index by the constant spreads the seeds apart.
		for (long seed = 0; seed < tries; seed++) if (SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.NATURAL, pos, RandomSource.create(seed * 0x9E3779B97F4A7C15L))) passed++;
		return passed;
	}

	@Test
	void naturalSpawnsOfCharactersAndPatrolsFollowTheirRules() {
		try (Console console = Console.start()) {
			ServerLevel level = console.server().overworld();
			BlockPos open = new BlockPos(3000, 64, 3000);
			// Day time 18,000 is midnight.
			level.setDayTime(18_000);
			int yamis = naturalSpawns(level, IxnetixModEntities.YAMI.get(), open, 300);
			// Yami comes one attempt in three at night, under open sky.
			assertTrue(yamis > 60 && yamis < 140, yamis + " of 300");
			// Late-arc forms never spawn naturally, nor any character while chunks generate, but an egg may place them.
			assertEquals(0, naturalSpawns(level, IxnetixModEntities.ASTA_FINAL_ARC.get(), open, 100));
			// Any character is refused during chunk generation, while a late-arc form is allowed
			// from a spawn egg.
			assertFalse(SpawnPlacements.checkSpawnRules(IxnetixModEntities.YAMI.get(), level, MobSpawnType.CHUNK_GENERATION, open, RandomSource.create(0)));
			assertTrue(SpawnPlacements.checkSpawnRules(IxnetixModEntities.ASTA_FINAL_ARC.get(), level, MobSpawnType.SPAWN_EGG, open, RandomSource.create(0)));
			// A second Yami may not come within 128 blocks of a living one.
			IxnetixModEntities.YAMI.get().spawn(level, open.east(100), MobSpawnType.SPAWN_EGG);
			// A Yami placed 100 blocks away is within 128 blocks, so all 100 attempts fail.
			assertEquals(0, naturalSpawns(level, IxnetixModEntities.YAMI.get(), open, 100));
			level.setDayTime(6_000);
			// At noon, 1000 blocks west and far from the living Yami, every attempt still fails,
			// so Yami also needs night.
			assertEquals(0, naturalSpawns(level, IxnetixModEntities.YAMI.get(), open.west(1000), 100));

			// Nothing comes naturally inside the royal capital.
			assertFalse(naturalSpawn(level, IxnetixModEntities.BANDIT.get(), new BlockPos(0, 70, 1500), 0));
			// Patrols: at most five of a type and eight in all within 128 blocks.
			BlockPos camp = new BlockPos(-3000, 64, -3000);
			// Five bandits at the camp each pass and are added, reaching the cap of five for one
			// type.
			for (int i = 0; i < 5; i++) assertTrue(naturalSpawn(level, IxnetixModEntities.BANDIT.get(), camp.east(i), i));
			// A sixth bandit within the camp's range is refused.
			assertFalse(naturalSpawn(level, IxnetixModEntities.BANDIT.get(), camp.east(6), 6));
			// Three Magic Knights bring the camp to 5 + 3 = 8 mobs.
			for (int i = 0; i < 3; i++) assertTrue(naturalSpawn(level, IxnetixModEntities.MAGIC_KNIGHT.get(), camp.south(i + 1), i));
			// A ninth mob of any type goes over the limit of eight in all.
			assertFalse(naturalSpawn(level, IxnetixModEntities.MAGIC_KNIGHT.get(), camp.south(5), 9));
		}
	}

	@Test
	void aWildBirdReleasedFromAnAstaMayPerchAgain() {
		try (Console console = Console.start()) {
			BlockPos floor = ground(console);
			ServerLevel level = console.server().overworld();
			AstaEntity asta = IxnetixModEntities.ASTA.get().spawn(level, floor.above().east(4), MobSpawnType.COMMAND);
			// The Asta and the bird start eight blocks apart on the stone floor.
			AntiBirdEntity bird = IxnetixModEntities.ANTI_BIRD.get().spawn(level, floor.above().west(4), MobSpawnType.COMMAND);
			Vec3 head = AntiBirdEntity.perchPosition(asta);
			// The bird is moved to the Asta's perch position before it is asked to perch.
			bird.moveTo(head.x, head.y, head.z);
			assertTrue(bird.perchOn(asta));
			assertTrue(bird.perched());
			asta.discard();
			// One tick after the Asta is removed, the bird has let go.
			console.tick(1);
			assertFalse(bird.perched());
			// The untamed bird has no owner to make it stand, so it must not be left sitting.
			assertFalse(bird.isOrderedToSit());
		}
	}

	@Test
	void aNoelleKilledInValkyrieFormDropsHerStowedWeapon() {
		try (Console console = Console.start()) {
			BlockPos floor = ground(console);
			ServerPlayer player = console.player();
			ServerLevel level = player.serverLevel();
			NoelleElfReincarnationEntity noelle = IxnetixModEntities.NOELLE_ELF_REINCARNATION.get().spawn(level, floor.above().east(4), MobSpawnType.COMMAND);
			noelle.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
			// A drop chance above 1 makes the sword drop regardless of the roll.
			noelle.setDropChance(EquipmentSlot.MAINHAND, 2.0F);
			// A cast action with id 5 puts Noelle in Valkyrie form, with her sword stowed.
			assertTrue(noelle.castAction(level, player, 5));
			assertTrue(noelle.valkyrie());
			// The damage is far above her health, so she dies while still in that form.
			noelle.hurt(level.damageSources().playerAttack(player), 100_000.0F);
			assertTrue(noelle.isDeadOrDying());
			assertFalse(level.getEntitiesOfClass(ItemEntity.class, noelle.getBoundingBox().inflate(4), item -> item.getItem().is(Items.IRON_SWORD)).isEmpty(),
					"the stowed sword was lost");
		}
	}

	@Test
	void aDeathThrustCastBelowFullChargeDealsLessDamage() {
		try (Console console = Console.start()) {
			ground(console);
			ServerPlayer player = console.player();
			ServerLevel level = player.serverLevel();
			assertTrue(console.run("/ixnetix dummy spawn").contains("Dummy:"));
			DummyEntity dummy = level.getEntitiesOfClass(DummyEntity.class, player.getBoundingBox().inflate(8)).get(0);
			Vec3 spot = dummy.position();
			double[] dealt = new double[2];
			// The first thrust is cast at full charge and the second at 0.8 of full charge.
			float[] multipliers = { 1.0F, 0.8F };
			for (int i = 0; i < 2; i++) {
				// The thrust knocks the dummy away; it is put back for the next one.
				dummy.moveTo(spot.x, spot.y, spot.z);
				// The knockback velocity is cleared along with the position, so both thrusts hit
				// the dummy in the same state.
				dummy.setDeltaMovement(Vec3.ZERO);
				// Damage is measured as the rise in DummyTotal during this thrust.
				double before = dummy.getPersistentData().getDouble("DummyTotal");
				// The spawn context is set just before create and cleared just after, bracketing
				// this one creation.
				DeathThrustEntity.prepareSpawn(player, multipliers[i], 1.0F);
				DeathThrustEntity thrust = IxnetixModEntities.DEATH_THRUST.get().create(level);
				DeathThrustEntity.clearSpawnContext();
				thrust.moveTo(player.getX(), player.getY(), player.getZ());
				level.addFreshEntity(thrust);
				// Thirty ticks give the thrust time to reach the dummy and deal its damage.
				console.tick(30);
				dealt[i] = dummy.getPersistentData().getDouble("DummyTotal") - before;
			}
			assertTrue(dealt[0] > 0, "the thrust missed the dummy");
			// The reduced thrust must deal 0.8 of the full one within 1%. For example, 10 damage
			// at full charge requires 8 ± 0.1.
			assertEquals(dealt[0] * 0.8, dealt[1], dealt[0] * 0.01);
		}
	}

	@Test
	void aMobsBlackCocoonOutlivesItsFirstTick() {
		try (Console console = Console.start()) {
			ground(console);
			assertTrue(console.run("/ixnetix add bandit").contains("Bandit"));
			ServerPlayer player = console.player();
			BanditEntity bandit = player.serverLevel().getEntitiesOfClass(BanditEntity.class, player.getBoundingBox().inflate(16)).get(0);
			// The cocoon is spawned for the bandit.
			CloverBlackCocoonServerHandler.spawnForMob(bandit);
			// After five ticks the cocoon must still be present near the bandit.
			console.tick(5);
			assertFalse(player.serverLevel().getEntitiesOfClass(BlackCocoonEntity.class, bandit.getBoundingBox().inflate(8)).isEmpty());
		}
	}

	@Test
	void aPlayerFrozenByChronoAnastasisWhoLogsOutLeavesWithGravity() {
		try (Console console = Console.start()) {
			ServerPlayer dev = console.player();
			// A second player, Alex, is built with a UUID derived from the name and joins through
			// the player list like a real login.
			ServerPlayer alex = new ServerPlayer(console.server(), console.server().overworld(),
					new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"), ClientInformation.createDefault());
			console.server().getPlayerList().placeNewPlayer(alex);
			// Alex stands three blocks east of the player who casts.
			alex.setPos(dev.getX() + 3.0D, dev.getY(), dev.getZ());
			CloverChronoAnastasisServerHandler.cast(dev, 1.0F);
			// One tick is enough for the spell to freeze Alex, shown by Alex having no gravity.
			console.tick(1);
			assertTrue(alex.isNoGravity(), "Alex was not frozen");
			// Removing Alex from the player list works as a logout, and it must give Alex gravity
			// again.
			console.server().getPlayerList().remove(alex);
			assertFalse(alex.isNoGravity());
		}
	}

	@Test
	void aYunoStarShieldThatRunsOutLeavesTheClient() throws ReflectiveOperationException {
		try (Console console = Console.start()) {
			BlockPos floor = ground(console);
			ServerPlayer player = console.player();
			YunoSpadeRaidEntity yuno = IxnetixModEntities.YUNO_SPADE_RAID.get().spawn(player.serverLevel(), floor.above().east(8), MobSpawnType.COMMAND);
			yuno.setTarget(player);
			// The stars are woken before the cast begins, and the test then casts SCUTUM at the
			// player.
			yuno.awakenStars();
			assertTrue(yuno.beginCast(YunoSpadeRaidEntity.SCUTUM, player));
			// Reflection reads the private static SHIELDS map, which holds the client's shields
			// keyed by entity UUID.
			java.lang.reflect.Field field = net.ixnetix.client.CloverScutumEffects.class.getDeclaredField("SHIELDS");
			field.setAccessible(true);
			java.util.Map<?, ?> shields = (java.util.Map<?, ?>) field.get(null);
			// Waits up to 40 ticks for the shield's guard to rise above 0.
			for (int tick = 0; tick < 40 && yuno.shieldGuard() <= 0; tick++) console.tick(1);
			assertTrue(shields.containsKey(yuno.getUUID()), "the client never got the shield");
			int held = 0;
			// Counts the ticks the guard stays above 0, for at most 200.
			for (; held < 200 && yuno.shieldGuard() > 0; held++) console.tick(1);
			// It ran its full 80 ticks unbroken: no hit, mana or binding ended it.
			assertEquals(80, held);
			// Once the shield runs out, its UUID is removed from the client's map.
			assertFalse(shields.containsKey(yuno.getUUID()), "the client still shows the expired shield");
		}
	}

	@Test
	void aMobFrozenByChronoStasisWhenItsChunkUnloadsLoadsBackFree() {
		try (Console console = Console.start()) {
			ground(console);
			ServerPlayer player = console.player();
			ServerLevel level = player.serverLevel();
			player.setYRot(0.0F);
			// Yaw 0 and pitch 0 make the player look level toward +z.
			player.setXRot(0.0F);
			// The aim point is five blocks ahead of the player's eyes.
			Vec3 aim = player.getEyePosition().add(player.getLookAngle().scale(5.0D));
			BanditEntity bandit = IxnetixModEntities.BANDIT.get().spawn(level, player.blockPosition(), MobSpawnType.COMMAND);
			// Lowering the bandit by half its height centres its body on the aim point.
			bandit.moveTo(aim.x, aim.y - bandit.getBbHeight() * 0.5D, aim.z);
			// prepare must succeed before cast freezes the mob in the player's line of sight.
			assertTrue(CloverChronoStasisServerHandler.prepare(player));
			CloverChronoStasisServerHandler.cast(player, 1.0F);
			assertTrue(bandit.isNoAi() && bandit.isNoGravity(), "the bandit was not frozen");
			// The chunk unloads: every entity in it is saved, then leaves the level; later it loads again.
			List<CompoundTag> saved = new ArrayList<>();
			// Every entity within 4 blocks of the bandit, except the player, is saved and removed
			// as if its chunk were unloading.
			for (Entity entity : level.getEntities(player, bandit.getBoundingBox().inflate(4), e -> true)) {
				CompoundTag tag = new CompoundTag();
				assertTrue(entity.save(tag));
				saved.add(tag);
				// The removal is marked as an unload to the chunk rather than a kill.
				entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
				level.removeEntityImmediately(entity);
			}
			// Each saved tag is turned back into an entity and added, which acts as the chunk
			// loading again.
			for (CompoundTag tag : saved) level.addFreshEntity(EntityType.create(tag, level).orElseThrow());
			// The reloaded bandit is looked up by its UUID, since the bandit object held before is
			// no longer in the level.
			Mob loaded = (Mob) level.getEntity(bandit.getUUID());
			console.tick(1);
			// After one tick the reloaded bandit must have its AI and its gravity back.
			assertFalse(loaded.isNoAi(), "the bandit loaded without its AI");
			assertFalse(loaded.isNoGravity(), "the bandit loaded without gravity");
		}
	}
}
