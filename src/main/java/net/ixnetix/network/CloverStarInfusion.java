/*
 * Keeps a timed, per-player reserve that lets Wind and Star spells be empowered, plus helpers that
 * classify damage and projectiles as magic. activate checks unlock, magic type, spell access,
 * conflicting Star spells, cooldown and mana, then stores a State in the shared STATES map;
 * consume drains it, and end removes it, starts the cooldown and releases linked spells. active
 * and reserve read that state, but report a full, undrainable reserve whenever effect holds (the
 * Demon Dweller cases or the ANTI_MAGIC effect). The server tick loop ends states that lapse and
 * shows the countdown; server stop clears everything.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverStarInfusion {
    /**
     * Reserve in points at activation; the messages print the same limit as the literal 240, so
     * the two must change together.
     */
    public static final float MAX_RESERVE = 240F;
    /**
     * Persistent-data flag written by grant and read by unlocked; it survives across sessions with
     * the player's data.
     */
    private static final String UNLOCK = "ixnetix_star_infusion_unlocked";
    /**
     * Persistent-data game time at which Infusion may be activated again; end writes it as current
     * time plus 1200 ticks.
     */
    private static final String COOLDOWN = "ixnetix_star_infusion_ready";
    /**
     * Active infusions by player UUID; each State also keeps the exact ServerPlayer object, so a
     * new object for the same UUID is not treated as the owner.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * One activation: owner and level are captured at start so active can detect a changed player
     * object or dimension.
     */
    private static final class State {
        final ServerPlayer owner;
        final ServerLevel level;
        final long expires;
        float reserve = MAX_RESERVE;
        /**
         * Expiry is absolute game time 1200 ticks ahead; starting at game time 5000 gives expires
         * 6200, i.e. 60 seconds at 20 ticks per second.
         */
        State(ServerPlayer player) { owner = player; level = player.serverLevel(); expires = level.getGameTime() + 1200L; }
    }

    public static boolean unlocked(ServerPlayer player) { return player.getPersistentData().getBoolean(UNLOCK); }
    public static void grant(ServerPlayer player) { player.getPersistentData().putBoolean(UNLOCK, true); }
    /**
     * Either hand counts; the raw Item cast lets the registry holder's value be compared with is.
     */
    public static boolean holdsDweller(final LivingEntity player) { return player.getMainHandItem().is((Item) IxnetixModItems.DEMON_DWELLER.get()) || player.getOffhandItem().is((Item) IxnetixModItems.DEMON_DWELLER.get()); }
    /**
     * Requires being alive and holding the Dweller, then accepts three magic ids or an active
     * spirit dive.
     */
    public static boolean dwellerInfusion(final ServerPlayer player) {
        if (!player.isAlive() || !holdsDweller(player)) return false;
        String id = CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player));
        return id.equals("wind_yuno") || id.equals("spirit_wind") || id.equals("star") || CloverSpiritDiveAccess.active(player);
    }
    /**
     * Parsed as dwellerInfusion OR (alive AND has ANTI_MAGIC AND not shared); while true, no
     * stored State is needed or drained.
     */
    private static boolean effect(ServerPlayer player) { return dwellerInfusion(player) || player.isAlive() && player.hasEffect(IxnetixModMobEffects.ANTI_MAGIC) && !CloverSharedCast.shared(player); }
    /**
     * Without effect, all of these must hold: a stored State, same player object, same level
     * object, alive, reserve above zero and game time before expires; any failure makes tick end
     * the State.
     */
    public static boolean active(ServerPlayer player) { if (effect(player)) return true; State state = STATES.get(player.getUUID()); return state != null && state.owner == player && state.level == player.level() && player.isAlive() && state.reserve > 0F && state.level.getGameTime() < state.expires; }
    /**
     * When active is true without effect, a State exists, so state.reserve is read only when
     * present.
     */
    public static float reserve(ServerPlayer player) { if (effect(player)) return MAX_RESERVE; State state = STATES.get(player.getUUID()); return active(player) ? state.reserve : 0F; }

    /**
     * Checks run in a fixed order; mana is spent last, so every earlier rejection costs nothing.
     */
    public static boolean activate(ServerPlayer player) {
        int active = CloverMagicServerHandler.getActiveMagicType(player);
        boolean wind = "wind_yuno".equals(CloverMagicData.magicId(active));
        // An active infusion, including one granted by effect, is only reported (effect shows 240)
        // and activation fails.
        if (active(player)) { message(player, "Anti Magic reserve: " + (int) reserve(player) + " / 240"); return false; }
        // A leftover, inactive State is ended first; end also writes the cooldown, so the recharge
        // check below then applies to it.
        if (STATES.containsKey(player.getUUID())) end(player);
        if (!unlocked(player)) { message(player, "Anti Magic Infusion has not been unlocked"); return false; }
        // Only wind_yuno and star magic qualify; the spell slot passed to canUseSpell is 0 for
        // wind and 1 for star.
        if (!player.isAlive() || player.isSpectator() || (!wind && !"star".equals(CloverMagicData.magicId(active))) || !CloverSpellDiscoveryData.canUseSpell(player, active, wind ? 0 : 1, true)) return false;
        if (CloverScutumServerHandler.active(player) || CloverHastaServerHandler.active(player) || CloverFlagellumServerHandler.active(player)) { message(player, "Release your Star spell first"); return false; }
        if (player.serverLevel().getGameTime() < player.getPersistentData().getLong(COOLDOWN)) { message(player, "Anti Magic Infusion is recharging"); return false; }
        // The mana price is derived from a base of 150 by the progression data, not charged as 150
        // directly.
        int reserved = CloverProgressionData.spellManaCost(player, 150);
        if (!CloverMagicServerHandler.trySpendMana(player, reserved, "Anti Magic Infusion")) return false;
        STATES.put(player.getUUID(), new State(player));
        message(player, "Anti Magic Infusion - 240 reserve / 60 seconds. Wind and Star spells are empowered.");
        return true;
    }

    /**
     * Returns false for inactive players and for NaN, infinite, zero or negative amounts; under
     * effect it succeeds without draining anything.
     */
    public static boolean consume(ServerPlayer player, float amount) {
        if (!active(player) || !Float.isFinite(amount) || amount <= 0F) return false; if (effect(player)) return true;
        // Each call drains at least 1 and never below 0: reserve 240 with amount 30 leaves 210,
        // and reserve 0.5 with amount 0.2 leaves 0, which makes active false.
        State state = STATES.get(player.getUUID()); state.reserve = Math.max(0F, state.reserve - Math.max(1F, amount)); return true;
    }

    public static boolean magic(DamageSource source) {
        // Besides the listed damage types, damage counts as magic when its direct entity is a
        // projectile that passes magic(Projectile).
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.DRAGON_BREATH) || source.is(DamageTypes.WITHER) || source.getDirectEntity() instanceof Projectile projectile && magic(projectile);
    }

    public static boolean magic(Projectile projectile) {
        // Fireball-style projectiles, thrown potions and every entity type in the "ixnetix"
        // namespace count as magic.
        return projectile instanceof AbstractHurtingProjectile || projectile instanceof ThrownPotion || "ixnetix".equals(BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType()).getNamespace());
    }

    /**
     * Without a stored State this does nothing, so no cooldown starts; otherwise the cooldown
     * starts 1200 ticks from now, atrum-mode Scutum and Flagellum are stopped, and stars are
     * trimmed to 4.
     */
    public static void end(ServerPlayer player) {
        State state = STATES.remove(player.getUUID()); if (state == null) return;
        player.getPersistentData().putLong(COOLDOWN, player.serverLevel().getGameTime() + 1200L);
        if (CloverScutumServerHandler.atrum(player)) CloverScutumServerHandler.stop(player, true);
        if (CloverFlagellumServerHandler.atrum(player)) CloverFlagellumServerHandler.stop(player);
        CloverConjunctionServerHandler.trimStars(player, 4);
        message(player, "Anti Magic Infusion ended");
    }

    /**
     * The true flag shows the text in the action bar above the hotbar instead of in chat.
     */
    private static void message(ServerPlayer player, String text) { player.displayClientMessage(Component.literal(text), true); }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Pre event) {
        // Iterates a copy because end removes entries from STATES during the loop.
        for (State state : List.copyOf(STATES.values())) {
            ServerPlayer player = state.owner;
            // Ends the State when it is no longer active or when the player list holds a different
            // object (or none) for that UUID.
            if (!active(player) || event.getServer().getPlayerList().getPlayer(player.getUUID()) != player) { end(player); continue; }
            // Every 20 game ticks shows reserve and whole seconds left: expires 6200 at time 5600
            // shows 30s; nothing is shown while effect supplies the reserve.
            if (!effect(player) && state.level.getGameTime() % 20L == 0L) message(player, "Anti Magic: " + (int) state.reserve + " / 240 | " + ((state.expires - state.level.getGameTime()) / 20L) + "s");
        }
    }

    /**
     * Dropping all states on stop keeps ServerPlayer and ServerLevel references from outliving the
     * server.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.clear(); }
}
