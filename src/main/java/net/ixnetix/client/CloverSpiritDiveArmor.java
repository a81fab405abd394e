/*
 * Registers client extensions for the spirit-dive helmet and chestplate and builds their armor
 * model. layer(full) defines a humanoid mesh with a crown on the head, a flat wing on the body and
 * a left-arm piece, adding mirrored right-side copies only when full. Each Extension bakes a half
 * model on its first call and a full model the first time full is needed, then mutates the chosen
 * model on every call. It copies the wearer's pose, animates the wings, scales the arms, crown and
 * wings during the awakening reveal, and shows head parts for the helmet or body and arms for the
 * chestplate.
 */
package net.ixnetix.client;

import java.util.Set;

import net.ixnetix.client.renderer.CloverArmorItemRenderer;
import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.ixnetix.init.CloverSpiritDiveItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverSpiritDiveArmor {
    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent e) {
        // Passing true makes the helmet's extension show only the head part.
        e.registerItem(new Extension(true), CloverSpiritDiveItems.HELMET.get());
        e.registerItem(new Extension(false), CloverSpiritDiveItems.CHESTPLATE.get());
    }

    private static CubeListBuilder cube() {
        return CubeListBuilder.create();
    }

    public static LayerDefinition layer() {
        return layer(false);
    }

    /**
     * HumanoidModel looks up head, hat, body, both arms and both legs by name when baking, so the
     * empty children exist to satisfy that.
     */
    public static LayerDefinition layer(boolean full) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        // The crown sits 3 units to one side with a tilt of 0.0873 rad about z; crown_right
        // mirrors its position, tilt and texture.
        head.addOrReplaceChild("crown", cube().texOffs(0, 16).addBox(-4f, -33f, -4f, 8f, 4f, 8f,
                        new CubeDeformation(0.5f), 0.5f, 0.5f),
                PartPose.offsetAndRotation(-3f, 24f, 0f, 0f, 0f, 0.0873f));
        if (full) {
            head.addOrReplaceChild("crown_right", cube().mirror().texOffs(0, 16).addBox(-4f, -33f, -4f, 8f, 4f, 8f,
                            new CubeDeformation(0.5f), 0.5f, 0.5f),
                    PartPose.offsetAndRotation(3f, 24f, 0f, 0f, 0f, -0.0873f));
        }

        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        // The wing is a zero-depth 62×46 plane with only its north face, turned 0.3491 rad about
        // y; wing_right mirrors it.
        body.addOrReplaceChild("wing", CubeListBuilder.create().texOffs(88, 0)
                        .addBox(-12f, -46f, -2f, 62f, 46f, 0f, Set.of(Direction.NORTH)),
                PartPose.offsetAndRotation(5f, 15f, 5f, 0f, -0.3491f, 0f));
        if (full) {
            body.addOrReplaceChild("wing_right", CubeListBuilder.create().texOffs(88, 0)
                            .addBox(-12f, -46f, -2f, 62f, 46f, 0f, Set.of(Direction.NORTH)),
                    PartPose.offsetAndRotation(-5f, 15f, 5f, 0f, 0.3491f, 0f));
        }

        root.addOrReplaceChild("left_arm", cube().texOffs(48, 48)
                        .addBox(-1f, -2f, -2f, 4f, 12f, 4f, new CubeDeformation(0.25f), 0.5f, 0.5f),
                PartPose.offset(5f, 2f, 0f));
        // The half layer gets an empty right_arm, so the chestplate shows only the left arm piece
        // unless full.
        root.addOrReplaceChild("right_arm", full ? cube().texOffs(48, 48).mirror()
                        .addBox(-3f, -2f, -2f, 4f, 12f, 4f, new CubeDeformation(0.25f), 0.5f, 0.5f)
                : CubeListBuilder.create(), PartPose.offset(-5f, 2f, 0f));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(1.9f, 12f, 0f));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-1.9f, 12f, 0f));
        return LayerDefinition.create(mesh, 155, 155);
    }

    private static final class Extension implements IClientItemExtensions {
        /**
         * Each extension caches its own models; fullModel stays null until a full request arrives.
         */
        private final boolean helmet;
        private HumanoidModel<LivingEntity> halfModel;
        private HumanoidModel<LivingEntity> fullModel;
        @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { return CloverArmorItemRenderer.get(); }
        Extension(boolean helmet) { this.helmet = helmet; }

        @Override
        public Model getGenericArmorModel(LivingEntity entity, ItemStack stack,
                                  EquipmentSlot slot, HumanoidModel original) {
            return getHumanoidArmorModel(entity, stack, slot, original);
        }

        @Override
        public HumanoidModel getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                   EquipmentSlot slot, HumanoidModel original) {
            // getInt yields 0 for a missing key, so stacks without this id render the half model.
            boolean full = entity instanceof YunoSpadeRaidEntity
                    || stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag().getInt("ixnetix_transformation_id") >= 12;
            if (halfModel == null) {
                halfModel = new HumanoidModel<>(CloverSpiritDiveArmor.layer().bakeRoot());
                ModelPart wing = halfModel.body.getChild("wing");
                wing.xScale = wing.yScale = wing.zScale = 0.5f;
            }
            if (full && fullModel == null) {
                fullModel = new HumanoidModel<>(CloverSpiritDiveArmor.layer(true).bakeRoot());
                ModelPart wing = fullModel.body.getChild("wing");
                wing.xScale = wing.yScale = wing.zScale = 0.5f;
                ModelPart mirrored = fullModel.body.getChild("wing_right");
                // The negative x scale mirrors the right wing geometry.
                mirrored.xScale = -0.5f;
                mirrored.yScale = mirrored.zScale = 0.5f;
            }
            HumanoidModel<LivingEntity> humanoid = full ? fullModel : halfModel;
            // Copying the vanilla pose makes the armor follow the wearer's limbs. Hiding
            // everything afterward leaves only the parts re-enabled at the end.
            original.copyPropertiesTo(humanoid);
            humanoid.setAllVisible(false);
            // Adding the partial tick makes the wing animation smooth between ticks.
            float ticks = entity.tickCount + Minecraft.getInstance()
                    .getTimer().getGameTimeDeltaPartialTick(false);
            CloverWingAnimator.wing(humanoid.body.getChild("wing"), ticks,
                    CloverWingAnimator.airborne(entity), 1f);
            if (full) {
                CloverWingAnimator.wing(humanoid.body.getChild("wing_right"), ticks,
                        CloverWingAnimator.airborne(entity), -1f);
            }
            // During the awakening, parts grow in stages: arms over reveal 44–69, crown over 65–89
            // and wings over 88–114. For example, reveal 101 gives the wings smooth(0.5) = 0.5, so
            // their scale is 0.25. The 0.001 floor keeps each scale above zero.
            float reveal = CloverBlackFormAwakeningEffects.age(entity,
                    Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
            boolean awakening = reveal >= 0f && CloverBlackFormAwakeningEffects.spirit(entity);
            float wingScale = awakening ? Math.max(0.001f,
                    CloverBlackFormAwakeningEffects.smooth((reveal - 88f) / 26f)) : 1f;
            ModelPart wing = humanoid.body.getChild("wing");
            // This runs on every call, overwriting the scale set at bake time, and it holds for
            // any later render of the shared model.
            wing.xScale = wing.yScale = wing.zScale = 0.5f * wingScale;
            if (full) {
                ModelPart other = humanoid.body.getChild("wing_right");
                other.xScale = -0.5f * wingScale;
                other.yScale = other.zScale = 0.5f * wingScale;
            }
            ModelPart crown = humanoid.head.getChild("crown");
            float crownScale = awakening ? Math.max(0.001f,
                    CloverBlackFormAwakeningEffects.smooth((reveal - 65f) / 24f)) : 1f;
            crown.xScale = crown.yScale = crown.zScale = crownScale;
            if (full) {
                ModelPart crownRight = humanoid.head.getChild("crown_right");
                crownRight.xScale = crownRight.yScale = crownRight.zScale = crownScale;
            }
            ModelPart leftArm = humanoid.leftArm;
            float armScale = awakening ? Math.max(0.001f,
                    CloverBlackFormAwakeningEffects.smooth((reveal - 44f) / 25f)) : 1f;
            leftArm.xScale = leftArm.yScale = leftArm.zScale = armScale;
            humanoid.rightArm.xScale = humanoid.rightArm.yScale = humanoid.rightArm.zScale = armScale;
            // The model is shared across entities, so these visibility flags and scales reflect
            // only the latest call.
            humanoid.head.visible = helmet;
            humanoid.body.visible = !helmet;
            humanoid.leftArm.visible = !helmet;
            humanoid.rightArm.visible = !helmet;
            return humanoid;
        }
    }
}
