/*
 * Opens the roll screen on the client, copying every field of the payload into it and replacing
 * whatever screen is open.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverOriginRollScreen;
import net.minecraft.client.Minecraft;

public final class CloverOriginRollStartClientHandler {
	private CloverOriginRollStartClientHandler() {
	}

	public static void handle(CloverOriginRollStartPayload payload) {
		Minecraft.getInstance().setScreen(new CloverOriginRollScreen(payload.raceIndex(), payload.magicType(),
				payload.secondMagicType(), payload.humanClassIndex(), payload.hybridRaceOne(), payload.hybridRaceTwo(),
				payload.hybridHumanClassIndex(), payload.rerollsRemaining(), payload.magicLocked(), payload.weights(),
				payload.raceWeights(), payload.statusWeights(), payload.secondaryWeights()));
	}
}
