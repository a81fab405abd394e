package net.ixnetix.mixin;

import net.ixnetix.client.CloverSecondSightClient;
import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides the outline of anti-magic sword projectiles and forces it on
 * entities seen through second sight. Everything else is left to vanilla.
 */
@Mixin(Minecraft.class)
public abstract class SecondSightGlowMixin {
    /**
     * The sword's outline is always decided here, true or false, and vanilla is ignored. Other
     * entities can only be forced to glow; a false from second sight falls through to vanilla.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void ixnetix$manaOutline(Entity e, CallbackInfoReturnable<Boolean> ci) {
        if (e instanceof AntiMagicSwordProjectileEntity sword) {
            ci.setReturnValue(sword.shouldOutlineFor(Minecraft.getInstance().player));
        } else if (CloverSecondSightClient.outlines(e)) {
            ci.setReturnValue(true);
        }
    }
}
