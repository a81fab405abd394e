/*
 * Runs one smoke cloud per caster on the server and turns time spent inside it into movement and
 * attack penalties. cast stores a Cloud under the owner's UUID, ending any earlier cloud, and
 * broadcasts it to nearby players. Every fifth overworld tick, tick drops clouds that are expired,
 * whose owner is absent or whose chunk is unloaded. It then collects living entities inside each
 * cloud's current grown radius and raises or decays their count in EXPOSURE, which weaken turns
 * into attribute modifiers. senses and obscures query only the caster's own live cloud, and leave
 * and stopped clear the shared maps.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSmokeGarden {
    public static final String NAME = "Garden of Plundering Smoke";
    public static final int DURATION = 240;
    public static final double BASE_RADIUS = 7.0;
    public static final double HEIGHT = 2.6;
    /**
     * tick does its work only when overworld game time is a multiple of this, so exposure moves
     * one step per 5 ticks.
     */
    private static final int SAMPLE_TICKS = 5;
    /**
     * Cap on an entity's exposure count; the full penalty applies at this value.
     */
    private static final int MAX_EXPOSURE = 12;
    private static final double AIM_RANGE = 12.0;
    /**
     * One modifier id is shared by both attributes, so each update replaces the previous amount
     * instead of stacking.
     */
    private static final ResourceLocation WEAKENED = ResourceLocation.parse("ixnetix:plundering_smoke");
    /**
     * Holds at most one cloud per caster UUID; a new cast overwrites the old entry.
     */
    private static final Map<UUID, Cloud> CLOUDS = new HashMap<>();
    /**
     * Keyed by the entity object itself; an entry goes away when its count decays to 0 or the
     * entity leaves its level.
     */
    private static final Map<LivingEntity, Integer> EXPOSURE = new HashMap<>();

    private CloverSmokeGarden() {
    }

    /**
     * Only spell slot 0 of the magic whose id is "smoke" selects this spell.
     */
    public static boolean matches(int magic, int spell) {
        return spell == 0 && "smoke".equals(CloverMagicData.magicId(magic));
    }

    // Smoothstep growth of the cloud from 16% to full size over 36 ticks.
    public static double spread(double age) {
        // Example: age 18 gives t = 0.5 and 0.16 + 0.84 * 0.5 = 0.58 of full size; ages of 36 or
        // more clamp to 1.0.
        double t = Math.clamp(age / 36.0, 0.0, 1.0);
        return 0.16 + 0.84 * t * t * (3.0 - 2.0 * t);
    }

    /**
     * Picks the cloud centre, which may be null if no floor is found. Preference order: a block
     * top under the crosshair within AIM_RANGE, then floor below a point ahead that the eye can
     * see, then floor below the player.
     */
    public static Vec3 placement(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 aim = eye.add(player.getLookAngle().scale(AIM_RANGE));
        BlockHitResult hit = level.clip(new ClipContext(eye, aim, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // The ray landed on the top face of a block, so that spot is used directly, lifted 0.04
        // off the surface.
        if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP)
            return hit.getLocation().add(0.0, 0.04, 0.0);
        // A wall or ceiling hit is pushed 0.25 out along the face normal so the downward probe
        // starts in open air; a miss uses a point 6 blocks along the look.
        Vec3 ahead = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.25))
                : eye.add(player.getLookAngle().scale(6.0));
        Vec3 floor = floor(player, ahead, 5.0);
        // The floor is rejected if blocks sit between the eye and a point 0.55 above it, which
        // keeps the cloud from being placed behind a wall.
        if (floor != null && clear(player, eye, floor.add(0.0, 0.55, 0.0))) return floor;
        // Fallback probe starts 0.18 above the feet and also returns null when nothing is found
        // within 5 blocks.
        return floor(player, player.position().add(0.0, 0.18, 0.0), 5.0);
    }

    /**
     * Returns null when the start chunk is not loaded or the downward ray of length drop does not
     * land on an upward face.
     */
    private static Vec3 floor(LivingEntity player, Vec3 from, double drop) {
        Level level = player.level();
        if (!level.hasChunkAt(BlockPos.containing(from))) return null;
        BlockHitResult hit = level.clip(new ClipContext(from, from.add(0.0, -drop, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP
                ? hit.getLocation().add(0.0, 0.04, 0.0) : null;
    }

    /**
     * Looks for a floor up to 4 blocks below a point 0.5 above feet. The result counts only if the
     * caster's eye can see 0.65 above it; otherwise it returns null.
     */
    public static Vec3 groundNear(LivingEntity caster, Vec3 feet) {
        Vec3 ground = floor(caster, feet.add(0.0, 0.5, 0.0), 4.0);
        return ground != null && clear(caster, caster.getEyePosition(), ground.add(0.0, 0.65, 0.0))
                ? ground : null;
    }

    /**
     * True only while the target stands in the caster's live cloud, is not hidden by the cloak and
     * has a positive maximum mana.
     */
    public static boolean senses(LivingEntity caster, LivingEntity target) {
        if (!insideOwnGarden(caster, target) || CloverYouBeGoneCloak.hidesMana(target)) return false;
        CloverManaSenseServerHandler.SensedMana mana = CloverManaSenseServerHandler.describe(target);
        return mana != null && mana.maxMana() > 0;
    }

    public static boolean obscures(LivingEntity caster, LivingEntity target) {
        // The squared distance 8 means targets closer than about 2.83 blocks are never obscured.
        return caster.distanceToSqr(target) > 8.0 && insideOwnGarden(caster, target);
    }

    /**
     * Applies the same exposed test as tick, including line of sight, against the radius grown for
     * the cloud level's current time.
     */
    private static boolean insideOwnGarden(LivingEntity caster, LivingEntity target) {
        Cloud cloud = CLOUDS.get(caster.getUUID());
        return cloud != null && target.level() == cloud.level
                && exposed(cloud, target, cloud.radius * spread(cloud.level.getGameTime() - cloud.start));
    }

    /**
     * Radius example: output 1.69 gives sqrt 1.3, so 7.0 * 1.3 = 9.1 times the rune scale. Outputs
     * below 1 clamp to factor 1 and above 2.25 to 1.5.
     */
    public static void cast(LivingEntity owner, Vec3 center, double output) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        float radius = (float) (BASE_RADIUS * Math.clamp(Math.sqrt(output), 1.0, 1.5)
                * new CloverRuneSpell(owner).scale());
        Cloud cloud = new Cloud(owner, level, center, radius, level.getGameTime());
        // put returns the caster's previous cloud. Its ended packet goes out before the new
        // cloud's packet so clients drop the old one first.
        Cloud old = CLOUDS.put(owner.getUUID(), cloud);
        if (old != null) old.send(true);
        cloud.send(false);
        level.playSound(null, BlockPos.containing(center), SoundEvents.SOUL_SAND_PLACE,
                SoundSource.PLAYERS, 0.72f, 0.68f);
    }

    /**
     * True only when the segment crosses no collider block; fluids are ignored.
     */
    static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) {
        return owner.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS;
    }

    /**
     * Filter for targets of the cloud. The feet must lie between 1.8 below and HEIGHT above the
     * centre and strictly inside the horizontal circle of the given radius. The target must also
     * pass the living, mode, friendliness and spell-hit checks, and have line of sight from 0.5
     * above the centre to 0.65 above its feet.
     */
    private static boolean exposed(Cloud cloud, LivingEntity target, double radius) {
        Vec3 feet = target.position();
        double dy = feet.y - cloud.center.y;
        return dy >= -1.8 && dy < HEIGHT && feet.subtract(cloud.center).horizontalDistanceSqr() < radius * radius
                && target.isAlive() && !target.isSpectator() && !(target instanceof ArmorStand)
                && !(target instanceof Player player && player.isCreative())
                && !CloverManaSenseServerHandler.isSpellEntity(target)
                && !CloverBlackCrescentHandler.friendly(cloud.owner, target)
                && CloverBlackCocoonServerHandler.canSpellHit(target, cloud.owner.getUUID())
                && clear(cloud.owner, cloud.center.add(0.0, 0.5, 0.0), feet.add(0.0, 0.65, 0.0));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Sampling is timed by the overworld clock whatever level a cloud is in. The handler still
        // runs while only EXPOSURE has entries, so penalties keep decaying after the last cloud
        // ends.
        if ((CLOUDS.isEmpty() && EXPOSURE.isEmpty()) || server.overworld().getGameTime() % SAMPLE_TICKS != 0L) return;
        HashSet<LivingEntity> exposed = new HashSet<>();
        Iterator<Cloud> it = CLOUDS.values().iterator();
        while (it.hasNext()) {
            Cloud cloud = it.next();
            long age = cloud.level.getGameTime() - cloud.start;
            // A cloud ends when its age reaches DURATION, when its owner is no longer present in
            // its level, or when its centre chunk is unloaded; clients are told before removal.
            if (age >= DURATION || !CloverBarrierCaster.present(cloud.owner, cloud.level)
                    || !cloud.level.hasChunkAt(BlockPos.containing(cloud.center))) {
                cloud.send(true);
                it.remove();
                continue;
            }
            double radius = cloud.radius * spread(age);
            // The box reaches 4.6 up and down, wider than the vertical band, so exposed does the
            // exact shape test.
            AABB bounds = new AABB(cloud.center, cloud.center).inflate(radius, 4.6, radius);
            exposed.addAll(cloud.level.getEntitiesOfClass(LivingEntity.class, bounds,
                    target -> exposed(cloud, target, radius)));
            // Resends the cloud every 20 overworld ticks, every fourth sample, skipping age 0
            // because cast already sent it.
            if (age != 0L && server.overworld().getGameTime() % 20L == 0L) cloud.send(false);
        }
        // Exposure builds while inside the smoke and fades twice as fast outside it.
        for (Iterator<Map.Entry<LivingEntity, Integer>> entries = EXPOSURE.entrySet().iterator(); entries.hasNext();) {
            Map.Entry<LivingEntity, Integer> entry = entries.next();
            LivingEntity target = entry.getKey();
            // remove both tests and consumes membership, so after this loop the set holds only
            // entities not yet tracked.
            if (exposed.remove(target)) {
                // Example: a count of 12 stays 12, and weaken is skipped because the value did not
                // change.
                int strength = Math.min(MAX_EXPOSURE, entry.getValue() + 1);
                if (strength != entry.getValue()) weaken(target, strength);
                entry.setValue(strength);
                continue;
            }
            // Dead or removed entities drop straight to 0. Others lose 2 per sample, so 5 becomes
            // 3, then 1, then 0, and the modifiers are removed at 0.
            int strength = target.isAlive() && !target.isRemoved() ? Math.max(0, entry.getValue() - 2) : 0;
            weaken(target, strength);
            if (strength == 0) entries.remove();
            else entry.setValue(strength);
        }
        // Entities newly inside any cloud start at exposure 1.
        for (LivingEntity target : exposed) {
            EXPOSURE.put(target, 1);
            weaken(target, 1);
        }
    }

    private static void weaken(LivingEntity target, int exposure) {
        // Example: exposure 6 gives 0.5, so speed is cut by 17.5% and attack damage by 15%;
        // exposure 12 gives 35% and 30%, and 0 removes both modifiers.
        double strength = exposure / (double) MAX_EXPOSURE;
        modifier(target, Attributes.MOVEMENT_SPEED, -0.35 * strength);
        modifier(target, Attributes.ATTACK_DAMAGE, -0.30 * strength);
    }

    /**
     * ADD_MULTIPLIED_TOTAL scales the final attribute value by 1 + amount; entities lacking the
     * attribute are skipped.
     */
    private static void modifier(LivingEntity target, Holder<Attribute> attribute, double amount) {
        AttributeInstance value = target.getAttribute(attribute);
        if (value == null) return;
        if (amount == 0.0) value.removeModifier(WEAKENED);
        else value.addOrUpdateTransientModifier(new AttributeModifier(WEAKENED, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // A tracked entity leaving its level loses its penalty at once rather than waiting for
        // decay.
        if (event.getEntity() instanceof LivingEntity target && EXPOSURE.remove(target) != null)
            weaken(target, 0);
        // If the leaving entity owned a cloud, clients are told the cloud ended.
        Cloud cloud = CLOUDS.remove(event.getEntity().getUUID());
        if (cloud != null) cloud.send(true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The static maps outlive a server instance, so they are emptied to drop entity references
        // before a later server starts.
        CLOUDS.clear();
        EXPOSURE.clear();
    }

    /**
     * start is the level's game time at cast, and tick ages the cloud against that same level
     * clock.
     */
    private record Cloud(LivingEntity owner, ServerLevel level, Vec3 center, float radius, long start) {
        CloverSmokeGardenPayload payload(boolean ended) {
            return new CloverSmokeGardenPayload(owner.getUUID(), center, radius, start, ended);
        }

        void send(boolean ended) {
            // Sends to players within 64 blocks of the centre; the null level-player argument
            // excludes nobody.
            PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, 64.0,
                    payload(ended));
        }
    }
}
