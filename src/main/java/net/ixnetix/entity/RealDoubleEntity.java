/*
 * Implements a mirror double: a mob that rises out of a mirror surface, copies the look of a
 * player or another entity, then follows and fights for whoever summoned it. It is summoned by
 * either a server player (summon, or summonBrigade for a copy of another entity) or a
 * GaucheAdlaiEntity (summonNpc). The tick method dispatches to one of three server-side paths:
 * frozen meteorite mode, the NPC-owned path in tickNpc, or the player-owned path. Owner, age, cast
 * timing, elf flag and the copy description travel as synced entity data, so the client can
 * animate emergence and render the copied body. Combat for brigade copies is handed to a
 * CloverBrigadeCopy, and plain doubles fire rays through echo.
 */
package net.ixnetix.entity;

import java.util.Optional;
import java.util.UUID;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBlackCocoonServerHandler;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverBrigadeCopy;
import net.ixnetix.network.CloverCosmeticArmorServerHandler;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverMirrorsBrigade;
import net.ixnetix.network.CloverRealDouble;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.network.CloverYouBeGoneCloak;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class RealDoubleEntity extends Monster {
	/**
	 * Emergence starts once age passes REFLECTION_TICKS and finishes at REFLECTION_TICKS +
	 * EMERGE_TICKS = 46; until then the double cannot be hit, pushed or picked.
	 */
	public static final int REFLECTION_TICKS = 24;
	public static final int EMERGE_TICKS = 22;
	/**
	 * Age limit for plain player doubles; brigade player doubles use 300 in tick, and NPC doubles
	 * read their limit from the NpcMirrorLife persistent value.
	 */
	public static final int LIFETIME = 600;
	/**
	 * Holds either a player UUID or a GaucheAdlaiEntity UUID; tick tries the NPC owner first and
	 * falls back to a player lookup.
	 */
	private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(RealDoubleEntity.class,
			EntityDataSerializers.OPTIONAL_UUID);
	/**
	 * Advanced only on the server, once per tick in tick or tickNpc; the client reads it for
	 * emergence and for casting().
	 */
	private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(RealDoubleEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> ELF = SynchedEntityData.defineId(RealDoubleEntity.class,
			EntityDataSerializers.BOOLEAN);
	/**
	 * Age at which the cast animation ends; casting() is true while AGE is below it.
	 */
	private static final EntityDataAccessor<Integer> CAST_UNTIL = SynchedEntityData.defineId(RealDoubleEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Copy description with the keys Brigade, Source, Player, Body, Meteorite, Lunge and Valkyrie.
	 * Changes always set a new or copied tag instead of mutating the stored one, because synced
	 * data only marks an entry dirty when the new value is not equal to the stored one.
	 */
	private static final EntityDataAccessor<CompoundTag> COPY = SynchedEntityData.defineId(RealDoubleEntity.class,
			EntityDataSerializers.COMPOUND_TAG);
	/**
	 * Wraps the latest CloverBrigadeCopy state bytes under the key State, so the client can apply
	 * them to the rebuilt appearance entity.
	 */
	private static final EntityDataAccessor<CompoundTag> COPY_STATE = SynchedEntityData.defineId(RealDoubleEntity.class,
			EntityDataSerializers.COMPOUND_TAG);
	/**
	 * Server-side combat driver; stays null for plain doubles and for NPC doubles summoned without
	 * brigade.
	 */
	private CloverBrigadeCopy copiedCombat;
	/**
	 * Entity built from the Body tag for rendering, cached together with the exact tag instance it
	 * came from in appearanceVersion.
	 */
	private LivingEntity copiedAppearance;
	private CompoundTag appearanceVersion;
	private Vec3 castAim = Vec3.ZERO;
	/**
	 * Base point of the mirror, with normal as the direction the double steps out along; both are
	 * set by the summon methods and used for the emergence path.
	 */
	private Vec3 anchor = Vec3.ZERO;
	private Vec3 normal = new Vec3(0, 0, -1);
	/**
	 * Ray strength passed to echo, while output is the damage scale handed to the combat copy and
	 * used as the ray size for player doubles.
	 */
	private float power = 1;
	private float output = 1;
	/**
	 * Age before which echo does nothing; pushed back after every ray and by refrain channelling.
	 */
	private int nextRay;
	/**
	 * Client tickCount at the last AGE sync, used by emergence to interpolate between syncs.
	 */
	private int syncedAt;
	/**
	 * Kept on the server only; while AGE is below it the double stands still and faces castAim.
	 */
	private int cooperativeUntil;

	public RealDoubleEntity(EntityType<RealDoubleEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		this.setCanPickUpLoot(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(OWNER, Optional.empty());
		builder.define(AGE, 0);
		builder.define(ELF, false);
		builder.define(CAST_UNTIL, 0);
		builder.define(COPY, new CompoundTag());
		builder.define(COPY_STATE, new CompoundTag());
	}

	/**
	 * Only a float goal is registered; all other movement and targeting is driven by hand in tick
	 * and tickNpc.
	 */
	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
	}

	public UUID ownerId() {
		return this.entityData.get(OWNER).orElse(null);
	}

	/**
	 * Returns null on the client, when no owner is set, or when the UUID does not belong to a
	 * connected player, which is the case for NPC owners.
	 */
	public ServerPlayer owner() {
		return this.level().isClientSide() || this.ownerId() == null ? null
				: ((ServerLevel) this.level()).getServer().getPlayerList().getPlayer(this.ownerId());
	}

	public float brigadeOutput() {
		return this.output;
	}

	public boolean brigade() {
		return this.entityData.get(COPY).getBoolean("Brigade");
	}

	/**
	 * Without a Source key the double copies its owner, as plain player doubles do.
	 */
	public UUID copiedId() {
		CompoundTag tag = this.entityData.get(COPY);
		return tag.hasUUID("Source") ? tag.getUUID("Source") : this.ownerId();
	}

	/**
	 * Brigade copies of non-player entities give null; plain doubles give their owner.
	 */
	public UUID copiedPlayer() {
		CompoundTag tag = this.entityData.get(COPY);
		return tag.hasUUID("Player") ? tag.getUUID("Player") : this.brigade() ? null : this.ownerId();
	}

	/**
	 * Resolves only for brigade copies on the server; any other case gives null.
	 */
	public LivingEntity copiedSource() {
		return this.brigade() && this.level() instanceof ServerLevel level
				? level.getEntity(this.copiedId()) instanceof LivingEntity living ? living : null
				: null;
	}

	/**
	 * Runs summon first, which copies the owner's scale, health, gear and elf flag, then
	 * overwrites those with the source's values. Health is a quarter of the source's maximum,
	 * clamped to 10 to 100: a source with 20 gets 10, one with 800 gets 100.
	 */
	public void summonBrigade(ServerPlayer player, LivingEntity source, Vec3 center, Vec3 facing, float baseOutput) {
		float copyPower = baseOutput * (float) CloverSpellProgressionData.damageMultiplier(player,
				CloverMagicData.findMagicType("mirror"), 5);
		this.summon(player, center, facing, copyPower, copyPower);
		this.getAttribute(Attributes.SCALE).setBaseValue(source.getScale());
		this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.clamp(source.getMaxHealth() * .25, 10, 100));
		this.setHealth(this.getMaxHealth());
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack visible = source.getItemBySlot(slot);
			// For player sources the visible armor is chosen in order: transformation armor, then
			// the cosmetic piece, then the real piece only if that slot is shown, otherwise
			// nothing.
			if (source instanceof ServerPlayer target && slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
				// cosmetic armor slots are ordered head first
				int visualSlot = 3 - slot.getIndex();
				ItemStack cosmetic = CloverCosmeticArmorServerHandler.cosmeticArmor(target, visualSlot);
				visible = CloverTransformationServerHandler.isTransformationArmor(visible) ? visible
						: !cosmetic.isEmpty() ? cosmetic
								: CloverCosmeticArmorServerHandler.armorVisible(target, visualSlot) ? visible
										: ItemStack.EMPTY;
			}
			this.setItemSlot(slot, visible.copy());
			// A negative drop chance keeps the copied gear from dropping.
			this.setDropChance(slot, -2);
		}
		this.entityData.set(ELF,
				source instanceof ServerPlayer target && CloverRaceData.isElf(CloverProgressionData.race(target)));
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Brigade", true);
		tag.putUUID("Source", source.getUUID());
		if (source instanceof ServerPlayer)
			tag.putUUID("Player", source.getUUID());
		// Brigade and Source are in synced data before the combat copy is built; a copy of the tag
		// then adds Body, which only non-player sources get, since players are drawn from their
		// own skin.
		this.entityData.set(COPY, tag);
		this.copiedCombat = new CloverBrigadeCopy(this, source);
		tag = tag.copy();
		if (!(source instanceof ServerPlayer))
			tag.put("Body", this.copiedCombat.appearance());
		this.entityData.set(COPY, tag);
		this.syncCopiedState(this.copiedCombat.state());
		// Repositions with the source's scale, because summon used the owner's; .835 times scale
		// above the center is the same point emergence starts from when the smoothed value is 0.
		this.moveTo(center.x, center.y + .835 * this.getScale(), center.z, this.getYRot(), 0);
	}

	/**
	 * NPC path: the facing is flattened to the horizontal plane and output is fixed at .3. Health
	 * is a quarter of the source's (clamped 10 to 100) for brigade copies, otherwise 30 percent of
	 * the owner's maximum.
	 */
	public void summonNpc(GaucheAdlaiEntity owner, LivingEntity source, Vec3 center, Vec3 facing, boolean brigade) {
		this.entityData.set(OWNER, Optional.of(owner.getUUID()));
		this.anchor = center;
		this.normal = new Vec3(facing.x, 0, facing.z).normalize();
		this.power = owner.spellPower();
		this.output = .3f;
		this.getAttribute(Attributes.SCALE).setBaseValue(source.getScale());
		this.getAttribute(Attributes.MAX_HEALTH)
				.setBaseValue(brigade ? Math.clamp(source.getMaxHealth() * .25, 10, 100) : owner.getMaxHealth() * .3);
		this.setHealth(this.getMaxHealth());
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Brigade", brigade);
		tag.putUUID("Source", source.getUUID());
		if (source instanceof ServerPlayer)
			tag.putUUID("Player", source.getUUID());
		CompoundTag body = new CompoundTag();
		source.saveWithoutId(body);
		// Passengers are dropped so loading Body recreates only this entity, and the id key is
		// added because saveWithoutId leaves it out and loadEntityRecursive needs it to choose the
		// type.
		body.remove("Passengers");
		body.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()).toString());
		if (!(source instanceof ServerPlayer))
			tag.put("Body", body);
		this.entityData.set(COPY, tag);
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			this.setItemSlot(slot, source.getItemBySlot(slot).copy());
			this.setDropChance(slot, -2);
		}
		if (brigade)
			this.copiedCombat = new CloverBrigadeCopy(this, source);
		// Yaw uses the game's convention, where facing +Z is 0 and facing +X is -90 degrees.
		float yaw = (float) Math.toDegrees(Math.atan2(-this.normal.x, this.normal.z));
		this.moveTo(center.x, center.y + .835 * this.getScale(), center.z, yaw, 0);
		this.setYHeadRot(yaw);
		this.setYBodyRot(yaw);
		this.setNoGravity(true);
		this.getPersistentData().putInt("NpcMirrorLife", brigade ? owner.brigadeLifetime() : LIFETIME);
	}

	public boolean isMeteorite() {
		return this.entityData.get(COPY).getBoolean("Meteorite");
	}

	public boolean lungingMirror() {
		return this.entityData.get(COPY).getBoolean("Lunge");
	}

	/**
	 * Switches to meteorite mode. The Valkyrie flag is read later by copiedAppearance, and tick
	 * then only counts age up to 100 before discarding.
	 */
	public void directMeteorite(boolean lunge) {
		CompoundTag tag = this.entityData.get(COPY).copy();
		if (this.copiedSource() instanceof NoelleElfReincarnationEntity noelle && noelle.valkyrie())
			tag.putBoolean("Valkyrie", true);
		tag.putBoolean("Meteorite", true);
		tag.putBoolean("Lunge", lunge);
		this.entityData.set(COPY, tag);
		this.setNoAi(true);
		this.setNoGravity(true);
	}

	private void tickNpc(GaucheAdlaiEntity owner) {
		int age = this.age() + 1;
		this.entityData.set(AGE, age);
		// Removal covers: the owner is gone, has no AI or is in another level or restrained; the
		// double is more than 64 blocks away (4096 is 64 squared) or past its stored lifetime; or
		// a brigade copy has lost its source.
		if (!owner.isAlive() || owner.isNoAi() || owner.level() != this.level() || CloverRestraintGate.blocked(owner)
				|| this.distanceToSqr(owner) > 4096 || age > this.getPersistentData().getInt("NpcMirrorLife")
				|| this.brigade()
						&& (this.copiedSource() == null || !this.copiedSource().isAlive()
								|| this.copiedSource().isSpectator() || this.copiedSource().isInvisible()
								|| CloverYouBeGoneCloak.covered(this.copiedSource()))) {
			this.discard();
			return;
		}
		if (!this.emerged()) {
			// smoothstep the double out of the mirror surface
			float t = this.emergence(0);
			float smooth = t * t * (3 - 2 * t);
			// At age 35 with partial 0, t is (35 - 24) / 22 = .5 and smooth is .5, so the double
			// sits .475 times scale out from the anchor and .4175 times scale above it.
			Vec3 pos = this.anchor.add(this.normal.scale(.95 * this.getScale() * smooth))
					.add(0, .835 * this.getScale() * (1 - smooth), 0);
			// If the next emergence position would collide, the double is discarded instead of
			// being pushed through.
			if (!this.level().noCollision(this, this.getBoundingBox().move(pos.subtract(this.position())))) {
				this.discard();
				return;
			}
			this.setPos(pos);
			this.setDeltaMovement(Vec3.ZERO);
			return;
		}
		// Gravity, turned off during emergence, is restored on every tick after it.
		this.setNoGravity(false);
		if (CloverRestraintGate.blocked(this))
			return;
		if (this.cooperating()) {
			this.getNavigation().stop();
			this.faceCast();
			return;
		}
		LivingEntity owned = owner.getTarget();
		if (!owner.canHit(owned)) {
			this.setTarget(null);
			this.getNavigation().stop();
			return;
		}
		this.setTarget(owned);
		this.castAim = owned.getEyePosition();
		this.faceCast();
		if (this.brigade() && this.copiedCombat != null) {
			// 5 is about 2.24 blocks squared; re-pathing only every tenth tick keeps navigation
			// from being reset each tick.
			if (this.distanceToSqr(owned) > 5 && age % 10 == 0)
				this.getNavigation().moveTo(owned, 1.1);
			this.copiedCombat.tick(owned, this.output);
			return;
		}
		// A GaucheSpadeRaidEntity owner may place the double itself; when positionDouble returns
		// true, the ray aims where the owner says.
		if (owner instanceof GaucheSpadeRaidEntity spade && spade.positionDouble(this, owned)) {
			this.echo(spade.rayAim(owned), this.power, 1);
			return;
		}
		// 784 is 28 squared, so plain NPC doubles fire only within 28 blocks and with line of
		// sight, and otherwise walk closer.
		if (this.distanceToSqr(owned) > 784 || !this.hasLineOfSight(owned)) {
			if (age % 10 == 0)
				this.getNavigation().moveTo(owned, 1.1);
			return;
		}
		this.getNavigation().stop();
		this.echo(owned.getBoundingBox().getCenter(), this.power, 1);
	}

	public void syncCopiedState(byte[] state) {
		CompoundTag tag = new CompoundTag();
		tag.putByteArray("State", state);
		// The tag is compared first, so unchanged state does not mark the entry dirty.
		if (!tag.equals(this.entityData.get(COPY_STATE)))
			this.entityData.set(COPY_STATE, tag);
	}

	public LivingEntity copiedAppearance() {
		CompoundTag tag = this.entityData.get(COPY);
		if (!tag.contains("Body"))
			return null;
		// The != is a reference check: any new COPY tag instance rebuilds the cached entity, even
		// if its content is equal. The state bytes are reapplied on every call.
		if (this.copiedAppearance == null || this.appearanceVersion != tag) {
			Entity raw = EntityType.loadEntityRecursive(tag.getCompound("Body"), this.level(), entity -> entity);
			this.copiedAppearance = raw instanceof LivingEntity living ? living : null;
			this.appearanceVersion = tag;
		}
		if (this.copiedAppearance != null)
			CloverBrigadeCopy.applyState(this.copiedAppearance, this.entityData.get(COPY_STATE).getByteArray("State"));
		if (tag.getBoolean("Valkyrie") && this.copiedAppearance instanceof NoelleElfReincarnationEntity noelle)
			noelle.showReflectedDress();
		return this.copiedAppearance;
	}

	public void animateCopiedCast(Vec3 aim, int ticks) {
		this.castAim = aim;
		// The cast end is measured in AGE ticks, so it stays correct on the client, which only
		// sees synced age.
		this.entityData.set(CAST_UNTIL, this.age() + ticks);
		this.faceCast();
		this.swing(InteractionHand.MAIN_HAND);
	}

	public int age() {
		return this.entityData.get(AGE);
	}

	public boolean emerged() {
		return this.age() >= REFLECTION_TICKS + EMERGE_TICKS;
	}

	public boolean casting() {
		return this.age() < this.entityData.get(CAST_UNTIL);
	}

	public boolean copiedElf() {
		return this.entityData.get(ELF);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (key.equals(AGE))
			this.syncedAt = this.tickCount;
	}

	/**
	 * On the client, up to 3 ticks since the last AGE sync are added. Example: age 30, one tick
	 * since sync, partial .5 gives clock 31.5 and (31.5 - 24) / 22 ≈ .34.
	 */
	public float emergence(float partial) {
		// on the client, interpolate between age syncs for smooth animation
		float clock = this.age() + (
				this.level().isClientSide() ? Math.clamp(this.tickCount - this.syncedAt + partial, 0, 3) : partial);
		return Math.clamp((clock - REFLECTION_TICKS) / EMERGE_TICKS, 0, 1);
	}

	/**
	 * Player path. Unlike summonNpc, facing is stored as given, without flattening. Health is half
	 * the owner's maximum, clamped to 10 to 100.
	 */
	public void summon(ServerPlayer owner, Vec3 center, Vec3 facing, float spellPower, float damageOutput) {
		this.entityData.set(OWNER, Optional.of(owner.getUUID()));
		this.anchor = center;
		this.normal = facing;
		this.power = spellPower;
		this.output = damageOutput;
		float yaw = (float) Math.toDegrees(Math.atan2(-this.normal.x, this.normal.z));
		this.moveTo(center.x, center.y + .835 * owner.getAttributeValue(Attributes.SCALE), center.z, yaw, 0);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
		this.setNoGravity(true);
		this.getAttribute(Attributes.SCALE).setBaseValue(owner.getAttributeValue(Attributes.SCALE));
		this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.clamp(owner.getMaxHealth() * .5, 10, 100));
		this.setHealth(this.getMaxHealth());
		int race = CloverProgressionData.race(owner);
		// Elf look comes from the owner's race, or, when that race value is 4, from either of the
		// two hybrid races.
		this.entityData.set(ELF, CloverRaceData.isElf(race) || race == 4 && (
				CloverRaceData.isElf(CloverProgressionData.hybridRaceOne(owner))
						|| CloverRaceData.isElf(CloverProgressionData.hybridRaceTwo(owner))));
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack visible = owner.getItemBySlot(slot);
			if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
				int visualSlot = 3 - slot.getIndex();
				ItemStack cosmetic = CloverCosmeticArmorServerHandler.cosmeticArmor(owner, visualSlot);
				visible = CloverTransformationServerHandler.isTransformationArmor(visible) ? visible
						: !cosmetic.isEmpty() ? cosmetic
								: CloverCosmeticArmorServerHandler.armorVisible(owner, visualSlot) ? visible
										: ItemStack.EMPTY;
			}
			this.setItemSlot(slot, visible.copy());
			this.setDropChance(slot, -2);
		}
	}

	/**
	 * Point 1.6 times scale above the anchor, independent of where the double has walked since.
	 */
	public Vec3 mirrorCenter() {
		return this.anchor.add(0, 1.6 * this.getScale(), 0);
	}

	public Vec3 mirrorNormal() {
		return this.normal;
	}

	/**
	 * NPC-owned doubles leave the decision to the owner's canHit and only exclude themselves and
	 * the copied source. Player-owned doubles require a live, non-spectator, non-armor-stand
	 * entity in the same level within 32 blocks (1024) that is neither friendly to nor shielded
	 * from the owner.
	 */
	public boolean validTarget(LivingEntity entity) {
		if (this.level() instanceof ServerLevel level && this.ownerId() != null
				&& level.getEntity(this.ownerId()) instanceof GaucheAdlaiEntity owner)
			return owner.canHit(entity) && entity != this && entity != this.copiedSource();
		ServerPlayer player = this.owner();
		return player != null && entity != null && entity != this && !entity.getUUID().equals(this.copiedId())
				&& entity.isAlive() && !entity.isSpectator() && !(entity instanceof ArmorStand)
				&& entity.level() == this.level() && this.distanceToSqr(entity) < 1024
				&& !CloverBlackCrescentHandler.friendly(player, entity)
				&& CloverBlackCocoonServerHandler.canSpellHit(entity, player.getUUID());
	}

	public boolean cooperating() {
		return this.age() < this.cooperativeUntil;
	}

	/**
	 * Holds the double still and facing aim for the given ticks. nextRay is moved to at least the
	 * end of the channel, so echo cannot fire in the meantime.
	 */
	public void channelRefrain(Vec3 aim, int ticks) {
		this.cooperativeUntil = this.age() + ticks;
		this.castAim = aim;
		this.entityData.set(CAST_UNTIL, this.cooperativeUntil);
		this.nextRay = Math.max(this.nextRay, this.cooperativeUntil);
		this.getNavigation().stop();
		this.faceCast();
	}

	/**
	 * Ending early stops the cast animation at once and lets a ray fire again 10 ticks later.
	 */
	public void releaseRefrain() {
		if (!this.cooperating())
			return;
		this.cooperativeUntil = 0;
		this.entityData.set(CAST_UNTIL, this.age());
		this.nextRay = this.age() + 10;
	}

	public void echo(Vec3 aim, float rayPower, float size) {
		// NPC rays have a 60-tick cooldown and start three quarters of a block ahead of the eyes.
		if (this.level() instanceof ServerLevel level && this.ownerId() != null
				&& level.getEntity(this.ownerId()) instanceof GaucheAdlaiEntity owner) {
			if (!this.emerged() || this.cooperating() || this.age() < this.nextRay
					|| CloverRestraintGate.blocked(this))
				return;
			CloverReflectRay.castNpc(owner, this, this.getEyePosition().add(this.getLookAngle().scale(.75)), aim,
					rayPower, false);
			this.nextRay = this.age() + 60;
			this.animateCopiedCast(aim, 12);
			return;
		}
		ServerPlayer owner = this.owner();
		// Because && binds tighter than ||, the first test is brigade with a combat copy and no
		// copied player; such copies never fire rays here. The 40-tick cooldown starts only when
		// castDouble reports a cast.
		if (this.brigade() && this.copiedCombat != null && this.copiedPlayer() == null || this.cooperating()
				|| !this.emerged() || owner == null || this.age() < this.nextRay
				|| CloverRestraintGate.blocked(this))
			return;
		if (CloverReflectRay.castDouble(owner, this, aim, rayPower, size)) {
			this.nextRay = this.age() + 40;
			this.castAim = aim;
			this.entityData.set(CAST_UNTIL, this.age() + 12);
			this.faceCast();
			this.swing(InteractionHand.MAIN_HAND);
		}
	}

	private void faceCast() {
		Vec3 delta = this.castAim.subtract(this.getEyePosition());
		float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
		// Pitch is negative when the aim is above the eyes: a delta of (0, 1, 1) gives yaw 0 and
		// pitch -45.
		this.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z))));
		this.getLookControl().setLookAt(this.castAim.x, this.castAim.y, this.castAim.z);
	}

	@Override
	public void tick() {
		// Only the client animation reads synced values; all behaviour below runs on the server.
		super.tick();
		if (this.level().isClientSide())
			return;
		if (this.isMeteorite()) {
			this.entityData.set(AGE, this.age() + 1);
			this.setDeltaMovement(Vec3.ZERO);
			if (this.age() > 100)
				this.discard();
			return;
		}
		if (this.ownerId() != null && ((ServerLevel) this.level())
				.getEntity(this.ownerId()) instanceof GaucheAdlaiEntity owner) {
			this.tickNpc(owner);
			return;
		}
		ServerPlayer player = this.owner();
		int age = this.age() + 1;
		this.entityData.set(AGE, age);
		// Player doubles also end when the owner switches away from the matching magic type, is
		// restrained, is more than 64 blocks away, or passes the lifetime, which is 300 ticks for
		// brigade copies.
		if (player == null || !player.isAlive() || player.hasDisconnected() || player.isSpectator()
				|| player.level() != this.level() || !CloverRealDouble
						.matches(CloverMagicServerHandler.getActiveMagicType(player), 1)
				|| CloverRestraintGate.blocked(player) || age > (this.brigade() ? 300 : LIFETIME)
				|| this.distanceToSqr(player) > 4096 || this.brigade() && (this.copiedSource() == null
						|| !this.copiedSource().isAlive() || this.copiedSource().isSpectator()
						|| this.copiedSource().isInvisible() || CloverYouBeGoneCloak.covered(this.copiedSource()))) {
			this.discard();
			return;
		}
		if (!this.emerged()) {
			float t = this.emergence(0);
			float smooth = t * t * (3 - 2 * t);
			Vec3 pos = this.anchor.add(this.normal.scale(.95 * this.getScale() * smooth))
					.add(0, .835 * this.getScale() * (1 - smooth), 0);
			if (!this.level().noCollision(this, this.getBoundingBox().move(pos.subtract(this.position())))) {
				this.discard();
				return;
			}
			this.setPos(pos);
			this.setDeltaMovement(Vec3.ZERO);
			// While emerging, the double also drops any target and navigation so it cannot start
			// moving early.
			this.navigation.stop();
			this.setTarget(null);
			return;
		}
		this.setNoGravity(false);
		if (CloverRestraintGate.blocked(this)) {
			this.navigation.stop();
			return;
		}
		if (this.cooperating()) {
			this.navigation.stop();
			this.faceCast();
			return;
		}
		LivingEntity target = this.getTarget();
		LivingEntity copied = this.copiedSource();
		// Target choice runs in order: the copied entity's latest victim, its own mob target, its
		// latest attacker. A valid owner victim or attacker from the last 200 ticks, or an
		// attacker of this double, then overrides that choice.
		if (copied != null) {
			if (this.validTarget(copied.getLastHurtMob()))
				target = copied.getLastHurtMob();
			else if (copied instanceof Mob mob && this.validTarget(mob.getTarget()))
				target = mob.getTarget();
			else if (this.validTarget(copied.getLastHurtByMob()))
				target = copied.getLastHurtByMob();
		}
		if (this.validTarget(player.getLastHurtMob()) && player.tickCount - player.getLastHurtMobTimestamp() < 200)
			target = player.getLastHurtMob();
		else if (this.validTarget(player.getLastHurtByMob())
				&& player.tickCount - player.getLastHurtByMobTimestamp() < 200)
			target = player.getLastHurtByMob();
		else if (this.validTarget(this.getLastHurtByMob()) && this.tickCount - this.getLastHurtByMobTimestamp() < 200)
			target = this.getLastHurtByMob();
		// Validation runs again because the previous target and the copied entity's choices may
		// have become invalid.
		if (!this.validTarget(target))
			target = null;
		this.setTarget(target);
		if (this.brigade() && this.copiedCombat != null) {
			if (target != null) {
				this.getLookControl().setLookAt(target, 30, 30);
				Vec3 delta = target.position().subtract(this.position());
				float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
				this.setYRot(yaw);
				this.setYBodyRot(yaw);
				this.setYHeadRot(yaw);
				if (this.distanceToSqr(target) > 5 || !this.hasLineOfSight(target)) {
					if (age % 10 == 0)
						this.navigation.moveTo(target, 1.15);
				} else {
					this.navigation.stop();
				}
			} else {
				// Without a target, brigade copies stay within 6 blocks (36 squared) of the copied
				// entity, or of the owner when none resolves.
				LivingEntity following = copied == null ? player : copied;
				if (this.distanceToSqr(following) > 36) {
					if (age % 10 == 0)
						this.navigation.moveTo(following, 1.15);
				} else
					this.navigation.stop();
			}
			this.copiedCombat.tick(target, this.output);
			// Player copies with no combat kit fall back to rays at 35 percent power.
			if (this.copiedPlayer() != null && CloverBrigadeCopy.playerKit((ServerPlayer) copied) == null
					&& target != null)
				this.echo(target.getBoundingBox().getCenter(), this.power * .35f, this.output);
			return;
		}
		if (target != null) {
			this.getLookControl().setLookAt(target, 30, 30);
			if (!this.hasLineOfSight(target) || this.distanceToSqr(target) >= 784) {
				if (age % 10 == 0)
					this.navigation.moveTo(target, 1.15);
			} else {
				this.navigation.stop();
				int mirrorType = CloverMagicData.findMagicType("mirror");
				// Plain doubles fire only if the owner can use the first mirror spell.
				if (CloverSpellDiscoveryData.canUseSpell(player, mirrorType, 0, false))
					this.echo(target.getBoundingBox().getCenter(), this.power, this.output);
			}
		} else {
			if (this.casting())
				this.faceCast();
			else
				this.getLookControl().setLookAt(player, 30, 20);
			// When idle, the double keeps within 4 blocks (16 squared) of its owner.
			if (this.distanceToSqr(player) > 16) {
				if (age % 10 == 0)
					this.navigation.moveTo(player, 1.15);
			} else
				this.navigation.stop();
		}
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		ServerPlayer player = this.owner();
		// Damage is refused before emergence finishes, from the copied entity, and from anyone
		// friendly to the player owner.
		if (!this.emerged()
				|| source.getEntity() != null && source.getEntity().getUUID().equals(this.copiedId())
				|| player != null && source
						.getEntity() instanceof LivingEntity attacker
						&& CloverBlackCrescentHandler.friendly(player, attacker))
			return false;
		return super.hurt(source, amount);
	}

	@Override
	public boolean isPickable() {
		return this.emerged() && super.isPickable();
	}

	@Override
	public boolean canBeCollidedWith() {
		return this.emerged() && super.canBeCollidedWith();
	}

	@Override
	public boolean isPushable() {
		return this.emerged();
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	/**
	 * Drops nothing on death.
	 */
	protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
	}

	@Override
	public boolean shouldBeSaved() {
		// Never written to disk, so doubles vanish when their chunk unloads.
		return false;
	}

	@Override
	public void remove(RemovalReason reason) {
		// On the server, the combat copy is stopped and the handlers are told before the entity is
		// actually removed.
		if (!this.level().isClientSide()) {
			if (this.copiedCombat != null)
				this.copiedCombat.stop();
			CloverRealDouble.removed(this);
			if (this.brigade())
				CloverMirrorsBrigade.removed(this);
		}
		super.remove(reason);
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
	}

	public static AttributeSupplier.Builder createAttributes() {
		// MAX_HEALTH and SCALE here are only defaults; every summon method overwrites both.
		return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, .3).add(Attributes.MAX_HEALTH, 10)
				.add(Attributes.ARMOR, 0).add(Attributes.ATTACK_DAMAGE, 0).add(Attributes.FOLLOW_RANGE, 32)
				.add(Attributes.STEP_HEIGHT, 1);
	}
}
