// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The level as the client sees it. Client and server share the process, so it shows the server's
 * level of the same dimension (its time, blocks and entities) beside what the client adds itself
 * (its own player, blocks it sets); its particles go to the client's particle engine.
 */
public class ClientLevel extends Level {
    private final Level shown;

    /** A client level showing the given level (the in-process server's), or only its own state if null. */
    public ClientLevel(ResourceKey<Level> dimension, Level shown) {
        super(dimension, true);
        this.shown = shown;
    }

    @Override
    public long getGameTime() { return shown != null ? shown.getGameTime() : super.getGameTime(); }

    @Override
    public long getDayTime() { return shown != null ? shown.getDayTime() : super.getDayTime(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState own = super.getBlockState(pos);
        return shown == null || !own.isAir() ? own : shown.getBlockState(pos);
    }

    /** The client's own block entity there, or else the shown level's (as its blocks show). */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity own = super.getBlockEntity(pos);
        return own != null || shown == null ? own : shown.getBlockEntity(pos);
    }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        LocalPlayer player = ownPlayer();
        if (own == null && player != null && player.getId() == id) return player;
        return own != null || shown == null ? own : shown.getEntity(id);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Entity own = super.getEntity(uuid);
        LocalPlayer player = ownPlayer();
        if (own == null && player != null && player.getUUID().equals(uuid)) return player;
        return own != null || shown == null ? own : shown.getEntity(uuid);
    }

    /** The client's own player, which is in this level while it is the client's level. */
    private LocalPlayer ownPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == this ? minecraft.player : null;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = super.getEntities(except, box, predicate);
        if (shown != null) out.addAll(shown.getEntities(except, box, predicate));
        return out;
    }

    /** Every entity the client sees. */
    public Iterable<Entity> entitiesForRendering() {
        List<Entity> out = new ArrayList<>(entityList());
        if (shown != null) out.addAll(shown.entityList());
        return out;
    }

    /** The server's word on a block: what the client set there itself is dropped, so the shown level's block shows. */
    public void handleBlockUpdate(BlockPos pos) {
        if (shown == null) return;
        putBlockState(pos, Blocks.AIR.defaultBlockState());
        removeBlockEntity(pos);
    }

    /** Every block entity the client sees. */
    public List<BlockEntity> blockEntitiesForRendering() {
        List<BlockEntity> out = new ArrayList<>(blockEntityList());
        if (shown != null) out.addAll(shown.blockEntityList());
        return out;
    }

    /** The client's own players. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Player player : super.players()) if (player instanceof AbstractClientPlayer clientPlayer) players.add(clientPlayer);
        LocalPlayer own = ownPlayer();
        if (own != null && !players.contains(own)) players.add(own);
        return players;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xd, yd, zd);
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xd, double yd, double zd) {
        addParticle(particle, x, y, z, xd, yd, zd);
    }

    /** Ticks the client's own entities (the server ticks the ones it shows), riders after their vehicle. */
    public void tickEntities() {
        for (Entity entity : entityList()) if (!entity.isRemoved() && !entity.isPassenger()) tickNonPassenger(entity);
        removeRemovedEntities();
    }

    public void tickNonPassenger(Entity entity) {
        tickEntity(entity);
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }

    public void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.rideTick();
        for (Entity rider : passenger.getPassengers()) tickPassenger(passenger, rider);
    }
}
