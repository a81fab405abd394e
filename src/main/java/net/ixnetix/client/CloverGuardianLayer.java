/*
 * Lets the client redraw players as "guardians" for a short time after a server update marks them
 * active. update() and active() keep a per-player expiry tick. Before each player render, before()
 * saves the skipDraw flags of the twelve player model parts in HIDDEN and hides them all, so the
 * vanilla pass draws nothing. This layer then restores the flags, draws the model with the
 * recoloured skin, hides the parts again and draws each armor piece. after() restores the saved
 * flags, arm() replaces the first-person arm in the same way, and logout() clears everything.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverGuardianLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Maps a player to the game tick at which guardian mode expires; a missing entry reads as 0
     * and counts as inactive.
     */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();
    /**
     * Keyed by model identity, since each player renderer owns one model instance; each array
     * holds skipDraw flags in the order returned by parts().
     */
    private static final Map<PlayerModel<?>, boolean[]> HIDDEN = new IdentityHashMap<>();
    public CloverGuardianLayer(PlayerRenderer renderer) { super(renderer); }

    /**
     * Each active update pushes expiry to 40 ticks after the current game time, so a player stays
     * active only while updates keep arriving.
     */
    public static void update(UUID id, boolean active) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, even an active update removes the entry, because there is no game
        // time to count from.
        if (active && level != null) ACTIVE.put(id, level.getGameTime() + 40L); else ACTIVE.remove(id);
    }
    public static boolean active(UUID id) {
        ClientLevel level = Minecraft.getInstance().level;
        // Example: an update at tick 1000 stores 1040, so this returns true up to tick 1039 and
        // false from tick 1040.
        return level != null && ACTIVE.getOrDefault(id, 0L) > level.getGameTime();
    }

    /**
     * The leggings slot is drawn with this inner armor model; every other armor slot uses the
     * outer one.
     */
    private final HumanoidModel<AbstractClientPlayer> inner = new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
    private final HumanoidModel<AbstractClientPlayer> outer = new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float walk, float amount, float partial, float age, float yaw, float pitch) {
        if (!active(player.getUUID()) || player.isInvisible() || CloverShaderCompatibility.shadowPass()) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // No saved entry means before() decided not to hide this render, so the layer draws
        // nothing here.
        boolean[] saved = HIDDEN.get(model); if (saved == null) return;
        // Restores the original flags, so parts hidden only for the vanilla pass become drawable
        // and parts that were already hidden stay hidden.
        restore(model, saved);
        VertexConsumer body = buffers.getBuffer(RenderType.entityCutoutNoCull(CloverGuardianTextures.texture(player.getSkin().texture(), false)));
        model.renderToBuffer(pose, body, light, LivingEntityRenderer.getOverlayCoords(player, 0.0F), -1);
        // Hides the parts again before the armor pieces receive this model; after() puts back the
        // saved flags once the render ends.
        for (ModelPart part : parts(model)) part.skipDraw = true;
        // Only the humanoid armor slots are drawn, each inside its own push/pop so one piece's
        // pose adjustment cannot move the next.
        for (EquipmentSlot slot : EquipmentSlot.values()) if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
            pose.pushPose();
            CloverArmorAdjustments.apply(pose, player.getItemBySlot(slot));
            CloverMineralArmorRender.piece(player, player.getItemBySlot(slot), slot, model, slot == EquipmentSlot.LEGS ? inner : outer, pose, buffers, light, walk, amount, partial, age, yaw, pitch);
            pose.popPose();
        }
    }

    /**
     * The order here is the index order of every saved flag array, so it must stay the same
     * between saving and restoring.
     */
    private static ModelPart[] parts(PlayerModel<?> model) { return new ModelPart[]{model.head, model.hat, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg, model.jacket, model.rightSleeve, model.leftSleeve, model.rightPants, model.leftPants}; }
    // Hides the vanilla player parts; the layer restores them and draws them with the guardian texture.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderPlayerEvent.Pre event) {
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        // An entry still present here belongs to an earlier render whose Post never removed it, so
        // it is undone before anything new is saved.
        boolean[] stale = HIDDEN.remove(model); if (stale != null) restore(model, stale);
        // Lowest priority lets this handler see cancellations made by other handlers; when it
        // returns here, nothing is hidden and the layer skips the guardian draw.
        if (event.isCanceled() || !active(event.getEntity().getUUID()) || event.getEntity().isInvisible() || CloverShaderCompatibility.shadowPass() || !net.ixnetix.client.CloverMercuryRenderTypes.ready()) return;
        ModelPart[] parts = parts(model); boolean[] saved = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) { saved[i] = parts[i].skipDraw; parts[i].skipDraw = true; }
        HIDDEN.put(model, saved);
    }
    @SubscribeEvent
    public static void after(RenderPlayerEvent.Post event) {
        // Runs after every Pre that hid parts; a missing entry means nothing was hidden for this
        // model.
        boolean[] saved = HIDDEN.remove(event.getRenderer().getModel()); if (saved == null) return;
        restore(event.getRenderer().getModel(), saved);
    }
    /**
     * Expects an array built from parts() for a model of the same kind, since its length and order
     * are used as they stand.
     */
    private static void restore(PlayerModel<?> model, boolean[] saved) {
        ModelPart[] parts = parts(model); for (int i = 0; i < parts.length; i++) parts[i].skipDraw = saved[i];
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        if (!active(player.getUUID()) || player.isInvisible() || !net.ixnetix.client.CloverMercuryRenderTypes.ready() || CloverShaderCompatibility.shadowPass()) return;
        EntityRenderer<? super AbstractClientPlayer> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        if (!(renderer instanceof PlayerRenderer pr)) return;
        ModelPart arm = event.getArm() == HumanoidArm.RIGHT ? pr.getModel().rightArm : pr.getModel().leftArm;
        // Cancelling stops the normal first-person arm, so only the guardian-textured arm and
        // sleeve below are drawn.
        event.setCanceled(true);
        PlayerModel<AbstractClientPlayer> model = pr.getModel();
        // Clearing swing, crouch and swim state and calling setupAnim with zero inputs gives a
        // neutral pose before the arm is drawn.
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // Zeroing the pitch of the arm and its sleeve keeps both aligned with the first-person
        // pose stack rather than the animation.
        arm.xRot = 0.0F;
        ModelPart sleeve = event.getArm() == HumanoidArm.RIGHT ? model.rightSleeve : model.leftSleeve;
        sleeve.xRot = 0.0F;
        VertexConsumer out = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(CloverGuardianTextures.texture(player.getSkin().texture(), false)));
        // Draws with no overlay, so the red hurt tint from the world render is not applied to this
        // arm.
        arm.render(event.getPoseStack(), out, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        sleeve.render(event.getPoseStack(), out, event.getPackedLight(), OverlayTexture.NO_OVERLAY);
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Restores every model that is still hidden before clearing, so no renderer keeps
        // invisible parts after logout.
        ACTIVE.clear(); HIDDEN.forEach(CloverGuardianLayer::restore); HIDDEN.clear();
    }

    /**
     * On the mod bus, adds one guardian layer to each skin model's player renderer, skipping any
     * skin that has no renderer.
     */
    @EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            for (PlayerSkin.Model skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer != null) renderer.addLayer(new CloverGuardianLayer(renderer));
            }
        }
    }
}
