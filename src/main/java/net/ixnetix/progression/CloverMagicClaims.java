/*
 * Tracks which player owns which magic as a per-player bitmask in overworld saved data, so the
 * unique-magic game rule can stop two players holding the same magic. get loads the data, imports
 * masks from offline player files once, and records every online player's current mask; a tick
 * handler also re-records each server player every 100 ticks. allowed combines release flags, a
 * spirit exception, game rules and claims, and originWeights and randomOrigin zero out refused
 * magics before a weighted draw. An admin command moves a player's claim into a released mask,
 * which record keeps ignoring while the player still holds those magics.
 */
package net.ixnetix.progression;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.init.IxnetixModGameRules;
import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.init.CloverUniqueMagicRules;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicServerHandler;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

// Server-wide magic ownership per player.
// Offline player data is imported once; if it cannot be read only the import fails, not world loading.
@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicClaims extends SavedData {
    /**
     * Player UUID to claimed-magic mask: bit n (tested as 1L << n) set means that player claims
     * magic n.
     */
    private final Map<UUID, Long> owners = new HashMap<>();
    /**
     * Per player, the bits an admin released; record strips them from the claim while the player
     * still reports holding them.
     */
    private final Map<UUID, Long> released = new HashMap<>();
    private boolean imported;
    /**
     * Only imported is saved; attemptedImport lives on this object alone, so a failed directory
     * scan is not retried on later get calls for the same object.
     */
    private boolean attemptedImport;

    public static CloverMagicClaims get(MinecraftServer server) {
        CloverMagicClaims data = server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CloverMagicClaims::new, CloverMagicClaims::load, null), "ixnetix_magic_claims");
        // The offline import runs at most once per object, and never again once a successful scan
        // has been saved as Imported.
        if (!data.imported && !data.attemptedImport) {
            data.attemptedImport = true;
            Path folder = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
            try {
                if (Files.isDirectory(folder)) try (var files = Files.list(folder)) {
                    // Player files are named by UUID; the substring drops the four-character .dat
                    // suffix, and names that are not UUIDs are skipped.
                    for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".dat")).toList()) {
                        String name = file.getFileName().toString();
                        UUID id;
                        try {
                            id = UUID.fromString(name.substring(0, name.length() - 4));
                        } catch (IllegalArgumentException malformed) {
                            continue;
                        }
                        try {
                            // Each file may hold at most 32 MiB of NBT before reading fails for
                            // that file.
                            var root = NbtIo.readCompressed(file, NbtAccounter.create(32 * 1024 * 1024));
                            // Masks found under both compounds are OR-ed, so a bit set in either
                            // one counts as held.
                            long mask = CloverMagicData.readMagicMask(root.getCompound("NeoForgeData"))
                                    | CloverMagicData.readMagicMask(root.getCompound("ForgeData"));
                            data.record(id, mask);
                        } catch (Exception perFile) {
                            // A bad file only skips record for that player, so whatever claims
                            // were already stored for them stay untouched.
                            IxnetixMod.LOGGER.warn("Could not import magic claims for {}. Existing claims for that player are kept.", id, perFile);
                        }
                    }
                }
                // Imported is set even when single files failed or the folder is absent; only an
                // error while listing the folder leaves it false.
                data.imported = true;
                data.setDirty();
            } catch (IOException | UncheckedIOException updateMigration) {
                IxnetixMod.LOGGER.warn("Could not scan offline magic claims. Online players can still join.", updateMigration);
            }
        }
        // Runs on every get call, including each allowed check, so claims reflect online players'
        // current masks before any decision.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            data.record(player.getUUID(), CloverMagicData.readMagicMask(player.getPersistentData()));
        }
        return data;
    }

    /**
     * Example: released 0b110 and mask 0b011 give ignored 0b010, so released drops bit 2 because
     * the player no longer holds it, and the claim is 0b011 & ~0b010 = 0b001. A released bit is
     * thus forgotten once lost, and becomes a claim again if the player later regains it.
     */
    public void record(UUID id, long mask) {
        long ignored = released.getOrDefault(id, 0L) & mask;
        if (ignored != released.getOrDefault(id, 0L)) {
            released.put(id, ignored);
            setDirty();
        }
        long claim = mask & ~ignored;
        // No entry is created for a zero claim when none exists, and setDirty is only called on a
        // real change.
        if (owners.getOrDefault(id, 0L) != claim) {
            owners.put(id, claim);
            setDirty();
        }
    }

    /**
     * Moves all currently owned bits into released and drops the owner entry, so the next record
     * with the same mask yields claim 0; a UUID with no claim just gets a released entry of
     * unchanged value.
     */
    public void release(UUID id) {
        released.put(id, released.getOrDefault(id, 0L) | owners.getOrDefault(id, 0L));
        owners.remove(id);
        setDirty();
    }

    /**
     * Scans every owner except the given player, so a player's own claim never blocks them.
     */
    public boolean claimedByOther(UUID id, int magic) {
        return owners.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(id)
                && (entry.getValue() & (1L << magic)) != 0);
    }

    /**
     * True only when each playable origin magic has at least one owner, the asking player
     * included; with no playable origin magics it returns true.
     */
    public boolean originPoolFull() {
        for (int index = 0; index < CloverMagicData.playableOriginMagicTypeCount(); index++) {
            int magic = CloverMagicData.playableOriginMagicTypeAt(index);
            if (owners.values().stream().noneMatch(mask -> (mask & (1L << magic)) != 0)) return false;
        }
        return true;
    }

    /**
     * Checks run in order: the release flag refuses first, then the salamander case allows spirit
     * fire even under the unique rule, then the rule being off allows everything.
     */
    public static boolean allowed(ServerPlayer player, int magic) {
        if (!CloverMagicData.isReleaseEnabled(magic)) return false;
        // Players bound to the salamander spirit may always take spirit fire.
        if ("spirit_fire".equals(CloverMagicData.magicId(magic))
                && CloverSpiritData.get(player.server).spirit(player.getUUID()) == CloverSpiritData.Spirit.SALAMANDER) {
            return true;
        }
        var rules = player.server.overworld().getGameRules();
        if (!rules.getBoolean(CloverUniqueMagicRules.UNIQUE)) return true;
        // A player who already holds this magic keeps access even if another player also claims
        // it.
        if ((CloverMagicData.readMagicMask(player.getPersistentData()) & (1L << magic)) != 0) return true;
        CloverMagicClaims data = get(player.server);
        // && binds tighter than ||: allowed when no one else claims it, or when the overflow rule
        // is on and every origin magic is already taken.
        return !data.claimedByOther(player.getUUID(), magic)
                || rules.getBoolean(CloverUniqueMagicRules.OVERFLOW) && data.originPoolFull();
    }

    /**
     * Same result as allowed, but tells the player why on refusal; the caller must still act on
     * the returned false.
     */
    public static boolean check(ServerPlayer player, int magic) {
        if (allowed(player, magic)) return true;
        player.sendSystemMessage(Component.literal("That magic is already claimed. Choose an unclaimed magic or ask an admin to release an inactive player's claim."));
        return false;
    }

    /**
     * A non-negative exclude also turns on the hybrid filter; -1 means no exclusion and no hybrid
     * filter.
     */
    public static int[] originWeights(ServerPlayer player, int exclude) {
        return originWeights(player, exclude, exclude >= 0);
    }

    public static int[] originWeights(ServerPlayer player, int exclude, boolean hybrid) {
        var rules = player.server.overworld().getGameRules();
        // Weights come from game rules, with index i matching playableOriginMagicTypeAt(i);
        // entries are only ever set to 0 here, never raised.
        int[] weights = CloverMagicChances.read(rules);
        // Unless both entry 0 of the race group and entry 3 of the status group have positive
        // weight, anti_magic gets weight 0.
        boolean canRollPeasant = CloverMagicChances.weight(rules, CloverMagicChances.Group.RACE, 0) > 0
                && CloverMagicChances.weight(rules, CloverMagicChances.Group.STATUS, 3) > 0;
        for (int index = 0; index < weights.length; index++) {
            int magic = CloverMagicData.playableOriginMagicTypeAt(index);
            // A magic is dropped when it is the excluded one, when hybrid mode is on and the rules
            // refuse it as a hybrid, when the anti_magic condition above fails, or when allowed
            // refuses it.
            if (magic == exclude || hybrid && !CloverMagicChances.hybridAllowed(rules, magic)
                    || !canRollPeasant && "anti_magic".equals(CloverMagicData.magicId(magic))
                    || !allowed(player, magic)) weights[index] = 0;
        }
        return weights;
    }

    public static boolean hasOrigin(ServerPlayer player) {
        // With random magic on, the player needs a positive weight after all filters; otherwise
        // any allowed origin magic is enough, whatever its chance weight.
        boolean random = player.server.overworld().getGameRules().getBoolean(IxnetixModGameRules.RANDOM_MAGIC);
        if (random) return Arrays.stream(originWeights(player, -1)).anyMatch(weight -> weight > 0);
        for (int index = 0; index < CloverMagicData.playableOriginMagicTypeCount(); index++) {
            if (allowed(player, CloverMagicData.playableOriginMagicTypeAt(index))) return true;
        }
        return false;
    }

    public static int randomOrigin(ServerPlayer player, int exclude) {
        return randomOrigin(player, exclude, exclude >= 0);
    }

    public static int randomOrigin(ServerPlayer player, int exclude, boolean hybrid) {
        // Weighted draw: weights [3, 0, 5] give total 8; a draw of 4 becomes 1 after the first
        // entry, stays 1 after the zero entry and goes to -4 at index 2, which is returned, so
        // zero-weight entries are never chosen.
        int[] weights = originWeights(player, exclude, hybrid);
        int total = Arrays.stream(weights).sum();
        // -1 signals that no origin magic can be rolled.
        if (total == 0) return -1;
        int draw = player.getRandom().nextInt(total);
        for (int index = 0; index < weights.length; index++) {
            draw -= weights[index];
            if (draw < 0) return CloverMagicData.playableOriginMagicTypeAt(index);
        }
        throw new IllegalStateException("Invalid magic weight total");
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Only server players, and only on ticks divisible by 100.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 100 != 0) return;
        get(p.server).record(p.getUUID(), CloverMagicData.readMagicMask(p.getPersistentData()));
        // Start a delayed origin roll once an origin becomes available.
        if (p.getPersistentData().getBoolean("ixnetix_waiting_for_magic") && hasOrigin(p)) {
            // The flag is removed before the roll starts, so later ticks do not start it again.
            p.getPersistentData().remove("ixnetix_waiting_for_magic");
            CloverMagicServerHandler.debugStartOriginRoll(p);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Carries a pending origin roll over to the new player entity when the old one is
        // replaced.
        if (event.getOriginal().getPersistentData().getBoolean("ixnetix_waiting_for_magic"))
            event.getEntity().getPersistentData().putBoolean("ixnetix_waiting_for_magic", true);
    }

    public static CloverMagicClaims load(CompoundTag root, HolderLookup.Provider provider) {
        CloverMagicClaims data = new CloverMagicClaims();
        data.imported = root.getBoolean("Imported");
        // List type 10 is compound; rows without an Id are skipped, and both masks are read so
        // released bits survive a reload.
        for (Tag tag : root.getList("Owners", 10)) {
            CompoundTag row = (CompoundTag) tag;
            if (row.hasUUID("Id")) {
                data.owners.put(row.getUUID("Id"), CloverMagicData.readMagicMask(row, "Mask"));
                data.released.put(row.getUUID("Id"), CloverMagicData.readMagicMask(row, "Released"));
            }
        }
        return data;
    }

    @Override public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
        root.putBoolean("Imported", imported);
        ListTag list = new ListTag();
        // Writes the union of both key sets, so a player with only released bits still gets a row,
        // with Mask written as 0.
        HashSet<UUID> ids = new HashSet<>(owners.keySet());
        ids.addAll(released.keySet());
        for (UUID id : ids) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", id);
            row.putLong("Mask", owners.getOrDefault(id, 0L));
            row.putLong("Released", released.getOrDefault(id, 0L));
            list.add(row);
        }
        root.put("Owners", list);
        return root;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /ixnetix magicclaims release <player>, needing permission level 2.
        event.getDispatcher().register(Commands.literal("ixnetix").then(Commands.literal("magicclaims")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("release").then(Commands.argument("player", StringArgumentType.word()).executes(ctx -> {
                    String input = StringArgumentType.getString(ctx, "player");
                    MinecraftServer server = ctx.getSource().getServer();
                    UUID id;
                    try {
                        // The argument is tried as a UUID first; otherwise it is looked up as a
                        // name in the profile cache, and an unknown name fails with result 0.
                        id = UUID.fromString(input);
                    } catch (IllegalArgumentException nameInstead) {
                        Optional<GameProfile> profile = server.getProfileCache().get(input);
                        if (profile.isEmpty()) {
                            ctx.getSource().sendFailure(Component.literal("Unknown player. Use their UUID for an offline player."));
                            return 0;
                        }
                        id = profile.get().getId();
                    }
                    get(server).release(id);
                    // Only the claim record changes; the player's persistent magic mask is not
                    // touched.
                    ctx.getSource().sendSuccess(() -> Component.literal("Released magic claims for " + input + ". Their existing magic is preserved."), true);
                    return 1;
                })))));
    }
}
