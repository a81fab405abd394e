/*
 * Keeps, per player, the set of entities a thread-magic user's Rouge should protect, and serves it
 * to and edits it from a client screen. State lives only in the player's persistent NBT: a bounded
 * list of selected targets plus self, squad and party toggles. Client actions arrive in action,
 * which checks authorized, changes the NBT and then calls open to resend a fresh payload built by
 * choices. Other code asks protects whether a living entity is covered. clone copies all four keys
 * onto the new player entity so choices survive respawn and dimension changes.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.RougeEntity;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.social.CloverSocialServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFateTargets {
    /**
     * NBT list of compounds, each holding an "id" UUID and a cached display "name".
     */
    public static final String TARGETS = "ixnetix_rouge_targets";
    /**
     * When this key is absent, self-protection counts as on (see self).
     */
    public static final String SELF = "ixnetix_rouge_protect_self";
    private static final String SQUAD = "ixnetix_rouge_squad";
    private static final String PARTY = "ixnetix_rouge_party";
    /**
     * Caps both how many stored entries selected reads and how many action lets the player add.
     */
    public static final int LIMIT = 16;
    /**
     * Radius in blocks; selectable compares squared distance, so 32 becomes 1024.
     */
    public static final int SELECT_RANGE = 32;

    public record Target(UUID id, String name, boolean selected, boolean nearby, int distance) {
        /**
         * Truncating to 96 characters keeps every name within the 96-character limit the payload
         * codec writes and reads; a null name throws here.
         */
        public Target { name = name.substring(0, Math.min(96, name.length())); }
    }

    public static boolean authorized(ServerPlayer p) {
        // Allowed only while alive, not spectating, with the "thread" magic type active and spell
        // 2 of that type usable.
        int m = CloverMagicData.findMagicType("thread");
        return p.isAlive() && !p.isSpectator() && CloverMagicServerHandler.getActiveMagicType(p) == m && CloverSpellDiscoveryData.canUseSpell(p, m, 2, false);
    }

    public static Map<UUID, String> selected(ServerPlayer p) {
        var result = new LinkedHashMap<UUID, String>();
        // Type 10 is the NBT compound tag id; a missing key yields an empty list, so a fresh
        // player has no selections.
        var tags = p.getPersistentData().getList(TARGETS, 10);
        // Reads at most LIMIT entries and skips any without a UUID. A duplicate UUID keeps its
        // first position but takes the later name.
        for (int i = 0; i < Math.min(LIMIT, tags.size()); i++) {
            var t = tags.getCompound(i);
            if (t.hasUUID("id")) result.put(t.getUUID("id"), t.getString("name"));
        }
        return result;
    }

    public static boolean self(ServerPlayer p) {
        return !p.getPersistentData().contains(SELF) || p.getPersistentData().getBoolean(SELF);
    }

    /**
     * Rebuilds the selection from NBT on every call. Players can also be covered through the party
     * or squad toggles before the explicit list is checked.
     */
    public static boolean protects(ServerPlayer p, LivingEntity t) {
        if (t == p) return self(p);
        if (t instanceof ServerPlayer member) {
            if (p.getPersistentData().getBoolean(PARTY) && CloverSocialServer.sameParty(p, member)) return true;
            if (p.getPersistentData().getBoolean(SQUAD) && CloverSquadData.get(p.server).sameSquad(p, member)) return true;
        }
        return selected(p).containsKey(t.getUUID());
    }

    private static boolean selectable(ServerPlayer p, Entity t) {
        // A null entity fails the instanceof test, so unloaded ids are simply not selectable.
        // Rouge entities, armor stands, other levels and anything beyond SELECT_RANGE are
        // excluded.
        return t instanceof LivingEntity && t != p && t.isAlive() && !t.isRemoved() && !t.isSpectator() && !(t instanceof RougeEntity)
                && !(t instanceof ArmorStand) && t.level() == p.level() && p.distanceToSqr(t) <= SELECT_RANGE * SELECT_RANGE;
    }

    /**
     * Saved selections come first and always appear, even when unloaded or out of range. They are
     * then marked not nearby with distance -1 and show the stored name. Nearby candidates fill the
     * rest up to 80 rows, which is the count the payload decoder accepts. With 3 selections and
     * 100 nearby entities, only 77 nearby rows are added.
     */
    public static List<Target> choices(ServerPlayer p) {
        var selected = selected(p);
        var result = new LinkedHashMap<UUID, Target>();
        selected.forEach((id, name) -> {
            var entity = p.serverLevel().getEntity(id);
            boolean near = selectable(p, entity);
            result.put(id, new Target(id, entity == null ? name : entity.getName().getString(), true, near, near ? Math.round(p.distanceTo(entity)) : -1));
        });
        // The inflated box is a cube, and selectable trims it to the sphere of SELECT_RANGE.
        var nearby = p.serverLevel().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(SELECT_RANGE), candidate -> selectable(p, candidate));
        // Order is players, then custom-named mobs, then the rest, each group nearest first.
        nearby.sort(Comparator.comparingInt((LivingEntity candidate) -> candidate instanceof ServerPlayer ? 0 : candidate.hasCustomName() ? 1 : 2)
                .thenComparingDouble(p::distanceToSqr));
        // putIfAbsent keeps an already-selected entity from being listed twice as unselected.
        for (var t : nearby) if (result.size() < 80) result.putIfAbsent(t.getUUID(), new Target(t.getUUID(), t.getName().getString(), false, true, Math.round(p.distanceTo(t))));
        return List.copyOf(result.values());
    }

    public static void open(ServerPlayer p) {
        if (authorized(p)) PacketDistributor.sendToPlayer(p, new CloverFateTargetsPayload(self(p), p.getPersistentData().getBoolean(SQUAD), p.getPersistentData().getBoolean(PARTY), choices(p)));
    }

    /**
     * Codes: 0 toggles target, 1 flips self, 2 clears the list, 3 only refreshes, 4 flips squad, 5
     * flips party. Any other code returns without sending anything.
     */
    public static void action(ServerPlayer p, int action, UUID target) {
        if (!authorized(p)) return;
        if (action == 1) p.getPersistentData().putBoolean(SELF, !self(p));
        else if (action == 4 || action == 5) {
            var key = action == 4 ? SQUAD : PARTY;
            p.getPersistentData().putBoolean(key, !p.getPersistentData().getBoolean(key));
        } else if (action == 2) p.getPersistentData().remove(TARGETS);
        else if (action == 0) {
            var list = selected(p);
            // A non-null removal means the target was selected, so this call deselects it.
            // Otherwise the call tries to add it.
            if (list.remove(target) == null) {
                var entity = p.serverLevel().getEntity(target);
                if (!selectable(p, entity)) return;
                // At the limit nothing is saved, but the screen is still refreshed so it matches
                // the server.
                if (list.size() >= LIMIT) {
                    p.displayClientMessage(Component.literal("Rouge can protect up to " + LIMIT + " selected targets"), true);
                    open(p);
                    return;
                }
                var name = entity.getName().getString();
                list.put(target, name.substring(0, Math.min(96, name.length())));
            }
            // The whole list is rewritten from the map. This also drops stored entries past LIMIT
            // or without an id.
            var tags = new ListTag();
            list.forEach((id, value) -> {
                var tag = new CompoundTag();
                tag.putUUID("id", id);
                tag.putString("name", value);
                tags.add(tag);
            });
            p.getPersistentData().put(TARGETS, tags);
        } else if (action != 3) return;
        open(p);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // Copies on both death and non-death clones. copy() keeps the new entity from sharing the
        // old entity's tag objects.
        for (var key : List.of(TARGETS, SELF, SQUAD, PARTY)) {
            var tag = e.getOriginal().getPersistentData().get(key);
            if (tag != null) e.getEntity().getPersistentData().put(key, tag.copy());
        }
    }

    private CloverFateTargets() {}
}
