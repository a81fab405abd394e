/*
 * Runs a two-leader invasion of the Witches' Forest for story quest 7 and keeps its state as saved
 * data. Speaking to the resident Witch Queen while the quest is active enrolls a player in the
 * current attempt, opening a new attempt when the last one was won. Every 20 ticks a server tick
 * spawns and follows each leader near its camp while an enrolled player is in the forest. A leader
 * leaving the level counts as defeated only when it was killed, and once both fall the attempt is
 * won; updateProgress and tracker compare attempt numbers to mark the quest ready and point the
 * player onward.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.entity.WitchQueenEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.worldgen.CloverWitchesForest;
import net.ixnetix.worldgen.CloverWitchesForestRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverForestAttack extends SavedData {
	private static final int QUEST = 7;
	private static final String PREFIX = "ixnetix_story_quest_forest_defense_";
	/**
	 * VISITED and ENROLLED are keys in the player's persistent data; ENROLLED holds the attempt
	 * number the player joined, with 0 meaning never joined. RAIDER tags spawned leaders so the
	 * leave handler can ignore every other entity.
	 */
	private static final String VISITED = PREFIX + "visited", ENROLLED = PREFIX + "attempt", RAIDER = "ixnetix_forest_invader";
	public static final String VICTORY = PREFIX + "victory";
	/**
	 * Each camp sits 48 blocks west or east of the forest origin and 30 blocks toward negative Z;
	 * the diamond front belongs to Ladros and the eye front to Fana.
	 */
	private final Front diamond = new Front("Ladros", -48, -30), eye = new Front("Fana", 48, -30);
	/**
	 * A raid is running exactly when attempt is greater than lastVictory; both start at 0, so the
	 * first enrollment raises attempt to 1 and winning it sets lastVictory to 1.
	 */
	private long attempt, lastVictory;

	/**
	 * Per-leader state: the spawned boss UUID, the last block it was seen at, and whether it was
	 * killed in the current attempt.
	 */
	private static final class Front {
		final String name; final int dx, dz; UUID boss; BlockPos lastPosition; boolean defeated;
		Front(String name, int dx, int dz) { this.name = name; this.dx = dx; this.dz = dz; }
		void reset() { boss = null; lastPosition = null; defeated = false; }
		/**
		 * The camp stands one block above the surface height of the offset column, e.g. a forest
		 * origin at x 100, z 200 puts the diamond camp at column x 52, z 170.
		 */
		BlockPos camp(CloverWitchesForest forest) { int x = forest.x + dx, z = forest.z + dz; return new BlockPos(x, CloverWitchesForest.height(x, z) + 1, z); }
		/**
		 * Falls back to the camp until a leader has been spawned or seen, so the tracker always
		 * has a point to show.
		 */
		BlockPos target(CloverWitchesForest forest) { return lastPosition == null ? camp(forest) : lastPosition; }
		void read(CompoundTag t) {
			if (t.hasUUID("boss")) boss = t.getUUID("boss");
			if (t.contains("pos")) lastPosition = BlockPos.of(t.getLong("pos"));
			defeated = t.getBoolean("defeated");
		}
		CompoundTag write() { var t = new CompoundTag(); if (boss != null) t.putUUID("boss", boss); if (lastPosition != null) t.putLong("pos", lastPosition.asLong()); t.putBoolean("defeated", defeated); return t; }
	}

	/**
	 * Loads or creates the single instance stored under "ixnetix_forest_attack" in this level's
	 * data storage; a missing front compound reads as no boss, no position and not defeated.
	 */
	private static CloverForestAttack get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(CloverForestAttack::new, (tag, registries) -> {
		var raid = new CloverForestAttack(); raid.attempt = tag.getLong("attempt"); raid.lastVictory = tag.getLong("lastVictory");
		raid.diamond.read(tag.getCompound("diamond")); raid.eye.read(tag.getCompound("eye")); return raid;
	}, null), "ixnetix_forest_attack"); }
	@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putLong("attempt", attempt); tag.putLong("lastVictory", lastVictory); tag.put("diamond", diamond.write()); tag.put("eye", eye.write()); return tag;
	}

	/**
	 * Returns true when this handler used the queen's dialogue and false to let other handling go
	 * on. It requires a non-spectator inside the forest, a living queen who is the forest's
	 * resident, and quest 7 at status 1.
	 */
	public static boolean audience(ServerPlayer player, WitchQueenEntity queen) {
		ServerLevel level = player.serverLevel();
		if (player.isSpectator() || !queen.isAlive() || !CloverWitchesForestRules.inside(level, player.blockPosition())
				|| !queen.getUUID().equals(CloverWitchesForest.get(level).residentQueen) || CloverQuestData.status(player, QUEST) != 1) return false;
		var raid = get(level); CompoundTag data = player.getPersistentData();
		// Already enrolled players only get a progress check, which can mark the quest ready if
		// their attempt has since been won.
		if (data.getLong(ENROLLED) > 0L) { updateProgress(player); return false; }
		// Peaceful ends here with a message but without enrolling, so the player can enroll by
		// speaking again on another difficulty.
		if (level.getDifficulty() == Difficulty.PEACEFUL) { player.sendSystemMessage(Component.literal("Witch Queen: My scouts see no invaders on Peaceful difficulty.")); return true; }
		// A new attempt opens only if the previous one was won or none has run; otherwise the
		// player joins the raid in progress and its fronts keep their state.
		if (raid.attempt == raid.lastVictory) { raid.attempt++; raid.diamond.reset(); raid.eye.reset(); raid.setDirty(); }
		data.putBoolean(VISITED, true); data.putLong(ENROLLED, raid.attempt);
		player.sendSystemMessage(Component.literal("Witch Queen: The Diamond Kingdom is attacking from the west. Fana of the Eye of the Midnight Sun is coming through the eastern woods. They chose the same hour. Make them regret it."));
		CloverQuestTrackingServerHandler.setTracked(player, QUEST, true); CloverPlayerPersistentData.save(player); return true;
	}

	/**
	 * Marks the quest ready once the player's joined attempt is no greater than lastVictory, e.g.
	 * joined 3 with lastVictory 3. Otherwise a player who has not visited yet gets the visit
	 * recorded when the visit-forest step is ready or they stand inside the forest.
	 */
	public static void updateProgress(ServerPlayer player) {
		if (CloverQuestData.status(player, QUEST) != 1) return;
		CompoundTag data = player.getPersistentData(); long joined = data.getLong(ENROLLED);
		if (joined > 0L && joined <= get(player.server.overworld()).lastVictory) {
			data.putBoolean(VICTORY, true); CloverQuestData.markReady(player, QUEST); CloverProgressionServerHandler.sync(player);
			player.sendSystemMessage(Component.literal("The invaders have fallen. Claim your Witches' Forest reward in the grimoire."));
		} else if (!data.getBoolean(VISITED) && (data.getBoolean("ixnetix_story_quest_visit_witches_forest_ready") || CloverWitchesForestRules.inside(player.serverLevel(), player.blockPosition()))) {
			data.putBoolean(VISITED, true); CloverPlayerPersistentData.save(player);
			player.sendSystemMessage(Component.literal("Seek the Witch Queen in the throne room of the great tree."));
		}
	}

	/**
	 * Builds the tracker payload from the first matching stage: an active raid the player is
	 * enrolled in, then a visited forest, then a revealed forest, then a text-only fallback.
	 */
	static CloverQuestTrackingPayload tracker(ServerPlayer p, boolean tracked) {
		ServerLevel level = p.server.overworld(); var forest = CloverWitchesForest.get(level); BlockPos pos = null; String detail = "";
		CompoundTag data = p.getPersistentData();
		String objective;
		var raid = get(level);
		if (raid.attempt > raid.lastVictory && data.getLong(ENROLLED) == raid.attempt) {
			// A defeated diamond front sends the player to Fana and a defeated eye front to
			// Ladros; with neither defeated the nearer target by squared distance wins, ties going
			// to the diamond front. Both defeated cannot reach here, since that sets lastVictory
			// to attempt.
			var front = raid.diamond.defeated ? raid.eye : raid.eye.defeated ? raid.diamond
					: p.blockPosition().distSqr(raid.eye.target(forest)) < p.blockPosition().distSqr(raid.diamond.target(forest)) ? raid.eye : raid.diamond;
			pos = front.target(forest); objective = "Defeat " + front.name + (front == raid.eye ? " in the eastern woods" : " on the western approach");
			detail = (raid.eye.defeated || raid.diamond.defeated ? "1/2" : "0/2") + " leaders defeated";
		} else if (forest.available && data.getBoolean(VISITED)) {
			// Uses the queen's live position when she is loaded, otherwise a point 68 blocks above
			// the forest's surface and 8 blocks toward positive Z.
			pos = forest.residentQueen != null && level.getEntity(forest.residentQueen) instanceof WitchQueenEntity queen ? queen.blockPosition()
					: new BlockPos(forest.x, CloverWitchesForest.height(forest.x, forest.z) + 64 + 4, forest.z + 8);
			objective = "Speak to the Witch Queen in her throne room";
		} else if (forest.available && data.getBoolean("ixnetix_story_quest_tracking_forest_revealed")) {
			pos = new BlockPos(forest.x, CloverWitchesForest.height(forest.x, forest.z), forest.z);
			objective = "Travel to the Witches' Forest";
		} else objective = forest.available ? "Ask Vanessa for directions to the forest" : "Forest location unavailable";
		// Without a position the payload carries flag 0 and zero coordinates; otherwise the
		// coordinates follow the detail, e.g. "1/2 leaders defeated | 52, 70, 170".
		if (pos == null) return new CloverQuestTrackingPayload(QUEST, tracked, 0, 0, 0, 0, objective, detail, false);
		String coordinates = pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
		return new CloverQuestTrackingPayload(QUEST, tracked, 1, pos.getX(), pos.getY(), pos.getZ(), objective,
				detail.isEmpty() ? coordinates : detail + " | " + coordinates, false);
	}

	/**
	 * Runs once per 20 server ticks and does nothing unless a raid is active, the overworld is not
	 * on Peaceful, and a non-spectator enrolled in the current attempt stands within the forest
	 * bounds.
	 */
	@SubscribeEvent public static void tick(ServerTickEvent.Post event) {
		if (event.getServer().getTickCount() % 20 != 0) return;
		ServerLevel level = event.getServer().overworld(); var raid = get(level); if (raid.attempt == raid.lastVictory || level.getDifficulty() == Difficulty.PEACEFUL) return;
		var forest = CloverWitchesForest.get(level);
		if (level.players().stream().noneMatch(p -> !p.isSpectator() && p.getPersistentData().getLong(ENROLLED) == raid.attempt && forest.contains(p.getX(), p.getZ()))) return;
		raid.tickFront(level, forest, raid.diamond); raid.tickFront(level, forest, raid.eye);
	}

	/**
	 * Either follows an existing leader or tries to spawn one; a defeated front stays idle until
	 * audience resets it for a new attempt.
	 */
	private void tickFront(ServerLevel level, CloverWitchesForest forest, Front front) {
		// While the boss UUID is set no new leader spawns, even if the entity is unloaded; the
		// position is saved only when the loaded mob has moved.
		if (front.defeated) return; if (front.boss != null) { if (level.getEntity(front.boss) instanceof Mob mob && !mob.blockPosition().equals(front.lastPosition)) { front.lastPosition = mob.blockPosition(); setDirty(); } return; }
		// Spawning waits until the camp is in an entity-ticking area.
		BlockPos camp = front.camp(forest); if (!level.isPositionEntityTicking(camp)) return;
		Mob mob = front == diamond ? IxnetixModEntities.LADROS.get().create(level) : IxnetixModEntities.FANA.get().create(level); if (mob == null) return;
		// search growing rings around the camp for dry, sturdy ground with room for the leader
		for (int ring = 0; ring <= 12; ring += 3) for (int dx = -ring; dx <= ring; dx += 3) for (int dz = -ring; dz <= ring; dz += 3) if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
			// Rings grow 0, 3, 6, 9, 12 on a 3-block grid and only each square's border is tried,
			// so ring 0 is the camp column alone and ring 3 covers eight columns such as (-3, 0)
			// and (3, 3).
			int x = camp.getX() + dx, z = camp.getZ() + dz, ground = CloverWitchesForest.height(x, z);
			// Scans from 4 above to 4 below the surface height and takes the first spot that is
			// entity-ticking, inside the world border, free of fluid at the feet and resting on a
			// sturdy top face.
			for (int y = ground + 4; y >= ground - 4; y--) { BlockPos feet = new BlockPos(x, y, z);
				if (level.isPositionEntityTicking(feet) && level.getWorldBorder().isWithinBounds(feet) && level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP) && level.getFluidState(feet).isEmpty()) {
					// Yaw -90 faces positive X and 90 faces negative X, so the west leader starts
					// facing east and the east leader facing west.
					mob.moveTo(x + 0.5, y, z + 0.5, front == diamond ? -90f : 90f, 0f);
					// A colliding spot lets the search continue lower in the same column and then
					// across the ring.
					if (level.noCollision(mob)) {
						// Persistence stops the leader from despawning and restrictTo keeps it
						// within 40 blocks of its camp.
						mob.setPersistenceRequired(); mob.restrictTo(camp, 40); mob.getPersistentData().putBoolean(RAIDER, true);
						if (level.addFreshEntity(mob)) { front.boss = mob.getUUID(); front.lastPosition = feet; setDirty(); }
						// Returns after the first collision-free spot whether or not the add
						// succeeded; a failed add leaves boss unset, so the next pass tries again
						// with a new mob.
						return;
					} } }
		}
	}

	/**
	 * Reacts only to RAIDER-tagged entities leaving the overworld whose UUID matches a current
	 * front's boss.
	 */
	@SubscribeEvent public static void removed(EntityLeaveLevelEvent event) {
		Entity entity = event.getEntity(); if (!entity.getPersistentData().getBoolean(RAIDER) || !(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
		var raid = get(level); UUID id = entity.getUUID(); var front = id.equals(raid.diamond.boss) ? raid.diamond : id.equals(raid.eye.boss) ? raid.eye : null; if (front == null) return;
		// The last position is kept for every removal reason, so an unloaded leader stays the
		// tracker target and is not respawned while its UUID is kept.
		var reason = entity.getRemovalReason(); front.lastPosition = entity.blockPosition();
		// Killing a leader marks its front defeated; once both are, lastVictory catches up with
		// attempt, ending the raid and letting updateProgress mark each enrolled player's quest
		// ready.
		if (reason == Entity.RemovalReason.KILLED) { front.defeated = true; front.boss = null; if (raid.eye.defeated && raid.diamond.defeated) raid.lastVictory = raid.attempt;
			for (var player : level.players()) if (player.getPersistentData().getLong(ENROLLED) == raid.attempt) { player.sendSystemMessage(Component.literal(front.name + " has fallen.")); updateProgress(player); CloverQuestTrackingServerHandler.sync(player, QUEST); }
		} else if (reason == Entity.RemovalReason.DISCARDED || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
			// Discarded or transferred leaders are forgotten entirely, so the next pass spawns a
			// fresh one near the camp.
			front.boss = null; front.lastPosition = null;
		}
		raid.setDirty();
	}
}
