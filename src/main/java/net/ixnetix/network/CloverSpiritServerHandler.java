/*
 * Runs server-side spirit bonding for players. Each player tick may roll for a Leviathan pact
 * offer or a natural bond with a spirit that matches the active magic, and bond stages are tracked
 * in player persistent data. Each Undine owner gets one live entity. Bond status payloads are
 * rebuilt from the spirit ledger and sent to the owner, and they are only resent when a fresh
 * snapshot differs from the last one sent. Two static UUID-keyed maps hold that last payload and
 * the Undine entity. Both are cleared per player on logout and fully cleared on server stop. A new
 * bond runs claimBond, then refreshMilestones, then updateUndine, then sync, in that order.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.ixnetix.entity.UndineEntity;
import net.ixnetix.init.CloverSpiritGameRules;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverBondPower;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpiritData;
import net.ixnetix.progression.CloverTransformationDiscoveryData;
import net.ixnetix.ritual.CloverTwinContracts;
import net.ixnetix.ritual.LiebeContract;
import net.ixnetix.transformation.CloverNachtFormData;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpiritServerHandler {
    /**
     * Holds the payload last sent to each player. The tick compares a fresh snapshot with it, so
     * an unchanged bond status is not resent; removing an entry forces the next comparison to
     * send.
     */
    private static final Map<UUID, CloverBondStatusPayload> LAST_SYNC = new HashMap<>();
    /**
     * Holds at most one manifested Undine per owner UUID. Entries leave only through
     * dismissUndine, which also discards the entity, or through a full clear on server stop.
     */
    private static final Map<UUID, UndineEntity> UNDINE_MANIFESTATIONS = new HashMap<>();
    /**
     * Persistent-data key whose long value is the overworld game time at which a pending Leviathan
     * offer expires. An absent key reads as 0 through getLong, which never passes the expiry
     * check.
     */
    private static final String LEVIATHAN_OFFER = "ixnetix_leviathan_offer_until";

    /**
     * Handles an Undine appearance request. The entity is refreshed and the status resent only
     * when the ledger call returns true; a false result changes nothing in the world or on the
     * client.
     */
    public static void setUndineAppearance(
            ServerPlayer player, CloverUndineAppearancePayload.Action action) {
        CloverSpiritData ledger = CloverSpiritData.get(player.server);
        UUID id = player.getUUID();
        // FAMILIAR and REAL set the form flag, and SHOW and HIDE set the visibility flag.
        boolean setUndineForm =
                switch (action) {
                    case FAMILIAR -> ledger.setUndineForm(id, false);
                    case REAL -> ledger.setUndineForm(id, true);
                    case SHOW -> ledger.setUndineVisibility(id, true);
                    case HIDE -> ledger.setUndineVisibility(id, false);
                };
        boolean updated = setUndineForm;
        if (!updated) {
            return;
        }
        updateUndine(player);
        sync(player);
    }

    /**
     * Undine can appear only for a living, connected, non-spectator owner who is bonded to Undine,
     * has her set visible, and has active magic that counts as an Undine attribute.
     */
    public static boolean canManifestUndine(ServerPlayer player) {
        if (!player.isAlive() || player.hasDisconnected() || player.isSpectator()) {
            return false;
        }
        CloverSpiritData ledger = CloverSpiritData.get(player.server);
        return ledger.spirit(player.getUUID()) == CloverSpiritData.Spirit.UNDINE
                && ledger.undineVisible(player.getUUID())
                && activeAttribute(player, CloverSpiritData.Spirit.UNDINE);
    }

    /**
     * The map entry is removed before the entity is discarded, so no stale reference stays behind.
     * An owner with no entry is a no-op.
     */
    private static void dismissUndine(UUID owner) {
        UndineEntity current = UNDINE_MANIFESTATIONS.remove(owner);
        if (current != null) {
            current.discard();
        }
    }

    /**
     * Brings the Undine entity in line with the current state. It runs every 5 ticks and right
     * after bond and appearance changes.
     */
    private static void updateUndine(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!canManifestUndine(player)) {
            dismissUndine(id);
            return;
        }
        UndineEntity current = UNDINE_MANIFESTATIONS.get(id);
        // An existing entity is reused only while it is not removed and is in the owner's current
        // level. After a dimension change the code falls through and manifests a new one. Familiar
        // form is the inverse of the ledger's real-form flag.
        if (current != null && !current.isRemoved() && current.level() == player.level()) {
            boolean familiar = !CloverSpiritData.get(player.server).realUndineForm(id);
            if (current.isFamiliarForm() != familiar) {
                current.setFamiliarForm(familiar);
            }
            return;
        }
        // Any stale entity, such as one left in another level, is discarded before a replacement
        // is manifested.
        dismissUndine(id);
        UndineEntity manifestation = UndineEntity.manifest(player, player.serverLevel());
        // manifest may return null. Nothing is stored in that case, and the next 5-tick update
        // tries again.
        if (manifestation != null) {
            UNDINE_MANIFESTATIONS.put(id, manifestation);
        }
    }

    /**
     * Looks up the magic type by id and tests it against the player's unlocked-magic bitmask.
     */
    private static boolean ownsMagic(ServerPlayer player, String id) {
        return CloverMagicData.isUnlocked(
                CloverMagicServerHandler.getUnlockedMagicMask(player), CloverMagicData.findMagicType(id));
    }

    /**
     * Builds the final payload. It copies the given entries and adds a Liebe entry for Anti-Magic
     * owners who have beaten or bound Liebe. Shadow owners get four devil entries, and
     * twin-contract entries come last. Every entry then passes through CloverBondPower.enhance.
     */
    private static CloverBondStatusPayload withDevil(
            ServerPlayer player, List<CloverBondStatusPayload.Entry> spirits) {
        ArrayList<CloverBondStatusPayload.Entry> entries = new ArrayList<>(spirits);
        if (ownsMagic(player, "anti_magic")
                && (LiebeContract.victorious(player) || LiebeContract.bound(player))) {
            ArrayList<String> forms = new ArrayList<>();
            // Forms 0 through 3 are checked, and the names of unlocked ones are joined into the
            // bound-contract text.
            for (int form = 0; form <= 3; form++) {
                if (CloverTransformationDiscoveryData.isUnlocked(player, form)) {
                    forms.add(CloverTransformationData.transformationName(form));
                }
            }
            String contract = LiebeContract.kind(player);
            boolean won = LiebeContract.victorious(player);
            boolean bound = LiebeContract.bound(player);
            // When bound and victorious are both true, the bound texts win. The state token is the
            // contract kind when bound and otherwise "victorious".
            entries.add(new CloverBondStatusPayload.Entry(
                    "Devil",
                    "Liebe",
                    "Anti-Magic",
                    "The devil within your grimoire and the source of Anti-Magic.",
                    LiebeContract.status(player),
                    0,
                    0,
                    bound
                            ? "Your contract is sealed. Continue training to unlock Devil Union in the Anti-Magic tree."
                            : won
                                    ? "Choose an equal or master-servant contract in Bond controls. Your victory is saved."
                                    : "Offer an Anti-Magic sword at Faust House's altar and defeat Liebe to earn a contract.",
                    bound
                            ? "Summon or dismiss Liebe's familiar in Bond controls. Unlocked forms: "
                            + String.join(", ", forms)
                            : "Black Form and Berserk can be trained before a contract. Devil Union requires a contract.",
                    -4307609,
                    bound ? contract : won ? "victorious" : "unbound",
                    0,
                    0,
                    "",
                    LiebeContract.visibilityStatus(player)));
        }
        // The four arrays are parallel. Devil i is tested with bit 1 << i; for example i = 2
        // (Plumede, Felis) checks mask 4. Its description and ability are taken from
        // CloverNachtFormData at the same index, so those arrays need at least four entries.
        if (ownsMagic(player, "shadow")) {
            String[] names = {"Gimodelo", "Slotos", "Plumede", "Walgner"};
            String[] forms = {"Canis", "Equus", "Felis", "Gallus"};
            for (int i = 0; i < names.length; i++) {
                entries.add(new CloverBondStatusPayload.Entry(
                        "Devil",
                        names[i],
                        "Shadow",
                        CloverNachtFormData.DESCRIPTIONS[i],
                        CloverNachtDevilHandler.has(player, 1 << i)
                                ? forms[i] + " Union active"
                                : forms[i] + " Union available",
                        0,
                        0,
                        "Select " + forms[i] + " in Shadow's Devil Union menu. A Shadow grimoire and sufficient mana are required.",
                        forms[i] + ": " + CloverNachtFormData.ABILITIES[i]
                                + ". Multiple devil forms can be combined.",
                        -6719030));
            }
        }
        CloverTwinContracts.addEntries(player, entries);
        // The arm-bargain status and the twin-union cooldown travel alongside the enhanced
        // entries.
        return new CloverBondStatusPayload(
                entries.stream().map(entry -> CloverBondPower.enhance(player, entry)).toList(),
                LiebeContract.armBargainStatus(player),
                CloverTwinUnion.cooldownRemaining(player));
    }

    /**
     * When a player entity is recreated, a true devil-bond flag is copied from the old entity's
     * persistent data to the new one. A false or absent flag is not written.
     */
    @SubscribeEvent
    public static void cloneBond(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().getBoolean("ixnetix_devil_bond_unlocked")) {
            event.getEntity().getPersistentData().putBoolean("ixnetix_devil_bond_unlocked", true);
        }
    }

    /**
     * Builds the bond status without sending it. An unbonded player gets only the devil and twin
     * entries. The tick resends whenever this result differs from the cached one.
     */
    public static CloverBondStatusPayload snapshot(ServerPlayer player) {
        CloverSpiritData ledger = CloverSpiritData.get(player.server);
        CloverSpiritData.Spirit spirit = ledger.spirit(player.getUUID());
        if (spirit == null) {
            return withDevil(player, List.of());
        }
        // Both switches cover every Spirit constant with no default, so a new constant must be
        // added to each or compilation fails.
        String affinity =
                switch (spirit) {
                    case SALAMANDER -> "Fire";
                    case UNDINE, LEVIATHAN -> "Water";
                    case SYLPH -> "Wind";
                    case GNOME -> "Earth";
                };
        String description =
                switch (spirit) {
                    case SALAMANDER ->
                        "The fire spirit has chosen you as its host. Spirit (Fire) magic is available immediately; its spells do not require Spirit Dive.";
                    case UNDINE ->
                        "Show Undine to have her follow you while you use compatible Water Magic.";
                    case LEVIATHAN ->
                        "The Sea God has bonded with you. Unite through Valkyrie Dress: Dragon Form.";
                    case SYLPH -> "The wind spirit has chosen you as its host. Deepen your bond to unite your powers through Spirit Dive.";
                    case GNOME -> "The earth spirit has chosen you as its host.";
                };
        int percent = ledger.bondPercent(player.getUUID());
        // tiers counts whole tens of bond percent. For example, 37% gives 3 tiers, shown as +15%
        // damage and +30% regeneration.
        int tiers = percent / 10;
        boolean dragonReady =
                spirit == CloverSpiritData.Spirit.LEVIATHAN
                        && CloverTransformationDiscoveryData.hasDiscoveredValkyrieDress(player);
        // Leviathan ignores the percent: it shows "Dragon Form" once Valkyrie Dress is discovered
        // and "Bonded" before that. Other spirits use thresholds at 25, 50 and 100, so 60% shows
        // "Full Spirit Dive".
        String stage = spirit == CloverSpiritData.Spirit.LEVIATHAN
                ? dragonReady ? "Dragon Form" : "Bonded"
                : percent >= 100
                        ? "Saint Stage"
                        : percent >= 50
                                ? "Full Spirit Dive" : percent >= 25 ? "Spirit Dive" : "Bonded";
        // The hint suffix appears while the active magic does not count as this spirit's
        // attribute.
        String status = activeAttribute(player, spirit)
                ? stage
                : stage + " - select matching magic for damage and regeneration";
        return withDevil(
                player,
                List.of(new CloverBondStatusPayload.Entry(
                        spirit == CloverSpiritData.Spirit.LEVIATHAN ? "Sea God" : "Spirit",
                        spirit.displayName,
                        affinity,
                        description,
                        status,
                        percent,
                        100,
                        spirit == CloverSpiritData.Spirit.LEVIATHAN
                                ? dragonReady
                                        ? "Valkyrie Dress: Dragon Form is available."
                                        : "Discover Valkyrie Dress to unlock Dragon Form."
                                : "Build your bond through matching-attribute combat. Spirit Dive at 25%, Full Spirit Dive at 50%, Saint Stage at 100%.",
                        "+"
                                + tiers * 5
                                + "% "
                                + affinity
                                + " damage and +"
                                + tiers * 10
                                + "% regeneration with matching magic. +"
                                + CloverBondPower.manaBonusForPercent(percent)
                                + " maximum mana with any attribute.",
                        spirit.color,
                        stage,
                        0,
                        0,
                        "",
                        spirit == CloverSpiritData.Spirit.UNDINE
                                ? (ledger.undineVisible(player.getUUID()) ? "visible" : "hidden")
                                        + (ledger.realUndineForm(player.getUUID()) ? "_real" : "_familiar") : "")));
    }

    /**
     * The compatible check runs first. For Sylph with spirit_wind, compatible passes regardless of
     * Spirit Dive, but here the Sylph clause also needs active Spirit Dive access, unless Sylph's
     * own compatible check accepts that id.
     */
    public static boolean activeAttribute(ServerPlayer player, CloverSpiritData.Spirit spirit) {
        if (spirit == null || !compatible(player, spirit)) {
            return false;
        }
        String magic = CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player));
        return spirit.compatible(magic)
                || (spirit == CloverSpiritData.Spirit.SYLPH
                        && magic.equals("spirit_wind")
                        && CloverSpiritDiveAccess.active(player))
                || (spirit == CloverSpiritData.Spirit.SALAMANDER
                        && magic.equals("spirit_fire"));
    }

    public static double saintDamageMultiplier(Player player) {
        return 1.0;
    }

    /**
     * Runs every 20 ticks for players who are neither creative nor spectators, and only delegates
     * to refreshMilestones.
     */
    public static void trySaint(ServerPlayer player) {
        refreshMilestones(player);
    }

    /**
     * Unbonded and Leviathan players are left alone. Salamander owners have spirit_fire magic, its
     * spell 0 and the Salamander claw restored on every call. Sylph owners at 25% or more without
     * Spirit Dive access gain the Spirit Dive magic and its spell 1.
     */
    public static void refreshMilestones(ServerPlayer p) {
        CloverSpiritData ledger = CloverSpiritData.get(p.server);
        if (ledger.spirit(p.getUUID()) == null) {
            return;
        }
        if (ledger.spirit(p.getUUID()) == CloverSpiritData.Spirit.LEVIATHAN) {
            return;
        }
        if (ledger.spirit(p.getUUID()) == CloverSpiritData.Spirit.SALAMANDER) {
            int magic = CloverMagicData.findMagicType("spirit_fire");
            if (!CloverMagicData.isUnlocked(
                    CloverMagicServerHandler.getUnlockedMagicMask(p), magic)) {
                CloverMagicServerHandler.unlockMagic(p, magic);
            }
            if (!CloverSpellDiscoveryData.isDiscovered(p, magic, 0)) {
                CloverSpellDiscoveryData.unlockSpell(p, magic, 0);
            }
            CloverSpellDiscoveryData.recoverSalamanderClaw(p);
        }
        int percent = ledger.bondPercent(p.getUUID());
        if (ledger.spirit(p.getUUID()) == CloverSpiritData.Spirit.SYLPH
                && percent >= 25
                && !CloverSpiritDiveAccess.owns(p)) {
            CloverMagicServerHandler.unlockMagic(p, CloverSpiritDiveAccess.magic());
            CloverSpellDiscoveryData.unlockSpell(p, CloverSpiritDiveAccess.magic(), 1);
        }
        // The stage runs from 0 to 3; for example, 50% gives stage 2. It is stored so that the
        // resync and popup fire only when the stage changes. A change down to stage 0 still
        // resyncs but shows no popup.
        int stage = percent >= 100
                ? 3
                : percent >= 50 ? 2 : percent >= 25 ? 1 : 0;
        CompoundTag data = p.getPersistentData();
        if (data.getInt("ixnetix_spirit_bond_stage") != stage) {
            data.putInt("ixnetix_spirit_bond_stage", stage);
            CloverMagicServerHandler.syncState(p);
            CloverMagicServerHandler.syncMana(p);
            if (stage > 0) {
                CloverProgressionPopupServerHandler.show(
                        p,
                        "Spirit Bond",
                        stage == 3
                                ? "Saint Stage"
                                : stage == 2 ? "Full Spirit Dive" : "Spirit Dive",
                        ledger.spirit(p.getUUID()).color);
            }
        }
    }

    /**
     * The payload is cached before sending, so the next tick comparison sees exactly what the
     * client received.
     */
    public static void sync(ServerPlayer player) {
        CloverBondStatusPayload payload = snapshot(player);
        LAST_SYNC.put(player.getUUID(), payload);
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * The game rule is clamped to the range 1 to 100. For example, 0 becomes 1 and 250 becomes
     * 100.
     */
    public static int minimumLevel(ServerPlayer player) {
        return Math.clamp(
                player.server.getGameRules().getInt(CloverSpiritGameRules.SPIRIT_MIN_LEVEL), 1, 100);
    }

    public static boolean unique(ServerPlayer player) {
        return player.server.getGameRules().getBoolean(CloverSpiritGameRules.UNIQUE_SPIRITS);
    }

    /**
     * Judges only the currently active magic id. A null spirit is never compatible.
     */
    public static boolean compatible(ServerPlayer player, CloverSpiritData.Spirit spirit) {
        String active = CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player));
        return spirit != null
                && (spirit.compatible(active)
                        || spirit == CloverSpiritData.Spirit.SYLPH
                                && active.equals("spirit_wind")
                        || spirit == CloverSpiritData.Spirit.SALAMANDER
                                && active.equals("spirit_fire"));
    }

    /**
     * Returns an empty list for players who are already bonded or below the minimum level.
     * Leviathan is left out because it comes only through the deep-ocean pact. Each other spirit
     * is listed when it matches the active magic and the ledger reports it available under the
     * uniqueness rule.
     */
    public static List<CloverSpiritData.Spirit> candidates(ServerPlayer player) {
        CloverSpiritData ledger = CloverSpiritData.get(player.server);
        List<CloverSpiritData.Spirit> candidates = new ArrayList<>();
        if (ledger.spirit(player.getUUID()) != null
                || CloverProgressionData.level(player) < minimumLevel(player)) {
            return candidates;
        }
        for (CloverSpiritData.Spirit spirit : CloverSpiritData.Spirit.values()) {
            if (spirit != CloverSpiritData.Spirit.LEVIATHAN
                    && compatible(player, spirit)
                    && ledger.available(spirit, unique(player))) {
                candidates.add(spirit);
            }
        }
        return candidates;
    }

    /**
     * A natural roll can happen on every tick. Undine is reconciled every 5 ticks. Milestones are
     * checked and the status compared every 20 ticks; a mismatch triggers sync, which builds the
     * snapshot again.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            tickPlayer(player, player.getRandom()::nextInt);
            if (player.tickCount % 5 == 0) {
                updateUndine(player);
            }
            if (player.tickCount % 20 == 0) {
                if (!player.isCreative() && !player.isSpectator()) {
                    trySaint(player);
                }
                if (!snapshot(player).equals(LAST_SYNC.get(player.getUUID()))) {
                    sync(player);
                }
            }
        }
    }

    /**
     * The luck percent is clamped to 0–400, which gives a multiplier from 1 to 5. For example, 150
     * gives 2.5. NaN and infinite values give 1.
     */
    public static double luckMultiplier(double luck) {
        return Double.isFinite(luck) ? 1.0 + Math.clamp(luck, 0.0, 400.0) / 100.0 : 1.0;
    }

    /**
     * The chance is capped at 1. For example, a base of 0.3 times a multiplier of 5 returns 1.0.
     */
    public static double acquisitionChance(ServerPlayer player, double base) {
        return Math.min(1.0, base * luckMultiplier(CloverStatServerHandler.totalLuckPercent(player)));
    }

    /**
     * Divides 1000 by the luck multiplier and rounds up. For example, luck 70 gives 1000 / 1.7 =
     * 588.2, which becomes 589, and luck 400 gives 200.
     */
    public static int naturalChanceDenominator(ServerPlayer player) {
        return (int) Math.ceil(1000.0 / luckMultiplier(CloverStatServerHandler.totalLuckPercent(player)));
    }

    /**
     * Checked both when rolling and when the offer is accepted, so bonding elsewhere or losing the
     * magic during the offer window cancels the pact.
     */
    private static boolean readyForLeviathan(ServerPlayer p) {
        return ownsMagic(p, "water_noelle")
                && CloverProgressionData.level(p) >= minimumLevel(p)
                && CloverSpiritData.get(p.server).spirit(p.getUUID()) == null
                && CloverSpiritData.get(p.server)
                        .available(CloverSpiritData.Spirit.LEVIATHAN, unique(p));
    }

    /**
     * The roll happens only in deep-ocean biomes. Phase 0 gives 8 tickets and phase 4 gives 4. At
     * zero luck the draw range is 4 × 1000 = 4000, so phase 0 succeeds 8 times in 4000 draws, or 1
     * in 500.
     */
    private static boolean rollLeviathan(ServerPlayer p, IntUnaryOperator random) {
        if (p.serverLevel().getBiome(p.blockPosition()).is(BiomeTags.IS_DEEP_OCEAN)
                && readyForLeviathan(p)) {
            int phase = p.serverLevel().getMoonPhase();
            // More tickets the further the moon phase is from 4.
            int tickets = 4 + Math.abs(4 - phase);
            return random.applyAsInt(4 * naturalChanceDenominator(p)) < tickets;
        }
        return false;
    }

    /**
     * The offer key is removed before anything else, so any answer, accept or decline, uses up the
     * offer. Acceptance calls claimBond directly and skips the active-magic compatibility check
     * that bond applies.
     */
    public static boolean respondToPact(ServerPlayer p, boolean accept) {
        CompoundTag data = p.getPersistentData();
        long until = data.getLong(LEVIATHAN_OFFER);
        data.remove(LEVIATHAN_OFFER);
        if (!accept) {
            return false;
        }
        if (until > p.server.overworld().getGameTime() && readyForLeviathan(p)) {
            return claimBond(p, CloverSpiritData.Spirit.LEVIATHAN);
        }
        p.sendSystemMessage(Component.literal("No Leviathan pact is available."));
        return false;
    }

    /**
     * random must behave like nextInt(bound), returning 0 to bound − 1. No roll happens unless
     * ledger.advance returns true. A Leviathan offer returns early, so no natural bond is rolled
     * on that tick.
     */
    public static void tickPlayer(ServerPlayer player, IntUnaryOperator random) {
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) {
            return;
        }
        CloverSpiritData ledger = CloverSpiritData.get(player.server);
        if (!ledger.advance(player.getUUID())) {
            return;
        }
        if (rollLeviathan(player, random)) {
            // The offer lasts 6000 game ticks past the current overworld time. The client payload
            // carries that expiry time.
            player.getPersistentData().putLong(
                    LEVIATHAN_OFFER, player.server.overworld().getGameTime() + 6000L);
            player.playNotifySound(
                    SoundEvents.ENDER_DRAGON_GROWL, SoundSource.AMBIENT, 0.8F, 0.65F);
            PacketDistributor.sendToPlayer(
                    player,
                    new CloverLeviathanOfferPayload(
                            player.getPersistentData().getLong(LEVIATHAN_OFFER)));
            return;
        }
        List<CloverSpiritData.Spirit> candidates = candidates(player);
        // With no candidates, the short-circuit skips the draw entirely. Otherwise the bond
        // succeeds only when the draw is 0, which is 1 in 1000 at zero luck.
        if (candidates.isEmpty()
                || random.applyAsInt(naturalChanceDenominator(player)) != 0) {
            return;
        }
        // A single candidate is taken without a draw. Otherwise one candidate is picked uniformly.
        CloverSpiritData.Spirit spirit = candidates.size() == 1
                ? candidates.getFirst()
                : candidates.get(random.applyAsInt(candidates.size()));
        bond(player, spirit);
    }

    public static boolean bond(ServerPlayer player, CloverSpiritData.Spirit spirit) {
        return compatible(player, spirit) && claimBond(player, spirit);
    }

    /**
     * Nothing changes if the ledger refuses the claim. Leviathan gains water_leviathan magic and
     * every one of its spells. The stage key is removed so refreshMilestones treats any nonzero
     * stage as new. Undine is manifested at once instead of waiting up to 5 ticks.
     */
    private static boolean claimBond(ServerPlayer player, CloverSpiritData.Spirit spirit) {
        if (!CloverSpiritData.get(player.server).claim(player.getUUID(), spirit, unique(player))) {
            return false;
        }
        if (spirit == CloverSpiritData.Spirit.LEVIATHAN) {
            int m = CloverMagicData.findMagicType("water_leviathan");
            CloverMagicServerHandler.unlockMagic(player, m);
            for (int i = 0; i < CloverMagicData.spellCount(m); i++) {
                CloverSpellDiscoveryData.unlockSpell(player, m, i);
            }
        }
        player.getPersistentData().remove("ixnetix_spirit_bond_stage");
        refreshMilestones(player);
        if (spirit == CloverSpiritData.Spirit.UNDINE) {
            updateUndine(player);
        }
        CloverMagicServerHandler.syncState(player);
        CloverMagicServerHandler.syncMana(player);
        CloverProgressionPopupServerHandler.show(
                player,
                spirit == CloverSpiritData.Spirit.LEVIATHAN
                        ? "Chosen by the Sea God"
                        : "Chosen by a Spirit",
                spirit.displayName + " has chosen you",
                spirit.color);
        player.sendSystemMessage(Component.literal(spirit.displayName
                + " has recognized your strength and bonded with you. Open the Bonds tab in your grimoire to view your bond."));
        sync(player);
        // Spawns 60 enchant particles centred one block above the player's feet.
        player.serverLevel()
                .sendParticles(
                        ParticleTypes.ENCHANT,
                        player.getX(),
                        player.getY() + 1.0,
                        player.getZ(),
                        60,
                        0.6,
                        0.8,
                        0.6,
                        0.1);
        // A null player argument plays the level-up sound to everyone nearby, including the bonded
        // player.
        player.serverLevel()
                .playSound(
                        null,
                        player.blockPosition(),
                        SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS,
                        1.0F,
                        0.7F);
        return true;
    }

    /**
     * The transformation value is stored offset by one, so 0 means none and becomes form −1. Form
     * 14 and any Spirit Dive form are ended before the ledger bond is released. After that the
     * client state, attributes and saved data are refreshed.
     */
    public static void release(ServerPlayer p) {
        int form = p.getPersistentData().getInt("ixnetix_active_transformation") - 1;
        if (form == 14
                || CloverTransformationData.isSpiritDive(form)) {
            CloverTransformationServerHandler.endTransformation(p, form, " ended", false);
        }
        CloverSpiritData.get(p.server).release(p.getUUID());
        p.getPersistentData().remove("ixnetix_spirit_bond_stage");
        dismissUndine(p.getUUID());
        sync(p);
        CloverMagicServerHandler.syncMana(p);
        CloverMagicServerHandler.syncState(p);
        CloverStatServerHandler.refreshAttributes(p);
        CloverPlayerPersistentData.save(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restoreDive(player);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restoreDive(player);
            sync(player);
        }
    }

    /**
     * Only the status is resent here. The Undine entity left in the old level is replaced by the
     * next 5-tick update.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    /**
     * Dropping the cached payload makes the next login always send a fresh status. The owner's
     * Undine is discarded.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        LAST_SYNC.remove(id);
        dismissUndine(id);
    }

    /**
     * Both static maps are cleared so no entries carry over to a later server start in the same
     * process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        LAST_SYNC.clear();
        UNDINE_MANIFESTATIONS.clear();
    }

    /**
     * Runs on login and respawn, re-applying bond-stage grants through refreshMilestones.
     */
    public static void restoreDive(ServerPlayer player) {
        refreshMilestones(player);
    }
}
