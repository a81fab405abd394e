/*
 * Spawns and runs the summons and buffs of mineral magic, for players and for non-player casters
 * alike. cast works by spell number: 7, 6 and 3 hand off to other spell code or set a timed armor,
 * while 1, 2, 4 and 5 create Laevateinn, Harpe or Talos puppet mobs and tag them in persistent
 * data with owner, power, spell, formation slot and aim. tick reads those tags back on each call
 * to expire, steer or sweep a summon. enemy decides whom a caster's summons may strike. The armor
 * event reduces damage while Nemean armor is active.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.ixnetix.dungeon.DungeonMars;
import net.ixnetix.entity.CrystalMarchEntity;
import net.ixnetix.entity.FanaEntity;
import net.ixnetix.entity.HarpeEntity;
import net.ixnetix.entity.LaevateinnEntity;
import net.ixnetix.entity.MarsCombatGoal;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.entity.RealDoubleEntity;
import net.ixnetix.entity.RhyaEntity;
import net.ixnetix.entity.TalosPuppetEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMineralSpells {
	/**
	 * Persistent-data keys: the summoner's UUID, and, for non-player casters only, the game time
	 * at which the spell-3 armor ends.
	 */
	public static final String OWNER = "mineral_owner", ARMOR = "mineral_armor_until";

	/**
	 * Spells 1 to 7 belong to mineral magic; 0, negative numbers and 8 or more are rejected.
	 */
	public static boolean matches(int magic, int spell) {
		return "mineral".equals(CloverMagicData.magicId(magic)) && spell > 0 && spell < 8;
	}

	public static void cast(ServerPlayer p, int spell, float power, float output) {
		cast((LivingEntity) p, spell, power, output);
	}

	public static void cast(LivingEntity p, int spell, float power, float output) {
		ServerLevel l = (ServerLevel) p.level();
		// Spells 7, 6 and 3 return early, so of 1 to 7 only spells 1, 2, 4 and 5 reach the
		// summoning code below.
		if (spell == 7) {
			CloverCrystalMarch.cast(p, power, output);
			return;
		}
		if (spell == 6) {
			if (p instanceof ServerPlayer player)
				CloverTitanSpell.cast(player);
			else MarsCombatGoal.titan(p);
			return;
		}
		// The armor lasts 400 ticks and is refused while the titan form is active; non-players
		// store its end time under ARMOR instead.
		if (spell == 3) {
			if (CloverTitanSpell.active(p))
				return;
			if (p instanceof ServerPlayer player)
				CloverNemeanArmor.set(player, 400);
			else p.getPersistentData().putLong(ARMOR, p.level().getGameTime() + 400L);
			return;
		}
		// Recasting spell 1 first removes this caster's earlier Laevateinn within 64 blocks, and
		// spells 4 and 5 remove earlier puppets within 128, so a new cast replaces the old ones in
		// range.
		if (spell == 1)
			for (LaevateinnEntity old : l.getEntitiesOfClass(LaevateinnEntity.class,
					p.getBoundingBox().inflate(64)))
				if (p.getUUID().equals(ownerId(old)))
					old.discard();
		if (spell == 4 || spell == 5)
			for (TalosPuppetEntity old : l.getEntitiesOfClass(TalosPuppetEntity.class,
					p.getBoundingBox().inflate(128)))
				if (p.getUUID().equals(ownerId(old)))
					old.discard();
		// Harpe fires 7 blades (3 for Mars), spell 5 makes 6 puppets (3 for Mars), and every other
		// spell makes one entity.
		int count = spell == 2 ? p instanceof MarsEntity ? 3 : 7 : spell == 5 ? p instanceof MarsEntity ? 3 : 6 : 1;
		boolean puppet = spell == 4 || spell == 5;
		for (int i = 0; i < count; i++) {
			Mob e = spell == 1 ? (Mob) ((EntityType<?>) IxnetixModEntities.LAEVATEINN.get()).create(l)
					: spell == 2 ? (Mob) ((EntityType<?>) IxnetixModEntities.HARPE.get()).create(l)
					: (Mob) ((EntityType<?>) IxnetixModEntities.TALOS_PUPPET.get()).create(l);
			// When create fails that slot is skipped, but i still advances, so later summons keep
			// their formation positions.
			if (e == null)
				continue;
			if (e instanceof TalosPuppetEntity talos && p instanceof ServerPlayer player)
				talos.copyAppearance(player);
			CompoundTag d = e.getPersistentData();
			CloverWindLightDamage.capture(d, power);
			d.putUUID(OWNER, p.getUUID());
			d.putFloat("mineral_power", power);
			d.putInt("mineral_spell", spell);
			d.putInt("mineral_formation_slot", i);
			// Fans the summons around the look direction, 0.085 rad apart and centered on it: with
			// count 7, slot 0 turns by -0.255 rad, slot 3 by 0 and slot 6 by +0.255.
			Vec3 dir = p.getLookAngle().yRot((i - (count - 1) * .5F) * .085F);
			d.putDouble("mineral_dx", dir.x);
			d.putDouble("mineral_dy", dir.y);
			d.putDouble("mineral_dz", dir.z);
			// Spell 5 stands each puppet on a ring around the caster and drops it when no free
			// spot exists, so it is created but never added. Spell 4 stands at twice the
			// horizontal part of the look vector, and projectiles start 1.4 blocks out from the
			// eyes.
			if (spell == 5) {
				Vec3 position = clusterPosition(p, e, i);
				if (position == null)
					continue;
				e.setPos(position);
			} else
				e.setPos(spell == 4 ? p.position().add(p.getLookAngle().multiply(2, 0, 2))
						: p.getEyePosition().add(dir.scale(1.4)));
			e.setYRot(p.getYRot());
			e.setXRot(p.getXRot());
			// Projectiles get no AI and no gravity because tick moves them directly; puppets keep
			// both so they can walk and fight.
			e.setNoAi(!puppet);
			e.setNoGravity(!puppet);
			e.setPersistenceRequired();
			if (puppet) {
				e.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
				e.setHealth(40);
				// A player's puppet attacks for 5 (spell 4) or 3 (spell 5) times
				// CloverDarkDamage.strength; other casters use 6 or 4 times power, so power 2 on
				// spell 5 gives 8.
				e.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(p instanceof ServerPlayer player
					? (spell == 5 ? 3 : 5) * CloverDarkDamage.strength(player,
					CloverMagicData.findMagicType("mineral"), spell, output)
					: (spell == 5 ? 4 : 6) * power);
			}
			l.addFreshEntity(e);
			if (puppet)
				CloverSharedCast.particles(p, l, ParticleTypes.SNOWFLAKE, e.getX(), e.getY() + .8,
					e.getZ(), 25, .35, .7, .35, .05);
		}
	}

	/**
	 * Multiplies incoming damage by 0.6 (0.8 for Mars) while Nemean armor is active, unless the
	 * titan form is active or the damage type bypasses effects.
	 */
	@SubscribeEvent
	public static void armor(LivingDamageEvent.Pre e) {
		if (CloverTitanSpell.active(e.getEntity()))
			return;
		if (!CloverNemeanArmor.active(e.getEntity()) || e.getSource().is(DamageTypeTags.BYPASSES_EFFECTS))
			return;
		e.setNewDamage(e.getNewDamage() * (e.getEntity() instanceof MarsEntity ? .8F : .6F));
	}

	/**
	 * Returns null for an entity that has no mineral owner tag.
	 */
	public static UUID ownerId(Entity e) {
		CompoundTag d = e.getPersistentData();
		return d.hasUUID(OWNER) ? d.getUUID(OWNER) : null;
	}

	/**
	 * Runs one server tick for a mineral summon, using only the tags that cast stored on it.
	 */
	public static void tick(Mob e) {
		if (!(e.level() instanceof ServerLevel l))
			return;
		UUID owner = ownerId(e);
		// The owner is looked up first among online players, then among the entities in this
		// level.
		LivingEntity found = owner == null ? null : l.getServer().getPlayerList().getPlayer(owner);
		LivingEntity p = found != null ? found :
			owner != null && l.getEntity(owner) instanceof LivingEntity living ? living : null;
		int spell = e.getPersistentData().getInt("mineral_spell");
		// The summon is discarded if its owner is missing, dead or in another level, or if its age
		// passes the cap: 600 ticks for puppets, 400 for spell 1, 80 otherwise.
		if (p == null || !p.isAlive() || p.level() != l
				|| e.tickCount > (spell == 4 || spell == 5 ? 600 : spell == 1 ? 400 : 80)) {
			e.discard();
			return;
		}
		// While the owner is restrained, puppets drop their target and stop walking, and no summon
		// acts, though each keeps ageing toward its cap.
		if (CloverRestraintGate.blocked(p)) {
			if (spell == 4 || spell == 5) {
				e.setTarget(null);
				e.getNavigation().stop();
			}
			return;
		}
		if (spell == 1) {
			CloverLaevateinnControl.tick(p, e);
			return;
		}
		if (spell == 4 || spell == 5) {
			LivingEntity target = e.getTarget();
			if (target != null && !enemy(p, target))
				e.setTarget(null);
			// Every 10 ticks a puppet picks a target in this order: Mars's own target or the
			// owner's last victim, then whoever last hurt the owner, then clusterTarget. The first
			// two count only if they are enemies within 20 blocks (400 squared).
			if (e.tickCount % 10 == 0) {
				LivingEntity wanted = p instanceof MarsEntity mars ? mars.getTarget() : p.getLastHurtMob();
				if (wanted == null || !enemy(p, wanted) || wanted.distanceToSqr(e) > 400)
					wanted = p.getLastHurtByMob();
				if (wanted == null || !enemy(p, wanted) || wanted.distanceToSqr(e) > 400)
					wanted = clusterTarget(p, e, spell);
				e.setTarget(wanted);
				// With nothing to fight, a puppet more than 3 blocks (9 squared) from its owner
				// walks back to it.
				if (wanted == null && e.distanceToSqr(p) > 9)
					e.getNavigation().moveTo(p, 1.2);
			}
			// Puppets more than 64 blocks (4096 squared) from the owner are removed.
			if (e.distanceToSqr(p) > 4096)
				e.discard();
			return;
		}
		CompoundTag d = e.getPersistentData();
		Vec3 dir = new Vec3(d.getDouble("mineral_dx"), d.getDouble("mineral_dy"), d.getDouble("mineral_dz"));
		double speed = spell == 1 ? 1.5 : 2;
		Vec3 from = e.position(), to = from.add(dir.scale(speed));
		// A projectile steps along its stored aim and is cut short at the first solid block.
		BlockHitResult wall = l.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, e));
		to = wall.getLocation();
		double radius = spell == 1 ? 1 : .35;
		// A candidate found in the swept box counts only if its box, grown by the radius, holds
		// the start point or is crossed by the step, so a long step still hits targets it passes
		// through.
		for (LivingEntity target : l.getEntitiesOfClass(LivingEntity.class,
				new AABB(from, to).inflate(radius), t -> enemy(p, t))) {
			AABB box = target.getBoundingBox().inflate(radius);
			if (!box.contains(from) && box.clip(from, to).isEmpty())
				continue;
			// A per-target flag in persistent data lets each entity take at most one hit from this
			// summon.
			String key = "hit_" + target.getUUID();
			if (d.getBoolean(key))
				continue;
			d.putBoolean(key, true);
			DamageSource source = p.damageSources().indirectMagic(e, p);
			// Damage is 18 or 5 times the stored power, so a Harpe at power 1.5 deals 7.5; a Harpe
			// is removed after its first hit.
			float damage = (spell == 1 ? 18 : 5) * d.getFloat("mineral_power");
			CloverWindLightDamage.hitCrediting(e, target, source, damage,
				spell == 1 ? "Laevateinn" : "Harpe");
			if (spell == 2) {
				e.discard();
				return;
			}
		}
		e.setPos(to);
		e.setDeltaMovement(Vec3.ZERO);
		l.sendParticles(ParticleTypes.SNOWFLAKE, to.x, to.y, to.z, 2, .08, .08, .08, 0);
		// The projectile is removed on striking a block, or once tickCount times speed reaches 48,
		// which is after 24 ticks at speed 2.
		if (wall.getType() != HitResult.Type.MISS || e.tickCount * speed >= 48)
			e.discard();
	}

	/**
	 * Finds a standing spot for a puppet slot, at slot times 60 degrees around the caster and 2.8
	 * blocks out (slot 1 offsets x by 1.4 and z by about 2.42). It scans from 2 blocks above to 5
	 * below. A spot needs a loaded chunk inside the border, a sturdy floor, no fluid, a clear line
	 * from the caster's eyes, and room for the summon with no living non-spectator in it. Returns
	 * null if none of the 8 heights fits.
	 */
	@Nullable
	private static Vec3 clusterPosition(LivingEntity p, Mob summon, int slot) {
		double angle = slot * Math.PI / 3;
		Vec3 offset = new Vec3(Math.cos(angle) * 2.8, 0, Math.sin(angle) * 2.8);
		Vec3 base = p.position().add(offset);
		ServerLevel l = (ServerLevel) p.level();
		for (int dy = 2; dy >= -5; dy--) {
			BlockPos pos = BlockPos.containing(base).offset(0, dy, 0);
			Vec3 feet = Vec3.atBottomCenterOf(pos);
			if (!l.hasChunkAt(pos) || !l.getWorldBorder().isWithinBounds(pos)
					|| !l.getBlockState(pos.below()).isFaceSturdy(l, pos.below(), Direction.UP)
					|| !l.getFluidState(pos).isEmpty())
				continue;
			AABB box = AABB.ofSize(feet.add(0, summon.getBbHeight() / 2F, 0),
				summon.getBbWidth(), summon.getBbHeight(), summon.getBbWidth());
			if (l.clip(new ClipContext(p.getEyePosition(), feet.add(0, 1, 0),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
					.getType() == HitResult.Type.MISS && l.noCollision(summon, box)
					&& l.getEntities(summon, box, t -> t instanceof LivingEntity && !t.isSpectator()).isEmpty())
				return feet;
		}
		return null;
	}

	/**
	 * Picks among Monster enemies within 14 blocks of the puppet. Spell 5 sorts them by entity id
	 * and takes slot modulo their count, which spreads the squad: with 4 monsters, slots 4 and 5
	 * wrap to the first two. Other spells take the nearest one.
	 */
	@Nullable
	private static LivingEntity clusterTarget(LivingEntity p, Mob e, int spell) {
		List<Monster> targets = ((ServerLevel) p.level()).getEntitiesOfClass(Monster.class,
			e.getBoundingBox().inflate(14), t -> enemy(p, t));
		if (targets.isEmpty())
			return null;
		if (spell == 5) {
			targets.sort(Comparator.comparingInt(Entity::getId));
			return targets.get(Math.floorMod(e.getPersistentData()
				.getInt("mineral_formation_slot"), targets.size()));
		}
		return targets.stream().min(Comparator.comparingDouble(e::distanceToSqr)).orElse(null);
	}

	/**
	 * Decides whether t may be struck by caster's mineral summons. The rules depend on the
	 * caster's type, and a caster of none of the listed kinds gets false.
	 */
	public static boolean enemy(LivingEntity caster, LivingEntity t) {
		if (caster instanceof RealDoubleEntity d && d.brigade())
			return d.validTarget(t) && !d.getUUID().equals(ownerId(t));
		// Rhya and Fana only strike their current target.
		if (caster instanceof RhyaEntity rhya)
			return t == rhya.getTarget() && t.isAlive() && !rhya.isAlliedTo(t)
				&& CloverBlackCocoonServerHandler.canSpellHit(t, rhya.getUUID());
		if (caster instanceof FanaEntity fana)
			return t == fana.getTarget() && t.isAlive() && !fana.isAlliedTo(t)
				&& CloverBlackCocoonServerHandler.canSpellHit(t, fana.getUUID());
		// Players never strike their own summons, armor stands, Crystal March, Harpe or Laevateinn
		// entities, nor anything the friendly or cocoon checks exclude.
		if (caster instanceof ServerPlayer p)
			return t.isAlive() && !t.isSpectator() && !CloverBlackCrescentHandler.friendly(p, t)
				&& !p.getUUID().equals(ownerId(t))
				&& !(t instanceof ArmorStand)
				&& !(t instanceof CrystalMarchEntity) && !(t instanceof HarpeEntity)
				&& !(t instanceof LaevateinnEntity)
				&& CloverBlackCocoonServerHandler.canSpellHit(t, p.getUUID());
		// After the dungeon, alliance and ownership checks, Mars strikes only its current target
		// or any non-creative player.
		return caster instanceof MarsEntity mars
			&& (DungeonMars.validTarget(mars, t) && t != caster && t.isAlive()
			&& !t.isSpectator() && !caster.isAlliedTo(t)
			&& !caster.getUUID().equals(ownerId(t)))
			&& (t == mars.getTarget()
			|| t instanceof Player player && !player.isCreative())
			&& CloverBlackCocoonServerHandler.canSpellHit(t, caster.getUUID());
	}
}
