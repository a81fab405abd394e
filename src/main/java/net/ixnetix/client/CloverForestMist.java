/*
 * Tints and thickens overworld fog by a strength that eases toward the public target each client
 * tick. The tick moves strength 4% of the remaining gap and zeroes both values when no level is
 * loaded. The fog handlers read the strength through amount(), which yields 0 outside the
 * overworld or when the camera sits in a fluid or other fog medium.
 */
package net.ixnetix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverForestMist {
    public static float target;
    private static float strength;

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        if (Minecraft.getInstance().level == null) { target = strength = 0; return; }
        // From 0 toward a target of 1, strength is 0.04 after one tick and 0.0784 after two.
        strength += (target - strength) * .04F;
    }

    private static float amount() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension() == Level.OVERWORLD
            && mc.gameRenderer.getMainCamera().getFluidInCamera() == FogType.NONE ? strength : 0;
    }

    @SubscribeEvent public static void color(ViewportEvent.ComputeFogColor e) {
        float a = amount() * .3F;
        // The colour blend uses only 30% of the strength, so full mist moves each channel 0.3 of
        // the way to the pale tint.
        if (a <= .001F) return;
        e.setRed(Mth.lerp(a, e.getRed(), .62F));
        e.setGreen(Mth.lerp(a, e.getGreen(), .75F));
        e.setBlue(Mth.lerp(a, e.getBlue(), .76F));
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog e) {
        float a = amount();
        if (a <= .001F) return;
        float far = e.getFarPlaneDistance();
        // Math.min means the far plane can only be pulled in toward 170, never pushed out.
        e.setFarPlaneDistance(Mth.lerp(a, far, Math.min(far, 170)));
        e.setNearPlaneDistance(Math.min(e.getNearPlaneDistance(), Mth.lerp(a, e.getNearPlaneDistance(), 38)));
        // NeoForge applies the changed fog distances only when this event is canceled.
        e.setCanceled(true);
    }
}
