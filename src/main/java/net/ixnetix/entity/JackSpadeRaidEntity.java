/*
 * A boss mob built on JackTheRipperEntity that puts on armor, adapts to repeated damage, and turns
 * its first death into a timed last stand. hurt scales incoming damage by how many hits of the
 * same kind have landed while armored. die intercepts the first lethal blow, keeps the mob at 1
 * health and starts a 200-tick countdown. During that countdown, tick pins it at an anchor, fires
 * one dimension slash, and at zero sets finishing so the real death goes through. Armor, stand and
 * adaptation state are saved to NBT.
 */
package net.ixnetix.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.CloverSlashArmorItems;
import net.ixnetix.network.CloverRestraintGate;
import net.ixnetix.network.CloverSlashAdaptation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public class JackSpadeRaidEntity extends JackTheRipperEntity {
	private boolean armored;
	/**
	 * Keyed by the damage attribute or, when that is empty, the damage message id; hurt caps each
	 * count at 8.
	 */
	private final Map<String, Integer> adaptation = new HashMap<>();
	/**
	 * Set once the last stand has been used, so a second lethal blow reaches the real death.
	 */
	private boolean spent;
	/**
	 * Allows one final slash per stand; shared by tick and possessionFinalSlash.
	 */
	private boolean fired;
	/**
	 * Lets hurt and die pass through once the countdown ends.
	 */
	private boolean finishing;
	private int lastStand;
	private double anchorX;
	private double anchorZ;
	/**
	 * Not saved to NBT, so after a reload the stand ends with the generic source.
	 */
	private DamageSource fatalSource;

	public JackSpadeRaidEntity(EntityType<? extends JackTheRipperEntity> type, Level world) {
		super(type, world);
		this.xpReward = 80;
	}

	@Override
	public float combatPower() {
		return this.armored ? 1.65F : 1.35F;
	}

	@Override
	public boolean lastStandActive() {
		return this.lastStand > 0;
	}

	public boolean adaptedToSpatial() {
		// True only while armored and some key that normalizes to "spatial" has reached the cap of
		// 8, which is the full 40% reduction.
		return armored && adaptation.entrySet().stream().anyMatch(entry -> CloverSlashAdaptation.normalize(entry.getKey()).equals("spatial") && entry.getValue() >= 8);
	}

	public void activateArmor() {
		// The guard matters because activateArmor is called from tick, die and NBT loading.
		if (this.armored)
			return;
		this.armored = true;
		setItemSlot(EquipmentSlot.HEAD, new ItemStack(CloverSlashArmorItems.HELMET.get()));
		setItemSlot(EquipmentSlot.CHEST, new ItemStack(CloverSlashArmorItems.CHESTPLATE.get()));
		setItemSlot(EquipmentSlot.LEGS, new ItemStack(CloverSlashArmorItems.LEGGINGS.get()));
		for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS))
			setDropChance(slot, 0.0F);
		// Raises the base armor from the 10 set in createAttributes to 16.
		getAttribute(Attributes.ARMOR).setBaseValue(16.0);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Returning false makes the mob untouchable for the whole stand.
		if (this.lastStand > 0 && !this.finishing)
			return false;
		String key = CloverSlashAdaptation.sourceAttribute(source);
		if (key.isEmpty())
			key = source.getMsgId();
		// While armored, each remembered hit of the same kind cuts damage by 5%, up to 40%
		int memory = this.adaptation.getOrDefault(key, 0);
		// For example, memory 3 and amount 20 give 20 × 0.85 = 17; memory 8 gives 20 × 0.60 = 12.
		boolean hit = super.hurt(source, this.armored ? amount * (1.0F - Math.min(0.40F, memory * 0.05F)) : amount);
		// Only hits that landed with a positive amount while armored are counted; hits taken
		// before the armor appears are never remembered.
		if (hit && this.armored && amount > 0.0F)
			this.adaptation.put(key, Math.min(8, memory + 1));
		return hit;
	}

	@Override
	public void die(DamageSource source) {
		// The first death starts a last stand instead of killing the entity
		if (!level().isClientSide && !this.spent && !this.finishing) {
			this.spent = true;
			this.lastStand = 200;
			this.fatalSource = source;
			setHealth(1.0F);
			this.anchorX = getX();
			this.anchorZ = getZ();
			rushMode(0);
			getNavigation().stop();
			activateArmor();
			return;
		}
		super.die(source);
	}

	public boolean possessionFinalSlash() {
		// Returns false when no stand is running or a slash has already fired.
		if (this.lastStand <= 0 || this.fired)
			return false;
		this.fired = true;
		DimensionSlashEntity.prepareNpcFinalSlash(this, 1.5F, 2.0F);
		// The finally block clears the spawn context prepared above even if the spawn throws.
		try {
			IxnetixModEntities.DIMENSION_SLASH.get().spawn((ServerLevel) level(), blockPosition(), MobSpawnType.MOB_SUMMONED);
		} finally {
			DimensionSlashEntity.clearSpawnContext();
		}
		return true;
	}

	public void possessionLastStandTick() {
		if (this.lastStand <= 0)
			return;
		setPos(this.anchorX, getY(), this.anchorZ);
		this.rushMode(0);
		// finishing is set before super.die so that hurt and die stop blocking.
		if (--this.lastStand == 0) {
			this.finishing = true;
			setHealth(0.0F);
			super.die(this.fatalSource == null ? damageSources().generic() : this.fatalSource);
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide)
			return;
		// With the default 380 max health, armor activates at 266 health or below, but only while
		// the mob has a target.
		if (!this.armored && getTarget() != null && getHealth() <= getMaxHealth() * 0.70F)
			activateArmor();
		if (this.lastStand <= 0)
			return;
		getNavigation().stop();
		setPos(this.anchorX, getY(), this.anchorZ);
		Vec3 motion = getDeltaMovement();
		// Removes horizontal motion and upward motion but still lets the mob fall.
		setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
		rushMode(0);
		LivingEntity target = getTarget();
		if (target != null && target.isAlive()) {
			Vec3 aim = target.getEyePosition().subtract(getEyePosition());
			// Yaw comes from atan2(-x, z): a target straight along +Z gives 0 degrees, and one
			// along +X gives -90.
			setYRot((float) Math.toDegrees(Math.atan2(-aim.x, aim.z)));
			setXRot((float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance())));
			setYHeadRot(getYRot());
			// The slash fires once 140 or fewer ticks remain, which is 60 ticks into the stand.
			// While CloverRestraintGate blocks it, the check is retried every tick.
			if (this.lastStand <= 140 && !this.fired && !CloverRestraintGate.blocked(this)) {
				this.fired = true;
				DimensionSlashEntity.prepareNpcFinalSlash(this, 1.5F, 2.0F);
				try {
					IxnetixModEntities.DIMENSION_SLASH.get().spawn((ServerLevel) level(), blockPosition(), MobSpawnType.MOB_SUMMONED);
					swing(InteractionHand.MAIN_HAND);
				} finally {
					DimensionSlashEntity.clearSpawnContext();
				}
			}
		}
		this.lastStand--;
		if (this.lastStand == 0) {
			this.finishing = true;
			setHealth(0.0F);
			// Calls super.die directly, which skips this class's interception.
			super.die(this.fatalSource == null ? damageSources().generic() : this.fatalSource);
		}
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putBoolean("JackArmor", this.armored);
		tag.putBoolean("JackStandSpent", this.spent);
		tag.putBoolean("JackFinalFired", this.fired);
		tag.putInt("JackStand", this.lastStand);
		tag.putDouble("JackAnchorX", this.anchorX);
		tag.putDouble("JackAnchorZ", this.anchorZ);
		CompoundTag memory = new CompoundTag();
		this.adaptation.forEach(memory::putInt);
		tag.put("JackAdaptation", memory);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// Goes through activateArmor so that the equipment and armor attribute come back, not just
		// the flag.
		if (tag.getBoolean("JackArmor"))
			activateArmor();
		this.spent = tag.getBoolean("JackStandSpent");
		this.fired = tag.getBoolean("JackFinalFired");
		this.lastStand = tag.getInt("JackStand");
		this.anchorX = tag.getDouble("JackAnchorX");
		this.anchorZ = tag.getDouble("JackAnchorZ");
		CompoundTag memory = tag.getCompound("JackAdaptation");
		// Loaded counts are added without reapplying the cap of 8.
		for (String key : memory.getAllKeys())
			this.adaptation.put(key, memory.getInt(key));
	}

	public static void init(RegisterSpawnPlacementsEvent event) {
		// REPLACE swaps any existing placement for the standard monster spawn rules.
		event.register(IxnetixModEntities.JACK_SPADE_RAID.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (entityType, world, reason, pos, random) -> Monster.checkMonsterSpawnRules(entityType, world, reason, pos, random),
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return JackTheRipperEntity.createAttributes().add(Attributes.MAX_HEALTH, 380.0).add(Attributes.ATTACK_DAMAGE, 13.0).add(Attributes.ARMOR, 10.0)
				.add(Attributes.MOVEMENT_SPEED, 0.33);
	}
}
