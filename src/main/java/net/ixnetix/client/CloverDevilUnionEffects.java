/*
 * Draws client-side effects after the level is rendered: glowing orbs with lightning trails around
 * some entities, and a ring of four swords around others. Orbs are drawn around players who wear
 * any of three devil-union armor pieces or have the battle-fiend state, and around living, visible
 * Asta raid entities in devil-union mode. Sword rings are drawn for players with an active true
 * union and for Asta entities in true union. All orb geometry shares one buffer and is flushed
 * before the swords go through the item renderer. Everything is drawn inside one pushed pose that
 * carries the model-view matrix, with positions made camera-relative by subtracting the camera.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.entity.AstaSpadeRaidEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.network.CloverUnionSwordRing;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverDevilUnionEffects {
   private static final int BALL_COUNT = 8;
   private static final int SPHERE_LONGITUDES = 12;
   private static final int SPHERE_LATITUDES = 7;
   private static final int TRAIL_SEGMENTS = 7;
   /**
    * Per-orb offsets as (sideways, up, forward) multiples of the yaw-aligned axes, applied by
    * anchoredPosition. Four orbs sit above the origin and four below. The negative third value
    * puts every orb slightly behind the facing direction.
    */
   private static final double[][] BALL_ANCHORS = new double[][]{
      {-0.95, 0.5, -0.26},
      {-0.45, 0.72, -0.28},
      {0.45, 0.72, -0.28},
      {0.95, 0.5, -0.26},
      {-1.15, -0.25, -0.24},
      {-0.55, -0.42, -0.27},
      {0.55, -0.42, -0.27},
      {1.15, -0.25, -0.24}
   };

   private CloverDevilUnionEffects() {
   }

   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void render(RenderLevelStageEvent event) {
      // Other render stages are ignored, so the effects are drawn once per frame, after all level
      // geometry.
      if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
         Minecraft minecraft = Minecraft.getInstance();
         if (minecraft.level != null && minecraft.player != null) {
            ArrayList<AstaSpadeRaidEntity> astas = new ArrayList<>();

            for (Entity entity : minecraft.level.entitiesForRendering()) {
               // Qualifying Asta entities are gathered first so the same list serves the activity
               // check, the orb pass and the sword pass.
               if (entity instanceof AstaSpadeRaidEntity asta && asta.isAlive() && !asta.isInvisible() && asta.isDevilUnion()) {
                  astas.add(asta);
               }
            }

            // When nothing qualifies, the method returns without pushing a pose or binding the
            // render target.
            boolean anyActive = !astas.isEmpty()
               || minecraft.level.players().stream().anyMatch(player -> hasDevilUnion(player) || hasLightningBattleFiend(player));
            if (anyActive) {
               float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
               // Animation clock in ticks with a fractional part, so orbits move smoothly between
               // ticks.
               float age = minecraft.level.getGameTime() + partialTick;
               Vec3 camera = event.getCamera().getPosition();
               MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
               minecraft.getMainRenderTarget().bindWrite(false);
               PoseStack poseStack = event.getPoseStack();
               poseStack.pushPose();
               // Only the view matrix is applied here; callers subtract the camera position
               // themselves, so coordinates stay small near the camera.
               poseStack.mulPose(event.getModelViewMatrix());
               Matrix4f matrix = poseStack.last().pose();
               VertexConsumer buffer = buffers.getBuffer(CloverRenderTypes.devilUnionOrbit());

               for (Player player : minecraft.level.players()) {
                  // Evaluated once per player and passed on, because it selects both the orbit
                  // shape and the colors.
                  boolean lightningBattleFiend = hasLightningBattleFiend(player);
                  if (hasDevilUnion(player) || lightningBattleFiend) {
                     renderPlayerOrbits(player, age, partialTick, camera, buffer, matrix, lightningBattleFiend);
                  }
               }

               for (AstaSpadeRaidEntity asta : astas) {
                  // Asta entities always use the devil-union orbit shape and colors.
                  renderPlayerOrbits(asta, age, partialTick, camera, buffer, matrix, false);
               }

               // Flushes the orb batch before the item renderer starts drawing swords into the
               // same buffer source.
               buffers.endBatch(CloverRenderTypes.devilUnionOrbit());

               for (Player player : minecraft.level.players()) {
                  if (CloverTransformationServerHandler.hasActiveTrueDevilUnion(player)) {
                     renderSwordRing(minecraft, player, partialTick, camera, poseStack, buffers);
                  }
               }

               for (AstaSpadeRaidEntity asta : astas) {
                  if (asta.isTrueUnion()) {
                     renderNpcSwordRing(minecraft, asta, partialTick, camera, poseStack, buffers);
                  }
               }

               poseStack.popPose();
               // Flushes whatever the item renderer queued for the sword rings.
               buffers.endBatch();
            }
         }
      }
   }

   /**
    * Sword slot i is drawn only when bit i of orbitSwordMask is set. The ring is fixed to world
    * axes and not turned with the entity: at radius 3, i=0 is at -Z, i=1 at +X, i=2 at +Z and i=3
    * at -X, 1.15 above the feet.
    */
   private static void renderNpcSwordRing(
      Minecraft minecraft,
      AstaSpadeRaidEntity asta,
      float partialTick,
      Vec3 camera,
      PoseStack pose,
      MultiBufferSource.BufferSource buffers
   ) {
      List<Item> swords = List.of(
         (Item)IxnetixModItems.DEMON_SLAYER.get(),
         (Item)IxnetixModItems.DEMON_DWELLER.get(),
         (Item)IxnetixModItems.DEMON_DESTROYER.get(),
         (Item)IxnetixModItems.DEMON_SLASHER.get()
      );
      Vec3 origin = new Vec3(
         Mth.lerp(partialTick, asta.xo, asta.getX()),
         Mth.lerp(partialTick, asta.yo, asta.getY()) + 1.15,
         Mth.lerp(partialTick, asta.zo, asta.getZ())
      );

      for (int i = 0; i < 4; i++) {
         if ((asta.orbitSwordMask() & 1 << i) != 0) {
            double angle = Math.PI * i / 2.0;
            Vec3 point = origin.add(Math.sin(angle) * 3.0, 0.0, -Math.cos(angle) * 3.0).subtract(camera);
            ItemStack stack = CloverAstaSwordItemModelEvents.visualStack(new ItemStack(swords.get(i)), asta);
            pose.pushPose();
            pose.translate(point.x, point.y, point.z);
            // Yaw is the slot angle plus 90 degrees for slots 0 and 3, giving 90, 90, 180 and 360
            // degrees for slots 0 to 3.
            pose.mulPose(Axis.YP.rotationDegrees(i * 90 + (i != 1 && i != 2 ? 90 : 0)));
            minecraft.getItemRenderer()
               .renderStatic(asta, stack, ItemDisplayContext.NONE, false, pose, buffers, minecraft.level, 15728880, OverlayTexture.NO_OVERLAY, asta.getId() * 31 + i * 7);
            pose.popPose();
         }
      }
   }

   private static void renderSwordRing(
      Minecraft minecraft, Player player, float partialTick, Vec3 camera, PoseStack poseStack, MultiBufferSource.BufferSource buffers
   ) {
      // Only the local player gets an aimed sword. Other players get -1, which matches no slot, so
      // none of their swords is enlarged.
      int aimedSword = player == minecraft.player ? CloverUnionSwordRing.aimedSword(player) : -1;

      for (int index = 0; index < 4; index++) {
         int swordIndex = CloverUnionSwordRing.swordAt(player, index);
         ItemStack storedStack = CloverUnionSwordRing.swordStackAt(player, index);
         // Empty slots are skipped entirely, so a ring with fewer than four stored swords has
         // gaps.
         if (!storedStack.isEmpty()) {
            Vec3 position = CloverUnionSwordRing.position(player, index, partialTick);
            ItemStack stack = CloverAstaSwordItemModelEvents.visualStack(storedStack, player);
            float scale = index == aimedSword ? 1.08F : 1.0F;
            poseStack.pushPose();
            poseStack.translate(position.x - camera.x, position.y - camera.y, position.z - camera.z);
            // The extra model turn depends on which sword is stored in the slot (swordIndex), not
            // on the slot number, matching the per-sword offsets in the Asta ring.
            float modelYaw = swordIndex == 1 || swordIndex == 2 ? 0.0F : 90.0F;
            poseStack.mulPose(Axis.YP.rotationDegrees(index * 90.0F + modelYaw));
            poseStack.scale(scale, scale, scale);
            minecraft.getItemRenderer()
               .renderStatic(player, stack, ItemDisplayContext.NONE, false, poseStack, buffers, minecraft.level, 15728880, OverlayTexture.NO_OVERLAY, player.getId() * 31 + index * 7 + swordIndex);
            poseStack.popPose();
         }
      }
   }

   /**
    * Draws eight orbs, each followed by its trail. The lightning flag switches the orbit path and
    * colors; otherwise orbs 0, 3 and 6 are near-black and the other five are red.
    */
   private static void renderPlayerOrbits(
      LivingEntity player, float age, float partialTick, Vec3 camera, VertexConsumer buffer, Matrix4f matrix, boolean lightningBattleFiend
   ) {
      Vec3 origin = new Vec3(
         Mth.lerp(partialTick, player.xo, player.getX()),
         Mth.lerp(partialTick, player.yo, player.getY()) + player.getBbHeight() * 0.56,
         Mth.lerp(partialTick, player.zo, player.getZ())
      );
      // Asta entities follow body rotation; players follow their yaw rotation.
      float yaw = player instanceof AstaSpadeRaidEntity
         ? Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot)
         : Mth.rotLerp(partialTick, player.yRotO, player.getYRot());
      Vec3 movement = new Vec3(player.getX() - player.xo, player.getY() - player.yo, player.getZ() - player.zo);
      // Per-tick displacement mapped to trail strength: 0.006 blocks per tick or less gives 0, and
      // 0.106 or more gives 1. For example, 0.05 gives (0.05-0.006)*10 = 0.44.
      float movementStrength = Mth.clamp((((float)movement.length() - 0.006F) * 10.0F), 0.0F, 1.0F);

      for (int index = 0; index < 8; index++) {
         boolean red = !lightningBattleFiend && index % 3 != 0;
         Vec3 center = lightningBattleFiend
            ? battleFiendOrbitPosition(origin, yaw, age, index)
            : anchoredPosition(origin, yaw, age, index);
         // Base radius grows by index % 3 (0.105, 0.123 or 0.141) and pulses by ±0.009, so it
         // stays between 0.096 and 0.15.
         float radius = 0.105F + index % 3 * 0.018F + Mth.sin(age * 0.21F + index) * 0.009F;
         int ballRed = lightningBattleFiend ? 82 : (red ? 104 : 3);
         int ballGreen = lightningBattleFiend ? 210 : (red ? 2 : 0);
         int ballBlue = lightningBattleFiend ? 255 : (red ? 15 : 2);
         renderSphere(buffer, matrix, center.subtract(camera), radius, ballRed, ballGreen, ballBlue, lightningBattleFiend ? 255 : (red ? 245 : 252));
         renderLightningTrail(buffer, matrix, origin, movement, camera, yaw, age, index, red, lightningBattleFiend, movementStrength);
      }
   }

   /**
    * Places the eight orbs 45 degrees apart on an ellipse in the vertical plane across the body.
    * The ellipse is 0.88 behind the origin and 0.2 above it, 0.944 wide and 0.66 tall. At 0.036
    * radians per tick, a full turn takes about 175 ticks.
    */
   private static Vec3 battleFiendOrbitPosition(Vec3 origin, float yawDegrees, float age, int index) {
      float yaw = yawDegrees * (float) (Math.PI / 180.0);
      Vec3 right = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
      Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
      float angle = age * 0.036F + index * (float) (Math.PI * 2) / 8.0F;
      return origin.add(forward.scale(-0.88))
         .add(right.scale(Mth.cos(angle) * 0.944))
         .add(0.0, 0.2 + Mth.sin(angle) * 0.66, 0.0);
   }

   private static Vec3 anchoredPosition(Vec3 origin, float yawDegrees, float age, int index) {
      double[] anchor = BALL_ANCHORS[index % BALL_ANCHORS.length];
      float yaw = yawDegrees * (float) (Math.PI / 180.0);
      Vec3 right = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
      Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
      // Small per-orb drifts of at most 0.035, 0.04 and 0.022 blocks, with phases offset by index
      // so the orbs do not sway in step.
      double sideDrift = Mth.sin(age * 0.13F + index * 2.71F) * 0.035;
      double heightDrift = Mth.cos(age * 0.11F + index * 4.17F) * 0.04;
      double depthDrift = Mth.sin(age * 0.09F + index * 5.83F) * 0.022;
      return origin.add(right.scale(anchor[0] + sideDrift))
         .add(0.0, anchor[1] + heightDrift, 0.0)
         .add(forward.scale(anchor[2] + depthDrift));
   }

   private static void renderLightningTrail(
      VertexConsumer buffer,
      Matrix4f matrix,
      Vec3 origin,
      Vec3 movement,
      Vec3 camera,
      float yaw,
      float age,
      int index,
      boolean red,
      boolean lightningBattleFiend,
      float strength
   ) {
      // No trail while almost stationary: strength 0.02 corresponds to about 0.008 blocks per
      // tick.
      if (strength <= 0.02F) {
         return;
      }

      Vec3 previous = lightningBattleFiend
         ? battleFiendOrbitPosition(origin, yaw, age, index)
         : anchoredPosition(origin, yaw, age, index);

      for (int segment = 1; segment <= 7; segment++) {
         // Each segment samples the orb at an earlier age. The lag per segment is 0.54, 0.59 or
         // 0.64 ticks depending on index % 3, so trails of different orbs spread apart.
         float lag = segment * (0.54F + index % 3 * 0.05F);
         // The origin is also shifted back along the per-tick movement, 1.35 ticks' worth per
         // segment, so the trail streams behind the moving entity.
         Vec3 laggedOrigin = origin.subtract(movement.scale(segment * 1.35));
         Vec3 current = lightningBattleFiend
            ? battleFiendOrbitPosition(laggedOrigin, yaw, age - lag, index)
            : anchoredPosition(laggedOrigin, yaw, age - lag, index);
         // Jitter falls linearly with segment, from 0.065625 at segment 1 to 0.009375 at segment
         // 7.
         float jitter = (1.0F - segment / 8.0F) * 0.075F;
         current = current.add(
            Mth.sin(age * 1.73F + index * 9.17F + segment * 3.31F) * jitter,
            Mth.cos(age * 1.31F + index * 4.73F + segment * 5.11F) * jitter,
            Mth.sin(age * 1.19F + index * 6.37F - segment * 2.79F) * jitter
         );

         // Width and alpha taper with the same factor. At full strength, segment 1 has fade 0.875,
         // width 0.021875 and alpha floor(196.875) = 196.
         float fade = (1.0F - segment / 8.0F) * strength;
         int trailRed = lightningBattleFiend ? 55 : (red ? 148 : 30);
         int trailGreen = lightningBattleFiend ? 180 : (red ? 5 : 0);
         int trailBlue = lightningBattleFiend ? 255 : (red ? 24 : 8);
         // The last argument is the vector from the segment start to the camera, which addBeam
         // uses to face the ribbon toward the viewer.
         addBeam(buffer, matrix, previous.subtract(camera), current.subtract(camera), camera.subtract(previous), 0.025F * fade, trailRed, trailGreen, trailBlue, Mth.floor(225.0F * fade));
         previous = current;
      }
   }

   /**
    * Emits 7 latitude bands by 12 longitude steps, giving 84 four-vertex patches. Pitch runs from
    * -π/2 to π/2, and UVs span 0 to 1 across the sphere.
    */
   private static void renderSphere(VertexConsumer buffer, Matrix4f matrix, Vec3 center, float radius, int red, int green, int blue, int alpha) {
      for (int latitude = 0; latitude < 7; latitude++) {
         float v0 = latitude / 7.0F;
         float v1 = (latitude + 1) / 7.0F;
         float pitch0 = (float) (-Math.PI / 2) + v0 * (float) Math.PI;
         float pitch1 = (float) (-Math.PI / 2) + v1 * (float) Math.PI;

         for (int longitude = 0; longitude < 12; longitude++) {
            float u0 = longitude / 12.0F;
            float u1 = (longitude + 1) / 12.0F;
            float yaw0 = u0 * (float) (Math.PI * 2);
            float yaw1 = u1 * (float) (Math.PI * 2);
            Vec3 a = spherePoint(center, radius, pitch0, yaw0);
            Vec3 b = spherePoint(center, radius, pitch1, yaw0);
            Vec3 c = spherePoint(center, radius, pitch1, yaw1);
            Vec3 d = spherePoint(center, radius, pitch0, yaw1);
            addVertex(buffer, matrix, a, u0, v0, red, green, blue, alpha);
            addVertex(buffer, matrix, b, u0, v1, red, green, blue, alpha);
            addVertex(buffer, matrix, c, u1, v1, red, green, blue, alpha);
            addVertex(buffer, matrix, d, u1, v0, red, green, blue, alpha);
         }
      }
   }

   private static Vec3 spherePoint(Vec3 center, float radius, float pitch, float yaw) {
      float cosPitch = Mth.cos(pitch);
      // Spherical to Cartesian conversion with Y up: pitch sets height, and yaw turns around the
      // vertical axis.
      return center.add(Mth.cos(yaw) * cosPitch * radius, Mth.sin(pitch) * radius, Mth.sin(yaw) * cosPitch * radius);
   }

   private static void addBeam(VertexConsumer buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 toCamera, float width, int red, int green, int blue, int alpha) {
      Vec3 direction = end.subtract(start);
      // Segments shorter than 0.001 blocks, or fully transparent ones, are skipped, because a
      // near-zero direction cannot give a usable width axis.
      if (!(direction.lengthSqr() < 1.0E-6) && alpha > 0) {
         // Crossing with the camera vector gives a width axis perpendicular to both, so the ribbon
         // faces the viewer.
         Vec3 side = direction.cross(toCamera);
         // When the segment points at the camera, the cross product vanishes; the code falls back
         // to crossing with world up, and then to the X axis for vertical segments.
         if (side.lengthSqr() < 1.0E-6) {
            side = direction.cross(new Vec3(0.0, 1.0, 0.0));
         }

         if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
         }

         side = side.normalize().scale(width);
         addVertex(buffer, matrix, start.subtract(side), 0.0F, 0.0F, red, green, blue, alpha);
         addVertex(buffer, matrix, start.add(side), 0.0F, 1.0F, red, green, blue, alpha);
         // The far end is 35% as wide as the near end, so each segment tapers.
         addVertex(buffer, matrix, end.add(side.scale(0.35)), 1.0F, 1.0F, red, green, blue, alpha);
         addVertex(buffer, matrix, end.subtract(side.scale(0.35)), 1.0F, 0.0F, red, green, blue, alpha);
      }
   }

   private static void addVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 point, float u, float v, int red, int green, int blue, int alpha) {
      buffer.addVertex(matrix, (float)point.x, (float)point.y, (float)point.z).setColor(red, green, blue, alpha).setUv(u, v);
   }

   static boolean hasDevilUnion(Player player) {
      // Any one of the three pieces is enough; the feet slot is not checked.
      return player.getItemBySlot(EquipmentSlot.HEAD).is((Item)IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get())
         || player.getItemBySlot(EquipmentSlot.CHEST).is((Item)IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get())
         || player.getItemBySlot(EquipmentSlot.LEGS).is((Item)IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
   }

   private static boolean hasLightningBattleFiend(Player player) {
      Minecraft minecraft = Minecraft.getInstance();
      // True when the UUID is marked battle-fiend active in the Keraunos effects, or, for the
      // local player only, when the client transformation state equals 4.
      return CloverKeraunosEffects.isBattleFiendActive(player.getUUID())
         || player == minecraft.player && CloverTransformationClientState.activeTransformation() == 4;
   }
}
