/*
 * When shader transparency is on, copies depth from the translucent target into the main target at
 * AFTER_LEVEL and rebinds the main target for writing. HIGHEST priority runs this before the
 * stage's other handlers, such as the wind effect renderer at HIGH.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverWorldEffectDepth {
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void restore(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !Minecraft.useShaderTransparency())
			return;
		Minecraft mc = Minecraft.getInstance();
		RenderTarget scene = mc.levelRenderer.getTranslucentTarget();
		if (scene == null)
			return;
		mc.getMainRenderTarget().copyDepthFrom(scene);
		mc.getMainRenderTarget().bindWrite(false);
	}
}
