/*
 * Plays animation clips on the client and applies them to each player's rendering. play() decodes
 * a JSON clip and stores it in ACTIVE with its wall-clock start time. A single live-preview slot
 * holds one player's fixed pose, and that pose takes precedence over any playing clip. poseFor is
 * the lookup shared by the render handlers. While it returns a pose, the vanilla player body is
 * hidden, the vanilla first-person hand is cancelled and the head part is added to the
 * first-person camera angles. The after-entities level stage then draws attached items, the
 * preview grimoire and the local player's arms. Separate animator-camera state overrides camera
 * angles and detached distance while it is active.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.animation.CloverAnimatorData;
import net.ixnetix.animation.CloverAnimatorStorage;
import net.ixnetix.item.GrimoireItem;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverAnimatorPlayback {
    /**
     * One running clip per player UUID; calling play again for the same player replaces the clip
     * and restarts its timing. An entry is removed lazily by poseFor or the render loop once its
     * elapsed tick passes durationTicks.
     */
    private static final Map<UUID, ActiveAnimation> ACTIVE = new HashMap<>();
    /**
     * Only one player can be previewed at a time. A non-null value here makes poseFor return the
     * preview pose for that player, ahead of any ACTIVE clip.
     */
    private static UUID livePreviewPlayer;
    private static CloverAnimatorData.AnimationClip livePreviewClip;
    /**
     * Starts, and is reset to, an empty map rather than null, so readers that copy it never see
     * null.
     */
    private static Map<String, CloverAnimatorData.PartPose> livePreviewPose = new LinkedHashMap<>();
    /**
     * While true, onCameraAngles and onDetachedCameraDistance use the stored yaw, pitch and
     * distance instead of the normal camera. Clearing the flag keeps the stored values.
     */
    private static boolean animatorCameraActive;
    private static float animatorCameraYaw;
    private static float animatorCameraPitch;
    /**
     * Default used only if the camera is activated before setAnimatorCamera has stored a distance.
     */
    private static float animatorCameraDistance = 4.0F;

    private CloverAnimatorPlayback() {
    }

    /**
     * The start is taken from System.currentTimeMillis, so playback follows real time rather than
     * counted game ticks. The clip passes through normalize before it is stored.
     */
    public static void play(final UUID playerId, final String animationJson) {
        final CloverAnimatorData.AnimationClip clip = CloverAnimatorData.normalize(CloverAnimatorStorage.fromJson(animationJson));
        ACTIVE.put(playerId, new ActiveAnimation(clip, System.currentTimeMillis()));
    }

    public static void setLivePreview(final UUID playerId, final CloverAnimatorData.AnimationClip clip, final Map<String, CloverAnimatorData.PartPose> pose) {
        // Any null argument leaves the previous preview untouched instead of clearing it.
        if (playerId == null || clip == null || pose == null) {
            return;
        }
        livePreviewPlayer = playerId;
        livePreviewClip = clip;
        livePreviewPose = CloverAnimatorData.copyPose(pose);
    }

    public static void clearLivePreview() {
        livePreviewPlayer = null;
        livePreviewClip = null;
        livePreviewPose = new LinkedHashMap<>();
    }

    public static void setAnimatorCamera(final float yaw, final float pitch, final float distance) {
        animatorCameraActive = true;
        animatorCameraYaw = yaw;
        animatorCameraPitch = pitch;
        // The distance is clamped to 1.75 to 8; for example, a request of 12 is stored as 8 and
        // one of 1 as 1.75.
        animatorCameraDistance = Mth.clamp(distance, 1.75F, 8.0F);
    }

    public static void clearAnimatorCamera() {
        animatorCameraActive = false;
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(final RenderPlayerEvent.Pre event) {
        final UUID playerId = event.getEntity().getUUID();
        final Map<String, CloverAnimatorData.PartPose> pose = poseFor(playerId, event.getPartialTick());
        if (pose != null) {
            setModelVisible(event.getRenderer().getModel(), false);
        } else {
            resetModelPose(event.getRenderer().getModel());
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(final RenderPlayerEvent.Post event) {
        // The renderer's model object is reused for the next player drawn, so visibility and
        // transforms are restored here to stop one player's state reaching another.
        resetModelPose(event.getRenderer().getModel());
    }

    @SubscribeEvent
    public static void onCameraAngles(final ViewportEvent.ComputeCameraAngles event) {
        if (animatorCameraActive) {
            event.setYaw(animatorCameraYaw);
            event.setPitch(animatorCameraPitch);
            event.setRoll(0.0F);
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.getCameraType() != CameraType.FIRST_PERSON) {
            return;
        }
        final Map<String, CloverAnimatorData.PartPose> pose = poseFor(minecraft.player.getUUID(), (float) event.getPartialTick());
        if (pose == null) {
            return;
        }
        final CloverAnimatorData.PartPose head = pose.get("head");
        if (head == null) {
            return;
        }
        event.setYaw(event.getYaw() + head.ry);
        // Pitch is clamped to the vertical limits; for example, a pitch of 80 plus a head rx of 20
        // gives 100, which becomes 90.
        event.setPitch(Mth.clamp(event.getPitch() + head.rx, -90.0F, 90.0F));
        event.setRoll(event.getRoll() + head.rz);
    }

    @SubscribeEvent
    public static void onDetachedCameraDistance(final CalculateDetachedCameraDistanceEvent event) {
        // Only overrides the distance while the animator camera is active; otherwise the event
        // keeps its computed distance.
        if (animatorCameraActive) {
            event.setDistance(animatorCameraDistance);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(final RenderHandEvent event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.getCameraType() != CameraType.FIRST_PERSON) {
            return;
        }
        final Map<String, CloverAnimatorData.PartPose> pose = poseFor(minecraft.player.getUUID(), event.getPartialTick());
        if (pose == null) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        // All drawing happens once per frame at the after-entities stage. The method returns early
        // when no world is loaded or there is nothing to play or preview.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || (ACTIVE.isEmpty() && livePreviewPlayer == null)) {
            return;
        }

        final Vec3 camera = event.getCamera().getPosition();
        final PoseStack poseStack = event.getPoseStack();
        // Items and arms go into the shared buffer source, which endBatch flushes at the end of
        // this method.
        final MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();

        // An explicit iterator allows expired clips to be removed while the map is being walked.
        final Iterator<Map.Entry<UUID, ActiveAnimation>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<UUID, ActiveAnimation> entry = iterator.next();
            final ActiveAnimation active = entry.getValue();
            final float tick = active.animationTick(event.getPartialTick().getGameTimeDeltaPartialTick(false));
            if (tick > active.clip.durationTicks) {
                iterator.remove();
                continue;
            }

            final Player player = minecraft.level.getPlayerByUUID(entry.getKey());
            // A player who is not loaded in the level keeps their entry, and it expires on time
            // like any other.
            if (player == null) {
                continue;
            }

            final Map<String, CloverAnimatorData.PartPose> sampled = CloverAnimatorData.sample(active.clip, tick);
            final CloverAnimatorData.PartPose grimoirePose = sampled.get("grimoire");
            final CloverAnimatorData.PartPose itemPose = sampled.get("item");
            // ACTIVE playback draws the item but never the grimoire; the grimoire is drawn only
            // for the live preview below.
            if (active.clip.itemEnabled && shouldRenderItem(active.clip, camera, player, grimoirePose, itemPose)) {
                renderItem(minecraft, poseStack, buffer, camera, player, itemPose, stackForItemId(active.clip.itemId));
            }
            renderFirstPersonWorldArms(minecraft, poseStack, buffer, camera, player, sampled, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }

        // The preview draws the grimoire and item from the stored pose but no first-person arms.
        if (livePreviewPlayer != null && livePreviewClip != null) {
            final Player player = minecraft.level.getPlayerByUUID(livePreviewPlayer);
            if (player != null) {
                final Map<String, CloverAnimatorData.PartPose> sampled = CloverAnimatorData.copyPose(livePreviewPose);
                final CloverAnimatorData.PartPose grimoirePose = sampled.get("grimoire");
                final CloverAnimatorData.PartPose itemPose = sampled.get("item");
                if (livePreviewClip.grimoireEnabled) {
                    renderGrimoire(minecraft, poseStack, buffer, camera, player, grimoirePose);
                }
                if (livePreviewClip.itemEnabled && shouldRenderItem(livePreviewClip, camera, player, grimoirePose, itemPose)) {
                    renderItem(minecraft, poseStack, buffer, camera, player, itemPose, stackForItemId(livePreviewClip.itemId));
                }
            }
        }
        buffer.endBatch();
    }

    /**
     * Returns the preview pose if this player is being previewed, otherwise the ACTIVE clip
     * sampled at the current tick, or null. For example, a clip lasting 40 ticks that started 2100
     * ms ago gives 2100/50 = 42 plus the partial tick; that exceeds 40, so the entry is removed
     * and null is returned.
     */
    static Map<String, CloverAnimatorData.PartPose> poseFor(final UUID playerId, final float partialTick) {
        final Map<String, CloverAnimatorData.PartPose> livePose = livePoseFor(playerId);
        if (livePose != null) {
            return livePose;
        }
        final ActiveAnimation active = ACTIVE.get(playerId);
        if (active == null) {
            return null;
        }
        final float tick = active.animationTick(partialTick);
        if (tick > active.clip.durationTicks) {
            ACTIVE.remove(playerId);
            return null;
        }
        return CloverAnimatorData.sample(active.clip, tick);
    }

    /**
     * Pose offsets are added to the default pivots that resetModelPose also uses: arms at x ±5, y
     * 2 and legs at x ±1.9, y 12. A part missing from the map keeps its current transform, so
     * callers reset first. The PlayerModel overlay layers copy their base parts so skin layers
     * follow the pose.
     */
    static void applyPose(final HumanoidModel<?> model, final Map<String, CloverAnimatorData.PartPose> pose) {
        setModelVisible(model, true);
        applyPart(model.head, pose.get("head"), 0.0F, 0.0F, 0.0F);
        applyPart(model.body, pose.get("body"), 0.0F, 0.0F, 0.0F);
        applyPart(model.rightArm, pose.get("right_arm"), -5.0F, 2.0F, 0.0F);
        applyPart(model.leftArm, pose.get("left_arm"), 5.0F, 2.0F, 0.0F);
        applyPart(model.rightLeg, pose.get("right_leg"), -1.9F, 12.0F, 0.0F);
        applyPart(model.leftLeg, pose.get("left_leg"), 1.9F, 12.0F, 0.0F);
        if (model instanceof final PlayerModel<?> playerModel) {
            playerModel.hat.copyFrom(model.head);
            playerModel.jacket.copyFrom(model.body);
            playerModel.rightSleeve.copyFrom(model.rightArm);
            playerModel.leftSleeve.copyFrom(model.leftArm);
            playerModel.rightPants.copyFrom(model.rightLeg);
            playerModel.leftPants.copyFrom(model.leftLeg);
        }
    }

    /**
     * Puts each part back at its default pivot with no rotation and unit scale, and makes all
     * parts visible again.
     */
    static void resetModelPose(final HumanoidModel<?> model) {
        setModelVisible(model, true);
        resetPart(model.head, 0.0F, 0.0F, 0.0F);
        resetPart(model.body, 0.0F, 0.0F, 0.0F);
        resetPart(model.rightArm, -5.0F, 2.0F, 0.0F);
        resetPart(model.leftArm, 5.0F, 2.0F, 0.0F);
        resetPart(model.rightLeg, -1.9F, 12.0F, 0.0F);
        resetPart(model.leftLeg, 1.9F, 12.0F, 0.0F);
        if (model instanceof final PlayerModel<?> playerModel) {
            playerModel.hat.copyFrom(model.head);
            playerModel.jacket.copyFrom(model.body);
            playerModel.rightSleeve.copyFrom(model.rightArm);
            playerModel.leftSleeve.copyFrom(model.leftArm);
            playerModel.rightPants.copyFrom(model.rightLeg);
            playerModel.leftPants.copyFrom(model.leftLeg);
        }
    }

    /**
     * Covers the hat and, for PlayerModel, the jacket, sleeve and pants layers, so no skin overlay
     * is left showing on its own.
     */
    static void setModelVisible(final HumanoidModel<?> model, final boolean visible) {
        model.head.visible = visible;
        model.hat.visible = visible;
        model.body.visible = visible;
        model.rightArm.visible = visible;
        model.leftArm.visible = visible;
        model.rightLeg.visible = visible;
        model.leftLeg.visible = visible;
        if (model instanceof final PlayerModel<?> playerModel) {
            playerModel.jacket.visible = visible;
            playerModel.rightSleeve.visible = visible;
            playerModel.leftSleeve.visible = visible;
            playerModel.rightPants.visible = visible;
            playerModel.leftPants.visible = visible;
        }
    }

    /**
     * Position is pivot plus offset, and rotation is converted from degrees to radians. For
     * example, the right arm with pose x=1, y=-1, rx=90 gives x=-4, y=1 and xRot of about 1.571.
     */
    private static void applyPart(final ModelPart part, final CloverAnimatorData.PartPose pose, final float baseX, final float baseY, final float baseZ) {
        if (pose == null) {
            return;
        }
        part.x = baseX + pose.x;
        part.y = baseY + pose.y;
        part.z = baseZ + pose.z;
        part.xRot = pose.rx * Mth.DEG_TO_RAD;
        part.yRot = pose.ry * Mth.DEG_TO_RAD;
        part.zRot = pose.rz * Mth.DEG_TO_RAD;
        part.xScale = pose.sx;
        part.yScale = pose.sy;
        part.zScale = pose.sz;
    }

    private static void resetPart(final ModelPart part, final float baseX, final float baseY, final float baseZ) {
        part.x = baseX;
        part.y = baseY;
        part.z = baseZ;
        part.xRot = 0.0F;
        part.yRot = 0.0F;
        part.zRot = 0.0F;
        part.xScale = 1.0F;
        part.yScale = 1.0F;
        part.zScale = 1.0F;
    }

    /**
     * The main hand maps to the arm chosen in the options, and the off hand to the other arm.
     */
    private static HumanoidArm armForHand(final Minecraft minecraft, final InteractionHand hand) {
        final HumanoidArm mainArm = minecraft.options.mainHand().get();
        if (hand == InteractionHand.MAIN_HAND) {
            return mainArm;
        }
        return mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * Builds a fixed chain of translations and rotations in which side (+1 right, -1 left) mirrors
     * every x offset and every rotation that is not about X. The pose's own offsets are then
     * applied on top, and the matching hand is drawn. Nothing is drawn for a missing pose or an
     * invisible player.
     */
    private static void renderFirstPersonArm(
        final PoseStack poseStack,
        final net.minecraft.client.renderer.MultiBufferSource buffer,
        final int packedLight,
        final AbstractClientPlayer player,
        final PlayerRenderer renderer,
        final HumanoidArm arm,
        final CloverAnimatorData.PartPose armPose
    ) {
        if (armPose == null || player.isInvisible()) {
            return;
        }

        final float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        poseStack.pushPose();
        poseStack.translate(side * 0.64000005F, -0.6F, -0.71999997F);
        poseStack.mulPose(Axis.YP.rotationDegrees(side * 45.0F));
        poseStack.translate(side * -1.0F, 3.6F, 3.5F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * 120.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(200.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * -135.0F));
        poseStack.translate(side * 5.6F, 0.0F, 0.0F);
        applyFirstPersonArmPose(poseStack, armPose, arm);
        if (arm == HumanoidArm.RIGHT) {
            renderer.renderRightHand(poseStack, buffer, packedLight, player);
        } else {
            renderer.renderLeftHand(poseStack, buffer, packedLight, player);
        }
        poseStack.popPose();
    }

    private static void renderFirstPersonWorldArms(
        final Minecraft minecraft,
        final PoseStack poseStack,
        final net.minecraft.client.renderer.MultiBufferSource buffer,
        final Vec3 camera,
        final Player player,
        final Map<String, CloverAnimatorData.PartPose> pose,
        final float partialTick
    ) {
        // Only the local player, in first person, with a client player entity; other players' arms
        // are never drawn here.
        if (minecraft.options.getCameraType() != CameraType.FIRST_PERSON
            || minecraft.player == null
            || !minecraft.player.getUUID().equals(player.getUUID())
            || !(player instanceof AbstractClientPlayer clientPlayer)) {
            return;
        }

        final EntityRenderer<? super AbstractClientPlayer> renderer = minecraft.getEntityRenderDispatcher().getRenderer(clientPlayer);
        if (!(renderer instanceof final PlayerRenderer playerRenderer)) {
            return;
        }

        final PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();
        // The model is shared with normal player rendering, so it is reset before posing and reset
        // again after drawing.
        resetModelPose(model);
        applyPose(model, pose);
        setOnlyArmsVisible(model);

        // Interpolates between last tick's and this tick's position; at partial tick 0.5 the
        // player sits halfway between the two.
        final double x = Mth.lerp(partialTick, player.xOld, player.getX());
        final double y = Mth.lerp(partialTick, player.yOld, player.getY());
        final double z = Mth.lerp(partialTick, player.zOld, player.getZ());
        poseStack.pushPose();
        poseStack.translate(x - camera.x, y - camera.y, z - camera.z);
        // These steps match vanilla entity rendering: a yaw turn, a flip into model space where y
        // points down, and a lift of 1.501 so the model's units line up with the entity's feet.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - player.getYRot()));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        // Drawn full-bright with no overlay, and a colour of -1 so all ARGB channels are at full
        // value and the skin is not tinted.
        model.renderToBuffer(
            poseStack,
            buffer.getBuffer(RenderType.entityTranslucent(clientPlayer.getSkin().texture())),
            LightTexture.FULL_BRIGHT,
            OverlayTexture.NO_OVERLAY,
            -1
        );
        poseStack.popPose();
        resetModelPose(model);
    }

    /**
     * Hides everything, then shows only the two arms and their sleeve layers, so the arms-only
     * pass leaves out head, body and legs.
     */
    private static void setOnlyArmsVisible(final PlayerModel<?> model) {
        setModelVisible(model, false);
        model.rightArm.visible = true;
        model.leftArm.visible = true;
        model.rightSleeve.visible = true;
        model.leftSleeve.visible = true;
    }

    /**
     * Pose offsets are scaled by 0.035 into pose-stack units, y is negated and x is mirrored for
     * the left arm. For example, x=10 on the left arm translates by -0.35. Each scale axis is
     * clamped to between 0.1 and 4.
     */
    private static void applyFirstPersonArmPose(final PoseStack poseStack, final CloverAnimatorData.PartPose armPose, final HumanoidArm arm) {
        final float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        poseStack.translate(side * armPose.x * 0.035F, -armPose.y * 0.035F, armPose.z * 0.035F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * armPose.rz));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * armPose.ry));
        poseStack.mulPose(Axis.XP.rotationDegrees(armPose.rx));
        poseStack.scale(Mth.clamp(armPose.sx, 0.1F, 4.0F), Mth.clamp(armPose.sy, 0.1F, 4.0F), Mth.clamp(armPose.sz, 0.1F, 4.0F));
    }

    /**
     * Returns a pose, through copyPose, only for the previewed player; any other player, or a null
     * id, gets null.
     */
    private static Map<String, CloverAnimatorData.PartPose> livePoseFor(final UUID playerId) {
        if (playerId == null || !playerId.equals(livePreviewPlayer)) {
            return null;
        }
        return CloverAnimatorData.copyPose(livePreviewPose);
    }

    /**
     * For the local player while the client grimoire slot state has a grimoire, the player's own
     * values are used; every other case reads the per-UUID values. A negative magic type falls
     * back to the active magic type, floored at 0. The stack is drawn in the GROUND display
     * context with seed id+301.
     */
    private static void renderGrimoire(final Minecraft minecraft, final PoseStack poseStack, final net.minecraft.client.renderer.MultiBufferSource buffer, final Vec3 camera, final Player player, final CloverAnimatorData.PartPose pose) {
        if (pose == null) {
            return;
        }
        int magicType = player == minecraft.player && CloverGrimoireSlotClientState.hasGrimoire()
            ? CloverGrimoireSlotClientState.magicType()
            : CloverGrimoireSlotClientState.magicType(player.getUUID());
        boolean fourLeaf = player == minecraft.player && CloverGrimoireSlotClientState.hasGrimoire()
            ? CloverGrimoireSlotClientState.fourLeaf()
            : CloverGrimoireSlotClientState.fourLeaf(player.getUUID());
        boolean fourLeafGlow = player == minecraft.player && CloverGrimoireSlotClientState.hasGrimoire()
            ? CloverGrimoireSlotClientState.fourLeafGlow()
            : CloverGrimoireSlotClientState.fourLeafGlow(player.getUUID());
        float scaleX = player == minecraft.player && CloverGrimoireSlotClientState.hasGrimoire()
            ? CloverGrimoireSlotClientState.scaleX()
            : CloverGrimoireSlotClientState.scaleX(player.getUUID());
        float scaleY = player == minecraft.player && CloverGrimoireSlotClientState.hasGrimoire()
            ? CloverGrimoireSlotClientState.scaleY()
            : CloverGrimoireSlotClientState.scaleY(player.getUUID());
        float scaleZ = player == minecraft.player && CloverGrimoireSlotClientState.hasGrimoire()
            ? CloverGrimoireSlotClientState.scaleZ()
            : CloverGrimoireSlotClientState.scaleZ(player.getUUID());
        if (magicType < 0) {
            magicType = Math.max(0, CloverMagicClientState.activeMagicType());
        }
        final ItemStack stack = GrimoireItem.createForMagicType(magicType, fourLeaf, fourLeafGlow, scaleX, scaleY, scaleZ);
        renderAttachment(
            minecraft,
            poseStack,
            buffer,
            camera,
            player,
            pose,
            stack,
            ItemDisplayContext.GROUND,
            true,
            player.getId() + 301
        );
    }

    private static void renderItem(final Minecraft minecraft, final PoseStack poseStack, final net.minecraft.client.renderer.MultiBufferSource buffer, final Vec3 camera, final Player player, final CloverAnimatorData.PartPose pose, final ItemStack stack) {
        // An empty stack, from a blank or unknown item id, or a missing item pose draws nothing.
        // The item uses the third-person right-hand display context with seed id+302.
        if (pose == null || stack.isEmpty()) {
            return;
        }
        renderAttachment(
            minecraft,
            poseStack,
            buffer,
            camera,
            player,
            pose,
            stack,
            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
            false,
            player.getId() + 302
        );
    }

    /**
     * Masking applies only when the clip asks for it, the grimoire is enabled and both poses
     * exist; in every other case the item is drawn.
     */
    private static boolean shouldRenderItem(
        final CloverAnimatorData.AnimationClip clip,
        final Vec3 camera,
        final Player player,
        final CloverAnimatorData.PartPose grimoirePose,
        final CloverAnimatorData.PartPose itemPose
    ) {
        if (!clip.maskItemBehindGrimoire || !clip.grimoireEnabled || grimoirePose == null || itemPose == null) {
            return true;
        }

        final Vec3 grimoirePosition = localToWorld(player, grimoirePose);
        final Vec3 grimoireFront = grimoireFrontNormal(player, grimoirePose);
        // The item is hidden when the camera is more than 0.04 behind the grimoire's front plane.
        // For example, a camera 1 block directly behind the grimoire gives a dot product of -1, so
        // the item is not drawn.
        return camera.subtract(grimoirePosition).dot(grimoireFront) >= -0.04D;
    }

    /**
     * Places the stack at the pose's world position relative to the camera and turns it by player
     * yaw plus the pose's rotations. Items that are not the grimoire get an extra 180° about Z.
     * Grimoire scale is the pose scale multiplied by the scale stored on the stack.
     */
    private static void renderAttachment(
        final Minecraft minecraft,
        final PoseStack poseStack,
        final net.minecraft.client.renderer.MultiBufferSource buffer,
        final Vec3 camera,
        final Player player,
        final CloverAnimatorData.PartPose pose,
        final ItemStack stack,
        final ItemDisplayContext context,
        final boolean grimoire,
        final int seed
    ) {
        final Vec3 position = localToWorld(player, pose);
        final float yaw = player.getYRot();
        poseStack.pushPose();
        poseStack.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw + pose.ry));
        poseStack.mulPose(Axis.XP.rotationDegrees(pose.rx));
        poseStack.mulPose(Axis.ZP.rotationDegrees(pose.rz + (grimoire ? 0.0F : 180.0F)));
        if (grimoire) {
            poseStack.scale(
                pose.sx * GrimoireItem.scaleX(stack),
                pose.sy * GrimoireItem.scaleY(stack),
                pose.sz * GrimoireItem.scaleZ(stack)
            );
        } else {
            poseStack.scale(pose.sx, pose.sy, pose.sz);
        }
        minecraft.getItemRenderer().renderStatic(player, stack, context, false, poseStack, buffer, player.level(), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, seed);
        poseStack.popPose();
    }

    /**
     * Maps pose x, y and z onto the player's horizontal right, up and forward axes, which come
     * from yaw alone; pitch and the pose's rotation and scale play no part. At yaw 0, forward is
     * (0,0,1) and right is (-1,0,0), so pose x=1 moves one block toward -X.
     */
    private static Vec3 localToWorld(final Player player, final CloverAnimatorData.PartPose pose) {
        final double yaw = Math.toRadians(player.getYRot());
        final Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        final Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
        return player.position().add(right.scale(pose.x))
            .add(0.0D, pose.y, 0.0D)
            .add(forward.scale(pose.z));
    }

    /**
     * A horizontal unit vector facing along player yaw plus the grimoire's ry; the grimoire's rx
     * and rz do not tilt it.
     */
    private static Vec3 grimoireFrontNormal(final Player player, final CloverAnimatorData.PartPose pose) {
        final double yaw = Math.toRadians(player.getYRot() + pose.ry);
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)).normalize();
    }

    /**
     * Null, blank or unparsable ids give an empty stack, as does an id the registry resolves to
     * air, which is how the item registry answers unknown ids.
     */
    public static ItemStack stackForItemId(final String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.EMPTY;
        }

        try {
            final ResourceLocation id = ResourceLocation.parse(itemId);
            final Item item = BuiltInRegistries.ITEM.get(id);
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        } catch (final RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Stores the clip and its wall-clock start; the tick is worked out again from the clock on
     * every call.
     */
    private record ActiveAnimation(CloverAnimatorData.AnimationClip clip, long startedMillis) {
        private float animationTick(final float partialTick) {
            // Counts 50 ms per tick, the 20-per-second game rate, then adds the partial tick. For
            // example, 1000 ms elapsed with a partial tick of 0.5 gives tick 20.5.
            return (System.currentTimeMillis() - startedMillis) / 50.0F + partialTick;
        }
    }
}
