// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/** A living entity: health and absorption, attributes, mob effects, equipment and hands, hurt and death with the damage events. */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    protected float lastHurt;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;

    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public int hurtTime, hurtDuration;
    public int deathTime;
    public int attackStrengthTicker;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float attackAnim, oAttackAnim;
    public float xxa, yya, zza;
    protected boolean jumping;
    protected int noJumpDelay;
    private float speed;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    protected int fallFlyTicks;
    private boolean fallFlying;
    private List<ItemEntity> captureDrops;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yRotO = getYRot();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
        refreshDimensions();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // ----- attributes

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes == null ? null : attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes == null ? attribute.value().getDefaultValue() : attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes == null ? attribute.value().getDefaultValue() : attributes.getBaseValue(attribute); }
    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE) * (isBaby() ? 0.5F : 1.0F); }
    public boolean isBaby() { return false; }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }

    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    // ----- health

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorptionAmount; }
    /**
     * Unlike the game's setter, which caps at MAX_ABSORPTION, the upper bound here is never below
     * the amount, so only negative values are changed (to 0).
     */
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Mth.clamp(amount, 0.0F, Math.max(getMaxAbsorption(), amount)); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled()) return;
        amount = event.getAmount();
        if (amount > 0.0F && getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    // ----- damage and death

    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    /** Hurts by plain rules: the incoming event may cancel or change the amount, armor reduces it, absorption takes it first. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // This stub skips parts of the game's hurt: shield blocking, the fire-resistance check and
        // the hurt sound.
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        amount = container.getNewDamage();
        boolean fresh = true;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            float dealt = amount - lastHurt;
            lastHurt = amount;
            actuallyHurt(container, source, dealt);
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(container, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && attacker != this) setLastHurtByMob(living);
        if (attacker instanceof Player player) {
            lastHurtByPlayer = player;
            lastHurtByPlayerTime = 100;
        }
        if (fresh) {
            markHurt();
            Entity direct = source.getDirectEntity();
            if (direct != null && direct != this) {
                double dx = direct.getX() - getX();
                double dz = direct.getZ() - getZ();
                while (dx * dx + dz * dz < 1.0E-4D) {
                    dx = (Math.random() - Math.random()) * 0.01D;
                    dz = (Math.random() - Math.random()) * 0.01D;
                }
                knockback(0.4F, dx, dz);
            }
        }
        lastDamageSource = source;
        lastDamageStamp = level().getGameTime();
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return true;
    }

    /** A totem of undying held in either hand, used up, keeps the entity alive at one health with regeneration. */
    private boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = getItemInHand(hand);
            if (!held.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) continue;
            held.shrink(1);
            setHealth(1.0F);
            removeAllEffects();
            // The game's totem also grants absorption and fire resistance, posts a totem-use event
            // and counts the stat; this stub only gives regeneration.
            addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.REGENERATION, 900, 1));
            return true;
        }
        return false;
    }

    private void actuallyHurt(DamageContainer container, DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        // Only armor reduces damage here; the Resistance effect and protection enchantments, which
        // the game applies next, do not. Example: 10 damage, armor 10, toughness 0 gives f = 2,
        // effective = clamp(10 - 5, 2, 20) = 5, so 10 * (1 - 5/25) = 8.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) amount = damageAfterArmor(amount, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        container.setNewDamage(amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        amount = Math.max(container.getNewDamage(), 0.0F);
        float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) setHealth(getHealth() - afterAbsorption);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    private static float damageAfterArmor(float damage, float armor, float toughness) {
        float f = 2.0F + toughness / 4.0F;
        float effective = Mth.clamp(armor - damage / f, armor * 0.2F, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        LivingEntity killer = getKillCredit();
        if (killer != null) killer.awardKillScore(this, 0, source);
        if (!level().isClientSide()) dropAllDeathLoot(source);
        setPose(Pose.DYING);
    }

    /** Drops what dropCustomDeathLoot gives; the drops event may change or cancel them. */
    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops = drops;
        // The game also drops from the entity's loot table and drops experience at this point;
        // this stub does neither, so only dropCustomDeathLoot, dropEquipment and spawnAtLocation
        // calls fill the list.
        dropCustomDeathLoot(source, lastHurtByPlayerTime > 0);
        dropEquipment();
        captureDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayerTime > 0)).isCanceled()) {
            for (ItemEntity item : drops) level().addFreshEntity(item);
        }
    }

    protected void dropCustomDeathLoot(DamageSource source, boolean recentlyHit) {}
    protected void dropEquipment() {}

    @Override
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (captureDrops == null) return super.spawnAtLocation(stack, yOffset);
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        captureDrops.add(item);
        return item;
    }

    public void awardKillScore(Entity killed, int score, DamageSource source) {}
    public void take(Entity entity, int amount) {}

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) && target.canBeSeenAsEnemy(); }
    public boolean canAttackType(EntityType<?> type) { return true; }
    public boolean doHurtTarget(Entity target) {
        setLastHurtMob(target);
        return false;
    }

    public void knockback(double strength, double x, double z) {
        // No knockback event is posted here, unlike the game, where a listener can change the
        // strength or cancel the push.
        strength *= 1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0D) return;
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        while (x * x + z * z < 1.0E-5D) {
            x = (Math.random() - Math.random()) * 0.01D;
            z = (Math.random() - Math.random()) * 0.01D;
        }
        Vec3 push = new Vec3(x, 0.0D, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0D - push.x, onGround() ? Math.min(0.4D, motion.y / 2.0D + strength) : motion.y, motion.z / 2.0D - push.z);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = tickCount;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0D) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * The game's defaults are the generic hurt and death sounds; both give null in this stub.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }

    // ----- mob effects

    public Collection<MobEffectInstance> getActiveEffects() { return Collections.unmodifiableCollection(new ArrayList<>(activeEffects.values())); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance)).getApplicationResult()) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (old.update(instance)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance old = activeEffects.put(instance.getEffect(), instance);
        if (old == null) onEffectAdded(instance, source);
        else onEffectUpdated(instance, true, source);
    }

    /**
     * Always true here, and addEffect does not call it; the game refuses some effects by
     * entity-type tags, such as poison and regeneration for types that ignore them.
     */
    public boolean canBeAffected(MobEffectInstance instance) { return true; }

    public boolean removeEffect(Holder<MobEffect> effect) {
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect, activeEffects.get(effect))).isCanceled()) return false;
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (level().isClientSide()) return false;
        boolean any = false;
        for (Holder<MobEffect> effect : new ArrayList<>(activeEffects.keySet())) any |= removeEffect(effect);
        return any;
    }

    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        if (!level().isClientSide()) {
            instance.getEffect().value().addAttributeModifiers(getAttributes(), instance.getAmplifier());
            instance.onEffectStarted(this);
        }
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, Entity source) {
        if (reapply && !level().isClientSide()) {
            MobEffect effect = instance.getEffect().value();
            effect.removeAttributeModifiers(getAttributes());
            effect.addAttributeModifiers(getAttributes(), instance.getAmplifier());
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        if (!level().isClientSide()) instance.getEffect().value().removeAttributeModifiers(getAttributes());
    }

    /** Counts the effects down; those run out are removed. */
    protected void tickEffects() {
        Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        List<MobEffectInstance> expired = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next().getValue();
            if (!instance.tick(this, () -> {}) && !level().isClientSide()) {
                it.remove();
                expired.add(instance);
            }
        }
        for (MobEffectInstance instance : expired) onEffectRemoved(instance);
    }

    // ----- equipment and hands

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getItemBySlot(EquipmentSlot.MAINHAND) : getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * The game declares this abstract for subclasses; this stub fixes it to the right arm.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        // Only ArmorItem maps to its slot here; the game also honours other equipable items, such
        // as elytra or carved pumpkins.
        return stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // Swing length is fixed at 6 ticks here (so a swing restarts from tick 3); the game
        // lengthens or shortens it with Mining Fatigue and Haste and sends an animation packet.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public float getAttackAnim(float partial) {
        float diff = attackAnim - oAttackAnim;
        if (diff < 0.0F) diff++;
        return oAttackAnim + diff * partial;
    }

    // ----- using items

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // No use-start event is posted, so nothing can veto the use or change its duration as in
        // the game.
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Lets go of the item in use before it finished (a bow is shot): the item's releaseUsing, then the use stops. */
    public void releaseUsingItem() {
        // The game posts a use-stop event first, which can cancel the release; this stub does not.
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, getUseItemRemainingTicks());
        stopUsingItem();
    }

    protected void completeUsingItem() {
        if (useItem.isEmpty()) return;
        ItemStack copy = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, copy, getUseItemRemainingTicks(), result)).getResultStack();
        if (result != useItem) setItemInHand(usedHand, result);
        stopUsingItem();
    }

    private void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(usedHand), useItem)) {
            stopUsingItem();
            return;
        }
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining <= 0 && !level().isClientSide()) completeUsingItem();
    }

    // ----- movement

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setZza(float zza) { this.zza = zza; }
    public boolean onClimbable() { return false; }
    public boolean isFallFlying() { return fallFlying; }
    protected void setFallFlying(boolean flying) { this.fallFlying = flying; }
    public int getFallFlyingTicks() { return fallFlyTicks; }
    public boolean isSleeping() { return false; }
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    public float getJumpBoostPower() {
        MobEffectInstance jump = getEffect(net.minecraft.world.effect.MobEffects.JUMP);
        return jump == null ? 0.0F : 0.1F * (jump.getAmplifier() + 1.0F);
    }

    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH) + getJumpBoostPower(); }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) return;
        Vec3 motion = getDeltaMovement();
        // The game keeps the larger of power and the upward motion, adds a forward boost when
        // sprinting and scales by the block's jump factor; this stub sets the power flatly.
        setDeltaMovement(motion.x, power, motion.z);
        hasImpulse = true;
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        int damage = Mth.ceil((event.getDistance() - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * event.getDamageMultiplier() * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    public void calculateEntityAnimation(boolean includeHeight) {
        float moved = (float) Mth.length(getX() - xo, includeHeight ? getY() - yo : 0.0D, getZ() - zo);
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F);
    }

    /** Moves by the input and the motion, then slows the motion (drag only; no gravity or collision). */
    public void travel(Vec3 input) {
        if (!isControlledByLocalInstance() && !(this instanceof Player)) return;
        // Slipperiness is fixed at the default 0.6: 0.6 * 0.91 = 0.546 and 0.546 cubed =
        // 0.16277136, while the game reads the friction of the block below, so ice acts like stone
        // here.
        moveRelative(onGround() ? getSpeed() * 0.21600002F / 0.16277136F : 0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double friction = onGround() ? 0.546D : 0.91D;
        setDeltaMovement(motion.x * friction, motion.y * 0.98D, motion.z * friction);
        calculateEntityAnimation(false);
    }

    /**
     * Empty here, so living entities do not push each other as they do in the game.
     */
    protected void pushEntities() {}
    protected void doPush(Entity entity) { entity.push(this); }
    protected void serverAiStep() {}
    protected boolean isImmobile() { return isDeadOrDying(); }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        if (!isPassenger()) travel(new Vec3(xxa, yya, zza));
        pushEntities();
        updateFallFlying();
    }

    /** Counts the ticks of a glide; the count starts again once the glide ends. */
    private void updateFallFlying() {
        // Gliding here never ends on its own; the game clears it when on the ground, riding,
        // levitating or without a working elytra.
        if (isFallFlying()) fallFlyTicks++;
        else fallFlyTicks = 0;
    }

    /** How high a step the entity walks up without jumping. */
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void tick() {
        baseTick();
        if (!level().isClientSide()) detectEquipmentUpdates();
        updatingUsingItem();
        updateSwingTime();
        if (!isRemoved()) aiStep();
        tickHeadTurn(getYRot(), 0.0F);
        attackStrengthTicker++;
    }

    /** Turns the body a part of the way toward the given facing, keeping the head within 75 degrees of it. */
    protected float tickHeadTurn(float yRot, float walked) {
        yBodyRot += Mth.wrapDegrees(yRot - yBodyRot) * 0.3F;
        float headOffset = Mth.wrapDegrees(getYRot() - yBodyRot);
        if (Math.abs(headOffset) > 75.0F) yBodyRot += headOffset - Math.signum(headOffset) * 75.0F;
        return walked;
    }

    /** An equipment slot whose stack changed takes the old stack's attribute modifiers off and puts the new one's on. */
    private void detectEquipmentUpdates() {
        if (attributes == null) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            // The game also posts an equipment-change event for each changed slot; this stub does
            // not.
            if (ItemStack.matches(old, now)) continue;
            old.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = attributes.getInstance(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = attributes.getInstance(attribute);
                if (instance != null) instance.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    @Override
    public void rideTick() {
        super.rideTick();
        fallDistance = 0.0F;
    }

    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide()) {
            // The game searches the vehicle's dismount spots for a free place; this stub just sets
            // the rider on top of the vehicle.
            setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight(), vehicle.getZ());
        }
    }

    // ----- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putInt("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) list.add(effect.save());
            tag.put("active_effects", list);
        }
        tag.putBoolean("FallFlying", isFallFlying());
        if (!(this instanceof Player)) {
            // In the game these equipment lists are written by Mob rather than by LivingEntity.
            ListTag armor = new ListTag();
            for (ItemStack stack : getArmorSlots()) armor.add(stack.saveOptional(registryAccess()));
            tag.put("ArmorItems", armor);
            ListTag hands = new ListTag();
            for (ItemStack stack : getHandSlots()) hands.add(stack.saveOptional(registryAccess()));
            tag.put("HandItems", hands);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST) && level() != null && !level().isClientSide()) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.load(list.getCompound(i));
                if (effect != null) activeEffects.put(effect.getEffect(), effect);
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        lastHurtByMobTimestamp = tag.getInt("HurtByTimestamp");
        fallFlying = tag.getBoolean("FallFlying");
        if (!(this instanceof Player)) {
            EquipmentSlot[] armorSlots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
            EquipmentSlot[] handSlots = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
            readSlots(tag, "ArmorItems", armorSlots);
            readSlots(tag, "HandItems", handSlots);
        }
    }

    private void readSlots(CompoundTag tag, String key, EquipmentSlot[] slots) {
        if (!tag.contains(key, Tag.TAG_LIST)) return;
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < slots.length && i < list.size(); i++) {
            equipment.put(slots[i], ItemStack.parseOptional(registryAccess(), list.getCompound(i)));
        }
    }
}
