// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/** The frame renderer: nothing is drawn; its camera follows the camera entity. */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private static final ShaderInstance RENDERTYPE_SOLID = new ShaderInstance("rendertype_solid", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_CUTOUT_MIPPED = new ShaderInstance("rendertype_cutout_mipped", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_CUTOUT = new ShaderInstance("rendertype_cutout", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_TRANSLUCENT = new ShaderInstance("rendertype_translucent", DefaultVertexFormat.BLOCK);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private ItemStack itemActivation = ItemStack.EMPTY;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() {
        if (minecraft.getCameraEntity() != null) {
            mainCamera.setup(minecraft.level, minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson(), minecraft.options.getCameraType().isMirrored(), minecraft.getTimer().getGameTimeDeltaPartialTick(true));
        }
        return mainCamera;
    }

    public void displayItemActivation(ItemStack stack) { itemActivation = stack; }
    public ItemStack getItemActivation() { return itemActivation; }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public static ShaderInstance getRendertypeSolidShader() { return RENDERTYPE_SOLID; }
    public static ShaderInstance getRendertypeCutoutMippedShader() { return RENDERTYPE_CUTOUT_MIPPED; }
    public static ShaderInstance getRendertypeCutoutShader() { return RENDERTYPE_CUTOUT; }
    public static ShaderInstance getRendertypeTranslucentShader() { return RENDERTYPE_TRANSLUCENT; }
}
