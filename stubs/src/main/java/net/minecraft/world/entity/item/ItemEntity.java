// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.minecraft.world.level.Level;

/**
 * A dropped stack: its item's onEntityItemUpdate comes first each tick and, answering true, takes the tick's place; it counts its age and pick-up delay and despawns after five minutes unless its lifetime is unlimited.
 * With no terrain to land on, it slides to rest: its motion is slowed each tick as on the ground.
 */
public class ItemEntity extends Entity implements TraceableEntity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private UUID thrower;
    private Entity cachedThrower;
    private UUID target;
    public int lifespan = LIFETIME;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2D - 0.1D, 0.2D, level.getRandom().nextDouble() * 0.2D - 0.1D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setUnlimitedLifetime() { age = INFINITE_LIFETIME; }
    public void setThrower(Entity entity) { thrower = entity.getUUID(); cachedThrower = entity; }
    @Override public Entity getOwner() { return cachedThrower; }

    @Override
    public void tick() {
        if (item.getItem().onEntityItemUpdate(item, this)) return;
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        // Nothing here applies gravity, moves the item or merges it with nearby stacks; the game
        // does all three each tick.
        setDeltaMovement(getDeltaMovement().scale(0.6D * 0.98D));
        if (age != INFINITE_LIFETIME) age++;
        // NeoForge posts ItemExpireEvent before this discard, and a listener may extend the
        // lifespan; this stub just discards.
        if (!level().isClientSide() && age >= lifespan) discard();
    }

    @Override public boolean isAttackable() { return false; }

    @Override
    public void playerTouch(Player player) {
        // Only the Post event is sent here; NeoForge also posts ItemEntityPickupEvent.Pre first,
        // which can stop the pick-up.
        if (level().isClientSide() || pickupDelay > 0 || target != null && !target.equals(player.getUUID())) return;
        ItemStack original = item.copy();
        int count = item.getCount();
        if (player.getInventory().add(item)) {
            player.take(this, count);
            discard();
        } else if (item.getCount() < count) {
            player.take(this, count - item.getCount());
        } else {
            return;
        }
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.contains("Lifespan")) lifespan = tag.getInt("Lifespan");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        if (tag.contains("Item")) setItem(ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")));
        if (item.isEmpty()) discard();
    }
}
