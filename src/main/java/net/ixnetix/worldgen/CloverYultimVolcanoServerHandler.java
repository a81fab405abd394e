/*
 * Builds and runs a volcanic trial region in the overworld. A center is derived from the world
 * seed and spawn position, fitted inside the world border, and kept in static volatile fields that
 * every geometry helper measures from; several entry points set it lazily on first use. World
 * generation calls shouldGenerateChunk and then generateChunk for each chunk, which reshape every
 * column from deterministic functions of block position, so separately generated chunks line up
 * without sharing state. Event handlers drive the player side: each tick applies heat, hot-spring
 * regeneration, ambient effects and geysers, while talking to Mereoleona and dying advance or
 * reset quest state kept in each player's persistent data.
 */
package net.ixnetix.worldgen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionPopupServerHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverQuestTrackingServerHandler;
import net.ixnetix.network.CloverSkillCooldownServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.network.CloverYultimRegionSyncPayload;
import net.ixnetix.progression.CloverMissionData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverQuestData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side Yultim Volcano trial region.
 *
 * <p>Generates the volcanic field with its main volcano, secondary vents, caves and hot springs,
 * applies volcanic heat scaled by the Mana Skin level required at the player's position, and runs
 * Mereoleona's trials. Both hot springs grant regeneration and are safe from the heat.</p>
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverYultimVolcanoServerHandler {
    /**
     * Keys into each player's persistent NBT tag; together they hold all per-player trial state
     * between ticks and sessions.
     */
    private static final String REGION_VISITED_KEY = "ixnetix_strong_magic_region_visited";
    /**
     * Counts ticks inside the region toward the next whole second of mission progress; it runs
     * from 0 to 19 and is reset to 0 each time a second is credited.
     */
    private static final String REGION_MISSION_TICK_REMAINDER_KEY = "ixnetix_strong_magic_region_mission_tick_remainder";
    private static final String TRIAL_COMPLETE_KEY = "ixnetix_mereoleona_region_trial_complete";
    private static final String MANA_ZONE_TRIAL_ACTIVE_KEY = "ixnetix_mereoleona_mana_zone_trial_active";
    private static final String MANA_ZONE_TRIAL_COMPLETE_KEY = "ixnetix_mereoleona_mana_zone_trial_complete";
    private static final String MANA_ZONE_TRIAL_POPUP_SHOWN_KEY = "ixnetix_mereoleona_mana_zone_trial_popup_shown";
    /**
     * Stores the game time before which further clicks on Mereoleona are ignored.
     */
    private static final String MEREOLEONA_INTERACT_COOLDOWN_KEY = "ixnetix_mereoleona_interact_cooldown_until";
    /**
     * Stores the game time of the next allowed heat hit, which spaces heat damage 20 ticks apart.
     */
    private static final String HEAT_TICK_KEY = "ixnetix_yultim_heat_tick";
    /**
     * These three keys are public, unlike the ones above; ANTI_TICKS counts consecutive ticks
     * spent in the region and is removed whenever the player leaves it or dies.
     */
    public static final String ANTI_TRAINED = "ixnetix_anti_magic_heat_trained";
    public static final String ANTI_DEBRIEFED = "ixnetix_anti_magic_training_debriefed";
    public static final String ANTI_TICKS = "ixnetix_anti_magic_heat_training_ticks";

    /**
     * Heights are absolute Y values and radii are horizontal block distances from the region
     * center. The main crater floor sits at BASE_Y + 168 = 231 and its rim climbs a further 32
     * blocks to 263.
     */
    private static final int FIELD_FLOOR_Y = 48; private static final int BASE_Y = 63; private static final int MAIN_RADIUS = 440; private static final int MAIN_HEIGHT = 200; private static final int MAIN_CRATER_RADIUS = 48;
    private static final int MAIN_RIM_RADIUS = 82; private static final int HOT_SPRING_RADIUS = 22; private static final int HOT_SPRING_RIM_RADIUS = 28;
    private static final int MAIN_CAVE_Y = 48;
    /**
     * The underground spring has basalt at Y 29 and water at Y 30. VOLCANIC_FIELD_RADIUS only
     * scales heat falloff, TERRAIN_BLEND_WIDTH sets how far terrain eases in from the boundary,
     * and the chosen center lies 6,500 to 7,199 blocks from spawn.
     */
    private static final int MAIN_CAVE_RADIUS = 72; private static final int CAVE_SPRING_FLOOR_Y = 29; private static final int VOLCANIC_FIELD_RADIUS = 1750; private static final double TERRAIN_BLEND_WIDTH = 420.0D; private static final int MIN_CENTER_DISTANCE = 6_500; private static final int CENTER_DISTANCE_VARIATION = 700;

    /**
     * Offsets are relative to the region center. The radius bounds the cone, height is its peak
     * above BASE_Y, and craterRadius bounds the lava-filled crater.
     */
    private record Vent(int offsetX, int offsetZ, int radius, int height, int craterRadius) {}
    /**
     * Each vent's cave chamber sits at Y 43 + floorMod(offsetX + offsetZ, 14) with horizontal
     * radius max(22, radius - 62). For the first vent, -900 mod 14 = 10, so its chamber is at Y 53
     * with radius 93.
     */
    private static final Vent[] SECONDARY_VENTS = new Vent[] {
            new Vent(-540, -360, 155, 88, 30), new Vent(525, -315, 138, 78, 27), new Vent(-300, 575, 128, 72, 26),
            new Vent(470, 500, 112, 62, 23), new Vent(-1260, 840, 142, 78, 25), new Vent(1190, 1030, 128, 70, 23),
            new Vent(1380, -880, 152, 84, 27), new Vent(-1040, -1370, 118, 64, 22)
    };
    /**
     * Indexed in step with SECONDARY_VENTS; entry i names the vent whose chamber vent i tunnels
     * to, and -1 means the main chamber. Every parent index is lower than its child, so the
     * tunnels form a tree rooted at the main cave. The array must keep the same length as
     * SECONDARY_VENTS.
     */
    private static final int[] CAVE_CONNECTION_PARENTS = {-1, -1, -1, 2, 2, 3, 1, 0};
    /**
     * Block position of the lava or magma surface, a power of 1 to 3 that scales reach, damage and
     * push, and the game time after which the geyser is dropped.
     */
    private record ActiveGeyser(int x, int y, int z, int power, long endsAt) {}
    /**
     * Keyed by BlockPos.asLong, so each surface block holds at most one geyser. The map is static
     * and shared by all players; entries are added in tryStartNearbyGeysers and removed only in
     * triggerGeysers after they expire.
     */
    private static final Map<Long, ActiveGeyser> ACTIVE_GEYSERS = new HashMap<>();

    private CloverYultimVolcanoServerHandler() {}

    /**
     * Compares the player's active magic type against the type registered as anti_magic; a null
     * player yields false.
     */
    public static boolean antiMagic(Player p){return p!=null&&CloverMagicServerHandler.getActiveMagicType(p)==CloverMagicData.findMagicType("anti_magic");}
    /**
     * Only transformation ids 0 through 3 count as an anti-magic form; any negative or larger id
     * does not.
     */
    public static boolean antiForm(Player p){int id=CloverTransformationServerHandler.activeTransformationId(p);return id>=0&&id<=3;}
    /**
     * Starts the anti-magic quest at most once: it returns early once the player is trained or the
     * started flag is already set, so the message and popup are not repeated on every tick.
     */
    private static void startAntiTraining(ServerPlayer p){
        if(p.getPersistentData().getBoolean(ANTI_TRAINED)||p.getPersistentData().getBoolean("ixnetix_anti_magic_training_started"))return;
        p.getPersistentData().putBoolean("ixnetix_anti_magic_training_started",true);
        p.displayClientMessage(Component.literal("Anti-Magic Training skill quest started: Survive the Strong Magic Region (0/30 seconds)"),true);
        CloverProgressionPopupServerHandler.show(p,"Anti-Magic Training","Survive 30 seconds in the Strong Magic Region",0xFF72E088);
        CloverProgressionServerHandler.sync(p);
    }
    /**
     * Called on every tick while anti-magic is active, before the alive and dimension checks in
     * onPlayerTick, so it does those checks itself.
     */
    private static void tickAntiTraining(ServerPlayer p){
        if(p.getPersistentData().getBoolean(ANTI_TRAINED))return;
        // Leaving the region, dying or spectating clears the counter, so the 30 seconds must be
        // spent without a break.
        if(!p.isAlive()||p.isSpectator()||!isInsideStrongMagicRegion(p.serverLevel(),p)){p.getPersistentData().remove(ANTI_TICKS);return;}
        startAntiTraining(p);
        // 600 ticks make 30 seconds at 20 ticks per second.
        int ticks=p.getPersistentData().getInt(ANTI_TICKS)+1; p.getPersistentData().putInt(ANTI_TICKS,ticks);
        // Setting ANTI_TRAINED makes the next call return at the first check, so the completion
        // message and popup appear only once.
        if(ticks>=600){p.getPersistentData().putBoolean(ANTI_TRAINED,true);p.displayClientMessage(Component.literal("Mereoleona: Hah! You endured it. Your Anti-Magic transformations now protect you from volcanic heat."),false);CloverProgressionPopupServerHandler.show(p,"Anti-Magic Training Complete","Volcanic heat protection unlocked while transformed",0xFFC79DFF);CloverProgressionServerHandler.sync(p);}
        // Refreshes quest-tracking entry 100 once per second so the client's counter advances with
        // the ticks.
        if(ticks%20==0)CloverQuestTrackingServerHandler.sync(p,100);
    }

    /**
     * Horizontal reach of the field from its center, used both to keep the center away from the
     * world border and to test structure overlap.
     */
    public static final int FIELD_EXTENT=2631;
    /**
     * Becomes false when chooseCenter finds no position that fits. Volatile fields make writes
     * visible to other threads that read them.
     */
    private static volatile boolean regionAvailable=true;
    /**
     * centerConfigured guards the lazy setup; until it is true, centerX and centerZ are still zero
     * and distance helpers would measure from the world origin.
     */
    private static volatile int centerX;private static volatile int centerZ;private static volatile boolean centerConfigured;
    public static boolean available(){return regionAvailable;}

    /**
     * The angle uses the top 53 bits of the mixed seed divided by 2^53, giving a fraction in [0,
     * 1) of a full turn; the distance adds (mixed >>> 32) mod 700 to 6,500. While the border is
     * resizing, the smaller of current and target size is used, so the field fits either way. When
     * no fit exists, it returns the border center at spawn height and marks the region
     * unavailable. It stores no center itself; callers pass the result to setCenter.
     */
    public static BlockPos chooseCenter(MinecraftServer server){BlockPos spawn=server.getWorldData().overworldData().getSpawnPos();long seed=server.getWorldData().worldGenOptions().seed();long mixed=mix64(seed^0x59E1D3A7B4C2F861L);double angle=((mixed>>>11)/(double)(1L<<53))*Math.PI*2.0;int distance=MIN_CENTER_DISTANCE+(int)Math.floorMod(mixed>>>32,(long)CENTER_DISTANCE_VARIATION);WorldBorder.Settings wb=server.getWorldData().overworldData().getWorldBorder();double size=wb.getSizeLerpTime()>0L?Math.min(wb.getSize(),wb.getSizeLerpTarget()):wb.getSize();BlockPos selected=fitCenter(spawn,angle,distance,wb.getCenterX(),wb.getCenterZ(),size);regionAvailable=selected!=null;CloverYultimBiomeOverrides.setAvailable(regionAvailable);return selected!=null?selected:BlockPos.containing(wb.getCenterX(),spawn.getY(),wb.getCenterZ());}
    /**
     * The usable box is the border's half-size shrunk by FIELD_EXTENT on each side, then limited
     * to ±29,997,353 (29,999,984 - 2,631), with bounds rounded inward. For example, a border of
     * size 20,000 centered at 0 allows X in [-7,369, 7,369]. Up to 64 candidates at the given
     * distance are tried, each turned by a fixed angular step and clamped into the box. The first
     * one farther than 2,823 blocks from the royal capital's edge wins; otherwise it returns null.
     */
    public static BlockPos fitCenter(BlockPos spawn,double angle,int distance,double bx,double bz,double size){double half=Math.min(size/2.0D,29_999_984.0D);double minX=bx-half+FIELD_EXTENT,maxX=bx+half-FIELD_EXTENT,minZ=bz-half+FIELD_EXTENT,maxZ=bz+half-FIELD_EXTENT;minX=Math.max(minX,-29_997_353.0D);maxX=Math.min(maxX,29_997_353.0D);minZ=Math.max(minZ,-29_997_353.0D);maxZ=Math.min(maxZ,29_997_353.0D);minX=Math.ceil(minX);maxX=Math.floor(maxX);minZ=Math.ceil(minZ);maxZ=Math.floor(maxZ);if(minX>maxX||minZ>maxZ)return null;for(int i=0;i<64;i++){double a=angle+i*2.399963229728653;int x=(int)Math.round(Math.clamp(spawn.getX()+Math.cos(a)*distance,minX,maxX));int z=(int)Math.round(Math.clamp(spawn.getZ()+Math.sin(a)*distance,minZ,maxZ));if(!(CloverRoyalCapital.edgeDistance(x,z)<=2823.0D))return new BlockPos(x,spawn.getY(),z);}return null;}
    /**
     * Clamping the center into the box gives the box's nearest point to it; the box overlaps when
     * that point lies within FIELD_EXTENT. It always answers false until a center is set or when
     * the region is unavailable.
     */
    public static boolean overlapsField(BoundingBox box){if(!centerConfigured||!regionAvailable)return false;double x=Math.clamp(centerX,box.minX(),box.maxX()),z=Math.clamp(centerZ,box.minZ(),box.maxZ());return Math.hypot(x-centerX,z-centerZ)<=FIELD_EXTENT;}
    /**
     * Forwards the same center to the biome overrides, so biome placement and terrain use one
     * origin.
     */
    public static void setCenter(int x,int z){centerX=x;centerZ=z;centerConfigured=true;CloverYultimBiomeOverrides.setCenter(x,z);}
    /**
     * When no center is stored yet, it computes one but does not store it. The hot-spring
     * destination is Y 31, one block above the underground spring's water layer.
     */
    public static BlockPos trackingDestination(ServerPlayer p){return centerConfigured?new BlockPos(centerX,p.server.overworld().getSeaLevel(),centerZ):chooseCenter(p.server);}    public static BlockPos hotSpringTrackingDestination(ServerPlayer p){BlockPos c=trackingDestination(p);return new BlockPos(c.getX(),CAVE_SPRING_FLOOR_Y+2,c.getZ());}
    /**
     * Tests the point of the chunk nearest the center against the boundary radius at that point,
     * so a chunk is generated when any part of it may fall inside. The center is fixed here first
     * if world generation reaches this before any player logs in.
     */
    public static boolean shouldGenerateChunk(WorldGenLevel level,ChunkPos pos){if(!regionAvailable)return false;if(!centerConfigured){BlockPos c=chooseCenter(level.getLevel().getServer());setCenter(c.getX(),c.getZ());}double nearestX=Math.max(pos.getMinBlockX(),Math.min(centerX,pos.getMaxBlockX())),nearestZ=Math.max(pos.getMinBlockZ(),Math.min(centerZ,pos.getMaxBlockZ()));double boundary=CloverYultimBiomeSource.boundaryRadius(nearestX,nearestZ,centerX,centerZ);return horizontalDistance(nearestX,nearestZ)<=boundary;}

    /**
     * Runs every tick for each player. Anti-magic training is handled first; then, outside the
     * region, only the Mana Zone trial check runs. Inside it the order is visit and mission
     * bookkeeping, snow removal once per second, heat, then ambient effects.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event){if(!(event.getEntity() instanceof ServerPlayer player))return;if(antiMagic(player))tickAntiTraining(player);if(!player.isAlive()||player.isSpectator())return;ServerLevel level=player.serverLevel();if(level.dimension()!=Level.OVERWORLD)return;if(!isInsideStrongMagicRegion(level,player)){tickManaZoneTrial(player);return;}markStrongMagicRegionVisited(player);if(player.tickCount%20==0)clearSurfaceSnow(level,player.blockPosition(),12);tickStrongMagicRegionMission(player);
        // Regeneration is reapplied on every tick with a 40-tick duration, so it ends about two
        // seconds after the player leaves a spring. The flags make it ambient, without particles,
        // with its icon shown.
        tickManaZoneTrial(player);applyHeat(level,player);if(isInsideHotSpring(player)||isInsideCaveHotSpring(player))player.addEffect(new MobEffectInstance(MobEffects.REGENERATION,40,0,true,false,true));spawnVolcanoAtmosphere(level,player);spawnFallingVolcanicRock(level,player);triggerGeysers(level,player);}

    /**
     * On login the center is fixed if it is not yet set and sent to the client; only the X and Z
     * of the result are used.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event){
        // Dead and spectating players get no sync here.
        if(!(event.getEntity() instanceof ServerPlayer player)||!player.isAlive()||player.isSpectator())return;
        BlockPos center=centerConfigured?new BlockPos(centerX,0,centerZ):chooseCenter(player.server);setCenter(center.getX(),center.getZ());PacketDistributor.sendToPlayer(player,new CloverYultimRegionSyncPayload(centerX,centerZ));
    }

    /**
     * Both interaction events route to one handler, so both ways of clicking the entity behave the
     * same.
     */
    @SubscribeEvent
    public static void onTalkToMereoleona(PlayerInteractEvent.EntityInteract event){talkToMereoleona(event,event.getTarget());}

    /** Handles the position-specific interaction path the same way as the general one. */
    @SubscribeEvent
    public static void onTalkToMereoleonaSpecific(PlayerInteractEvent.EntityInteractSpecific event){talkToMereoleona(event,event.getTarget());}

    /**
     * Only the main-hand event is handled, so each click counts once even though interaction
     * events fire for each hand.
     */
    private static void talkToMereoleona(PlayerInteractEvent event,Entity target){
        if(!(target instanceof MereoleonaEntity)||event.getHand()!=InteractionHand.MAIN_HAND)return;
        // Cancellation happens before the server-player check, so the default interaction is
        // suppressed for any player, not only server players.
        if(event instanceof PlayerInteractEvent.EntityInteract interaction){interaction.setCanceled(true);interaction.setCancellationResult(InteractionResult.SUCCESS);}
        else if(event instanceof PlayerInteractEvent.EntityInteractSpecific specificInteraction){specificInteraction.setCanceled(true);specificInteraction.setCancellationResult(InteractionResult.SUCCESS);}
        if(!(event.getEntity() instanceof ServerPlayer player)||!player.isAlive()||player.isSpectator())return;
        // Clicks are ignored for 60 ticks after the last accepted one. A stored time more than 60
        // ticks ahead does not block: at now = 1000, a stored 1040 blocks the click but 5000 does
        // not. Every accepted click reveals the region's coordinates and refreshes quest-tracking
        // entry 4.
        long now=player.serverLevel().getGameTime();long nextAllowed=player.getPersistentData().getLong(MEREOLEONA_INTERACT_COOLDOWN_KEY);if(nextAllowed>now&&nextAllowed<=now+60L)return;player.getPersistentData().putLong(MEREOLEONA_INTERACT_COOLDOWN_KEY,now+60L);player.getPersistentData().putBoolean("ixnetix_story_quest_tracking_region_revealed",true);CloverQuestTrackingServerHandler.sync(player,4);revealStrongMagicRegion(player);
        // Anti-magic users always return here, so the Mana Skin and Mana Zone paths below never
        // run for them.
        if(antiMagic(player)){if(player.getPersistentData().getBoolean(ANTI_TRAINED)){player.getPersistentData().putBoolean(ANTI_DEBRIEFED,true);player.displayClientMessage(Component.literal("Mereoleona: You've mastered the heat. I have nothing more to teach you."),false);CloverQuestTrackingServerHandler.sync(player,101);}else{startAntiTraining(player);player.displayClientMessage(Component.literal("Mereoleona: Survive 30 seconds in the Strong Magic Region to complete Anti-Magic Training."),false);}return;}
        // Once the skill checked by manaSkillUnlocked(player, 1) is unlocked, talking only leads
        // to the Mana Zone trial.
        if(CloverProgressionData.manaSkillUnlocked(player,1)){startManaZoneTrial(player);return;}
        // The Mana Skin trial is done but the skill is not yet unlocked, so only guidance is
        // given.
        if(player.getPersistentData().getBoolean(TRIAL_COMPLETE_KEY)){player.displayClientMessage(Component.literal("Mereoleona: Learn Mana Skin, raise it to Level 3, then return to me."),false);return;}
        // Returns true only when the mission is newly started. Otherwise the remaining seconds are
        // mission 9's target minus its progress, floored at zero.
        boolean started=CloverMissionData.startStrongMagicRegionMission(player);
        if(started){player.displayClientMessage(Component.literal("Mereoleona: No Mana Skin? Then prove you can endure it."),false);player.displayClientMessage(Component.literal("Open Quests > Skill Quests to track your Mana Skin trial: survive 30 seconds inside the Strong Magic Region."),false);CloverProgressionPopupServerHandler.show(player,"Mereoleona's Trial","Survive 30 seconds in the Strong Magic Region",0xFFC79DFF);}
        else{int remaining=Math.max(0,CloverMissionData.target(player,9)-CloverMissionData.progress(player,9));player.displayClientMessage(Component.literal("Mereoleona: Get back in there. "+remaining+" seconds remain."),true);}
        CloverProgressionServerHandler.sync(player);
    }

    /**
     * Runs on every tick inside the region. Starting the mission is attempted each time, except
     * for anti-magic users, while the visited flag makes the story update happen once per player.
     */
    private static void markStrongMagicRegionVisited(ServerPlayer player){
        boolean startedMission=!antiMagic(player)&&CloverMissionData.startStrongMagicRegionMission(player);
        if(startedMission){player.displayClientMessage(Component.literal("Mana Skin skill quest started: Survive the Strong Magic Region (0/30 seconds)"),true);CloverProgressionPopupServerHandler.show(player,"Skill Quest Started","Survive the Strong Magic Region",0xFF72E088);}
        // After the first visit it returns early and syncs only when the mission has just started.
        if(player.getPersistentData().getBoolean(REGION_VISITED_KEY)){if(startedMission)CloverProgressionServerHandler.sync(player);return;}player.getPersistentData().putBoolean(REGION_VISITED_KEY,true);

        CloverQuestData.markReady(player,4);
        CloverProgressionServerHandler.sync(player);
        player.displayClientMessage(Component.literal("Yultim Volcano trial grounds discovered. Story quests updated."),true);
    }

    /**
     * Lowest priority makes it run after handlers of higher priority. Any player death clears the
     * anti-magic counter; until the Mana Skin trial is complete, death also clears the second
     * counter and resets mission 9, so the 30 seconds restart from zero.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void trialDeath(LivingDeathEvent event){if(event.getEntity() instanceof ServerPlayer player)player.getPersistentData().remove(ANTI_TICKS);if(event.getEntity() instanceof ServerPlayer p&&!p.getPersistentData().getBoolean(TRIAL_COMPLETE_KEY)){p.getPersistentData().remove(REGION_MISSION_TICK_REMAINDER_KEY);if(CloverMissionData.resetProgress(p,9))CloverProgressionServerHandler.sync(p);}}

    /**
     * Credits one second of mission 9 for every 20 calls made inside the region; for example, a
     * stored remainder of 19 becomes 20, is reset to 0, and adds one unit of progress.
     */
    private static void tickStrongMagicRegionMission(ServerPlayer player){
        if(antiMagic(player))return;
        if(!player.isAlive()||player.isSpectator())return;
        // TRIAL_COMPLETE_KEY stops all further counting once the trial has been finished.
        if(player.getPersistentData().getBoolean(TRIAL_COMPLETE_KEY))return;
        int ticks=player.getPersistentData().getInt(REGION_MISSION_TICK_REMAINDER_KEY)+1;if(ticks<20){player.getPersistentData().putInt(REGION_MISSION_TICK_REMAINDER_KEY,ticks);return;}player.getPersistentData().putInt(REGION_MISSION_TICK_REMAINDER_KEY,0);
        int mission=9;
        if(!CloverMissionData.complete(player,mission))CloverMissionData.addProgress(player,mission,1);
        // Progress is synced each second while the mission is incomplete; completion falls through
        // to the one-time rewards below.
        if(!CloverMissionData.complete(player,mission)){CloverProgressionServerHandler.sync(player);return;}
        CloverMissionData.completeMereoleonaTrialMission(player,mission);
        player.getPersistentData().putBoolean(TRIAL_COMPLETE_KEY,true);
        player.displayClientMessage(Component.literal("Mereoleona: Hah! You endured it. Mana Skin is yours to learn."),false);
        player.displayClientMessage(Component.literal("Raise Mana Skin to Level 3, then return to me for the Mana Zone trial."),false);
        CloverProgressionPopupServerHandler.show(player,"Mereoleona's Trial Complete","Mana Skin can now be unlocked",0xFFC79DFF);
        CloverProgressionServerHandler.sync(player);
    }

    /**
     * The trial needs Mana Skin level 3 or higher. startManaZoneHotSpringMission runs on every
     * valid call and reports whether it newly started the mission. The active flag decides between
     * the first briefing and a reminder, and the popup key keeps the popup to once per player.
     * tickManaZoneTrial runs on every tick inside or outside the region and finishes the trial
     * when an active player stands in the underground spring.
     */
    private static void startManaZoneTrial(ServerPlayer p){revealStrongMagicRegion(p);if(p.getPersistentData().getBoolean(MANA_ZONE_TRIAL_COMPLETE_KEY)){p.displayClientMessage(Component.literal("Mereoleona: Your Mana Zone training is complete."),false);return;}if(CloverSkillCooldownServerHandler.manaSkinLevel(p)<3){p.displayClientMessage(Component.literal("Mereoleona: Your Mana Skin is too thin. Reach Mana Skin Level 3 first."),false);return;}boolean missionStarted=CloverMissionData.startManaZoneHotSpringMission(p);if(!p.getPersistentData().getBoolean(MANA_ZONE_TRIAL_ACTIVE_KEY)){p.getPersistentData().putBoolean(MANA_ZONE_TRIAL_ACTIVE_KEY,true);p.displayClientMessage(Component.literal("Mereoleona: Find the underground hot spring beneath the main volcano."),false);p.displayClientMessage(Component.literal("Bathe in its core and you will be ready to unlock Mana Zone."),false);if(!p.getPersistentData().getBoolean(MANA_ZONE_TRIAL_POPUP_SHOWN_KEY)){p.getPersistentData().putBoolean(MANA_ZONE_TRIAL_POPUP_SHOWN_KEY,true);CloverProgressionPopupServerHandler.show(p,"Mana Zone Trial","Reach the underground hot spring beneath the main volcano",0xFFC79DFF);}CloverProgressionServerHandler.sync(p);}else{if(missionStarted)CloverProgressionServerHandler.sync(p);p.displayClientMessage(Component.literal("Mereoleona: The underground hot spring is waiting beneath the main volcano."),true);}}    private static void tickManaZoneTrial(ServerPlayer p){if(antiMagic(p))return;if(!p.isAlive()||p.isSpectator())return;CompoundTag data=p.getPersistentData();if(data.getBoolean(MANA_ZONE_TRIAL_COMPLETE_KEY)){data.remove(MANA_ZONE_TRIAL_ACTIVE_KEY);return;}if(data.getBoolean(MANA_ZONE_TRIAL_ACTIVE_KEY)&&isInsideCaveHotSpring(p)){data.remove(MANA_ZONE_TRIAL_ACTIVE_KEY);data.putBoolean(MANA_ZONE_TRIAL_COMPLETE_KEY,true);CloverMissionData.completeMereoleonaTrialMission(p,10);p.displayClientMessage(Component.literal("Mereoleona: Good. Now claim Mana Zone."),false);CloverProgressionPopupServerHandler.show(p,"Mana Zone Trial Complete","Mana Zone can now be unlocked",0xFFC79DFF);CloverProgressionServerHandler.sync(p);}}
    /**
     * Uses the stored center if one exists, otherwise computes one without storing it, and prints
     * its X and Z. The two public checks read completion flags and treat a null player as not
     * completed.
     */
    private static void revealStrongMagicRegion(ServerPlayer player){BlockPos center=centerConfigured?new BlockPos(centerX,player.getBlockY(),centerZ):chooseCenter(player.server);player.displayClientMessage(Component.literal("Mereoleona: The Strong Magic Region is at X "+center.getX()+", Z "+center.getZ()+"."),false);}public static boolean hasCompletedMereoleonaManaSkinTrial(Player p){return p!=null&&p.getPersistentData().getBoolean(TRIAL_COMPLETE_KEY);}public static boolean hasCompletedMereoleonaManaZoneTrial(Player p){return p!=null&&p.getPersistentData().getBoolean(MANA_ZONE_TRIAL_COMPLETE_KEY);}

    /** Blocks spawns near the hot springs and in the main cave, and keeps the mod's own mobs other than Mereoleona out of the region. */
    @SubscribeEvent public static void onNaturalMobSpawn(MobSpawnEvent.PositionCheck event){if(event.getLevel().getLevel().dimension()==Level.OVERWORLD&&nearHotSpring(event.getEntity().position())){event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);return;}if(event.getSpawnType()!=MobSpawnType.NATURAL&&event.getSpawnType()!=MobSpawnType.CHUNK_GENERATION)return;ServerLevel level=event.getLevel().getLevel();if(!isInsideSelectedRegion(level,event.getEntity().getX(),event.getEntity().getZ()))return;if(isInsideMainVolcanoCave(event.getEntity().getX(),event.getEntity().getY(),event.getEntity().getZ())){event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);return;}ResourceLocation entityId=BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());if(!entityId.getNamespace().equals("ixnetix"))return;if(event.getEntity().getType()==IxnetixModEntities.MEREOLEONA.get())return;event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);}
    /**
     * Normalized ellipsoid test with 72 blocks across and 18 blocks up and down around Y 48. A
     * point 36 blocks out at Y 57 gives 0.25 + 0.25 = 0.5, which is inside; the 1.08 threshold
     * reaches slightly beyond the carved chamber, which stops at 1.0.
     */
    private static boolean isInsideMainVolcanoCave(double x,double y,double z){double horizontal=horizontalDistance(x,z)/72.0D,vertical=(y-MAIN_CAVE_Y)/18.0D;return horizontal*horizontal+vertical*vertical<=1.08D;}

    /**
     * Heat is skipped for trained anti-magic users while transformed, for creative and spectator
     * players, inside either spring, and while active Mana Skin is at least the required level.
     */
    private static void applyHeat(ServerLevel level,ServerPlayer player){if(antiMagic(player)&&antiForm(player)&&player.getPersistentData().getBoolean(ANTI_TRAINED))return;
        if(player.isCreative()||player.isSpectator()||isInsideHotSpring(player)||isInsideCaveHotSpring(player))return;
        int required=requiredManaSkinLevel(player);
        boolean manaSkinActive=CloverSkillCooldownServerHandler.isManaSkinActive(player);if(manaSkinActive&&CloverSkillCooldownServerHandler.manaSkinLevel(player)>=required)return;
        long now=level.getGameTime();
        // Only one hit is allowed per 20 ticks; the next allowed time is stored before damage is
        // applied.
        if(player.getPersistentData().getLong(HEAT_TICK_KEY)>now)return;
        player.getPersistentData().putLong(HEAT_TICK_KEY,now+20L);
        // Intensity falls linearly from 1 at the center to 0 at 1,750 blocks. In the main cave
        // (level 3 required, intensity about 1), damage is 1 + 5 + 3 = 9, and a 30% physical
        // reduction leaves 6.3. On open field 875 blocks out (level 1), damage is 1 + 2.5 = 3.5.
        double distance=horizontalDistance(player.getX(),player.getZ()),intensity=1.0D-Math.min(1.0D,distance/VOLCANIC_FIELD_RADIUS);
        float damage=(float)(1.0D+intensity*5.0D+(required-1)*1.5D);
        // Reduction is capped at 90%, so at least a tenth of the heat always lands.
        double physicalReduction=Math.min(0.9D,CloverProgressionData.physicalDefenseReduction(player));
        player.hurt(level.damageSources().magic(),damage*(float)(1.0D-physicalReduction));
        if(manaSkinActive&&CloverSkillCooldownServerHandler.manaSkinLevel(player)<required)player.displayClientMessage(Component.literal("The volcanic heat overwhelms your Mana Skin - Level "+required+" required"),true);}

    /**
     * Returns false whenever the region is unavailable; isInsideSelectedRegion itself has no such
     * check.
     */
    private static boolean isInsideStrongMagicRegion(ServerLevel level,Player player){if(!regionAvailable)return false;return isInsideSelectedRegion(level,player.getX(),player.getZ());}

    /**
     * The boundary radius comes from the biome source for this exact point, so the edge follows
     * the biome layout rather than a fixed circle.
     */
    private static boolean isInsideSelectedRegion(ServerLevel level,double x,double z){if(!centerConfigured){BlockPos c=chooseCenter(level.getServer());setCenter(c.getX(),c.getZ());}double radius=CloverYultimBiomeSource.boundaryRadius(x,z,centerX,centerZ);double distance=horizontalDistance(x,z);return distance<=radius;}

    /**
     * Scans a (2 × radius + 1)-square of columns; radius 12 covers 625 columns. Snow layers are
     * removed in the top four blocks of each column, but snow blocks only at the very top. Flag 2
     * sends the change to clients without neighbour updates.
     */
    private static void clearSurfaceSnow(ServerLevel level,BlockPos center,int radius){for(int x=center.getX()-radius;x<=center.getX()+radius;x++)for(int z=center.getZ()-radius;z<=center.getZ()+radius;z++){int top=level.getHeight(Heightmap.Types.WORLD_SURFACE,x,z)-1;for(int y=top;y>=top-3;y--){BlockPos pos=new BlockPos(x,y,z);BlockState state=level.getBlockState(pos);if(state.is(Blocks.SNOW)||(y==top&&state.is(Blocks.SNOW_BLOCK)))level.setBlock(pos,Blocks.AIR.defaultBlockState(),2);}}}

    /**
     * Required level is 3 in a volcanic cave, 2 near a cone, and 1 elsewhere. Near means within
     * 520 blocks of the center or within a vent's radius plus 52. A cave means Y at most 82 and
     * near a cone, and also within 475 of the center or within a vent's radius plus 45.
     * nearHotSpring measures the gap beyond each spring's horizontal radius and beyond 3 blocks of
     * its height, then squares and sums them; a sum of 1,600 or less means within 40 blocks. A
     * point 30 blocks out at Y 233 gives 8² = 64, so it counts as near.
     */
    private static int requiredManaSkinLevel(Player player){if(isInsideVolcanicCave(player))return 3;return isNearAnyVolcano(player.getX(),player.getZ())?2:1;}private static boolean isNearAnyVolcano(double x,double z){if(horizontalDistance(x,z)<=MAIN_RADIUS+80)return true;for(Vent vent:SECONDARY_VENTS)if(horizontalDistance(x,z,centerX+vent.offsetX,centerZ+vent.offsetZ)<=vent.radius+52)return true;return false;}private static boolean isInsideVolcanicCave(Player player){if(player.getY()>BASE_Y+19||!isNearAnyVolcano(player.getX(),player.getZ()))return false;return horizontalDistance(player.getX(),player.getZ())<=MAIN_RADIUS+35||isNearSecondaryCave(player.getX(),player.getZ());}private static boolean isNearSecondaryCave(double x,double z){for(Vent vent:SECONDARY_VENTS)if(horizontalDistance(x,z,centerX+vent.offsetX,centerZ+vent.offsetZ)<=vent.radius+45)return true;return false;}public static boolean nearHotSpring(Vec3 p){if(!centerConfigured)return false;double top=Math.max(0,horizontalDistance(p.x,p.z)-HOT_SPRING_RADIUS),y=Math.max(0,Math.abs(p.y-233.0D)-3),cx=Math.max(0,horizontalDistance(p.x,p.z)-(HOT_SPRING_RADIUS-4.5D)),cy=Math.max(0,Math.abs(p.y-(CAVE_SPRING_FLOOR_Y+2))-3);return top*top+y*y<=1600||cx*cx+cy*cy<=1600;}
    /**
     * The crater spring needs a horizontal distance under 21 and Y from 230 to 236, around its
     * water at 232. The underground spring needs a distance of at most 17.5 and Y from 28 to 34,
     * around its water at 30.
     */
    private static boolean isInsideHotSpring(Player player){return horizontalDistance(player.getX(),player.getZ())<HOT_SPRING_RADIUS-1&&player.getY()>=230.0D&&player.getY()<=236.0D;}private static boolean isInsideCaveHotSpring(Player player){return horizontalDistance(player.getX(),player.getZ())<=HOT_SPRING_RADIUS-4.5D&&player.getY()>=CAVE_SPRING_FLOOR_Y-1&&player.getY()<=CAVE_SPRING_FLOOR_Y+5;}

    /**
     * For each column inside the boundary, blend = smoothstep((boundary - d) / 420) goes from 0 at
     * the edge to 1 at 420 blocks in. The target top is lerped from the old surface toward the
     * natural profile: with an old top of 70, a profile of 100 and 210 blocks in, blend is 0.5,
     * giving 85. Above 0.94 the column is rebuilt from Y 48; below that only the gap above the old
     * surface is filled. Surface rock starts at 0.06, and underground and surface decoration at
     * 0.32. Caves are carved in every column inside the boundary. WORLD_SURFACE gives the first
     * free block, hence the -1.
     */
    public static void generateChunk(WorldGenLevel level,ChunkPos pos){if(!regionAvailable)return;if(!centerConfigured){BlockPos c=chooseCenter(level.getServer());setCenter(c.getX(),c.getZ());}BlockPos.MutableBlockPos mutable=new BlockPos.MutableBlockPos();for(int x=pos.getMinBlockX();x<=pos.getMaxBlockX();x++)for(int z=pos.getMinBlockZ();z<=pos.getMaxBlockZ();z++){double d=horizontalDistance(x+0.5D,z+0.5D),boundary=CloverYultimBiomeSource.boundaryRadius(x+0.5D,z+0.5D,centerX,centerZ);if(d>boundary)continue;int oldTop=level.getHeight(Heightmap.Types.WORLD_SURFACE,x,z),originalTop=Math.max(level.getMinBuildHeight(),oldTop-1);double blend=smoothstep((boundary-d)/TERRAIN_BLEND_WIDTH);int fieldTop=fieldSurfaceHeight(x,z,d,boundary),volcanoTop=volcanicHeight(x,z),naturalProfile=Math.max(fieldTop+leaningSpikeRise(x,z),volcanoTop),desiredTop=(int)Math.round(originalTop+(naturalProfile-originalTop)*blend);boolean rockTop=volcanoTop>fieldTop+8;if(oldTop>desiredTop)clearTerrainAbove(level,x,z,desiredTop,oldTop,mutable);int fillTop=Math.min(level.getMaxBuildHeight()-1,desiredTop);if(blend>0.94)fillTerrain(level,x,z,FIELD_FLOOR_Y,fillTop,rockTop,mutable);else if(fillTop>originalTop)fillTerrain(level,x,z,originalTop+1,fillTop,rockTop,mutable);if(blend>0.06)convertSurfaceToVolcanicRock(level,x,z,fillTop,blend,mutable);if(blend>0.32)volcanizeUnderground(level,x,z,fillTop,mutable);if(blend>0.32)decorateSurface(level,x,z,fillTop,d,volcanoTop,blend,mutable);carveVolcanicCaves(level,x,z,fillTop,mutable);}}

    /**
     * fillTerrain overwrites every block in range, using the cone rock mix when the column is
     * volcano rock and the field mix otherwise. clearTerrainAbove clears up to two blocks past the
     * old surface height. Surface conversion replaces round(blend × 6) layers, at least one, and
     * skips air. Underground work spans Y -48 to 96 at most: water becomes basalt, and only the
     * listed natural stone, dirt and sand blocks become cave rock. The cave rock roll of 0 to 99
     * gives 22% blackstone, 9% obsidian, 6% magma and 63% basalt.
     */
    private static void fillTerrain(WorldGenLevel level,int x,int z,int minY,int surface,boolean volcanicBase,BlockPos.MutableBlockPos mutable){int bottom=Math.max(level.getMinBuildHeight(),minY),top=Math.min(level.getMaxBuildHeight()-1,surface);for(int y=bottom;y<=top;y++){mutable.set(x,y,z);level.setBlock(mutable,volcanicBase?rockState(x,y,z,top):fieldRockState(x,y,z),2);}}private static void clearTerrainAbove(WorldGenLevel level,int x,int z,int desiredTop,int oldTop,BlockPos.MutableBlockPos mutable){int top=Math.min(level.getMaxBuildHeight()-1,oldTop+2);for(int y=desiredTop+1;y<=top;y++){mutable.set(x,y,z);if(!level.getBlockState(mutable).isAir())level.setBlock(mutable,Blocks.AIR.defaultBlockState(),2);}}private static void convertSurfaceToVolcanicRock(WorldGenLevel level,int x,int z,int surface,double blend,BlockPos.MutableBlockPos mutable){int layers=Math.max(1,(int)Math.round(blend*6.0D));for(int depth=0;depth<layers;depth++){int y=surface-depth;if(y<level.getMinBuildHeight())break;mutable.set(x,y,z);if(!level.getBlockState(mutable).isAir())level.setBlock(mutable,fieldRockState(x,y,z),2);}}private static void volcanizeUnderground(WorldGenLevel level,int x,int z,int surface,BlockPos.MutableBlockPos mutable){int bottom=Math.max(level.getMinBuildHeight()+1,-48),top=Math.min(surface,96);for(int y=bottom;y<=top;y++){mutable.set(x,y,z);BlockState state=level.getBlockState(mutable);if(state.is(Blocks.WATER))level.setBlock(mutable,Blocks.BASALT.defaultBlockState(),2);else if(isReplaceableUndergroundRock(state))level.setBlock(mutable,caveRockState(x,y,z),2);}}private static boolean isReplaceableUndergroundRock(BlockState state){return state.is(Blocks.STONE)||state.is(Blocks.DEEPSLATE)||state.is(Blocks.COBBLED_DEEPSLATE)||state.is(Blocks.GRANITE)||state.is(Blocks.DIORITE)||state.is(Blocks.ANDESITE)||state.is(Blocks.TUFF)||state.is(Blocks.CALCITE)||state.is(Blocks.DRIPSTONE_BLOCK)||state.is(Blocks.DIRT)||state.is(Blocks.COARSE_DIRT)||state.is(Blocks.ROOTED_DIRT)||state.is(Blocks.GRAVEL)||state.is(Blocks.SAND)||state.is(Blocks.RED_SAND)||state.is(Blocks.CLAY);}private static BlockState caveRockState(int x,int y,int z){long n=Math.floorMod(hash3D(x,y,z),100L);if(n<22)return Blocks.BLACKSTONE.defaultBlockState();if(n<31)return Blocks.OBSIDIAN.defaultBlockState();if(n<37)return Blocks.MAGMA_BLOCK.defaultBlockState();return Blocks.BASALT.defaultBlockState();}

    /**
     * Every shape is recomputed per column from the fixed center and constants, so chunks carve
     * matching tunnels independently. Each vent gets its chamber, a tunnel to its parent chamber,
     * and two or three entrances depending on whether its index is odd. An entrance is turned by
     * 0.61 radians, up to seven times, while it lands in a lava-fall channel. Its mouth sits at
     * 0.88 of the cone radius, 5 blocks below the slope, and a tunnel runs from it to the chamber
     * wall. The main chamber gets six wider entrances 300, 315 or 330 blocks out.
     */
    private static void carveVolcanicCaves(WorldGenLevel level,int x,int z,int surface,BlockPos.MutableBlockPos mutable){carveEllipsoidColumn(level,x,z,centerX,centerZ,MAIN_CAVE_Y,MAIN_CAVE_RADIUS,18,mutable);for(int i=0;i<SECONDARY_VENTS.length;i++){Vent vent=SECONDARY_VENTS[i];int ventX=centerX+vent.offsetX,ventZ=centerZ+vent.offsetZ,caveRadius=Math.max(22,vent.radius-62),caveY=43+Math.floorMod(vent.offsetX+vent.offsetZ,14);carveEllipsoidColumn(level,x,z,ventX,ventZ,caveY,caveRadius,10,mutable);int parent=CAVE_CONNECTION_PARENTS[i];int parentX=parent<0?centerX:centerX+SECONDARY_VENTS[parent].offsetX,parentZ=parent<0?centerZ:centerZ+SECONDARY_VENTS[parent].offsetZ,parentY=parent<0?MAIN_CAVE_Y:43+Math.floorMod(SECONDARY_VENTS[parent].offsetX+SECONDARY_VENTS[parent].offsetZ,14),parentRadius=parent<0?MAIN_CAVE_RADIUS:Math.max(22,SECONDARY_VENTS[parent].radius-62);carveChamberConnection(level,x,z,parentX,parentZ,parentY,parentRadius,ventX,ventZ,caveY,caveRadius,mutable);int entrances=2+(i%2);for(int e=0;e<entrances;e++){double angle=i*2.31+0.70+e*Math.PI*2.0/entrances;int mouthX=ventX,mouthZ=ventZ;for(int attempt=0;attempt<7;attempt++){mouthX=ventX+(int)Math.round(Math.cos(angle)*vent.radius*.88D);mouthZ=ventZ+(int)Math.round(Math.sin(angle)*vent.radius*.88D);if(!isLavaFallChannel(mouthX,mouthZ,ventX,ventZ,horizontalDistance(mouthX,mouthZ,ventX,ventZ)))break;angle+=0.61D;}int mouthY=volcanicHeight(mouthX,mouthZ)-5;int ventMouthX=ventX+(int)Math.round(Math.cos(angle)*Math.max(4,caveRadius-3)),ventMouthZ=ventZ+(int)Math.round(Math.sin(angle)*Math.max(4,caveRadius-3));carveHillsideMouth(level,x,z,surface,mouthX,mouthZ,6,mutable);carveTunnelColumn(level,x,z,mouthX,mouthZ,mouthY,ventMouthX,ventMouthZ,caveY,5,mutable);}}for(int e=0;e<6;e++){double angle=0.35+e*Math.PI*2.0/6.0;int dist=300+e%3*15;int mouthX=centerX+(int)Math.round(Math.cos(angle)*dist),mouthZ=centerZ+(int)Math.round(Math.sin(angle)*dist),attempt=0;while(attempt<7&&isLavaFallChannel(mouthX,mouthZ,centerX,centerZ,horizontalDistance(mouthX,mouthZ,centerX,centerZ))){angle+=0.41D;mouthX=centerX+(int)Math.round(Math.cos(angle)*dist);mouthZ=centerZ+(int)Math.round(Math.sin(angle)*dist);attempt++;}int mouthY=volcanicHeight(mouthX,mouthZ)-5;int centerMouthX=centerX+(int)Math.round(Math.cos(angle)*(MAIN_CAVE_RADIUS-3)),centerMouthZ=centerZ+(int)Math.round(Math.sin(angle)*(MAIN_CAVE_RADIUS-3));carveHillsideMouth(level,x,z,surface,mouthX,mouthZ,8,mutable);carveTunnelColumn(level,x,z,mouthX,mouthZ,mouthY,centerMouthX,centerMouthZ,MAIN_CAVE_Y,6,mutable);} 
        // Lava decoration runs after all carving so it sees the final air, and the underground
        // spring is placed last so nothing overwrites it. Chamber connections start and end 3
        // blocks inside each chamber wall (at least 4 from its center) and are skipped when the
        // two centers coincide. Cave lava covers the inner part of each chamber (normalized
        // distance below 0.82), leaves the main cave's spring area open, pools on the floor where
        // the noise exceeds 0.70, and hangs 2 to 6 blocks from the ceiling where it exceeds 0.91
        // in chambers taller than 8.
        decorateCaveLava(level,x,z,centerX,centerZ,MAIN_CAVE_Y,MAIN_CAVE_RADIUS,18,true,mutable);for(Vent vent:SECONDARY_VENTS){int ventX=centerX+vent.offsetX,ventZ=centerZ+vent.offsetZ,caveY=43+Math.floorMod(vent.offsetX+vent.offsetZ,14);decorateCaveLava(level,x,z,ventX,ventZ,caveY,Math.max(22,vent.radius-62),10,false,mutable);}placeCaveHotSpring(level,x,z,mutable);}private static void carveChamberConnection(WorldGenLevel level,int x,int z,int ax,int az,int ay,int ar,int bx,int bz,int by,int br,BlockPos.MutableBlockPos mutable){double dx=bx-ax,dz=bz-az,length=Math.sqrt(dx*dx+dz*dz);if(length<1)return;int startX=ax+(int)Math.round(dx/length*Math.max(4,ar-3)),startZ=az+(int)Math.round(dz/length*Math.max(4,ar-3)),endX=bx-(int)Math.round(dx/length*Math.max(4,br-3)),endZ=bz-(int)Math.round(dz/length*Math.max(4,br-3));carveTunnelColumn(level,x,z,startX,startZ,ay,endX,endZ,by,5,mutable);}private static void decorateCaveLava(WorldGenLevel level,int x,int z,int originX,int originZ,int floorY,int horizontalRadius,int verticalRadius,boolean spaceForCaveSpring,BlockPos.MutableBlockPos mutable){double dx=x-originX,dz=z-originZ,distance=(dx*dx+dz*dz)/(horizontalRadius*horizontalRadius);if(distance>=.82D||(spaceForCaveSpring&&horizontalDistance(x,z)<HOT_SPRING_RADIUS))return;int half=Math.max(3,(int)Math.round(verticalRadius*Math.sqrt(1.0D-distance))),bottom=floorY-half,height=floorY+half;double pool=organicPatchNoise(x,z,0x434156454C415641L);if(pool>0.70D){mutable.set(x,bottom,z);if(level.getBlockState(mutable).isAir())level.setBlock(mutable,Blocks.LAVA.defaultBlockState(),2);}if(pool>0.91D&&height-bottom>8){int depth=2+(int)Math.floorMod(hash3D(x,height,z),5L);for(int y=height-1;y>=Math.max(bottom+2,height-depth);y--){mutable.set(x,y,z);if(level.getBlockState(mutable).isAir())level.setBlock(mutable,Blocks.LAVA.defaultBlockState(),2);}}}

    /**
     * Half-height shrinks with sqrt(1 - normalized distance) and is never under 3. In the main
     * cave 36 blocks out, the normalized value is 0.25 and round(18 × 0.866) = 16, clearing Y 32
     * to 64.
     */
    private static void carveEllipsoidColumn(WorldGenLevel level,int x,int z,int originX,int originZ,int centerY,int horizontalRadius,int verticalRadius,BlockPos.MutableBlockPos mutable){double dx=x-originX,dz=z-originZ,horizontal=(dx*dx+dz*dz)/(horizontalRadius*horizontalRadius);if(horizontal>=1.0D)return;int half=Math.max(3,(int)Math.round(verticalRadius*Math.sqrt(1.0D-horizontal)));clearCaveRange(level,x,z,centerY-half,centerY+half,mutable);}

    /**
     * The column is projected onto the segment from A to B; outside 0 ≤ t ≤ 1 nothing is carved,
     * so the ends rely on the chambers and mouths. The centreline bows sideways by a sine envelope
     * that is zero at both ends, with a hashed amplitude of 22 to 46 plus a ±9 wobble and a hashed
     * side. Radius varies from 0.66 to 1.17 times the base in 97 steps along t, and Y is
     * interpolated linearly between the endpoint heights.
     */
    private static void carveTunnelColumn(WorldGenLevel level,int x,int z,int ax,int az,int ay,int bx,int bz,int by,int radius,BlockPos.MutableBlockPos mutable){double tx=bx-ax,tz=bz-az,lengthSquared=tx*tx+tz*tz;if(lengthSquared<1.0D)return;double t=((x-ax)*tx+(z-az)*tz)/lengthSquared;if(t<0.0D||t>1.0D)return;double length=Math.sqrt(lengthSquared),side=Math.floorMod(hash2D(ax,bz),2L)==0?1.0D:-1.0D,envelope=Math.sin(t*Math.PI),curve=envelope*(22.0D+Math.floorMod(hash2D(bx,az),25L)+Math.sin(t*Math.PI*3.0D+Math.floorMod(hash2D(az,bx),30L))*9.0D)*side,cx=ax+tx*t-tz/length*curve,cz=az+tz*t+tx/length*curve,nx=x-cx,nz=z-cz,distance=Math.sqrt(nx*nx+nz*nz);int localY=(int)Math.round(ay+(by-ay)*t);double variation=0.66D+Math.floorMod(hash2D((long)Math.floor(t*97.0D)+ax,az),52L)/100.0D;int localRadius=Math.max(3,(int)Math.round(radius*variation));if(distance>=localRadius)return;int half=Math.max(3,(int)Math.round(localRadius*Math.sqrt(1.0D-distance*distance/((double)localRadius*localRadius))));clearCaveRange(level,x,z,localY-half,localY+half,mutable);}    
    /**
     * Opens a bowl 3 blocks deep at its rim and 7 at its center, cleared up to one block above the
     * surface.
     */
    private static void carveHillsideMouth(WorldGenLevel level,int x,int z,int surface,int mouthX,int mouthZ,double radius,BlockPos.MutableBlockPos mutable){double distance=horizontalDistance(x,z,mouthX,mouthZ);if(distance>=radius)return;int depth=3+(int)Math.round((1.0D-distance/radius)*4.0D);clearOpenCaveRange(level,x,z,surface-depth,surface+1,mutable);}

    /**
     * Carving stays two blocks inside the build limits. Closed ranges line both floor and ceiling
     * with cave rock; the open variant lines only the floor so the mouth stays open to the sky.
     */
    private static void clearCaveRange(WorldGenLevel level,int x,int z,int minY,int maxY,BlockPos.MutableBlockPos mutable){int bottom=Math.max(level.getMinBuildHeight()+2,minY),top=Math.min(level.getMaxBuildHeight()-2,maxY);for(int y=bottom;y<=top;y++){mutable.set(x,y,z);level.setBlock(mutable,Blocks.AIR.defaultBlockState(),2);}setCaveLining(level,x,bottom-1,z,mutable);setCaveLining(level,x,top+1,z,mutable);}private static void clearOpenCaveRange(WorldGenLevel level,int x,int z,int minY,int maxY,BlockPos.MutableBlockPos mutable){int bottom=Math.max(level.getMinBuildHeight()+2,minY),top=Math.min(level.getMaxBuildHeight()-2,maxY);for(int y=bottom;y<=top;y++){mutable.set(x,y,z);level.setBlock(mutable,Blocks.AIR.defaultBlockState(),2);}setCaveLining(level,x,bottom-1,z,mutable);}

    /**
     * Skips lining at or beyond either build limit.
     */
    private static void setCaveLining(WorldGenLevel level,int x,int y,int z,BlockPos.MutableBlockPos mutable){if(y<=level.getMinBuildHeight()||y>=level.getMaxBuildHeight())return;mutable.set(x,y,z);level.setBlock(mutable,caveRockState(x,y,z),2);} 
    /**
     * Inside a radius of 21, the ring from 16 to 21 blocks gets two blackstone blocks at Y 29 and
     * 30. The inner disc of radius 16 or less gets a basalt floor at 29 and water at 30.
     */
    private static void placeCaveHotSpring(WorldGenLevel level,int x,int z,BlockPos.MutableBlockPos mutable){double distance=horizontalDistance(x,z);if(distance>=HOT_SPRING_RADIUS-1)return;if(distance>HOT_SPRING_RADIUS-6){for(int y=CAVE_SPRING_FLOOR_Y;y<=CAVE_SPRING_FLOOR_Y+1;y++){mutable.set(x,y,z);level.setBlock(mutable,Blocks.BLACKSTONE.defaultBlockState(),2);}return;}mutable.set(x,CAVE_SPRING_FLOOR_Y,z);level.setBlock(mutable,Blocks.BASALT.defaultBlockState(),2);mutable.set(x,CAVE_SPRING_FLOOR_Y+1,z);level.setBlock(mutable,Blocks.WATER.defaultBlockState(),2);}

    /**
     * The surface starts at BASE_Y + 8 = 71 and adds rolling noise (±18), finer ridges (±3.5), a
     * diagonal sweep (±2.9) and an edge rise that is 10 at the center and 0 at the boundary.
     */
    private static int fieldSurfaceHeight(int x,int z,double distance,double boundary){double edge=Math.max(0.0D,1.0D-distance/boundary),rolling=terrainNoise(x,z),ridges=terrainNoise(3*x+17,3*z-29)*0.35D,sweep=Math.sin((x+z)*0.009D+terrainNoise(x/3,z/3))*0.18D;return BASE_Y+8+(int)Math.round(rolling*18.0D+ridges*10.0D+sweep*16.0D+edge*10.0D);}

    /**
     * Takes the highest of every cone, buttress and outer ridge covering the column, never below
     * BASE_Y.
     */
    private static int volcanicHeight(int x,int z){int h=BASE_Y;double main=horizontalDistance(x+0.5D,z+0.5D);if(main<=MAIN_RADIUS)h=Math.max(h,mainVolcanoHeight(x,z,main));for(Vent vent:SECONDARY_VENTS){double d=horizontalDistance(x+0.5D,z+0.5D,centerX+vent.offsetX,centerZ+vent.offsetZ);if(d<=vent.radius)h=Math.max(h,ventHeight(vent,x,z,d));}h=Math.max(h,basaltButtressHeight(x,z));h=Math.max(h,outerMountainHeight(x,z));return h;}

    /**
     * The crater floor is 231 ± 3, and the rim rises 32 more blocks between radius 48 and 82. On
     * the flank, t = (440 - d) / 358 and height is 63 + t^0.72 × 198 plus noise; at d = 261, t =
     * 0.5 and 0.5^0.72 ≈ 0.607, giving about Y 183.
     */
    private static int mainVolcanoHeight(int x,int z,double d){if(d<MAIN_CRATER_RADIUS)return BASE_Y+168+(int)Math.round(terrainNoise(x*2,z*2)*3.0D);if(d<MAIN_RIM_RADIUS){double t=(d-MAIN_CRATER_RADIUS)/(MAIN_RIM_RADIUS-MAIN_CRATER_RADIUS);        return BASE_Y+168+(int)Math.round(t*32.0D+terrainNoise(x,z)*4.0D);} double t=Math.max(0,(MAIN_RADIUS-d)/(MAIN_RADIUS-MAIN_RIM_RADIUS));return BASE_Y+Math.max(0,(int)Math.round(Math.pow(t,0.72D)*(MAIN_HEIGHT-2)+terrainNoise(x,z)*(3.0D+t*8.0D)));}
    /**
     * Same three-part profile per vent: a crater at height - 22, a 22-block rim rising 22, and a
     * t^0.7 flank. For the first vent, the crater floor is 63 + 88 - 22 = 129 and the rim top is
     * 151 at 52 blocks out.
     */
    private static int ventHeight(Vent v,int x,int z,double d){if(d<v.craterRadius)return BASE_Y+v.height-22+(int)Math.round(terrainNoise(x,z)*3.0D);        double rim=v.craterRadius+22.0D;if(d<rim){double t=(d-v.craterRadius)/(rim-v.craterRadius);return BASE_Y+(int)Math.round(v.height-22.0D+t*22.0D+terrainNoise(x,z)*3.0D);} double t=Math.max(0,(v.radius-d)/(v.radius-rim));return BASE_Y+Math.max(0,(int)Math.round(Math.pow(t,0.7D)*(v.height-2)+terrainNoise(x,z)*4.0D));}

    /**
     * Uses a 720-block grid anchored at the center and checks the 3×3 neighbouring cells, so
     * ridges crossing cell edges are still found. About 18% of cells hold a ridge placed within
     * ±240 of the cell corner, kept 360 blocks clear of every cone. A ridge is 100 to 249 blocks
     * long, 38 to 102 wide and 22 to 56 high, with a sine bend, fading toward its ends and sides.
     */
    private static int outerMountainHeight(int x,int z){int cell=720,cx=Math.floorDiv(x-centerX,cell),cz=Math.floorDiv(z-centerZ,cell),max=BASE_Y;for(int ox=-1;ox<=1;ox++)for(int oz=-1;oz<=1;oz++){long h=hash2D(cx+ox,cz+oz)^0x4D4F554E5441494EL;if(Math.floorMod(h,100L)>=18)continue;double mx=centerX+(cx+ox)*cell+Math.floorMod(h>>>8,480L)-240,mz=centerZ+(cz+oz)*cell+Math.floorMod(h>>>20,480L)-240;if(!isClearOfVolcanoes(mx,mz,360))continue;double rot=Math.floorMod(h>>>32,360L)*Math.PI/180.0D,dx=x-mx,dz=z-mz,a=dx*Math.cos(rot)+dz*Math.sin(rot);double len=100.0D+Math.floorMod(h>>>40,150L);if(Math.abs(a)>=len)continue;double b=-dx*Math.sin(rot)+dz*Math.cos(rot),width=38.0D+Math.floorMod(h>>>49,65L),ridge=Math.sin(a*0.025D)*16.0D;double side=1.0D-Math.abs(b-ridge)/width;if(side<=0)continue;double lengthFade=1.0D-Math.abs(a)/len,height=22.0D+Math.floorMod(h>>>56,35L);max=Math.max(max,BASE_Y+(int)Math.round(Math.pow(lengthFade*side,0.66D)*height*(0.82D+terrainNoise(x,z)*0.18D)));}return max;}

    /**
     * 800-block cells, 28% populated, with anchors within ±260. Each buttress runs 260 to 500
     * blocks from its anchor in a hashed direction, climbing as (along / length)^0.55 to a peak of
     * 105 to 220 blocks. It is 80 to 230 wide and fades over its last 24 blocks. It is rejected
     * unless its length plus 70 stays clear of every cone.
     */
    private static int basaltButtressHeight(int x,int z){int cell=800,cx=Math.floorDiv(x-centerX,cell),cz=Math.floorDiv(z-centerZ,cell),max=BASE_Y;for(int ox=-1;ox<=1;ox++)for(int oz=-1;oz<=1;oz++){long h=hash2D(cx+ox,cz+oz)^0x4255545452455353L;if(Math.floorMod(h,100L)>=28)continue;double sx=centerX+(cx+ox)*cell+Math.floorMod(h>>>8,520L)-260,sz=centerZ+(cz+oz)*cell+Math.floorMod(h>>>20,520L)-260;double rot=Math.floorMod(h>>>32,360L)*Math.PI/180.0D,dx=x-sx,dz=z-sz;double ridge=dx*Math.cos(rot)+dz*Math.sin(rot),len=260.0D+Math.floorMod(h>>>40,241L);if(!isClearOfVolcanoes(sx,sz,len+70.0D)||ridge<0||ridge>len)continue;double across=-dx*Math.sin(rot)+dz*Math.cos(rot);double bend=Math.sin(ridge/len*Math.PI)*(9.0D+Math.floorMod(h>>>48,19L)),width=80.0D+Math.floorMod(h>>>54,151L);double side=1.0D-Math.abs(across-bend)/width;if(side<=0)continue;double climb=Math.pow(ridge/len,0.55D),tipFade=Math.min(1.0D,(len-ridge)/24.0D);int height=105+(int)Math.floorMod(h>>>57,116L);max=Math.max(max,BASE_Y+(int)Math.round(height*climb*side*tipFade));}return max;}

    /**
     * Returns a rise added on top of the field surface, not an absolute height. 300-block cells,
     * 37% populated, hold one spike or a cluster of 2 to 4, each derived from mix64 of the cell
     * hash. Extra spikes sit 18 to 97 blocks from the first. A spike is 42 to 150 long, 5 to 17
     * wide at its base and narrowing to 22% of that at the tip, rising toward the tip to 35 to 130
     * blocks.
     */
    private static int leaningSpikeRise(int x,int z){int cell=300,cx=Math.floorDiv(x-centerX,cell),cz=Math.floorDiv(z-centerZ,cell),max=0;for(int ox=-1;ox<=1;ox++)for(int oz=-1;oz<=1;oz++){long h=hash2D(cx+ox,cz+oz)^0x4C45414E5350494BL;if(Math.floorMod(h,100L)>=37)continue;int cluster=Math.floorMod(h>>>32,100L)<48?1:2+(int)Math.floorMod(h>>>40,3L);for(int s=0;s<cluster;s++){long r=mix64(h+s*0x9E3779B97F4A7C15L);double lateral=s==0?0.0D:18.0D+Math.floorMod(r>>>10,80L),ca=Math.floorMod(r>>>22,360L)*Math.PI/180.0D;double sx=centerX+(cx+ox)*cell+Math.floorMod(h>>>8,200L)-100+Math.cos(ca)*lateral,sz=centerZ+(cz+oz)*cell+Math.floorMod(h>>>20,200L)-100+Math.sin(ca)*lateral;double dir=Math.floorMod(r>>>32,360L)*Math.PI/180.0D,len=42.0D+Math.floorMod(r>>>41,109L);if(!isClearOfVolcanoes(sx,sz,len+32.0D))continue;double dx=x-sx,dz=z-sz,a=dx*Math.cos(dir)+dz*Math.sin(dir);if(a<0||a>len)continue;double b=-dx*Math.sin(dir)+dz*Math.cos(dir),width=(5.0D+Math.floorMod(r>>>50,13L))*(1.0D-a/len*0.78D);if(Math.abs(b)>width)continue;double side=1.0D-Math.abs(b)/width,height=35+(int)Math.floorMod(r>>>57,96L);max=Math.max(max,(int)Math.round(height*Math.pow(a/len,0.82D)*side));}}return max;}

    /**
     * True only when the point is farther than radius beyond the edge of every cone, main and
     * secondary.
     */
    private static boolean isClearOfVolcanoes(double x,double z,double radius){if(horizontalDistance(x,z,centerX,centerZ)<MAIN_RADIUS+radius)return false;for(Vent vent:SECONDARY_VENTS)if(horizontalDistance(x,z,centerX+vent.offsetX,centerZ+vent.offsetZ)<vent.radius+radius)return false;return true;}

    /**
     * Any column under a cone is flagged, which keeps field lava, spines and magma patches off the
     * cones.
     */
    private static void decorateSurface(WorldGenLevel level,int x,int z,int surface,double d,int volcanoTop,double blend,BlockPos.MutableBlockPos mutable){boolean main=horizontalDistance(x,z,centerX,centerZ)<=MAIN_RADIUS;boolean volcano=main;if(main)decorateMainVolcano(level,x,z,surface,mutable);for(Vent vent:SECONDARY_VENTS){double dist=horizontalDistance(x,z,centerX+vent.offsetX,centerZ+vent.offsetZ);if(dist<=vent.radius){volcano=true;decorateVent(level,x,z,surface,vent,dist,mutable);}}
        // Pools take precedence over rivers, and both need solid ground and a low volcanic height
        // (at most Y 91 for pools, 101 for rivers). Spines need blend above 0.65. Magma patches
        // avoid pool and river columns. Fire has no volcano check, so it can also appear on cones.
        double pool=organicLavaPool(x,z),river=lavaRiverWidth(x,z);if(pool>0.0D&&!volcano&&volcanoTop<=BASE_Y+28&&hasGroundBelow(level,x,surface,z,mutable))placeLavaPool(level,x,z,surface,pool,mutable);else if(!volcano&&river>0.0D&&volcanoTop<=BASE_Y+38&&hasGroundBelow(level,x,surface,z,mutable))placeLava(level,x,surface,z,mutable);int spike=basaltSpineHeight(x,z);if(spike>0&&!volcano&&blend>0.65D)placeBasaltOutcrop(level,x,z,surface,spike,mutable);double patch=organicPatchNoise(x,z,0x4D41474D4150L);if(patch>0.52&&!volcano&&pool==0&&river==0&&hasGroundBelow(level,x,surface,z,mutable)){mutable.set(x,surface,z);level.setBlock(mutable,Blocks.MAGMA_BLOCK.defaultBlockState(),2);}if(patch>0.82&&organicPatchNoise(x+97,z-41,0x46495245L)>0.68)placeFire(level,x,surface+1,z,mutable);}

    /**
     * Inside the crater the base is filled up to Y 231 and everything above is cleared. Within 28
     * blocks of the center the spring replaces the lava. Outside the crater, lava-fall channels
     * drop from the surface down to surface - 0.24 × d, but never below Y 71; at d = 200 that is
     * 48 blocks.
     */
    private static void decorateMainVolcano(WorldGenLevel level,int x,int z,int surface,BlockPos.MutableBlockPos mutable){double dist=horizontalDistance(x,z,centerX,centerZ);int lavaY=BASE_Y+168;if(dist<MAIN_CRATER_RADIUS){ensureCraterBase(level,x,z,surface,lavaY,mutable);clearCraterCover(level,x,z,lavaY,surface,mutable);if(horizontalDistance(x,z,centerX,centerZ)<HOT_SPRING_RADIUS+6)placeHotSpring(level,x,z,lavaY,mutable);else{placeLava(level,x,lavaY,z,mutable);if(organicPatchNoise(x,z,0x435241544552L)>0.86)placeFire(level,x,lavaY+1,z,mutable);}}if(dist>MAIN_CRATER_RADIUS&&isLavaFallChannel(x,z,centerX,centerZ,dist)&&hasGroundBelow(level,x,surface,z,mutable)){int fallTop=Math.max(BASE_Y+8,surface-(int)(dist*0.24D));placeLavaFall(level,x,z,surface,fallTop,mutable);}}

    /**
     * Vent craters get a lava surface at BASE_Y + height - 22. Their falls drop 0.28 × d blocks,
     * also never below Y 71.
     */
    private static void decorateVent(WorldGenLevel level,int x,int z,int surface,Vent vent,double dist,BlockPos.MutableBlockPos mutable){if(dist<vent.craterRadius){int lava=BASE_Y+vent.height-22;ensureCraterBase(level,x,z,surface,lava,mutable);clearCraterCover(level,x,z,lava,surface,mutable);placeLava(level,x,lava,z,mutable);return;}if(isLavaFallChannel(x,z,centerX+vent.offsetX,centerZ+vent.offsetZ,dist)&&hasGroundBelow(level,x,surface,z,mutable)){int fallTop=Math.max(BASE_Y+8,surface-(int)(dist*0.28D));placeLavaFall(level,x,z,surface,fallTop,mutable);}}
    /**
     * Removes everything above the lava level up to one block over the surface, leaving the crater
     * open.
     */
    private static void clearCraterCover(WorldGenLevel level,int x,int z,int lavaY,int surface,BlockPos.MutableBlockPos mutable){int top=Math.min(level.getMaxBuildHeight()-1,surface+1);for(int y=lavaY+1;y<=top;y++){mutable.set(x,y,z);if(!level.getBlockState(mutable).isAir())level.setBlock(mutable,Blocks.AIR.defaultBlockState(),2);}}
    /**
     * Only acts when the column's surface lies below the lava level; it fills the gap with cave
     * rock so the lava has a floor.
     */
    private static void ensureCraterBase(WorldGenLevel level,int x,int z,int surface,int lavaY,BlockPos.MutableBlockPos mutable){if(surface>=lavaY)return;int start=Math.max(level.getMinBuildHeight(),surface+1);for(int y=start;y<=lavaY;y++){mutable.set(x,y,z);level.setBlock(mutable,caveRockState(x,y,z),2);}}
    /**
     * Reports whether the block directly below is not air; at or below the bottom build limit it
     * reports false.
     */
    private static boolean hasGroundBelow(WorldGenLevel level,int x,int y,int z,BlockPos.MutableBlockPos mutable){if(y<=level.getMinBuildHeight())return false;mutable.set(x,y-1,z);return !level.getBlockState(mutable).isAir();}

    /**
     * Weak intensity (under 0.56) becomes a single magma block. Otherwise 1 + round(intensity × 3)
     * lava blocks go downward; at 0.8 that is 3 blocks.
     */
    private static void placeLavaPool(WorldGenLevel level,int x,int z,int surface,double intensity,BlockPos.MutableBlockPos mutable){if(intensity<0.56D){mutable.set(x,surface,z);level.setBlock(mutable,Blocks.MAGMA_BLOCK.defaultBlockState(),2);return;}for(int depth=0;depth<1+(int)Math.round(intensity*3.0D);depth++){mutable.set(x,surface-depth,z);level.setBlock(mutable,Blocks.LAVA.defaultBlockState(),2);}}
    /**
     * Parameters are top then bottom. Only non-air blocks are turned to lava below the top, so the
     * fall follows existing rock, but the top block always becomes lava.
     */
    private static void placeLavaFall(WorldGenLevel level,int x,int z,int topY,int bottomY,BlockPos.MutableBlockPos mutable){for(int y=bottomY;y<=topY;y++){mutable.set(x,y,z);if(!level.getBlockState(mutable).isAir()||y==topY)level.setBlock(mutable,Blocks.LAVA.defaultBlockState(),2);}}
    /**
     * Builds a column above the surface, with one block in seven (where x + y + z is a multiple of
     * 7) made of blackstone.
     */
    private static void placeBasaltOutcrop(WorldGenLevel level,int x,int z,int surface,int height,BlockPos.MutableBlockPos mutable){for(int y=surface+1;y<=surface+height;y++){mutable.set(x,y,z);level.setBlock(mutable,Math.floorMod(y+x+z,7L)==0?Blocks.BLACKSTONE.defaultBlockState():Blocks.BASALT.defaultBlockState(),2);}}

    /**
     * Within 28 blocks, the ring beyond 22 gets two blackstone blocks; the inner disc gets basalt
     * at the crater floor and water one block above.
     */
    private static void placeHotSpring(WorldGenLevel level,int x,int z,int craterFloor,BlockPos.MutableBlockPos mutable){double d=horizontalDistance(x,z,centerX,centerZ);if(d>HOT_SPRING_RADIUS){for(int y=craterFloor;y<=craterFloor+1;y++){mutable.set(x,y,z);level.setBlock(mutable,Blocks.BLACKSTONE.defaultBlockState(),2);}return;}mutable.set(x,craterFloor,z);level.setBlock(mutable,Blocks.BASALT.defaultBlockState(),2);mutable.set(x,craterFloor+1,z);level.setBlock(mutable,Blocks.WATER.defaultBlockState(),2);}

    /**
     * The roll of 0 to 99 comes from hash bits above the lowest five. In the top four blocks,
     * rolls under 17 become magma.
     */
    private static BlockState rockState(int x,int y,int z,int surface){long h=hash3D(x,y,z),p=Math.floorMod(h>>>5,100L);if(y>=surface-3&&p<17)return Blocks.MAGMA_BLOCK.defaultBlockState();
        // Elsewhere, 3% crying obsidian, 22% blackstone, 13% obsidian and 62% basalt. Near the
        // surface the magma check takes rolls 0 to 16 first, leaving only blackstone from 17 to
        // 24.
        if(p<3)return Blocks.CRYING_OBSIDIAN.defaultBlockState();if(p<25)return Blocks.BLACKSTONE.defaultBlockState();if(p<38)return Blocks.OBSIDIAN.defaultBlockState();return Blocks.BASALT.defaultBlockState();}

    /**
     * Field rock is 24% blackstone, 7% obsidian and 69% basalt, using a different bit shift than
     * rockState.
     */
    private static BlockState fieldRockState(int x,int y,int z){long p=Math.floorMod(hash3D(x,y,z)>>>4,100L);if(p<24)return Blocks.BLACKSTONE.defaultBlockState();if(p<31)return Blocks.OBSIDIAN.defaultBlockState();return Blocks.BASALT.defaultBlockState();}

    /**
     * If the block below lacks a sturdy top face, even air, it becomes netherrack so the fire has
     * support. Fire is only placed into air.
     */
    private static void placeFire(WorldGenLevel level,int x,int y,int z,BlockPos.MutableBlockPos mutable){if(y<=level.getMinBuildHeight()||y>=level.getMaxBuildHeight())return;mutable.set(x,y-1,z);if(!level.getBlockState(mutable).isFaceSturdy(level,mutable,Direction.UP))level.setBlock(mutable,Blocks.NETHERRACK.defaultBlockState(),2);mutable.set(x,y,z);if(level.getBlockState(mutable).isAir())level.setBlock(mutable,Blocks.FIRE.defaultBlockState(),2);}

    /**
     * Skips positions at or beyond either build limit.
     */
    private static void placeLava(WorldGenLevel level,int x,int y,int z,BlockPos.MutableBlockPos mutable){if(y<=level.getMinBuildHeight()||y>=level.getMaxBuildHeight())return;mutable.set(x,y,z);level.setBlock(mutable,Blocks.LAVA.defaultBlockState(),2);}

    /**
     * 260-block cells, 27% populated, each hold a rotated ellipse with semi-axes of 9 to 25 and 5
     * to 14 blocks. A noisy edge lets the boundary reach past 1.0 or fall short of it. Inside, it
     * returns 1 - 0.65e floored at 0.20; at e = 0.5 that is 0.675. The first matching cell in loop
     * order wins, not the strongest, and points outside every pool get 0.
     */
    private static double organicLavaPool(int x,int z){int cell=260,gx=Math.floorDiv(x-centerX,cell),gz=Math.floorDiv(z-centerZ,cell);for(int ox=-1;ox<=1;ox++)for(int oz=-1;oz<=1;oz++){int cx=gx+ox,cz=gz+oz;long h=hash2D(cx,cz)^0x4D41504C415645L;if(Math.floorMod(h,100L)>=27)continue;double px=centerX+cx*cell+Math.floorMod(h>>>8,180L)-90,pz=centerZ+cz*cell+Math.floorMod(h>>>20,180L)-90;double a=Math.floorMod(h>>>32,360L)/180.0D*Math.PI,dx=x-px,dz=z-pz,u=dx*Math.cos(a)+dz*Math.sin(a),v=-dx*Math.sin(a)+dz*Math.cos(a);double radiusU=9.0D+Math.floorMod(h>>>40,17L),radiusV=5.0D+Math.floorMod(h>>>48,10L);double edge=terrainNoise(x*2,z*2)*0.22D+organicPatchNoise(x,z,h)*0.18D;double e=Math.sqrt((u*u)/(radiusU*radiusU)+(v*v)/(radiusV*radiusV));if(e<1.0D+edge)return Math.max(0.20D,1.0D-e*0.65D);}return 0.0D;}

    /**
     * 480-block cells, 22% populated, hold a spine 70 to 150 long with a sine bend of 10 to 30
     * blocks and a noisy width of 1.5 to 4. Height is 12 + fade × (22 to 51), so a spine's middle
     * stands 34 to 63 blocks and tapers toward its ends.
     */
    private static int basaltSpineHeight(int x,int z){int cell=480,gx=Math.floorDiv(x-centerX,cell),gz=Math.floorDiv(z-centerZ,cell);for(int ox=-1;ox<=1;ox++)for(int oz=-1;oz<=1;oz++){int cx=gx+ox,cz=gz+oz;long h=hash2D(cx,cz)^0x5350494B4553L;if(Math.floorMod(h,100L)>=22)continue;double px=centerX+cx*cell+Math.floorMod(h>>>8,320L)-160,pz=centerZ+cz*cell+Math.floorMod(h>>>20,320L)-160;double a=Math.floorMod(h>>>32,360L)/180.0D*Math.PI,dx=x-px,dz=z-pz,u=dx*Math.cos(a)+dz*Math.sin(a),v=-dx*Math.sin(a)+dz*Math.cos(a);double length=70.0D+Math.floorMod(h>>>40,81L);if(Math.abs(u)>length*0.5D)continue;double bend=Math.sin((u/length)*Math.PI*2.0D)*(10.0D+Math.floorMod(h>>>48,21L));double width=1.5D+Math.max(0.0D,terrainNoise(x,z))*2.5D;if(Math.abs(v-bend)<width){double fade=1.0D-Math.abs(u)/(length*0.5D);return 12+(int)Math.round(fade*(22.0D+Math.floorMod(h>>>56,30L)));}}return 0;}

    /**
     * Only between 420 and 1,730 blocks from the center. Six hashed rays, bent with distance and
     * noise, are tested by angle difference times distance; a point closer than the wide width of
     * 5 to 12 takes that width. One extra wavy line gives a narrow crack of 1.4 to 3.8. The result
     * is the widest match, or 0.
     */
    private static double lavaRiverWidth(int x,int z){double dx=x-centerX,dz=z-centerZ,distance=Math.sqrt(dx*dx+dz*dz);if(distance<420.0D||distance>1730.0D)return 0.0D;double angle=Math.atan2(dz,dx),smallWidth=1.4D+Math.max(0.0D,terrainNoise(x*2,z*2))*2.4D,largeWidth=5.0D+Math.max(0.0D,terrainNoise(x/2,z/2))*7.0D,width=0.0D;for(int i=0;i<6;i++){long h=hash2D(i,0x524956455253L);double ray=Math.floorMod(h,360L)*Math.PI/180.0D,curve=Math.sin(distance*0.0034D+Math.floorMod(h>>>12,628L)/100.0D)*0.15D+terrainNoise(x/3,z/3)*0.10D,diff=Math.atan2(Math.sin(angle-ray-curve),Math.cos(angle-ray-curve)),perp=Math.abs(diff)*distance;if(perp<largeWidth)width=Math.max(width,largeWidth);}double crack=Math.abs(dz+dx*0.42D+Math.sin(dx*0.009D)*105.0D+terrainNoise(x/2,z/2)*24.0D);if(crack<smallWidth)width=Math.max(width,smallWidth);return width;}

    /**
     * The sine of a warped angle around the core, shifted with distance, is true where it exceeds
     * about 0.76 ± 0.07. This makes streaks that radiate from the core and slowly twist outward.
     */
    private static boolean isLavaFallChannel(int x,int z,int coreX,int coreZ,double distance){double angle=Math.atan2(z-coreZ,x-coreX),shape=Math.sin(angle*2.7D+Math.sin(angle*5.0D)*1.4D+distance*0.006D);return shape>0.76D+terrainNoise(x,z)*0.07D;}

    /**
     * Weights 0.40, 0.30, 0.15 and 0.15 sum to 1 over terms each in [-1, 1], so the result stays
     * in [-1, 1].
     */
    private static double terrainNoise(int x,int z){double a=Math.sin(x*0.0037D+Math.sin(z*0.0019D)*2.0D),b=Math.cos(z*0.0041D-Math.sin(x*0.0023D)*1.7D),c=Math.sin((x+z)*0.011D+Math.cos((x-z)*0.005D)),smooth=smoothValueNoise(x*0.032D,z*0.032D,0x5445525241494EL);return a*0.40D+b*0.30D+c*0.15D+smooth*0.15D;}

    /**
     * Three octaves weighted 0.56, 0.32 and 0.12, each with its own salt so the layers are
     * uncorrelated; the result stays in [-1, 1].
     */
    private static double organicPatchNoise(int x,int z,long salt){double broad=smoothValueNoise(x*0.025D,z*0.025D,salt),medium=smoothValueNoise(x*0.078D,z*0.078D,salt^0x9E3779B97F4A7C15L),fine=smoothValueNoise(x*0.190D,z*0.190D,salt^0xC2B2AE3D27D4EB4FL);return broad*0.56D+medium*0.32D+fine*0.12D;}

    /**
     * Bilinear interpolation of hashed lattice values, with smoothstep fades so there are no
     * creases at cell edges.
     */
    private static double smoothValueNoise(double x,double z,long salt){long x0=(long)Math.floor(x),z0=(long)Math.floor(z);double tx=smoothstep(x-x0),tz=smoothstep(z-z0);double a=hashedUnit(x0,z0,salt),b=hashedUnit(x0+1,z0,salt),c=hashedUnit(x0,z0+1,salt),d=hashedUnit(x0+1,z0+1,salt);return lerp(lerp(a,b,tx),lerp(c,d,tx),tz);}

    /**
     * Maps the hash onto 0 to 2,000,000, then divides by 1,000,000 and subtracts 1, giving [-1,
     * 1].
     */
    private static double hashedUnit(long x,long z,long salt){return Math.floorMod(hash2D(x^salt,z+salt),2_000_001L)/1_000_000.0D-1.0D;}

    /**
     * Clamps t to [0, 1] before the cubic, so values outside that range saturate at 0 or 1.
     */
    private static double smoothstep(double t){t=Math.max(0.0D,Math.min(1.0D,t));return t*t*(3.0D-2.0D*t);}

    private static double lerp(double a,double b,double t){return a+(b-a)*t;}

    /**
     * A linear combination followed by xor-shift and multiply rounds; long overflow wraps, which
     * is part of the mixing. Equal inputs always give equal output, which keeps generation
     * repeatable.
     */
    private static long hash2D(long x,long z){long value=x*341873128712L+z*132897987541L+0x9E3779B97F4A7C15L;value^=value>>>30;value*=0xBF58476D1CE4E5B9L;value^=value>>>27;value*=0x94D049BB133111EBL;return value^(value>>>31);}

    /**
     * Y is folded into both coordinates with different multipliers before the 2D hash.
     */
    private static long hash3D(long x,long y,long z){return hash2D(x^(y*73428767L),z^(y*912931L));}

    /**
     * Uses the same finalizer rounds as hash2D, without the coordinate combination step.
     */
    private static long mix64(long v){v=(v^(v>>>30))*0xBF58476D1CE4E5B9L;v=(v^(v>>>27))*0x94D049BB133111EBL;return v^(v>>>31);}private static long floorMod(long value,long modulus){return Math.floorMod(value,modulus);}

    /**
     * Runs every 8 ticks for each player in the region, so with several players the crater effects
     * are sent once per player. Ash follows the player within 1,500 blocks. Night clouds appear
     * from day time 13,000 to 23,000. Bubbles sit over the crater water at 233, and over the
     * underground spring when the player is below Y 100 within 38 blocks. Large vent smoke and
     * lava run only every 40 ticks.
     */
    private static void spawnVolcanoAtmosphere(ServerLevel level,Player player){if(level.getGameTime()%8L!=0L)return;double distance=horizontalDistance(player.getX(),player.getZ());if(distance>3200.0D)return;level.sendParticles(ParticleTypes.LARGE_SMOKE,centerX,281.0D,centerZ,18,14.0D,8.0D,14.0D,0.025D);level.sendParticles(ParticleTypes.FLAME,centerX,251.0D,centerZ,12,18.0D,2.0D,18.0D,0.04D);level.sendParticles(ParticleTypes.LAVA,centerX,235.0D,centerZ,6,12.0D,1.0D,12.0D,0.01D);if(distance<1500)level.sendParticles(ParticleTypes.ASH,player.getX(),player.getY()+8.0D,player.getZ(),18,18.0D,10.0D,18.0D,0.012D);long dayTime=level.getDayTime()%24000L;if(dayTime>=13000&&dayTime<=23000)level.sendParticles(ParticleTypes.CLOUD,centerX,237.0D,centerZ,16,7.0D,12.0D,7.0D,0.025D);level.sendParticles(ParticleTypes.BUBBLE,centerX,233.0D,centerZ,78,19.8D,1.5D,19.8D,0.045D);if(player.getY()<100.0D&&horizontalDistance(player.getX(),player.getZ())<38.0D)level.sendParticles(ParticleTypes.BUBBLE,centerX,31.0D,centerZ,52,14.0D,1.2D,14.0D,0.04D);for(Vent vent:SECONDARY_VENTS){level.sendParticles(ParticleTypes.SMOKE,centerX+vent.offsetX,BASE_Y+vent.height+8.0D,centerZ+vent.offsetZ,4,5.0D,3.0D,5.0D,0.015D);if(level.getGameTime()%40L==0L){level.sendParticles(ParticleTypes.LARGE_SMOKE,centerX+vent.offsetX,BASE_Y+vent.height+12.0D,centerZ+vent.offsetZ,8,7.0D,12.0D,7.0D,0.035D);level.sendParticles(ParticleTypes.LAVA,centerX+vent.offsetX,BASE_Y+vent.height+7.0D,centerZ+vent.offsetZ,3,4.0D,6.0D,4.0D,0.020D);}}}

    /**
     * Every 160 ticks for a player within 1,100 blocks, one rock drops at a spot hashed from the
     * time slot and player id. It lands 95 to 394 blocks from the center and starts 26 to 50
     * blocks above the surface. It only spawns if its block and the one below are air, and it is
     * blackstone 25% of the time.
     */
    private static void spawnFallingVolcanicRock(ServerLevel level,ServerPlayer player){if(level.getGameTime()%160L!=0L)return;if(horizontalDistance(player.getX(),player.getZ())>1100.0D)return;long h=hash2D(level.getGameTime()/160L,player.getId());double angle=Math.floorMod(h,360L)*Math.PI/180.0D,distance=95.0D+Math.floorMod(h>>>10,300L);int x=centerX+(int)Math.round(Math.cos(angle)*distance),z=centerZ+(int)Math.round(Math.sin(angle)*distance),surface=level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z),zoneHeight=26+(int)Math.floorMod(h>>>22,25L),spawnY=Math.min(level.getMaxBuildHeight()-3,surface+zoneHeight);BlockPos pos=new BlockPos(x,spawnY,z);if(!level.getBlockState(pos).isAir()||!level.getBlockState(pos.below()).isAir())return;BlockState rock=Math.floorMod(h>>>34,100L)<25?Blocks.BLACKSTONE.defaultBlockState():Blocks.BASALT.defaultBlockState();FallingBlockEntity.fall(level,pos,rock);level.sendParticles(ParticleTypes.LARGE_SMOKE,x+0.5D,spawnY+1.0D,z+0.5D,8,2.0D,2.0D,2.0D,0.025D);}

    /**
     * Tries new geysers every 20 ticks and updates all geysers every 5, removing expired ones from
     * the shared map. Effects are shown only for geysers within 80 blocks. A player within 2 + 1.4
     * × power horizontally, and from 2 below to 46 above the vent, takes lava damage of 2 + power
     * every 10 ticks and is pushed outward by a unit vector (for distances of at least 0.5) and
     * upward. At power 2 the reach is 4.8, damage 4 and lift 0.99.
     */
    private static void triggerGeysers(ServerLevel level,ServerPlayer player){long now=level.getGameTime();if(now%20L==0L)tryStartNearbyGeysers(level,player);if(now%5L!=0L)return;Iterator<ActiveGeyser> iterator=ACTIVE_GEYSERS.values().iterator();while(iterator.hasNext()){ActiveGeyser g=iterator.next();if(g.endsAt<now){iterator.remove();continue;}if(horizontalDistance(player.getX(),player.getZ(),g.x,g.z)>80.0D)continue;level.sendParticles(ParticleTypes.LAVA,g.x+0.5D,g.y+1.0D,g.z+0.5D,10+g.power*7,g.power,4.0D+g.power*4.0D,g.power,0.18D+g.power*0.06D);level.sendParticles(ParticleTypes.LARGE_SMOKE,g.x+0.5D,g.y+3.0D,g.z+0.5D,7+g.power*5,g.power,6.0D+g.power*5.0D,g.power,0.040D);double dx=player.getX()-(g.x+0.5D),dz=player.getZ()-(g.z+0.5D),distance=Math.sqrt(dx*dx+dz*dz);if(distance>2.0D+g.power*1.4D||player.getY()<g.y-2)continue;if(player.getY()>g.y+46)continue;if(now%10L==0L)player.hurt(level.damageSources().lava(),2.0F+g.power);double push=1.0D/Math.max(0.5D,distance);player.push(dx*push*(0.28D+g.power*0.12D),0.55D+g.power*0.22D,dz*push*(0.28D+g.power*0.12D));}}

    /**
     * Samples five hashed columns within ±48 blocks of the player, so sampling changes each
     * second. Only a lava or magma surface qualifies. It is volcanic when the nearest cone center
     * is under 440 blocks away; starting chances are 45% or 18% for lava and 18% or 7% for magma.
     * Volcanic geysers have power 2 or 3, others 1, and last 60 to 240 ticks. putIfAbsent keeps a
     * running geyser from being restarted.
     */
    private static void tryStartNearbyGeysers(ServerLevel level,ServerPlayer player){long now=level.getGameTime();for(int attempt=0;attempt<5;attempt++){long h=hash2D((long)Math.floor(player.getX())+now/20L+attempt*31L,(long)Math.floor(player.getZ())-now/20L-attempt*47L);int x=(int)Math.floor(player.getX())+(int)Math.floorMod(h>>>8,97L)-48,z=(int)Math.floor(player.getZ())+(int)Math.floorMod(h>>>20,97L)-48,y=level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z)-1;BlockPos pos=new BlockPos(x,y,z);boolean lava=level.getBlockState(pos).is(Blocks.LAVA),magma=level.getBlockState(pos).is(Blocks.MAGMA_BLOCK);if(!lava&&!magma)continue;double d=horizontalDistance(x,z);for(Vent vent:SECONDARY_VENTS)d=Math.min(d,horizontalDistance(x,z,centerX+vent.offsetX,centerZ+vent.offsetZ));boolean volcanic=d<MAIN_RADIUS||d<180.0D;int chance=lava?(volcanic?45:18):(volcanic?18:7);if(Math.floorMod(h>>>32,100L)>=chance)continue;int power=volcanic?2+(int)Math.floorMod(h>>>43,2L):1;long duration=60L+Math.floorMod(h>>>49,181L);long key=pos.asLong();ACTIVE_GEYSERS.putIfAbsent(key,new ActiveGeyser(x,y,z,power,now+duration));}}

    /**
     * The one-argument form measures from the stored region center, so its results are only
     * meaningful after setCenter.
     */
    private static double horizontalDistance(double x,double z){return horizontalDistance(x,z,centerX,centerZ);}private static double horizontalDistance(double x,double z,int ox,int oz){double dx=x-ox,dz=z-oz;return Math.sqrt(dx*dx+dz*dz);}
}
