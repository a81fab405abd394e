/*
 * Lets a server player take over another living body, a mob or another player, for a limited time
 * and cast with that body's magic. begin() backs up the owner's magic keys, inventory and start
 * time under one persistent compound, swaps inventories with the body, leaves a TalosPuppetEntity
 * anchor where the owner stood, parks the hidden body 32 blocks under the owner and records a
 * State in the in-memory ACTIVE map. The server tick keeps the body parked and ends the possession
 * on expiry or on any broken link; end() hands items and remaining mana back, restores the body
 * and returns the owner to the anchor. Persistent markers on both sides let the login and
 * entity-join handlers repair state after a restart.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.CloverPossessedBossKit;
import net.ixnetix.entity.CloverYamiEntity;
import net.ixnetix.entity.FanaEntity;
import net.ixnetix.entity.GadjahEntity;
import net.ixnetix.entity.JackTheRipperEntity;
import net.ixnetix.entity.LuckElfReincarnationEntity;
import net.ixnetix.entity.LuckSpadeRaidEntity;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MarsEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.entity.RhyaEntity;
import net.ixnetix.entity.SecreSwallowtailEntity;
import net.ixnetix.entity.TalosPuppetEntity;
import net.ixnetix.entity.WitchQueenEntity;
import net.ixnetix.entity.YamiDarkTriadEntity;
import net.ixnetix.entity.YamiFinalArcEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.entity.YunoRoyalKnightEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverPhoenixWings;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The static handlers below are registered on the event bus for the ixnetix mod, and possession
 * state lives in one static map shared by all players.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverPuppetAvatar {
    /**
     * Persistent-data key of the owner's backup compound; while it is present the owner's own
     * state still has to be restored, even if the ACTIVE entry is gone.
     */
    private static final String BACKUP = "ixnetix_puppet_avatar_backup";
    /**
     * One possession: the magic type and page mask lent to the owner, the mana cap, a bit mask of
     * granted mana skill nodes, the game time at which it expires, and the body's invisibility,
     * invulnerability and no-AI flags from before it was hidden.
     */
    private record State(ServerPlayer player, LivingEntity body, TalosPuppetEntity anchor, int magic, int spells, int maximum, int manaSkills, long until, boolean invisible, boolean invulnerable, boolean noAi) {}
    /**
     * Keyed by the owner's UUID and kept only in memory, so it is empty after a restart; the
     * recover and login handlers restore consistency from persistent data instead.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    /**
     * Compares by identity, so only the exact anchor instance created in begin() matches.
     */
    public static boolean hasAnchor(TalosPuppetEntity anchor) { return ACTIVE.values().stream().anyMatch(state -> state.anchor == anchor); }
    public static boolean active(Player player) { return ACTIVE.containsKey(player.getUUID()); }

    /**
     * During a possession the player's live mask key holds only the body's magic, so the owner's
     * real mask is read from the backup when one exists and from live data otherwise.
     */
    static long originalMagicMask(Player player) {
        CompoundTag data = player.getPersistentData();
        return CloverMagicData.readMagicMask(data.contains(BACKUP) ? data.getCompound(BACKUP) : data);
    }

    /**
     * Returns -1 when the player is not possessing anything.
     */
    public static int maximum(Player player) { State state = ACTIVE.get(player.getUUID()); return state == null ? -1 : state.maximum; }

    /**
     * Returns -1 when not possessing, the lent page mask when magic equals the lent type, and 0
     * for any other type, so other magics have no usable pages during a possession.
     */
    public static int mask(ServerPlayer player, int magic) {
        State state = ACTIVE.get(player.getUUID());
        if (state == null) return -1;
        return state.magic == magic ? state.spells : 0;
    }

    /**
     * node is a bit index: node 5 tests the bit with value 32.
     */
    public static boolean grantsManaSkill(Player player, int node) {
        State state = ACTIVE.get(player.getUUID());
        return state != null && (state.manaSkills & (1 << node)) != 0;
    }

    /**
     * Builds a bit mask over mana skill nodes 1, 5 and 6. A player body contributes the nodes that
     * player has unlocked; other bodies get nodes by entity type, plus node 5 when a lent page
     * needs an active mana zone. Example: a MereoleonaEntity gets bits 2 and 32, giving 34.
     */
    private static int manaSkills(LivingEntity body, int attribute, int pages) {
        int skin = 1, zone = 5, method = 6;
        if (body instanceof ServerPlayer target) {
            int mask = 0;
            for (int node : new int[] { skin, zone, method }) {
                if (CloverProgressionData.manaSkillUnlocked(target, node)) mask |= 1 << node;
            }
            return mask;
        }
        int mask = 0;
        if (body instanceof PatryEntity || body instanceof MereoleonaEntity || body instanceof YunoRoyalKnightEntity
            || body instanceof CloverYamiEntity || body instanceof LuckElfReincarnationEntity) mask |= 1 << skin;
        if (body instanceof MereoleonaEntity || body instanceof YunoRoyalKnightEntity
            || body instanceof YamiDarkTriadEntity || body instanceof YamiFinalArcEntity) mask |= 1 << zone;
        if (body instanceof LuckSpadeRaidEntity || body instanceof GadjahEntity) mask |= 1 << method;
        // A negative attribute means no magic, so the page scan is skipped; the scan stops at the
        // first page needing the zone because the bit is then already set.
        if (attribute >= 0) for (int page = 0; page < CloverMagicData.spellCount(attribute); page++)
            if ((pages & 1 << page) != 0 && CloverMagicData.requiresActiveManaZone(attribute, page)) {
                mask |= 1 << zone;
                break;
            }
        return mask;
    }

    /**
     * True only for Fana or Rhya bodies whose lent magic has the id spirit_fire.
     */
    public static boolean borrowsSalamander(ServerPlayer player) {
        State state = ACTIVE.get(player.getUUID());
        return state != null && (state.body instanceof FanaEntity || state.body instanceof RhyaEntity) && "spirit_fire".equals(CloverMagicData.magicId(state.magic));
    }

    /**
     * The first call that finds the owner's wings inactive marks them borrowed in the backup
     * compound; from then on this returns false for the rest of the possession, and end()
     * dismisses the wings.
     */
    public static boolean keepPersonalPhoenixWings(ServerPlayer player) {
        if (!active(player)) return false;
        CompoundTag saved = player.getPersistentData().getCompound(BACKUP);
        if (!CloverPhoenixWings.active(player)) saved.putBoolean("borrowedWings", true);
        return !saved.getBoolean("borrowedWings");
    }

    /**
     * Persistent keys that begin() overwrites for the possession; these are copied into the backup
     * and restored afterwards, including every per-magic selected and discovered-spell key.
     */
    private static boolean temporary(String key) {
        return key.equals("ixnetix_mana") || key.equals("ixnetix_unlocked_magic_mask") || key.equals("ixnetix_active_magic_type")
            || key.startsWith("ixnetix_selected_") || key.startsWith("ixnetix_discovered_spell_mask_");
    }

    /**
     * Fana's type depends on awakening and Rhya reports the attribute she imitates. Other bodies
     * use the per-entity table; a mob with no entry falls back to sealing for Secre and otherwise
     * to the copy-magic lookup, where copy magic itself counts as none. A result below zero makes
     * begin() refuse the body.
     */
    public static int magic(LivingEntity body) {
        if (body instanceof FanaEntity fana) return CloverMagicData.findMagicType(fana.awakened() ? "fire_fana" : "spirit_fire");
        if (body instanceof RhyaEntity rhya) return rhya.imitatedAttribute();
        int legacy = originalMagic(body);
        if (legacy < 0 && body instanceof Mob mob) {
            if (body instanceof SecreSwallowtailEntity) return CloverMagicData.findMagicType("sealing");
            int magic = CloverCopyMagic.npcType(mob);
            return magic < 0 || "copy".equals(CloverMagicData.magicId(magic)) ? -1 : magic;
        }
        return legacy;
    }

    /**
     * Maps known boss entities to magic ids and bandits to the attribute stored in their
     * persistent data; for a player the string is ignored and their current active magic type is
     * returned.
     */
    static int originalMagic(LivingEntity body) {
        String id = body instanceof PatryEntity ? "light" : body instanceof WitchQueenEntity ? "blood_witch_queen"
            : body instanceof LuckVoltiaEntity ? "lightning" : body instanceof JackTheRipperEntity ? "slash" : body instanceof MarsEntity ? "mineral"
            : body instanceof MereoleonaEntity ? "fire_mereoleona" : body instanceof MagnaSwingEntity ? "fire_magna" : body instanceof YunoGrinberryallEntity ? "wind_yuno"
            : body instanceof AstaEntity ? "anti_magic" : body instanceof CloverYamiEntity ? "dark" : body instanceof BanditEntity ? body.getPersistentData().getString("ixnetix_bandit_attribute") : "";
        if (body instanceof ServerPlayer player) return CloverMagicServerHandler.getActiveMagicType(player);
        return CloverMagicData.findMagicType(id);
    }

    /**
     * Keeps only lowercase letters and unifies a spelling variant so kit names match spell names:
     * "Calidius Brachium!" becomes "calidusbrachium".
     */
    private static String normalized(String name) { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").replace("calidius", "calidus"); }

    /**
     * Fana lends pages 0 and 2 when awakened (mask 5), otherwise pages 0 and 1 (mask 3); Secre
     * lends pages 1 to 3 (0b1110); mobs without a table entry use their copy-magic spells; all
     * other bodies go through spellKit.
     */
    public static int spells(LivingEntity body, int magic) {
        int mask = body instanceof FanaEntity fana ? (fana.awakened() ? 5 : 3) : body instanceof RhyaEntity rhya ? rhya.imitatedPages(magic)
            : body instanceof SecreSwallowtailEntity ? 0b1110 : body instanceof Mob mob && originalMagic(body) < 0 ? CloverCopyMagic.npcSpells(mob, magic) : spellKit(body, magic);
        // Only non-player bodies lose the basic Magic Bullet page; a possessed player keeps what
        // they have discovered.
        return body instanceof ServerPlayer ? mask : withoutBasicBullet(mask, magic);
    }

    /**
     * Clears the bit of each page named Magic Bullet in this magic's spell list and leaves other
     * bits unchanged.
     */
    static int withoutBasicBullet(int mask, int magic) {
        for (int i = 0; i < CloverMagicData.spellCount(magic); i++) if ("Magic Bullet".equals(CloverMagicData.spellName(magic, i))) mask &= ~(1 << i);
        return mask;
    }

    /**
     * Chooses the page mask for a body with a known magic. Witch Queen gets every page, so 6
     * spells give (1 << 6) - 1 = 63; a player gets their visible discovered mask; Luck gets a
     * fixed list of named pages plus extras when advanced or in the Spade Raid form.
     */
    static int spellKit(LivingEntity body, int magic) {
        if (body instanceof PatryEntity) return PatryEntity.spellMask();
        if (body instanceof WitchQueenEntity) return (1 << CloverMagicData.spellCount(magic)) - 1;
        if (body instanceof ServerPlayer player) return CloverSpellDiscoveryData.visibleMasks(player)[magic];
        if (body instanceof LuckVoltiaEntity luck) {
            int m = 0;
            for (int i = 0; i < CloverMagicData.spellCount(magic); i++) {
                String n = CloverMagicData.spellName(magic, i);
                if (n.equals("Magic Bullet") || n.equals("Thunder God's Gloves") || n.equals("Thunder God's Boots") || n.equals("Thunderclap Crumbling Orb")
                    || (luck.advanced() && (n.equals("Thunder Arrow") || n.equals("Thunder Fiend"))) || (luck instanceof LuckSpadeRaidEntity && n.equals("Keraunos"))) m |= 1 << i;
            }
            return m;
        }
        // Generic case: page 0 is always set, then a page is added when its normalized name equals
        // a kit entry or ends with one longer than five letters, so a kit entry "Brachium" (8
        // letters) matches "Calidus Brachium" while a short entry such as "Orb" only matches
        // exactly.
        CloverPossessedBossKit kit = new CloverPossessedBossKit(body);
        int mask = 1;
        for (int i = 0; i < CloverMagicData.spellCount(magic); i++) {
            String name = normalized(CloverMagicData.spellName(magic, i));
            for (int j = 0; j < kit.count(); j++) {
                String owned = normalized(kit.name(j));
                if (name.equals(owned) || (name.endsWith(owned) && owned.length() > 5)) mask |= 1 << i;
            }
        }
        // Mereoleona unlocks further pages as her kit grows: five entries add Calidus Brachium
        // Purgatory, six add Hellfire Incarnate, and so on up to the Exercitus pages at nine.
        if (body instanceof MereoleonaEntity) {
            int many = kit.count();
            for (int i = 0; i < CloverMagicData.spellCount(magic); i++) {
                String n = CloverMagicData.spellName(magic, i);
                if (n.equals("Magic Bullet") || n.equals("Flame Knuckles") || n.equals("Calidus Brachium") || n.contains("Barrage")
                    || (n.equals("Calidus Brachium Purgatory") && many >= 5) || (n.equals("Hellfire Incarnate") && many >= 6)
                    || (n.contains("Flame Burial") && many >= 7) || (n.contains("Abyss") && many >= 8) || (n.contains("Exercitus") && many >= 9)) mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * output is clamped to 1..5 and lengthens the possession by 75 ticks per step above 1 on top
     * of 300, so output 3 gives 300 + 150 = 450 ticks and output 5 gives 600.
     */
    public static void begin(ServerPlayer player, LivingEntity body, float output) {
        // Refuses the player's own body, a player who is currently possessing someone, and, on the
        // next line, a body already hidden by another possession.
        if (body == player || body instanceof ServerPlayer other && active(other)) return;
        if (body.getPersistentData().hasUUID("ixnetix_puppet_hidden_owner")) return;
        int magic = magic(body);
        if (magic < 0) { player.displayClientMessage(Component.literal("This body has no compatible player magic"), true); return; }
        // Ends any earlier possession and restores any leftover backup first, so the backup taken
        // below holds the owner's real state rather than a previously borrowed one.
        end(player); player.closeContainer();
        CompoundTag data = player.getPersistentData(), backup = new CompoundTag();
        // Copies are stored so the later overwrites of these keys do not change the backup.
        for (String key : data.getAllKeys()) if (temporary(key)) backup.put(key, data.get(key).copy());
        backup.put("inventory", player.getInventory().save(new ListTag())); backup.putInt("selected", player.getInventory().selected);
        // started lets end() tell which projectiles were fired during the possession; ownerMaximum
        // feeds the owner's mana display in sync().
        backup.putLong("started", player.level().getGameTime()); backup.putInt("ownerMaximum", CloverProgressionData.maxMana(player));
        data.put(BACKUP, backup);
        // Mana and cap are read from the body before anything is moved or hidden.
        int mana = CloverPossessedCasting.mana(body), max = CloverPossessedCasting.maximum(body);
        TalosPuppetEntity anchor = IxnetixModEntities.TALOS_PUPPET.get().create(player.serverLevel()); anchor.copyAppearance(player);
        // The owner's items are already in the backup, so clearing here loses nothing.
        player.getInventory().clearContent();
        // A player victim's whole inventory moves to the owner and is emptied on the victim, so
        // the items exist in one place only.
        if (body instanceof ServerPlayer victim) {
            victim.closeContainer();
            player.getInventory().load(victim.getInventory().save(new ListTag()));
            player.getInventory().selected = victim.getInventory().selected;
            victim.getInventory().clearContent(); victim.inventoryMenu.broadcastChanges();
        } else {
            // A mob's hotbar slot and inventory stored by an earlier possession are reloaded, then
            // its worn equipment is moved into the owner's slots and cleared on the mob.
            player.getInventory().selected = body.getPersistentData().getInt("ixnetix_puppet_selected");
            if (body.getPersistentData().contains("ixnetix_puppet_inventory"))
                player.getInventory().load(body.getPersistentData().getList("ixnetix_puppet_inventory", 10));
            for (EquipmentSlot slot : EquipmentSlot.values())
                if (slot.getType() != EquipmentSlot.Type.ANIMAL_ARMOR) {
                    player.setItemSlot(slot, body.getItemBySlot(slot).copy());
                    body.setItemSlot(slot, ItemStack.EMPTY);
                }
        }
        player.inventoryMenu.broadcastChanges();
        // The anchor stands in for the owner: no AI, no despawning, placed at the owner's position
        // and facing, with the owner's maximum and current health.
        anchor.setCasterBody(); anchor.setNoAi(true); anchor.setPersistenceRequired(); anchor.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        anchor.getAttribute(Attributes.MAX_HEALTH).setBaseValue(player.getMaxHealth()); anchor.setHealth(player.getHealth());
        int pages = spells(body, magic);
        // The mana cap is at least 100; the body's current flags are captured here before they are
        // changed below.
        State state = new State(player, body, anchor, magic, pages, Math.max(100, max), manaSkills(body, magic, pages), player.serverLevel().getGameTime() + 300L + Math.round((Math.clamp(output, 1F, 5F) - 1F) * 75F), body.isInvisible(), body.isInvulnerable(), body instanceof Mob old && old.isNoAi());
        // The state is registered before the anchor is added to the world.
        ACTIVE.put(player.getUUID(), state); player.serverLevel().addFreshEntity(anchor);
        CloverBloodScaffold.transfer(player, body);
        body.noPhysics = true; body.setInvisible(true); body.setInvulnerable(true);
        // These markers persist with the body, so recover() can undo the hiding after a restart
        // when ACTIVE is empty.
        body.getPersistentData().putUUID("ixnetix_puppet_hidden_owner", player.getUUID());
        body.getPersistentData().putBoolean("ixnetix_puppet_old_invisible", state.invisible);
        body.getPersistentData().putBoolean("ixnetix_puppet_old_invulnerable", state.invulnerable);
        body.getPersistentData().putBoolean("ixnetix_puppet_old_noai", state.noAi);
        if (body instanceof Mob old) { old.getNavigation().stop(); old.setNoAi(true); }
        // The owner now has only the body's magic unlocked and active, with the lent pages
        // discovered and the body's mana.
        data.putLong("ixnetix_unlocked_magic_mask", 1L << magic); data.putInt("ixnetix_active_magic_type", magic); data.putInt("ixnetix_discovered_spell_mask_" + magic, state.spells); data.putInt("ixnetix_mana", mana);
        CloverMagicServerHandler.cancelPendingCastForBinding(player);
        // The owner moves to where the body stood before the body is moved away from that spot.
        player.teleportTo(body.getX(), body.getY(), body.getZ());
        // The controlled body is parked 32 blocks below the player until the possession ends
        body.teleportTo(player.getX(), player.getY() - 32.0, player.getZ());
        // Tells recover() to raise the body back by 32 blocks.
        body.getPersistentData().putBoolean("ixnetix_puppet_parked", true);
        sync(state);
        CloverProgressionServerHandler.sync(player); CloverMagicServerHandler.syncState(player); CloverMagicServerHandler.syncMana(player);
        player.displayClientMessage(Component.literal("Puppet Bloodflow: normal player controls. Escape to return."), true);
    }

    /**
     * Runs at begin and every 10 ticks while active. The owner's payload carries the backed-up
     * magic type, mana and cap; a player victim gets one naming the owner; the owner's current
     * inventory is snapshotted onto the body so restoreBody() can return it if the possession is
     * cut off without end(); a CloverFinralGatePayload with 18 and the body id goes to the owner
     * and trackers, matched by -18 in end().
     */
    private static void sync(State state) {
        CompoundTag saved = state.player.getPersistentData().getCompound(BACKUP);
        PacketDistributor.sendToPlayer(state.player, new CloverPuppetStatusPayload(Integer.toString(saved.getInt("ixnetix_active_magic_type")), "avatar_owner", 0, "", 0, 0, saved.getInt("ixnetix_mana"), saved.getInt("ownerMaximum"), false, 0, 1D, 1D));
        if (state.body instanceof ServerPlayer victim) PacketDistributor.sendToPlayer(victim, new CloverPuppetStatusPayload(state.player.getName().getString(), "avatar_victim", 20, "", 0, 0, 0, 0, false, 0, 1D, 1D));
        state.body.getPersistentData().put("ixnetix_puppet_carried_inventory", state.player.getInventory().save(new ListTag()));
        state.body.getPersistentData().putInt("ixnetix_puppet_carried_selected", state.player.getInventory().selected);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(state.player, new CloverFinralGatePayload(state.player.getUUID(), 18, state.player.position(), 0F, state.body.getId()));
    }

    /**
     * Does nothing to a State when none is active and then only restores a leftover backup, which
     * is how login repairs a player after a restart. Remaining mana is read first, while the owner
     * still holds the possession's mana key, because the backup restore below overwrites it.
     */
    public static void end(ServerPlayer player) {
        int remaining = player.getPersistentData().getInt("ixnetix_mana");
        State state = ACTIVE.remove(player.getUUID());
        if (state != null) {
            player.closeContainer();
            // A player victim gets back whatever the owner now carries plus the remaining mana; a
            // mob stores the inventory and hotbar slot for a later possession, gets its mana set
            // and re-equips the owner's worn items.
            if (state.body instanceof ServerPlayer victim) {
                PacketDistributor.sendToPlayer(victim, new CloverPuppetStatusPayload("", "avatar_victim", 0, "", 0, 0, 0, 0, false, 0, 1D, 1D));
                victim.getInventory().load(player.getInventory().save(new ListTag())); victim.getInventory().selected = player.getInventory().selected; victim.inventoryMenu.broadcastChanges();
                victim.getPersistentData().putInt("ixnetix_mana", remaining);
                CloverMagicServerHandler.syncMana(victim);
            } else {
                state.body.getPersistentData().putInt("ixnetix_puppet_selected", player.getInventory().selected);
                state.body.getPersistentData().put("ixnetix_puppet_inventory", player.getInventory().save(new ListTag()));
                CloverLivingMana.set(state.body, remaining);
                for (EquipmentSlot slot : EquipmentSlot.values())
                    if (slot.getType() != EquipmentSlot.Type.ANIMAL_ARMOR)
                        state.body.setItemSlot(slot, player.getItemBySlot(slot).copy());
            }
            // The body comes back to the owner's spot only when both share a level; otherwise it
            // stays where it was parked.
            if (state.body.level() == player.level()) state.body.teleportTo(player.getX(), player.getY(), player.getZ());
            // The snapshot is removed before restoreBody() so that call only resets the hiding
            // flags and does not replace the inventory just returned with an older sync snapshot.
            state.body.getPersistentData().remove("ixnetix_puppet_carried_inventory");
            restoreBody(state.body); state.body.setYRot(player.getYRot()); state.body.setXRot(player.getXRot());
            CloverSeveringRush.transfer(player, state.body); CloverSpinningSlash.transfer(player, state.body);
            // A projectile whose age is at most the possession's length was fired during it, so
            // ownership passes to the body: started at 1000 and now 1200 means projectiles with
            // tickCount up to 200.
            for (Entity entity : player.serverLevel().getAllEntities())
                if (entity instanceof Projectile projectile && projectile.getOwner() == player
                    && entity.tickCount <= player.level().getGameTime() - player.getPersistentData().getCompound(BACKUP).getLong("started"))
                    projectile.setOwner(state.body);
            // The owner returns to the anchor when alive and in its level; the anchor is removed
            // either way.
            if (player.isAlive() && player.level() == state.anchor.level()) player.teleportTo(state.anchor.getX(), state.anchor.getY(), state.anchor.getZ());
            state.anchor.discard();
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CloverFinralGatePayload(player.getUUID(), -18, player.position(), 0F, 0));
        }
        CompoundTag data = player.getPersistentData();
        // Restored whether or not a State existed, since the backup survives a restart that the
        // map does not.
        if (data.contains(BACKUP)) {
            CloverMagicServerHandler.cancelPendingCastForBinding(player);
            // Copied so that removing BACKUP below does not affect the tag being read.
            CompoundTag saved = data.getCompound(BACKUP).copy();
            // Iterates over a copy of the key set because entries are removed in the loop; all
            // temporary keys are dropped first so keys added during the possession do not survive
            // the restore.
            for (String key : new HashSet<>(data.getAllKeys())) if (temporary(key)) data.remove(key);
            player.getInventory().load(saved.getList("inventory", 10)); player.getInventory().selected = saved.getInt("selected"); player.inventoryMenu.broadcastChanges();
            for (String key : saved.getAllKeys()) if (temporary(key)) data.put(key, saved.get(key).copy());
            data.remove(BACKUP);
            // Phoenix wings flagged as borrowed by keepPersonalPhoenixWings() are dismissed.
            if (saved.getBoolean("borrowedWings")) CloverPhoenixWings.dismiss(player);
            CloverSkillCooldownServerHandler.finishPuppetSkills(player);
            CloverProgressionServerHandler.sync(player); CloverMagicServerHandler.syncState(player); CloverMagicServerHandler.syncMana(player);
        }
    }

    /**
     * Undoes begin()'s hiding of a body. A leftover inventory snapshot from sync() means the items
     * were never handed back, so it is decoded through an Inventory bound to a fake player: a
     * player victim gets it loaded directly, a mob wears the selected, offhand and armor items and
     * keeps the whole list as its stored puppet inventory.
     */
    private static void restoreBody(LivingEntity body) {
        CompoundTag data = body.getPersistentData();
        if (data.contains("ixnetix_puppet_carried_inventory")) {
            Inventory inventory = new Inventory(FakePlayerFactory.getMinecraft((ServerLevel) body.level()));
            inventory.load(data.getList("ixnetix_puppet_carried_inventory", 10));
            inventory.selected = data.getInt("ixnetix_puppet_carried_selected");
            if (body instanceof ServerPlayer victim) {
                victim.getInventory().load(data.getList("ixnetix_puppet_carried_inventory", 10));
                victim.getInventory().selected = inventory.selected;
            } else {
                body.setItemSlot(EquipmentSlot.MAINHAND, inventory.getSelected().copy());
                body.setItemSlot(EquipmentSlot.OFFHAND, inventory.offhand.get(0).copy());
                for (EquipmentSlot slot : EquipmentSlot.values())
                    if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR)
                        body.setItemSlot(slot, inventory.armor.get(slot.getIndex()).copy());
                data.putInt("ixnetix_puppet_selected", inventory.selected);
                data.put("ixnetix_puppet_inventory", data.getList("ixnetix_puppet_carried_inventory", 10).copy());
            }
            data.remove("ixnetix_puppet_carried_inventory");
        }
        // The flags saved in begin() are reapplied; missing markers read as false.
        body.noPhysics = false;
        body.setInvisible(data.getBoolean("ixnetix_puppet_old_invisible"));
        body.setInvulnerable(data.getBoolean("ixnetix_puppet_old_invulnerable"));
        if (body instanceof Mob mob) mob.setNoAi(data.getBoolean("ixnetix_puppet_old_noai"));
        data.remove("ixnetix_puppet_hidden_owner"); data.remove("ixnetix_puppet_parked");
    }

    /**
     * Iterates over a copy because end() removes entries from ACTIVE. A possession ends when the
     * owner dies or leaves, the body or anchor is removed, a player victim leaves, the owner
     * changes level or the expiry time passes.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        for (State state : List.copyOf(ACTIVE.values())) {
            ServerPlayer player = state.player;
            if (!player.isAlive() || player.hasDisconnected() || state.body.isRemoved()
                || state.body instanceof ServerPlayer victim && victim.hasDisconnected() || state.anchor.isRemoved() || player.level() != state.body.level()
                || player.serverLevel().getGameTime() >= state.until) {
                end(player); continue;
            }
            // Each tick the body is held 32 blocks below the owner with no velocity, so it follows
            // the owner without acting.
            state.body.teleportTo(player.getX(), player.getY() - 32.0, player.getZ()); state.body.setDeltaMovement(Vec3.ZERO);
            // Uses the owner's own tick count, so the sync happens once every 10 of that player's
            // ticks.
            if (player.tickCount % 10 == 0) sync(state);
        }
    }

    /**
     * Damage to an anchor is cancelled and dealt to its owner; the anchor's health is mirrored
     * only if the possession is still active, since the hit may have killed the owner and ended
     * it.
     */
    @SubscribeEvent public static void hit(LivingIncomingDamageEvent event) {
        for (State state : List.copyOf(ACTIVE.values()))
            if (event.getEntity() == state.anchor) { event.setCanceled(true); state.player.hurt(event.getSource(), event.getAmount()); if (active(state.player)) state.anchor.setHealth(state.player.getHealth()); return; }
    }
    /**
     * Ends every possession before shutdown so bodies and owners are restored while the world can
     * still save them.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { for (State state : List.copyOf(ACTIVE.values())) end(state.player); ACTIVE.clear(); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) end(player); }
    /**
     * A player with no active State but a leftover backup is restored here; without a backup end()
     * changes nothing.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player && !active(player)) end(player); }
    /**
     * Only the dying player's own possession is ended here.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) end(player); }
    /**
     * Runs server side when a body carrying the hidden-owner marker joins a level, for example
     * after a restart emptied ACTIVE; a parked body is raised 32 blocks before being restored.
     */
    @SubscribeEvent public static void recover(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity body && body.getPersistentData().hasUUID("ixnetix_puppet_hidden_owner")) {
            if (body.getPersistentData().getBoolean("ixnetix_puppet_parked")) body.setPos(body.getX(), body.getY() + 32.0, body.getZ());
            restoreBody(body);
        }
    }
}
