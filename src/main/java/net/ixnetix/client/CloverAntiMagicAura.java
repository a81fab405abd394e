/*
 * Each client tick while a level is loaded and the game is not paused, spawns anti-magic wisp
 * particles around living, visible entities within 48 blocks of the local player that are in a
 * devil union state. For players, that is either devil union check; for AstaSpadeRaidEntity, it is
 * its own flag. One budget of 48 particles is shared by all entities in a tick. Moving entities
 * get more wisps than still ones, and the local player in first person gets one low wisp.
 */
package net.ixnetix.client;

import net.ixnetix.entity.AstaSpadeRaidEntity;
import net.ixnetix.init.CloverAntiMagicParticles;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverAntiMagicAura {
    private CloverAntiMagicAura() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        // The budget is shared across all entities, so a crowd can never add more than 48 wisps in
        // a single tick.
        int budget = 48;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isInvisible()
                    || living.distanceToSqr(mc.player) > 48 * 48) {
                continue;
            }
            boolean active = living instanceof Player p
                    ? CloverDevilUnionEffects.hasDevilUnion(p)
                    || CloverTransformationServerHandler.hasActiveTrueDevilUnion(p)
                    : living instanceof AstaSpadeRaidEntity asta && asta.isDevilUnion();
            if (!active) {
                continue;
            }
            boolean first = living == mc.player && mc.options.getCameraType().isFirstPerson();
            RandomSource random = mc.level.random;
            // 수평 이동 중이면 wisp를 더 많이, 정지 상태에선 적게 생성한다.
            // 1인칭 시점의 자기 자신에게는 1개만 생성.
            Vec3 motion = living.getDeltaMovement();
            // The movement threshold of 0.02 squared is about 0.14 blocks per tick of horizontal
            // speed.
            int count = first ? 1 : (motion.horizontalDistanceSqr() > 0.02 ? 4 : 2);
            // The post-decrement runs even when the check fails, so the budget can end at -1. The
            // <= 0 test below still catches that case and stops the loop.
            for (int i = 0; i < count && budget-- > 0; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // The radius is 0.65 to 2.2 times the hitbox width; for a 0.6-wide player, that is
                // about 0.39 to 1.32 blocks.
                double radius = living.getBbWidth() * (0.65 + random.nextDouble() * 1.55);
                // In first person, wisps stay in the lowest 40% of the body height. Otherwise they
                // span from slightly below the feet up to 1.10 times the height.
                double y = living.getY() + living.getBbHeight()
                        * (first ? random.nextDouble() * 0.4 : -0.05 + random.nextDouble() * 1.15);
                mc.level.addParticle(CloverAntiMagicParticles.WISP.get(),
                        living.getX() + Math.cos(angle) * radius,
                        y,
                        living.getZ() + Math.sin(angle) * radius,
                        0.0, 0.0, 0.0);
            }
            if (budget <= 0) {
                break;
            }
        }
    }
}
