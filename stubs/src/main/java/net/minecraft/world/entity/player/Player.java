// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** A player: inventory, abilities, food, experience, cooldowns, menus and the game profile. */
public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private Component displayname;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setUUID(profile.getId());
        this.gameProfile = profile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5D, pos.getY() + 1, pos.getZ() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0D).add(Attributes.MOVEMENT_SPEED, 0.1D).add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5D).add(Attributes.ENTITY_INTERACTION_RANGE, 3.0D);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Here creative mode follows abilities.instabuild; the game leaves this abstract and the
     * server and client players answer from the game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Always false in this stub; the game answers from the player's game mode.
     */
    @Override public boolean isSpectator() { return false; }
    public boolean isLocalPlayer() { return false; }
    /**
     * Always false here; the game counts a player as scoping while using a spyglass.
     */
    public boolean isScoping() { return false; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public Scoreboard getScoreboard() { return level().getScoreboard(); }
    public void displayClientMessage(Component message, boolean actionBar) {}
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public float getLuck() { return (float) getAttributeValue(Attributes.LUCK); }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }

    @Override
    public Component getDisplayName() {
        if (displayname == null) refreshDisplayName();
        // Returned bare here, while the game wraps the name with the team's prefix, suffix and
        // colour and adds hover and click events.
        return displayname;
    }

    public Component refreshDisplayName() {
        displayname = NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(this, getName())).getDisplayname();
        return displayname;
    }

    @Override public HumanoidArm getMainArm() { return mainArm; }

    // ----- equipment

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItemBySlot(slot); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, value);
            case OFFHAND -> inventory.offhand.set(0, value);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), value);
            case BODY -> {}
        }
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** A toss: on the server the item entity is made, ItemTossEvent may cancel it, and it joins the level. */
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (level().isClientSide()) return drop(stack, false, includeThrower);
        ItemEntity item = createItemStackToDrop(stack, false, includeThrower);
        if (item == null || NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return null;
        level().addFreshEntity(item);
        return item;
    }

    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (level().isClientSide()) {
            if (!stack.isEmpty()) swing(InteractionHand.MAIN_HAND);
            return null;
        }
        ItemEntity item = createItemStackToDrop(stack, dropAround, includeThrower);
        if (item != null) level().addFreshEntity(item);
        return item;
    }

    /** The item entity a drop makes at the eyes, thrown along the look unless dropped around; not yet in the level. */
    protected ItemEntity createItemStackToDrop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        if (!dropAround) {
            Vec3 look = getLookAngle().scale(0.3D);
            item.setDeltaMovement(look.x, look.y + 0.1D, look.z);
        }
        return item;
    }

    /**
     * Right click on an entity: PlayerInteractEvent.EntityInteract (may cancel it), the entity's interact, then the
     * held item's use on a living entity. Creative players keep their items.
     */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        if (isSpectator()) return InteractionResult.PASS;
        ItemStack stack = getItemInHand(hand);
        int count = stack.getCount();
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) {
            if (abilities.instabuild && stack == getItemInHand(hand) && stack.getCount() < count) stack.setCount(count);
            return result;
        }
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            InteractionResult used = stack.interactLivingEntity(this, living, hand);
            if (abilities.instabuild) stack.setCount(count);
            if (used.consumesAction()) {
                if (stack.isEmpty()) setItemInHand(hand, ItemStack.EMPTY);
                return used;
            }
        }
        return InteractionResult.PASS;
    }

    // ----- mining and reach

    public boolean hasCorrectToolForDrops(BlockState state) { return !state.requiresCorrectToolForDrops() || inventory.getSelected().getItem().isCorrectToolForDrops(inventory.getSelected(), state); }
    /**
     * NeoForge posts PlayerEvent.HarvestCheck from this method so listeners can change the answer;
     * this stub posts nothing.
     */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) { return hasCorrectToolForDrops(state); }
    public float getDigSpeed(BlockState state, BlockPos pos) {
        // Only the tool's speed reaches the event here; the game first applies efficiency, haste,
        // mining fatigue and the break speed attribute, and slows digging underwater or off the
        // ground.
        float speed = inventory.getSelected().getItem().getDestroySpeed(inventory.getSelected(), state);
        PlayerEvent.BreakSpeed event = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(this, state, speed, pos));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    public boolean canInteractWithEntity(Entity entity, double buffer) { return !entity.isRemoved() && canInteractWithEntity(entity.getBoundingBox(), buffer); }

    public boolean canInteractWithEntity(AABB box, double buffer) {
        double range = entityInteractionRange() + buffer;
        return box.distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean mayInteract(Level level, BlockPos pos) { return true; }

    // ----- combat

    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0D / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0D); }
    public float getAttackStrengthScale(float partial) { return Mth.clamp((attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F); }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    public boolean canHarmPlayer(Player other) {
        PlayerTeam team = getTeam();
        PlayerTeam otherTeam = other.getTeam();
        // The game lets allies harm each other when their team allows friendly fire; this stub
        // never does.
        return team == null || !team.isAlliedTo(otherTeam);
    }

    /**
     * Attacks as a player's hit does: AttackEntityEvent and the weapon's onLeftClickEntity may stop it; damage
     * scales with the attack strength; a full-strength hit on the ground with a sweeping weapon also hits those
     * around the target; the weapon's hurtEnemy and postHurtEnemy follow a hit.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        ItemStack weapon = getMainHandItem();
        if (!weapon.isEmpty() && weapon.getItem().onLeftClickEntity(weapon, this, target)) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float scale = getAttackStrengthScale(0.5F);
        // No enchantment damage bonus is added here, unlike the game.
        damage *= 0.2F + scale * scale * 0.8F;
        resetAttackStrengthTicker();
        if (damage <= 0.0F) return;
        boolean crit = scale > 0.9F && fallDistance > 0.0F && !onGround() && !onClimbable() && !isInWater() && !isPassenger() && !isSprinting();
        // NeoForge posts CriticalHitEvent to decide the crit and its multiplier; here the
        // multiplier is fixed at 1.5 and no event is posted.
        if (crit) damage *= 1.5F;
        boolean sweep = scale > 0.9F && !crit && !isSprinting() && onGround() && weapon.canPerformAction(ItemAbilities.SWORD_SWEEP);
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            float sin = Mth.sin(getYRot() * ((float) Math.PI / 180.0F));
            float cos = Mth.cos(getYRot() * ((float) Math.PI / 180.0F));
            float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() && scale > 0.9F ? 1.0F : 0.0F);
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                living.knockback(knockback * 0.5F, sin, -cos);
                setDeltaMovement(getDeltaMovement().multiply(0.6D, 1.0D, 0.6D));
                setSprinting(false);
            }
            if (sweep) {
                for (LivingEntity other : level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1.0D, 0.25D, 1.0D),
                        e -> e != this && e != target && !isAlliedTo(e) && distanceToSqr(e) < 9.0D)) {
                    other.knockback(0.4F, sin, -cos);
                    // Each swept entity takes a flat 1 here; the game deals 1 plus the sweeping
                    // damage ratio attribute times the hit's damage.
                    other.hurt(damageSources().playerAttack(this), 1.0F);
                }
            }
            if (crit) crit(target);
            setLastHurtMob(target);
            if (target instanceof LivingEntity living && !weapon.isEmpty() && weapon.getItem().hurtEnemy(weapon, living, this))
                weapon.getItem().postHurtEnemy(weapon, living, this);
        }
    }

    public void crit(Entity target) {}

    // ----- flight

    public void startFallFlying() { setFallFlying(true); }
    public void stopFallFlying() { setFallFlying(false); }
    public void setIgnoreFallDamageFromCurrentImpulse(boolean ignore) {}

    // ----- experience

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int amount) {
        // NeoForge first posts PlayerXpEvent.XpChange, which can cancel the gain or change the
        // amount, and the game adds the points to the score; neither happens here.
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Mth.clamp(totalExperience + amount, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float part = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + part / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    // ----- menus

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return openMenu(provider); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    // ----- dimensions, ticking, death

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case SLEEPING, DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F);
            default -> EntityType.PLAYER.getDimensions();
        };
    }

    @Override
    public void tick() {
        super.tick();
        // Food data never ticks in this stub; the game ticks it on the server, which drives
        // exhaustion, healing and starvation.
        cooldowns.tick();
        inventory.tick();
        if (abilities.flying && isPassenger()) abilities.flying = false;
        if (!level().isClientSide() && !isSpectator() && isAlive()) touchEntities();
        updatePlayerPose();
    }

    /** Flying players keep most of their vertical motion; everyone else travels as any living entity. */
    @Override
    public void travel(Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double y = getDeltaMovement().y;
            super.travel(input);
            // The game also resets the fall distance while flying; this stub keeps it.
            setDeltaMovement(getDeltaMovement().x, y * 0.6D, getDeltaMovement().z);
        } else {
            super.travel(input);
        }
    }

    /** The pose the player's state asks for, or a lower one where that does not fit. */
    protected void updatePlayerPose() {
        Pose wanted = isFallFlying() ? Pose.FALL_FLYING : isSleeping() ? Pose.SLEEPING : isSwimming() ? Pose.SWIMMING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        if (isSpectator() || isPassenger() || canPlayerFitWithinBlocksAndEntitiesWhen(wanted)) setPose(wanted);
        else if (canPlayerFitWithinBlocksAndEntitiesWhen(Pose.CROUCHING)) setPose(Pose.CROUCHING);
        else setPose(Pose.SWIMMING);
    }

    protected boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose) {
        return level().noCollision(this, getDimensions(pose).makeBoundingBox(position()).deflate(1.0E-7D));
    }

    /** Touches the entities around: items are picked up, arrows in the ground taken. */
    private void touchEntities() {
        // Every nearby experience orb is touched here; the game touches only one randomly chosen
        // orb per tick.
        for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0D, 0.5D, 1.0D), e -> !e.isRemoved())) entity.playerTouch(this);
    }

    @Override
    protected void tickDeath() { deathTime++; }

    /** A player who dies drops the whole inventory, unless the keepInventory rule holds. */
    @Override
    protected void dropEquipment() {
        if (level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) return;
        // The game first destroys items cursed with vanishing and tosses the rest through the
        // player's drop; this stub spawns every stack with spawnAtLocation.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.removeItemNoUpdate(i);
            if (!stack.isEmpty()) spawnAtLocation(stack);
        }
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The game also makes players immune to drowning, fall, fire and freeze damage when the
        // matching game rules are off.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Food data, score and sleep timer are neither saved nor read back in this stub, unlike
        // the game.
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        abilities.addSaveData(tag);
        tag.put("EnderItems", enderChestInventory.createTag(registryAccess()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setUUID(gameProfile.getId());
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        abilities.loadSaveData(tag);
        if (tag.contains("EnderItems", Tag.TAG_LIST)) enderChestInventory.fromTag(tag.getList("EnderItems", Tag.TAG_COMPOUND), registryAccess());
    }
}
