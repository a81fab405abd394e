/*
 * Adds a boss mob, built on the dark triad mob, that gets two wind spells while its spirit dive is
 * active and three star spells once its star magic wakes. Stars, lances, the shield and the whip
 * are all tracked on the server in this class, and each visual is sent as a payload to players
 * within 128 blocks. The base class picks and ticks spells through selectSpell, beginCast,
 * tickSpecialCast and releaseSpecialSpell, and this class overrides each of them. tickVersion runs
 * the star upkeep, the conjunction blinks and the saint stage, while aiStep moves lances and keeps
 * the shield up. clearCombatEffects tears all of it down when the mob loses its target, is removed
 * or is loaded.
 */
package net.ixnetix.entity;

import java.util.Optional;
import java.util.UUID;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverConjunctionPayload;
import net.ixnetix.network.CloverConjunctionServerHandler;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverFlagellumPayload;
import net.ixnetix.network.CloverFlagellumServerHandler;
import net.ixnetix.network.CloverHastaPayload;
import net.ixnetix.network.CloverHastaServerHandler;
import net.ixnetix.network.CloverProjectileInteractions;
import net.ixnetix.network.CloverScutumPayload;
import net.ixnetix.network.CloverScutumServerHandler;
import net.ixnetix.network.CloverStarInfusion;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class YunoSpadeRaidEntity extends YunoDarkTriadEntity {
   /**
    * Spell ids go on from the base class's range: BOREAS and EUROS are the dive spells, and HASTA,
    * SCUTUM and FLAGELLUM are the star spells, so comparisons such as spell < HASTA separate the
    * two groups.
    */
   public static final int BOREAS = 10;
   public static final int EUROS = 11, HASTA = 12, SCUTUM = 13, FLAGELLUM = 14;
   /**
    * Key of the transient attack modifier, so setSaint can remove it before adding it again and
    * never stacks two copies.
    */
   private static final ResourceLocation SAINT_POWER = ResourceLocation.parse("ixnetix:yuno_saint_power");
   /**
    * Synced flags, so clients can read starMagic and the saint state that the server sets.
    */
   private static final EntityDataAccessor<Boolean> STARS = SynchedEntityData.defineId(YunoSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);
   private static final EntityDataAccessor<Boolean> SAINT = SynchedEntityData.defineId(YunoSpadeRaidEntity.class, EntityDataSerializers.BOOLEAN);
   /**
    * A placed star; its UUID names the same star in every conjunction payload, so clients can move
    * it or remove it.
    */
   private record Star(UUID id, Vec3 point) {}
   /**
    * A lance in flight, stepped once per tick in tickLances; the owner, direction, damage and
    * speed can change when another projectile interaction redirects it.
    */
   private static final class Lance {
      final UUID id = UUID.randomUUID();
      LivingEntity owner; Vec3 position, direction; final boolean star; float damage, speed = 1; int age; boolean erased;
      Lance(LivingEntity owner, Vec3 position, Vec3 direction, boolean star, float damage) { this.owner = owner; this.position = position; this.direction = direction; this.star = star; this.damage = damage; }
   }
   private final java.util.List<Star> stars = new java.util.ArrayList<>();
   private final java.util.List<Lance> lances = new java.util.ArrayList<>();
   /**
    * Index of the last whip swing that hit each victim, so each victim takes one hit per swing.
    */
   private final java.util.Map<UUID, Integer> whipHits = new java.util.HashMap<>();
   /**
    * Whip points from the last tick, used to test the area swept between two frames.
    */
   private java.util.List<Vec3> previousWhip = java.util.List.of();
   private UUID hastaChargeId = UUID.randomUUID();
   /**
    * fighting counts ticks with a target, starAge counts ticks since the stars were placed,
    * blinkCooldown delays the next conjunction, shieldTicks and guard are the shield's remaining
    * time and health, and saintTicks and saintRest are the saint stage's time left and its
    * cooldown.
    */
   private int fighting, starAge, blinkCooldown, shieldTicks, saintTicks, saintRest;
   private float guard;
   private boolean windNext;
   private Vec3 shieldCenter = Vec3.ZERO, shieldNormal = new Vec3(0, 0, 1);
   private static final net.minecraft.core.particles.DustParticleOptions WIND = new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(.4F, 1F, .7F), 1.1F);

   /**
    * The mob spawns with full mana.
    */
   public YunoSpadeRaidEntity(EntityType<? extends YunoSpadeRaidEntity> type, Level level) { super(type, level); mana = CloverMobManaData.maxMana(this); }
   @Override protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(STARS, false); b.define(SAINT, false); }
   /**
    * Sets the synced flag first, so the flag still follows when there is no attack attribute. With
    * the modifier, final attack is multiplied by 1.4, so the base 18 becomes 25.2.
    */
   private void setSaint(boolean active) {
      entityData.set(SAINT, active); AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE); if (attack == null) return;
      attack.removeModifier(SAINT_POWER); if (active) attack.addTransientModifier(new AttributeModifier(SAINT_POWER, .4, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
   }
   /**
    * Always false here. When true, the code uses five stars instead of four, a pentagon shield,
    * doubled whip damage and range, and magic erasure.
    */
   public boolean infusedStarMagic() { return false; }
   public boolean starMagic() { return entityData.get(STARS); }
   /**
    * The saint flag counts only while the spirit dive is active.
    */
   public boolean saintStage() { return entityData.get(SAINT) && spiritDive(); }
   public int placedStars() { return stars.size(); } protected java.util.List<Vec3> starPositions() { return stars.stream().map(Star::point).toList(); }
   protected int conjunctionRest() { return 100; } protected float saintHealthThreshold() { return .35F; } protected int saintDuration() { return 200; }
   /**
    * A Hasta flying through the Hasta handler counts as one extra lance.
    */
   public float shieldGuard() { return guard; } public int activeLances() { return lances.size() + (CloverHastaServerHandler.flying(this) ? 1 : 0); }
   @Override protected int diveDuration() { return 1200; } @Override protected int diveRest() { return 240; } @Override protected int recoveryTicks() { return 6; }
   /**
    * Highest spell id the base selection may use: 14 (everything through FLAGELLUM) with star
    * magic, 11 (through EUROS) in the dive, and otherwise 4.
    */
   @Override protected int maximumSpell() { return starMagic() ? 14 : spiritDive() ? 11 : 4; }
   @Override public int castWindup(int spell) { return switch (spell) { case BOREAS -> 20; case EUROS -> 32; case HASTA -> 40; case SCUTUM -> 12; case FLAGELLUM -> 18; default -> super.castWindup(spell); }; }
   @Override public double manaZoneRange() { return 36; }
   @Override protected int castManaCost(int spell) { return switch(spell){ case BOREAS -> 180; case EUROS -> 400; case HASTA -> 260; case SCUTUM -> 300; case FLAGELLUM -> 200; default -> super.castManaCost(spell); }; }
   @Override protected int cooldownTicks(int spell) { return switch(spell){ case BOREAS -> 100; case EUROS -> 240; case HASTA -> 160; case SCUTUM -> 320; case FLAGELLUM -> 220; default -> super.cooldownTicks(spell); }; }
   @Override public boolean beginCast(int spell, LivingEntity target) {
      // Wind spells need the dive and cannot be cast while riding.
      if ((spell == BOREAS || spell == EUROS) && (!spiritDive() || isPassenger())) return false;
      // star spells need the full set of placed stars
      if ((spell == HASTA || spell == SCUTUM || spell == FLAGELLUM) && (!starMagic() || stars.size() < (infusedStarMagic() ? 5 : 4))) return false;
      // No new cast starts while the shield is up or a Hasta is in flight. windNext records
      // whether this cast was a star spell, and selectSpell reads it.
      if (shieldTicks > 0 || CloverHastaServerHandler.flying(this) || !super.beginCast(spell, target)) return false; windNext = spell == HASTA || spell == FLAGELLUM || spell == SCUTUM;
      // A new charge id per Hasta keeps its charge visuals apart from the last one. The wind
      // spells empty the main hand, and aiStep hands the weapon back afterwards.
      if (spell == HASTA) hastaChargeId = UUID.randomUUID(); if (spell == BOREAS || spell == EUROS) setItemSlot(EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY); return true;
   }
   @Override protected int selectSpell(LivingEntity target, double distance) {
      // SCUTUM is checked first and only when no guard is left. After a star spell, windNext
      // passes the choice straight to the base selection, so the branches below don't pick another
      // star spell right away.
      if (starMagic() && guard <= 0 && spellReady(SCUTUM) && needsStarShield()) return SCUTUM; if (windNext && starMagic()) return super.selectSpell(target, distance);
      if (starMagic() && distance > 10 && spellReady(HASTA)) return HASTA;
      // In the dive, BOREAS covers close range (under 7 blocks) and EUROS long range (over 10
      // blocks).
      if (spiritDive()) { if (distance < 7 && spellReady(BOREAS)) return BOREAS; if (distance > 10 && spellReady(EUROS)) return EUROS; }
      if (starMagic() && distance > 5 && distance < 12 && guard <= 0 && spellReady(FLAGELLUM)) return FLAGELLUM;
      // A fallback Hasta for targets past 6 blocks, once the branches above didn't pick a spell.
      if (starMagic() && distance > 6 && spellReady(HASTA)) return HASTA; return super.selectSpell(target, distance);
   }
   /**
    * time counts ticks since the cast began. Each spell's behaviour switches at its castWindup
    * value.
    */
   @Override protected void tickSpecialCast(ServerLevel level, LivingEntity target, int spell, int time) {
      super.tickSpecialCast(level, target, spell, time);
      // While the Hasta charges, the stars form a ring behind the launch point, and a charge
      // payload carries the elapsed time so clients can draw its progress.
      if (spell == HASTA && time < castWindup(spell)) { Vec3 direction = getLookAngle().normalize(), origin = getEyePosition().add(direction.scale(1.6)); positionHastaStars(origin, direction); send(new CloverHastaPayload(hastaChargeId, getUUID(), origin, direction, time, 0, infusedStarMagic(), 1)); return; }
      // The whip only moves after its 18-tick windup, so its age starts at 1 on the first tick
      // after it.
      if (spell == FLAGELLUM && time > castWindup(spell)) { tickWhip(level, time - castWindup(spell)); return; } if (spell != BOREAS) return;
      // dash toward the target during the windup, then stop before the swing
      if (time < castWindup(spell) - 3 && distanceTo(target) > 3) {
         // The dash moves 0.7 blocks per tick, which for the 20-tick windup lasts while time < 17.
         // On the ground the current vertical speed is kept, so the dash doesn't lift the mob or
         // hold it up.
         Vec3 motion = target.position().subtract(position()).normalize().scale(.7); if (onGround()) motion = new Vec3(motion.x, getDeltaMovement().y, motion.z);
         // The dash is skipped on any tick where the moved box would hit something, so the mob
         // never pushes into a wall.
         if (level.noCollision(this, getBoundingBox().move(motion))) { setDeltaMovement(motion); hasImpulse = true; }
      } else setDeltaMovement(new Vec3(0, getDeltaMovement().y, 0));
   }
   @Override protected void releaseSpecialSpell(ServerLevel level, LivingEntity target, int spell) {
      // Outside the dive only spells numbered HASTA and above are released. Wind spells whose dive
      // ended during the windup fizzle.
      if (!spiritDive() && spell < HASTA) return;
      if (spell == BOREAS) {
         swing(InteractionHand.MAIN_HAND, true); level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, getX(), getY()+1, getZ(), 1, 0, 0, 0, 0);
         for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(5), this::canDamageTarget)) {
            // A victim must be within 5 blocks, inside a wide cone in front (dot product with the
            // look vector of at least 0.2), in sight and not shielded by a black cocoon.
            Vec3 toward = victim.position().subtract(position()); if (toward.length()>5 || toward.normalize().dot(getLookAngle())<.2 || !hasLineOfSight(victim) || !CloverBlackCocoonServerHandler.canSpellHit(victim, getUUID())) continue;
            // Knockback points away from the mob only if the hit went through.
            if (victim.hurt(damageSources().mobAttack(this), saintStage() ? 48F : 36F)) { victim.knockback(.65, -toward.x, -toward.z); victim.hurtMarked=true; }
         }
      } else if (spell == EUROS) {
         // Wind lances start 0.8 blocks ahead of the eyes and do 44 damage, or 56 in the saint
         // stage.
         Vec3 from = getEyePosition().add(getLookAngle().scale(.8)); lances.add(new Lance(this, from, getLookAngle().normalize(), false, saintStage()?56F:44F));
      } else if (spell == HASTA) {
         // Phase -1 ends the charge visual before the Hasta handler fires the real lance.
         send(new CloverHastaPayload(hastaChargeId, getUUID(), position(), getLookAngle(), 0, -1, infusedStarMagic(), 1));
         CloverHastaServerHandler.fireMob(this, 1F);
      } else if (spell == SCUTUM) { shieldTicks = 80; guard = 160F; aimShield(target); sendShield(0, shieldCenter); syncShieldStars(); }
      else if (spell == FLAGELLUM) { whipHits.clear(); previousWhip = java.util.List.of(); } else super.releaseSpecialSpell(level, target, spell);
   }
   /**
    * SCUTUM stays in its cast for the 80 shield ticks, and the whip for 40 ticks after its windup.
    */
   @Override protected int castTailTicks(int spell) { return spell == SCUTUM ? 80 : spell == FLAGELLUM ? 40 : super.castTailTicks(spell); }
   @Override protected boolean tracksDuringCast(int spell) { return spell == HASTA || spell == SCUTUM || spell == FLAGELLUM || super.tracksDuringCast(spell); }
   /**
    * Every cancelled star spell clears its visuals: the Hasta charge gets phase -1, the shield is
    * cleared, and an empty whip payload is sent before the base cancel.
    */
   @Override protected void cancelCast() {
      if (castAction()==HASTA) send(new CloverHastaPayload(hastaChargeId, getUUID(), position(), getLookAngle(), 0, -1, infusedStarMagic(), 1));
      if (castAction()==SCUTUM) clearShield(); if (castAction()==FLAGELLUM) { send(new CloverFlagellumPayload(getUUID(), java.util.List.of(), 0, true, infusedStarMagic())); whipHits.clear(); } super.cancelCast();
   }
   private void tickWhip(ServerLevel level, int age) {
      // Each whip tick costs 3 mana and needs the full star set, otherwise the cast is cancelled.
      if (currentMana() < 3 || stars.size() < (infusedStarMagic() ? 5 : 4)) { cancelCast(); return; } mana -= 3;
      // The curve's shape comes from the whip handler and depends on the age, so each tick gives a
      // new pose.
      Vec3 origin = getEyePosition().add(0,-.25,0); java.util.List<Vec3> raw = CloverFlagellumServerHandler.curve(origin,getLookAngle(),age,infusedStarMagic());
      // cut the whip curve at the first block it runs into
      java.util.ArrayList<Vec3> points = new java.util.ArrayList<>(); Vec3 from = origin; for (Vec3 point : raw) { BlockHitResult hit = level.clip(new ClipContext(from,point,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)); points.add(hit.getLocation()); if(hit.getType()==HitResult.Type.BLOCK) break; from = point; }
      // The cut points are sent as they are, so clients see a whip that stops at walls.
      send(new CloverFlagellumPayload(getUUID(),points,age,false,infusedStarMagic()));
      // Star i sits on every twelfth whip point, clamped to the last point. With four stars on a
      // 20-point whip, the stars sit at points 0, 12, 19 and 19.
      if (!points.isEmpty()) for (int i=0;i<stars.size();i++) { Star s=stars.get(i); Vec3 p=points.get(Math.min(i*12,points.size()-1)); send(new CloverConjunctionPayload(s.id,getUUID(),p,p,i,infusedStarMagic()?3:0)); }
      if (infusedStarMagic()) eraseWhipMagic(level,points);
      // each victim can be hit once per 16-tick swing
      if (age<8) return; int swing=(age-8)/16;
      // The search box reaches 16 blocks, or 30 when infused, to cover the whip's length.
      for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,getBoundingBox().inflate(infusedStarMagic()?30:16),this::canDamageTarget)) {
         if (whipHits.getOrDefault(victim.getUUID(),-1)==swing || !hasLineOfSight(victim) || !CloverBlackCocoonServerHandler.canSpellHit(victim,getUUID())) continue; AABB box=victim.getBoundingBox().inflate(.35); boolean touched=false;
         // A victim is touched when a whip point falls in its box grown by 0.35, when a whip
         // segment crosses that box, or when the line from the last tick's point i to this tick's
         // point i crosses it, so a fast swing doesn't skip over a target.
         for(int i=1;i<points.size()&&!touched;i++){touched=box.contains(points.get(i))||box.clip(points.get(i-1),points.get(i)).isPresent(); if(!touched&&i<previousWhip.size())touched=box.clip(previousWhip.get(i),points.get(i)).isPresent();} if(!touched)continue; whipHits.put(victim.getUUID(),swing); float damage=infusedStarMagic()?24:12;
         // An anti-magic shield on the line from the whip origin to the victim takes the hit, and
         // the victim takes damage only when interceptSpell returns null.
         if (CloverScutumServerHandler.interceptSpell(level,origin,victim.getBoundingBox().getCenter(),damage,this)==null) victim.hurt(damageSources().indirectMagic(this,this),damage);
      } previousWhip=java.util.List.copyOf(points);
   }
   /**
    * Magic projectiles within 32 blocks that aren't friendly are discarded when they come within
    * 0.8 of a whip segment, or of the area swept since last tick, and only if the eye has a clear
    * line to the contact point. Afterwards every anti-magic barrier along the whip takes 12
    * damage.
    */
   private void eraseWhipMagic(ServerLevel level, java.util.List<Vec3> points){for(Projectile projectile:level.getEntitiesOfClass(Projectile.class,getBoundingBox().inflate(32),p->!p.isRemoved()&&CloverStarInfusion.magic(p)&&!CloverBlackCrescentHandler.friendly(this,p.getOwner()))) for(int i=1;i<points.size();i++){Vec3 hit=CloverFlagellumServerHandler.sweptContact(points.get(i-1),points.get(i),projectile.position(),projectile.position().add(projectile.getDeltaMovement()),.8);if(hit==null&&i<previousWhip.size())hit=CloverFlagellumServerHandler.sweptContact(previousWhip.get(i),points.get(i),projectile.position(),projectile.position().add(projectile.getDeltaMovement()),.8); if(hit!=null&&level.clip(new ClipContext(getEyePosition(),hit,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)).getType()==HitResult.Type.MISS){projectile.discard();level.sendParticles(ParticleTypes.SQUID_INK,hit.x,hit.y,hit.z,5,.1,.1,.1,0);break;}} for(int i=1;i<points.size();i++)for(CloverScutumServerHandler.AntiMagicBarrier barrier:CloverScutumServerHandler.antiMagicBarriers(this,points.get(i-1),points.get(i)))CloverScutumServerHandler.strikeAntiMagic(barrier,12F);}
   /**
    * Server only; places the stars right after the flag is set.
    */
   public void awakenStars(){ if(level().isClientSide()) return; entityData.set(STARS,true); placeStars(); }
   // stars are spread around the entity, trying closer and higher spots when blocked
   protected void placeStars(){ clearStars(); starAge=0; int count=infusedStarMagic()?5:4; for(int i=0;i<count;i++){double angle=Math.PI/4+i*Math.PI*2/count; for(int attempt=0;attempt<9;attempt++){double radius=6-attempt%3; Vec3 point=position().add(Math.cos(angle)*radius,1.3+attempt/3,Math.sin(angle)*radius); if(level().noCollision(new AABB(point.add(-.2,-.2,-.2),point.add(.2,.2,.2)))){stars.add(new Star(UUID.randomUUID(),point));break;}}} syncStars(); }
   /**
    * A blink to a star costs 140 mana and needs a free star, no cast and no binding. The safe
    * destination must be between 2 and 64 blocks away (squared 4 to 4096). Velocity and fall
    * distance are reset so the jump deals no fall damage.
    */
   public boolean conjunction(int index){ if(level().isClientSide()||!starMagic()||index<0||index>=stars.size()||starSpellBusy()||blinkCooldown>0||castAction()!=0||currentMana()<140||isNoAi()||!isAlive()||CloverDarkBindingServerHandler.isBound(this)) return false; Vec3 dest=CloverConjunctionServerHandler.safeDestination(this,stars.get(index).point); if(dest==null||dest.distanceToSqr(position())<4||dest.distanceToSqr(position())>4096) return false; Vec3 from=position(); if(isPassenger()) stopRiding(); getNavigation().stop(); teleportTo(dest.x,dest.y,dest.z); setDeltaMovement(Vec3.ZERO); fallDistance=0; mana-=140; blinkCooldown=conjunctionRest(); send(new CloverConjunctionPayload(UUID.randomUUID(),getUUID(),from,dest,0,2)); return true; }
   /**
    * Star magic wakes after 100 ticks of fighting or once health falls below 65%.
    */
   @Override protected void tickVersion(ServerLevel level, LivingEntity target){ super.tickVersion(level,target); fighting++; if(!starMagic()&&(fighting>=100||getHealth()<getMaxHealth()*.65F)) awakenStars();
      if(CloverDarkBindingServerHandler.isBound(this)) return;
      // Stars are placed again when none are left, every 200 ticks, or when all are more than 30
      // blocks away, but never during a star spell. When a target is within 4 blocks, the mob
      // blinks to the first star more than 6 blocks from that target.
      if(starMagic()){ if(!starSpellBusy()&&(stars.isEmpty()||++starAge>=200||stars.stream().allMatch(s->s.point.distanceToSqr(position())>900))) placeStars(); if(tickCount%10==0&&!starSpellBusy()) syncStars(); if(castAction()==0&&distanceTo(target)<4) for(int i=0;i<stars.size();i++) if(stars.get(i).point.distanceToSqr(target.position())>36&&conjunction(i)) break; }
      // The saint stage needs the dive, health below 35% and more than 1000 mana. It lasts 200
      // ticks, blocks a new start for 800 and drains 6 mana per tick.
      if(spiritDive()&&getHealth()<getMaxHealth()*saintHealthThreshold()&&saintRest==0&&currentMana()>1000){saintTicks=saintDuration(); saintRest=800; setSaint(true);} if(saintStage()){mana=Math.max(0,mana-6); if(tickCount%3==0)level.sendParticles(ParticleTypes.END_ROD,getX(),getY()+1,getZ(),3,.5,.7,.5,.02);} }
   /**
    * Lances and the shield only tick while there is a living target. Losing it clears everything
    * and resets the fight timer. The shield drains 3 mana per tick, faces the target again and
    * stops hostile projectiles whose next or last step crosses it with no block in the way; an
    * arrow costs max(4, base × speed) guard. After the base step, an empty hand in the dive gets
    * the spirit weapon back.
    */
   @Override public void aiStep(){ if(!level().isClientSide()){ if(blinkCooldown>0)blinkCooldown--; if(saintRest>0)saintRest--; if(saintTicks>0&&--saintTicks==0)setSaint(false); if(!isNoAi()&&isAlive()&&getTarget()!=null&&getTarget().isAlive()){tickLances((ServerLevel)level()); if(shieldTicks>0){ if(shieldTicks==1||currentMana()<3||CloverDarkBindingServerHandler.isBound(this))clearShield(); else{shieldTicks--; mana-=3; aimShield(getTarget()); sendShield(0,shieldCenter); syncShieldStars(); for(Projectile projectile:level().getEntitiesOfClass(Projectile.class,new AABB(shieldCenter,shieldCenter).inflate(32))){ if(projectile.getOwner()==this||(projectile.getOwner() instanceof LivingEntity living&&!canDamageTarget(living)))continue; Vec3 hit=shieldIntersection(projectile.position(),projectile.position().add(projectile.getDeltaMovement())); if(hit==null)hit=shieldIntersection(new Vec3(projectile.xo,projectile.yo,projectile.zo),projectile.position()); if(hit!=null&&level().clip(new ClipContext(projectile.position(),hit,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,projectile)).getType()!=HitResult.Type.BLOCK){float damage=projectile instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow?(float)Math.max(4,arrow.getBaseDamage()*projectile.getDeltaMovement().length()):12F; if(infusedStarMagic()&&CloverStarInfusion.magic(projectile))sendShield(1,hit);else strikeShield(hit,damage); projectile.discard();}} } } } else{ clearCombatEffects(); fighting=0; } } super.aiStep(); if(!level().isClientSide()&&spiritDive()&&castAction()!=BOREAS&&castAction()!=EUROS&&getMainHandItem().isEmpty()) setItemSlot(EquipmentSlot.MAINHAND,new net.minecraft.world.item.ItemStack(IxnetixModItems.SPIRIT_OF_ZEPHYR.get())); }
   /**
    * A lance moves 3.5 × speed blocks per tick, or 3 for star lances. When the interaction step
    * takes over, this tick's own move is skipped, and its callbacks can erase the lance, redirect
    * it with scaled damage and speed, or resend its star visual. Otherwise the move is cut at
    * blocks and shields, and only the nearest valid victim on the segment is hit.
    */
   private void tickLances(ServerLevel level){ var iterator=lances.iterator(); while(iterator.hasNext()){Lance lance=iterator.next(); if(lance.erased){CloverProjectileInteractions.forget(lance.id);iterator.remove();continue;} Vec3 from=lance.position, to=from.add(lance.direction.scale((lance.star?3:3.5)*lance.speed)); if(CloverProjectileInteractions.step(level,lance.id,lance.owner,from,to,lance.damage/24,lance.damage,()->{lance.erased=true; if(lance.star)send(new CloverHastaPayload(lance.id,getUUID(),lance.position,lance.direction,0,-1,infusedStarMagic(),1));},(owner,direction,power,speed)->{lance.owner=owner;lance.direction=direction;lance.damage*=power;lance.speed*=speed;},()->{if(lance.star)send(new CloverHastaPayload(lance.id,lance.owner.getUUID(),lance.position,lance.direction,0,0,false,1));})) continue; BlockHitResult block=level.clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)); boolean stop=block.getType()==HitResult.Type.BLOCK; if(stop)to=block.getLocation(); Vec3 shield=CloverScutumServerHandler.interceptSpell(level,from,to,lance.damage,lance.owner); if(shield!=null){to=shield; stop=true;} LivingEntity nearest=null; Vec3 point=to; double closest=from.distanceToSqr(to); for(LivingEntity victim:level.getEntitiesOfClass(LivingEntity.class,new AABB(from,to).inflate(.5),v->v.isAlive()&&v!=lance.owner&&(lance.owner==this?canDamageTarget(v):!lance.owner.isAlliedTo(v)))){ Optional<Vec3> hit=victim.getBoundingBox().inflate(.3).clip(from,to); if(hit.isPresent()&&from.distanceToSqr(hit.get())<=closest&&CloverBlackCocoonServerHandler.canSpellHit(victim,lance.owner.getUUID())){nearest=victim;point=hit.get();closest=from.distanceToSqr(point);} } if(nearest!=null){ nearest.hurt(damageSources().indirectMagic(lance.owner,lance.owner),lance.damage); to=point; stop=true; }
      // Star lances send phase 2 on impact and 1 in flight. Wind lances draw about 8 particles per
      // block, 29 points for a 3.5-block step.
      if(lance.star){send(new CloverHastaPayload(lance.id,getUUID(),stop?to:from,stop?lance.direction:to,lance.age,stop?2:1,false,1));} else{Vec3 trail=to.subtract(from); int count=Math.max(1,(int)(trail.length()*8)); for(int i=0;i<=count;i++){Vec3 p=from.add(trail.scale(i/(double)count)); level.sendParticles(WIND,p.x,p.y,p.z,2,.05,.05,.05,0);} level.sendParticles(ParticleTypes.GUST,to.x,to.y,to.z,1,0,0,0,0);}
      // A lance ends on impact or after 22 steps, 77 blocks at speed 1, and its interaction record
      // is dropped.
      lance.position=to; if(!stop&&++lance.age<22) continue; CloverProjectileInteractions.forget(lance.id); iterator.remove(); } }
   /**
    * Returns null unless a shield with guard left is up on a living mob with AI.
    */
   public Vec3 shieldIntersection(Vec3 from,Vec3 to){if(shieldTicks<=0||guard<=0||!isAlive()||isNoAi())return null;return CloverScutumServerHandler.intersection(shieldCenter,shieldNormal,from,to,infusedStarMagic());}
   /**
    * Each hit takes at least 1 guard. At zero, phase 3 plays the break and the shield clears.
    */
   public void strikeShield(Vec3 point,float damage){guard-=Math.max(1,damage);sendShield(1,point);if(guard<=0){sendShield(3,point);clearShield();}}
   public void strikeMagicShield(Vec3 point,float damage){if(infusedStarMagic())sendShield(1,point);else strikeShield(point,damage);}
   /**
    * A hit whose line from the attacker's eyes, or from the source position, to this mob's center
    * crosses the shield is absorbed and returns false. Damage that bypasses invulnerability, or
    * has no position, goes through.
    */
   @Override public boolean hurt(DamageSource source,float amount){if(!level().isClientSide()&&!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)&&source.getSourcePosition()!=null){Vec3 origin=source.getDirectEntity() instanceof LivingEntity living?living.getEyePosition():source.getSourcePosition();Vec3 hit=shieldIntersection(origin,getBoundingBox().getCenter());if(hit!=null){if(infusedStarMagic()&&CloverStarInfusion.magic(source))sendShield(1,hit);else strikeShield(hit,amount);return false;}} return super.hurt(source,amount);}
   /**
    * While any star spell is in use, the stars are held in place and not moved or placed again.
    */
   private boolean starSpellBusy(){return castAction()==HASTA||castAction()==FLAGELLUM||shieldTicks>0||CloverHastaServerHandler.flying(this);}
   public void restoreStarVisuals(){if(shieldTicks>0)syncShieldStars();else syncStars();}
   /**
    * Ring of radius 1.8, 0.4 behind the launch point, using the same 45° start as the placed
    * stars.
    */
   public void positionHastaStars(Vec3 origin,Vec3 direction){Vec3 right=CloverScutumServerHandler.right(direction),up=right.cross(direction).normalize();for(int i=0;i<stars.size();i++){double angle=Math.PI/4+i*Math.PI*2/stars.size();Vec3 point=origin.subtract(direction.scale(.4)).add(right.scale(Math.cos(angle)*1.8)).add(up.scale(Math.sin(angle)*1.8));Star s=stars.get(i);send(new CloverConjunctionPayload(s.id,getUUID(),point,point,i,infusedStarMagic()?3:0));}}
   /**
    * The shield sits 2.4 blocks in front of the eyes, raised 0.95 (1.85 when infused), facing the
    * target.
    */
   private void aimShield(LivingEntity target){faceSpellTarget(target.getEyePosition());shieldNormal=getLookAngle().normalize();shieldCenter=getEyePosition().add(0,infusedStarMagic()?1.85:.95,0).add(shieldNormal.scale(2.4));}
   /**
    * Without infusion, stars 0 to 3 go to the corners (-3.5,-2.5), (3.5,-2.5), (-3.5,2.5) and
    * (3.5,2.5) in the shield's plane.
    */
   private void syncShieldStars(){Vec3 right=CloverScutumServerHandler.right(shieldNormal),up=right.cross(shieldNormal).normalize();for(int i=0;i<stars.size();i++){Vec3 vertex=CloverScutumServerHandler.pentagonVertex(i);Vec3 point=infusedStarMagic()?shieldCenter.add(right.scale(vertex.x)).add(up.scale(vertex.y)):shieldCenter.add(right.scale((i%2==0?-1:1)*3.5)).add(up.scale((i<2?-1:1)*2.5));Star s=stars.get(i);send(new CloverConjunctionPayload(s.id,getUUID(),point,point,i,infusedStarMagic()?3:0));}}
   /**
    * True after being hurt within the last 35 ticks, or when a hostile projectile's path over 15
    * ticks of its current motion would cross the mob's box grown by 2.
    */
   protected boolean needsStarShield(){if (getLastHurtByMob() != null && tickCount - getLastHurtByMobTimestamp() < 35) return true; for(Projectile p:level().getEntitiesOfClass(Projectile.class,getBoundingBox().inflate(20))) if(p.getOwner()!=this&&(!(p.getOwner() instanceof LivingEntity owner)||canDamageTarget(owner))&&getBoundingBox().inflate(2).clip(p.position(),p.position().add(p.getDeltaMovement().scale(15))).isPresent()) return true; return false;}
   private void syncStars(){for(int i=0;i<stars.size();i++){Star s=stars.get(i);send(new CloverConjunctionPayload(s.id,getUUID(),s.point,s.point,i,infusedStarMagic()?3:0));}}
   private void clearStars(){for(Star s:stars)send(new CloverConjunctionPayload(s.id,getUUID(),s.point,s.point,0,-1));stars.clear();}
   /**
    * The payload carries the guard, floored at 0.
    */
   private void sendShield(int phase,Vec3 hit){send(new CloverScutumPayload(getUUID(),shieldCenter,shieldNormal,hit,Math.max(0,guard),phase,infusedStarMagic(),infusedStarMagic()?240:0));}
   /**
    * The -1 phase is only sent when a shield was up.
    */
   private void clearShield(){if(shieldTicks>0)sendShield(-1,shieldCenter);shieldTicks=0;guard=0;}
   /**
    * Stops every effect in turn and sends remove payloads, so clients keep no floating stars or
    * lances.
    */
   private void clearCombatEffects(){cancelCast(); CloverHastaServerHandler.stopMob(this); clearStars(); clearShield(); for(Lance l:lances){CloverProjectileInteractions.forget(l.id); if(l.star)send(new CloverHastaPayload(l.id,getUUID(),l.position,l.position,0,-1,infusedStarMagic(),1));} lances.clear(); saintTicks=0; setSaint(false);}
   // only players within 128 blocks receive the effect packets
   private void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload p){if(level() instanceof ServerLevel server)for(ServerPlayer viewer:server.players())if(viewer.distanceToSqr(this)<16384)PacketDistributor.sendToPlayer(viewer,p);}
   /**
    * Ending the dive cancels casts numbered 5 to 11 and turns off the saint stage.
    */
   @Override protected void endDive(){if(castAction()>=5&&castAction()<HASTA)cancelCast();super.endDive(); setSaint(false); saintTicks=0;}
   @Override public void remove(RemovalReason reason){if(!level().isClientSide())clearCombatEffects(); super.remove(reason);}
   /**
    * A saved saint stage is stored as a rest of at least 800, so it doesn't start again the moment
    * it is loaded.
    */
   @Override public void addAdditionalSaveData(CompoundTag tag){super.addAdditionalSaveData(tag);tag.putBoolean("YunoStarMagic",starMagic());tag.putInt("YunoSaintRest",Math.max(saintRest,saintStage()?800:0));tag.putInt("YunoBlinkRest",blinkCooldown);}
   /**
    * Stars and the shield aren't saved. Since the cleared list is empty, tickVersion places new
    * stars once star magic is restored.
    */
   @Override public void readAdditionalSaveData(CompoundTag tag){super.readAdditionalSaveData(tag);clearCombatEffects();entityData.set(STARS,tag.getBoolean("YunoStarMagic"));saintRest=tag.getInt("YunoSaintRest");blinkCooldown=tag.getInt("YunoBlinkRest");}
   public static AttributeSupplier.Builder createAttributes(){return Mob.createMobAttributes().add(Attributes.MAX_HEALTH,340).add(Attributes.MOVEMENT_SPEED,.43).add(Attributes.ARMOR,18).add(Attributes.ARMOR_TOUGHNESS,2).add(Attributes.ATTACK_DAMAGE,18).add(Attributes.FOLLOW_RANGE,48).add(Attributes.KNOCKBACK_RESISTANCE,.4).add(Attributes.STEP_HEIGHT,1);}
   /**
    * Replaces the spawn placement: ground spawns checked against the motion-blocking heightmap,
    * with the final check done by the shared Yuno spawning rule.
    */
   public static void init(RegisterSpawnPlacementsEvent event){event.register(IxnetixModEntities.YUNO_SPADE_RAID.get(),SpawnPlacementTypes.ON_GROUND,Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,(type,world,reason,pos,random)->CloverYunoSpawning.check(type,world,reason,pos,random),RegisterSpawnPlacementsEvent.Operation.REPLACE);}
}
