/*
 * Keeps, per player and per effect, a snapshot of the effect the player had from elsewhere plus
 * one timed snapshot per named skill source, and puts the merge of all still-running ones on the
 * player. Callers add or renew a source with refresh and drop it with release; each call
 * recomputes the merged effect and swaps it in. Event handlers keep the outside snapshot in step
 * with effects other code adds or removes, while a shared flag hides this class's own changes from
 * them. State is dropped on logout, player clone and server stop.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "ixnetix")
/**
 * Merges every timed Clover skill source into one real player effect.
 */
public final class CloverSkillEffects {
    /**
     * Saved effect NBT with the game time it was taken, so the remaining duration can be worked
     * out later without ticking the copy.
     */
    private record Timed(CompoundTag tag, long at) {}

    private static final class Entry {
        /**
         * The effect the player had apart from the skill sources, or null; set when the entry is
         * created and kept current by the event handlers.
         */
        Timed external;
        final Map<String, Timed> sources = new HashMap<>();
    }

    private static final Map<UUID, Map<Holder<MobEffect>, Entry>> ACTIVE = new HashMap<>();
    /**
     * True while apply changes effects, so added and removed ignore those changes; saved and
     * restored rather than cleared so nested calls keep it set.
     */
    private static boolean internal;

    private CloverSkillEffects() {}

    private static Timed snapshot(MobEffectInstance effect, long now) {
        return effect == null ? null : new Timed((CompoundTag) effect.save(), now);
    }

    private static MobEffectInstance remaining(Timed timed, long now) {
        if (timed == null) return null;
        // Copied so the stored snapshot keeps its original duration and can be aged again from its
        // own time; elapsed ticks are clamped to fit an int.
        CompoundTag saved = timed.tag.copy();
        age(saved, Math.clamp(now - timed.at, 0, Integer.MAX_VALUE));
        return MobEffectInstance.load(saved);
    }

    private static void age(CompoundTag tag, int elapsed) {
        // The hidden effect ages first and by the full elapsed time, since it counts down
        // alongside the visible one. Example: visible 20 ticks over hidden 200, 30 ticks elapsed:
        // hidden becomes 170, visible hits 0, and the tag is replaced by the hidden one with 170.
        if (tag.contains("hidden_effect")) {
            age(tag.getCompound("hidden_effect"), elapsed);
        }
        int duration = tag.getInt("duration");
        // A negative duration marks an infinite effect and is left unchanged.
        if (duration < 0) return;
        tag.putInt("duration", Math.max(0, duration - elapsed));
        /* Once the visible effect runs out, the hidden effect underneath takes its place. */
        if (tag.getInt("duration") == 0 && tag.contains("hidden_effect")) {
            CompoundTag hidden = tag.getCompound("hidden_effect").copy();
            for (String key : new HashSet<>(tag.getAllKeys())) tag.remove(key);
            tag.merge(hidden);
        }
    }

    private static MobEffectInstance alive(Timed timed, long now) {
        MobEffectInstance effect = remaining(timed, now);
        // Expired effects count as absent; infinite ones stay.
        return effect == null || !effect.isInfiniteDuration() && effect.getDuration() <= 0 ? null : effect;
    }

    public static void refresh(ServerPlayer player, String source, MobEffectInstance effect) {
        long now = player.serverLevel().getGameTime();
        Entry entry = ACTIVE.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
                .computeIfAbsent(effect.getEffect(), ignored -> {
                    Entry fresh = new Entry();
                    fresh.external = snapshot(player.getEffect(effect.getEffect()), now);
                    return fresh;
                });
        // A repeated source name replaces its earlier snapshot, restarting its timer.
        entry.sources.put(source, snapshot(effect, now));
        apply(player, effect.getEffect(), entry, false);
    }

    public static void release(ServerPlayer player, String source, Holder<MobEffect> effect) {
        Map<Holder<MobEffect>, Entry> profile = ACTIVE.get(player.getUUID());
        if (profile == null) return;
        Entry entry = profile.get(effect);
        // An unknown source has nothing to undo.
        if (entry == null || entry.sources.remove(source) == null) return;

        // Forced, because the remaining merge can be weaker than what is on the player, such as
        // amplifier 0 left after an amplifier 2 source is released.
        apply(player, effect, entry, true);
        if (entry.sources.isEmpty()) profile.remove(effect);
        if (profile.isEmpty()) ACTIVE.remove(player.getUUID());
    }

    public static void release(ServerPlayer player, String source) {
        Map<Holder<MobEffect>, Entry> profile = ACTIVE.get(player.getUUID());
        // The key set is copied because each release can remove entries from profile.
        if (profile != null) for (Holder<MobEffect> effect : List.copyOf(profile.keySet())) {
            release(player, source, effect);
        }
    }

    private static void apply(ServerPlayer player, Holder<MobEffect> effect, Entry entry, boolean forceReplace) {
        long now = player.serverLevel().getGameTime();
        // Starts from the live outside effect and folds each live source into it with
        // MobEffectInstance.update.
        MobEffectInstance strongest = alive(entry.external, now);
        for (Timed timed : entry.sources.values()) {
            MobEffectInstance source = alive(timed, now);
            if (source == null) continue;
            if (strongest == null) strongest = source;
            else strongest.update(source);
        }
        MobEffectInstance current = player.getEffect(effect);
        // addEffect merges into an existing effect rather than lowering it, so the current one is
        // removed first when forced or when its amplifier exceeds the merged one.
        boolean replaceCurrent = forceReplace
                || current != null && strongest != null && current.getAmplifier() > strongest.getAmplifier();

        boolean previous = internal;
        internal = true;
        try {
            // When forced and nothing is left alive, the effect is simply removed.
            if (replaceCurrent) player.removeEffect(effect);
            if (strongest != null) player.addEffect(strongest);
        } finally {
            internal = previous;
        }
    }

    @SubscribeEvent
    public static void added(MobEffectEvent.Added event) {
        // Ignores changes made by apply and non-server players; only effects already tracked here
        // are followed.
        if (internal || !(event.getEntity() instanceof ServerPlayer player)) return;
        Map<Holder<MobEffect>, Entry> profile = ACTIVE.get(player.getUUID());
        if (profile == null) return;
        MobEffectInstance incoming = event.getEffectInstance();
        Entry entry = profile.get(incoming.getEffect());
        if (entry == null) return;

        long now = player.serverLevel().getGameTime();
        MobEffectInstance external = alive(entry.external, now);
        // An outside effect added while tracked is merged into the outside snapshot and restamped
        // with the current time, so it survives when sources are released.
        if (external == null) external = new MobEffectInstance(incoming);
        else external.update(incoming);
        entry.external = snapshot(external, now);
    }

    @SubscribeEvent
    public static void removed(MobEffectEvent.Remove event) {
        if (internal || !(event.getEntity() instanceof ServerPlayer player)) return;
        Map<Holder<MobEffect>, Entry> profile = ACTIVE.get(player.getUUID());
        if (profile == null) return;
        Entry entry = profile.get(event.getEffect());
        // Outside removal forgets the outside effect; the skill sources stay and are reapplied on
        // the next refresh or release.
        if (entry != null) entry.external = null;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Map<Holder<MobEffect>, Entry> profile = ACTIVE.get(player.getUUID());
        if (profile == null) return;
        for (Holder<MobEffect> effect : List.copyOf(profile.keySet())) {
            Entry entry = profile.get(effect);
            /* Drop all skill sources so only the external effect, if still running, stays on the player. */
            entry.sources.clear();
            apply(player, effect, entry, true);
        }
        ACTIVE.remove(player.getUUID());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void clone(PlayerEvent.Clone event) {
        // Runs first so the new player object starts with no tracked state; the old player's
        // snapshots are discarded, not carried over.
        ACTIVE.remove(event.getOriginal().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state would otherwise outlive a server in the same process, so both fields are
        // reset.
        ACTIVE.clear();
        internal = false;
    }
}
