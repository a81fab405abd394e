/*
 * Keeps awakening weights and lock flags as world game rules and draws weighted random indices
 * from them. The rules form four groups laid out back to back. setup must run first: it registers
 * the rules in Group order, so a rule's position in RULES equals group.offset() plus its index,
 * and LOCK_RULES holds the same layout without HYBRID. weight, draw, read and settings read these
 * rules through the overworld's GameRules, while apply and save write edits back. The command
 * sends the current values to an editing player as a payload.
 */
package net.ixnetix.init;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicChancesPayload;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicChances {
    /**
     * Upper bound for every weight; weight and read clamp to it and apply rejects anything above
     * it.
     */
    public static final int MAX_WEIGHT = 10_000;

    /**
     * Filled by setup in Group order and empty until then, so index lookups before setup throw
     * IndexOutOfBoundsException.
     */
    private static final List<GameRules.Key<GameRules.IntegerValue>> RULES = new ArrayList<>();
    /**
     * Holds lock flags for MAGIC, RACE and STATUS only; since HYBRID comes last, lock index i
     * lines up with weight index i.
     */
    private static final List<GameRules.Key<GameRules.BooleanValue>> LOCK_RULES = new ArrayList<>();

    /**
     * Sizes come from the magic and race data, so offsets shift if those counts change; MAGIC and
     * HYBRID cover the same entries and labels.
     */
    public enum Group {
        MAGIC, RACE, STATUS, HYBRID;

        public int size() {
            return switch (this) {
                case MAGIC, HYBRID -> CloverMagicData.playableOriginMagicTypeCount();
                case RACE -> CloverRaceData.raceCount();
                case STATUS -> CloverRaceData.humanClassCount();
            };
        }

        /**
         * Example: with 5 magic types, 3 races and 2 classes, offsets are 0, 5, 8 and 10, and
         * settingsCount is 15.
         */
        public int offset() {
            return switch (this) {
                case MAGIC -> 0;
                case RACE -> MAGIC.size();
                case STATUS -> MAGIC.size() + RACE.size();
                case HYBRID -> MAGIC.size() + RACE.size() + STATUS.size();
            };
        }

        public String label(int index) {
            return switch (this) {
                case RACE -> CloverRaceData.raceName(index);
                case STATUS -> CloverRaceData.humanClassName(index);
                default -> CloverMagicData.magicName(CloverMagicData.playableOriginMagicTypeAt(index));
            };
        }
    }

    public static int settingsCount() {
        return Group.HYBRID.offset() + Group.HYBRID.size();
    }

    /**
     * Returns raw values of all rules in layout order, without the clamping that weight and read
     * apply.
     */
    public static int[] settings(GameRules rules) {
        return RULES.stream().mapToInt(rules::getInt).toArray();
    }

    /**
     * True only for a playable origin type other than anti_magic whose HYBRID weight is above
     * zero; a non-origin type gives -1 and fails.
     */
    public static boolean hybridAllowed(GameRules rules, int magicType) {
        int origin = CloverMagicData.playableOriginIndexOf(magicType);
        return origin >= 0 && !"anti_magic".equals(CloverMagicData.magicId(magicType)) && weight(rules, Group.HYBRID, origin) > 0;
    }

    public static int weight(GameRules rules, Group group, int index) {
        return Math.clamp(rules.getInt(RULES.get(group.offset() + index)), 0, MAX_WEIGHT);
    }

    // Weighted random pick within the group; the excluded index gets weight 0. Returns -1 if nothing can be drawn.
    public static int draw(ServerPlayer player, Group group, int exclude) {
        var rules = player.server.overworld().getGameRules();
        int[] weights = new int[group.size()];
        int total = 0;
        for (int index = 0; index < weights.length; index++) {
            // An exclude of -1, or any value outside the group, leaves every weight in play.
            if (index != exclude) weights[index] = weight(rules, group, index);
            total += weights[index];
        }
        if (total == 0) return -1;
        // Example: weights 2, 0, 3 give total 5; pick 3 drops to 1, stays 1, then drops to -2, so
        // index 2 wins. Each index wins with probability weight/total.
        int pick = player.getRandom().nextInt(total);
        for (int index = 0; index < weights.length; index++) if ((pick -= weights[index]) < 0) return index;
        // Not reached while pick is below total, because the running subtraction must go negative
        // by the last weight.
        throw new IllegalStateException("Invalid awakening weight total");
    }

    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            for (var group : Group.values()) for (int index = 0; index < group.size(); index++) {
                String entry = switch (group) {
                    case MAGIC, HYBRID -> CloverMagicData.magicId(CloverMagicData.playableOriginMagicTypeAt(index));
                    case RACE, STATUS -> group.label(index).toLowerCase(Locale.ROOT);
                };
                // MAGIC uses the bare magic id while other groups prefix the lowercase group name,
                // as in race_<race> or hybrid_<magic>, so MAGIC and HYBRID rule names stay
                // distinct.
                String id = group == Group.MAGIC ? entry : group.name().toLowerCase(Locale.ROOT) + "_" + entry;
                if (group != Group.HYBRID) LOCK_RULES.add(GameRules.register("bcMagicLocked_" + id, GameRules.Category.PLAYER,
                        GameRules.BooleanValue.create(false)));
                // HYBRID rules start at 1 except anti_magic, which starts at 0; HYBRID is capped
                // at 1, making it an on/off flag, while other groups go up to MAX_WEIGHT.
                int initial = group == Group.HYBRID && entry.equals("anti_magic") ? 0 : 1;
                int upper = group == Group.HYBRID ? 1 : MAX_WEIGHT;
                RULES.add(GameRules.register("bcMagicWeight_" + id, GameRules.Category.PLAYER,
                        GameRules.IntegerValue.create(initial, (server, value) -> {
                            int bounded = Math.clamp(value.get(), 0, upper);
                            if (value.get() != bounded) value.set(bounded, server);
                        })));
            }
        });
    }

    public static int[] read(GameRules rules) {
        // Covers only the MAGIC slice, clamped; the HYBRID rules for the same entries are not
        // included.
        return RULES.subList(0, Group.MAGIC.size()).stream().mapToInt(key -> Math.clamp(rules.getInt(key), 0, MAX_WEIGHT)).toArray();
    }

    // A value of -1 leaves the corresponding rule unchanged.
    public static void apply(GameRules rules, int[] changes, MinecraftServer server) {
        // Accepts either the full layout or just the MAGIC prefix; any other length discards the
        // whole change silently.
        if (changes.length != RULES.size() && changes.length != Group.MAGIC.size()) return;
        // One value outside -1..MAX_WEIGHT rejects the entire array, so no partial update happens.
        for (int weight : changes) if (weight < -1 || weight > MAX_WEIGHT) return;
        // A HYBRID value up to MAX_WEIGHT passes the check and is then clamped to 1 by that rule's
        // callback.
        for (int index = 0; index < changes.length; index++) if (changes[index] >= 0) rules.getRule(RULES.get(index)).set(changes[index], server);
    }

    /**
     * Bit i mirrors LOCK_RULES entry i; bits past the last lock read as false.
     */
    public static BitSet locks(GameRules rules) {
        var locks = new BitSet();
        for (int index = 0; index < LOCK_RULES.size(); index++) locks.set(index, rules.getBoolean(LOCK_RULES.get(index)));
        return locks;
    }

    /**
     * Weights go through apply, so a rejected weights array is dropped while the locks are still
     * written; bits missing from locks read as false and clear those rules.
     */
    public static void save(GameRules rules, int[] weights, BitSet locks, MinecraftServer server) {
        apply(rules, weights, server);
        for (int index = 0; index < LOCK_RULES.size(); index++) rules.getRule(LOCK_RULES.get(index)).set(locks.get(index), server);
    }

    /**
     * Examples: 1 of 3 gives 33.33%, 1 of 2 gives 50.00 trimmed to 50%, 1 of 8 gives 12.5%, 1 of
     * 20000 gives <0.01%. The regex strips trailing zeros and a bare dot.
     */
    public static String percent(int weight, int total) {
        if (weight == 0 || total == 0) return "0%";
        double percent = 100.0 * weight / total;
        if (percent < 0.01) return "<0.01%";
        return String.format(Locale.ROOT, "%.2f", percent).replaceFirst("\\.?(0+)$", "") + "%";
    }

    public static boolean canEdit(ServerPlayer player) {
        // Operator level 2 or the owner of a singleplayer world may edit.
        return player.hasPermissions(2) || player.server.isSingleplayerOwner(player.getGameProfile());
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Registers /ixnetix magicchances for players who pass canEdit; console and other
        // non-player sources fail the requires check.
        event.getDispatcher().register(Commands.literal("ixnetix").then(Commands.literal("magicchances").requires(source -> source.getEntity() instanceof ServerPlayer player && canEdit(player)).executes(context -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            var rules = player.server.overworld().getGameRules();
            // Sends all raw weights and the current locks, with the last two arguments empty.
            PacketDistributor.sendToPlayer(player, new CloverMagicChancesPayload(settings(rules), locks(rules), new int[0], new BitSet()));
            return 1;
        })));
    }
}
