package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * The long stone sword of Heavy Infighting: Gladiator, in item space, as the item renderer and the
 * summoning effect draw it. Its geometry is art and is left blank here: render emits no faces.
 */
public final class CloverGladiatorMesh {
	private CloverGladiatorMesh() {
	}

	public static void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
	}
}
