/*
 * Highlights a set of entities on the client by forcing their glowing flag on and putting them in
 * per-category scoreboard teams, whose color tints the glow. update replaces the target map from
 * paired id and category arrays. tick then applies the effect to each target found in the level
 * and undoes it for entities that dropped out of the list, while clear undoes all of it. The first
 * time an entity is highlighted, its prior glow state and non-highlight team are recorded so
 * restore can put them back. All state is static and shared by these calls.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class CloverKiSenseClientState {
	private static final String TEAM_PREFIX = "bcki_";
	/**
	 * Bit index within the shared flags byte (data accessor id 0) that this code treats as
	 * glowing.
	 */
	private static final int GLOWING_FLAG = 6;
	private static final EntityDataAccessor<Byte> SHARED_FLAGS =
		new EntityDataAccessor<>(0, EntityDataSerializers.BYTE);
	private static final Map<Integer, Integer> TARGETS = new HashMap<>();
	private static final Map<Integer, Boolean> PREVIOUS_GLOWING = new HashMap<>();
	private static final Map<Integer, String> PREVIOUS_TEAMS = new HashMap<>();
	/**
	 * Ids currently carrying the highlight; whether an id is present decides if apply records the
	 * entity's prior state.
	 */
	private static final Set<Integer> APPLIED = new HashSet<>();

	private CloverKiSenseClientState() {}

	/**
	 * TARGETS is cleared first, so each call replaces the target list rather than merging into it.
	 */
	public static void update(boolean active, int[] entityIds, int[] categories) {
		TARGETS.clear();
		CloverSkillClientState.setActive(3, active);
		if (!active) {
			clear();
			return;
		}
		// The arrays are paired by index and extra entries in the longer one are ignored, e.g. 3
		// ids with 2 categories give 2 targets.
		int count = Math.min(entityIds.length, categories.length);
		for (int index = 0; index < count; index++)
			TARGETS.put(entityIds[index], categories[index]);
	}

	public static void tick(Minecraft minecraft) {
		if (minecraft.level == null || minecraft.player == null) {
			clear();
			return;
		}
		Set<Integer> nextApplied = new HashSet<>();
		for (Map.Entry<Integer, Integer> target : TARGETS.entrySet()) {
			Entity entity = minecraft.level.getEntity(target.getKey());
			// The local player is never highlighted, even when listed.
			if (entity == null || entity == minecraft.player)
				continue;
			apply(entity, target.getValue());
			nextApplied.add(target.getKey());
		}
		// Iterates a copy because ids are removed from APPLIED inside the loop; ids whose entity
		// is not in the level are dropped without a restore.
		for (Integer entityId : new HashSet<>(APPLIED)) {
			if (nextApplied.contains(entityId))
				continue;
			Entity entity = minecraft.level.getEntity(entityId);
			if (entity != null)
				restore(entity);
			APPLIED.remove(entityId);
		}
	}

	/**
	 * Returns -1 for ids not in the current target list.
	 */
	public static int category(int entityId) {
		return TARGETS.getOrDefault(entityId, -1);
	}

	public static void clear() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level != null) {
			for (Integer entityId : new HashSet<>(APPLIED)) {
				Entity entity = minecraft.level.getEntity(entityId);
				if (entity != null)
					restore(entity);
			}
		}
		TARGETS.clear();
		APPLIED.clear();
		PREVIOUS_GLOWING.clear();
		PREVIOUS_TEAMS.clear();
		CloverSkillClientState.setActive(3, false);
	}

	private static void apply(Entity entity, int category) {
		int entityId = entity.getId();
		// add returns true only on the first apply, so the prior glow and team are captured once
		// and later ticks don't record the highlight's own state.
		if (APPLIED.add(entityId)) {
			PREVIOUS_GLOWING.put(entityId, entity.isCurrentlyGlowing());
			Scoreboard scoreboard = scoreboard();
			if (scoreboard != null) {
				PlayerTeam team = scoreboard.getPlayersTeam(entity.getScoreboardName());
				// A team already carrying the prefix is not saved, so restore never puts an entity
				// back into a highlight team.
				if (team != null && !isKiTeam(team.getName()))
					PREVIOUS_TEAMS.put(entityId, team.getName());
			}
		}
		forceClientGlowing(entity, true);
		Scoreboard scoreboard = scoreboard();
		if (scoreboard != null)
			scoreboard.addPlayerToTeam(entity.getScoreboardName(), getOrCreateTeam(scoreboard, category));
	}

	private static void restore(Entity entity) {
		int entityId = entity.getId();
		forceClientGlowing(entity, PREVIOUS_GLOWING.getOrDefault(entityId, false));
		Scoreboard scoreboard = scoreboard();
		if (scoreboard == null)
			return;
		PlayerTeam currentTeam = scoreboard.getPlayersTeam(entity.getScoreboardName());
		// Team membership changes only while the entity is still in a highlight team; if no team
		// was saved or it no longer exists, the entity is simply removed.
		if (currentTeam != null && isKiTeam(currentTeam.getName())) {
			String previousName = PREVIOUS_TEAMS.get(entityId);
			PlayerTeam previousTeam = previousName == null ? null : scoreboard.getPlayerTeam(previousName);
			if (previousTeam != null)
				scoreboard.addPlayerToTeam(entity.getScoreboardName(), previousTeam);
			else
				scoreboard.removePlayerFromTeam(entity.getScoreboardName(), currentTeam);
		}
		PREVIOUS_GLOWING.remove(entityId);
		PREVIOUS_TEAMS.remove(entityId);
	}

	private static void forceClientGlowing(Entity entity, boolean glowing) {
		// Example: enabling turns flags 0b00000001 into 0b01000001; the value is written only when
		// it changes.
		byte flags = entity.getEntityData().get(SHARED_FLAGS);
		byte updated = glowing
			? (byte)(flags | (1 << GLOWING_FLAG))
			: (byte)(flags & ~(1 << GLOWING_FLAG));
		if (flags != updated)
			entity.getEntityData().set(SHARED_FLAGS, updated);
	}

	private static Scoreboard scoreboard() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.level == null ? null : minecraft.level.getScoreboard();
	}

	private static PlayerTeam getOrCreateTeam(Scoreboard scoreboard, int category) {
		String teamName = TEAM_PREFIX + category;
		PlayerTeam team = scoreboard.getPlayerTeam(teamName);
		// Teams are created on first use, one per category, e.g. category 2 uses team bcki_2
		// colored aqua.
		if (team == null)
			team = scoreboard.addPlayerTeam(teamName);
		ChatFormatting color = color(category);
		if (team.getColor() != color)
			team.setColor(color);
		return team;
	}

	private static ChatFormatting color(int category) {
		return switch (category) {
			case 1 -> ChatFormatting.RED;
			case 2 -> ChatFormatting.AQUA;
			case 3 -> ChatFormatting.DARK_RED;
			case 4 -> ChatFormatting.GOLD;
			case 5 -> ChatFormatting.WHITE;
			// Category 0, negative values and values above 5 all fall back to green.
			default -> ChatFormatting.GREEN;
		};
	}

	private static boolean isKiTeam(String teamName) {
		return teamName != null && teamName.startsWith(TEAM_PREFIX);
	}
}
