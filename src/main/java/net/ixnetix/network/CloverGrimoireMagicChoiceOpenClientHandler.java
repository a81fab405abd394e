/*
 * Opens the grimoire magic choice screen on the client using the payload's context and
 * allowedMagic.
 */
package net.ixnetix.network;

import net.ixnetix.client.CloverGrimoireMagicChoiceScreen;
import net.minecraft.client.Minecraft;

public final class CloverGrimoireMagicChoiceOpenClientHandler {private CloverGrimoireMagicChoiceOpenClientHandler(){}public static void handle(CloverGrimoireMagicChoiceOpenPayload payload){Minecraft.getInstance().setScreen(new CloverGrimoireMagicChoiceScreen(payload.context(),payload.allowedMagic()));}}
