/*
 * Patches the Champions MouseHelper only when that class is present, redirecting the single
 * getAttributeValue call in getMouseOverChampion to a lookup that falls back in steps. require = 0
 * lets loading continue when the call cannot be found.
 */
package net.ixnetix.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Guards Champions' attribute lookup on the camera entity: when the camera lacks the attribute, the local player's
 * value is used, and otherwise the attribute's default.
 */
@Pseudo
@Mixin(targets = "top.theillusivec4.champions.common.client.MouseHelper", remap = false)
public abstract class ChampionsCameraRangeMixin {
    @Redirect(method = "getMouseOverChampion", remap = false,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;"
                            + "getAttributeValue(Lnet/minecraft/core/Holder;)D"),
            require = 0)
    private static double ixnetix$safeCameraRange(LivingEntity camera, Holder<Attribute> attribute) {
        // The camera entity may be one that has no such attribute, so presence is checked before
        // its value is read.
        if (camera.getAttributes().hasAttribute(attribute)) {
            return camera.getAttributeValue(attribute);
        }

        // The player is null when no world is loaded, which leads straight to the default value.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.getAttributes().hasAttribute(attribute)) {
            return player.getAttributeValue(attribute);
        }

        return attribute.value().getDefaultValue();
    }
}
