/*
 * Keeps a single saved forest site per world and picks it the first time it is needed. get loads
 * or creates the saved record, and on first use choose tries up to 96 candidate points on a circle
 * around the volcano center. It keeps the first point that is far enough from the royal capital,
 * fits inside the world border with a MAX_RADIUS margin, and overlaps no region file already on
 * disk. contains and boundary test points against a wavy circular edge, and height gives smooth
 * terrain levels. teleport searches for a safe landing near the center or just beyond the edge on
 * the negative-z side.
 */
package net.ixnetix.worldgen;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class CloverWitchesForest extends SavedData {
    /**
     * RADIUS is the average edge distance; MAX_RADIUS is the outer bound used for the border,
     * region-file and teleport offsets.
     */
    public static final int RADIUS = 800, MAX_RADIUS = 860, VOLCANO_MAX = 2083;
    public UUID residentQueen; public long queenRespawnAt; public int x, z, gap;
    public boolean chosen, available, queenSpawned, throneRepaired;
    final LongSet coldCleanedChunks = new LongOpenHashSet();
    final LongSet repairedChunks = new LongOpenHashSet();
    volatile CloverWitchesForestFeature.VillageLayout villageLayout;

    /**
     * Synchronized so two callers cannot both run choose. choose sets chosen and marks the data
     * dirty, so the search runs at most once per world.
     */
    public static synchronized CloverWitchesForest get(ServerLevel level) {
        var data = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(CloverWitchesForest::new, (t, p) -> load(t), null), "ixnetix_witches_forest");
        if (!data.chosen) data.choose(level);
        return data;
    }
    static CloverWitchesForest load(CompoundTag tag) {
        // Missing keys read as zero or false, so an empty tag gives an unchosen record and get
        // will then run choose.
        var d = new CloverWitchesForest(); d.x=tag.getInt("x"); d.z=tag.getInt("z"); d.gap=tag.getInt("gap");
        d.chosen=tag.getBoolean("chosen"); d.available=tag.getBoolean("available");
        d.throneRepaired=tag.getBoolean("throneRepaired"); d.queenSpawned=tag.getBoolean("queenSpawned");
        if (tag.hasUUID("residentQueen")) d.residentQueen=tag.getUUID("residentQueen");
        d.queenRespawnAt=tag.getLong("queenRespawnAt");
        d.coldCleanedChunks.addAll(LongArrayList.wrap(tag.getLongArray("coldCleanedChunks")));
        d.repairedChunks.addAll(LongArrayList.wrap(tag.getLongArray("repairedChunks"))); return d;
    }
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
        tag.putInt("x",x); tag.putInt("z",z); tag.putInt("gap",gap); tag.putBoolean("chosen",chosen); tag.putBoolean("available",available);
        tag.putBoolean("throneRepaired",throneRepaired); tag.putBoolean("queenSpawned",queenSpawned);
        if (residentQueen!=null) tag.putUUID("residentQueen",residentQueen);
        tag.putLong("queenRespawnAt",queenRespawnAt); tag.putLongArray("coldCleanedChunks",coldCleanedChunks.toLongArray());
        tag.putLongArray("repairedChunks",repairedChunks.toLongArray()); return tag;
    }
    private void choose(ServerLevel level) {
        chosen=true; var volcano=CloverYultimVolcanoServerHandler.chooseCenter(level.getServer());
        // XOR-ing the world seed with a fixed constant makes the start angle and gap the same for
        // a given seed.
        var rng=new Random(level.getSeed()^0x57495443484553L); double start=rng.nextDouble()*Math.PI*2;
        // gap lies between 1000 and 2000 inclusive.
        gap=1000+rng.nextInt(1001);
        // The radius stays fixed across tries and only the angle advances by a constant step. For
        // example, gap 1500 puts every candidate 4443 blocks from the volcano center.
        for(int i=0;i<96;i++){double a=start+i*2.399963229728653;int r=2943+gap;
            x=volcano.getX()+(int)Math.round(Math.cos(a)*r); z=volcano.getZ()+(int)Math.round(Math.sin(a)*r);
            if(CloverRoyalCapital.edgeDistance(x,z)<1084.0)continue;
            var border=level.getWorldBorder(); if(!border.isWithinBounds(new BlockPos(x-MAX_RADIUS,64,z-MAX_RADIUS))||!border.isWithinBounds(new BlockPos(x+MAX_RADIUS,64,z+MAX_RADIUS)))continue;
            // reject sites that overlap any region file already written to disk
            boolean used=false; var reg=level.getServer().getWorldPath(LevelResource.ROOT).resolve("region");
            // Region files cover 512 blocks, and floorDiv rounds negative coordinates down, so
            // -100 maps to region -1.
            for(int rx=Math.floorDiv(x-MAX_RADIUS,512);rx<=Math.floorDiv(x+MAX_RADIUS,512);rx++)
                for(int rz=Math.floorDiv(z-MAX_RADIUS,512);rz<=Math.floorDiv(z+MAX_RADIUS,512);rz++)
                    if(Files.exists(reg.resolve("r."+rx+"."+rz+".mca"))) used=true;
            // If all 96 tries fail, x and z keep the last candidate and available stays false.
            if(!used){available=true;break;}
        }
        // Saved even on failure so that chosen=true persists and the search is not repeated.
        setDirty();
        if(available) IxnetixMod.LOGGER.info("Witches Forest: {}, {} (minimum volcanic edge gap {})",x,z,gap);
        else IxnetixMod.LOGGER.warn("No unexplored Witches Forest site fits the world border; forest generation disabled for this world.");
    }
    /**
     * The two sine terms move the edge by at most 60 blocks, so the radius stays between 740 and
     * 860.
     */
    public double boundary(double wx,double wz){double a=Math.atan2(wz-z,wx-x);return RADIUS+36*Math.sin(a*5)+24*Math.sin(a*9+0.7);} 
    /**
     * Squared distance settles most points without trigonometry: inside 740 is always in and
     * beyond 860 is always out. Only the band between them calls boundary. inset shrinks all three
     * limits alike.
     */
    public boolean contains(double wx,double wz){return insideBoundary(wx,wz,0);} boolean insideBoundary(double wx,double wz,int inset){if(!available)return false;double dx=wx-x,dz=wz-z,d=dx*dx+dz*dz; return d<=(MAX_RADIUS-inset)*(MAX_RADIUS-inset)&&(d<(740-inset)*(740-inset)||Math.sqrt(d)<boundary(wx,wz)-inset);} 
    /**
     * Ranges from 72 to 92: the base is 82 and the terms add at most 10.
     */
    public static int height(int wx,int wz){return 82+(int)Math.round(7*Math.sin(wx*.009)*Math.cos(wz*.008)+3*Math.sin((wx+wz)*.023));} 

    public static int teleport(CommandSourceStack source,boolean center)throws CommandSyntaxException{var p=source.getPlayerOrException();var level=source.getServer().overworld();var d=get(level);if(!d.available){source.sendFailure(Component.literal("No safe forest location was found in this world."));return 0;}
    // Scans square rings from 0 to 16 outward and skips interior cells, so each column is tried
    // once, nearest first. getChunk loads the chunk before its blocks are read. Center mode
    // searches 8 blocks above and below the height formula; outside mode scans down 24 blocks from
    // the heightmap top.
    int tx=d.x,tz=center?d.z-26:d.z-MAX_RADIUS-32;for(int ring=0;ring<=16;ring++)for(int dx=-ring;dx<=ring;dx++)for(int dz=-ring;dz<=ring;dz++){if(Math.max(Math.abs(dx),Math.abs(dz))!=ring)continue;int wx=tx+dx,wz=tz+dz;level.getChunk(wx>>4,wz>>4);int top=center?height(wx,wz)+8:level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,wx,wz);int bottom=center?height(wx,wz)-8:Math.max(level.getMinBuildHeight()+1,top-24);
    // Moves the player's own bounding box to the candidate spot to check for collisions. Clearing
    // velocity and fall distance stops leftover motion from carrying over after the teleport.
    for(int y=top;y>=bottom;y--){var pos=new BlockPos(wx,y,wz);var below=level.getBlockState(pos.below());if(!level.getWorldBorder().isWithinBounds(pos)||!below.isFaceSturdy(level,pos.below(),Direction.UP)||!below.getFluidState().isEmpty()||below.is(BlockTags.LEAVES)||below.is(Blocks.MAGMA_BLOCK)||below.is(Blocks.CAMPFIRE)||below.is(Blocks.SOUL_CAMPFIRE)||below.is(Blocks.CACTUS)||!level.getFluidState(pos).isEmpty()||!level.getFluidState(pos.above()).isEmpty())continue;var box=p.getBoundingBox().move(wx+.5-p.getX(),y-p.getY(),wz+.5-p.getZ());if(!level.noCollision(p,box))continue;p.teleportTo(level,wx+.5,y,wz+.5,0,0);p.setDeltaMovement(Vec3.ZERO);p.fallDistance=0;source.sendSuccess(()->Component.literal("Teleported to Witches Forest "+(center?"center":"outside")),false);return 1;}}
    // Reached only after every column in the 33 by 33 area fails.
    source.sendFailure(Component.literal("No safe landing found near that forest destination."));return 0;}
}
