/*
 * Draws a mirror double as a player model wearing the skin of the copied player, or of its own
 * UUID. When the entity copies another living entity's appearance, drawing is handed to that
 * entity's renderer instead. Before the double has emerged, it is drawn flattened in depth,
 * shrunk, pushed forward along its facing, and animated from emergence progress. Once emerged, it
 * renders at full size and can lean forward while lunging. Public static counters tally the frames
 * spent in each phase.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.ixnetix.client.model.ModelElfEarsModel;
import net.ixnetix.entity.GaucheAdlaiEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class RealDoubleRenderer extends MobRenderer<RealDoubleEntity, PlayerModel<RealDoubleEntity>> {
    /**
     * classic is the model the superclass built and slim is built in the constructor; render swaps
     * model between them on every frame. The counters are static, shared by all instances, and
     * never reset here.
     */
    private final PlayerModel<RealDoubleEntity> classic = model, slim; public static int reflectionFrames, emergenceFrames, doubleFrames;
    public RealDoubleRenderer(EntityRendererProvider.Context c) { super(c, player(c, false), .5F);
        slim = player(c, true); addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(c.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)), new HumanoidModel<>(c.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), c.getModelManager()));
        addLayer(new ItemInHandLayer<>(this, c.getItemInHandRenderer())); ModelElfEarsModel<RealDoubleEntity> ears = new ModelElfEarsModel<>(c.bakeLayer(ModelElfEarsModel.LAYER_LOCATION));
        addLayer(new RenderLayer<RealDoubleEntity, PlayerModel<RealDoubleEntity>>(this) {
            @Override public void render(PoseStack p, MultiBufferSource b, int l, RealDoubleEntity e, float swing, float amount, float partial, float age, float yaw, float pitch) {
                // Ears are drawn only for doubles that copied an elf. The ear head follows the
                // player head's pose, offset by 12 units on y.
                if (!e.copiedElf()) return; ears.Head.copyFrom(model.head); ears.Head.y -= 12F;
                ears.renderToBuffer(p, b.getBuffer(RenderType.entityCutoutNoCull(ResourceLocation.parse("ixnetix:textures/entities/elfearstexture.png"))), l, LivingEntityRenderer.getOverlayCoords(e, 0), -1);
    }}); } private static PlayerModel<RealDoubleEntity> player(EntityRendererProvider.Context c, boolean slim) {
        return new PlayerModel<>(c.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim) { @Override public void setupAnim(RealDoubleEntity e, float swing, float amount, float age, float yaw, float pitch) {
            // Before emergence, the real walk inputs are replaced by emergence progress t. At t =
            // 0.5, swing is 4 and amount is sin(π/2)·0.5 = 0.5, so the limbs move most
            // mid-emergence and stand still at t = 0 and t = 1.
            if (!e.emerged()) { float t = e.emergence(age - e.tickCount); swing = t * 8F; amount = (float) Math.sin(t * Math.PI) * .5F; }
            // The casting pose is applied after the vanilla animation so it overrides it. The
            // right arm is held up at −1.4 rad, with a slight shift from head pitch.
            super.setupAnim(e, swing, amount, age, yaw, pitch); if (e.casting()) { rightArm.xRot = -1.4F + pitch * .007F; rightArm.yRot = 0; rightArm.zRot = .12F; }
    }}; } public PlayerSkin skin(RealDoubleEntity e) {
        // The skin comes from the copied player's entry in the connection's player list. If there
        // is no copied player, the double's own UUID is used. With no connection or no entry, it
        // falls back to the default skin for that UUID.
        UUID uuid = e.copiedPlayer() == null ? e.getUUID() : e.copiedPlayer(); ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(uuid); return info == null ? DefaultPlayerSkin.get(uuid) : info.getSkin(); }
    @Override public ResourceLocation getTextureLocation(RealDoubleEntity e) { return skin(e).texture(); }
    @Override public void render(RealDoubleEntity e, float yaw, float partial, PoseStack p, MultiBufferSource b, int light) {
        // If the owner is invisible or covered by the cloak, nothing is drawn. The model chosen
        // each frame must match the skin's arm width.
        Player owner = e.ownerId() == null ? null : Minecraft.getInstance().level.getPlayerByUUID(e.ownerId()); if (owner != null && (owner.isInvisible() || CloverYouBeGoneCloak.covered(owner))) return; model = skin(e).model() == PlayerSkin.Model.SLIM ? slim : classic;
        // smoothstep eases t. At t = 0 the double is at scale 0.85 and depth 0.012, nearly flat.
        // At t = 0.5, smooth is 0.5, size 0.925 and depth 0.506. At t = 1 it reaches full size and
        // depth.
        model.setAllVisible(true); float t = e.emergence(partial), smooth = t * t * (3 - 2 * t), size = .85F + .15F * smooth, depth = .012F + .988F * smooth;
        // Ages below 24 count as reflection frames. Older doubles count as emergence frames until
        // emerged, then as double frames. A shadow appears only once emerged.
        if (e.age() < 24) reflectionFrames++; else if (!e.emerged()) emergenceFrames++; else doubleFrames++; shadowRadius = e.emerged() ? .5F : 0; p.pushPose();
        // While not emerged, the double is offset 0.085 blocks along its facing direction.
        if (!e.emerged()) { Vec3 normal = Vec3.directionFromRotation(0, yaw); p.translate(normal.x * .085, 0, normal.z * .085); }
        // Wrapping the scale between −yaw and +yaw makes it act along yaw-aligned axes rather than
        // world axes. The negative x scale mirrors the body, and the z scale squashes depth.
        p.mulPose(Axis.YP.rotationDegrees(-yaw)); p.scale(-size, size, depth); p.mulPose(Axis.YP.rotationDegrees(yaw));
        // The lean grows over 3 ticks from age 46, capped at 1. At age 47 with partial 0, lean is
        // 1/3, which gives about 21.7°. The tilt pivots about mid-height.
        if (e.lungingMirror() && e.emerged()) { float lean = Math.min(1, (e.age() - 24 - 22 + partial) / 3);
            p.translate(0, e.getBbHeight() * .5, 0); p.mulPose(Axis.YP.rotationDegrees(-yaw));
            p.mulPose(Axis.XP.rotationDegrees(65F * lean)); p.mulPose(Axis.YP.rotationDegrees(yaw)); p.translate(0, -e.getBbHeight() * .5, 0); }
        LivingEntity appearance = e.copiedAppearance();
        // The copied entity is synced from the double every frame, so its own renderer poses it as
        // the double.
        if (appearance != null) { if (appearance instanceof GaucheAdlaiEntity g) g.animate(e.casting() ? 2 : 0); boolean newTick = appearance.tickCount != e.tickCount; appearance.tickCount = e.tickCount;
            appearance.setPos(e.position()); appearance.yRotO = e.yRotO; appearance.setYRot(e.getYRot()); appearance.xRotO = e.xRotO; appearance.setXRot(e.getXRot());
            appearance.yBodyRotO = e.yBodyRotO; appearance.yBodyRot = e.yBodyRot; appearance.yHeadRotO = e.yHeadRotO; appearance.yHeadRot = e.yHeadRot;
            // newTick keeps the walk animation update to once per game tick, though render can run
            // many frames per tick.
            if (newTick) appearance.walkAnimation.update(e.walkAnimation.speed(), 1); appearance.attackAnim = e.attackAnim; appearance.oAttackAnim = e.oAttackAnim;
            appearance.hurtTime = e.hurtTime; appearance.deathTime = e.deathTime; for (EquipmentSlot slot : EquipmentSlot.values()) appearance.setItemSlot(slot, e.getItemBySlot(slot).copy());
            // Both branches draw inside the same push/pop, so the mirror transforms do not leak to
            // later entities.
            renderCopied(appearance, yaw, partial, p, b, light); } else super.render(e, yaw, partial, p, b, light); p.popPose();
    } @SuppressWarnings({"unchecked", "rawtypes"}) private void renderCopied(LivingEntity body, float yaw, float partial, PoseStack p, MultiBufferSource b, int light) { ((EntityRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(body)).render(body, yaw, partial, p, b, light); }
}
