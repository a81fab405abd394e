/*
 * A hostile mob that fights by casting eight numbered spells. Its combat goal chooses which spell
 * to cast and when, and castSpell checks the preconditions, runs the effect and charges mana only
 * if the effect succeeded. Mana is kept through CloverLivingMana and topped up every 20 ticks in
 * tick. Summoned doubles are tracked in a list, and one of them may be the single non-brigade
 * double. A guard timer set by spell 6 lets hurt send magic damage back at its caster, and the
 * synced CAST counter drives the casting animation.
 */
package net.ixnetix.entity;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.network.CloverBrigadeCopy;
import net.ixnetix.network.CloverMirrorPayload;
import net.ixnetix.network.CloverRealDouble;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverReflectRefrain;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSlashAdaptation;
import net.ixnetix.network.CloverStatServerHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class GaucheAdlaiEntity extends Monster {
	/**
	 * Remaining ticks of the cast animation; animate sets it, tick lowers it by one on the server
	 * while positive, and casting() is true while it is above zero.
	 */
	private static final EntityDataAccessor<Integer> CAST = SynchedEntityData.defineId(GaucheAdlaiEntity.class, EntityDataSerializers.INT);
	/**
	 * Every double made by summonCopy; tick removes the dead ones, and all of them are discarded
	 * on removal or while AI is off or restrained.
	 */
	private final List<RealDoubleEntity> copies = new ArrayList<>();
	/**
	 * The non-brigade double; read it through realDouble, which hides it once it is dead or in
	 * another level.
	 */
	private RealDoubleEntity twin;
	/**
	 * Game time until which incomingMagic reports true; noticeSpell pushes it 8 ticks ahead.
	 */
	private long incomingMagicUntil;
	/**
	 * Ticks left on the spell 6 guard; it counts down in tick and is zeroed by a successful
	 * reflection or by restraint.
	 */
	private int guardTicks;
	/**
	 * Fixed for this entity so every guard packet carries the same mirror id, whereas mirror()
	 * picks a fresh random id each call.
	 */
	private final java.util.UUID guardId = java.util.UUID.randomUUID();

	public GaucheAdlaiEntity(EntityType<? extends GaucheAdlaiEntity> type, Level level) {
		super(type, level);
		this.xpReward = 30;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(CAST, 0);
	}

	/**
	 * Always 0 here, so maxMana and spellPower take their last branch: 8000 mana and 0.85 power.
	 */
	public int arc() {
		return 0;
	}

	public int maxMana() {
		return arc() == 1 ? 11000 : arc() == 2 ? 14000 : 8000;
	}

	public float spellPower() {
		return arc() == 1 ? 1.1F : arc() == 2 ? 1.35F : 0.85F;
	}

	public int brigadeCount() {
		return 3;
	}

	public int brigadeLifetime() {
		return 160;
	}

	public int combatManaRegen() {
		return 10;
	}

	/**
	 * Cooldown in ticks per spell index 0 to 7 (spell 5 gives 1000); any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int spellCooldown(int spell) {
		return new int[] {60, 600, 300, 280, 640, 1000, 480, 440}[spell];
	}

	/**
	 * Windup ticks are 32 for spell 7, 4 for the guard spell 6 and 20 for every other spell.
	 */
	public int castWindup(int spell) {
		return spell == 7 ? 32 : spell == 6 ? 4 : 20;
	}

	protected Goal combatGoal() {
		return new GaucheCombatGoal(this);
	}

	public Vec3 rayAim(LivingEntity target) {
		return target.getBoundingBox().getCenter();
	}

	protected Vec3 doubleAnchor() {
		return this.position().add(CloverReflectRay.right(this.getLookAngle()).scale(3));
	}

	/**
	 * Centre of the guard mirror, 1.35 blocks out from the eyes along guardNormal, which is the
	 * look vector.
	 */
	protected Vec3 guardCenter() {
		return this.getEyePosition().add(this.guardNormal().scale(1.35));
	}

	protected Vec3 guardNormal() {
		return this.getLookAngle();
	}

	public boolean guarding() {
		return this.guardTicks > 0;
	}

	/**
	 * Counts only living brigade copies, so the real double is never included.
	 */
	public int activeBrigadeCount() {
		return (int) this.copies.stream().filter(e -> e.isAlive() && e.brigade()).count();
	}

	protected void afterCast(int spell) {
	}

	public boolean casting() {
		return this.entityData.get(CAST) > 0;
	}

	public void animate(int ticks) {
		this.entityData.set(CAST, ticks);
	}

	public RealDoubleEntity realDouble() {
		return twin != null && twin.isAlive() && twin.level() == level() ? twin : null;
	}

	/**
	 * Fails without spending when mana is below cost; with 450 available, a cost of 500 returns
	 * false and 300 leaves 150.
	 */
	public boolean spendMana(int cost) {
		int now = CloverLivingMana.current(this, this.maxMana());
		if (now < cost)
			return false;
		CloverLivingMana.set(this, now - cost);
		return true;
	}

	/**
	 * Valid targets are ones CloverCharacterCombat accepts, excluding this entity's own doubles
	 * and limited to assigned opponents, bandits, or Enemy types registered under the "minecraft"
	 * namespace.
	 */
	public boolean canHit(Entity t) {
		return CloverCharacterCombat.valid(this, t) && !(t instanceof RealDoubleEntity d && this.getUUID().equals(d.ownerId()))
				&& (CloverCharacterCombat.assignedOpponent(this, t) || t instanceof BanditEntity || t instanceof Enemy && t.getType().builtInRegistryHolder().key().location().getNamespace().equals("minecraft"));
	}

	@Override
	public boolean isAlliedTo(Entity e) {
		// Own doubles are always allies, and an assigned opponent is never one, whatever the
		// superclass would say.
		if (e instanceof RealDoubleEntity d && this.getUUID().equals(d.ownerId()))
			return true;
		if (CloverCharacterCombat.assignedOpponent(this, e))
			return false;
		return super.isAlliedTo(e);
	}

	public boolean summonCopy(LivingEntity source, boolean brigade, Vec3 at) {
		// Rejects a spot on the client, in an unloaded chunk, outside the world border, or where a
		// 0.8 by 2.8 by 0.8 box would collide.
		if (!(level() instanceof ServerLevel l) || !l.hasChunkAt(BlockPos.containing(at)) || !l.getWorldBorder().isWithinBounds(new AABB(at, at).inflate(1))
				|| !l.noCollision(new AABB(at.add(-0.4, 0, -0.4), at.add(0.4, 2.8, 0.4))))
			return false;
		// only one real double at a time; brigade copies are unlimited
		if (!brigade && realDouble() != null)
			return false;
		// Ordering matters: the entity is added to the world before it is recorded in copies, and
		// only a non-brigade summon replaces twin.
		RealDoubleEntity e = IxnetixModEntities.REAL_DOUBLE.get().create(l);
		if (e == null)
			return false;
		e.summonNpc(this, source, at, this.getLookAngle().scale(-1), brigade);
		l.addFreshEntity(e);
		this.copies.add(e);
		if (!brigade)
			twin = e;
		CloverRealDouble.sendMirror(e, 56);
		return true;
	}

	public LivingEntity brigadeAlly() {
		// The first match among nearby living non-doubles that CloverBrigadeCopy supports and that
		// this entity neither opposes nor can hit, and that is either allied or a mob chasing the
		// same target.
		return level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(16), t -> t != this && t != this.getTarget() && !(t instanceof RealDoubleEntity) && t.isAlive() && !t.isSpectator() && CloverBrigadeCopy.supported(t)
				&& !CloverCharacterCombat.assignedOpponent(this, t) && !this.canHit(t)).stream().filter(t -> this.isAlliedTo(t) || t instanceof net.minecraft.world.entity.Mob m && m.getTarget() == this.getTarget()).findFirst().orElse(null);
	}

	public boolean castSpell(int spell) {
		LivingEntity target = this.getTarget();
		// All preconditions are checked before any mana is read: a valid target, no restraint, an
		// index from 0 to 7, no double yet for spell 1, an emerged double for spell 4, an ally for
		// spell 5 and no active guard for spell 6.
		if (!CloverCharacterCombat.valid(this, target) || CloverRestraintGate.blocked(this) || spell < 0 || spell > 7
				|| (spell == 1 && realDouble() != null) || (spell == 4 && (realDouble() == null || !realDouble().emerged())) || (spell == 5 && brigadeAlly() == null) || (spell == 6 && guardTicks > 0))
			return false;
		// Spells 2 and 4 must be prepared first, and a failed preparation aborts at no cost.
		if ((spell == 2 || spell == 4) && !CloverReflectRefrain.prepare(this, false, spell == 4))
			return false;
		int cost = switch (spell) {
			case 0 -> 100;
			case 1 -> 500;
			case 2 -> 350;
			case 3 -> 200;
			case 4 -> 700;
			case 5 -> 1200;
			case 6 -> 450;
			default -> 600;
		};
		// Mana is only checked here; it is spent after the effect succeeds, so a failed summon or
		// shift costs nothing.
		if (CloverLivingMana.current(this, this.maxMana()) < cost)
			return false;
		boolean success = true;
		switch (spell) {
		case 0, 7 -> {
			if (spell == 7 && !CloverReflectRay.prepareLarge(this, false, 1))
				return false;
			Vec3 origin = spell == 7 ? CloverReflectRay.largeCenter(this, 1) : CloverReflectRay.mirrorCenter(this);
			// The ray fires from the mirror centre, or the large centre for spell 7, and is
			// cancelled if blocks lie between the eyes and that point.
			if (!clearPath(this.getEyePosition(), origin))
				return false;
			CloverReflectRay.castNpc(this, this, origin, this.rayAim(target), this.spellPower(), spell == 7);
			RealDoubleEntity d = realDouble();
			// An emerged double that is not cooperating repeats the basic ray at the same aim
			// point.
			if (spell == 0 && d != null && d.emerged() && !d.cooperating())
				d.echo(this.rayAim(target), spellPower(), 1);
		}
		case 1 -> success = summonCopy(this, false, this.doubleAnchor());
		case 2, 4 -> CloverReflectRefrain.cast(this, this.spellPower(), 1, spell == 4);
		case 3 -> success = shift(target);
		case 5 -> {
			LivingEntity ally = brigadeAlly();
			int count = 0;
			// copies are spread evenly on a circle of radius 3 around the caster
			for (int slot = 0; slot < this.brigadeCount(); slot++) {
				// With brigadeCount 3, the angles are 0, 120 and 240 degrees.
				double angle = Math.PI * 2 * slot / this.brigadeCount();
				Vec3 at = this.position().add(Math.cos(angle) * 3, 0, Math.sin(angle) * 3);
				if (summonCopy(ally, true, at))
					count++;
			}
			// One placed copy out of three is enough for success, and the full 1200 mana is still
			// charged.
			success = count > 0;
		}
		case 6 -> {
			this.guardTicks = 60;
			this.guardVisual(60);
		}
		default -> {
		}
		}
		if (success) {
			spendMana(cost);
			afterCast(spell);
			// Sets bit 1 << spell in persistent data (spell 5 sets 32), and bits are never cleared
			// here.
			this.getPersistentData().putInt("GaucheCastMask", this.getPersistentData().getInt("GaucheCastMask") | 1 << spell);
		}
		return success;
	}

	public boolean clearPath(Vec3 from, Vec3 to) {
		// True only when the segment meets no block collision shape; fluids are ignored.
		return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
	}

	private boolean shift(LivingEntity target) {
		// Horizontal direction away from the target; when the target is straight above or below,
		// normalize yields zero and the x axis is used instead.
		Vec3 away = this.position().subtract(target.position()).multiply(1, 0, 1).normalize();
		if (away.lengthSqr() < 0.1)
			away = new Vec3(1, 0, 0);
		// try eight directions, starting away from the target, at a few heights each
		for (int i = 0; i < 8; i++) {
			// Directions are tried in 45 degree steps starting from straight away, each at heights
			// 1, 0, -1 and -2 relative to a point 6 blocks out.
			double angle = i * Math.PI / 4;
			Vec3 dir = away.yRot((float) angle);
			for (int dy = 1; dy >= -2; dy--) {
				Vec3 at = this.position().add(dir.scale(6)).add(0, dy, 0);
				AABB box = this.getBoundingBox().move(at.subtract(this.position()));
				BlockPos pos = BlockPos.containing(at);
				// A spot is taken only if its chunk is loaded, its box is inside the border and
				// free, the block below has collision and the eye line to it is clear.
				if (!level().hasChunkAt(pos) || !level().getWorldBorder().isWithinBounds(box) || !level().noCollision(this, box) || level().getBlockState(pos.below()).getCollisionShape(level(), pos.below()).isEmpty()
						|| !clearPath(this.getEyePosition(), at.add(0, this.getEyeHeight(), 0)))
					continue;
				// Mirrors flash at the departure point and at the arrival point.
				mirror(this.position().add(0, 1, 0), this.getLookAngle(), 1.3F, 2, 20, false);
				this.teleportTo(at.x, at.y, at.z);
				mirror(at.add(0, 1, 0), this.getLookAngle(), 1.3F, 2, 20, false);
				return true;
			}
		}
		return false;
	}

	public void mirror(Vec3 at, Vec3 normal, float w, float h, int ticks, boolean rectangular) {
		if (level() instanceof ServerLevel l)
			net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear(l, null, at.x, at.y, at.z, 128, new CloverMirrorPayload(java.util.UUID.randomUUID(), this.getUUID(), at, normal, w, h, ticks, 1, rectangular));
	}

	protected void guardVisual(int ticks) {
		if (level() instanceof ServerLevel l) {
			Vec3 at = this.guardCenter();
			net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear(l, null, at.x, at.y, at.z, 128, new CloverMirrorPayload(this.guardId, this.getUUID(), at, this.guardNormal(), 3, 4.5F, ticks, 1, true));
		}
	}

	public boolean incomingMagic() {
		return level().getGameTime() < incomingMagicUntil;
	}

	public void noticeSpell(Vec3 from, Vec3 to, LivingEntity caster) {
		if (caster == this || !canHit(caster))
			return;
		Vec3 velocity = to.subtract(from);
		Vec3 toward = this.getEyePosition().subtract(from);
		// Counts a spell as incoming when its origin is within 20 blocks and it heads within about
		// 20 degrees of the eyes (cosine 0.94).
		if (toward.lengthSqr() < 400 && velocity.dot(toward) > 0 && toward.normalize().dot(velocity.normalize()) > 0.94)
			this.incomingMagicUntil = level().getGameTime() + 8;
	}

	public boolean reflectSpell(Vec3 from, Vec3 to, float damage, LivingEntity caster) {
		if (this.guardTicks <= 0 || caster == null || caster == this || isAlliedTo(caster) || !canHit(caster))
			return false;
		Vec3 normal = this.guardNormal();
		Vec3 center = this.guardCenter();
		Vec3 delta = to.subtract(from);
		// The spell must travel against the guard normal; this also makes fromSide strictly
		// greater than toSide, so the division below never has a zero denominator.
		if (delta.dot(normal) >= 0)
			return false;
		// the spell must cross the guard mirror's plane from its front side
		double fromSide = from.subtract(center).dot(normal);
		double toSide = to.subtract(center).dot(normal);
		if (fromSide < 0 || toSide > 0)
			return false;
		// The crossing point is the fraction fromSide / (fromSide - toSide) along the path; for
		// example, 3 and -1 give 0.75.
		Vec3 hit = from.lerp(to, fromSide / (fromSide - toSide));
		// The hit must land within about 2.24 blocks of the centre (squared distance 5) with no
		// blocks in between.
		if (hit.distanceToSqr(center) > 5 || !clearPath(from, hit))
			return false;
		// A reflection uses up the guard and fires a ray back at the caster's eyes with a twelfth
		// of the damage.
		this.guardTicks = 0;
		CloverReflectRay.castNpc(this, this, hit, caster.getEyePosition(), damage / 12, false);
		this.guardVisual(16);
		return true;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Server-side magic damage from a living caster that lacks the anti_magic attribute and
		// does not bypass invulnerability is tested as a path from the caster's eyes to this
		// entity's centre; if it is reflected, no damage is taken.
		if (!level().isClientSide && this.guardTicks > 0 && CloverStatServerHandler.isMagicDamage(source) && source.getEntity() instanceof LivingEntity caster
				&& !"anti_magic".equals(CloverSlashAdaptation.attribute(caster)) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && this.reflectSpell(caster.getEyePosition(), this.getBoundingBox().getCenter(), amount, caster))
			return false;
		return super.hurt(source, amount);
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide)
			return;
		if (this.entityData.get(CAST) > 0)
			this.entityData.set(CAST, this.entityData.get(CAST) - 1);
		if (this.guardTicks > 0) {
			this.guardTicks--;
			// Restraint or lost AI drops the guard at once, and the zero-tick packet ends its
			// visual; otherwise the visual is refreshed every other tick.
			if (CloverRestraintGate.blocked(this) || this.isNoAi()) {
				this.guardTicks = 0;
				this.guardVisual(0);
			} else if (tickCount % 2 == 0)
				this.guardVisual(this.guardTicks);
		}
		copies.removeIf(copy -> !copy.isAlive());
		// While AI is off or restrained, this runs every tick, so new doubles, refrains and rays
		// are cleared again.
		if (this.isNoAi() || CloverRestraintGate.blocked(this)) {
			for (RealDoubleEntity e : java.util.List.copyOf(copies))
				e.discard();
			CloverReflectRefrain.dismiss(this);
			CloverReflectRay.clear(this);
		}
		// Every 20 ticks mana rises by 60 without a target or by combatManaRegen with one, capped
		// at maxMana; for example, 7990 plus 60 gives 8000.
		if (tickCount % 20 == 0 && !CloverRestraintGate.blocked(this))
			CloverLivingMana.set(this, Math.min(maxMana(), CloverLivingMana.current(this, maxMana()) + (this.getTarget() == null ? 60 : combatManaRegen())));
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		if (!level().isClientSide) {
			guardVisual(0);
			// Iterates a snapshot of the copies list while discarding each double.
			for (RealDoubleEntity e : java.util.List.copyOf(copies))
				e.discard();
			CloverReflectRefrain.dismiss(this);
			CloverReflectRay.clear(this);
		}
		super.remove(reason);
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// The combat goal sits just below floating and above wandering and looking around.
		this.goalSelector.addGoal(1, combatGoal());
		this.goalSelector.addGoal(3, new RandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10));
		this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Targets bandits and "minecraft"-namespace enemies, rechecked at random interval 10, and
		// requires line of sight.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
				t -> t instanceof BanditEntity || t instanceof Enemy && t.getType().builtInRegistryHolder().key().location().getNamespace().equals("minecraft")));
	}

	@Override
	public SoundEvent getHurtSound(DamageSource source) {
		return SoundEvents.GENERIC_HURT;
	}

	@Override
	public SoundEvent getDeathSound() {
		return SoundEvents.GENERIC_DEATH;
	}

	public static void spawning(RegisterSpawnPlacementsEvent e, EntityType<? extends GaucheAdlaiEntity> type) {
		// Replaces any earlier placement rule and passes the check a predicate matching other
		// GaucheAdlaiEntity instances.
		e.register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t, w, r, p, g) -> CloverCharacterSpawning.check(t, w, r, p, g, o -> o instanceof GaucheAdlaiEntity),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static void init(RegisterSpawnPlacementsEvent e) {
		spawning(e, IxnetixModEntities.GAUCHE_ADLAI.get());
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 160).add(Attributes.ARMOR, 6).add(Attributes.ARMOR_TOUGHNESS, 0).add(Attributes.ATTACK_DAMAGE, 4).add(Attributes.MOVEMENT_SPEED, 0.28)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.05).add(Attributes.FOLLOW_RANGE, 48).add(Attributes.STEP_HEIGHT, 1);
	}
}
