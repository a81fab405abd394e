/*
 * Tracks players who cast the reveal spell. On each server tick, it tells eligible nearby players
 * to show that caster's hidden traps. cast starts a reveal, or extends one, for DURATION ticks.
 * tick resends the reveal to eligible viewers and sends a zero-tick packet to anyone who stopped
 * qualifying. Server shutdown clears all state. ACTIVE is keyed by the caster's UUID.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverTrapRevealHandler {
    public static final int DURATION=400; public static final double RANGE=24D;
    private record Reveal(ServerLevel level,long until,Set<UUID> recipients){}
    private static final Map<UUID,Reveal> ACTIVE=new HashMap<>();
    /**
     * True only for spell index 4 of the magic whose id is "ash".
     */
    public static boolean matches(int type,int spell){return "ash".equals(CloverMagicData.magicId(type))&&spell==4;}
    /**
     * A viewer qualifies when alive, not spectating, in the owner's level and within 24 blocks (a
     * squared distance of at most 576). The viewer must also be the owner, an ally, or in the same
     * squad.
     */
    public static boolean eligible(ServerPlayer owner,ServerPlayer viewer){return viewer.isAlive()&&!viewer.isSpectator()&&viewer.level()==owner.level()&&owner.distanceToSqr(viewer)<=RANGE*RANGE&&(owner==viewer||owner.isAlliedTo(viewer)||CloverSquadData.get(owner.server).sameSquad(owner,viewer));}
    /**
     * Recasting keeps the previous recipient set, so viewers who already received the reveal are
     * not treated as new; only the end time is reset to the current game time plus 400.
     */
    public static void cast(ServerPlayer player){var old=ACTIVE.get(player.getUUID()); ACTIVE.put(player.getUUID(),new Reveal(player.serverLevel(),player.serverLevel().getGameTime()+DURATION,old==null?new HashSet<>():old.recipients())); player.displayClientMessage(Component.literal("Revelation: your hidden traps are visible to you and allies within 24 blocks for 20 seconds"),true);}
    /**
     * New viewers get a packet at once, and existing ones every 10 server ticks, with the
     * remaining time capped at 15 ticks. The entry is removed once the caster is gone, dead,
     * spectating, in another level, no longer has ash unlocked, or out of time.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){var server=event.getServer(); var it=ACTIVE.entrySet().iterator(); while(it.hasNext()){var entry=it.next(); var reveal=entry.getValue(); ServerPlayer owner=server.getPlayerList().getPlayer(entry.getKey()); long remaining=reveal.until()-reveal.level().getGameTime(); boolean active=owner!=null&&owner.isAlive()&&!owner.isSpectator()&&owner.level()==reveal.level()&&remaining>0&&CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(owner),CloverMagicData.findMagicType("ash")); Set<UUID> current=new HashSet<>(); if(active){for(ServerPlayer viewer:server.getPlayerList().getPlayers()){if(eligible(owner,viewer)){current.add(viewer.getUUID()); if(!reveal.recipients().contains(viewer.getUUID())||server.getTickCount()%10==0)PacketDistributor.sendToPlayer(viewer,new CloverTrapRevealPayload(entry.getKey(),(int)Math.min(15,remaining)));}}}
        for(UUID id:reveal.recipients()) if(!current.contains(id)){var viewer=server.getPlayerList().getPlayer(id);if(viewer!=null)PacketDistributor.sendToPlayer(viewer,new CloverTrapRevealPayload(entry.getKey(),0));} reveal.recipients().clear(); reveal.recipients().addAll(current); if(!active)it.remove();}}
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){ACTIVE.clear();}
}
