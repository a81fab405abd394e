/*
 * Opens the grimoire screen. openCurrent first checks the client slot state and, without a
 * grimoire, shows an action-bar message instead. open clamps the magic type, falling back to the
 * active magic type and then to 0.
 */
package net.ixnetix.client;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class CloverGrimoireScreenOpener {
    private CloverGrimoireScreenOpener() {
    }

    public static void openCurrent() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!CloverGrimoireSlotClientState.hasGrimoire()) {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal("You need your grimoire."), true);
            }
            return;
        }

        open(CloverGrimoireSlotClientState.magicType());
    }

    public static void open(int magicType) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        // With 5 magic types, a request of -1 while the active type is 2 opens type 2; if the
        // active type is also out of range, type 0 is opened.
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            magicType = CloverMagicClientState.activeMagicType();
        }
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            magicType = 0;
        }

        minecraft.setScreen(new CloverGrimoireScreen(magicType));
    }
}
