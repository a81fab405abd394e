/*
 * Runs a hostile character mob that guards a fixed set of allies, chases mobs that target them,
 * and spends a shared mana pool on spells. Summoning a Rouge entity adds the caster to a static
 * set that lives as long as the Rouge does. While that entry lasts, the static damage handler
 * cancels incoming hits on protected allies within 12 blocks, paying with the caster's mana.
 * Gestures start on the server and reach clients as entity-event bytes, which set the animation
 * state read by the getters.
 */
package net.ixnetix.entity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.CloverHeadwearItems;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverRedThreadOfFate;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "ixnetix")
public class VanessaEnotecaEntity extends Monster {
	/**
	 * Gives the entity the hat at a drop chance of zero so it never drops, and sets the experience
	 * reward to zero.
	 */
	public VanessaEnotecaEntity(EntityType<VanessaEnotecaEntity> type, Level world) {
		super(type, world);
		setItemSlot(EquipmentSlot.HEAD, new ItemStack(CloverHeadwearItems.VANESSA_HAT.get()));
		setDropChance(EquipmentSlot.HEAD, 0f);
		xpReward = 0;
		setNoAi(false);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// The thread goal claims MOVE and LOOK at priority 1, so while it runs it outranks the
		// melee and stroll goals at priority 2.
		this.goalSelector.addGoal(1, new VanessaThreadGoal(this));
		// A hit lands only when the attack cooldown is ready, the target is in sight and the
		// squared distance is below own width squared plus the target's width; two 0.6-wide mobs
		// give 0.36 + 0.6 = 0.96, a reach of about 0.98 blocks.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, false) {
			protected boolean canPerformAttack(LivingEntity entity) {
				return this.isTimeToAttack() && this.mob.distanceToSqr(entity) < (this.mob.getBbWidth() * this.mob.getBbWidth() + entity.getBbWidth())
						&& this.mob.getSensing().hasLineOfSight(entity);
			}
		});
		this.goalSelector.addGoal(2, new RandomStrollGoal(this, 1));
		this.targetSelector.addGoal(3, new HurtByTargetGoal(this));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
		this.goalSelector.addGoal(5, new FloatGoal(this));
	}

	/**
	 * Weak keys let an unloaded caster drop out even if no leave event removed it; the damage
	 * handler scans only these entries.
	 */
	private static final Set<VanessaEnotecaEntity> fateCasters = Collections.newSetFromMap(new WeakHashMap<>());
	private RougeEntity rouge;
	/**
	 * Both are tick stamps compared against tickCount: rougeUntil ends the current Rouge's
	 * protection, and nextRouge is when the next summon may happen.
	 */
	private int rougeUntil;
	private int nextRouge, gestureEnd, gesture;

	boolean canSummonRouge() { return tickCount >= nextRouge; }
	/**
	 * Returns the gesture id only during the 18 ticks after its event arrived, otherwise 0.
	 */
	public int gesture() { return tickCount < gestureEnd ? gesture : 0; }
	/**
	 * Subtracts the gesture's start tick (gestureEnd - 18) from the given time, so the result
	 * counts ticks since the gesture began.
	 */
	public float gestureAge(float partial) { return partial - (gestureEnd - 18); }
	/**
	 * Ids 1 to 3 travel as bytes 71 to 73 and are decoded in handleEntityEvent.
	 */
	void gesture(int id) { level().broadcastEntityEvent(this, (byte) (70 + id)); }

	@Override
	public void handleEntityEvent(byte id) {
		// Only bytes 71 to 73 become gestures; every other byte goes to the vanilla handler.
		if (id >= 71 && id <= 73) {
			gesture = id - 70;
			gestureEnd = tickCount + 18;
		} else
			super.handleEntityEvent(id);
	}

	/**
	 * Reads current mana against the mob's maximum and deducts only when the whole cost is
	 * covered, so a failed call leaves mana unchanged.
	 */
	boolean spend(int cost) {
		int mana = CloverLivingMana.current(this, CloverMobManaData.maxMana(this));
		if (mana < cost)
			return false;
		CloverLivingMana.set(this, mana - cost);
		return true;
	}

	/**
	 * True only while both entities are alive, the cat is the one summoned last, and its 240-tick
	 * window has not expired.
	 */
	public boolean ownsRouge(RougeEntity cat) {
		return isAlive() && cat != null && cat.isAlive() && rouge == cat && tickCount < rougeUntil;
	}

	/**
	 * The current target is never protected, even if it would otherwise match the ally rules below
	 * it; players count when allied or in canonical squad 2.
	 */
	public boolean protects(LivingEntity ally) {
		if (ally == this)
			return true;
		if (ally == getTarget())
			return false;
		if (ally instanceof ServerPlayer player)
			return isAlliedTo(player) || CloverSquadData.get(player.server).isCanonicalSquad(player, 2);
		return isAlliedTo(ally) || ally instanceof AstaEntity || ally instanceof NoelleSilvaEntity
				|| ally instanceof LuckVoltiaEntity || ally instanceof MagnaSwingEntity
				|| ally instanceof GaucheAdlaiEntity || ally instanceof FinralRoulacaseEntity
				|| ally instanceof CloverYamiEntity || ally instanceof ZoraIdealeEntity
				|| ally instanceof NachtFaustEntity || ally instanceof SecreSwallowtailEntity;
	}

	/**
	 * Costs 600 mana and gates the next summon 600 ticks later, while protection lasts 240 ticks,
	 * so 360 ticks pass between windows.
	 */
	boolean summonRouge() {
		if (tickCount < nextRouge || !spend(600))
			return false;
		rouge = IxnetixModEntities.ROUGE.get().create(level());
		rouge.bind(this);
		rouge.setPos(getEyePosition());
		level().addFreshEntity(rouge);
		fateCasters.add(this);
		rougeUntil = tickCount + 240;
		nextRouge = tickCount + 600;
		gesture(3);
		return true;
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();
		// Drops the Rouge and the static entry once ownership lapses, which ends damage cancelling
		// for this caster.
		if (rouge != null && !ownsRouge(rouge)) {
			fateCasters.remove(this);
			rouge = null;
		}
		if (tickCount % 20 == 0) {
			// Once a second, an idle caster takes the first visible mob within 18 blocks that
			// targets a protected entity and is not protected itself.
			if (getTarget() == null)
				for (Mob threat : level().getEntitiesOfClass(Mob.class, getBoundingBox().inflate(18),
						mob -> CloverCharacterCombat.valid(this, mob) && mob.getTarget() != null
								&& protects(mob.getTarget()) && !protects(mob) && hasLineOfSight(mob))) {
					setTarget(threat);
					break;
				}
			int max = CloverMobManaData.maxMana(this);
			int mana = CloverLivingMana.current(this, max);
			// Regenerates 24 mana per second when idle and 6 in combat, capped at the maximum.
			CloverLivingMana.set(this, Math.min(max, mana + (getTarget() == null ? 24 : 6)));
		}
	}

	@SubscribeEvent
	public static void changeFate(LivingIncomingDamageEvent event) {
		LivingEntity ally = event.getEntity();
		if (fateCasters.isEmpty() || !(ally.level() instanceof ServerLevel level) || event.isCanceled()
				|| event.getAmount() <= 0 || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				|| CloverRedThreadOfFate.antiMagic(event.getSource()))
			return;
		for (VanessaEnotecaEntity v : fateCasters) {
			// Cost is 80 plus eight per point of damage, rounded up: a 5-damage hit costs 80 + 40
			// = 120. Clamping the amount at 100000 keeps the product at 800000, well within int
			// range.
			if (v.level() != level || !v.ownsRouge(v.rouge) || v.distanceToSqr(ally) > 144 || !v.protects(ally) || !v.spend(80 + (int) Math.ceil(Math.min(event.getAmount(), 100000f) * 8f)))
				continue;
			// Besides cancelling the hit, the victim's fall distance and fire are cleared.
			v.rouge.touch(ally);
			ally.fallDistance = 0;
			ally.clearFire();
			level.playSound(null, ally.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.8f, 1.65f);
			event.setCanceled(true);
			return;
		}
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		// Removes a caster from the static set on the server side as soon as it leaves the level.
		if (!event.getLevel().isClientSide() && event.getEntity() instanceof VanessaEnotecaEntity v)
			fateCasters.remove(v);
	}

	@Override
	public SoundEvent getHurtSound(DamageSource ds) {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.hurt"));
	}

	@Override
	public SoundEvent getDeathSound() {
		return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("entity.generic.death"));
	}

	/**
	 * Replaces the default spawn rule with the shared character check, restricted to this entity
	 * class.
	 */
	public static void init(RegisterSpawnPlacementsEvent event) {
		event.register(IxnetixModEntities.VANESSA_ENOTECA.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> CloverCharacterSpawning.check(entityType, world, reason, pos, random, VanessaEnotecaEntity.class::isInstance), RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3);
		builder = builder.add(Attributes.MAX_HEALTH, 120);
		builder = builder.add(Attributes.ARMOR, 0);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 3);
		builder = builder.add(Attributes.FOLLOW_RANGE, 32);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6);
		return builder;
	}
}
