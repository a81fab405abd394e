package net.ixnetix.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Players whose Thunder God's Boots are on, as the server last reported each of them. The boots
 * layers and the lightning effects read it to draw the boots.
 */
public final class CloverThunderGodBootsClientState {
	private static final Set<UUID> ACTIVE = new HashSet<>();

	private CloverThunderGodBootsClientState() {}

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
