/*
 * Generates dungeon instances in a dedicated dimension, with at most one job per server at a time.
 * `generate` takes the next instance id from a counter saved with the level and picks a free grid
 * offset. It then starts `DungeonBuild.prepare` with a random seed on a background thread. Each
 * server tick waits for the prepared edit list and applies it in batches limited by count and by
 * time. When all edits are placed, the tick checks the arrival spot, registers the instance with
 * the other dungeon systems and teleports the owner, saving their old position for `leave`. The
 * class also registers the commands, blocks some spawn types in the dimension and cancels a
 * running job when the server stops.
 */
package net.ixnetix.dungeon;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;

import net.ixnetix.IxnetixMod;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverDungeon {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("ixnetix", "debug_dungeon"));
    /**
     * Holds one job per server; `generating` and the check in `generate` rely on this.
     */
    private static final Map<MinecraftServer, Job> JOBS = new HashMap<>();
    /**
     * Key in the player's persistent data where `rememberReturn` stores the position that `leave`
     * goes back to.
     */
    private static final String RETURN = "ixnetix_dungeon_return";

    /**
     * A counter saved in the dungeon level's data storage, so instance ids keep increasing across
     * restarts.
     */
    public static final class Index extends SavedData {
        private long next = 1;
        public static Index get(ServerLevel level) {
            // When loading, the value is raised to at least 1; a missing tag reads as 0 and so
            // starts at 1.
            return level.getDataStorage().computeIfAbsent(new Factory<>(Index::new, (t,p) -> { Index d=new Index(); d.next=Math.max(1, t.getLong("next")); return d; }, null), "ixnetix_dungeon_index");
        }
        /**
         * Returns the current value, then increments it. `setDirty` makes sure the new value is
         * written on the next save.
         */
        public long allocate() { long value=next++; setDirty(); return value; }
        @Override public CompoundTag save(CompoundTag t, HolderLookup.Provider p) { t.putLong("next", next); return t; }
    }
    /**
     * The final fields are fixed when a job is created. `prepared`, `index` and `ticks` change
     * only in `tick`. Preparation runs on the common pool, and checked exceptions are wrapped so
     * that `join` rethrows them.
     */
    private static final class Job { final double luck; final UUID owner; final long id; final BlockPos offset; final CompletableFuture<DungeonBuild.Prepared> future; DungeonBuild.Prepared prepared; int index, ticks; Job(UUID owner,long id,BlockPos offset,long seed,double luck){this.luck=luck;this.owner=owner;this.id=id;this.offset=offset; future=CompletableFuture.supplyAsync(() -> { try { return DungeonBuild.prepare(seed); } catch(Exception e){throw new CompletionException(e);} });} }

    public static boolean generating(MinecraftServer server) { return JOBS.containsKey(server); }

    /**
     * Returns 1 once a job is queued, or 0 with a message to the player. An id is used up even
     * when no offset is found.
     */
    public static int generate(ServerPlayer player) {
        MinecraftServer server=player.server; ServerLevel level=server.getLevel(DIMENSION);
        if(level==null){player.sendSystemMessage(Component.literal("Dungeon dimension is unavailable. Restart the world after updating the mod.")); return 0;}
        if(JOBS.containsKey(server)){player.sendSystemMessage(Component.literal("A dungeon is already generating. Wait for it to finish.")); return 0;}
        long id=Index.get(level).allocate();
        // The occupied offsets are those of instances already registered with `DungeonCollapse`.
        BlockPos offset=instanceOffset(id,level.getWorldBorder(),DungeonCollapse.Data.get(level).instances.values().stream().map(instance->instance.offset).toList());
        if(offset==null){player.sendSystemMessage(Component.literal("The dungeon dimension has no free space large enough inside its world border.")); return 0;}
        // Luck is read once here and later passed to loot setup for every block entity edit.
        JOBS.put(server,new Job(player.getUUID(),id,offset,ThreadLocalRandom.current().nextLong(),player.getAttributeValue(Attributes.LUCK)));
        player.displayClientMessage(Component.literal("Generating dungeon: 0%"), true);
        return 1;
    }

    /** Picks a slot on a 2048-block grid inside the world border that is at least 2000 blocks from every occupied instance on either axis. */
    public static BlockPos instanceOffset(long id, WorldBorder border, Collection<BlockPos> occupied) {
        // The border is clamped to ±2.9e7, then moved inward by 500 on the low side and 651 on the
        // high side; if the box is empty, there is no slot.
        int minX=(int)Math.ceil(Math.max(-2.9e7,border.getMinX())+500), maxX=(int)Math.floor(Math.min(2.9e7,border.getMaxX())-651);
        int minZ=(int)Math.ceil(Math.max(-2.9e7,border.getMinZ())+500), maxZ=(int)Math.floor(Math.min(2.9e7,border.getMaxZ())-651);
        if(minX>maxX||minZ>maxZ) return null;
        // The preferred slot comes from the id, with 8192 slots per row. Example: id 1 gives
        // (2048, 0), and id 8193 gives (2048, 2048).
        long px=(id % 8192L)*2048L, pz=(id / 8192L)*2048L;
        if(px>=minX&&px<=maxX&&pz>=minZ&&pz<=maxZ&&freeSlot((int)px,(int)pz,occupied)) return new BlockPos((int)px,0,(int)pz);
        // The fallback scans row by row in steps of 2048 from minX and minZ, so these slots are
        // aligned to the border and not to multiples of 2048; y is 0.
        for(int z=minZ;z<=maxZ;z+=2048)for(int x=minX;x<=maxX;x+=2048) if(freeSlot(x,z,occupied)) return new BlockPos(x,0,z);
        return null;
    }
    /**
     * A slot is blocked only when an occupied offset is closer than 2000 on both X and Z. The long
     * casts keep the subtraction from overflowing.
     */
    private static boolean freeSlot(int x,int z,Collection<BlockPos> occupied){return occupied.stream().noneMatch(p->Math.abs((long)x-p.getX())<2000&&Math.abs((long)z-p.getZ())<2000);}

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        var server=event.getServer(); Job job=JOBS.get(server); if(job==null) return;
        ServerPlayer player=server.getPlayerList().getPlayer(job.owner); ServerLevel level=server.getLevel(DIMENSION);
        // If the owner logs out or the dimension is missing, the job is dropped. `cancel(false)`
        // does not interrupt a running preparation, and blocks already placed stay in the world.
        if(player==null||level==null){job.future.cancel(false); JOBS.remove(server); return;}
        try {
            // `join` is called only once the future is done. A failed preparation throws
            // `CompletionException` here, which the catch below handles.
            if(job.prepared==null){ if(!job.future.isDone()) return; job.prepared=job.future.join(); IxnetixMod.LOGGER.info("Dungeon #{} prepared: {} pieces, {} edits", job.id, job.prepared.plan().pieces().size(), job.prepared.edits().size()); }
            // Allows up to 5000 edits or 6 ms per tick, whichever comes first. `job.index` carries
            // the position over to the next tick.
            long deadline=System.nanoTime()+6_000_000; int work=0; var edits=job.prepared.edits();
            while(job.index<edits.size()&&work++<5_000&&System.nanoTime()<deadline) apply(level,edits.get(job.index++),job.offset,job.luck);
            // Every 40 ticks the percentage is shown on the action bar, and every 200 ticks it is
            // logged.
            if(++job.ticks%40==0) player.displayClientMessage(Component.literal("Generating dungeon: "+(100L*job.index/edits.size())+"%"),true);
            if(job.ticks%200==0) IxnetixMod.LOGGER.info("Dungeon #{} placement: {}%", job.id, 100L*job.index/edits.size());
            if(job.index<edits.size()) return;
            var arrival=job.prepared.plan().arrival().offset(job.offset);
            // Feet and head must be air and the floor a full collision block; otherwise the
            // exception ends the job without a teleport.
            if(!level.getBlockState(arrival).isAir()||!level.getBlockState(arrival.above()).isAir()||!level.getBlockState(arrival.below()).isCollisionShapeFullBlock(level,arrival.below())) throw new IllegalStateException("Arrival platform failed safety validation: seed="+job.prepared.plan().seed()+", at="+arrival+", feet="+level.getBlockState(arrival)+", head="+level.getBlockState(arrival.above())+", floor="+level.getBlockState(arrival.below()));
            // Collapse is registered first because its instance is passed to `DungeonLotus`.
            var instance=DungeonCollapse.register(level,job.id,job.offset,job.prepared.plan());
            DungeonTraps.register(level,job.prepared,job.offset);
            DungeonGravity.register(level,job.prepared.plan(),job.offset);
            DungeonMars.register(level,job.id,job.offset,job.prepared.plan());
            DungeonExplorers.register(level,job.id,job.offset,job.prepared);
            DungeonLotus.register(level,instance,job.prepared.plan());
            player.displayClientMessage(Component.literal("Generating dungeon: 100%"),true);
            // When `DungeonGates.generated` returns true, it has handled the player and the
            // teleport below is skipped.
            if(DungeonGates.generated(player,arrival,job.id,job.prepared.plan(),job.offset)){JOBS.remove(server); return;}
            // The return point is saved only when coming from outside the dimension, so generating
            // again from inside keeps the first one.
            if(player.level().dimension()!=DIMENSION) rememberReturn(player);
            // Resetting `fallDistance` avoids fall damage from the teleport. `DungeonGravity.sync`
            // runs after the player is in the new level.
            player.stopRiding(); player.teleportTo(level,arrival.getX()+.5,arrival.getY(),arrival.getZ()+.5,job.prepared.plan().arrivalFacing().toYRot(),0); player.fallDistance=0; DungeonGravity.sync(player);
            JOBS.remove(server);
        } catch(Exception error){ IxnetixMod.LOGGER.error("Dungeon generation failed",error); player.sendSystemMessage(Component.literal("Dungeon generation stopped safely: "+error.getMessage()+". You were not teleported.")); JOBS.remove(server);}    }

    /**
     * Public entry point that places an edit with luck 0.
     */
    public static void apply(ServerLevel level, DungeonBuild.Edit edit, BlockPos offset){ apply(level,edit,offset,0); }

    /**
     * Each edit runs inside `DungeonProtection.edit`.
     */
    private static void apply(ServerLevel level, DungeonBuild.Edit edit, BlockPos offset, double luck) {
        DungeonProtection.edit(() -> applyInternal(level,edit,offset,luck));
    }

    private static void applyInternal(ServerLevel level, DungeonBuild.Edit edit, BlockPos offset, double luck) {
        BlockPos pos = edit.pos().offset(offset);
        // Edits marked `onlyAir` leave existing non-air blocks in place.
        if (edit.onlyAir() && !level.getBlockState(pos).isAir()) return;
        // The neighbour-update flag is left out, so placement does not trigger neighbour block
        // updates.
        level.setBlock(pos, edit.state(), Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        // The template NBT is copied before use, so the shared edit is not changed. Its x, y and z
        // are replaced with the real world position before the block entity loads it and loot is
        // set up.
        if (edit.nbt()!=null) { BlockEntity tile = level.getBlockEntity(pos); if(tile!=null){CompoundTag data=edit.nbt().copy();data.putInt("x",pos.getX());data.putInt("y",pos.getY());data.putInt("z",pos.getZ());tile.loadWithComponents(data,level.registryAccess());DungeonLoot.initialize(level,pos,tile,data,luck);tile.setChanged();}}    }

    /**
     * With no saved return point, the player goes to the overworld shared spawn, one block up.
     * Otherwise they go back to the saved spot, and the record is deleted only on success.
     */
    public static int leave(ServerPlayer player) {
        if(!player.getPersistentData().contains(RETURN)) {
            var home=player.server.overworld(); var spawn=home.getSharedSpawnPos(); player.stopRiding(); player.teleportTo(home,spawn.getX()+.5,spawn.getY()+1,spawn.getZ()+.5,0,0); player.fallDistance=0; return 1;
        }
        var back=player.getPersistentData().getCompound(RETURN); var id=ResourceLocation.tryParse(back.getString("dimension"));
        var level=id==null?null:player.server.getLevel(ResourceKey.create(Registries.DIMENSION,id));
        // The saved record is kept, so a later `leave` can try again.
        if(level==null){ player.sendSystemMessage(Component.literal("The saved return dimension is unavailable.")); return 0; }
        player.stopRiding(); player.teleportTo(level,back.getDouble("x"),back.getDouble("y"),back.getDouble("z"),back.getFloat("yaw"),back.getFloat("pitch")); player.fallDistance=0; player.getPersistentData().remove(RETURN); return 1;
    }

    /**
     * Overwrites any earlier saved return point.
     */
    public static void rememberReturn(ServerPlayer player) {
        CompoundTag back=new CompoundTag(); back.putString("dimension",player.level().dimension().location().toString());
        back.putDouble("x",player.getX()); back.putDouble("y",player.getY()); back.putDouble("z",player.getZ()); back.putFloat("yaw",player.getYRot()); back.putFloat("pitch",player.getXRot());
        player.getPersistentData().put(RETURN,back);
    }

    /**
     * Both registrations add to the same `/ixnetix` root, which Brigadier merges. The debug branch
     * repeats the `generate` and `return` commands. `gravito` is nested under `spawn`, and `gate`
     * under `gravito`.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("ixnetix")
            .then(Commands.literal("dungeon").requires(s->s.hasPermission(4))
                .then(Commands.literal("spawn").executes(c->DungeonGates.spawnCommand(c.getSource().getPlayerOrException())).then(Commands.literal("gravito").executes(c->GravitoRock.spawn(c.getSource().getPlayerOrException())).then(Commands.literal("gate").executes(c->DungeonGates.spawnCommand(c.getSource().getPlayerOrException(),true)))))
                .then(Commands.literal("vaultkey").executes(c->DungeonVault.giveKey(c.getSource().getPlayerOrException())))
                .then(Commands.literal("generate").executes(c->generate(c.getSource().getPlayerOrException())))
                .then(Commands.literal("return").executes(c->leave(c.getSource().getPlayerOrException())))));
        event.getDispatcher().register(Commands.literal("ixnetix").then(Commands.literal("debug").requires(s->s.hasPermission(4)).then(Commands.literal("dungeon").then(Commands.literal("generate").executes(c->generate(c.getSource().getPlayerOrException()))).then(Commands.literal("return").executes(c->leave(c.getSource().getPlayerOrException()))))));
    }

    @SubscribeEvent public static void spawn(FinalizeSpawnEvent event) {
        if(event.getLevel().getLevel().dimension()!=DIMENSION) return;
        // Only natural, chunk-generation, patrol and reinforcement spawns are blocked; other spawn
        // types, such as spawners or commands, still happen.
        switch(event.getSpawnType()){case NATURAL,CHUNK_GENERATION,PATROL,REINFORCEMENT -> event.setSpawnCancelled(true);default->{}}
    }

    /**
     * Cancelling the future does not interrupt preparation, but the result is discarded.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){Job job=JOBS.remove(event.getServer()); if(job!=null)job.future.cancel(false);}

    private CloverDungeon(){}
}
