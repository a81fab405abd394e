/*
 * Adds a player render layer that draws an extra rig when the low four bits of a persistent-data
 * int are 1 (Canis) or 4 (Felis), for visible players only. Each rig part is reset, swayed by sine
 * curves, then drawn inside the pose of the matching vanilla joint so it follows that joint. Pre
 * and Post render handlers hide the skin's limbs for one render and then restore their flags, and
 * a first-person handler swaps the vanilla hand for the rig's arm.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.client.model.ModelFelisDevilUnion;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/** Draws equipped Canis/Felis forms, including the Felis Union rig. */
@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverNachtUnionLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Baked per layer instance, so each player renderer owns its copies; poses are reset and
     * animated again on every render.
     */
    private final ModelPart canis = CloverCanisGeometry.createBodyLayer().bakeRoot();
    private final ModelPart felis = ModelFelisDevilUnion.createBodyLayer().bakeRoot();
    private static final ResourceLocation CANIS = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/canis.png");
    private static final ResourceLocation FELIS = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/entities/felisdevilunion.png");
    public CloverNachtUnionLayer(PlayerRenderer renderer) { super(renderer); }
    /** Equipped form id, taken from the low four bits of the player's persistent data. */
    public static int appearance(AbstractClientPlayer p) { return p.getPersistentData().getInt("ixnetix_nacht_equipped_forms") & 0b1111; }
    /**
     * Every player skin renderer gets its own layer; a skin with no renderer is skipped.
     */
    @EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class Registration { @SubscribeEvent public static void layers(EntityRenderersEvent.AddLayers e) { for (PlayerSkin.Model skin : e.getSkins()) { var r=(PlayerRenderer)e.getSkin(skin); if(r!=null)r.addLayer(new CloverNachtUnionLayer(r)); } } }
    /**
     * Applies the anchor joint's transform, then shifts by the offset in model pixels divided by
     * 16 (x=5 moves -0.3125 block); push and pop keep this from leaking into later draws.
     */
    private static void draw(ModelPart part, ModelPart anchor, float x, float y, float z, PoseStack pose, MultiBufferSource buffers, int light, ResourceLocation texture) { pose.pushPose(); anchor.translateAndRotate(pose); pose.translate(-x / 16F, -y / 16F, -z / 16F); part.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(texture)), light, OverlayTexture.NO_OVERLAY); pose.popPose(); }
    /**
     * Form 1 picks the Canis root and form 4 the Felis root, both driven by the parent model's
     * live joints.
     */
    @Override public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p, float swing, float amount, float partial, float age, float yaw, float pitch) {
        int form = appearance(p); if(p.isInvisible()||(form!=1&&form!=4))return; PlayerModel<AbstractClientPlayer> m=getParentModel(); drawUnion(form,form==1?canis:felis,m.head,m.body,m.rightArm,m.leftArm,m.rightLeg,m.leftLeg,pose,buffers,light,age,amount);
    }
    /** Animates the form's parts and draws each one anchored to the matching player joint. */
    public static void drawUnion(int form, ModelPart root, ModelPart headJoint, ModelPart bodyJoint, ModelPart rightArmJoint, ModelPart leftArmJoint, ModelPart rightLegJoint, ModelPart leftLegJoint, PoseStack pose, MultiBufferSource buffers, int light, float age, float amount) {
        // Needed because the sway below adds to rotations; without the reset the offsets would
        // build up each frame.
        root.getAllParts().forEach(ModelPart::resetPose);
        // Tail yaw sways by 0.18 rad at rest, up to 0.33 rad at swing amount 1. Offsets are zeroed
        // so each part sits on its joint's pivot; the legs hang off the root, not Waist.
        if(form==4){ /*UNION*/ ModelPart w=root.getChild("Waist"), body=w.getChild("Body"), tail=body.getChild("Tail"); tail.yRot += (float)Math.sin(age*.12D)*(.18F+amount*.15F); tail.xRot += (float)Math.sin(age*.09D)*.06F; for(String n:new String[]{"Head","Body","Right_Arm","Left_Arm"}){ ModelPart pp=w.getChild(n); ModelPart anchor=switch(n){case"Head"->headJoint;case"Body"->bodyJoint;case"Right_Arm"->rightArmJoint;default->leftArmJoint;}; pp.z=pp.y=pp.x=0.0F; draw(pp,anchor,0.0F,0.0F,0.0F,pose,buffers,light,FELIS);} ModelPart leg=root.getChild("Right_Leg"); leg.z=leg.y=leg.x=0.0F; draw(leg,rightLegJoint,0.0F,0.0F,0.0F,pose,buffers,light,FELIS); leg=root.getChild("Left_Leg"); leg.z=leg.y=leg.x=0.0F; draw(leg,leftLegJoint,0.0F,0.0F,0.0F,pose,buffers,light,FELIS);
        } else { /*CANIS*/
        // Walks the nested chain tail2 to tail10, each the child of the previous one; the 0.48 rad
        // phase lag per segment sends the sway down the tail as a wave.
        ModelPart tail=root.getChild("tail"); for(int i=2;i<=10;i++){tail=tail.getChild("tail"+i); tail.yRot+=(float)Math.sin(age*.1D-i*.48D)*(.055F+amount*.04F); tail.xRot+=(float)Math.sin(age*.075D-i*.4D)*.025F;}
        for(String n:new String[]{"hat","hat2","mask","horns"})draw(root.getChild(n),headJoint,0,0,0,pose,buffers,light,CANIS);
        // Rendering the top tail part also renders its nested segments animated above.
        for(String n:new String[]{"clothes","cinto","manto de cima","manto de baixo","tail","devil arm","demon leg"})draw(root.getChild(n),bodyJoint,0,0,0,pose,buffers,light,CANIS);
        // The first chain is named without a number. Limbs get fixed pixel offsets after their
        // joint transform, e.g. the right devil arm moves (5, -2, 0)/16 block, mirrored on the
        // left.
        for(int i=1;i<=4;i++){ ModelPart chain=root.getChild(i==1?"colar":"colar"+i); chain.zRot+=(float)Math.sin(age*.09D+i*.5D)*(.025F+amount*.03F); chain.xRot+=(float)Math.sin(age*.07D+i*.4D)*.02F; draw(chain,bodyJoint,0,0,0,pose,buffers,light,CANIS);} draw(root.getChild("devil_arm_left"),leftArmJoint,5,2,0,pose,buffers,light,CANIS);draw(root.getChild("devil_arm_right"),rightArmJoint,-5,2,0,pose,buffers,light,CANIS);draw(root.getChild("demon_leg_left"),leftLegJoint,1.9F,12,0,pose,buffers,light,CANIS);draw(root.getChild("demon_leg_right"),rightLegJoint,-1.9F,12,0,pose,buffers,light,CANIS); }
    }
    /* ---- THIRD-PERSON: hide the skin limbs so the form's own arm/leg render instead ---- */
    private static final Map<PlayerModel<?>, boolean[]> hiddenLimbs = new IdentityHashMap<>();
    private static ModelPart firstCanis, firstFelis;
    /**
     * Restoring reads the saved flags in this same order.
     */
    private static ModelPart[] skinLimbs(PlayerModel<?> model) { return new ModelPart[]{model.leftArm, model.rightArm, model.leftSleeve, model.rightSleeve, model.leftLeg, model.rightLeg, model.leftPants, model.rightPants}; }
    /**
     * Runs at lowest priority, after other handlers; it saves each limb's skipDraw flag and then
     * forces it true so only the rig's limbs show.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforePlayer(RenderPlayerEvent.Pre e) {
        if (!(e.getEntity() instanceof AbstractClientPlayer p)) return; int form = appearance(p); if (p.isInvisible() || (form != 1 && form != 4)) return;
        PlayerModel<AbstractClientPlayer> model = (PlayerModel) e.getRenderer().getModel();
        var parts = skinLimbs(model); boolean[] saved = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) { saved[i] = parts[i].skipDraw; parts[i].skipDraw = true; }
        hiddenLimbs.put(model, saved);
    }
    /**
     * A missing entry means Pre hid nothing, so the model stays untouched; removing the entry
     * stops stale flags from reaching a later render.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @SubscribeEvent
    public static void afterPlayer(RenderPlayerEvent.Post e) {
        PlayerModel<AbstractClientPlayer> model = (PlayerModel) e.getRenderer().getModel();
        boolean[] saved = hiddenLimbs.remove(model); if (saved == null) return;
        var parts = skinLimbs(model); for (int i = 0; i < parts.length; i++) parts[i].skipDraw = saved[i];
    }
    /* ---- FIRST-PERSON: draw the form's arm instead of the skin arm ---- */
    @SubscribeEvent
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void arm(RenderArmEvent e) {
        // Only forms 1 and 4 replace the hand; any other form lets the event pass.
        int form = appearance(e.getPlayer());
        if (e.getPlayer().isInvisible() || (form != 1 && form != 4)) return;
        boolean right = e.getArm() == HumanoidArm.RIGHT;
        if (form == 4) {
            // The Felis arm is placed at a 5-pixel shoulder offset with a 0.1 rad tilt mirrored
            // per side, and cancelling the event stops the skin arm from drawing.
            if (firstFelis == null) firstFelis = ModelFelisDevilUnion.createBodyLayer().bakeRoot();
            ModelPart part = firstFelis.getChild("Waist").getChild(right ? "Right_Arm" : "Left_Arm");
            part.resetPose();
            part.x = right ? -5F : 5F; part.y = 2F; part.z = 0F; part.zRot = right ? .1F : -.1F;
            part.render(e.getPoseStack(), e.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(FELIS)), e.getPackedLight(), OverlayTexture.NO_OVERLAY);
            e.setCanceled(true);
            return;
        }
        if (firstCanis == null) firstCanis = CloverCanisGeometry.createBodyLayer().bakeRoot();
        ModelPart part = firstCanis.getChild(right ? "devil_arm_right" : "devil_arm_left");
        part.resetPose();
        e.setCanceled(true);
        // An empty part carries only a transform. For the right arm, draw moves (-5, 2)/16,
        // rotates 0.1 rad, then moves back (5, -2)/16, so the arm tilts about the shoulder point.
        ModelPart anchor = new ModelPart(List.of(), Map.of());
        anchor.x = right ? -5F : 5F; anchor.y = 2F; anchor.zRot = right ? .1F : -.1F;
        draw(part, anchor, right ? -5F : 5F, 2F, 0F, e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), CANIS);
    }
}
