package net.ixnetix.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Players whose Thunder God's Gloves are on, as the server last reported each of them. The gloves
 * layers and the lightning effects read it to draw the gloves.
 */
public final class CloverThunderGodGlovesClientState {
	private static final Set<UUID> ACTIVE = new HashSet<>();

	private CloverThunderGodGlovesClientState() {}

	public static void update(UUID playerId, boolean active) {
		if (playerId == null)
			return;
		if (active)
			ACTIVE.add(playerId);
		else
			ACTIVE.remove(playerId);
	}

	public static boolean isActive(UUID playerId) {
		return playerId != null && ACTIVE.contains(playerId);
	}

	public static void clear() {
		ACTIVE.clear();
	}
}
