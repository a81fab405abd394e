/*
 * Tracks, per player UUID, the magic type of an active leg strength boost, and mirrors the local
 * player's on or off state into index 5 of CloverSkillClientState.
 */
package net.ixnetix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class CloverLegStrengthBoostClientState {
	private static final Map<UUID, Integer> ACTIVE_MAGIC_TYPES = new HashMap<>();

	private CloverLegStrengthBoostClientState() {}

	public static void update(UUID playerId, boolean active, int magicType) {
		if (playerId == null)
			return;
		// A negative magic type removes the entry, but the skill flag still follows active as
		// given.
		if (active && magicType >= 0)
			ACTIVE_MAGIC_TYPES.put(playerId, magicType);
		else
			ACTIVE_MAGIC_TYPES.remove(playerId);
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player != null && playerId.equals(minecraft.player.getUUID()))
			CloverSkillClientState.setActive(5, active);
	}

	public static int magicType(UUID playerId) {
		if (playerId == null)
			return -1;
		// -1 means no active boost is recorded.
		return ACTIVE_MAGIC_TYPES.getOrDefault(playerId, -1);
	}

	public static void clear() {
		ACTIVE_MAGIC_TYPES.clear();
		CloverSkillClientState.setActive(5, false);
	}
}
