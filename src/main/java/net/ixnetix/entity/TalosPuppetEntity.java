package net.ixnetix.entity;

import java.util.Optional;
import java.util.UUID;

import net.ixnetix.network.CloverCosmeticArmorServerHandler;
import net.ixnetix.network.CloverMineralSpells;
import net.ixnetix.network.CloverPuppetAvatar;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Mineral puppet. Cast by a player it wears that player's look and fights for them, led by
 * CloverMineralSpells; CloverPuppetAvatar also leaves one behind as the body of a player who
 * possesses another. The copied player, the elf look and the caster-body flag are synced for the
 * renderer.
 */
public class TalosPuppetEntity extends PathfinderMob {
	private static final EntityDataAccessor<Optional<UUID>> COPIED = SynchedEntityData.defineId(TalosPuppetEntity.class, EntityDataSerializers.OPTIONAL_UUID);
	private static final EntityDataAccessor<Boolean> ELF = SynchedEntityData.defineId(TalosPuppetEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> CASTER_BODY = SynchedEntityData.defineId(TalosPuppetEntity.class, EntityDataSerializers.BOOLEAN);

	public TalosPuppetEntity(EntityType<TalosPuppetEntity> type, Level world) {
		super(type, world);
		this.xpReward = 0;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(COPIED, Optional.empty());
		builder.define(ELF, false);
		builder.define(CASTER_BODY, false);
	}

	/**
	 * Takes on the player's skin, elf ears and visible armor. The copied armor never drops.
	 */
	public void copyAppearance(ServerPlayer player) {
		this.entityData.set(COPIED, Optional.of(player.getUUID()));
		int race = CloverProgressionData.race(player);
		// For race 4, an elf in either hybrid race also counts.
		this.entityData.set(ELF, CloverRaceData.isElf(race) || race == 4 && (
				CloverRaceData.isElf(CloverProgressionData.hybridRaceOne(player))
						|| CloverRaceData.isElf(CloverProgressionData.hybridRaceTwo(player))));
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR)
				continue;
			int visualSlot = 3 - slot.getIndex();
			ItemStack visible = player.getItemBySlot(slot);
			ItemStack cosmetic = CloverCosmeticArmorServerHandler.cosmeticArmor(player, visualSlot);
			visible = CloverTransformationServerHandler.isTransformationArmor(visible) ? visible
					: !cosmetic.isEmpty() ? cosmetic
							: CloverCosmeticArmorServerHandler.armorVisible(player, visualSlot) ? visible
									: ItemStack.EMPTY;
			this.setItemSlot(slot, visible.copy());
			this.setDropChance(slot, -2);
		}
	}

	/**
	 * The player whose look this puppet wears, or null for Mars's own puppets.
	 */
	public UUID getCopiedPlayer() {
		return this.entityData.get(COPIED).orElse(null);
	}

	public boolean copiedElf() {
		return this.entityData.get(ELF);
	}

	/**
	 * Whether this puppet stands in for the body of a possessing player.
	 */
	public boolean casterBody() {
		return this.entityData.get(CASTER_BODY);
	}

	public void setCasterBody() {
		this.entityData.set(CASTER_BODY, true);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// CloverMineralSpells picks the puppet's targets for its caster.
		this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2, false));
		this.goalSelector.addGoal(4, new RandomLookAroundGoal(this));
	}

	@Override
	public void tick() {
		super.tick();
		if (!(this.level() instanceof ServerLevel) || !this.isAlive())
			return;
		// A body whose possession is over, or that was saved during one, has nothing to stand in
		// for.
		if (this.casterBody()) {
			if (!CloverPuppetAvatar.hasAnchor(this))
				this.discard();
			return;
		}
		CloverMineralSpells.tick(this);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		this.entityData.get(COPIED).ifPresent(player -> tag.putUUID("TalosCopied", player));
		tag.putBoolean("TalosElf", this.copiedElf());
		tag.putBoolean("TalosCasterBody", this.casterBody());
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.entityData.set(COPIED, tag.hasUUID("TalosCopied") ? Optional.of(tag.getUUID("TalosCopied")) : Optional.empty());
		this.entityData.set(ELF, tag.getBoolean("TalosElf"));
		this.entityData.set(CASTER_BODY, tag.getBoolean("TalosCasterBody"));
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
	 * CloverMineralSpells sets the health to 40 and the attack from the caster's power.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.createMobAttributes();
		builder = builder.add(Attributes.MOVEMENT_SPEED, 0.3D);
		builder = builder.add(Attributes.MAX_HEALTH, 40.0D);
		builder = builder.add(Attributes.ARMOR, 6.0D);
		builder = builder.add(Attributes.ATTACK_DAMAGE, 5.0D);
		builder = builder.add(Attributes.FOLLOW_RANGE, 24.0D);
		builder = builder.add(Attributes.STEP_HEIGHT, 0.6D);
		return builder;
	}
}
