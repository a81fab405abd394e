/*
 * Manages treasure vault gates in the dungeon dimension and the keys that open them. register lays
 * an iron gate across the vault's port and records it in per-level saved data. rewardKey and
 * giveKey hand out keys whose custom data holds the packed door position. Right-clicking a gate
 * with the matching key removes the gate and starts a timed clearing of the door volume behind it,
 * which the server tick drives through advance until it is done; left-clicking with an anti-magic
 * weapon removes only the gate. Keys carried away from their dungeon are caught on dimension
 * change, logout and a once-a-second sweep, and start that dungeon's collapse.
 */
package net.ixnetix.dungeon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.ixnetix.entity.MarsEntity;
import net.ixnetix.init.CloverDungeonItems;
import net.ixnetix.network.CloverAntiMagicWeaponCutHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

//Mars vault doors, matching treasure keys, and dungeon collapse when a key leaves.
@EventBusSubscriber(modid = "ixnetix")
public final class DungeonVault {

    /**
     * Custom-data key on a chest's tag holding three ints; addKey adds them to the chest position
     * to find the door the key belongs to.
     */
    public static final String KEY_OFFSET = "DungeonVaultKeyOffset";
    /**
     * Custom-data key holding the door position packed as a long; open compares it with the gate's
     * door, and checkDepartedKeys reads it to find the key's dungeon.
     */
    public static final String KEY_DOOR = "DungeonVaultDoor";

    //Vault keys must survive drops and despawn timers.
    @SubscribeEvent
    public static void droppedKey(EntityJoinLevelEvent event) {
        // Server side only, and it applies to every vault key item entity joining the level,
        // including ones thrown by players. For drops from rewardKey and dropDeathKeys it repeats
        // settings they already made.
        if (!event.getLevel().isClientSide
                && event.getEntity() instanceof ItemEntity item
                && item.getItem().is(CloverDungeonItems.VAULT_KEY.get())) {
            item.setUnlimitedLifetime();
            item.setInvulnerable(true);
        }
    }

    /**
     * One vault entrance: door is the bottom-centre position, blocks are the gate positions
     * removed on opening, and the flags and openingAt record how far opening has got.
     */
    public static final class Gate {
        public final BlockPos door;
        public final List<BlockPos> blocks;
        /**
         * Set by both a cut and a key opening; once true, further cut attempts are refused.
         */
        public boolean opened;
        //Set once the full door has been cleared.
        public boolean fullOpened;
        /**
         * Game time at which the full door began clearing, or -1 while it has not started; gateAt
         * stops matching a gate once this is set.
         */
        public long openingAt = -1L;
        /**
         * Kept only if the constructor cannot derive a horizontal direction; register and load
         * overwrite it.
         */
        public Direction facing = Direction.SOUTH;

        //All positions of the full door volume behind the gate.
        public List<BlockPos> fullDoor() {
            // The volume is 19 columns across (-9..9 along the clockwise side), 21 high from the
            // door's Y and 6 deep stepping back against facing: 19 × 21 × 6 = 2394 positions. It
            // is rebuilt on every call, and gateAt and advance both call it.
            List<BlockPos> result = new ArrayList<>();
            Direction side = facing.getClockWise();
            for (int x = -9; x <= 9; x++) {
                for (int y = 0; y < 21; y++) {
                    for (int depth = 0; depth < 6; depth++) {
                        result.add(door.relative(side, x).above(y).relative(facing, -depth));
                    }
                }
            }
            return result;
        }

        //Derives the facing from the direction between the first gate block and the door.
        public Gate(BlockPos door, List<BlockPos> blocks) {
            this.door = door;
            // List.copyOf stores an immutable copy, so later changes to the caller's list do not
            // reach the gate. It also rejects null elements.
            this.blocks = List.copyOf(blocks);
            if (!blocks.isEmpty()) {
                BlockPos max = blocks.getFirst();
                Direction side = Direction.fromDelta(Integer.signum(door.getX() - max.getX()),
                        0, Integer.signum(door.getZ() - max.getZ()));
                if (side != null && side.getAxis().isHorizontal()) {
                    facing = side.getCounterClockWise();
                }
            }
        }
    }

    /**
     * Per-level saved data for all gates. Gates are mutated in place, so every change must be
     * followed by setDirty to be written to disk.
     */
    public static final class Data extends SavedData {
        public final List<Gate> gates = new ArrayList<>();

        public static Data get(ServerLevel level) {
            // Loads the stored file on first use, or creates empty data if none exists; later
            // calls return the cached instance.
            return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                    Data::new, (tag, lookup) -> load(tag), null), "ixnetix_dungeon_vaults");
        }

        public static Data load(CompoundTag tag) {
            Data data = new Data();
            // A missing list reads as empty. Missing fields read as zero or false, except
            // openingAt and facing, which are handled below.
            ListTag list = tag.getList("gates", Tag.TAG_COMPOUND);
            for (int n = 0; n < list.size(); n++) {
                CompoundTag entry = list.getCompound(n);
                List<BlockPos> blocks = Arrays.stream(entry.getLongArray("blocks"))
                        .mapToObj(BlockPos::of).toList();
                Gate gate = new Gate(BlockPos.of(entry.getLong("door")), blocks);
                gate.opened = entry.getBoolean("opened");
                gate.fullOpened = entry.getBoolean("fullOpened");
                // Needs the contains check because getLong returns 0 for a missing entry, which
                // would read as clearing having started at tick 0.
                gate.openingAt = entry.contains("openingAt") ? entry.getLong("openingAt") : -1L;
                if (entry.contains("facing")) {
                    // Without a stored facing, the value derived in the constructor stays.
                    gate.facing = Direction.from3DDataValue(entry.getInt("facing"));
                }
                data.gates.add(gate);
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            ListTag list = new ListTag();
            for (Gate gate : gates) {
                CompoundTag entry = new CompoundTag();
                entry.putLong("door", gate.door.asLong());
                entry.putLongArray("blocks", gate.blocks.stream().mapToLong(BlockPos::asLong).toArray());
                entry.putBoolean("opened", gate.opened);
                entry.putBoolean("fullOpened", gate.fullOpened);
                // Writes -1 as well, so a reload keeps "not started" distinct from any real time.
                entry.putLong("openingAt", gate.openingAt);
                entry.putInt("facing", gate.facing.get3DDataValue());
                list.add(entry);
            }
            tag.put("gates", list);
            return tag;
        }
    }

    /**
     * Door centre at local (17, 7, 39) in the vault piece, mapped to world space by the piece.
     */
    public static BlockPos door(DungeonLayout.Piece piece) {
        return piece.world(new BlockPos(17, 7, 39));
    }

    /**
     * Corners are local (0,0,0) and (34,28,39). min and max order them whichever way the mapping
     * turns the axes, and +1 makes the far blocks fully inside the box.
     */
    public static AABB interior(DungeonLayout.Piece piece) {
        BlockPos first = piece.world(BlockPos.ZERO);
        BlockPos second = piece.world(new BlockPos(34, 28, 39));
        return new AABB(
                Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ()), Math.max(first.getX(), second.getX()) + 1,
                Math.max(first.getY(), second.getY()) + 1, Math.max(first.getZ(), second.getZ()) + 1);
    }

    /**
     * Drops at most one key per Mars. It needs a server level, a bound Mars, a dungeon instance at
     * Mars's position and a gate whose door lies inside that instance; the first such gate is
     * used.
     */
    public static void rewardKey(MarsEntity mars) {
        if (!(mars.level() instanceof ServerLevel level)
                || !DungeonMars.bound(mars)
                || mars.getPersistentData().getBoolean("DungeonVaultKeyDropped")) {
            return;
        }
        DungeonCollapse.Instance instance = DungeonCollapse.instanceAt(level, mars.position());
        if (instance == null) {
            return;
        }
        Gate gate = Data.get(level).gates.stream()
                .filter(candidate -> instance.contains(Vec3.atCenterOf(candidate.door)))
                .findFirst().orElse(null);
        if (gate == null) {
            return;
        }
        // The flag is set before spawning, so a repeat call for the same Mars returns early
        // instead of dropping a second key.
        mars.getPersistentData().putBoolean("DungeonVaultKeyDropped", true);
        ItemEntity drop = new ItemEntity(level, mars.getX(), mars.getY() + 0.5, mars.getZ(), key(gate.door));
        drop.setUnlimitedLifetime();
        drop.setInvulnerable(true);
        level.addFreshEntity(drop);
    }

    //Gives the key matching the dungeon the player is standing in.
    public static int giveKey(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        DungeonCollapse.Instance instance = DungeonCollapse.instanceAt(level, player.position());
        Gate gate = instance == null ? null
                : Data.get(level).gates.stream()
                        .filter(candidate -> instance.contains(Vec3.atCenterOf(candidate.door)))
                        .findFirst().orElse(null);
        if (gate == null) {
            player.sendSystemMessage(Component.literal("Enter a dungeon first to receive its matching vault key."));
            return 0;
        }
        ItemStack stack = key(gate.door);
        if (!player.getInventory().add(stack)) {
            // With a full inventory the key is dropped as an item entity, which droppedKey then
            // makes invulnerable and permanent.
            player.drop(stack, false);
        }
        player.sendSystemMessage(Component.literal("Received this dungeon's Treasure Vault Key."));
        return 1;
    }

    /**
     * Visits vault keys in the stack and in nested containers and bundles,
     * optionally removing them.
     */
    private static ItemStack visitKeys(ItemStack stack, boolean remove, Consumer<ItemStack> visitor) {
        if (stack.isEmpty()) {
            return stack;
        }
        if (stack.is(CloverDungeonItems.VAULT_KEY.get())) {
            // The visitor gets a copy, so spawning or storing it never shares the instance left in
            // the inventory.
            visitor.accept(stack.copy());
            return remove ? ItemStack.EMPTY : stack;
        }
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            List<ItemStack> items = container.stream()
                    .map(item -> visitKeys(item.copy(), remove, visitor)).toList();
            if (remove) {
                stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
            }
        }
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            List<ItemStack> items = bundle.itemCopyStream()
                    .map(item -> visitKeys(item, remove, visitor))
                    .filter(item -> !item.isEmpty()).toList();
            if (remove) {
                stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(items));
            }
        }
        return stack;
    }

    /**
     * Covers every inventory slot and the stack held on the cursor of the open menu. With remove
     * set, it writes each result back and pushes the change to the client through setChanged and
     * broadcastChanges.
     */
    private static void inventoryKeys(ServerPlayer player, boolean remove, Consumer<ItemStack> visitor) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack result = visitKeys(player.getInventory().getItem(slot), remove, visitor);
            if (remove) {
                player.getInventory().setItem(slot, result);
            }
        }
        ItemStack carried = visitKeys(player.containerMenu.getCarried(), remove, visitor);
        if (remove) {
            player.containerMenu.setCarried(carried);
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        }
    }

    //On death, keys are dropped as invulnerable items that never despawn.
    public static void dropDeathKeys(ServerPlayer player) {
        // Every key, nested ones included, leaves the inventory here, and each is spawned at the
        // player's position with the default pickup delay.
        inventoryKeys(player, true, stack -> {
            ItemEntity drop = new ItemEntity(player.serverLevel(), player.getX(), player.getY() + 0.5,
                    player.getZ(), stack);
            drop.setDefaultPickUpDelay();
            drop.setUnlimitedLifetime();
            drop.setInvulnerable(true);
            player.serverLevel().addFreshEntity(drop);
        });
    }

    //Runs at lowest priority, after the other death listeners.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // A death canceled by an earlier listener never reaches here, since this listener does not
        // receive canceled events, so the keys stay when death is prevented.
        if (event.getEntity() instanceof ServerPlayer player) {
            dropDeathKeys(player);
        }
    }

    /**
     * Gathers the distinct doors named by the keys the player carries. For each door's dungeon
     * instance, it starts the collapse if the player disconnected, is in another level or stands
     * outside the instance. setDirty and the warning to players inside happen only on calls where
     * start returns true.
     */
    public static void checkDepartedKeys(ServerPlayer player, boolean disconnected) {
        // If the dungeon dimension is not loaded, nothing is checked.
        ServerLevel level = player.server.getLevel(CloverDungeon.DIMENSION);
        if (level == null) {
            return;
        }
        DungeonCollapse.Data data = DungeonCollapse.Data.get(level);
        // A set, so two keys for the same door cause one check.
        Set<Long> doors = new HashSet<>();
        inventoryKeys(player, false, stack -> {
            // Keys without the door entry, such as ones made some other way, are ignored.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (tag.contains(KEY_DOOR)) {
                doors.add(tag.getLong(KEY_DOOR));
            }
        });
        for (long doorKey : doors) {
            DungeonCollapse.Instance instance = DungeonCollapse.instanceAt(level, Vec3.atCenterOf(BlockPos.of(doorKey)));
            if (instance != null
                    && (disconnected || player.serverLevel() != level || !instance.contains(player.position()))
                    && instance.start(level.getGameTime())) {
                data.setDirty();
                for (ServerPlayer remaining : level.players()) {
                    if (instance.contains(remaining.position())) {
                        remaining.sendSystemMessage(Component.literal("The vault key has left the dungeon! The dungeon is crumbling - reach the exit within 5 minutes!"));
                    }
                }
            }
        }
    }

    //Re-checks carried keys right after a dimension change.
    @SubscribeEvent
    public static void departed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            checkDepartedKeys(player, false);
        }
    }

    //Logging out counts as leaving the dungeon with the key.
    @SubscribeEvent
    public static void disconnected(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            checkDepartedKeys(player, true);
        }
    }

    //Backstop sweep for any removal path the specific events did not cover.
    @SubscribeEvent
    public static void carriedKeyTick(PlayerTickEvent.Post event) {
        // Runs on each player's own tick count, every 20 ticks, so players are checked in
        // different phases.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            checkDepartedKeys(player, false);
        }
    }

    /**
     * The door position is the only custom data, so open matches a key purely by that packed long.
     */
    public static ItemStack key(BlockPos door) {
        ItemStack stack = new ItemStack(CloverDungeonItems.VAULT_KEY.get());
        CompoundTag tag = new CompoundTag();
        tag.putLong(KEY_DOOR, door.asLong());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Example: a chest at (100, 64, 200) with offset [5, -2, 10] gets a key for the door at (105,
     * 62, 210). A missing tag or an array not of length 3 adds nothing. The key goes into the
     * first empty slot.
     */
    public static void addKey(Container chest, BlockPos pos, CompoundTag tag) {
        if (!tag.contains(KEY_OFFSET)) {
            return;
        }
        int[] offset = tag.getIntArray(KEY_OFFSET);
        if (offset.length != 3) {
            return;
        }
        ItemStack key = key(pos.offset(offset[0], offset[1], offset[2]));
        for (int n = 0; n < chest.getContainerSize(); n++) {
            if (chest.getItem(n).isEmpty()) {
                chest.setItem(n, key);
                return;
            }
        }
        // Failing loudly keeps a dungeon from being built without its key.
        throw new IllegalStateException("Vault key chest is full");
    }

    /**
     * Uses the first piece with id treasure_vault, and orElseThrow fails if the plan has none. The
     * gate is (2 × halfWidth + 1) columns across by port.height high; for halfWidth 2 and height 5
     * that is 25 iron blocks centred on the door.
     */
    public static void register(ServerLevel level, BlockPos offset, DungeonLayout.Plan plan) {
        DungeonLayout.Piece piece = plan.pieces().stream()
                .filter(candidate -> candidate.spec().id().equals("treasure_vault"))
                .findFirst().orElseThrow();
        DungeonLayout.Port port = piece.port(0);
        BlockPos center = door(piece).offset(offset);
        List<BlockPos> blocks = new ArrayList<>();
        for (int w = -port.halfWidth(); w <= port.halfWidth(); w++) {
            for (int y = 0; y < port.height(); y++) {
                blocks.add(center.relative(port.facing().getClockWise(), w).above(y));
            }
        }
        Gate gate = new Gate(center, blocks);
        // Sets the port facing directly instead of relying on the constructor's derivation.
        gate.facing = port.facing();
        Data.get(level).gates.add(gate);
        Data.get(level).setDirty();
        // Like every other block change in this class, the placement runs inside
        // DungeonProtection.edit.
        DungeonProtection.edit(() -> {
            for (BlockPos pos : blocks) {
                level.setBlockAndUpdate(pos, Blocks.IRON_BLOCK.defaultBlockState());
            }
        });
    }

    /**
     * Returns null outside the dungeon dimension. It matches the first gate whose gate blocks or
     * door volume contain pos, skipping gates whose clearing has started. After a cut only, the
     * gate still matches, so a later key click opens the full door.
     */
    public static Gate gateAt(ServerLevel level, BlockPos pos) {
        if (level.dimension() != CloverDungeon.DIMENSION) {
            return null;
        }
        return Data.get(level).gates.stream()
                .filter(candidate -> !candidate.fullOpened && candidate.openingAt < 0L
                        && (candidate.blocks.contains(pos) || candidate.fullDoor().contains(pos)))
                .findFirst().orElse(null);
    }

    //Cutting with an anti-magic weapon removes the gate blocks; the matching key also opens
    //the full door behind them.
    public static boolean open(ServerPlayer player, BlockPos at, boolean cut) {
        return open(player, at, cut, false);
    }

    //Opens the gate and the full door without requiring a key or being in reach.
    public static boolean unseal(ServerPlayer player, BlockPos at) {
        return open(player, at, false, true);
    }

    /**
     * sealing skips both the 6-block reach check (36 is 6 squared, measured to the block centre)
     * and the key requirement. Because && binds tighter than ||, reach is checked only when not
     * sealing.
     */
    private static boolean open(ServerPlayer player, BlockPos at, boolean cut, boolean sealing) {
        ServerLevel level = player.serverLevel();
        Gate gate = gateAt(level, at);
        if (gate == null || player.isSpectator()
                || !sealing && player.distanceToSqr(Vec3.atCenterOf(at)) > 36.0D) {
            return false;
        }
        ItemStack key = ItemStack.EMPTY;
        // A cut needs an unopened gate, an anti-magic weapon in the main hand and
        // DungeonTraps.canCut. It never sets openingAt, so the full door stays.
        if (cut) {
            if (gate.opened || !CloverAntiMagicWeaponCutHandler.isAntiMagicWeapon(
                    player.getMainHandItem()) || !DungeonTraps.canCut(player)) {
                return false;
            }
        } else if (!sealing) {
            // Main hand is checked before the off hand, and only a key whose door entry equals
            // this gate's door is accepted.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                if (stack.is(CloverDungeonItems.VAULT_KEY.get())
                        && tag.contains(KEY_DOOR)
                        && tag.getLong(KEY_DOOR) == gate.door.asLong()) {
                    key = stack;
                    break;
                }
            }
            if (key.isEmpty()) {
                player.displayClientMessage(
                        Component.literal("Requires Treasure Vault Key - defeat Mars."), true);
                return false;
            }
        }
        // Gate blocks are removed on every successful path, even if an earlier cut already cleared
        // them.
        DungeonProtection.edit(() -> {
            for (BlockPos pos : gate.blocks) {
                level.removeBlock(pos, false);
            }
        });
        gate.opened = true;
        if (!cut) {
            if (!sealing) {
                // key is the held stack itself, not a copy, so shrinking it uses up one key from
                // the player's hand.
                key.shrink(1);
            }
            // Calling advance at once, with now equal to openingAt, gives height 4, so the bottom
            // four layers clear on the same tick.
            gate.openingAt = level.getGameTime();
            sealOpening(level, gate);
            advance(level, gate, gate.openingAt);
        }
        Data.get(level).setDirty();
        level.playSound(null, at, cut ? SoundEvents.PLAYER_ATTACK_SWEEP : SoundEvents.IRON_DOOR_OPEN,
                SoundSource.BLOCKS, 1.3F, 0.7F);
        level.sendParticles(cut ? ParticleTypes.SQUID_INK : ParticleTypes.ENCHANT, at.getX() + 0.5,
                at.getY() + 1, at.getZ() + 0.5, 24, 0.8D, 1.0D, 0.8D, 0.03D);
        player.displayClientMessage(Component.literal(cut
                ? "You cut the vault gate open!" : "Treasure vault unlocked."), true);
        return true;
    }

    //Fills air around the opening's roof, side walls and back with stone bricks.
    private static void sealOpening(ServerLevel level, Gate gate) {
        DungeonProtection.edit(() -> {
            Direction side = gate.facing.getClockWise();
            for (int depth = 0; depth <= 6; depth++) {
                for (int x = -10; x <= 10; x++) {
                    BlockPos roof = gate.door.relative(side, x).above(21).relative(gate.facing, -depth);
                    if (level.getBlockState(roof).isAir()) {
                        level.setBlockAndUpdate(roof, Blocks.STONE_BRICKS.defaultBlockState());
                    }
                    if (Math.abs(x) == 10) {
                        for (int y = 0; y < 21; y++) {
                            BlockPos wall = gate.door.relative(side, x).above(y)
                                    .relative(gate.facing, -depth);
                            if (level.getBlockState(wall).isAir()) {
                                level.setBlockAndUpdate(wall, Blocks.STONE_BRICKS.defaultBlockState());
                            }
                        }
                    }
                    if (depth == 6) {
                        for (int y = 19; y <= 21; y++) {
                            BlockPos back = gate.door.relative(side, x).above(y)
                                    .relative(gate.facing, -depth);
                            if (level.getBlockState(back).isAir()) {
                                level.setBlockAndUpdate(back, Blocks.STONE_BRICKS.defaultBlockState());
                            }
                        }
                    }
                }
            }
        });
    }

    //Clears the full door from the bottom up, one layer every 3 ticks.
    public static void advance(ServerLevel level, Gate gate, long now) {
        if (gate.openingAt < 0L || gate.fullOpened) {
            return;
        }
        // height = min(21, 4 + elapsed / 3): elapsed 0 gives 4, elapsed 30 gives 14, and elapsed
        // 51 gives 21, which finishes the door. Each call rescans the whole volume and removes
        // every non-air block below door Y + height.
        int height = Math.min(21, 4 + (int) (now - gate.openingAt) / 3);
        DungeonProtection.edit(() -> {
            for (BlockPos pos : gate.fullDoor()) {
                if (pos.getY() < gate.door.getY() + height && !level.getBlockState(pos).isAir()) {
                        BlockState state = level.getBlockState(pos);
                        level.removeBlock(pos, false);
                        // Particles only come from the newest layer, and only where (x + z) mod 4
                        // is 0; floorMod keeps that test valid for negative coordinates.
                        if (pos.getY() == gate.door.getY() + height - 1
                                && Math.floorMod(pos.getX() + pos.getZ(), 4) == 0) {
                            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 2,
                                    0.3D, 0.15D, 0.3D, 0.02D);
                        }
                }
            }
        });
        // Plays on elapsed 0, 12, 24 and so on. It relies on being called every tick, as animate
        // does, to hit those exact values.
        if ((now - gate.openingAt) % 12L == 0L) {
            level.playSound(null, gate.door, SoundEvents.PISTON_CONTRACT,
                    SoundSource.BLOCKS, 1.6F, 0.55F);
        }
        // Once 21 layers are clear, fullOpened stops animate from calling this gate again.
        if (height == 21) {
            gate.fullOpened = true;
            Data.get(level).setDirty();
        }
    }

    @SubscribeEvent
    public static void animate(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().getLevel(CloverDungeon.DIMENSION);
        if (level != null) {
            for (Gate gate : Data.get(level).gates) {
                if (gate.openingAt >= 0L && !gate.fullOpened) {
                    advance(level, gate, level.getGameTime());
                }
            }
        }
    }

    @SubscribeEvent
    public static void right(PlayerInteractEvent.RightClickBlock event) {
        // Any right click on a gate or its door volume is canceled with SUCCESS, whether or not
        // opening succeeds, so normal block use never happens there.
        if (event.getEntity() instanceof ServerPlayer player
                && gateAt(player.serverLevel(), event.getPos()) != null) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            open(player, event.getPos(), false);
        }
    }

    @SubscribeEvent
    public static void left(PlayerInteractEvent.LeftClickBlock event) {
        // Canceling keeps gate and door blocks from being broken normally; the click is instead
        // treated as a cut attempt.
        if (event.getEntity() instanceof ServerPlayer player
                && gateAt(player.serverLevel(), event.getPos()) != null) {
            event.setCanceled(true);
            open(player, event.getPos(), true);
        }
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private DungeonVault() {
    }
}
