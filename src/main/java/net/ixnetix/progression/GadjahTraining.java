/*
 * Runs the rune-timing lesson that a mentor entity teaches in the Heart Kingdom territory.
 * Speaking to the mentor first assesses the player's Magic Stage; if the stage and magic allow it,
 * a Lesson starts and is held in a static map keyed by player UUID. On each post-tick, gather
 * checks that the player is still within 12 blocks of the mentor with the same active magic, then
 * grades sneak taps against a timed cue. Five hits store the trained stage and show the Mana
 * Method rune. The hit count and stage stay in persistent data, while lessons live only in memory
 * and are cleared on logout, server stop, walking away or setStage.
 */
package net.ixnetix.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.GadjahEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverKeraunosServerHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.worldgen.CloverKingdomData;
import net.ixnetix.worldgen.CloverYultimVolcanoServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid="ixnetix")
public final class GadjahTraining {
    private static final String PREFIX="ixnetix_skill_tree_gadjah_";
    private static final String STAGE=PREFIX+"stage";
    private static final String ASSESSED=PREFIX+"assessed";
    private static final String HITS=PREFIX+"timed_runes";
    private static final String MENTOR=PREFIX+"mentor";
    /**
     * The stored stage value that marks training as complete.
     */
    private static final int TRAINED=4;
    /**
     * Lessons are kept in memory only; the hit count lives under HITS in persistent data, so a
     * restarted lesson keeps earlier hits.
     */
    private static final Map<UUID,Lesson> lessons=new HashMap<>();
    /**
     * reset places the next cue 25 to 50 ticks ahead and records the current sneak state, so
     * holding Sneak through the cue does not count as a tap.
     */
    private static final class Lesson{final GadjahEntity mentor;final int magic,stage;long cue;boolean wasSneaking;Lesson(GadjahEntity mentor,int magic,int stage){this.mentor=mentor;this.magic=magic;this.stage=stage;}void reset(ServerPlayer p){cue=p.tickCount+25L+p.getRandom().nextInt(26);wasSneaking=p.isShiftKeyDown();}}
    private GadjahTraining(){}
    /**
     * Only Overworld positions whose territory id is "heart" count.
     */
    public static boolean inHeart(ServerLevel level,BlockPos pos){if(level.dimension()!=Level.OVERWORLD)return false;CloverKingdomData.Territory t=CloverKingdomData.get(level.getServer()).territoryAt(pos.getX(),pos.getZ());return t!=null&&t.id().equals("heart");}
    public static boolean trained(ServerPlayer p){return p.getPersistentData().getInt(STAGE)==TRAINED;}
    public static boolean assessed(ServerPlayer p){return p.getPersistentData().getBoolean(ASSESSED)||trained(p);}
    /**
     * True for any bonded spirit other than Leviathan with a bond of 100 percent or more.
     */
    public static boolean saint(ServerPlayer p){CloverSpiritData d=CloverSpiritData.get(p.server);var s=d.spirit(p.getUUID());return s!=null&&s!=CloverSpiritData.Spirit.LEVIATHAN&&d.bondPercent(p.getUUID())>=100;}
    public static int override(ServerPlayer p){CompoundTag t=p.getPersistentData();return t.contains(PREFIX+"stage_override")?t.getInt(PREFIX+"stage_override"):-1;}
    /**
     * A negative value clears the override; any other value stores it and marks the player
     * assessed. A running lesson is dropped either way, so it cannot keep its old stage.
     */
    public static void setStage(ServerPlayer p,int v){CompoundTag t=p.getPersistentData();if(v<0)t.remove(PREFIX+"stage_override");else{t.putInt(PREFIX+"stage_override",v);t.putBoolean(ASSESSED,true);}lessons.remove(p.getUUID());CloverProgressionServerHandler.sync(p);}
    /**
     * An override wins; otherwise best is the highest spell level minus one among discovered
     * non-bullet spells, which CloverMagicStage combines with the player's level and stats. Lower
     * stage numbers count as stronger.
     */
    private static int stage(ServerPlayer p,int m){int o=override(p);if(o>=0)return o;int best=0;for(int s=0;s<CloverMagicData.spellCount(m);s++)if(!CloverMagicData.isMagicBullet(m,s)&&CloverSpellDiscoveryData.isDiscovered(p,m,s))best=Math.max(best,CloverSpellProgressionData.level(p,m,s)-1);return CloverMagicStage.stage(CloverProgressionData.level(p),best,CloverProgressionData.statValues(p));}
    public static String objective(ServerPlayer p){if(!assessed(p))return "Ask Gadjah in the Heart Kingdom to assess your Magic Stage";if(trained(p))return "Unlock Mana Method in the Mana skill tree";if(lessons.containsKey(p.getUUID()))return "Press Sneak when the rune lights up";return "Speak to Gadjah with Stage 3 or stronger magic to practice runes";}
    /**
     * Shows "n/5 runes" only between assessment and completion, otherwise an empty string.
     */
    public static String progress(ServerPlayer p){return assessed(p)&&!trained(p)?p.getPersistentData().getInt(HITS)+"/5 runes":"";}
    /**
     * Null once trained or before any mentor position has been stored.
     */
    public static BlockPos returnLocation(ServerPlayer p){CompoundTag t=p.getPersistentData();return t.contains(MENTOR)&&!trained(p)?BlockPos.of(t.getLong(MENTOR)):null;}
    /**
     * Order matters: location check, mentor position saved, one-time assessment, anti-magic
     * refusal, completion, a stage above 3 refused, an active lesson left alone, then a new
     * lesson. Anti-magic is shown as "Arcane" only; a saint, dark, time_julius or a discovered
     * "Red Thread of Fate" adds " (Arcane)".
     */
    public static void speak(ServerPlayer p,GadjahEntity mentor){if(!inHeart(p.serverLevel(),mentor.blockPosition())){tell(p,"Meet me in the Heart Kingdom.");return;}int magic=CloverMagicServerHandler.getActiveMagicType(p),stage=stage(p,magic);CompoundTag t=p.getPersistentData();t.putLong(MENTOR,mentor.blockPosition().asLong());if(!assessed(p)){t.putBoolean(ASSESSED,true);String id=CloverMagicData.magicId(magic);boolean anti=CloverYultimVolcanoServerHandler.antiMagic(p),arcane=saint(p)||"dark".equals(id)||"time_julius".equals(id);for(int i=0;i<CloverMagicData.spellCount(magic);i++)if("Red Thread of Fate".equals(CloverMagicData.spellName(magic,i))&&CloverSpellDiscoveryData.isDiscovered(p,magic,i))arcane=true;tell(p,"Your Magic Stage is "+(anti?"Arcane":(stage + (arcane?" (Arcane)":"")))+". You can now see it in your grimoire.");CloverProgressionServerHandler.sync(p);}if(CloverYultimVolcanoServerHandler.antiMagic(p)){tell(p,"Rune arrays draw on mana. I cannot teach them to an Anti-Magic wielder.");return;}if(trained(p)||CloverProgressionData.manaSkillUnlocked(p,6)){tell(p,"Your rune training is complete.");return;}if(stage>3){tell(p,"Your magic is Stage "+stage+". Reach Stage 3 to use rune arrays in combat.");return;}if(lessons.containsKey(p.getUUID()))return;Lesson l=new Lesson(mentor,magic,stage);l.reset(p);lessons.put(p.getUUID(),l);tell(p,"Stay near me. Release Sneak, then tap it when each rune lights up. Shape five runes.");}
    /**
     * Window is 22 - 3*hits + 3*(3 - stage) ticks; stage 3 with 0 hits gives 22, and stage 1 with
     * 4 hits gives 16. A tap before the cue or no tap by the end of the window resets only the
     * cue, so hits are kept.
     */
    @SubscribeEvent public static void gather(PlayerTickEvent.Post e){if(!(e.getEntity() instanceof ServerPlayer p))return;Lesson l=lessons.get(p.getUUID());if(l==null)return;if(!p.isAlive()||p.isSpectator()||!l.mentor.isAlive()||p.level()!=l.mentor.level()||p.distanceToSqr(l.mentor)>144D||CloverMagicServerHandler.getActiveMagicType(p)!=l.magic){lessons.remove(p.getUUID());tell(p,"Come back to continue your rune training.");return;}CompoundTag t=p.getPersistentData();int hits=t.getInt(HITS),window=22-3*hits+(3-l.stage)*3;long elapsed=p.tickCount-l.cue;boolean sneaking=p.isShiftKeyDown(),tap=sneaking&&!l.wasSneaking;l.wasSneaking=sneaking;if(elapsed<0&&!tap){if(p.tickCount%5==0)prompt(p,"Rune "+(hits+1)+"/5   \u00b7   Wait for the chime");return;}if(elapsed==0)p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,1.0F,1.0F+hits*0.12F);if(elapsed>window||(tap&&elapsed<0)){prompt(p,elapsed<0?"Too early! Release Sneak and try again.":"Missed the rune! Try again.");l.reset(p);return;}if(!tap){prompt(p,"\u2727  Rune "+(hits+1)+"/5   \u00b7   SNEAK NOW  \u2727");return;}hits++;t.putInt(HITS,hits);if(hits==5){lessons.remove(p.getUUID());t.putInt(STAGE,TRAINED);CloverKeraunosServerHandler.showManaMethodRune(p);tell(p,"Five runes, one array. Unlock Mana Method in your Mana skill tree.");CloverProgressionServerHandler.sync(p);}else{prompt(p,hits+"/5 runes formed!");l.reset(p);}}
    /**
     * The true flag sends the text to the action bar, not to chat.
     */
    private static void prompt(ServerPlayer p,String line){p.displayClientMessage(Component.literal(line),true);}
    /**
     * Only in-memory lessons are cleared here; the HITS and STAGE values in persistent data
     * remain.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){lessons.remove(e.getEntity().getUUID());}@SubscribeEvent public static void stop(ServerStoppedEvent e){lessons.clear();}private static void tell(ServerPlayer p,String s){p.sendSystemMessage(Component.literal("Gadjah: "+s));}
}
