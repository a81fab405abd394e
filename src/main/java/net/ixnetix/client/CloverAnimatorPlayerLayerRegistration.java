/*
 * Adds nine extra render layers to every player skin renderer when the client builds its entity
 * renderers, and each layer draws one effect on top of the vanilla player. Most layers look up
 * per-player client state by UUID, then return early if the player is invisible or has no matching
 * state. The glow layers share one pattern: skip the shader shadow pass, set a colour on the
 * shared outline buffer source, draw model parts into an outline render type, and ask the level
 * renderer to run its outline effect for the frame. All layers draw from the renderer's own
 * PlayerModel, and they run in the order they are added.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import java.util.Map;

import net.ixnetix.animation.CloverAnimatorData;
import net.ixnetix.client.model.ModelElfEarsModel;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverNemeanArmor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Subscribes on the mod event bus and on the client only, so addLayers runs whenever the entity
 * renderers are built.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverAnimatorPlayerLayerRegistration {
    private CloverAnimatorPlayerLayerRegistration() {
    }

    /**
     * Handles each player skin model the event reports, such as wide and slim, and skips any skin
     * with no renderer. The nine layers are appended after the renderer's existing layers, so they
     * draw after vanilla skin, armor and held items, in the order listed.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new AnimatorPlayerLayer(renderer));
                renderer.addLayer(new ElfEarsLayer(renderer));
                renderer.addLayer(new CosmeticArmorLayer(renderer));
                renderer.addLayer(new ManaSkinLayer(renderer));
                renderer.addLayer(new LegStrengthBoostLayer(renderer));
                renderer.addLayer(new ReinforcementLayer(renderer));
                renderer.addLayer(new InfiniteSlashGlowLayer(renderer));
                renderer.addLayer(new CloverThunderGodBootsLayer(renderer));
                renderer.addLayer(new CloverThunderGodGlovesLayer(renderer));
            }
        }
    }

    /**
     * Draws a separate ear model attached to the head of elf players, and for reincarnated players
     * also draws a marks texture over the head.
     */
    private static final class ElfEarsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/elfearstexture.png");
        private static final ResourceLocation MARKS = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/elf_reincarnation_marks.png");
        /**
         * Baked once when the layer is built, so ModelElfEarsModel.LAYER_LOCATION must already
         * have a layer definition when AddLayers fires.
         */
        private final ModelElfEarsModel<AbstractClientPlayer> model =
                new ModelElfEarsModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelElfEarsModel.LAYER_LOCATION));

        private ElfEarsLayer(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AbstractClientPlayer player,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            if (!CloverRaceClientState.isElf(player) || player.isInvisible()) {
                return;
            }

            // Copies the head pose on every frame so the ears turn, tilt and scale with the
            // player's head before they are drawn.
            copyHeadPose(getParentModel().head, model.Head);
            VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
            model.renderToBuffer(
                    poseStack,
                    vertexConsumer,
                    packedLight,
                    LivingEntityRenderer.getOverlayCoords(player, 0.0f),
                    0xFFFFFFFF
            );
            // Draws the marks by rendering the player's own head part again with the marks
            // texture, scaled up by 1.5% so it sits just outside the skin instead of fighting with
            // it for depth.
            if (CloverRaceClientState.isReincarnated(player)) {
                poseStack.pushPose();
                poseStack.scale(1.015f, 1.015f, 1.015f);
                getParentModel().head.render(
                        poseStack,
                        buffer.getBuffer(RenderType.entityCutoutNoCull(MARKS)),
                        packedLight,
                        LivingEntityRenderer.getOverlayCoords(player, 0.0f)
                );
                // Popping the pose keeps the 1.015 scale from leaking into the layers drawn after
                // this one.
                poseStack.popPose();
            }
        }

        /**
         * Copies position, rotation and scale, but shifts y by -12 so the ear part sits that far
         * above the head pivot in model space; for example, a head at y 0 puts the ears at -12,
         * and a head at y 2 puts them at -10.
         */
        private static void copyHeadPose(ModelPart source, ModelPart target) {
            target.x = source.x;
            target.y = -12.0f + source.y;
            target.z = source.z;
            target.xRot = source.xRot;
            target.yRot = source.yRot;
            target.zRot = source.zRot;
            target.xScale = source.xScale;
            target.yScale = source.yScale;
            target.zScale = source.zScale;
        }
    }

    /**
     * Draws the player's whole model again with a pose taken from animator playback. If playback
     * has no pose for this player at this partial tick, the layer draws nothing.
     */
    private static final class AnimatorPlayerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private AnimatorPlayerLayer(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AbstractClientPlayer player,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            Map<String, CloverAnimatorData.PartPose> pose = CloverAnimatorPlayback.poseFor(player.getUUID(), partialTick);
            if (pose == null) {
                return;
            }

            PlayerModel<AbstractClientPlayer> model = getParentModel();
            // Writes the pose into the renderer's shared parent model, the same object that the
            // other layers draw from.
            CloverAnimatorPlayback.applyPose(model, pose);
            // Uses a translucent type with the player's own skin texture, so any transparency in
            // the skin is kept.
            VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityTranslucent(getTextureLocation(player)));
            model.renderToBuffer(
                    poseStack,
                    vertexConsumer,
                    packedLight,
                    LivingEntityRenderer.getOverlayCoords(player, 0.0f),
                    0xFFFFFFFF
            );
            // Armor for the animated pose is drawn by a separate helper, using the posed model and
            // the same light and overlay values.
            BlackFormClientExtensions.renderAnimatorArmor(poseStack, buffer, packedLight,
                    LivingEntityRenderer.getOverlayCoords(player, 0.0f), player, model);
        }
    }

    /**
     * Draws chosen cosmetic armor on the player. It puts the cosmetic stacks into the real
     * equipment slots for the length of one private armor-layer call.
     */
    private static final class CosmeticArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        /**
         * A private armor layer with its own baked inner and outer armor models, so drawing
         * cosmetics never touches the renderer's own armor layer.
         */
        private final HumanoidArmorLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>, HumanoidModel<AbstractClientPlayer>> armorLayer;

        private CosmeticArmorLayer(PlayerRenderer renderer) {
            super(renderer);
            Minecraft minecraft = Minecraft.getInstance();
            this.armorLayer = new HumanoidArmorLayer<>(
                    renderer,
                    new HumanoidModel<>(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidModel<>(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                    minecraft.getModelManager()
            );
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AbstractClientPlayer player,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            // Draws nothing while the armor adjustment preview flag is set.
            if (CloverArmorAdjustments.previewing) {
                return;
            }
            if (player.isInvisible()) {
                return;
            }
            // An active Nemean armor effect hides cosmetic armor completely.
            if (CloverNemeanArmor.active(player)) {
                return;
            }
            // Indices 0 to 3 are read as head, chest, legs and feet, as the setItemSlot calls
            // below pair them.
            ItemStack head = CloverClientSettings.cosmeticArmor(player.getUUID(), 0);
            ItemStack chest = CloverClientSettings.cosmeticArmor(player.getUUID(), 1);
            ItemStack legs = CloverClientSettings.cosmeticArmor(player.getUUID(), 2);
            ItemStack feet = CloverClientSettings.cosmeticArmor(player.getUUID(), 3);
            // If at least one slot has a cosmetic, every slot is swapped. An empty cosmetic stack
            // then replaces the real piece for this draw, so the private layer draws nothing in
            // that slot.
            if (head.isEmpty() && chest.isEmpty() && legs.isEmpty() && feet.isEmpty()) {
                return;
            }

            // Copies of the real stacks are kept so the player's equipment can be put back after
            // the swap.
            ItemStack oldHead = player.getItemBySlot(EquipmentSlot.HEAD).copy();
            ItemStack oldChest = player.getItemBySlot(EquipmentSlot.CHEST).copy();
            ItemStack oldLegs = player.getItemBySlot(EquipmentSlot.LEGS).copy();
            ItemStack oldFeet = player.getItemBySlot(EquipmentSlot.FEET).copy();
            // The finally block restores all four slots even if the armor render throws. Without
            // it, the client-side player would keep wearing the cosmetic items.
            try {
                player.setItemSlot(EquipmentSlot.HEAD, head);
                player.setItemSlot(EquipmentSlot.CHEST, chest);
                player.setItemSlot(EquipmentSlot.LEGS, legs);
                player.setItemSlot(EquipmentSlot.FEET, feet);
                armorLayer.render(poseStack, buffer, packedLight, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
            } finally {
                player.setItemSlot(EquipmentSlot.HEAD, oldHead);
                player.setItemSlot(EquipmentSlot.CHEST, oldChest);
                player.setItemSlot(EquipmentSlot.LEGS, oldLegs);
                player.setItemSlot(EquipmentSlot.FEET, oldFeet);
            }
        }
    }

    /**
     * Draws the whole player model into the outline buffer in the glow colour of the player's mana
     * skin magic type.
     */
    private static final class ManaSkinLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private ManaSkinLayer(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AbstractClientPlayer player,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            if (player.isInvisible()) {
                return;
            }
            int magicType = CloverManaSkinClientState.magicType(player.getUUID());
            // A negative magic type means the player has no mana skin, so nothing is drawn.
            if (magicType < 0) {
                return;
            }

            PlayerModel<AbstractClientPlayer> model = getParentModel();
            ResourceLocation texture = getTextureLocation(player);
            Minecraft minecraft = Minecraft.getInstance();
            // The shadow pass is skipped so the glow is not drawn into a shader pack's shadow map.
            if (CloverShaderCompatibility.shadowPass()) {
                return;
            }
            OutlineBufferSource outline = minecraft.renderBuffers().outlineBufferSource();
            int color = manaSkinGlowColor(magicType);
            // Splits 0xRRGGBB into channels before setting the outline colour; for example,
            // 0x55BCEB gives red 85, green 188 and blue 235, with alpha always 255.
            outline.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 255);
            VertexConsumer outlineBuffer = outline.getBuffer(CloverRenderTypes.manaSkinGlow(texture));
            model.renderToBuffer(
                    poseStack,
                    outlineBuffer,
                    packedLight,
                    LivingEntityRenderer.getOverlayCoords(player, 0.0f),
                    0xFFFFFFFF
            );
            // Asks for the outline post effect this frame; without the request, the outline
            // vertices written above would not show.
            minecraft.levelRenderer.requestOutlineEffect();
        }

        /**
         * Falls back to white (0xFFFFFF) when the magic type has no glow colour.
         */
        private static int manaSkinGlowColor(int magicType) {
            Integer color = CloverMagicData.magicGlowColor(magicType).getColor();
            return color == null ? 0xFFFFFF : color;
        }
    }

    /**
     * Works like the mana skin glow, but draws only the two legs and their pants overlay parts
     * into the outline buffer.
     */
    private static final class LegStrengthBoostLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private LegStrengthBoostLayer(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AbstractClientPlayer player,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            if (player.isInvisible()) {
                return;
            }
            int magicType = CloverLegStrengthBoostClientState.magicType(player.getUUID());
            if (magicType < 0) {
                return;
            }

            PlayerModel<AbstractClientPlayer> model = getParentModel();
            ResourceLocation texture = getTextureLocation(player);
            Minecraft minecraft = Minecraft.getInstance();
            if (CloverShaderCompatibility.shadowPass()) {
                return;
            }
            OutlineBufferSource outline = minecraft.renderBuffers().outlineBufferSource();
            int color = legStrengthGlowColor(magicType);
            outline.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 255);
            VertexConsumer outlineBuffer = outline.getBuffer(CloverRenderTypes.manaSkinGlow(texture));
            int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0f);
            model.rightLeg.render(poseStack, outlineBuffer, packedLight, overlay, 0xFFFFFFFF);
            model.leftLeg.render(poseStack, outlineBuffer, packedLight, overlay, 0xFFFFFFFF);
            model.rightPants.render(poseStack, outlineBuffer, packedLight, overlay, 0xFFFFFFFF);
            model.leftPants.render(poseStack, outlineBuffer, packedLight, overlay, 0xFFFFFFFF);
            minecraft.levelRenderer.requestOutlineEffect();
        }

        /**
         * Falls back to white when the magic type has no glow colour.
         */
        private static int legStrengthGlowColor(int magicType) {
            Integer color = CloverMagicData.magicGlowColor(magicType).getColor();
            return color == null ? 0xFFFFFF : color;
        }
    }

    /**
     * Draws an outline glow on each body region that has reinforcement points: head, body, arms
     * and legs. Regions with more points get a darker shade of the magic colour.
     */
    private static final class ReinforcementLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private ReinforcementLayer(PlayerRenderer renderer) {
            super(renderer);
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AbstractClientPlayer player,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            if (player.isInvisible()) {
                return;
            }
            CloverReinforcementClientState.ReinforcementConfig config =
                    CloverReinforcementClientState.config(player.getUUID());
            // The glow needs reinforcement to be active, its glow option on, and a positive total
            // of points.
            if (!config.active() || !config.glow() || config.totalPoints() <= 0) {
                return;
            }

            PlayerModel<AbstractClientPlayer> model = getParentModel();
            ResourceLocation texture = getTextureLocation(player);
            Minecraft minecraft = Minecraft.getInstance();
            if (CloverShaderCompatibility.shadowPass()) {
                return;
            }
            OutlineBufferSource outline = minecraft.renderBuffers().outlineBufferSource();
            int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0f);
            // The non-short-circuit |= makes sure every region is tried, and the outline effect is
            // requested only if at least one region drew.
            boolean rendered = false;
            rendered |= renderParts(
                    poseStack,
                    outline,
                    texture,
                    packedLight,
                    overlay,
                    reinforcementColor(config.magicType(), config.head()),
                    config.head(),
                    model.head,
                    model.hat
            );
            rendered |= renderParts(
                    poseStack,
                    outline,
                    texture,
                    packedLight,
                    overlay,
                    reinforcementColor(config.magicType(), config.body()),
                    config.body(),
                    model.body,
                    model.jacket
            );
            rendered |= renderParts(
                    poseStack,
                    outline,
                    texture,
                    packedLight,
                    overlay,
                    reinforcementColor(config.magicType(), config.arms()),
                    config.arms(),
                    model.leftArm,
                    model.leftSleeve,
                    model.rightArm,
                    model.rightSleeve
            );
            rendered |= renderParts(
                    poseStack,
                    outline,
                    texture,
                    packedLight,
                    overlay,
                    reinforcementColor(config.magicType(), config.legs()),
                    config.legs(),
                    model.leftLeg,
                    model.rightLeg,
                    model.leftPants,
                    model.rightPants
            );
            if (rendered) {
                minecraft.levelRenderer.requestOutlineEffect();
            }
        }

        /**
         * Returns false and draws nothing when a region has zero or negative points. The colour is
         * set before getBuffer, so the consumer returned for this region carries this region's
         * colour.
         */
        private static boolean renderParts(
                PoseStack poseStack,
                OutlineBufferSource outline,
                ResourceLocation texture,
                int packedLight,
                int overlay,
                int color,
                int points,
                ModelPart... parts
        ) {
            if (points <= 0) {
                return false;
            }
            outline.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 255);
            VertexConsumer vertexConsumer = outline.getBuffer(CloverRenderTypes.manaSkinGlow(texture));
            for (ModelPart part : parts) {
                part.render(poseStack, vertexConsumer, packedLight, overlay, 0xFFFFFFFF);
            }
            return true;
        }

        /**
         * Uses 0x55BCEB when the magic type is outside 0 to magicTypeCount()-1 or has no colour.
         * Points are clamped to 1..5, so brightness runs from 0.92 at 1 point down to 0.52 at 5
         * points, and each channel is clamped to 22..255. For example, 0x55BCEB at 3 points gives
         * brightness 0.72, which yields red 61, green 135 and blue 169, or 0x3D87A9.
         */
        private static int reinforcementColor(int magicType, int points) {
            Integer raw = magicType >= 0 && magicType < CloverMagicData.magicTypeCount()
                    ? CloverMagicData.magicGlowColor(magicType).getColor()
                    : null;
            int color = raw == null ? 0x55BCEB : raw;
            float brightness = 1.02f - (Math.min(5, Math.max(1, points)) * 0.10f);
            int red = Math.max(22, Math.min(255, Math.round(((color >> 16) & 0xFF) * brightness)));
            int green = Math.max(22, Math.min(255, Math.round(((color >> 8) & 0xFF) * brightness)));
            int blue = Math.max(22, Math.min(255, Math.round((color & 0xFF) * brightness)));
            return (red << 16) | (green << 8) | blue;
        }
    }

    /**
     * While the Infinite Slash is active, outlines the player's body, worn armor and held items in
     * a pulsing red.
     */
    private static final class InfiniteSlashGlowLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        /**
         * Packs the maximum block and sky light (0xF0 each), so the glow does not depend on world
         * light.
         */
        private static final int FULL_BRIGHT = 0x00F000F0;
        private final HumanoidArmorLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>, HumanoidModel<AbstractClientPlayer>> armorLayer;
        private final ItemInHandLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> itemInHandLayer;

        private InfiniteSlashGlowLayer(PlayerRenderer renderer) {
            super(renderer);
            Minecraft minecraft = Minecraft.getInstance();
            this.armorLayer = new HumanoidArmorLayer<>(
                    renderer,
                    new HumanoidModel<>(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidModel<>(minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                    minecraft.getModelManager()
            );
            this.itemInHandLayer = new ItemInHandLayer<>(renderer, minecraft.getEntityRenderDispatcher().getItemInHandRenderer());
        }

        @Override
        public void render(
                PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AbstractClientPlayer player,
                float limbSwing,
                float limbSwingAmount,
                float partialTick,
                float ageInTicks,
                float netHeadYaw,
                float headPitch
        ) {
            if (player.isInvisible() || !CloverAstaSwordItemModelEvents.isInfiniteSlashActive(player)) {
                return;
            }

            PlayerModel<AbstractClientPlayer> model = getParentModel();
            Minecraft minecraft = Minecraft.getInstance();
            if (CloverShaderCompatibility.shadowPass()) {
                return;
            }
            OutlineBufferSource outline = minecraft.renderBuffers().outlineBufferSource();
            // Maps the sine of the tick time into 0..28. A pulse of 0 gives colour (255, 8, 14),
            // and a pulse of 28 gives (255, 36, 23), because the blue term adds pulse/3 with
            // integer division.
            int pulse = Math.round((Mth.sin((player.tickCount + partialTick) * 0.42F) * 0.5F + 0.5F) * 28.0F);
            outline.setColor(255, 8 + pulse, 14 + pulse / 3, 255);

            int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0f);
            VertexConsumer bodyGlow = outline.getBuffer(CloverRenderTypes.manaSkinGlow(getTextureLocation(player)));
            model.renderToBuffer(poseStack, bodyGlow, FULL_BRIGHT, overlay, 0xFFFFFFFF);
            // Sends outline render types straight to the outline source. Other types go to their
            // outline variant if they have one, and otherwise to an empty multi-consumer that
            // drops the vertices. This way, armor and held items add only an outline and are not
            // drawn a second time.
            MultiBufferSource outlineOnly = renderType -> renderType.isOutline()
                    ? outline.getBuffer(renderType)
                    : renderType.outline().map(outline::getBuffer).orElseGet(() -> VertexMultiConsumer.create(new VertexConsumer[0]));
            armorLayer.render(poseStack, outlineOnly, FULL_BRIGHT, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
            itemInHandLayer.render(poseStack, outlineOnly, FULL_BRIGHT, player, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
            minecraft.levelRenderer.requestOutlineEffect();
        }
    }
}
