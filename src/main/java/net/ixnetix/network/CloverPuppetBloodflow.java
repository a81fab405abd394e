/*
 * Lets a player take over a marked enemy's body and drive it from the server. prepare and cast
 * check the target, then start a possession: a Puppet is stored under both the caster's UUID and
 * the body's UUID. input stores the latest client controls. The server tick handler replays those
 * controls onto the body each tick and ends possessions that stop meeting their conditions.
 * release undoes everything, and it is also called on logout. While controls runs, the static
 * executing field names the body, so controlled() does not block that body's own actions.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.CloverPossessedBossKit;
import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.mixin.PuppetLivingAccess;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side control of a body possessed through Puppet Bloodflow. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverPuppetBloodflow {
    /**
     * Persistent-data key holding the UUID of the caster who marked this entity; UNTIL holds the
     * game time at which the mark expires.
     */
    public static final String MARK = "ixnetix_magic_curse_blood_donor";
    public static final String UNTIL = "ixnetix_magic_curse_blood_until";
    /**
     * Keyed by caster UUID. VICTIMS holds the same Puppet objects keyed by body UUID, so both maps
     * must be updated together, as cast and release do.
     */
    private static final Map<UUID, Puppet> ACTIVE = new HashMap<>();
    private static final Map<UUID, Puppet> VICTIMS = new HashMap<>();
    /**
     * Entity whose actions are currently being driven by this class; controlled() exempts it.
     */
    private static Entity executing;

    public static boolean enabled() {
        return true;
    }

    /**
     * Mutable state of one possession. flags and previousFlags are compared to detect rising and
     * falling edges of buttons, and age counts ticks toward duration.
     */
    private static final class Puppet {
        final ServerPlayer caster; final LivingEntity body; final ServerLevel level; final int duration; int age;
        int flags, previousFlags, spell, charge; long lastInput; float forward, side, yaw, pitch; final Vec3 casterAnchor;
        final CloverPossessedBossKit kit; final CloverPossessedCasting casting; int dashTicks, dashCooldown; Vec3 dashDirection = Vec3.ZERO;
        Puppet(ServerPlayer caster, LivingEntity body, float plunder) { this.caster = caster; this.body = body; kit = new CloverPossessedBossKit(body);
            casting = new CloverPossessedCasting(body, kit); level = caster.serverLevel(); casterAnchor = caster.position(); lastInput = level.getGameTime(); yaw = body.getYRot(); pitch = body.getXRot();
            // Plunder is clamped to 1 to 5 and adds 75 ticks per step above 1; for example, 3
            // gives 300 + 150 = 450 ticks and 5 gives 600.
            duration = 300 + Math.round((Math.clamp(plunder, 1.0F, 5.0F) - 1.0F) * 75.0F);
            // A player body starts on its first discovered spell of its active magic; any other
            // body starts on spell 0.
            if (body instanceof ServerPlayer victim) { int magic = CloverMagicServerHandler.getActiveMagicType(victim);
                for (int i = 0; i < CloverMagicData.spellCount(magic); i++) if (CloverSpellDiscoveryData.isDiscovered(victim, magic, i)) { spell = i; break; } }
        }
    }

    public static boolean matches(int magic, int spell) {
        return "blood_witch_queen".equals(CloverMagicData.magicId(magic)) && spell == 4;
    }

    public static boolean active(ServerPlayer caster) { return ACTIVE.containsKey(caster.getUUID()); }

    public static boolean possessed(Entity entity) { return entity != null && VICTIMS.containsKey(entity.getUUID()); }

    /**
     * An entity counts as controlled if it carries a hidden puppet owner tag, or if it is
     * possessed or a queen puppet, except while it is the entity being executed.
     */
    public static boolean controlled(Entity entity) {
        return entity != null && (entity.getPersistentData().hasUUID("ixnetix_puppet_hidden_owner")
                || (executing != entity && (VICTIMS.containsKey(entity.getUUID()) || CloverQueenPuppet.active(entity))));
    }

    /**
     * Marks last 6000 ticks from the target's current game time, and a caster cannot mark
     * themselves. Marking again overwrites the owner and resets the expiry.
     */
    public static void mark(ServerPlayer caster, LivingEntity target) {
        if (target == caster) return; CompoundTag data = target.getPersistentData();
        data.putUUID(MARK, caster.getUUID()); data.putLong(UNTIL, target.level().getGameTime() + 6000L);
    }

    /**
     * Only the caster who set the mark passes, and only while the stored expiry is still in the
     * future.
     */
    public static boolean treated(ServerPlayer caster, LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        return data.hasUUID(MARK) && data.getUUID(MARK).equals(caster.getUUID())
                && data.getLong(UNTIL) > target.level().getGameTime();
    }

    private static LivingEntity aimed(ServerPlayer caster, double range) { return CloverManaZoneProjectilePlacement.findLookedAtTarget(caster, range); }
    private static boolean allowed(ServerPlayer caster, LivingEntity target) {
        return CloverShadowServerHandler.validTarget(caster, target) && !CloverBlackCrescentHandler.friendly(caster, target);
    }
    /**
     * A body is obstructed by any restraint other than a scaffold, or by a scaffold binding held
     * by someone other than this caster.
     */
    private static boolean obstructed(ServerPlayer caster, LivingEntity target) { return CloverRestraintGate.blockedExceptScaffold(target)
            || (CloverBloodScaffold.bound(target) && !CloverBloodScaffold.heldBy(caster, target)); }

    /**
     * Returns the looked-at target only if every check passes, in this order: aim within 24
     * blocks, valid and not friendly, marked by this caster, not obstructed, in line of sight, and
     * has a compatible magic. Otherwise it returns null, messaging the caster only when notify is
     * set.
     */
    public static LivingEntity prepare(ServerPlayer caster, boolean notify) {
        if (!enabled()) { if (notify) caster.displayClientMessage(Component.literal("Puppet Bloodflow is WIP and currently disabled"), true); return null; }
        LivingEntity target = aimed(caster, 24.0);
        if (target == null || !allowed(caster, target) || !treated(caster, target) || obstructed(caster, target) || !caster.hasLineOfSight(target)) {
            if (notify) caster.displayClientMessage(Component.literal("Aim at an enemy within 24 blocks marked by your Scaffold or Blood Cocoon in the last 5 minutes"), true);
            return null;
        }
        if (CloverPuppetAvatar.magic(target) < 0) {
            if (notify) caster.displayClientMessage(Component.literal("This body has no compatible player magic"), true); return null;
        }
        return target;
    }

    /**
     * A target that passes the checks goes to CloverPuppetAvatar.begin. The code after that return
     * transfers the scaffold, releases any earlier possession by this caster and registers the new
     * Puppet in both maps.
     */
    public static void cast(ServerPlayer caster, LivingEntity target, float plunder) {
        if (!enabled()) return;
        if (target != null && allowed(caster, target) && treated(caster, target) && !obstructed(caster, target)) {
            CloverPuppetAvatar.begin(caster, target, plunder); return;
        }
        if (target == null || !allowed(caster, target)
                || !treated(caster, target) || VICTIMS.containsKey(target.getUUID()) || obstructed(caster, target)) return;
        CloverBloodScaffold.transfer(caster, target); release(caster);
        Puppet puppet = new Puppet(caster, target, plunder); ACTIVE.put(caster.getUUID(), puppet); VICTIMS.put(target.getUUID(), puppet);
        // Any spell the body's own player was charging is cancelled, so it cannot finish while the
        // body is under control.
        if (target instanceof ServerPlayer controlled) { CloverMagicServerHandler.cancelActiveSpellCharge(controlled); controlled.displayClientMessage(Component.literal("Puppet Bloodflow: your body is being controlled"), true); }
        if (target instanceof Mob mob) mob.getNavigation().stop();
        caster.displayClientMessage(Component.literal("Possession active. Switch Spell to cycle; Sneak + Use Spell to return."), true);
        sync(puppet);
    }

    public static void command(ServerPlayer caster) { if (caster.isShiftKeyDown()) release(caster); }

    /**
     * The previous executing value is restored in finally, so nested calls and exceptions leave
     * the outer entity in place.
     */
    public static void authorized(Entity entity, Runnable action) { Entity previous = executing; executing = entity; try { action.run(); } finally { executing = previous; } }

    /**
     * Avatar mode takes priority and only reacts to flag 256, which ends it. Packets with a NaN or
     * infinite axis are dropped before any state changes, and flag 128 releases the possession.
     */
    public static void input(ServerPlayer caster, CloverPuppetControlPayload packet) {
        if (CloverPuppetAvatar.active(caster)) { if ((packet.flags() & 256) != 0) CloverPuppetAvatar.end(caster); return; }
        Puppet puppet = ACTIVE.get(caster.getUUID()); if (puppet == null) return;
        if (!Float.isFinite(packet.forward()) || !Float.isFinite(packet.side()) || !Float.isFinite(packet.yaw()) || !Float.isFinite(packet.pitch())) return;
        if ((packet.flags() & 128) != 0) { release(caster); return; }
        puppet.forward = Math.clamp(packet.forward(),-1,1); puppet.side = Math.clamp(packet.side(),-1,1);
        // The modulo keeps the sign, so -370 becomes -10. lastInput marks the packet's arrival for
        // the staleness check in controls.
        puppet.yaw = packet.yaw()%360; puppet.pitch = Math.clamp(packet.pitch(),-90,90); puppet.flags = packet.flags(); puppet.lastInput = puppet.level.getGameTime();
    }

    /**
     * Applies one tick of stored input to the body, in this order: staleness, caster pinning,
     * rotation, movement, dash, attack, spell cycling, casting. At the end it saves flags as
     * previousFlags for edge detection.
     */
    private static void controls(Puppet puppet) {
        LivingEntity body = puppet.body; ServerPlayer caster = puppet.caster;
        // If more than 10 ticks pass without input, controls are zeroed and the cast bit is
        // cleared from previousFlags, so the next tick sees no release edge and fires no spell.
        // Casting is cancelled instead.
        if (puppet.level.getGameTime() - puppet.lastInput > 10) { puppet.side = 0; puppet.forward = 0; puppet.flags = 0; puppet.previousFlags &= ~4; puppet.casting.cancel(); if (body instanceof ServerPlayer b) CloverMagicServerHandler.cancelActiveSpellCharge(b); }
        // The caster is pinned: any drift beyond 0.1 blocks from the anchor (0.01 squared)
        // teleports them back.
        caster.setDeltaMovement(Vec3.ZERO); if (caster.position().distanceToSqr(puppet.casterAnchor) > 0.01) caster.teleportTo(puppet.casterAnchor.x, puppet.casterAnchor.y, puppet.casterAnchor.z);
        body.setYRot(puppet.yaw); body.setYHeadRot(puppet.yaw); body.setYBodyRot(puppet.yaw); body.setXRot(puppet.pitch); if (body instanceof Mob mob) mob.getNavigation().stop();
        double radians = Math.toRadians(puppet.yaw); double speed = body.getAttribute(Attributes.MOVEMENT_SPEED) == null ? 0.2 : Math.clamp(body.getAttributeValue(Attributes.MOVEMENT_SPEED), 0.05,0.6);
        // Forward is along (-sin yaw, cos yaw) and strafe along (cos yaw, sin yaw); at yaw 0,
        // forward 1 gives (0, 0, 1). Diagonal input of length √2 is normalized to 1 on the next
        // line.
        Vec3 move = new Vec3(-Math.sin(radians)*puppet.forward + Math.cos(radians)*puppet.side, 0, Math.cos(radians)*puppet.forward + Math.sin(radians)*puppet.side);
        if (move.lengthSqr() > 1) move = move.normalize();
        body.setShiftKeyDown((puppet.flags & 16) != 0); body.setSprinting((puppet.flags & 64) != 0 && !body.isShiftKeyDown()); body.setPose(body.isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
        if (body.onGround() && (puppet.flags & 1) != 0) ((PuppetLivingAccess)body).ixnetix$jump();
        if (body.isInWater() && (puppet.flags & 1) != 0) body.setDeltaMovement(body.getDeltaMovement().add(0, 0.04, 0));
        // A dash starts on the rising edge of flag 32, when the cooldown is 0 and the kit is not
        // moving the body. It lasts 6 ticks, sets a 60-tick cooldown and follows the move
        // direction, or the facing direction when there is almost no input.
        if (puppet.dashCooldown > 0) puppet.dashCooldown--; if ((puppet.flags & 32) != 0 && (puppet.previousFlags & 32) == 0 && puppet.dashCooldown == 0 && !puppet.kit.moving()) { puppet.dashTicks = 6; puppet.dashCooldown = 60; puppet.dashDirection = move.lengthSqr() > .01 ? move.normalize() : Vec3.directionFromRotation(0, puppet.yaw); }
        if (body instanceof JackTheRipperEntity jack && jack.lastStandActive()) body.move(MoverType.SELF, new Vec3(0, Math.min(0, body.getDeltaMovement().y - .08), 0));
        if (!puppet.kit.moving()) {
            // During a dash, horizontal velocity is forced to 0.9 along the dash direction and
            // vertical velocity is kept.
            if (puppet.dashTicks-- > 0) body.setDeltaMovement(puppet.dashDirection.scale(.9).add(0, body.getDeltaMovement().y, 0));
            // Move the body through its own travel; the mob's noAi flag is lifted around the call and restored after.
            body.setSpeed((float) (body.getAttribute(Attributes.MOVEMENT_SPEED) == null ? .1 : Math.clamp(body.getAttributeValue(Attributes.MOVEMENT_SPEED), .05, .6)));
            boolean hadAi = body instanceof Mob mob && mob.isNoAi(); if (body instanceof Mob mob) mob.setNoAi(false);
            // Sneaking scales the input to 0.3.
            body.travel(new Vec3(puppet.side * (body.isShiftKeyDown() ? .3 : 1), 0, puppet.forward * (body.isShiftKeyDown() ? .3 : 1)));
            if (body instanceof Mob mob) mob.setNoAi(hadAi);
        }
        ((PuppetLivingAccess)body).ixnetix$swingTick(); body.hurtMarked = true;
        // Player bodies get a restraint correction on even ticks only.
        if (body instanceof ServerPlayer b && puppet.age % 2 == 0) CloverRestraintCorrection.correct(b);
        // On the rising edge of flag 8, the charge is dropped and the spell index advances. It
        // then wraps: player bodies skip undiscovered spells over at most spellCount tries,
        // bandits check their 5 slots, and other bodies wrap by kit count. For example, with 4
        // spells, index 3 goes to 4 and then wraps to 0.
        if ((puppet.flags&8)!=0&&(puppet.previousFlags&8)==0){ if (body instanceof ServerPlayer b) CloverMagicServerHandler.cancelActiveSpellCharge(b); puppet.charge=0;puppet.previousFlags&=~4;puppet.spell++;
            if (body instanceof ServerPlayer b){int magic=CloverMagicServerHandler.getActiveMagicType(b);for(int i=0;i<CloverMagicData.spellCount(magic);i++){puppet.spell%=CloverMagicData.spellCount(magic);if(CloverSpellDiscoveryData.isDiscovered(b,magic,puppet.spell))break;puppet.spell++;}} else if(body instanceof BanditEntity bandit){for(int i=0;i<5;i++){puppet.spell%=5;if(CloverBanditServerHandler.possessedSpellAvailable(bandit,puppet.spell))break;puppet.spell++;}} else puppet.spell %= puppet.kit.count(); showSpell(puppet); }
        // Holding flag 2 swings every 10th tick of age, and hits the aimed entity only if it is
        // within 4 blocks (16 squared).
        LivingEntity aim = lookTarget(puppet, 40); if ((puppet.flags&2)!=0&&puppet.age%10==0){body.swing(InteractionHand.MAIN_HAND,true);if(aim!=null&&aim.distanceToSqr(body)<16){if(body instanceof ServerPlayer b)b.attack(aim);else if(body instanceof Mob mob)mob.doHurtTarget(aim);}}
        boolean currentCast = (puppet.flags & 4) != 0;
        boolean previousCast = (puppet.previousFlags & 4) != 0;
        // Player bodies use charge phases: 0 on the first held tick, 1 while still held, and 2 on
        // release with the accumulated charge, which is then reset.
        if (body instanceof ServerPlayer victim) {
            int magic = CloverMagicServerHandler.getActiveMagicType(victim);
            if (currentCast) {
                puppet.charge++;
                CloverMagicServerHandler.handleSpellUse(victim, previousCast ? 1 : 0, magic, puppet.spell, puppet.charge);
            } else if (previousCast) {
                CloverMagicServerHandler.handleSpellUse(victim, 2, magic, puppet.spell, puppet.charge);
                puppet.charge = 0;
            }
        } else if (puppet.kit.supported() || body instanceof BanditEntity) {
            puppet.casting.input(currentCast, puppet.spell, aim);
        }
        puppet.casting.tick();
        puppet.previousFlags = puppet.flags;
    }

    /**
     * Casts a ray of the given range from the body's eyes, cut short at the first solid block.
     * Among allowed entities near the ray, it picks the nearest whose hitbox, grown by 0.25, the
     * ray crosses; because distance starts at the block hit, nothing behind a wall can win.
     */
    private static LivingEntity lookTarget(Puppet puppet, double range) { Vec3 from = puppet.body.getEyePosition(); Vec3 to = from.add(puppet.body.getLookAngle().scale(range)); to = puppet.level.clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,puppet.body)).getLocation(); LivingEntity best=null; double distance=from.distanceToSqr(to); for(LivingEntity entity:puppet.level.getEntitiesOfClass(LivingEntity.class,new AABB(from,to).inflate(1),e->e!=puppet.body&&allowed(puppet.caster,e))){var hit=entity.getBoundingBox().inflate(.25).clip(from,to); if(hit.isPresent()&&hit.get().distanceToSqr(from)<distance){best=entity;distance=hit.get().distanceToSqr(from);}}return best; }
    private static String magicName(LivingEntity body) {
        if (body instanceof ServerPlayer victim) return CloverMagicData.magicName(CloverMagicServerHandler.getActiveMagicType(victim));
        if (body instanceof BanditEntity) {
            String attribute = body.getPersistentData().getString("ixnetix_bandit_attribute");
            // A bandit's stored attribute is shown with its first letter capitalized, so "fire"
            // becomes "Fire", and "None" is shown when empty.
            return attribute.isEmpty() ? "None" : Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
        }
        return body instanceof JackTheRipperEntity ? "Slash"
                    : body instanceof MarsEntity ? "Mineral" : body instanceof YunoSpadeRaidEntity ? "Wind / Star"
                    : body instanceof YunoGrinberryallEntity ? "Wind" : body instanceof AstaEntity ? "Anti-Magic"
                    : body instanceof CloverYamiEntity ? "Dark" : body instanceof MereoleonaEntity || body instanceof MagnaSwingEntity ? "Fire" : "None";
    }
    private static void showSpell(Puppet puppet){
        String spell = puppet.body instanceof ServerPlayer victim
                ? CloverMagicData.spellName(CloverMagicServerHandler.getActiveMagicType(victim), puppet.spell)
                : puppet.body instanceof BanditEntity bandit ? CloverBanditServerHandler.possessedSpellName(bandit, puppet.spell) : puppet.kit.name(puppet.spell);
        CloverPuppetSpellInfo info = puppet.body instanceof ServerPlayer victim
                ? CloverMagicServerHandler.possessedSpellInfo(victim, puppet.spell)
                : puppet.casting.info(puppet.spell);
        // The charge array is [charge ticks, output, cap]; for non-player bodies the ticks are 0
        // unless the body is charging.
        double[] charge = puppet.body instanceof ServerPlayer victim ? CloverMagicServerHandler.possessedCharge(victim)
                : new double[]{puppet.casting.charging() ? puppet.casting.ticks() : 0, puppet.casting.output(), CloverPossessedCasting.cap(puppet.body)};
        boolean anti = puppet.body instanceof AstaEntity || puppet.body instanceof ServerPlayer victim
                && CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(victim)).equals("anti_magic");
        // The remaining time sent to the caster is duration minus age, in ticks.
        PacketDistributor.sendToPlayer(puppet.caster, new CloverPuppetStatusPayload(spell, magicName(puppet.body), puppet.duration - puppet.age, info.details(), info.remaining(), info.cast(), CloverPossessedCasting.mana(puppet.body), CloverPossessedCasting.maximum(puppet.body), anti, (int)charge[0], charge[1], charge[2]));
    }
    /**
     * The map is iterated over a copy because release removes entries. A possession ends when time
     * runs out, when either side dies, leaves, is a spectator or changes level, when a player body
     * goes creative, when the bodies are more than 64 blocks apart (4096 squared), when the body
     * rides something, when the target stops being valid or marked, or when the caster is
     * restrained. The body is set as executing around controls; status syncs every 2 ticks and
     * spell info every 20.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){for(Puppet p:List.copyOf(ACTIVE.values())){ServerPlayer c=p.caster;LivingEntity b=p.body;if(!enabled()||++p.age>=p.duration||!c.isAlive()||c.hasDisconnected()||c.isSpectator()||!b.isAlive()||b.isRemoved()||b.isSpectator()||c.level()!=p.level||b.level()!=p.level||(b instanceof ServerPlayer sp&&(sp.hasDisconnected()||sp.isCreative()))||c.distanceToSqr(b)>4096||b.isPassenger()||!allowed(c,b)||!treated(c,b)||CloverRestraintGate.blocked(c)){release(c);continue;}executing=b;try{if(CloverRestraintGate.blocked(b)){release(c);continue;}controls(p);}finally{executing=null;}if(p.age%2==0)sync(p);if(p.age%20==0)showSpell(p);}}
    // Modes 16/17 start the puppet view for the body's trackers and the caster; release sends -16/-17.
    private static void sync(Puppet p){showSpell(p);PacketDistributor.sendToPlayersTrackingEntityAndSelf(p.body,new CloverFinralGatePayload(p.body.getUUID(),16,p.body.position(),p.body.getYRot(),p.body.getId()));PacketDistributor.sendToPlayer(p.caster,new CloverFinralGatePayload(p.caster.getUUID(),17,p.body.position(),0,p.body.getId()));}
    /**
     * Removes the possession from both maps, cancels casting, stops the kit and clears pending
     * player casts. It resets movement and pose, sends -16/-17 to end the view, and teleports a
     * player body to its own position so its client resyncs. Calling it with no active possession
     * does nothing.
     */
    public static void release(ServerPlayer caster){Puppet p=ACTIVE.remove(caster.getUUID());if(p==null)return;VICTIMS.remove(p.body.getUUID());p.casting.cancel();p.kit.stop();if(p.body instanceof ServerPlayer bodyPlayer)CloverMagicServerHandler.cancelPendingCastForBinding(bodyPlayer);p.body.setDeltaMovement(Vec3.ZERO);p.body.setShiftKeyDown(false);p.body.setSprinting(false);p.body.setPose(Pose.STANDING);PacketDistributor.sendToPlayersTrackingEntityAndSelf(p.body,new CloverFinralGatePayload(p.body.getUUID(),-16,p.body.position(),0,0));PacketDistributor.sendToPlayer(caster,new CloverFinralGatePayload(caster.getUUID(),-17,caster.position(),0,0));if(p.body instanceof ServerPlayer sp)CloverRestraintCorrection.clear(sp);if(p.body instanceof ServerPlayer sp)sp.connection.teleport(sp.getX(),sp.getY(),sp.getZ(),sp.getYRot(),sp.getXRot());}
    /**
     * A possession ends when either its caster or its body logs out.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){for(Puppet p:List.copyOf(ACTIVE.values())){if(p.caster==event.getEntity()||p.body==event.getEntity())release(p.caster);}}
    /**
     * The static maps would otherwise keep entities from a stopped server.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event){ACTIVE.clear();VICTIMS.clear();executing=null;}
}
