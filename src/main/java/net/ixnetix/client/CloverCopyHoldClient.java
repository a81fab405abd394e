/*
 * Tracks the 20-tick hold that starts a copy action, either from the spell button with copy
 * selected or from the use key on a grimoire owned by someone else. input is called each tick; it
 * sends a start packet when the hold begins, completion at 20 ticks and cancellation when the hold
 * breaks. clear resets the hold.
 */
package net.ixnetix.client;

import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverSpellUsePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

final class CloverCopyHoldClient {

	private static final int COPY = CloverMagicData.findMagicType("copy");
	/**
	 * Last tick's key states, used to react only to fresh presses; fromSpell records which input
	 * started the hold.
	 */
	private static boolean lastSpell, lastUse, fromSpell;
	/**
	 * Player tick count when the hold began, or -1 when no hold is in progress.
	 */
	private static int started = -1;

	static void clear() {
		started = -1;
		lastSpell = lastUse = false;
	}

	static boolean input(Minecraft minecraft, boolean spellDown) {
		boolean useDown = minecraft.options.keyUse.isDown() && minecraft.screen == null;
		boolean selected = CloverMagicClientState.activeMagicType() == COPY && CloverMagicClientState.selectedSpell() == 0;
		boolean spellPress = selected && spellDown && !lastSpell;
		boolean usePress = useDown && !lastUse && minecraft.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof GrimoireEntity book && !book.isOwnedBy(minecraft.player);
		lastSpell = spellDown;
		lastUse = useDown;
		boolean eligible = minecraft.player.isAlive() && !minecraft.player.isSpectator() && minecraft.screen == null && CloverMagicClientState.isUnlocked(COPY) && CloverGrimoireSlotClientState.hasGrimoire();
		if (started >= 0) {
			// The hold breaks if the player becomes ineligible or lets go of whichever input
			// started it; leaving the copy spell also breaks a spell-started hold.
			if (!eligible || (fromSpell ? !selected || !spellDown : !useDown)) {
				send(3);
				started = -1;
			} else if (minecraft.player.tickCount - started >= 20) {
				send(1);
				started = -1;
			}
		} else if (eligible && (spellPress || usePress)) {
			fromSpell = spellPress;
			if (!fromSpell || CloverClientEvents.canUseSelectedSpell(minecraft, true)) {
				started = minecraft.player.tickCount;
				// Action 0 marks a spell-started hold and 6 a use-key hold; a spell press that
				// fails canUseSelectedSpell starts nothing.
				send(fromSpell ? 0 : 6);
			}
		}
		return selected && spellDown;
	}

	private static void send(int action) {
		PacketDistributor.sendToServer(new CloverSpellUsePayload(action, COPY, 0, 0));
	}
}
