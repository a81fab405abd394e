/*
 * Draws two client-side time effects after the level is rendered: clock discs for named
 * ChronoStasisEntity instances, and short orbs driven by network payloads. handle stores or
 * removes one Band per payload id, tick drops bands older than their duration, and renderGroup
 * draws what remains. handle and tick both compare the current ClientLevel with the stored world
 * and empty BANDS when it differs, so bands never carry over into another level.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.ChronoStasisEntity;
import net.ixnetix.network.CloverLuciusTimePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid="ixnetix", value=Dist.CLIENT)
public final class CloverLuciusTimeEffects {
   /**
    * Keyed by payload id, which also becomes the band's caster. A later payload with the same id
    * replaces the band and restarts its lifetime.
    */
   private static final Map<UUID, CloverLuciusTimeEffects.Band> BANDS = new HashMap<>();
   /**
    * The level the entries in BANDS belong to. It is only compared by identity, never used as a
    * level.
    */
   private static Object world;

   public static void handle(CloverLuciusTimePayload p) {
      ClientLevel level = Minecraft.getInstance().level;
      if (level != null) {
         if (world != level) {
            BANDS.clear();
            world = level;
         }

         // State 1 cancels a band. Any other state creates or replaces it with a fixed 10-tick
         // lifetime, stamped with the current game time.
         if (p.state() == 1) {
            BANDS.remove(p.id());
         } else {
            BANDS.put(p.id(), new CloverLuciusTimeEffects.Band(p.id(), p.from(), p.to(), level.getGameTime(), 10, p.size()));
         }
      }
   }

   @SubscribeEvent
   public static void tick(ClientTickEvent.Post event) {
      ClientLevel level = Minecraft.getInstance().level;
      if (level != world) {
         BANDS.clear();
         world = level;
      }

      if (level != null) {
         // The comparison is strict: a band born at tick 100 with duration 10 survives through
         // tick 110 and is removed at 111.
         BANDS.values().removeIf(b -> level.getGameTime() - b.born > b.duration);
      }
   }

   @SubscribeEvent
   public static void render(RenderLevelStageEvent event) {
      CloverSharedInk.groups(() -> renderGroup(event));
   }

   private static void renderGroup(RenderLevelStageEvent event) {
      // Every other stage of the event is ignored.
      if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
         Minecraft mc = Minecraft.getInstance();
         if (mc.level != null) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            // With the model-view matrix applied, every position below is given relative to the
            // camera.
            pose.mulPose(event.getModelViewMatrix());
            Matrix4f base = pose.last().pose();
            Vec3 camera = event.getCamera().getPosition();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            RenderType type = CloverTimeRenderTypes.chronoAnastasisClock();

            for (Entity entity : CloverSharedInk.selected(mc.level.entitiesForRendering(), item -> CloverSharedInk.select(item))) {
               if (entity instanceof ChronoStasisEntity && entity.getCustomName() != null) {
                  String name = entity.getCustomName().getString();
                  // Clock entities carry "prefix:radius:floor[:height[:duration]]" in their custom name
                  if (name.startsWith("ixnetix_lucius_clock:")) {
                     try {
                        String[] fields = name.split(":");
                        // Radius is floored at 1.25, so a name giving 0.5 still draws a 1.25 disc.
                        // Height and duration fall back to 1.8 and 100 when the name has only
                        // three or four fields.
                        float radius = Math.max(1.25F, Float.parseFloat(fields[1]));
                        double floor = Double.parseDouble(fields[2]);
                        // The disc uses the entity's X and Z but sits 0.04 above the floor value
                        // from the name, not at the entity's Y.
                        Vec3 position = new Vec3(entity.getX(), floor + 0.04, entity.getZ()).subtract(camera);
                        Matrix4f matrix = new Matrix4f(base).translate((float)position.x, (float)position.y, (float)position.z);
                        float height = fields.length > 3 ? Float.parseFloat(fields[3]) : 1.8F;
                        float duration = fields.length > 4 ? Float.parseFloat(fields[4]) : 100.0F;
                        // Adding the partial tick lets the clock animation move smoothly between
                        // ticks.
                        float age = entity.tickCount + event.getPartialTick().getGameTimeDeltaPartialTick(false);
                        CloverChronoLockEffects.render(buffers, matrix, radius, height, age, duration);
                     } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        // malformed clock names are skipped
                     }
                  }
               }
            }

            float now = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Clock geometry is flushed before any orb is queued, so the clock render type is
            // drawn first.
            buffers.endBatch(type);

            for (CloverLuciusTimeEffects.Band orb : CloverSharedInk.selected(BANDS.values(), b -> CloverSharedInk.select(b.caster))) {
               // The orb travels from 'from' to 'to' within one tick of its birth, then rests at
               // 'to' until it expires. For example, born at 200 with game time 200 and partial
               // 0.4 it is 40% of the way; from tick 201 the clamp holds it at 1.
               float partial = Math.max(0.0F, Math.min(1.0F, (float) (mc.level.getGameTime() - orb.born) + event.getPartialTick().getGameTimeDeltaPartialTick(false)));
               Vec3 position = orb.from.lerp(orb.to, partial).subtract(camera);
               CloverChronoStasisEffects.renderThrownOrb(buffers, base, position, now, 1.0F, orb.size);
               // With future sight active, a faint copy (alpha 0.3) is drawn at the point
               // CloverFutureSight predicts from 'to' along the from-to direction.
               if (CloverFutureSight.active()) {
                  CloverChronoStasisEffects.renderThrownOrb(buffers, base, CloverFutureSight.predictPath(orb.to, orb.to.subtract(orb.from)).subtract(camera), now, 0.3F, orb.size);
               }
            }

            // The shell and ring render types used by renderThrownOrb are flushed here, before the
            // pose is restored.
            buffers.endBatch(CloverTimeRenderTypes.chronoStasisShell());
            buffers.endBatch(CloverTimeRenderTypes.chronoStasisRing());
            pose.popPose();
         }
      }
   }

   private CloverLuciusTimeEffects() {
   }

   /**
    * duration is in game ticks. size is passed unchanged to the orb renderer.
    */
   private record Band(UUID caster, Vec3 from, Vec3 to, long born, int duration, float size) {
   }
}
