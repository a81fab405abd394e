/*
 * Runs the server side of two shadow spells. Spell 0 moves the caster as a shadow, either as a
 * held channel, as a shift-aimed blink to a surface up to 50 blocks away, or by riding along with
 * a shift-right-clicked entity. Spell 1 pins a looked-at grounded target in place. input and
 * startFollow check conditions, spend mana and store a Channel per player in CHANNELS. Each server
 * tick then calls tickPlayer, which drains mana, steps phases 0→1→2 on 20-tick timers and syncs
 * clients. end either moves a travel channel into exit phase 2 or removes it, sets the cooldown
 * and tells clients.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixnetix.entity.ExercitusLeonumWarriorEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverShadowServerHandler {
    /**
     * Holds one Channel per player UUID. A key's presence is what active() reports. The map is
     * concurrent because tick copies its keys while end removes entries.
     */
    private static final Map<UUID, Channel> CHANNELS = new ConcurrentHashMap<>();
    /**
     * following() reads this set instead of CHANNELS when the entity's level is client-side, since
     * this class only adds to CHANNELS from server-player calls.
     */
    public static final Set<UUID> CLIENT_FOLLOWERS = ConcurrentHashMap.newKeySet();
    /**
     * On the server this is true only for a channel created by startFollow, or by input before end
     * clears the flag.
     */
    public static boolean following(Entity entity) { if (entity.level().isClientSide) return CLIENT_FOLLOWERS.contains(entity.getUUID()); Channel s=CHANNELS.get(entity.getUUID()); return s!=null&&s.follow; }
    /**
     * Fixed modifier ids let travelAttributes replace, and end remove, exactly the modifiers this
     * class added.
     */
    private static final ResourceLocation STEP = ResourceLocation.parse("ixnetix:shadow_travel_step");
    private static final ResourceLocation SPEED = ResourceLocation.parse("ixnetix:shadow_travel_speed");
    private CloverShadowServerHandler() { }
    public static boolean active(Player player) { return CHANNELS.containsKey(player.getUUID()); }
    /**
     * True for any spell 0 channel in any phase, including blink and follow.
     */
    public static boolean traveling(Entity entity) { Channel s = CHANNELS.get(entity.getUUID()); return s != null && s.spell == 0; }
    /**
     * Phase 1 is the hidden middle phase. Follow channels start there directly.
     */
    public static boolean submerged(Entity entity) { Channel s = CHANNELS.get(entity.getUUID()); return s != null && s.spell == 0 && s.phase == 1; }
    /**
     * Spell ids 6, 7, 5, 8, 4, 3 and 2 are handed to other handlers, in this order, before any
     * channel logic. Second sight is checked first so it still answers while the later checks
     * would block. Only spells 0 and 1 reach the code below.
     */
    public static void input(ServerPlayer player, int spell, boolean held, boolean shift) { if (spell == 6) { if (held) CloverSecondSightHandler.input(player, shift); return; } if (CloverSecondSightHandler.active(player)) return; if (CloverNachtDevilHandler.paralyzed(player)) return;
        if (spell == 7) { if (held) CloverMonumentHandler.cast(player); return; } if (CloverMonumentHandler.bound(player) || CloverNachtDevilHandler.paralyzed(player)) return;
        if (spell == 5) { CloverShadowCorridorHandler.input(player, held, shift); return; } if (CloverShadowCorridorHandler.casting(player)) return; Channel state = CHANNELS.get(player.getUUID()); long time = player.serverLevel().getGameTime();
        if (CloverShadowRestraintHandler.restrained(player) && spell != 8) return; if (spell == 8) { CloverShadowRestraintHandler.struggle(player); return; }
        if (spell == 4) { if (held && state == null) CloverHuntingGroundHandler.cast(player); return; } if (spell == 3) { if (held && state == null) CloverDarkGardenHandler.cast(player, shift); return; } if (spell == 2) { if (held && state == null) CloverShadowRestraintHandler.cast(player); return; }
        // A key release ends a plain held channel softly. For spell 1 that still removes it,
        // because end only keeps spell 0 channels alive. Blink and follow channels ignore
        // releases.
        if (!held) { if (state != null && !state.blink && !state.follow) end(player, false); return; }
        // Pressing a different spell while one is active forces removal. Re-sending the same spell
        // refreshes lastInput, which tickPlayer requires within 12 ticks.
        if (state != null) { if (state.spell != spell) end(player, true); else state.lastInput = time; return; }
        // The caster must stand on a solid block and not ride anything.
        int school = CloverMagicData.findMagicType("shadow"); if (spell < 0 || spell > 1 || !CloverMagicServerHandler.canChargeSpell(player, school, spell, true, shift) || player.isPassenger() || !grounded(player)) return;
        // The 24-block search matches groundPath's limit of 576, which is 24 squared.
        LivingEntity target = null; if (spell == 1) { target = CloverManaZoneProjectilePlacement.findLookedAtTarget(player, 24.0); if (!validTarget(player, target) || !groundPath(player, target)) { player.displayClientMessage(Component.literal("Aim at a grounded target with a clear shadow path"), true); return; } }
        // Shift with spell 0 selects blink. With no valid landing spot the cast is refused before
        // any mana is spent.
        Vec3 destination = spell == 0 && shift ? blinkDestination(player) : null; if (spell == 0 && shift && destination == null) { player.displayClientMessage(Component.literal("No safe surface within 50 blocks"), true); return; }
        // Blink adds a flat 120 on top of the scaled cost. For example, a scaled cost of 40
        // becomes 160.
        int cost = CloverProgressionData.spellManaCost(player, CloverMagicData.baseSpellManaCost(school, spell)) + (destination == null ? 0 : 120); if (!CloverMagicServerHandler.trySpendMana(player, cost, "Shadow")) return;
        // The anchor is the start position, where phase 0 holds the caster.
        state = new Channel(spell, time, player.position(), target); state.destination = destination; state.blink = destination != null; CHANNELS.put(player.getUUID(), state); CloverMagicServerHandler.recordSuccessfulCast(player, school, spell, cost);
        CloverEntranceExamServerHandler.recordSpellCast(player); if (spell == 0) travelAttributes(player); burst(player); sync(player, state); }
    /**
     * Speed gets +65% as a total multiplier. Step height is topped up to exactly 2.0. getValue is
     * read after the old STEP modifier is removed, so a base of 0.6 gains +1.4, and a value
     * already at 2.0 or more gains 0.
     */
    private static void travelAttributes(ServerPlayer p) { AttributeInstance sp=p.getAttribute(Attributes.MOVEMENT_SPEED); sp.removeModifier(SPEED); sp.addTransientModifier(new AttributeModifier(SPEED,.65,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); AttributeInstance st=p.getAttribute(Attributes.STEP_HEIGHT); st.removeModifier(STEP); st.addTransientModifier(new AttributeModifier(STEP,Math.max(0.0,2.0-st.getValue()),AttributeModifier.Operation.ADD_VALUE)); }
    @SubscribeEvent public static void followSpecific(PlayerInteractEvent.EntityInteractSpecific event) { followInteraction(event,event.getTarget()); }
    @SubscribeEvent public static void followInteract(PlayerInteractEvent.EntityInteract event) { followInteraction(event,event.getTarget()); }
    /**
     * While second sight is active, both entity-interaction events are cancelled outright.
     * Otherwise only a shift-right-click on a living entity with shadow as the active magic is
     * consumed, returns SUCCESS, and starts a follow on the server.
     */
    private static void followInteraction(PlayerInteractEvent event, Entity entity) { if(CloverSecondSightHandler.active(event.getEntity())){ if(event instanceof PlayerInteractEvent.EntityInteract e) e.setCanceled(true); if(event instanceof PlayerInteractEvent.EntityInteractSpecific e) e.setCanceled(true); return; }
        if(!event.getEntity().isShiftKeyDown()||!(entity instanceof LivingEntity target))return; if(!"shadow".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(event.getEntity())))) return; if(event instanceof PlayerInteractEvent.EntityInteract e){e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);} if(event instanceof PlayerInteractEvent.EntityInteractSpecific e){e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);} if(event.getEntity() instanceof ServerPlayer player) startFollow(player,target); }
    /**
     * The target must be within 5 blocks (25 squared), visible and in the same level. Mana is
     * spent only after every earlier check passes, because it is the last term of the || chain.
     * shiftWasDown starts true so the shift held during the click does not count as a new press
     * that ends the follow.
     */
    public static void startFollow(ServerPlayer player, LivingEntity target) { if(CloverMonumentHandler.bound(player)||CloverNachtDevilHandler.paralyzed(player))return; int school=CloverMagicData.findMagicType("shadow"); if(active(player)||CloverShadowRestraintHandler.restrained(player)||player.isPassenger()||!target.isAlive()||target==player||target.isSpectator()||target.level()!=player.level()||player.distanceToSqr(target)>25||!player.hasLineOfSight(target)||!CloverMagicServerHandler.canChargeSpell(player,school,0,true,false)||!CloverMagicServerHandler.trySpendMana(player,CloverProgressionData.spellManaCost(player,CloverMagicData.baseSpellManaCost(school,0)),"Follow shadow"))return; Channel state=new Channel(0,player.serverLevel().getGameTime(),player.position(),target); state.follow=true; state.phase=1; state.shiftWasDown=true; CHANNELS.put(player.getUUID(),state); travelAttributes(player); burst(player); sync(player,state); CloverMagicServerHandler.recordSuccessfulCast(player,school,0,CloverProgressionData.spellManaCost(player,CloverMagicData.baseSpellManaCost(school,0))); CloverEntranceExamServerHandler.recordSpellCast(player); }
    /**
     * Rejects allies in either direction, pets owned by the caster, riding entities, creative
     * players, and players who cannot be harmed or are on a server without PvP.
     */
    public static boolean validTarget(ServerPlayer p, LivingEntity t) { return t!=null&&t.isAlive()&&t!=p&&!t.isSpectator()&&!(t instanceof ArmorStand)&&!(t instanceof ExercitusLeonumWarriorEntity)&&!t.isPassenger()&&!p.isAlliedTo(t)&&!t.isAlliedTo(p)&&(!(t instanceof TamableAnimal pet)||!p.getUUID().equals(pet.getOwnerUUID()))&&(!(t instanceof Player other)||(!other.isCreative()&&p.canHarmPlayer(other)&&p.server.isPvpAllowed())); }
    /**
     * Grounded means no water or lava and a collision shape in the block 0.15 below the feet.
     */
    private static boolean grounded(LivingEntity e) { return !e.isInWater() && !e.isInLava() && !e.level().getBlockState(BlockPos.containing(e.position().add(0,-.15,0))).getCollisionShape(e.level(),BlockPos.containing(e.position().add(0,-.15,0))).isEmpty(); }
    /**
     * Needs a clear eye-to-centre ray, then samples the line between the feet every half block. A
     * 10-block gap gives 20 steps and 21 samples. Each sample must hit an upward face within 1.2
     * above to 2 below, and may differ by at most 1.3 in height from the previous one.
     */
    public static boolean groundPath(LivingEntity p, LivingEntity t) { if(t==null||t.level()!=p.level()||t.distanceToSqr(p)>576||!(grounded(p)&&grounded(t))) return false; if(p.level().clip(new ClipContext(p.getEyePosition(),t.getBoundingBox().getCenter(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)).getType()!=HitResult.Type.MISS) return false; Vec3 a=p.position(), b=t.position(); int steps=Math.max(1,(int)Math.ceil(a.distanceTo(b)*2)); double y=a.y; for(int i=0;i<=steps;i++){ Vec3 base=a.lerp(b,i/(double)steps); BlockHitResult hit=p.level().clip(new ClipContext(base.add(0,1.2,0),base.add(0,-2,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)); if(hit.getType()==HitResult.Type.MISS||hit.getDirection()!=Direction.UP||Math.abs(hit.getLocation().y-y)>1.3) return false; y=hit.getLocation().y; } return true; }
    /**
     * Tries a side wall first. The spot is pushed out by half the width plus 0.12 and lowered by
     * half the height, so the body is centred on the hit point. Otherwise it scans for an upward
     * face from 2 above to 6 below the hit point, pulled back 0.65 along the face normal.
     * Candidates farther than 50 blocks (2500 squared) are skipped, and null means nothing
     * qualified.
     */
    public static Vec3 blinkDestination(ServerPlayer p) { Vec3 eye=p.getEyePosition(), end=eye.add(p.getLookAngle().scale(50)); BlockHitResult hit=p.level().clip(new ClipContext(eye,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)); Vec3 loc=hit.getType()==HitResult.Type.MISS?end:hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(.65)); if(hit.getType()!=HitResult.Type.MISS&&hit.getDirection().getAxis().isHorizontal()){Vec3 wall=hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(p.getBbWidth()/2.0F+.12)).add(0,-p.getBbHeight()/2.0F,0); if(wall.distanceToSqr(p.position())<=2500&&safe(p,wall)) return wall;} for(int below=2;below>=-6;below--){BlockHitResult floor=p.level().clip(new ClipContext(loc.add(0,below+.1,0),loc.add(0,below-1,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)); if(floor.getType()!=HitResult.Type.MISS&&floor.getDirection()==Direction.UP){Vec3 feet=floor.getLocation().add(0,.02,0); if(feet.distanceToSqr(p.position())<=2500&&safe(p,feet))return feet;}} return null; }
    /**
     * The box is moved by the offset from the current position to test the destination for
     * collisions.
     */
    public static boolean safe(LivingEntity p, Vec3 feet) { ServerLevel level=(ServerLevel)p.level(); BlockPos pos=BlockPos.containing(feet); return level.hasChunkAt(pos)&&level.getWorldBorder().isWithinBounds(pos)&&level.getFluidState(pos).isEmpty()&&level.noCollision(p,p.getBoundingBox().move(feet.subtract(p.position())))&&supported(p,feet); }
    /**
     * The footing is a solid block just below the feet or, failing that, an adjacent wall to cling
     * to.
     */
    private static boolean supported(LivingEntity p, Vec3 feet) { if(!p.level().getBlockState(BlockPos.containing(feet.add(0,-.05,0))).getCollisionShape(p.level(),BlockPos.containing(feet.add(0,-.05,0))).isEmpty()) return true; return wallNormal(p,feet)!=Vec3.ZERO; }
    /**
     * Each cast runs from mid-body toward the wall, opposite the normal, and must hit the face
     * pointing back at the body. The returned normal points away from the wall. Callers compare
     * against Vec3.ZERO by reference, which works because this method returns that same constant.
     */
    private static Vec3 wallNormal(LivingEntity p, Vec3 feet) { Vec3 middle=feet.add(0,p.getBbHeight()/2.0F,0); for(Direction d:Direction.Plane.HORIZONTAL){Vec3 n=Vec3.atLowerCornerOf(d.getNormal()); BlockHitResult hit=p.level().clip(new ClipContext(middle,middle.subtract(n.scale(p.getBbWidth()/2.0F+.25)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)); if(hit.getType()!=HitResult.Type.MISS&&hit.getDirection()==d)return n;} return Vec3.ZERO; }
    /**
     * Travelers take no fall damage in any phase.
     */
    @SubscribeEvent public static void fall(LivingFallEvent event){ if(traveling(event.getEntity())){event.setCanceled(true);event.getEntity().fallDistance=0.0F;}}
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // The keys are copied because tickPlayer may remove entries. Players no longer online are
        // dropped without end.
        for (UUID id : List.copyOf(CHANNELS.keySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(id); if (player == null) { CHANNELS.remove(id); continue; } tickPlayer(player);
        }
    }
    public static void tickPlayer(ServerPlayer player) {
        Channel s = CHANNELS.get(player.getUUID());
        if (s == null) return;
            long time = player.serverLevel().getGameTime();
            // Losing life, spectating, switching magic, riding, or being restrained, frozen or
            // bound forces full removal.
            if (!player.isAlive()||player.isSpectator()||!"shadow".equals(CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player)))||player.isPassenger()||CloverShadowRestraintHandler.restrained(player)||CloverBlackHoleServerHandler.isFrozen(player)||CloverDarkBindingServerHandler.isBound(player)) { end(player, true); return; }
            // Plain held channels time out 12 ticks after the last input. Phase 2 is exempt so the
            // exit can finish.
            if (s.phase != 2 && !s.blink && !s.follow && time - s.lastInput > 12) { end(player, false); return; }
            // Every 5 ticks, travel drains 15 and immobilization drains 10, which is 60 and 40 per
            // second. A failed drain ends softly.
            if (s.phase != 2 && time % 5 == 0 && !CloverMagicServerHandler.trySpendManaDrain(player, s.spell == 0 ? 15.0 : 10.0, "Shadow channel")) { end(player, false); return; }
            if (s.spell == 0) {
                player.fallDistance = 0;
                // A follower is teleported onto the target every tick. A fresh shift press (down
                // now, up last tick) ends it, but only after 20 ticks.
                if(s.follow){ if(!s.target.isAlive()||s.target.isRemoved()||s.target.level()!=player.level()||s.target.isSpectator()){end(player,true);return;} boolean shiftDown=player.isShiftKeyDown(); if(shiftDown&&!s.shiftWasDown&&time-s.phaseStart>=20){end(player,false);return;} s.shiftWasDown=shiftDown; player.setDeltaMovement(Vec3.ZERO); player.teleportTo(player.serverLevel(),s.target.getX(),s.target.getY(),s.target.getZ(),player.getYRot(),player.getXRot()); }
                // Blink, and plain travel outside phase 1, pin the caster to the anchor, freezing
                // them during entry and exit.
                if (s.blink || !s.follow && s.phase != 1) { player.setDeltaMovement(Vec3.ZERO); if (player.position().distanceToSqr(s.anchor) > 1.0E-3) player.teleportTo(player.serverLevel(), s.anchor.x, s.anchor.y, s.anchor.z, player.getYRot(), player.getXRot()); }
                // Entry phase 0 lasts 20 ticks.
                if (s.phase == 0 && time - s.phaseStart >= 20) { s.phase = 1; s.phaseStart = time; }
                // After 20 hidden ticks the blink lands if the spot is still safe, facing away
                // from any wall. A normal of (0,0,1) gives atan2(0,1) = 0°. If the spot is unsafe
                // the caster stays, but either way the channel enters exit phase 2.
                if (s.blink && s.phase == 1 && time - s.phaseStart >= 20) { if (safe(player, s.destination)) { Vec3 w = wallNormal(player, s.destination); float y = w == Vec3.ZERO ? player.getYRot() : (float) Math.toDegrees(Math.atan2(-w.x, w.z)); player.teleportTo(player.serverLevel(), s.destination.x, s.destination.y, s.destination.z, y, 0); player.setYBodyRot(y); player.setYHeadRot(y); s.anchor = player.position(); } s.phase = 2; s.phaseStart = time; burst(player); }
                // Exit phase 2 lasts 20 ticks, then the channel is fully removed.
                if (s.phase == 2 && time - s.phaseStart >= 20) { end(player, true); return; }
                // Every 3 ticks while hidden, mobs within 48 blocks that target the caster drop
                // the target and stop pathing.
                if (s.phase == 1&&time%3==0) for(Mob mob:player.serverLevel().getEntitiesOfClass(Mob.class,player.getBoundingBox().inflate(48))) if(mob.getTarget()==player){mob.setTarget(null);mob.getNavigation().stop();}
            } else { if (!validTarget(player, s.target) || !groundPath(player, s.target)) { end(player, true); return; } if (time - s.phaseStart >= 10) { if(s.targetAnchor == null) s.targetAnchor = s.target.position(); pin(s.target,s.targetAnchor); if(time%20==0) CloverSpellProgressionData.addBindingXp(player,"Shadow Immobilization",20L); } }
            if (time % 3 == 0) sync(player, s);
    }
    /**
     * hurtMarked makes the zeroed velocity reach clients. A teleport happens only after drifting
     * more than 0.01 blocks.
     */
    private static void pin(LivingEntity target, Vec3 anchor) { target.setDeltaMovement(Vec3.ZERO); target.hurtMarked = true; if (target.position().distanceToSqr(anchor) > 1.0E-4) target.teleportTo(anchor.x, anchor.y, anchor.z); if (target instanceof Mob mob) mob.getNavigation().stop(); }
    /**
     * Pins again after each entity's own tick, undoing movement from that tick. Every channel is
     * scanned for every ticking entity.
     */
    @SubscribeEvent public static void rootTick(EntityTickEvent.Post event) { if (event.getEntity().level().isClientSide) return; for (Channel s : CHANNELS.values()) if (s.spell == 1 && s.target == event.getEntity() && s.targetAnchor != null) pin(s.target,s.targetAnchor); }
    /**
     * remove=false on a travel channel starts the exit phase at the current position. It also
     * clears blink and follow so the anchor hold applies, and it does nothing if the channel is
     * already in phase 2.
     */
    public static void end(ServerPlayer player, boolean remove) {
        Channel s = CHANNELS.get(player.getUUID());
        if (s == null) return;
        if (!remove && s.spell == 0) { if (s.phase != 2) { s.anchor = player.position(); s.phase=2; s.phaseStart=player.serverLevel().getGameTime(); s.blink=false;s.follow=false; sync(player,s); } return; }
        CHANNELS.remove(player.getUUID());
        // Removing both modifiers undoes travelAttributes. For spell 1 these ids were never added.
        player.fallDistance=0; player.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SPEED); player.getAttribute(Attributes.STEP_HEIGHT).removeModifier(STEP);
        // The cooldown starts only on full removal, not when exit phase 2 begins.
        int t=CloverMagicData.findMagicType("shadow"); CloverMagicServerHandler.setSpellCooldown(player,t,s.spell,CloverProgressionData.spellCooldownTicks(player,CloverMagicData.baseSpellCooldownTicks(t,s.spell,false)));
        // Spell -1 tells tracking clients and the caster that the channel is over.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,new CloverShadowStatePayload(player.getUUID(),-1,0,0,0.0,0.0,0.0),new CustomPacketPayload[0]); CloverMagicServerHandler.syncState(player);
    }
    // The sent phase also carries the follow (+8) and blink (+4) modes.
    private static void sync(ServerPlayer p, Channel s) { Vec3 v=s.target==null?p.position():s.target.position(); if(s.spell==0) v=s.follow?new Vec3(s.target.getId(),s.target.getEyeHeight(),0):s.blink&&s.phase==2?wallNormal(p,p.position()):Vec3.ZERO; PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,new CloverShadowStatePayload(p.getUUID(),s.spell,s.phase+(s.follow?8:s.blink?4:0),(int)(p.serverLevel().getGameTime()-s.phaseStart),v.x,v.y,v.z),new CustomPacketPayload[0]); }
    /**
     * Plays 18 ink particles near the feet and a low-pitched teleport sound, used at cast start
     * and on blink arrival.
     */
    private static void burst(ServerPlayer p) { p.serverLevel().sendParticles(ParticleTypes.SQUID_INK,p.getX(),p.getY()+.2,p.getZ(),18,.35,.15,.35,.02); p.serverLevel().playSound(null,p.blockPosition(),SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,.6f,.5f); }
    /**
     * Mobs cannot acquire a hidden (phase 1) traveler as a new target.
     */
    @SubscribeEvent public static void targeting(LivingChangeTargetEvent event) { if(event.getNewAboutToBeSetTarget()!=null&&submerged(event.getNewAboutToBeSetTarget())) event.setNewAboutToBeSetTarget(null); }
    /**
     * Attacks are blocked during second sight, travel of any kind, or paralysis. The next three
     * listeners apply the same rule to block breaking, block use and item use.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void attack(AttackEntityEvent event) { if(CloverSecondSightHandler.active(event.getEntity())||traveling(event.getEntity())||CloverNachtDevilHandler.paralyzed(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void dig(PlayerInteractEvent.LeftClickBlock event) { if(CloverSecondSightHandler.active(event.getEntity())||traveling(event.getEntity())||CloverNachtDevilHandler.paralyzed(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void place(PlayerInteractEvent.RightClickBlock event) { if(CloverSecondSightHandler.active(event.getEntity())||traveling(event.getEntity())||CloverNachtDevilHandler.paralyzed(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void use(PlayerInteractEvent.RightClickItem event) { if(CloverSecondSightHandler.active(event.getEntity())||traveling(event.getEntity())||CloverNachtDevilHandler.paralyzed(event.getEntity())) event.setCanceled(true); }
    /**
     * Followers ignore suffocation from being teleported into the target. Damage caused by a
     * traveler is cancelled.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void outgoing(LivingIncomingDamageEvent event) { Channel s=CHANNELS.get(event.getEntity().getUUID()); if(s!=null&&s.follow&&event.getSource().is(DamageTypes.IN_WALL)){event.setCanceled(true);return;} if(event.getSource().getEntity()!=null&&traveling(event.getSource().getEntity())) event.setCanceled(true); }
    /**
     * An immobilizing caster loses the spell on taking any damage.
     */
    @SubscribeEvent public static void hit(LivingDamageEvent.Post event) { if(event.getNewDamage()>0.0F&&event.getEntity() instanceof ServerPlayer p) { Channel s=CHANNELS.get(p.getUUID()); if(s!=null&&s.spell==1)end(p,true); } }
    /**
     * Travelers cannot jump, because their vertical velocity is zeroed while horizontal velocity
     * is kept.
     */
    @SubscribeEvent public static void jump(LivingEvent.LivingJumpEvent event) { if(traveling(event.getEntity())) event.getEntity().setDeltaMovement(event.getEntity().getDeltaMovement().multiply(1,0,1)); }
    /**
     * Logout, dimension change and death all force full removal, so cooldowns and attribute
     * cleanup still apply.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if(event.getEntity() instanceof ServerPlayer p) end(p,true); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if(event.getEntity() instanceof ServerPlayer p) end(p,true); }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if(event.getEntity() instanceof ServerPlayer p) end(p,true); }
    /**
     * Channels of players still listed are ended first. Clearing afterwards drops any leftovers.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { for(ServerPlayer p:event.getServer().getPlayerList().getPlayers()) end(p,true); CHANNELS.clear(); }
    /**
     * phase is 0 for entry, 1 for hidden and 2 for exit; spell 1 stays in 0, and phaseStart then
     * times its 10-tick pin delay. lastInput drives the 12-tick timeout. targetAnchor stays null
     * until pinning begins.
     */
    private static final class Channel { final int spell; long phaseStart,lastInput; int phase; boolean blink,follow,shiftWasDown; Vec3 anchor,destination,targetAnchor; final LivingEntity target; Channel(int spell,long now,Vec3 anchor,LivingEntity target){this.spell=spell;lastInput=now;phaseStart=now;this.anchor=anchor;this.target=target;}}
}
