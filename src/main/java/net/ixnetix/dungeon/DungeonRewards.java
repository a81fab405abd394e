/*
 * Awards dungeon milestones to players and keeps the quest-3 state in step with them. Mars keeps a
 * per-UUID participation counter in its persistent data. When Mars dies, each eligible player
 * inside the same collapse instance whose counter reached 200 gets the Mars milestone. Mars, vault
 * and escape milestones are flagged on the player's DungeonLoot.Progress for that run, so each
 * pays only once, and pay turns them into XP, Yul and squad stars. snapshot builds the tracking
 * payload for quest 3 from the same run state.
 */
package net.ixnetix.dungeon;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.MarsEntity;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverQuestTrackingPayload;
import net.ixnetix.network.CloverQuestTrackingServerHandler;
import net.ixnetix.progression.CloverAdvancements;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverQuestData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public final class DungeonRewards {
    public static final String FIRST = "ixnetix_dungeon_first_clear";
    public static final String QUEST = "ixnetix_dungeon_quest_earned";
    private static final String PARTICIPANTS = "DungeonRewardParticipants";

    /**
     * True once either flag is set, so qualify does nothing after a first clear even if QUEST was
     * never set.
     */
    public static boolean questEarned(Player p) {
        return p.getPersistentData().getBoolean(FIRST) || p.getPersistentData().getBoolean(QUEST);
    }

    public static void qualify(ServerPlayer p) {
        // Dead, creative and spectator players are skipped, and so are players already qualified,
        // so the ready mark and message happen once.
        if (!eligible(p) || questEarned(p)) return;
        p.getPersistentData().putBoolean(QUEST, true);
        CloverQuestData.markReady(p, 3);
        CloverProgressionServerHandler.sync(p);
        CloverQuestTrackingServerHandler.sync(p, 3);
        p.sendSystemMessage(Component.literal("Dungeon quest complete! Claim your reward in the grimoire quest menu."));
    }

    private static boolean eligible(ServerPlayer p) {
        return p.isAlive() && !p.isCreative() && !p.isSpectator();
    }

    public static void order(ServerPlayer p, BlockPos gate) {
        p.getPersistentData().putLong("ixnetix_dungeon_order_gate", gate.asLong());
        CloverQuestTrackingServerHandler.setTracked(p, 3, true);
        CloverPlayerPersistentData.save(p);
    }

    // Counts combat ticks per player near Mars, capped at 200 (the reward threshold)
    public static void combatTick(MarsEntity mob, java.util.List<? extends ServerPlayer> players) {
        CompoundTag tag=mob.getPersistentData().getCompound(PARTICIPANTS);
        // Each call adds one tick per listed player; a counter at 199 becomes 200 and then stays
        // there. The tag is written back on the next line so the new counts are stored.
        for (ServerPlayer p:players){String id=p.getUUID().toString();tag.putInt(id,Math.min(200,tag.getInt(id)+1));}
        mob.getPersistentData().put(PARTICIPANTS,tag);
    }

    public static void hit(MarsEntity mob,ServerPlayer p){
        // A valid hit counts as full participation at once by setting the counter straight to the
        // 200 threshold.
        if(!DungeonMars.bound(mob)||!eligible(p)||!DungeonMars.validTarget(mob,p))return;
        CompoundTag tag=mob.getPersistentData().getCompound(PARTICIPANTS);
        tag.putInt(p.getUUID().toString(),200);mob.getPersistentData().put(PARTICIPANTS,tag);
    }

    public static void defeated(MarsEntity mob,DamageSource source){
        // Payout only happens server-side, for a bound Mars that dies in the dungeon dimension.
        if(!(mob.level() instanceof ServerLevel level)||!DungeonMars.bound(mob)||!level.dimension().equals(CloverDungeon.DIMENSION))return;
        // The killer is credited through hit first, so the final blow alone can qualify them if
        // hit's checks pass.
        if(source.getEntity() instanceof ServerPlayer p)hit(mob,p);
        DungeonCollapse.Instance instance=DungeonCollapse.instanceAt(level,mob.position());if(instance==null)return;
        DungeonLoot.Data data=DungeonLoot.Data.get(level);DungeonLoot.Run run=data.runs.get(instance.id);if(run==null)return;
        CompoundTag participants=mob.getPersistentData().getCompound(PARTICIPANTS);
        for(ServerPlayer p:level.players()){
            // The 200 here must match the cap in combatTick and the value set in hit, or nobody
            // would qualify.
            if(!eligible(p)||!instance.contains(p.position())||participants.getInt(p.getUUID().toString())<200)continue;
            // Progress is created if missing; the mars flag stops a second payout for the same
            // player in this run.
            DungeonLoot.Progress progress=run.players.computeIfAbsent(p.getUUID(),id->new DungeonLoot.Progress());if(progress.mars)continue;progress.mars=true;
            CloverAdvancements.award(p,"diamond_in_the_rough");
            // Awarded only when the instance deadline is zero or more.
            if(instance.deadline>=0L)CloverAdvancements.award(p,"against_the_clock");
            data.setDirty();pay(p,progress,"Mars defeated",1500,1500,3);qualify(p);
        }
    }

    public static void visit(ServerPlayer p,DungeonCollapse.Instance instance,DungeonLoot.Progress progress){
        if(!eligible(p))return;
        // Tracking is switched on only in the call where ticks is exactly 20, not on every visit.
        if(progress.ticks==20)CloverQuestTrackingServerHandler.setTracked(p,3,true);
        // The vault pays once, and only if progress.eligible() holds and the player stands inside
        // the vault bounds.
        if(progress.vault||!progress.eligible()||!instance.vault.contains(p.position()))return;
        progress.vault=true;DungeonLoot.Data.get(p.serverLevel()).setDirty();pay(p,progress,"Treasure vault reached",2500,2500,4);
    }

    public static void escape(ServerPlayer p,ServerLevel level,long id){
        if(!eligible(p))return;DungeonLoot.Data data=DungeonLoot.Data.get(level);DungeonLoot.Run run=data.runs.get(id);if(run==null)return;
        // Escape pays once, and only after both the Mars and vault milestones.
        DungeonLoot.Progress progress=run.players.get(p.getUUID());if(progress==null||progress.escaped||!progress.mars||!progress.vault)return;
        progress.escaped=true;
        // Once four or more players in the run hold all three flags, every online player with all
        // three gets standing_together, including earlier escapers; offline members are skipped.
        if(run.players.values().stream().filter(value->value.escaped&&value.mars&&value.vault).count()>=4)for(Map.Entry<UUID,DungeonLoot.Progress>entry:run.players.entrySet()){
            ServerPlayer member=p.server.getPlayerList().getPlayer(entry.getKey());
            if(member!=null&&entry.getValue().escaped&&entry.getValue().mars&&entry.getValue().vault)CloverAdvancements.award(member,"standing_together");
        }
        // pay runs before FIRST is set below, so if no tier was fixed yet this run, the first
        // clear is paid at the full tier.
        data.setDirty();pay(p,progress,"Dungeon cleared",1000,1000,3);
        if(!p.getPersistentData().getBoolean(FIRST)){
            p.getPersistentData().putBoolean(FIRST,true);CloverQuestData.markReady(p,3);CloverSocialServer.unlock(p,"Dungeon Explorer");
            p.sendSystemMessage(Component.literal("First dungeon cleared! Claim your story quest bonus in the grimoire quest menu."));
        } CloverPlayerPersistentData.save(p);CloverProgressionServerHandler.sync(p);CloverQuestTrackingServerHandler.sync(p,3);
    }

    // Players who already cleared a dungeon get the reduced tier: 3/5 XP and Yul, half the stars
    private static void pay(ServerPlayer p,DungeonLoot.Progress progress,String milestone,int xp,int yul,int stars){
        // The tier is fixed at the first payment of a run: 1 without a prior clear, 2 with one.
        // Setting FIRST mid-run therefore does not lower later rewards in the same run.
        if(progress.rewardTier==0)progress.rewardTier=p.getPersistentData().getBoolean(FIRST)?2:1;
        // With tier 2, Mars pays 1500*3/5 = 900 XP and 900 Yul with max(1, 3/2) = 1 star; the
        // vault pays 1500 each with 4/2 = 2 stars.
        int divisor=progress.rewardTier;xp=divisor==2?xp*3/5:xp;yul=divisor==2?yul*3/5:yul;stars=Math.max(1,stars/divisor);
        // Squad stars appear in the message only when awardDungeonStars returns true.
        CloverProgressionData.addRewardXp(p,xp);CloverProgressionData.addYul(p,yul);boolean squad=CloverSquadData.get(p.server).awardDungeonStars(p,stars);CloverPlayerPersistentData.save(p);
        CloverProgressionServerHandler.sync(p);CloverMagicServerHandler.syncMana(p);
        p.sendSystemMessage(Component.literal(milestone+": +"+xp+" XP, +"+yul+" Yul"+(squad?", +"+stars+" squad stars":"")+"!"));
    }

    public static CloverQuestTrackingPayload snapshot(ServerPlayer p,boolean tracked){
        // These defaults stand when the player is outside the dungeon and no gate is found.
        String objective=DungeonGates.nextSpawnText(p),progress="Help defeat Mars or loot the treasure vault";
        if(p.level().dimension().equals(CloverDungeon.DIMENSION)){
            DungeonCollapse.Instance instance=DungeonCollapse.instanceAt(p.serverLevel(),p.position());
            DungeonLoot.Run run=instance==null?null:DungeonLoot.Data.get(p.serverLevel()).runs.get(instance.id);
            DungeonLoot.Progress local=run==null?null:run.players.get(p.getUUID());
            // With a run entry, the objective changes to claiming once the quest is earned, and
            // progress shows each milestone's state.
            if(local!=null){objective=questEarned(p)?"Claim your dungeon quest reward":"Help defeat Mars or loot the treasure vault";progress="Mars "+(local.mars?"done":"pending")+" | Vault "+(local.vault?"done":"pending");}
            else objective="Explore the dungeon";
        }else{
            DungeonGates.Data gate=DungeonGates.nearest(p);
            // Near a gate, the payload carries the gate origin with flag 1, and progress keeps its
            // default text.
            if(gate!=null){objective="Gate: "+gate.origin.getX()+", "+gate.origin.getY()+", "+gate.origin.getZ();return new CloverQuestTrackingPayload(3,tracked,1,gate.origin.getX(),gate.origin.getY(),gate.origin.getZ(),objective,progress,questEarned(p));}
        }
        // In every other case the coordinates are zero with flag 0.
        return new CloverQuestTrackingPayload(3,tracked,0,0,0,0,objective,progress,questEarned(p));
    }
    private DungeonRewards(){}
}
