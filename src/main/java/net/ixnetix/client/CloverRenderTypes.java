/*
 * Builds the client render types for the mod's spell and aura effects, and loads the custom
 * shaders they draw with. Each custom shader sits in a mutable static field that the mod-bus
 * shader registration event fills through a callback. Each ShaderStateShard reads that field
 * through a supplier accessor at draw time, so render types built at class load still pick up
 * shaders loaded later, and use a vanilla shader while the field is null. The public accessors
 * hand renderers the shared RenderType constants, or a type cached per texture, to pass to a
 * buffer source. Every custom-shader type uses the position-tex-color vertex format that the
 * shaders are compiled with.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Function;

import net.ixnetix.IxnetixMod;
import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Subscribed automatically on the mod event bus and only on the client dist, which is how
 * registerShaders receives RegisterShadersEvent without being registered by hand.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverRenderTypes {
   /**
    * Set only by the callback handed to event.registerShader, and read only through the same-named
    * accessor below. It stays null before the first load and after a failed load. The fields from
    * here through valtosRoundShader follow the same pattern.
    */
   private static ShaderInstance fourLeafGlowShader;
   private static ShaderInstance blackBladeShader;
   private static ShaderInstance copiedBlackSlashShader;
   private static ShaderInstance dimensionSlashShader;
   private static ShaderInstance zettenFlyingSlashShader;
   private static ShaderInstance demonSlasherCutShader;
   private static ShaderInstance blackHurricaneShader;
   private static ShaderInstance windTornadoShader;
   private static ShaderInstance blackMeteoriteShader;
   private static ShaderInstance bullThrustShader;
   private static ShaderInstance trapSpellShader;
   private static ShaderInstance deathThrustShader;
   private static ShaderInstance blackHoleShader;
   private static ShaderInstance equinoxLightningShader;
   private static ShaderInstance equinoxUnderlayerShader;
   private static ShaderInstance devilUnionOrbitShader;
   private static ShaderInstance valtosRoundShader;
   /**
    * Unlike the other shader fields, this one has no ShaderStateShard or RenderType in this class.
    * It is reached only through the package-private resourceBarShader() accessor.
    */
   private static ShaderInstance resourceBarShader;
   /**
    * A ShaderStateShard holds a supplier that its setup passes to RenderSystem.setShader, so this
    * method reference reads the field at draw time, not now, when it is still null. The shards
    * must stay declared above the render types that use them, because static fields initialize in
    * textual order.
    */
   private static final RenderStateShard.ShaderStateShard FOUR_LEAF_GLOW_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::fourLeafGlowShader);
   private static final RenderStateShard.ShaderStateShard BLACK_BLADE_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::blackBladeShader);
   private static final RenderStateShard.ShaderStateShard COPIED_BLACK_SLASH_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::copiedBlackSlashShader);
   private static final RenderStateShard.ShaderStateShard DIMENSION_SLASH_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::dimensionSlashShader);
   private static final RenderStateShard.ShaderStateShard ZETTEN_FLYING_SLASH_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::zettenFlyingSlashShader);
   private static final RenderStateShard.ShaderStateShard DEMON_SLASHER_CUT_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::demonSlasherCutShader);
   private static final RenderStateShard.ShaderStateShard BLACK_HURRICANE_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::blackHurricaneShader);
   private static final RenderStateShard.ShaderStateShard WIND_TORNADO_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::windTornadoShader);
   private static final RenderStateShard.ShaderStateShard BLACK_METEORITE_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::blackMeteoriteShader);
   private static final RenderStateShard.ShaderStateShard BULL_THRUST_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::bullThrustShader);
   private static final RenderStateShard.ShaderStateShard TRAP_SPELL_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::trapSpellShader);
   private static final RenderStateShard.ShaderStateShard DEATH_THRUST_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::deathThrustShader);
   private static final RenderStateShard.ShaderStateShard BLACK_HOLE_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::blackHoleShader);
   /**
    * Vanilla position-color shader, shared by every untextured POSITION_COLOR type here: dome,
    * mana sense aura, mana pressure, colour outline, magic bullet and world lightning. It needs no
    * loading, so it has no field or fallback.
    */
   private static final RenderStateShard.ShaderStateShard BLACK_MOON_DOME_SHADER = new RenderStateShard.ShaderStateShard(GameRenderer::getPositionColorShader);
   private static final RenderStateShard.ShaderStateShard EQUINOX_LIGHTNING_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::equinoxLightningShader);
   private static final RenderStateShard.ShaderStateShard EQUINOX_UNDERLAYER_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::equinoxUnderlayerShader);
   private static final RenderStateShard.ShaderStateShard DEVIL_UNION_ORBIT_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::devilUnionOrbitShader);
   private static final RenderStateShard.ShaderStateShard VALTOS_ROUND_SHADER = new RenderStateShard.ShaderStateShard(CloverRenderTypes::valtosRoundShader);
   /**
    * Additive blending: result = source × source alpha + destination, so overlapping bolts only
    * brighten. Example: red 1.0 at alpha 0.5 over a pixel with red 0.4 gives 0.5 + 0.4 = 0.9; sums
    * above 1 saturate at full brightness.
    */
   private static final RenderStateShard.TransparencyStateShard EQUINOX_LIGHTNING_TRANSPARENCY = new RenderStateShard.TransparencyStateShard("ixnetix_equinox_lightning", () -> {
      RenderSystem.enableBlend();
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
   }, () -> {
      // The teardown undoes the setup so the next render type does not inherit additive mode.
      // Every transparency shard in this class pairs its setup and teardown this way.
      RenderSystem.disableBlend();
      RenderSystem.defaultBlendFunc();
   });
   /**
    * Colour inversion: RGB = source × (1 − destination) + destination × (1 − source alpha). An
    * opaque white source (1, alpha 1) over a pixel of 0.3 gives 1 × 0.7 + 0.3 × 0 = 0.7, the
    * inverse. A black source at alpha 0 leaves the pixel as it was, and values in between mix the
    * two.
    */
   private static final RenderStateShard.TransparencyStateShard DIMENSION_SLASH_INVERT_TRANSPARENCY = new RenderStateShard.TransparencyStateShard("ixnetix_dimension_slash_invert", () -> {
      RenderSystem.enableBlend();
      // Alpha uses separate factors. Source alpha is written as it is (ONE) and the old
      // destination alpha is dropped (ZERO), so only the colour channels are inverted.
      RenderSystem.blendFuncSeparate(
         GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
         GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
         GlStateManager.SourceFactor.ONE,
         GlStateManager.DestFactor.ZERO
      );
   }, () -> {
      // Turning blending off and restoring the default function matters most here, since a
      // leftover inverting blend would invert whatever draws next.
      RenderSystem.disableBlend();
      RenderSystem.defaultBlendFunc();
   });
   /**
    * Same additive factors as the lightning shard, under its own name. It is shared by the
    * meteorite, bull thrust, death thrust glow, black hole lens and devil union orbit types.
    */
   private static final RenderStateShard.TransparencyStateShard DEATH_THRUST_GLOW_TRANSPARENCY = new RenderStateShard.TransparencyStateShard("ixnetix_death_thrust_glow", () -> {
      RenderSystem.enableBlend();
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
   }, () -> {
      RenderSystem.disableBlend();
      RenderSystem.defaultBlendFunc();
   });
   /**
    * Additive too, used by the mana sense aura and mana pressure, so auras stacked over one
    * another add up in brightness instead of covering each other.
    */
   private static final RenderStateShard.TransparencyStateShard MANA_SENSE_TRANSPARENCY = new RenderStateShard.TransparencyStateShard("ixnetix_mana_sense", () -> {
      RenderSystem.enableBlend();
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
   }, () -> {
      RenderSystem.disableBlend();
      RenderSystem.defaultBlendFunc();
   });
   /**
    * Arguments after the name are: vertex format, quad primitives, buffer size in bytes,
    * affectsCrumbling false, and sortOnUpload true. sortOnUpload orders quads by distance from the
    * camera before upload, so translucent layers blend back to front. createCompositeState(false)
    * marks the type as not an outline. This type alone among the custom-shader types outputs to
    * the translucent target, which Fabulous graphics keeps apart from the main target. It writes
    * colour but not depth, so glow quads never hide what is drawn after them.
    */
   private static final RenderType FOUR_LEAF_GLOW = RenderType.create(
      "ixnetix_four_leaf_glow",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      1024,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(FOUR_LEAF_GLOW_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.TRANSLUCENT_TARGET)
         .createCompositeState(false)
   );
   /**
    * Opaque (no blending), yet it still writes colour only, so it does not occlude later geometry
    * through the depth buffer. BLACK_BLADE_TRAIL reuses the same shader with translucent blending,
    * so a renderer picks opaque for the blade and blended for the trail.
    */
   private static final RenderType BLACK_BLADE = RenderType.create(
      "ixnetix_black_blade",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      16384,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_BLADE_SHADER)
         .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Matches BLACK_BLADE in format, shader, buffer size and depth state; only the transparency
    * shard differs.
    */
   private static final RenderType BLACK_BLADE_TRAIL = RenderType.create(
      "ixnetix_black_blade_trail",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      16384,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_BLADE_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Translucent and colour-only with its own shader. Depth is tested but not written, so geometry
    * behind it that is drawn later still shows through.
    */
   private static final RenderType COPIED_BLACK_SLASH = RenderType.create(
      "ixnetix_copied_black_slash",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      16384,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(COPIED_BLACK_SLASH_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Plain translucent pass with the dimension slash shader. DIMENSION_SLASH_INVERT draws the same
    * shader with the inverting blend, so a renderer can layer the two.
    */
   private static final RenderType DIMENSION_SLASH = RenderType.create(
      "ixnetix_dimension_slash",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(DIMENSION_SLASH_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * This is the only type in the class with back-face culling. Only front faces draw, so a pixel
    * covered by both sides of a closed shape is inverted once. Inverting twice with an opaque
    * white source would give 1 − (1 − d) = d, the original colour.
    */
   private static final RenderType DIMENSION_SLASH_INVERT = RenderType.create(
      "ixnetix_dimension_slash_invert",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(DIMENSION_SLASH_SHADER)
         .setTransparencyState(DIMENSION_SLASH_INVERT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Inverts like DIMENSION_SLASH_INVERT but without culling, so both sides of each quad draw.
    * Where two of its opaque white quads overlap, the second inversion undoes the first.
    */
   private static final RenderType ZETTEN_FLYING_SLASH_INVERT = RenderType.create(
      "ixnetix_zetten_flying_slash_invert",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(ZETTEN_FLYING_SLASH_SHADER)
         .setTransparencyState(DIMENSION_SLASH_INVERT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Translucent, colour-only pass with a 16384-byte buffer, the same size as the blade types.
    */
   private static final RenderType DEMON_SLASHER_CUT = RenderType.create(
      "ixnetix_demon_slasher_cut",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      16384,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(DEMON_SLASHER_CUT_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Unlike most translucent types here, it also writes depth (COLOR_DEPTH_WRITE). Later
    * depth-tested geometry behind the hurricane is hidden, and its own farther layers are
    * discarded wherever nearer ones were drawn first.
    */
   private static final RenderType BLACK_HURRICANE = RenderType.create(
      "ixnetix_black_hurricane",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_HURRICANE_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Same state as BLACK_HURRICANE (translucent and depth-writing), with its own shader.
    */
   private static final RenderType WIND_TORNADO = RenderType.create(
      "ixnetix_wind_tornado",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(WIND_TORNADO_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Additive through DEATH_THRUST_GLOW_TRANSPARENCY, with a 65536-byte buffer, the largest size
    * used in this class.
    */
   private static final RenderType BLACK_METEORITE = RenderType.create(
      "ixnetix_black_meteorite",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_METEORITE_SHADER)
         .setTransparencyState(DEATH_THRUST_GLOW_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Same additive, colour-only setup as BLACK_METEORITE, bound to the bull thrust shader.
    */
   private static final RenderType BULL_THRUST = RenderType.create(
      "ixnetix_bull_thrust",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BULL_THRUST_SHADER)
         .setTransparencyState(DEATH_THRUST_GLOW_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Translucent and depth-writing like the hurricane and tornado, so a trap drawn early hides
    * later geometry behind it.
    */
   private static final RenderType TRAP_SPELL = RenderType.create(
      "ixnetix_trap_spell",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(TRAP_SPELL_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * The death thrust shader backs two types: this translucent pass and DEATH_THRUST_GLOW, the
    * additive version that can be layered over it.
    */
   private static final RenderType DEATH_THRUST = RenderType.create(
      "ixnetix_death_thrust",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(DEATH_THRUST_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Differs from DEATH_THRUST only in the additive transparency shard.
    */
   private static final RenderType DEATH_THRUST_GLOW = RenderType.create(
      "ixnetix_death_thrust_glow",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(DEATH_THRUST_SHADER)
         .setTransparencyState(DEATH_THRUST_GLOW_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Opaque and depth-writing, so the core covers and occludes what lies behind it.
    * BLACK_HOLE_LENS shares the shader but adds light on top without writing depth.
    */
   private static final RenderType BLACK_HOLE_CORE = RenderType.create(
      "ixnetix_black_hole_core",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_HOLE_SHADER)
         .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Additive and colour-only, so the lens brightens whatever is already drawn, the core included,
    * without blocking anything drawn later.
    */
   private static final RenderType BLACK_HOLE_LENS = RenderType.create(
      "ixnetix_black_hole_lens",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_HOLE_SHADER)
         .setTransparencyState(DEATH_THRUST_GLOW_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Untextured (POSITION_COLOR) and drawn with the vanilla position-color shader, so vertex
    * colours alone set its look. Translucent and colour-only.
    */
   private static final RenderType BLACK_MOON_DOME = RenderType.create(
      "ixnetix_black_moon_dome",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_MOON_DOME_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Depth testing is off, so the aura draws over terrain and entities that stand in front of it
    * and shows through walls. Its blend is additive.
    */
   private static final RenderType MANA_SENSE_AURA = RenderType.create(
      "ixnetix_mana_sense_aura",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_MOON_DOME_SHADER)
         .setTransparencyState(MANA_SENSE_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Identical to MANA_SENSE_AURA except for the depth test, so terrain in front hides it.
    */
   private static final RenderType MANA_PRESSURE = RenderType.create(
      "ixnetix_mana_pressure",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_MOON_DOME_SHADER)
         .setTransparencyState(MANA_SENSE_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * createCompositeState(IS_OUTLINE) flags this as an outline type, and it draws into
    * OUTLINE_TARGET, the buffer vanilla uses for entity outlines. The white block texture gives
    * the vanilla outline shader a texture bound to sample; its two false arguments turn blur and
    * mipmapping off. Depth testing is off, so shapes behind blocks still reach the outline.
    */
   private static final RenderType MANA_SENSE_TEXTURED_OUTLINE = RenderType.create(
      "ixnetix_mana_sense_textured_outline",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(RenderStateShard.RENDERTYPE_OUTLINE_SHADER)
         .setTextureState(new RenderStateShard.TextureStateShard(
            ResourceLocation.withDefaultNamespace("textures/block/white_concrete.png"),
            false,
            false
         ))
         .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setOutputState(RenderStateShard.OUTLINE_TARGET)
         .createCompositeState(RenderType.OutlineProperty.IS_OUTLINE)
   );
   /**
    * Untextured counterpart of MANA_SENSE_TEXTURED_OUTLINE. It uses the position-color shader, so
    * vertex colours feed the outline target directly, again with no depth test.
    */
   private static final RenderType MANA_SENSE_COLOR_OUTLINE = RenderType.create(
      "ixnetix_mana_sense_color_outline",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_MOON_DOME_SHADER)
         .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setOutputState(RenderStateShard.OUTLINE_TARGET)
         .createCompositeState(RenderType.OutlineProperty.IS_OUTLINE)
   );
   /**
    * Additive lightning with its own shader. WORLD_LIGHTNING reuses this blending with the vanilla
    * position-color shader for untextured bolts.
    */
   private static final RenderType EQUINOX_LIGHTNING = RenderType.create(
      "ixnetix_equinox_lightning",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(EQUINOX_LIGHTNING_SHADER)
         .setTransparencyState(EQUINOX_LIGHTNING_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * The only custom-shader type that binds a texture: the block atlas, with blur and mipmapping
    * off. It is opaque and depth-writing, so later geometry treats it like solid terrain.
    */
   private static final RenderType EQUINOX_UNDERLAYER = RenderType.create(
      "ixnetix_equinox_underlayer",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(EQUINOX_UNDERLAYER_SHADER)
         .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
         .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Additive orbit glow on the shared glow transparency, colour-only so orbits never occlude one
    * another.
    */
   private static final RenderType DEVIL_UNION_ORBIT = RenderType.create(
      "ixnetix_devil_union_orbit",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      32768,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(DEVIL_UNION_ORBIT_SHADER)
         .setTransparencyState(DEATH_THRUST_GLOW_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Util.memoize caches one RenderType per texture location, so equal locations get the same
    * instance and their vertices batch into one buffer. Entries are never removed here, one per
    * distinct texture. All cached types share one name and differ only in texture state.
    * NEW_ENTITY format with lightmap and overlay states lets entity models draw into it. Depth
    * testing is off, so the glow shows through walls.
    */
   private static final Function<ResourceLocation, RenderType> KI_SENSE_GLOW = Util.memoize(texture -> RenderType.create(
      "ixnetix_ki_sense_glow",
      DefaultVertexFormat.NEW_ENTITY,
      VertexFormat.Mode.QUADS,
      1536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
         .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setLightmapState(RenderStateShard.LIGHTMAP)
         .setOverlayState(RenderStateShard.OVERLAY)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.TRANSLUCENT_TARGET)
         .createCompositeState(false)
   ));
   /**
    * Also cached per texture, but drawn as an outline into OUTLINE_TARGET with the outline shader.
    * It uses the shorter RenderType.create overload with no crumbling or sorting flags. Unlike the
    * other two outline types here, it depth-tests with LEQUAL.
    */
   private static final Function<ResourceLocation, RenderType> MANA_SKIN_GLOW = Util.memoize(texture -> RenderType.create(
      "ixnetix_mana_skin_glow",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      1536,
      RenderType.CompositeState.builder()
         .setShaderState(RenderStateShard.RENDERTYPE_OUTLINE_SHADER)
         .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setOutputState(RenderStateShard.OUTLINE_TARGET)
         .createCompositeState(RenderType.OutlineProperty.IS_OUTLINE)
   ));

   /**
    * Memoized per texture like KI_SENSE_GLOW, with the same full-bright entity state, but it
    * depth-tests, so the glow laid over a body is hidden by whatever stands in front of it.
    */
   private static final Function<ResourceLocation, RenderType> BODY_GLOW = Util.memoize(texture -> RenderType.create(
      "ixnetix_body_glow",
      DefaultVertexFormat.NEW_ENTITY,
      VertexFormat.Mode.QUADS,
      1536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
         .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setLightmapState(RenderStateShard.LIGHTMAP)
         .setOverlayState(RenderStateShard.OVERLAY)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.TRANSLUCENT_TARGET)
         .createCompositeState(false)
   ));
   /**
    * Untextured tubes and wisps of magic bullets. Plain alpha blending, so dark ink shots stay
    * visible.
    */
   private static final RenderType MAGIC_BULLET = RenderType.create(
      "ixnetix_magic_bullet",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_MOON_DOME_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * Untextured bolts and chains drawn in the world. Additive like the equinox lightning, and
    * depth-tested, so terrain in front hides it.
    */
   private static final RenderType WORLD_LIGHTNING = RenderType.create(
      "ixnetix_world_lightning",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      65536,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(BLACK_MOON_DOME_SHADER)
         .setTransparencyState(EQUINOX_LIGHTNING_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );
   /**
    * One camera-facing quad per Valtos round. The vertex colour carries the shader's inputs (view
    * angle, animation time, ink flag) rather than a colour.
    */
   public static final RenderType VALTOS_ROUND = RenderType.create(
      "ixnetix_valtos_round",
      DefaultVertexFormat.POSITION_TEX_COLOR,
      VertexFormat.Mode.QUADS,
      4096,
      false,
      true,
      RenderType.CompositeState.builder()
         .setShaderState(VALTOS_ROUND_SHADER)
         .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
         .setCullState(RenderStateShard.NO_CULL)
         .setWriteMaskState(RenderStateShard.COLOR_WRITE)
         .setOutputState(RenderStateShard.MAIN_TARGET)
         .createCompositeState(false)
   );

   /**
    * Holder of static render state only; the private constructor stops it from being instantiated.
    */
   private CloverRenderTypes() {
   }

   /**
    * Each accessor returns the same constant on every call. Buffer sources key their buffers by
    * RenderType, so a shared instance keeps all quads of one effect in one batch.
    */
   public static RenderType fourLeafGlow() {
      return FOUR_LEAF_GLOW;
   }

   public static RenderType blackBlade() {
      return BLACK_BLADE;
   }

   public static RenderType blackBladeTrail() {
      return BLACK_BLADE_TRAIL;
   }

   public static RenderType copiedBlackSlash() {
      return COPIED_BLACK_SLASH;
   }

   public static RenderType dimensionSlash() {
      return DIMENSION_SLASH;
   }

   public static RenderType dimensionSlashInvert() {
      return DIMENSION_SLASH_INVERT;
   }

   public static RenderType zettenFlyingSlashInvert() {
      return ZETTEN_FLYING_SLASH_INVERT;
   }

   public static RenderType demonSlasherCut() {
      return DEMON_SLASHER_CUT;
   }

   public static RenderType blackHurricane() {
      return BLACK_HURRICANE;
   }

   public static RenderType windTornado() {
      return WIND_TORNADO;
   }

   public static RenderType blackMeteorite() {
      return BLACK_METEORITE;
   }

   public static RenderType bullThrust() {
      return BULL_THRUST;
   }

   public static RenderType trapSpell() {
      return TRAP_SPELL;
   }

   public static RenderType deathThrust() {
      return DEATH_THRUST;
   }

   public static RenderType deathThrustGlow() {
      return DEATH_THRUST_GLOW;
   }

   public static RenderType blackHoleCore() {
      return BLACK_HOLE_CORE;
   }

   public static RenderType blackHoleLens() {
      return BLACK_HOLE_LENS;
   }

   public static RenderType blackMoonDome() {
      return BLACK_MOON_DOME;
   }

   public static RenderType manaSenseAura() {
      return MANA_SENSE_AURA;
   }

   public static RenderType manaPressure() {
      return MANA_PRESSURE;
   }

   public static RenderType manaSenseTexturedOutline() {
      return MANA_SENSE_TEXTURED_OUTLINE;
   }

   public static RenderType manaSenseColorOutline() {
      return MANA_SENSE_COLOR_OUTLINE;
   }

   public static RenderType equinoxLightning() {
      return EQUINOX_LIGHTNING;
   }

   public static RenderType equinoxUnderlayer() {
      return EQUINOX_UNDERLAYER;
   }

   public static RenderType devilUnionOrbit() {
      return DEVIL_UNION_ORBIT;
   }

   /**
    * The first call for a texture builds and caches its type. Later calls with an equal
    * ResourceLocation return that cached type.
    */
   public static RenderType kiSenseGlow(ResourceLocation texture) {
      return KI_SENSE_GLOW.apply(texture);
   }

   /**
    * Same per-texture caching as kiSenseGlow, backed by MANA_SKIN_GLOW's own cache, so a texture
    * used by both gets two different types.
    */
   public static RenderType manaSkinGlow(ResourceLocation texture) {
      return MANA_SKIN_GLOW.apply(texture);
   }

   /**
    * Per-texture cache like kiSenseGlow. The returned type depth-tests instead of drawing through
    * walls.
    */
   public static RenderType bodyGlow(ResourceLocation texture) {
      return BODY_GLOW.apply(texture);
   }

   /**
    * Returns the untextured type; callers supply POSITION_COLOR vertices, with no texture
    * coordinates.
    */
   public static RenderType magicBullet() {
      return MAGIC_BULLET;
   }

   public static RenderType worldLightning() {
      return WORLD_LIGHTNING;
   }

   /**
    * Each shader loads in its own try block, so one missing or broken file only logs a warning and
    * the rest still load. On failure the field is cleared to null, and the accessor falls back to a
    * vanilla shader while it is null.
    */
   @SubscribeEvent
   public static void registerShaders(RegisterShadersEvent event) {
      // Only IOException is caught. Any other exception thrown while building a shader leaves the
      // method and skips every shader after it.
      try {
         // registerShader receives the new shader and a callback, and the callback assigns the
         // field. Each load builds against POSITION_TEX_COLOR, which must match the vertex format
         // of the render types using that shader.
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_four_leaf_glow"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> fourLeafGlowShader = shader);
      } catch (IOException exception) {
         // Without this, a failed load on a later event would leave the instance from an earlier
         // load in the field, and the accessor would keep returning it instead of falling back.
         fourLeafGlowShader = null;
         // Logs the failure with its stack trace and continues, so the remaining shaders still get
         // their own try blocks.
         IxnetixMod.LOGGER.warn("Failed to load four-leaf grimoire glow shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_black_blade"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> blackBladeShader = shader);
      } catch (IOException exception) {
         blackBladeShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Black Blade shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_copied_black_slash"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> copiedBlackSlashShader = shader);
      } catch (IOException exception) {
         copiedBlackSlashShader = null;
         IxnetixMod.LOGGER.warn("Failed to load copied Black Slash shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_dimension_slash"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> dimensionSlashShader = shader);
      } catch (IOException exception) {
         dimensionSlashShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Dimension Slash shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_zetten_flying_slash"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> zettenFlyingSlashShader = shader);
      } catch (IOException exception) {
         zettenFlyingSlashShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Zetten Flying Slash shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_demon_slasher_cut"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> demonSlasherCutShader = shader);
      } catch (IOException exception) {
         demonSlasherCutShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Demon Slasher cut shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_black_hurricane"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> blackHurricaneShader = shader);
      } catch (IOException exception) {
         blackHurricaneShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Black Hurricane shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_wind_tornado"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> windTornadoShader = shader);
      } catch (IOException exception) {
         windTornadoShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Wind Tornado shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_black_meteorite"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> blackMeteoriteShader = shader);
      } catch (IOException exception) {
         blackMeteoriteShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Black Meteorite shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_bull_thrust"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> bullThrustShader = shader);
      } catch (IOException exception) {
         bullThrustShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Bull Thrust shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_trap_spell"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> trapSpellShader = shader);
      } catch (IOException exception) {
         trapSpellShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Trap Spell shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_death_thrust"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> deathThrustShader = shader);
      } catch (IOException exception) {
         deathThrustShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Death Thrust shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_black_hole"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> blackHoleShader = shader);
      } catch (IOException exception) {
         blackHoleShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Black Hole shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_equinox_lightning"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> equinoxLightningShader = shader);
      } catch (IOException exception) {
         equinoxLightningShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Equinox lightning shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_equinox_underlayer"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> equinoxUnderlayerShader = shader);
      } catch (IOException exception) {
         equinoxUnderlayerShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Equinox terrain underlayer shader", exception);
      }

      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_devil_union_orbit"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> devilUnionOrbitShader = shader);
      } catch (IOException exception) {
         devilUnionOrbitShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Devil Union orbit shader", exception);
      }

      // Loaded like the others, but consumed only through resourceBarShader(), since no render
      // type here uses it.
      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_resource_bar"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> resourceBarShader = shader);
      } catch (IOException exception) {
         resourceBarShader = null;
         IxnetixMod.LOGGER.warn("Failed to load resource bar shader", exception);
      }

      // Loaded last, after the resource bar shader. The order has no effect, because each load is
      // independent and fills only its own field.
      try {
         event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("ixnetix", "rendertype_valtos_round"),
            DefaultVertexFormat.POSITION_TEX_COLOR
         ), shader -> valtosRoundShader = shader);
      } catch (IOException exception) {
         valtosRoundShader = null;
         IxnetixMod.LOGGER.warn("Failed to load Valtos round shader", exception);
      }
   }

   /**
    * Falls back to the vanilla position-tex-color shader while no shader has loaded, so rendering
    * never receives a null shader.
    */
   private static ShaderInstance fourLeafGlowShader() {
      return fourLeafGlowShader == null ? GameRenderer.getPositionTexColorShader() : fourLeafGlowShader;
   }

   private static ShaderInstance blackBladeShader() {
      // Same fallback rule as fourLeafGlowShader. The vanilla shader shares the POSITION_TEX_COLOR
      // format, so the quads still draw, just without the custom effect.
      return blackBladeShader == null ? GameRenderer.getPositionTexColorShader() : blackBladeShader;
   }

   private static ShaderInstance copiedBlackSlashShader() {
      return copiedBlackSlashShader == null ? GameRenderer.getPositionTexColorShader() : copiedBlackSlashShader;
   }

   private static ShaderInstance dimensionSlashShader() {
      return dimensionSlashShader == null ? GameRenderer.getPositionTexColorShader() : dimensionSlashShader;
   }

   private static ShaderInstance zettenFlyingSlashShader() {
      return zettenFlyingSlashShader == null ? GameRenderer.getPositionTexColorShader() : zettenFlyingSlashShader;
   }

   private static ShaderInstance demonSlasherCutShader() {
      return demonSlasherCutShader == null ? GameRenderer.getPositionTexColorShader() : demonSlasherCutShader;
   }

   private static ShaderInstance blackHurricaneShader() {
      return blackHurricaneShader == null ? GameRenderer.getPositionTexColorShader() : blackHurricaneShader;
   }

   private static ShaderInstance windTornadoShader() {
      return windTornadoShader == null ? GameRenderer.getPositionTexColorShader() : windTornadoShader;
   }

   private static ShaderInstance blackMeteoriteShader() {
      return blackMeteoriteShader == null ? GameRenderer.getPositionTexColorShader() : blackMeteoriteShader;
   }

   private static ShaderInstance bullThrustShader() {
      return bullThrustShader == null ? GameRenderer.getPositionTexColorShader() : bullThrustShader;
   }

   private static ShaderInstance trapSpellShader() {
      return trapSpellShader == null ? GameRenderer.getPositionTexColorShader() : trapSpellShader;
   }

   private static ShaderInstance deathThrustShader() {
      return deathThrustShader == null ? GameRenderer.getPositionTexColorShader() : deathThrustShader;
   }

   private static ShaderInstance blackHoleShader() {
      // Backs both BLACK_HOLE_CORE and BLACK_HOLE_LENS, so a failed load changes both at once.
      return blackHoleShader == null ? GameRenderer.getPositionTexColorShader() : blackHoleShader;
   }

   private static ShaderInstance equinoxLightningShader() {
      return equinoxLightningShader == null ? GameRenderer.getPositionTexColorShader() : equinoxLightningShader;
   }

   private static ShaderInstance equinoxUnderlayerShader() {
      // Falls back to the position-tex-color shader, while EQUINOX_UNDERLAYER still binds the
      // block atlas through its texture state.
      return equinoxUnderlayerShader == null ? GameRenderer.getPositionTexColorShader() : equinoxUnderlayerShader;
   }

   private static ShaderInstance devilUnionOrbitShader() {
      return devilUnionOrbitShader == null ? GameRenderer.getPositionTexColorShader() : devilUnionOrbitShader;
   }

   /**
    * Feeds the public VALTOS_ROUND type, which other classes reach directly as a constant, not
    * through an accessor.
    */
   private static ShaderInstance valtosRoundShader() {
      return valtosRoundShader == null ? GameRenderer.getPositionTexColorShader() : valtosRoundShader;
   }

   /**
    * Package-private rather than private, so other client classes in this package can bind the
    * resource bar shader themselves, with the same null fallback.
    */
   static ShaderInstance resourceBarShader() {
      return resourceBarShader == null ? GameRenderer.getPositionTexColorShader() : resourceBarShader;
   }
}
