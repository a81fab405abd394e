/*
 * Keeps a per-player bitmask, in persistent data, of the target kinds Selective Cutting may cut.
 * Until node 16 of the Anti-Magic tree is unlocked, mask returns DEFAULT. After unlock the stored
 * value is created lazily or set by setMask, and it is copied across player clones. canCutLiving
 * classifies a target in a fixed order and tests the matching bit, while canCutSpell only gates
 * dispellable magic.
 */
package net.ixnetix.network;

import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverSquadData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Server-side Selective Cutting target filter, stored in the player's persistent data. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverDemonSlasherFilterData {
    public static final int PLAYERS = 1 << 0;
    public static final int SQUAD_MATES = 1 << 1;
    public static final int HOSTILE_MOBS = 1 << 2;
    public static final int PEACEFUL_MOBS = 1 << 3;
    public static final int TAMED_ANIMALS = 1 << 4;
    public static final int SPELLS = 1 << 5;
    public static final int BLOCKS = 1 << 6;
    /**
     * All seven bits, 0 to 6.
     */
    public static final int ALL = 127;
    /**
     * 63: every kind except blocks.
     */
    public static final int DEFAULT = ALL & ~BLOCKS;

    private static final String MASK_KEY = "ixnetix_demon_slasher_filter_mask";
    private static final String INITIALIZED_KEY = "ixnetix_demon_slasher_filter_initialized";

    /**
     * Copies the mask only if it was ever initialized, dropping bits outside ALL.
     */
    @SubscribeEvent
    public static void cloneSettings(PlayerEvent.Clone event) {
        CompoundTag source = event.getOriginal().getPersistentData(), target = event.getEntity().getPersistentData();
        if (source.getBoolean(INITIALIZED_KEY)) {
            target.putBoolean(INITIALIZED_KEY, true);
            target.putInt(MASK_KEY, source.getInt(MASK_KEY) & ALL);
        }
    }

    private CloverDemonSlasherFilterData() {}

    /**
     * A locked player gets DEFAULT no matter what is stored. The first unlocked call writes
     * DEFAULT and the initialized flag.
     */
    public static int mask(ServerPlayer player) {
        // Node 16 of the Anti-Magic tree unlocks Selective Cutting.
        if (!CloverAntiMagicTree.unlocked(player, 16)) return DEFAULT;
        if (!player.getPersistentData().getBoolean(INITIALIZED_KEY)) {
            player.getPersistentData().putBoolean(INITIALIZED_KEY, true);
            player.getPersistentData().putInt(MASK_KEY, DEFAULT);
        }
        return player.getPersistentData().getInt(MASK_KEY) & ALL;
    }

    /**
     * Nothing is stored when the require check fails. Extra bits are dropped, so 255 is stored as
     * 127.
     */
    public static void setMask(ServerPlayer player, int mask) {
        if (!CloverAntiMagicTree.require(player, 16)) return;
        player.getPersistentData().putBoolean(INITIALIZED_KEY, true);
        player.getPersistentData().putInt(MASK_KEY, mask & ALL);
    }

    public static boolean enabled(ServerPlayer player, int flag) {
        return (mask(player) & flag) != 0;
    }

    /**
     * The checks run in order: dispellable magic, players (split by online squad membership),
     * tamed animals, monsters, and everything else as peaceful. A tamed wolf therefore uses
     * TAMED_ANIMALS.
     */
    public static boolean canCutLiving(ServerPlayer owner, LivingEntity target) {
        if (CloverBlackMeteoriteServerHandler.isDispellableMagic(target)) return enabled(owner, SPELLS);
        if (target instanceof Player player) {
            boolean squadMate = CloverSquadData.get(owner.server).onlineMembers(owner).contains(player);
            return enabled(owner, squadMate ? SQUAD_MATES : PLAYERS);
        }
        if (target instanceof TamableAnimal tamable && tamable.isTame()) return enabled(owner, TAMED_ANIMALS);
        if (target instanceof Monster) return enabled(owner, HOSTILE_MOBS);
        return enabled(owner, PEACEFUL_MOBS);
    }

    /**
     * Anything that is not dispellable magic is always cuttable.
     */
    public static boolean canCutSpell(ServerPlayer owner, Entity target) {
        return !CloverBlackMeteoriteServerHandler.isDispellableMagic(target) || enabled(owner, SPELLS);
    }
}
