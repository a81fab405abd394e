/*
 * Draws vanilla armor and held items on custom humanoid models that do not extend HumanoidModel.
 * Each factory supplies a Rig that names which fields of the custom model act as head, body, arms
 * and legs, and how to walk the pose stack down to a hand. On every frame the custom model's flags
 * and part rotations are copied into a shared player-shaped model, the vanilla armor layer draws
 * against that copy, and then each non-empty hand stack is drawn at the hand position the rig
 * gives. The pose copy must run before the armor layer renders, because the armor layer reads that
 * shared model as its parent.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.ixnetix.client.model.Modelasta;
import net.ixnetix.client.model.Modelyami;
import net.ixnetix.client.model.Modelyuno;
import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.YamiDarkTriadEntity;
import net.ixnetix.entity.YamiEntity;
import net.ixnetix.entity.YamiFinalArcEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The layer is generic over entity and model so one class serves the Yuno, Asta and Yami models;
 * instances are made only through the static factories because the constructor is private.
 */
public final class CloverHumanoidEquipmentLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
   /**
    * Adapter chosen by the factory that maps the custom model M onto humanoid body parts and the
    * hand transform.
    */
   private final Rig<M> rig;
   private final ItemInHandRenderer itemRenderer;
   /**
    * Baked from the vanilla player layer but never drawn itself; it only carries the synced pose
    * that the armor layer reads as its parent model.
    */
   private final HumanoidModel<T> armorPoseModel;
   /**
    * Typed on HumanoidModel rather than M, so it can only see the custom pose through
    * armorPoseModel.
    */
   private final HumanoidArmorLayer<T, HumanoidModel<T>, HumanoidModel<T>> armorLayer;

   private CloverHumanoidEquipmentLayer(RenderLayerParent<T, M> parent, EntityRendererProvider.Context context, Rig<M> rig) {
      super(parent);
      this.rig = rig;
      this.itemRenderer = context.getItemInHandRenderer();
      this.armorPoseModel = new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER));
      // The vanilla armor layer renders against a player-shaped model whose pose is copied from the custom model.
      RenderLayerParent<T, HumanoidModel<T>> armorParent = new RenderLayerParent<>() {
         // Returns the shared pose model, so armor follows whatever syncArmorPose last wrote into
         // it.
         public HumanoidModel<T> getModel() {
            return CloverHumanoidEquipmentLayer.this.armorPoseModel;
         }

         // Texture lookup is delegated to the real renderer parent, since the pose model has no
         // texture of its own.
         public ResourceLocation getTextureLocation(T entity) {
            return parent.getTextureLocation(entity);
         }
      };
      // Inner and outer armor models come from the vanilla player armor layers, so armor keeps
      // player proportions whatever the custom model's shape.
      this.armorLayer = new HumanoidArmorLayer<>(armorParent, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)), new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), context.getModelManager());
   }

   /**
    * Yuno's rig reports torso as the body for armor, while translateToHand starts from the
    * separate body field, so armor and held items follow different parts.
    */
   public static <T extends YunoGrinberryallEntity> CloverHumanoidEquipmentLayer<T, Modelyuno<T>> forYuno(RenderLayerParent<T, Modelyuno<T>> parent, EntityRendererProvider.Context context) {
      return new CloverHumanoidEquipmentLayer<>(parent, context, new Rig<Modelyuno<T>>() {
         public ModelPart head(Modelyuno<T> model) {
            return model.head;
         }

         public ModelPart body(Modelyuno<T> model) {
            return model.torso;
         }

         public ModelPart rightArm(Modelyuno<T> model) {
            return model.right_arm;
         }

         public ModelPart leftArm(Modelyuno<T> model) {
            return model.left_arm;
         }

         public ModelPart rightLeg(Modelyuno<T> model) {
            return model.right_leg;
         }

         public ModelPart leftLeg(Modelyuno<T> model) {
            return model.left_leg;
         }

         // The arm is applied after its parent part so the pose stack carries both the parent's
         // and the arm's transform, matching how the arm sits in the model hierarchy.
         public void translateToHand(Modelyuno<T> model, HumanoidArm arm, PoseStack poseStack) {
            model.body.translateAndRotate(poseStack);
            (arm == HumanoidArm.RIGHT ? model.right_arm : model.left_arm).translateAndRotate(poseStack);
         }
      });
   }

   /**
    * Asta's rig maps the capitalised parts directly; the hand transform starts at Waist rather
    * than Body.
    */
   public static <T extends AstaEntity> CloverHumanoidEquipmentLayer<T, Modelasta<T>> forAsta(RenderLayerParent<T, Modelasta<T>> parent, EntityRendererProvider.Context context) {
      return new CloverHumanoidEquipmentLayer<>(parent, context, new Rig<Modelasta<T>>() {
         public ModelPart head(Modelasta<T> model) {
            return model.Head;
         }

         public ModelPart body(Modelasta<T> model) {
            return model.Body;
         }

         public ModelPart rightArm(Modelasta<T> model) {
            return model.RightArm;
         }

         public ModelPart leftArm(Modelasta<T> model) {
            return model.LeftArm;
         }

         public ModelPart rightLeg(Modelasta<T> model) {
            return model.RightLeg;
         }

         public ModelPart leftLeg(Modelasta<T> model) {
            return model.LeftLeg;
         }

         // Waist is applied first so the item follows the waist rotation as well as the arm.
         public void translateToHand(Modelasta<T> model, HumanoidArm arm, PoseStack poseStack) {
            model.Waist.translateAndRotate(poseStack);
            (arm == HumanoidArm.RIGHT ? model.RightArm : model.LeftArm).translateAndRotate(poseStack);
         }
      });
   }

   /**
    * All three Yami factories delegate to yamiEquipment and differ only in the entity type they
    * bind.
    */
   public static CloverHumanoidEquipmentLayer<YamiEntity, Modelyami<YamiEntity>> forYami(RenderLayerParent<YamiEntity, Modelyami<YamiEntity>> parent, EntityRendererProvider.Context context) {
      return yamiEquipment(parent, context);
   }

   public static CloverHumanoidEquipmentLayer<YamiDarkTriadEntity, Modelyami<YamiDarkTriadEntity>> forDarkTriadYami(RenderLayerParent<YamiDarkTriadEntity, Modelyami<YamiDarkTriadEntity>> parent, EntityRendererProvider.Context context) {
      return yamiEquipment(parent, context);
   }

   public static CloverHumanoidEquipmentLayer<YamiFinalArcEntity, Modelyami<YamiFinalArcEntity>> forFinalArcYami(RenderLayerParent<YamiFinalArcEntity, Modelyami<YamiFinalArcEntity>> parent, EntityRendererProvider.Context context) {
      return yamiEquipment(parent, context);
   }

   /**
    * Shared Yami rig, generic over LivingEntity so each Yami entity class can reuse the same part
    * mapping.
    */
   private static <T extends LivingEntity> CloverHumanoidEquipmentLayer<T, Modelyami<T>> yamiEquipment(RenderLayerParent<T, Modelyami<T>> parent, EntityRendererProvider.Context context) {
      return new CloverHumanoidEquipmentLayer<>(parent, context, new Rig<Modelyami<T>>() {
         public ModelPart head(Modelyami<T> model) {
            return model.Head;
         }

         public ModelPart body(Modelyami<T> model) {
            return model.Body;
         }

         public ModelPart rightArm(Modelyami<T> model) {
            return model.RightArm;
         }

         public ModelPart leftArm(Modelyami<T> model) {
            return model.LeftArm;
         }

         public ModelPart rightLeg(Modelyami<T> model) {
            return model.RightLeg;
         }

         public ModelPart leftLeg(Modelyami<T> model) {
            return model.LeftLeg;
         }

         public void translateToHand(Modelyami<T> model, HumanoidArm arm, PoseStack poseStack) {
            model.Waist.translateAndRotate(poseStack);
            (arm == HumanoidArm.RIGHT ? model.RightArm : model.LeftArm).translateAndRotate(poseStack);
         }
      });
   }

   /**
    * Order matters: the pose is synced first so the armor layer sees this frame's rotations, then
    * held items are drawn from the custom model's own parts.
    */
   public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
      M model = this.getParentModel();
      this.syncArmorPose(model, entity);
      this.armorLayer.render(poseStack, buffers, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
      this.renderHeldItems(model, entity, poseStack, buffers, packedLight);
   }

   /**
    * Only the young, riding and attackTime flags plus part rotations are copied; part positions
    * stay at the player model's defaults. Crouching is read from the entity, not the model.
    */
   private void syncArmorPose(M model, T actor) {
      this.armorPoseModel.young = model.young;
      this.armorPoseModel.riding = model.riding;
      this.armorPoseModel.attackTime = model.attackTime;
      this.armorPoseModel.crouching = actor.isCrouching();
      copyRotation(this.rig.head(model), this.armorPoseModel.head);
      // The hat layer gets the head rotation too, so the outer head layer stays aligned with the
      // head.
      copyRotation(this.rig.head(model), this.armorPoseModel.hat);
      copyRotation(this.rig.body(model), this.armorPoseModel.body);
      copyRotation(this.rig.rightArm(model), this.armorPoseModel.rightArm);
      copyRotation(this.rig.leftArm(model), this.armorPoseModel.leftArm);
      copyRotation(this.rig.rightLeg(model), this.armorPoseModel.rightLeg);
      copyRotation(this.rig.leftLeg(model), this.armorPoseModel.leftLeg);
   }

   /**
    * Maps main and off hand onto right and left using the main arm; for a left-handed actor
    * holding a sword in the main hand, leftStack is the sword and rightStack is the offhand item.
    * When both stacks are empty nothing is pushed.
    */
   private void renderHeldItems(M model, T actor, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
      boolean rightHanded = actor.getMainArm() == HumanoidArm.RIGHT;
      ItemStack rightStack = rightHanded ? actor.getMainHandItem() : actor.getOffhandItem();
      ItemStack leftStack = rightHanded ? actor.getOffhandItem() : actor.getMainHandItem();
      if (!rightStack.isEmpty() || !leftStack.isEmpty()) {
         poseStack.pushPose();
         // Young models get their items raised 0.75 and halved in size for both hands inside one
         // push.
         if (model.young) {
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
         }

         this.renderArmWithItem(model, actor, rightStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, buffers, packedLight);
         this.renderArmWithItem(model, actor, leftStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, buffers, packedLight);
         poseStack.popPose();
      }
   }

   /**
    * After the rig moves to the arm, the -90° X and 180° Y turns reorient arm space for item
    * drawing, then the item is shifted 1/16 sideways (+0.0625 right, -0.0625 left), 0.125 along Y
    * and -0.625 along Z.
    */
   private void renderArmWithItem(M model, T actor, ItemStack stack, ItemDisplayContext transform, HumanoidArm hand, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
      if (!stack.isEmpty()) {
         poseStack.pushPose();
         this.rig.translateToHand(model, hand, poseStack);
         poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
         poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
         boolean left = hand == HumanoidArm.LEFT;
         poseStack.translate((left ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
         // Asta under brigade control holds the item mirrored.
         if (actor instanceof AstaEntity && actor.getPersistentData().hasUUID("ixnetix_brigade_controller")) {
            poseStack.scale(-1.0F, 1.0F, 1.0F);
         }

         // The left flag tells the item renderer which hand it is drawing, so it can pick the
         // left-hand transform.
         this.itemRenderer.renderItem(actor, stack, transform, left, poseStack, buffers, packedLight);
         poseStack.popPose();
      }
   }

   /**
    * Copies only the three rotation angles; position, scale and visibility of the target are left
    * untouched.
    */
   private static void copyRotation(ModelPart source, ModelPart target) {
      target.xRot = source.xRot;
      target.yRot = source.yRot;
      target.zRot = source.zRot;
   }

   /**
    * Per-model adapter; each part method must return a live part of the given model so its current
    * rotations can be read.
    */
   private interface Rig<M> {
      ModelPart head(M model);

      ModelPart body(M model);

      ModelPart rightArm(M model);

      ModelPart leftArm(M model);

      ModelPart rightLeg(M model);

      ModelPart leftLeg(M model);

      /**
       * Implementations push no pose of their own; the caller brackets the call with pushPose and
       * popPose.
       */
      void translateToHand(M model, HumanoidArm hand, PoseStack poseStack);
   }
}
