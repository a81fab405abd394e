/*
 * Draws armour items as small 3D models instead of flat icons. For each Item, create picks model
 * parts and a texture by item class and slot, measures their bounds under a fixed tilt, and stores
 * a centre and a scale fitting the largest side into 0.86 of a block; renderByItem caches that
 * Preview per Item and draws it with the same tilt. One lazily built instance is shared, and
 * Reload clears its cache after model baking.
 */
package net.ixnetix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.client.CloverDevilArmModel;
import net.ixnetix.client.CloverGlassesMesh;
import net.ixnetix.client.CloverHeadwearModels;
import net.ixnetix.client.CloverSlashArmorModel;
import net.ixnetix.client.CloverSpiritDiveArmor;
import net.ixnetix.client.CloverValkyrieArmorModel;
import net.ixnetix.client.model.Modelastaberserkform;
import net.ixnetix.client.model.Modelblackform;
import net.ixnetix.client.model.Modeldevilunionasta;
import net.ixnetix.client.model.Modelyamidemon;
import net.ixnetix.item.AstaDevilUnionItem;
import net.ixnetix.item.BerserkFormItem;
import net.ixnetix.item.BlackFormItem;
import net.ixnetix.item.CharacterHeadwearItem;
import net.ixnetix.item.DevilArmItem;
import net.ixnetix.item.SlashArmorItem;
import net.ixnetix.item.ValkyrieDressArmorItem;
import net.ixnetix.item.YamiDemonFormItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.joml.Vector3f;

public final class CloverArmorItemRenderer extends BlockEntityWithoutLevelRenderer {
	/**
	 * Built on first get(); the constructor reads the Minecraft client singleton, so get must run
	 * on the client after it exists.
	 */
	private static CloverArmorItemRenderer instance;
	private record Preview(List<ModelPart> parts, ResourceLocation texture, Vector3f center, float scale) {}
	private final Map<Item, Preview> previews = new HashMap<>();
	private CloverArmorItemRenderer() {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
				Minecraft.getInstance().getEntityModels());
	}
	public static CloverArmorItemRenderer get() {
		if (instance == null)
			instance = new CloverArmorItemRenderer();
		return instance;
	}
	/**
	 * Does nothing before the first get(), since no cache exists yet.
	 */
	public static void invalidate() {
		if (instance != null)
			instance.previews.clear();
	}

	private Preview create(Item item) {
		EntityModelSet models = Minecraft.getInstance().getEntityModels();
		// Every item sent here must be an ArmorItem or this cast throws; the slot then decides
		// which parts show.
		ArmorItem.Type slot = ((ArmorItem) item).getType();
		List<ModelPart> parts;
		String texture;
		if (item instanceof CharacterHeadwearItem h) {
			// The vanessa flag picks the hat model over the glasses mesh; either way only the head
			// child is used, whatever the slot.
			parts = List.of((h.vanessa ? CloverHeadwearModels.hat().bakeRoot()
					: CloverGlassesMesh.root()).getChild("head"));
			texture = h.textureName();
		}
		else if (item instanceof SlashArmorItem) {
			ModelPart root = CloverSlashArmorModel.createBodyLayer().bakeRoot();
			parts = switch (slot) {
				case HELMET -> List.of(root.getChild("head"));
				case CHESTPLATE -> List.of(root.getChild("body"),
						root.getChild("left_arm"), root.getChild("right_arm"));
				// Leggings and boots both reach the default arm and show the two legs.
				default -> List.of(root.getChild("left_leg"),
						root.getChild("right_leg"));
			};
			texture = "slasharmor";
		}
		else if (item instanceof ValkyrieDressArmorItem) {
			// The root depends on the equipment slot; boots and leggings share the leg children,
			// and the visitor below keeps the other slot's cubes out of the measured bounds.
			ModelPart root = CloverValkyrieArmorModel.root(slot.getSlot());
			parts = switch (slot) {
				case HELMET -> List.of(root.getChild("head"));
				case CHESTPLATE -> List.of(root.getChild("body"),
						root.getChild("left_arm"), root.getChild("right_arm"));
				default -> List.of(root.getChild("left_leg"),
						root.getChild("right_leg"));
			};
			texture = "noelle_armor";
		}
		else if (item instanceof DevilArmItem) {
			parts = List.of(CloverDevilArmModel.layer().bakeRoot()
					.getChild("right_arm"));
			texture = "devilarm";
		}
		else if (item instanceof BlackFormItem) {
			Modelblackform<Entity> m = new Modelblackform<>(
					models.bakeLayer(Modelblackform.LAYER_LOCATION));
			// Every slot but the helmet, including leggings and boots, shows body and arms.
			parts = slot == ArmorItem.Type.HELMET
					? List.of(m.bipedHead)
					: List.of(m.bipedBody, m.bipedLeftArm, m.bipedRightArm);
			texture = "blackasta";
		}
		else if (item instanceof AstaDevilUnionItem) {
			Modeldevilunionasta<Entity> m = new Modeldevilunionasta<>(
					models.bakeLayer(Modeldevilunionasta.LAYER_LOCATION));
			parts = switch (slot) {
				case HELMET -> List.of(m.bipedHead);
				case LEGGINGS ->
						List.of(m.bipedLeftLeg, m.bipedRightLeg);
				default -> List.of(m.bipedBody, m.bipedLeftArm,
						m.bipedRightArm);
			};
			texture = "devilunion";
		}
		else if (item instanceof BerserkFormItem) {
			Modelastaberserkform<Entity> m = new Modelastaberserkform<>(
					models.bakeLayer(Modelastaberserkform.LAYER_LOCATION));
			parts = switch (slot) {
				case HELMET -> List.of(m.Head);
				case LEGGINGS -> List.of(m.LeftLeg, m.RightLeg);
				default -> List.of(m.Body, m.LeftArm, m.RightArm);
			};
			texture = "berserkformtexture";
		}
		else if (item instanceof YamiDemonFormItem) {
			Modelyamidemon<Entity> m = new Modelyamidemon<>(
					models.bakeLayer(Modelyamidemon.LAYER_LOCATION));
			parts = slot == ArmorItem.Type.HELMET
					? List.of(m.Head)
					: List.of(m.Body, m.LeftArm, m.RightArm);
			texture = "blackformtexture";
		}
		else {
			// Any other armour item gets the spirit dive model; the wing is halved on all axes
			// before measuring, so both the bounds and the drawn preview use the smaller wing.
			ModelPart root = CloverSpiritDiveArmor.layer().bakeRoot();
			ModelPart wing = root.getChild("body").getChild("wing");
			wing.zScale = 0.5F;
			wing.yScale = 0.5F;
			wing.xScale = 0.5F;
			parts = slot == ArmorItem.Type.HELMET
					? List.of(root.getChild("head"))
					: List.of(root.getChild("body"), root.getChild("left_arm"));
			texture = "spirtdive";
		}
		// Measure the bounds of the parts under the same rotation used for rendering
		Vector3f min = new Vector3f(Float.POSITIVE_INFINITY),
				max = new Vector3f(Float.NEGATIVE_INFINITY);
		// These three rotations must match those in renderByItem, or the stored centre will not
		// line up with what is drawn.
		PoseStack measure = new PoseStack();
		measure.mulPose(Axis.XP.rotationDegrees(180));
		measure.mulPose(Axis.YP.rotationDegrees(-25));
		measure.mulPose(Axis.XP.rotationDegrees(-12));
		for (ModelPart part : parts) {
			part.visit(measure, (pose, path, index, cube) -> {
				if (item instanceof ValkyrieDressArmorItem
						&& ((slot == ArmorItem.Type.BOOTS
							&& path.contains("legs_"))
						|| (slot == ArmorItem.Type.LEGGINGS
							&& path.contains("feet_"))))
					return;
				// Cube bounds are in model pixels, so each of the eight corners is divided by 16
				// into block units before the part's pose transforms it.
				for (float x : new float[] { cube.minX, cube.maxX })
					for (float y : new float[] { cube.minY, cube.maxY })
						for (float z : new float[] { cube.minZ, cube.maxZ }) {
							Vector3f v = pose.pose().transformPosition(
									new Vector3f(x / 16, y / 16, z / 16));
							min.min(v);
							max.max(v);
						}
			});
		}
		Vector3f center = new Vector3f(min).add(max).mul(0.5F),
				extent = new Vector3f(max).sub(min);
		// The largest extent is clamped to at least 0.1, capping scale at 8.6; a part 1 block
		// across gets scale 0.86, one 0.5 across gets 1.72.
		float scale = 0.86F / Math.max(0.1F,
				Math.max(extent.x, Math.max(extent.y, extent.z)));
		// Slash armour takes SlashArmorItem.TEXTURE; every other name becomes
		// ixnetix:textures/entities/<name>.png.
		return new Preview(parts,
				item instanceof SlashArmorItem
						? SlashArmorItem.TEXTURE
						: ResourceLocation.parse("ixnetix:textures/entities/"
							+ texture + ".png"),
				center, scale);
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext context,
			PoseStack pose, MultiBufferSource buffers, int light,
			int overlay) {
		// The first render of an item builds its preview; later renders reuse it until invalidate
		// clears the map.
		Preview p = previews.computeIfAbsent(stack.getItem(), this::create);
		pose.pushPose();
		// Read bottom up, each vertex is tilted, moved by -center, scaled, then shifted to the
		// slot middle, so the measured centre lands at (0.5, 0.5, 0.5).
		pose.translate(.5, .5, .5);
		pose.scale(p.scale, p.scale, p.scale);
		pose.translate(-p.center.x, -p.center.y, -p.center.z);
		pose.mulPose(Axis.XP.rotationDegrees(180));
		pose.mulPose(Axis.YP.rotationDegrees(-25));
		pose.mulPose(Axis.XP.rotationDegrees(-12));
		// The foil buffer adds the enchantment glint only when the stack has foil; the no-cull
		// cutout type also draws back faces.
		VertexConsumer out = ItemRenderer.getFoilBufferDirect(buffers,
				RenderType.entityCutoutNoCull(p.texture), false,
				stack.hasFoil());
		for (ModelPart part : p.parts)
			part.render(pose, out, light, overlay, -1);
		// Popping leaves the caller's pose stack as it was before this call.
		pose.popPose();
	}

	@EventBusSubscriber(modid = "ixnetix",
			bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Reload {
		@SubscribeEvent
		public static void baked(ModelEvent.BakingCompleted e) {
			CloverArmorItemRenderer.invalidate();
		}
	}
}
