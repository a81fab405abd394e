/*
 * Both injections ask CloverGrimoireGuiScale about the current screen and the window's pixel size;
 * the setScreen check calls resizeDisplay, which then reaches the argument override.
 */
package net.ixnetix.mixin;

import com.mojang.blaze3d.platform.Window;

import net.ixnetix.client.CloverGrimoireGuiScale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Uses the grimoire's own GUI scale while its screen is open, and resizes the
 * display whenever a screen change makes the current scale differ from the wanted one.
 */
@Mixin(Minecraft.class)
public abstract class GrimoireGuiScaleMixin {
	@ModifyArg(method = "resizeDisplay", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;setGuiScale(D)V"), index = 0)
	private double ixnetix$bookScale(double vanillaScale) {
		Minecraft minecraft = (Minecraft) (Object) this;
		// Only the argument to Window.setGuiScale changes, so other screens keep the vanilla
		// scale.
		return CloverGrimoireGuiScale.applies(minecraft.screen) ? CloverGrimoireGuiScale.scale(minecraft.screen, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight()) : vanillaScale;
	}

	@Inject(method = "setScreen", at = @At("TAIL"))
	private void ixnetix$refreshScale(Screen ignored, CallbackInfo callback) {
		Minecraft minecraft = (Minecraft) (Object) this;
		Window window = minecraft.getWindow();
		// Runs at TAIL, once minecraft.screen holds the new screen; for other screens the wanted
		// scale is what vanilla computes from the GUI scale option and the forced-Unicode setting.
		double desired = CloverGrimoireGuiScale.applies(minecraft.screen) ? CloverGrimoireGuiScale.scale(minecraft.screen, window.getWidth(), window.getHeight()) : window.calculateScale(minecraft.options.guiScale().get(), minecraft.isEnforceUnicode());
		// The tolerance ignores floating-point noise, so resizing happens only when the scale
		// really changes, such as on opening or closing the grimoire.
		if (Math.abs(window.getGuiScale() - desired) > 1.0E-4D) minecraft.resizeDisplay();
	}
}
