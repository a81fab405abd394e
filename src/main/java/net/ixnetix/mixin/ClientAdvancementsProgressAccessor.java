/*
 * Mixin accessor that exposes the progress map of ClientAdvancements, so client code can read each
 * advancement's progress by casting to this interface.
 */
package net.ixnetix.mixin;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientAdvancements.class)
public interface ClientAdvancementsProgressAccessor {
	@Accessor("progress")
	Map<AdvancementHolder, AdvancementProgress> ixnetix$progress();
}
