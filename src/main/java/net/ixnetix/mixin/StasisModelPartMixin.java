/*
 * Wraps each model part's translateAndRotate so frozen-model code can change the part for one
 * call. The Part it returns is applied back at return.
 */
package net.ixnetix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.ixnetix.client.CloverFrozenModels;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPart.class)
public abstract class StasisModelPartMixin {
    /**
     * Set at HEAD and consumed at RETURN of the same call. Null means transform returned nothing
     * to reapply.
     */
    @Unique
    private CloverFrozenModels.Part ixnetix$original;

    @Inject(method = "translateAndRotate", at = @At("HEAD"))
    private void ixnetix$holdPart(PoseStack pose, CallbackInfo ci) {
        ixnetix$original = CloverFrozenModels.transform((ModelPart) (Object) this);
    }

    @Inject(method = "translateAndRotate", at = @At("RETURN"))
    private void ixnetix$restorePart(PoseStack pose, CallbackInfo ci) {
        // Applying and then clearing confines the change to this one call, so a later call without
        // a swap does not reapply stale values.
        if (ixnetix$original != null) {
            ixnetix$original.apply((ModelPart) (Object) this);
            ixnetix$original = null;
        }
    }
}
