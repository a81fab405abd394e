/*
 * Defines the anti-magic skill tree as a fixed array of nodes addressed by index constants, and
 * records each unlocked node as an integer flag in the player's persistent data under a prefixed
 * key. On server players, every query first runs initialize. It grants the root, control and sword
 * nodes the player qualifies for. On its first run it also turns the stored spell and
 * transformation discovery masks into node flags. requirements checks level, sword training,
 * parent and extra prerequisites, and purchase spends skill points, sets the flag, unlocks the
 * linked spell or transformation, then saves and syncs. state, recovery and efficiency read the
 * same flags for the menu and for resource multipliers.
 */
package net.ixnetix.progression;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverMagicServerHandler;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverSpiritServerHandler;
import net.ixnetix.network.CloverTransformationServerHandler;
import net.ixnetix.worldgen.CloverWitchesForestRules;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CloverAntiMagicTree {
    public static final int TREE = 4;
    /**
     * Node indices: each constant is the position of its node in NODES, so parent, extra and every
     * lookup depend on the array order matching these numbers.
     */
    public static final int ROOT = 0;
    public static final int SLAYER = 1;

    public static final int THRUST = 2;
    public static final int HURRICANE = 3;
    public static final int DIVIDER = 4;
    public static final int DIVIDER_CONTROL = 5;

    public static final int DWELLER = 6;
    public static final int SLASH = 7;
    public static final int ABSORB = 8;
    public static final int STORAGE = 9;
    public static final int SHARING = 10;

    public static final int DESTROYER = 11;
    public static final int CAUSALITY = 12;
    public static final int AREA = 13;
    public static final int CLEANSE_EFFICIENCY = 14;

    public static final int SLASHER = 15;
    public static final int SELECTIVE = 16;
    public static final int SLASH_CONTROL = 17;
    public static final int EQUINOX = 18;

    public static final int CONTROL = 19;
    public static final int RECALL = 20;
    public static final int FLIGHT = 21;
    public static final int FLIGHT_CONTROL = 22;
    public static final int RECOVERY = 23;
    public static final int RECOVERY_II = 24;
    public static final int EFFICIENCY = 25;
    public static final int FORM_EFFICIENCY = 26;
    public static final int BLACK_FORM = 27;
    public static final int METEORITE = 28;
    public static final int BERSERK = 29;
    public static final int UNION = 30;
    public static final int TRUE_UNION = 31;
    public static final int INFINITE_SLASH = 32;

    /**
     * parent and extra are node indices that must both be unlocked before purchase, with -1
     * meaning none. cost is in skill points, and 0 marks nodes that purchase refuses and
     * initialize grants instead. level is the minimum player level. sword is the index used by
     * hasSword and swordItem, with -1 for none. training is the spell level required on that
     * sword.
     */
    public record Node(String name, String description, int parent, int extra, int cost, int level, int sword,
                       int training, int bond) {}

    private static Node n(String name, String text, int parent, int extra, int cost, int level, int sword,
                          int training, int bond) {
        return new Node(name, text, parent, extra, cost, level, sword, training, bond);
    }

    /**
     * Entry i is node i. For example, NODES[FLIGHT] is Demon-Slayer Flight, whose parent RECALL
     * and extra SLAYER must both be unlocked. A parent may sit later in the array, as
     * INFINITE_SLASH does for EQUINOX.
     */
    public static final Node[] NODES = {
            n("Anti-Magic", "Your foundation. Obtain swords to open their branches.", -1, -1, 0, 0, -1, 0, 0),
            n("Demon-Slayer", "Reflection is available from the start. Hold use to throw.", ROOT, -1, 0, 0, 0, 0, 0),
            n("Bull Thrust", "Unlock the forward sword thrust.", SLAYER, -1, 1, 5, 0, 1, 0),
            n("Black Hurricane", "Unlock the spinning anti-magic attack.", THRUST, -1, 1, 15, 0, 2, 0),
            n("Black Divider", "Extend Demon-Slayer with anti-magic.", SLAYER, BLACK_FORM, 1, 20, 0, 2, 0),
            n("Divider Control", "Black Divider lasts 25% longer.", DIVIDER, -1, 1, 30, 0, 3, 0),
            n("Demon-Dweller", "Basic sword combat and throwing. Earn its special abilities below.", ROOT, -1, 0, 0, 1, 0, 0),
            n("Black Slash", "Unlock ranged anti-magic slashes.", DWELLER, -1, 1, 10, 1, 1, 0),
            n("Magic Absorption", "Shift-use to absorb compatible magic, then release it once through Black Slash.", DWELLER, SLASH, 1, 15, 1, 2, 0),
            n("Magic Storage", "Each absorption supplies three Black Slash releases instead of one. Absorbing again replaces the stored magic.", ABSORB, -1, 1, 20, 1, 2, 0),
            n("Anti-Magic Sharing", "Tap to infuse one target. Hold Use for 1 second to share with squad and party members within 25 blocks for 5 minutes. Their spells turn black. Each ally can fully charge two attacks to erase weaker hostile spells on contact. Costs half your maximum Anti-Magic, minimum 1,000 per group cast. Shift-hold throws Demon-Dweller.", STORAGE, UNION, 1, 40, 1, 4, 50),
            n("Demon-Destroyer", "Effect removal is available immediately through normal use.", ROOT, -1, 0, 0, 2, 0, 0),
            n("Causality Break", "Shift-use to cancel nearby magical effects and constructs.", DESTROYER, -1, 1, 20, 2, 2, 0),
            n("Wider Cancellation", "Increase Causality Break radius by 25%.", CAUSALITY, -1, 1, 35, 2, 3, 0),
            n("Cleanse Efficiency", "Reduce Demon-Destroyer use cooldowns by 25%.", CAUSALITY, -1, 1, 30, 2, 3, 0),
            n("Demon-Slasher", "Hold use for up to 2 seconds, then release for Dante Slash. Short charges create smaller cuts. Shift-hold throws the sword. Block cutting defaults off.", ROOT, -1, 0, 0, 3, 0, 0),
            n("Selective Cutting", "Unlock the menu for choosing what your blade cuts.", SLASHER, -1, 1, 20, 3, 1, 0),
            n("Slash Control", "Dante Slash deals 15% more damage.", SLASHER, -1, 1, 35, 3, 3, 0),
            n("Infinite Slash Equinox", "Unlock the ultimate long-range cut.", INFINITE_SLASH, SELECTIVE, 2, 35, 3, 4, 0),

            n("Anti-Magic Control", "Develop sword control, recovery and Liebe's power.", ROOT, -1, 0, 0, -1, 0, 0),
            n("Sword Recall", "Call your thrown swords back instead of collecting them.", CONTROL, -1, 1, 5, -1, 0, 0),
            n("Demon-Slayer Flight", "Shift-use Demon-Slayer to mount and fly on it.", RECALL, SLAYER, 1, 15, 0, 2, 0),
            n("Flight Control", "Sword flight and boost speed increase by 15%.", FLIGHT, -1, 1, 30, 0, 3, 0),
            n("Recovery I", "Regenerate the anti-magic resource 10% faster.", CONTROL, -1, 1, 10, -1, 0, 0),
            n("Recovery II", "Increase the recovery bonus to 20%.", RECOVERY, -1, 1, 30, -1, 0, 0),
            n("Efficient Techniques", "Anti-magic techniques cost 10% less resource.", CONTROL, -1, 1, 15, -1, 0, 0),
            n("Efficient Forms", "Anti-magic transformation drain is reduced by 15%.", BLACK_FORM, EFFICIENCY, 1, 35, -1, 0, 20),

            n("Black Form", "Speak to the Witch Queen in the Witches Forest, then unlock Black Form here.", CONTROL, -1, 2, 15, 0, 2, 20),
            n("Black Meteorite", "Combine Bull Thrust with Black Form control.", BLACK_FORM, THRUST, 1, 25, 0, 2, 20),
            n("Berserk Mode", "Unlock Berserk as an optional branch of Black Form.", BLACK_FORM, -1, 1, 25, 0, 3, 30),
            n("Devil Union", "Master: 5 post-contract hostile victories and 1,000 Anti-Magic spent. Equal: 50 victories, 10,000 spent, level 25 and Black Form. Track progress in Liebe Bonds.", BLACK_FORM, -1, 2, 25, 0, 4, 50),
            n("True Devil Union", "Level 35 and Devil Union. Equal: 100 DU victories, 300 combat seconds and 25,000 Anti-Magic spent in DU. Master: 200, 600 and 50,000.", UNION, -1, 2, 35, 0, 5, 80),
            n("Infinite Slash", "Launch a fast vertical black cut over 120 blocks.", SLASH_CONTROL, -1, 1, 30, 3, 3, 0),
    };

    /**
     * Node flags are stored at PREFIX plus the node index, so FLIGHT uses PREFIX + "21". INIT
     * records that the one-time conversion in initialize has run.
     */
    private static final String PREFIX = "ixnetix_skill_tree_antimagic_";
    private static final String INIT = PREFIX + "initialized";

    /**
     * Looks up the anti-magic type index on each call. owns shifts 1L by it to test the player's
     * magic mask.
     */
    public static int magic() {
        return CloverMagicData.findMagicType("anti_magic");
    }

    public static boolean owns(Player player) {
        return player != null
                && (CloverMagicData.readMagicMask(player.getPersistentData()) & 1L << magic()) != 0L;
    }

    /**
     * Only server players can be active, so recovery and efficiency always return 1.0 for a
     * client-side player.
     */
    public static boolean active(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && owns(player)
                && CloverMagicServerHandler.getActiveMagicType(serverPlayer) == magic();
    }

    private static String key(int node) {
        return PREFIX + node;
    }

    /**
     * Maps anti-magic spell indices 4 to 10 to the node that unlocks each one, and returns -1 for
     * any other spell. spell() reverses this by scanning the same range.
     */
    public static int spellNode(int spell) {
        return switch (spell) {
            case 4 -> THRUST;
            case 5 -> METEORITE;
            case 6 -> HURRICANE;
            case 7 -> DIVIDER;
            case 8 -> SLASH;
            case 9 -> EQUINOX;
            case 10 -> INFINITE_SLASH;
            default -> -1;
        };
    }

    /**
     * Maps transformation indices 0 to 3 to their nodes. form() reverses this, and purchase uses
     * it to unlock the transformation.
     */
    public static int formNode(int form) {
        return switch (form) {
            case 0 -> BLACK_FORM;
            case 1 -> BERSERK;
            case 2 -> UNION;
            case 3 -> TRUE_UNION;
            default -> -1;
        };
    }

    /**
     * Reverse lookup by linear scan. Nodes that unlock no spell, such as SELECTIVE, give -1, so
     * purchase skips the spell unlock for them.
     */
    private static int spell(int node) {
        for (int i = 4; i < 11; i++) {
            if (spellNode(i) == node) {
                return i;
            }
        }
        return -1;
    }

    private static int form(int node) {
        for (int i = 0; i < 4; i++) {
            if (formNode(i) == node) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Any index other than 0 to 2, including negatives, yields Demon-Slasher. hasSword never
     * reaches this for negative indices.
     */
    public static Item swordItem(int sword) {
        return switch (sword) {
            case 0 -> IxnetixModItems.DEMON_SLAYER.get();
            case 1 -> IxnetixModItems.DEMON_DWELLER.get();
            case 2 -> IxnetixModItems.DEMON_DESTROYER.get();
            default -> IxnetixModItems.DEMON_SLASHER.get();
        };
    }

    /**
     * A sword counts as held when the index is negative (no sword needed), when its bit is set in
     * the anti-magic discovered spell mask, or when its item is in the inventory. For sword 2 the
     * mask test is against 1 << 2 = 4.
     */
    public static boolean hasSword(ServerPlayer player, int sword) {
        return sword < 0
                || (player.getPersistentData().getInt("ixnetix_discovered_spell_mask_" + magic())
                & 1 << sword) != 0
                || player.getInventory().contains(new ItemStack(swordItem(sword)));
    }

    /**
     * Called from unlocked, earned, purchase and state, so it runs on almost every query.
     * Everything after the INIT block only sets flags, so repeating it is harmless.
     */
    public static void initialize(ServerPlayer player) {
        if (player == null || !owns(player)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Runs once per player. It turns the discovery masks already stored in the data into node
        // flags before any purchase happens.
        if (!data.getBoolean(INIT)) {
            data.putBoolean(INIT, true);
            int old = data.getInt("ixnetix_discovered_spell_mask_" + magic());
            int forms = data.getInt("ixnetix_discovered_transformation_mask");
            if (old != 0) {
                // Only runs when the spell mask is non-zero. The low mask bits decide which
                // non-spell nodes carry over: bit 0 grants FLIGHT, bit 1 grants ABSORB, STORAGE
                // and SHARING, bit 2 grants CAUSALITY, bit 3 grants SELECTIVE, and RECALL is
                // always granted. For example, old = 3 grants RECALL, FLIGHT, ABSORB, STORAGE and
                // SHARING.
                for (int i : new int[] {RECALL, FLIGHT, ABSORB, STORAGE, SHARING, CAUSALITY, SELECTIVE}) {
                    boolean preserve = i == FLIGHT ? (old & 1) != 0
                            : i == ABSORB || i == STORAGE || i == SHARING ? (old & 2) != 0
                            : i == CAUSALITY ? (old & 4) != 0
                            : i == SELECTIVE ? (old & 8) != 0 : true;
                    if (preserve) {
                        data.putInt(key(i), 1);
                    }
                }
            }
            // Spell bits 4 to 9 each set the flag of their node; for example, bit 6 sets
            // HURRICANE.
            for (int s = 4; s < 10; s++) {
                if ((old & 1 << s) != 0) {
                    data.putInt(key(spellNode(s)), 1);
                }
            }
            // Transformation bits 0 to 3 set BLACK_FORM, BERSERK, UNION and TRUE_UNION in turn.
            for (int f = 0; f < 4; f++) {
                if ((forms & 1 << f) != 0) {
                    data.putInt(key(formNode(f)), 1);
                }
            }
        }
        // ROOT and CONTROL are free and granted again on every call.
        data.putInt(key(ROOT), 1);
        data.putInt(key(CONTROL), 1);
        // A sword node is granted as soon as hasSword passes and is never cleared here, so losing
        // the sword later keeps the node.
        for (int i : new int[] {SLAYER, DWELLER, DESTROYER, SLASHER}) {
            if (hasSword(player, NODES[i].sword())) {
                data.putInt(key(i), 1);
            }
        }
    }

    /**
     * Creative players see every valid node as unlocked, even without owning anti-magic.
     * Out-of-range nodes return false rather than throwing.
     */
    public static boolean unlocked(Player player, int node) {
        if (player == null || node < 0 || node >= NODES.length) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            initialize(serverPlayer);
        }
        return player.isCreative() || owns(player) && player.getPersistentData().getInt(key(node)) > 0;
    }

    /**
     * Same as unlocked but without the creative bypass, for checks that need the stored flag.
     */
    public static boolean earned(Player player, int node) {
        if (player == null || node < 0 || node >= NODES.length) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            initialize(serverPlayer);
        }
        return owns(player) && player.getPersistentData().getInt(key(node)) > 0;
    }

    /**
     * On failure it shows an action-bar hint naming the node. node must be a valid index, because
     * the name lookup follows a failed check.
     */
    public static boolean require(ServerPlayer player, int node) {
        if (unlocked(player, node)) {
            return true;
        }
        player.displayClientMessage(Component.literal("Unlock " + NODES[node].name() + " in the Anti-Magic tree."), true);
        return false;
    }

    /**
     * Returns false only when the player lacks anti-magic or stands outside the Witches Forest.
     * Otherwise it returns true, including when awakenBlackForm fails: the player is then told to
     * return to normal form and nothing is stored. The first successful awakening sets both the
     * awakening flag and the training flag that requirements checks for BLACK_FORM, then saves and
     * syncs. Later visits only repeat the message.
     */
    public static boolean meetWitchQueen(ServerPlayer player) {
        if (!owns(player) || !CloverWitchesForestRules.inside(player.serverLevel(), player.blockPosition())) {
            return false;
        }
        String key = PREFIX + "witch_queen_training";
        String awakening = PREFIX + "witch_queen_awakening";
        if (!player.getPersistentData().getBoolean(awakening)) {
            if (!CloverTransformationServerHandler.awakenBlackForm(player)) {
                player.displayClientMessage(Component.literal("Witch Queen: Return to your normal form first."), false);
                return true;
            }
            player.getPersistentData().putBoolean(awakening, true);
            player.getPersistentData().putBoolean(key, true);
            CloverPlayerPersistentData.save(player);
            CloverProgressionServerHandler.sync(player);
        }
        player.displayClientMessage(Component.literal("Witch Queen: You can draw out your Anti-Magic now. Master Black Form in your Anti-Magic tree."), false);
        return true;
    }

    /**
     * BLACK_FORM also needs the Witch Queen training flag. UNION and TRUE_UNION skip the level,
     * training and parent checks and need only Demon-Slayer plus readiness from
     * CloverLiebeProgression. Parents are tested with unlocked, so creative players pass them.
     * Example: FLIGHT needs level 15, Demon-Slayer spell level 2, RECALL and SLAYER.
     */
    public static boolean requirements(ServerPlayer player, int id) {
        if (id < 0 || id >= NODES.length || !owns(player)) {
            return false;
        }
        Node node = NODES[id];
        if (id == BLACK_FORM && !player.getPersistentData().getBoolean(PREFIX + "witch_queen_training")) {
            return false;
        }
        if (id == UNION || id == TRUE_UNION) {
            return hasSword(player, 0) && CloverLiebeProgression.ready(player, id == TRUE_UNION);
        }
        return hasSword(player, node.sword)
                && CloverProgressionData.level(player) >= node.level
                && (node.sword < 0
                || CloverSpellProgressionData.level(player, magic(), node.sword) >= node.training)
                && (node.parent < 0 || unlocked(player, node.parent))
                && (node.extra < 0 || unlocked(player, node.extra));
    }

    /**
     * Fails without spending when the node is free, already unlocked, not yet allowed, or
     * unaffordable. Because unlocked already holds for creative players, they always get false.
     * Example: buying BLACK_FORM (cost 2) with 3 points leaves 1.
     */
    public static boolean purchase(ServerPlayer player, int id) {
        initialize(player);
        if (id < 0 || id >= NODES.length || NODES[id].cost == 0 || unlocked(player, id)
                || !requirements(player, id)) {
            return false;
        }
        int points = player.getPersistentData().getInt("ixnetix_skill_points");
        int cost = NODES[id].cost;
        if (points < cost) {
            return false;
        }
        player.getPersistentData().putInt("ixnetix_skill_points", points - cost);
        player.getPersistentData().putInt(key(id), 1);
        // The linked spell or transformation is unlocked only after the flag is stored, so the new
        // node can be used right away. Union nodes also refresh spirit state before the save and
        // sync.
        int s = spell(id);
        int f = form(id);
        if (s >= 0) {
            CloverSpellDiscoveryData.unlockSpell(player, magic(), s);
        }
        if (f >= 0) {
            CloverTransformationDiscoveryData.unlockTransformation(player, f);
        }
        if (id == UNION || id == TRUE_UNION) {
            CloverSpiritServerHandler.sync(player);
        }
        CloverPlayerPersistentData.save(player);
        CloverMagicServerHandler.syncState(player);
        player.displayClientMessage(Component.literal("Anti-Magic unlocked: " + NODES[id].name()), false);
        return true;
    }

    /**
     * Gives the menu one value per node: 1 for unlocked, 0 when the requirements pass, -1
     * otherwise. Skill points are not checked here, so 0 does not mean the node is affordable.
     */
    public static int[] state(ServerPlayer player) {
        initialize(player);
        int[] state = new int[NODES.length];
        for (int i = 0; i < state.length; i++) {
            state[i] = unlocked(player, i) ? 1 : requirements(player, i) ? 0 : -1;
        }
        return state;
    }

    /**
     * Fixed text for the Black Form and union nodes. Other nodes list the player level and, when a
     * sword is needed, the sword training level.
     */
    public static String requirementText(int id) {
        if (id == BLACK_FORM) {
            return "Level 15 | Demon-Slayer level 2 | 2 skill points | Speak to the Witch Queen in the Witches Forest";
        }
        if (id == UNION) {
            return "Contract with Liebe | Master: 5 victories | Equal: 50, level 25, Black Form | See Liebe Bonds";
        }
        if (id == TRUE_UNION) {
            return "Level 35 | DU combat training | See Liebe Bonds";
        }
        Node node = NODES[id];
        return "Level " + node.level
                + (node.sword >= 0 ? " | Sword level " + node.training : "")
                + (id == UNION || id == TRUE_UNION ? " | Contract with Liebe" : "");
    }

    /**
     * Applies only while anti-magic is the active magic. RECOVERY_II replaces the RECOVERY bonus
     * rather than adding to it, so the result is 1.20, not 1.30.
     */
    public static double recovery(Player player) {
        return active(player) ? unlocked(player, RECOVERY_II) ? 1.20
                : unlocked(player, RECOVERY) ? 1.10 : 1.0 : 1.0;
    }

    /**
     * Cost multiplier: 0.90 makes techniques cost 10% less while anti-magic is active.
     */
    public static double efficiency(Player player) {
        return active(player) && unlocked(player, EFFICIENCY) ? 0.90 : 1.0;
    }
}
