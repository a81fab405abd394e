/*
 * Tracks each Anti-Magic player's dealings with Liebe in the player's CloverSocialData profile
 * tag: the Devil Arm bargain, the ritual victory, the chosen contract and the familiar's
 * visibility and form. A low-health hit can open a short, timed arm offer, which bargainForArm
 * seals. Killing the player's own trial Liebe is intercepted by defeat, which records the victory,
 * and choose then fixes the contract. toggle, appearance and the periodic tick keep at most one
 * familiar entity per owner in FAMILIARS, and familiarTick moves that entity each tick. Each write
 * to the profile tag is followed by setDirty so the save data is stored.
 */
package net.ixnetix.ritual;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.network.CloverDevilArmState;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverRitualScenePayload;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverBondPower;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.social.CloverSocialData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class LiebeContract {
    /**
     * Minimum level checked by armProgressionReady; the refusal text in bargainForArm repeats 25
     * as a literal, so both must change together.
     */
    public static final int ARM_MIN_LEVEL=25;
    /**
     * Needs both the level threshold and node 27 of the Anti-Magic tree.
     */
    public static boolean armProgressionReady(ServerPlayer p){return CloverProgressionData.level(p)>=ARM_MIN_LEVEL&&CloverAntiMagicTree.earned(p,27);}
    /**
     * Owner UUID to the familiar spawned by ensure, holding at most one per owner; entries are
     * dropped by remove and all cleared on server stop.
     */
    private static final Map<UUID,LiebeEntity> FAMILIARS=new HashMap<>();
    /**
     * Returns the live profile tag, so callers change it in place and must then call setDirty.
     */
    private static CompoundTag data(ServerPlayer p){return CloverSocialData.get(p.server).profile(p.getUUID());}
    public static String kind(ServerPlayer p){return data(p).getString("liebe_contract");}
    /**
     * Any stored contract other than "equal" or "master" counts as unbound.
     */
    public static boolean bound(ServerPlayer p){return kind(p).equals("equal")||kind(p).equals("master");}
    public static boolean victorious(ServerPlayer p){return data(p).getBoolean("liebe_victory");}
    /**
     * The familiar flag only counts while a contract exists.
     */
    public static boolean summoned(ServerPlayer p){return bound(p)&&data(p).getBoolean("liebe_familiar");}
    public static boolean owns(ServerPlayer p){return CloverBondPower.owns(p,"anti_magic");}
    /**
     * Returns null when the ritual may start, otherwise the reason; checks run in order, so a
     * non-owner always gets the first message.
     */
    public static String ritualBlockReason(ServerPlayer p){
        if(!owns(p))return "Only Anti-Magic users can challenge Liebe.";
        if(victorious(p)||bound(p))return "You have already defeated Liebe. Choose or manage your contract in Bonds.";
        if(!armBargain(p))return "Acquire Devil Arm through Liebe's bargain before starting the binding ritual.";
        return null;
    }
    /**
     * HIGHEST priority lets this cancel ritual-blocked damage before other handlers act on it.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void protectTrial(LivingIncomingDamageEvent e){if(LiebeEntity.blocksRitualInteraction(e.getSource().getEntity(),e.getEntity())){e.setCanceled(true);}}
    public static boolean commandArm(ServerPlayer p){return data(p).getBoolean("liebe_arm_command_grant");}
    public static boolean armUsed(ServerPlayer p){return data(p).getBoolean("liebe_arm_used");}
    /**
     * Needs ownership and the bargain; once bound, only with the command grant; once used, only
     * while transformation 10 is still active. Example: bargained, unbound, already used and no
     * transformation active gives false.
     */
    public static boolean armAvailable(ServerPlayer p){return owns(p)&&armBargain(p)&&(!bound(p)||data(p).getBoolean("liebe_arm_command_grant"))&&(!armUsed(p)||CloverTransformationServerHandler.activeTransformationId(p)==10);}

    /**
     * Marks the single pre-bond use checked by armAvailable.
     */
    public static void consumeArm(ServerPlayer p){data(p).putBoolean("liebe_arm_used",true);CloverSocialData.get(p.server).setDirty();}

    public static boolean realForm(ServerPlayer p){return data(p).getBoolean("liebe_real_form");}
    /**
     * Combines two flags, e.g. bound with the familiar flag and real form gives "visible_real"; an
     * unbound player always reads "hidden_…".
     */
    public static String visibilityStatus(ServerPlayer p){return (summoned(p)?"visible":"hidden")+(realForm(p)?"_real":"_familiar");}
    /**
     * Stores the form, then ensure switches a live familiar's bond mode (3 real, 2 familiar)
     * without respawning it.
     */
    public static void appearance(ServerPlayer p,boolean real){if(!bound(p)||!owns(p)||LiebePowerLock.active(p))return;data(p).putBoolean("liebe_real_form",real);CloverSocialData.get(p.server).setDirty();if(summoned(p))ensure(p);CloverSpiritServerHandler.sync(p);}
    public static boolean armBargain(ServerPlayer p){return data(p).getBoolean("liebe_arm_bargain");}
    /**
     * Returns 2 once bargained, 1 when an offer is open and every precondition holds, otherwise 0;
     * non-owners always get 0.
     */
    public static int armBargainStatus(ServerPlayer p){return !owns(p)?0:armBargain(p)?2:(armProgressionReady(p)&&pendingArm(p)&&!victorious(p)&&!bound(p)&&CloverGrimoireSlotHandler.hasGrimoire(p))?1:0;}
    /**
     * The deadline is the game time written by danger; with no stored deadline the read gives 0,
     * so no offer is pending.
     */
    public static boolean pendingArm(ServerPlayer p){return p.getPersistentData().getLong("LiebeArmOfferUntil")>p.serverLevel().getGameTime();}
    /**
     * Drives the arm flag that syncArm sends to clients.
     */
    public static boolean permanentArm(ServerPlayer p){return armBargain(p)&&owns(p);}
    /**
     * The progression check alone explains itself; an expired offer or a wrong state fails
     * silently, and a missing grimoire gets its own message.
     */
    public static boolean bargainForArm(ServerPlayer p){
        if(!armProgressionReady(p)){p.sendSystemMessage(Component.literal("Devil Arm requires level 25 and Black Form unlocked."));return false;}
        if(!pendingArm(p))return false;
        if(!p.isAlive()||p.isSpectator()||!owns(p)||bound(p)||victorious(p)||armBargain(p)||LiebePowerLock.active(p))return false;
        if(!CloverGrimoireSlotHandler.hasGrimoire(p)){p.sendSystemMessage(Component.literal("Obtain your Anti-Magic grimoire before bargaining with Liebe."));return false;}
        // A ritual trial this player summoned that is still running blocks the bargain.
        if(!p.serverLevel().getEntitiesOfClass(LiebeEntity.class,p.getBoundingBox().inflate(80),l->l.bondMode()==0&&l.getPersistentData().hasUUID("ritual_summoner")&&l.getPersistentData().getUUID("ritual_summoner").equals(p.getUUID())).isEmpty()){p.sendSystemMessage(Component.literal("Finish or leave the ritual before making an arm bargain."));return false;}
        // Removing the offer deadline first stops one offer from being used twice; the bargain
        // then unlocks transformation 10 and resyncs spirit, magic and arm state.
        p.getPersistentData().remove("LiebeArmOfferUntil");data(p).putBoolean("liebe_arm_bargain",true);CloverSocialData.get(p.server).setDirty();CloverTransformationDiscoveryData.unlockTransformation(p,10);CloverMagicServerHandler.syncState(p);p.sendSystemMessage(Component.literal("Liebe: Your right arm is the price. The bargain is sealed."));p.sendSystemMessage(Component.literal("Your arm is permanently changed in this world while you have Anti-Magic. No item or armor slot is needed. Its power boost can be activated once, for up to three minutes, before bonding with Liebe. This bargain does not bind Liebe or unlock Devil Union."));p.serverLevel().sendParticles(new DustParticleOptions(new Vector3f(.65f,.01f,.04f),1.1f),p.getX(),p.getY()+1,p.getZ(),24,.4,.4,.4,.02);p.playSound(SoundEvents.BEACON_ACTIVATE,.8f,.5f);CloverSpiritServerHandler.sync(p);syncArm(p);return true;
    }

    public static String status(ServerPlayer p){return bound(p)?(kind(p).equals("equal")?"Equal contract":"Master-servant contract"):(victorious(p)?"Victory earned - choose a contract":"Unbound");}
    /**
     * Reopens the contract scene only for this player's defeated (bond mode 1) trial Liebe, within
     * 6 blocks (36 is 6 squared), while victorious but unbound.
     */
    public static boolean reopen(ServerPlayer p,LiebeEntity liebe){
        if(liebe.bondMode()!=1||!liebe.getPersistentData().hasUUID("ritual_summoner")||!liebe.getPersistentData().getUUID("ritual_summoner").equals(p.getUUID())||!owns(p)||!victorious(p)||bound(p)||!p.isAlive()||p.level()!=liebe.level()||p.distanceToSqr(liebe)>36.0)return false;
        CloverSpiritServerHandler.sync(p);PacketDistributor.sendToPlayer(p,new CloverRitualScenePayload(2),new CustomPacketPayload[0]);return true;
    }

    /**
     * Does nothing unless a victory is saved and no contract exists yet.
     */
    public static void prompt(ServerPlayer p){
        if(!victorious(p)||bound(p))return;
        p.sendSystemMessage(Component.literal("Liebe: You won. What kind of contract will you make?"));
        p.sendSystemMessage(choice("[Equal contract]","equal","Partners: longer Devil Union training, easier True Union.").append("  ").append(choice("[Master-servant contract]","master","Quick Devil Union access, harder True Union training.")).append("  ").append(Component.literal("[Not yet]").withStyle(s->s.withColor(0xAAAAAA).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,Component.literal("Your victory is saved. Choose later in Bonds."))))));
        p.sendSystemMessage(Component.literal("This choice is permanent in this world. Master DU: 5 hostile victories and 1,000 Anti-Magic spent. Equal: 50 victories, 10,000 spent, level 25 and Black Form. True DU takes more training under a Master contract."));
    }

    /**
     * Clicking runs "/liebecontract <kind>", and the hover shows the tip.
     */
    private static MutableComponent choice(String text,String kind,String tip){return Component.literal(text).withStyle(s->s.withColor(0xEC7777).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/liebecontract "+kind)).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,Component.literal(tip))));}
    public static boolean choose(ServerPlayer p,String kind){
        // Unknown kinds are rejected; because bound players are refused, the first successful
        // choice cannot be replaced.
        if(!p.isAlive()||!owns(p)||!victorious(p)||bound(p)||LiebePowerLock.active(p)||!(kind.equals("equal")||kind.equals("master")))return false;
        // Zeroes every contract and union counter and the bond experience so training under the
        // new contract starts from nothing.
        data(p).putInt("liebe_contract_spent",0);data(p).putInt("liebe_union_spent",0);data(p).putInt("liebe_contract_victories",0);data(p).putInt("liebe_union_victories",0);data(p).putInt("liebe_union_seconds",0);data(p).putString("liebe_contract",kind);data(p).putDouble("liebe_bond_experience",0.0);CloverSocialData.get(p.server).setDirty();
        // Ends an active transformation 10, since the bound state now governs arm access.
        if(CloverTransformationServerHandler.activeTransformationId(p)==10)CloverTransformationServerHandler.endTransformation(p,10," Off",false);
        // The defeated trial Liebe left near the player is discarded once the contract is made.
        for(LiebeEntity l:p.serverLevel().getEntitiesOfClass(LiebeEntity.class,p.getBoundingBox().inflate(80),e->e.bondMode()==1&&e.getPersistentData().hasUUID("ritual_summoner")&&e.getPersistentData().getUUID("ritual_summoner").equals(p.getUUID())))l.discard();
        p.sendSystemMessage(Component.literal(kind.equals("equal")?"Liebe: Then we fight together. As equals.":"Liebe: The contract is sealed. My power is under your command."));
        p.serverLevel().sendParticles(new DustParticleOptions(new Vector3f(.85f,.02f,.05f),1.3f),p.getX(),p.getY()+1,p.getZ(),45,.8,.6,.8,.03);p.playSound(SoundEvents.BEACON_ACTIVATE,1,.65f);CloverSpiritServerHandler.sync(p);CloverMagicServerHandler.syncState(p);return true;
    }

    /**
     * Disabling discards the familiar at once; enabling spawns it through ensure.
     */
    public static void toggle(ServerPlayer p,boolean enabled){if(!bound(p)||!owns(p)||LiebePowerLock.active(p))return;data(p).putBoolean("liebe_familiar",enabled);CloverSocialData.get(p.server).setDirty();if(!enabled)remove(p.getUUID());else ensure(p);CloverSpiritServerHandler.sync(p);}
    /**
     * Maps client action codes; code 7 declines a pending arm offer by clearing its deadline, and
     * unknown codes do nothing.
     */
    public static void action(ServerPlayer p,int action){switch(action){case 0->choose(p,"equal");case 1->choose(p,"master");case 2->toggle(p,true);case 3->toggle(p,false);case 4->bargainForArm(p);case 5->appearance(p,false);case 6->appearance(p,true);case 7->p.getPersistentData().remove("LiebeArmOfferUntil");}}

    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void defeat(LivingDeathEvent e){
        // Only trial Liebes (bond mode 0) with a recorded summoner are handled; any other death
        // proceeds normally.
        if(!(e.getEntity() instanceof LiebeEntity l)||l.bondMode()!=0||!(l.level() instanceof ServerLevel level)||!l.getPersistentData().hasUUID("ritual_summoner"))return;
        ServerPlayer p=level.getServer().getPlayerList().getPlayer(l.getPersistentData().getUUID("ritual_summoner"));
        // The summoner must be online, alive, in the same level, within 64 blocks (4096 is 64
        // squared), own Anti-Magic and have dealt the killing blow.
        if(p==null||!p.isAlive()||p.level()!=level||p.distanceToSqr(l)>4096||!owns(p)||e.getSource().getEntity()!=p)return;
        // The summoner's killing blow turns the trial Liebe into the defeated state instead of killing it.
        e.setCanceled(true);l.setHealth(1);l.setBondMode(1);l.getPersistentData().putLong("defeated_until",level.getGameTime()+600L);l.setNoAi(true);l.setTarget(null);l.setLastHurtByMob(null);l.getNavigation().stop();l.setDeltaMovement(Vec3.ZERO);l.setItemInHand(InteractionHand.MAIN_HAND,ItemStack.EMPTY);l.ritualBossBar().removeAllPlayers();for(AntiMagicSwordProjectileEntity sword:level.getEntitiesOfClass(AntiMagicSwordProjectileEntity.class,l.getBoundingBox().inflate(100),s->s.getOwner()==l))sword.discard();
        // Saves the victory and releases the power lock, which would otherwise block choose and
        // the familiar.
        data(p).putBoolean("liebe_victory",true);CloverSocialData.get(p.server).setDirty();LiebePowerLock.release(p);
        // The altar position is stored as a packed long; its ritual is finished only if a binding
        // altar is still there.
        if(l.getPersistentData().contains("ritual_altar") && level.getBlockEntity(BlockPos.of(l.getPersistentData().getLong("ritual_altar"))) instanceof DevilBindingAltarBlockEntity altar)altar.finishRitual(p);
        CloverSpiritServerHandler.sync(p);prompt(p);PacketDistributor.sendToPlayer(p,new CloverRitualScenePayload(2),new CustomPacketPayload[0]);
    }

    /**
     * Drops the map entry and discards the entity only if it is still in the world.
     */
    private static void remove(UUID owner){LiebeEntity l=FAMILIARS.remove(owner);if(l!=null&&!l.isRemoved())l.discard();}
    /**
     * Removes any familiar when the owner may not have one; otherwise reuses a live familiar in
     * the same level, or replaces it with a new one placed beside the player.
     */
    private static void ensure(ServerPlayer p){
        if(!p.isAlive()||p.isSpectator()||!summoned(p)||!owns(p)||LiebePowerLock.active(p)){remove(p.getUUID());return;}
        // The map is updated only when addFreshEntity succeeds, so a failed spawn is retried on
        // the next tick.
        LiebeEntity current=FAMILIARS.get(p.getUUID());if(current!=null&&!current.isRemoved()&&current.level()==p.level()){current.setBondMode(realForm(p)?3:2);return;}remove(p.getUUID());LiebeEntity l=IxnetixModEntities.LIEBE.get().create(p.serverLevel());if(l==null)return;l.setBondMode(realForm(p)?3:2);l.setNoAi(true);l.setNoGravity(true);l.noPhysics=true;l.getPersistentData().putUUID("familiar_owner",p.getUUID());l.setPos(p.position().add(1,1.2,0));if(p.serverLevel().addFreshEntity(l))FAMILIARS.put(p.getUUID(),l);
    }
    /**
     * Discards a familiar whose owner is gone or ineligible. Real form stands 1.7 blocks out at
     * foot height; familiar form floats 0.9 blocks out at 1.05 blocks, bobbing by up to 0.07.
     * Beyond 12 blocks (144 is 12 squared) it teleports; otherwise it covers 22% of the gap per
     * tick, e.g. a 10-block gap shrinks by 2.2. It turns at most 12 degrees per tick toward the
     * owner's yaw.
     */
    public static void familiarTick(LiebeEntity l){if(!(l.level() instanceof ServerLevel level)||!l.getPersistentData().hasUUID("familiar_owner"))return;ServerPlayer p=level.getServer().getPlayerList().getPlayer(l.getPersistentData().getUUID("familiar_owner"));if(p==null||p.level()!=level||!p.isAlive()||!summoned(p)||!owns(p)||LiebePowerLock.active(p)){l.discard();return;}double yaw=Math.toRadians(p.getYRot());Vec3 destination=p.position().add(Math.cos(yaw)*(realForm(p)?1.7:.9),realForm(p)?0:1.05+Math.sin(l.tickCount*.08)*.07,Math.sin(yaw)*(realForm(p)?1.7:.9));Vec3 delta=destination.subtract(l.position());if(delta.lengthSqr()>144)l.setPos(destination);else l.setPos(l.position().add(delta.scale(.22)));l.setDeltaMovement(Vec3.ZERO);l.setYRot(Mth.approachDegrees(l.getYRot(),p.getYRot(),12));l.yBodyRot=l.getYRot();l.setYHeadRot(l.getYRot());}
    /**
     * Every 20 ticks per player, the familiar is checked and the arm state is rebroadcast.
     */
    @SubscribeEvent public static void tick(PlayerTickEvent.Post e){if(e.getEntity() instanceof ServerPlayer p&&p.tickCount%20==0){ensure(p);syncArm(p);}}
    /**
     * Sends the permanent-arm flag with the offer flag false to the player and everyone tracking
     * them.
     */
    public static void syncArm(ServerPlayer p){PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,new CloverDevilArmState(p.getUUID(),permanentArm(p),false),new CustomPacketPayload[0]);}

    /**
     * Needs a positive hit from another living entity that leaves the player at or below a quarter
     * of max health, and every bargain precondition. Rolls at most once per 1200 ticks with a
     * one-in-four chance; a success opens a 400-tick offer and alerts the client. Example: a hit
     * at tick 10,000 blocks rolls until 11,200, and a success keeps the offer open until 10,400.
     */
    @SubscribeEvent public static void danger(LivingDamageEvent.Post e){if(!(e.getEntity() instanceof ServerPlayer p)||!(e.getSource().getEntity() instanceof LivingEntity enemy)||enemy==p||!enemy.isAlive()||e.getNewDamage()<=0)return;if(!p.isAlive()||p.isCreative()||p.isSpectator()||p.getHealth()>p.getMaxHealth()*.25f||!armProgressionReady(p)||!owns(p)||armBargain(p)||bound(p)||victorious(p)||LiebePowerLock.active(p)||!CloverGrimoireSlotHandler.hasGrimoire(p))return;long now=p.serverLevel().getGameTime();if(p.getPersistentData().getLong("LiebeArmNextRoll")>now)return;p.getPersistentData().putLong("LiebeArmNextRoll",now+1200L);if(p.getRandom().nextInt(4)!=0)return;p.getPersistentData().putLong("LiebeArmOfferUntil",now+400L);PacketDistributor.sendToPlayer(p,new CloverDevilArmState(p.getUUID(),false,true),new CustomPacketPayload[0]);}
    /**
     * Logging out removes the owner's familiar so no copy is left behind.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){remove(e.getEntity().getUUID());}
    /**
     * Only the map is cleared; the entities are not discarded here.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e){FAMILIARS.clear();}
}
