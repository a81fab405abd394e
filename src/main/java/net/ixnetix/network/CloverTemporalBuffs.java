/*
 * Runs two time spells on the server. Each player has a State entry, keyed by UUID, holding an
 * acceleration countdown, a sight flag with a mana-upkeep timer, and the dimension the entry was
 * created in; the player tick event counts these down and sends both values to the client. A cast
 * with alternate use instead records a ticking block entity in BLOCKS, and each server level's
 * post-tick runs that entity's ticker extra times until the boost expires. Death, logout,
 * spectator mode or a dimension change clear a player's state, and server stop empties both maps.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-truth for cast-based time regimes and a direct active touch. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverTemporalBuffs {
    /**
     * matches pairs these names with the "time_julius" magic id; cast treats any other spell name
     * as Future Sight.
     */
    public static final String ACCELERATION = "Time Acceleration";
    public static final String SIGHT = "Future Sight";
    public static final ResourceLocation SPEED = ResourceLocation.parse("ixnetix:time_acceleration");
    /**
     * An entry exists only while a spell is running: tickPlayer removes it once both counters are
     * zero, and clear removes it at once.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final class State {
        int acceleration;
        int sight;
        int upkeep;
        /**
         * Fixed when the entry is created, so any tick spent in another dimension ends both
         * effects through clear.
         */
        final ResourceKey<Level> dimension;
        State(ServerPlayer player) { dimension = player.level().dimension(); }
    }
    public static boolean matches(int magic, int spell) {
        return "time_julius".equals(CloverMagicData.magicId(magic))
            && (ACCELERATION.equals(CloverMagicData.spellName(magic, spell)) || SIGHT.equals(CloverMagicData.spellName(magic, spell)));
    }
    public static boolean accelerated(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        // Besides the counter, this checks that the player is alive and in the same dimension, so
        // a stale entry read between ticks still reports false.
        return state != null && state.acceleration > 0 && player.isAlive() && state.dimension == player.level().dimension();
    }
    public static boolean sighted(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        return state != null && state.sight > 0 && player.isAlive() && !player.isSpectator() && state.dimension == player.level().dimension();
    }
    /**
     * Keeps the exact block entity instance, so a block that is replaced at the same position no
     * longer matches and loses its boost.
     */
    private record Boost(BlockEntity original, long until) {}

    /**
     * Keys are levels held weakly. The inner map is keyed by position, so recasting on the same
     * block replaces its expiry rather than stacking boosts.
     */
    private static final Map<ServerLevel, Map<BlockPos, Boost>> BLOCKS = new WeakHashMap<>();
    static BlockEntity blockTarget(ServerPlayer player) {
        // Ray-casts along the look direction as far as the player's block reach, ignoring fluids.
        HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = block.getBlockPos();
        if (!player.mayInteract(player.serverLevel(), pos)) return null;
        BlockEntity entity = player.level().getBlockEntity(pos);
        // Only block entities whose state supplies a ticker are returned; anything else gives
        // null, and cast then does nothing.
        return entity != null && entity.getBlockState().getTicker(player.level(), entity.getType()) != null ? entity : null;
    }
    private static <T extends BlockEntity> void advance(
        ServerLevel level, BlockPos pos, BlockState state, BlockEntityType<T> type, BlockEntity original
    ) {
        BlockEntityTicker<T> ticker = state.getTicker(level, type);
        if (ticker == null) return;
        // Three extra ticks on top of the level's own tick give the four-fold rate that cast
        // announces.
        for (int i = 0; i < 3; i++) {
            T entity = type.getBlockEntity(level, pos);
            // The entity is fetched again on each pass because a tick can remove it, replace it or
            // change its block state; the loop stops at the first mismatch.
            if (entity != original || entity.isRemoved() || entity.getBlockState() != state) break;
            ticker.tick(level, pos, state, entity);
        }
    }
    @SubscribeEvent public static void tickBlocks(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<BlockPos, Boost> boosts = BLOCKS.get(level);
        if (boosts == null) return;
        // Drops a boost once game time reaches its expiry, its chunk is unloaded, or another block
        // entity sits at the position. Cast at game time 1000, it runs through 1159 and is removed
        // at 1160.
        boosts.entrySet().removeIf(entry -> {
            BlockPos pos = entry.getKey();
            Boost boost = entry.getValue();
            if (level.getGameTime() >= boost.until() || !level.hasChunkAt(pos)
                || level.getBlockEntity(pos) != boost.original()) return true;
            // In chunks that are not currently block-ticking, the boost is kept but nothing is
            // run, so it resumes later if it has not expired.
            if (level.shouldTickBlocksAt(ChunkPos.asLong(pos))) {
                advance(level, pos, boost.original().getBlockState(), boost.original().getType(), boost.original());
            }
            return false;
        });
    }

    /**
     * Returns false if sight is not active. Otherwise it zeroes only sight; tickPlayer removes the
     * entry once acceleration is also zero.
     */
    public static boolean stopSight(ServerPlayer player) {
        if (!sighted(player)) return false;
        State state = STATES.get(player.getUUID());
        state.sight = 0;
        sync(player, state);
        return true;
    }
    public static void cast(ServerPlayer player, int spell) { cast(player, spell, player.isShiftKeyDown()); }
    public static void cast(ServerPlayer player, int spell, boolean alternateUse) {
        // An existing entry keeps the dimension recorded when it was created.
        State state = STATES.computeIfAbsent(player.getUUID(), id -> new State(player));
        if (ACCELERATION.equals(CloverMagicData.spellName(CloverMagicData.findMagicType("time_julius"), spell))) {
            // A block cast never changes the player's counters. If nothing is targeted, the empty
            // entry that was just created is removed on the next tick.
            if (alternateUse) {
                BlockEntity target = blockTarget(player);
                if (target != null) {
                    ServerLevel level = player.serverLevel();
                    BLOCKS.computeIfAbsent(level, key -> new HashMap<>())
                        .put(target.getBlockPos(), new Boost(target, level.getGameTime() + 160));
                    player.displayClientMessage(Component.literal("Block accelerated: 4× for 8 seconds"), true);
                }
                return;
            }
            // 160 ticks is eight seconds at 20 ticks per second. A recast restarts the count.
            state.acceleration = 160;
            AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
            // A total multiplier of 1.0 doubles the final movement speed. The fixed id means a
            // recast updates the same modifier instead of adding a second one.
            if (attribute != null) attribute.addOrUpdateTransientModifier(new AttributeModifier(SPEED, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            DashMessage.sync(player);
        } else {
            // tickPlayer never counts sight down: it stays at 40 until stopSight, clear or a
            // failed mana payment sets it to 0.
            state.sight = 40;
            // The first 10-mana charge comes 20 ticks after the cast.
            state.upkeep = 20;
        }
        sync(player, state);
    }
    public static void tickPlayer(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) return;
        if (!player.isAlive() || player.isSpectator() || state.dimension != player.level().dimension()) {
            clear(player);
            return;
        }
        // Decrements only while positive, and acts only on the tick it reaches exactly zero; that
        // is when the speed modifier is removed.
        if (state.acceleration > 0 && --state.acceleration == 0) {
            AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (attribute != null) attribute.removeModifier(SPEED);
            DashMessage.sync(player);
        }
        // The upkeep timer runs only while sight is active. Every 20 ticks it charges 10 mana, and
        // a failed payment ends sight at once.
        if (state.sight > 0 && --state.upkeep == 0) {
            state.upkeep = 20;
            if (!CloverMagicServerHandler.trySpendManaDrain(player, 10.0, SIGHT)) {
                state.sight = 0;
                sync(player, state);
            }
        }
        // Resends every 10 ticks of the player's tick count, and also on the final tick so the
        // client sees zeros before the entry is removed.
        if (player.tickCount % 10 == 0 || (state.acceleration == 0 && state.sight == 0)) sync(player, state);
        if (state.acceleration == 0 && state.sight == 0) STATES.remove(player.getUUID());
    }
    private static void sync(ServerPlayer player, State state) {
        PacketDistributor.sendToPlayer(player, new CloverTemporalBuffPayload(state.acceleration, state.sight));
    }
    /**
     * Works with or without an entry: it always removes the modifier and sends a zeroed payload.
     */
    public static void clear(ServerPlayer player) {
        STATES.remove(player.getUUID());
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) attribute.removeModifier(SPEED);
        PacketDistributor.sendToPlayer(player, new CloverTemporalBuffPayload(0, 0));
        DashMessage.sync(player);
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) { if (event.getEntity() instanceof ServerPlayer player) tickPlayer(player); }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    /**
     * The maps are static, so clearing them stops state from carrying into a later server run in
     * the same process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { STATES.clear(); BLOCKS.clear(); }
    private CloverTemporalBuffs() {}
}
