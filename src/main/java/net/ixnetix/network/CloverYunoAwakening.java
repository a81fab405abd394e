/*
 * Runs a timed star-magic awakening for eligible players inside a grimoire tower in the spade
 * territory. visit starts it by storing a tick counter and origin in the player's persistent data.
 * The player tick handler then advances that counter, moves a grimoire entity kept in BOOKS and
 * spawns particles, and grants star magic at tick 120. Leaving the tower or straying too far,
 * dying or losing eligibility calls clear, which drops the counter and discards the book. Logout
 * also calls clear, and server stop empties the map.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverMagicClaims;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.worldgen.CloverKingdomData;
import net.ixnetix.worldgen.CloverPlacedStructures;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverYunoAwakening {
    /**
     * Holds at most one floating book per player with an awakening running; tick creates it lazily
     * and clear removes it. It lives only in memory, so after a restart tick simply spawns a fresh
     * book for a counter still stored on the player.
     */
    private static final Map<UUID, GrimoireEntity> BOOKS = new HashMap<>();
    /**
     * Packed 0xRRGGBB colours, one for each of the four orbiting dust streams in tick, indexed by
     * stream number 0 to 3.
     */
    private static final int[] COLORS = {0xFFF399, 0xFF96B9, 0xA66AFF, 0x65F4FF};

    /**
     * The puppet avatar or an already unlocked star always rules the player out. Otherwise either
     * the start flag with a four-leaf grimoire, or the race, class and wind_yuno route qualifies.
     * The contains check matters because a missing race would read as 0.
     */
    private static boolean eligible(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        long magic = CloverMagicData.readMagicMask(data);
        if (CloverPuppetAvatar.active(player) || CloverMagicData.isUnlocked(magic, CloverMagicData.findMagicType("star"))) return false;
        if (data.getBoolean("ixnetix_yuno_start") && CloverGrimoireSlotHandler.hasFourLeafGrimoire(player)) return true;
        return CloverGrimoireSlotHandler.hasGrimoire(player) && data.contains("ixnetix_race") && data.getInt("ixnetix_race") == 0 && data.getInt("ixnetix_human_class") == 2 && CloverMagicData.isUnlocked(magic, CloverMagicData.findMagicType("wind_yuno"));
    }

    public static void visit(ServerPlayer p, String kind, BlockPos center) {
        var d = p.getPersistentData();
        // A counter above zero means an awakening is already running, so repeated visits do not
        // restart it.
        if (!kind.equals("grimoire_tower") || !eligible(p) || d.getBoolean("ixnetix_yuno_star_awakened") || d.getInt("ixnetix_yuno_awakening_ticks") > 0) return;
        if (!insideTower(p) || !CloverMagicClaims.allowed(p, CloverMagicData.findMagicType("star"))) return;
        var territory = CloverKingdomData.get(p.server).territoryAt(center.getX(), center.getZ());
        if (territory == null || !territory.id().equals("spade")) return;
        // The origin is the player's own block, not the structure centre; the counter starts at 1
        // so tick sees it as active.
        d.putInt("ixnetix_yuno_awakening_ticks", 1); d.putLong("ixnetix_yuno_awakening_origin", p.blockPosition().asLong());
        // Title timings in ticks: 15 fade in, 70 hold, 20 fade out.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(15, 70, 20));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("A second grimoire chooses you").withStyle(ChatFormatting.AQUA)));
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.5F, 0.65F);
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return; var d = p.getPersistentData(); int t = d.getInt("ixnetix_yuno_awakening_ticks");
        if (t <= 0) return; if (!eligible(p) || !p.isAlive()) { clear(p); return; }
        // The stored origin is decoded back to a block and centred on its floor, so the 32-block
        // check measures from the middle of that block.
        Vec3 origin = Vec3.atBottomCenterOf(BlockPos.of(d.getLong("ixnetix_yuno_awakening_origin")));
        // Leaving the tower or straying more than 32 blocks from the origin cancels the awakening
        if (!insideTower(p) || p.position().distanceToSqr(origin) > 1024) { clear(p); CloverConjunctionServerHandler.trimStars(p, 0); return; }
        int star = CloverMagicData.findMagicType("star");
        // Spawns the book six blocks above the origin the first time a player is seen; later ticks
        // reuse it.
        GrimoireEntity book = BOOKS.computeIfAbsent(p.getUUID(), id -> { var b = new GrimoireEntity(IxnetixModEntities.GRIMOIRE.get(), p.level()); b.setOwner(p); b.setMagicType(star); b.setFormationSlot(1); b.setPos(origin.add(0, 6, 0)); p.serverLevel().addFreshEntity(b); return b; });
        // With progress = t/120, the height offset 1.8 + 4.2(1-progress)² is 6.0 at t=0, 2.85 at
        // t=60 and 1.8 at t=120. The spin unwinds and pitch rises from 15 to 65.
        double progress = Math.min(1, t / 120.0);
        Vec3 at = origin.add(0, 1.8 + 4.2 * Math.pow(1 - progress, 2), 0);
        book.cinematicPosition(at, (float) (p.getYRot() + 360 * (1 - progress)), (float) (15 + 50 * progress));
        // Every third tick, four streams 90 degrees apart circle the origin, and their radius
        // shrinks from 3 to 2 as progress nears 1.
        if (t % 3 == 0) for (int c = 0; c < 4; c++) { double a = t * 0.055 + c * Math.PI / 2; Vec3 point = origin.add(Math.cos(a) * (3 - progress), 1.5 + Math.sin(t * 0.03 + c) * 0.6, Math.sin(a) * (3 - progress)); int rgb = COLORS[c]; DustParticleOptions dust = new DustParticleOptions(new Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f), 1.5f); p.serverLevel().sendParticles(dust, point.x, point.y, point.z, 5, .1, .15, .1, 0); p.serverLevel().sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 6, .8, .6, .8, 0.15); }
        // Tick 70 is the midpoint event: stars appear and a chime plays.
        if (t == 70) { CloverConjunctionServerHandler.awakeningStars(p); p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5F, 1.3F); }
        // A failed claim check ends the awakening with no reward. Clearing before granting removes
        // the book and counter, and the awakened flag then blocks visit from starting again.
        if (t >= 120) { if (!CloverMagicClaims.check(p, star)) { clear(p); return; } clear(p); d.putBoolean("ixnetix_yuno_star_awakened", true); CloverMagicServerHandler.unlockMagic(p, star); CloverSpellDiscoveryData.grantStarterSpell(p, star); CloverGrimoireSlotHandler.returnToItemForm(p); CloverGrimoireSlotHandler.setTwoGrimoires(p, true); CloverGrimoireSlotHandler.useVirtualGrimoire(p, true); CloverConjunctionServerHandler.awakeningStars(p); CloverMagicServerHandler.syncState(p); p.serverLevel().sendParticles(ParticleTypes.END_ROD, origin.x, origin.y + 2, origin.z, 100, 2, 2, 2, 0.1); p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("STAR MAGIC").withStyle(ChatFormatting.AQUA))); } else d.putInt("ixnetix_yuno_awakening_ticks", t + 1);
    }

    // True when the player stands inside a grimoire tower piece (away from its walls) with a solid roof above
    public static boolean insideTower(ServerPlayer p) {
        // Towers are only recognised in the overworld.
        if (p.level() != p.server.overworld()) return false;
        var start = p.serverLevel().structureManager().getStructureWithPieceAt(p.blockPosition(), CloverExploration.tag("grimoire_tower"));
        // Falls back to the mod's own placed-structure lookup when the structure manager finds no
        // piece here.
        if (!start.isValid()) start = CloverPlacedStructures.at(p.serverLevel(), p.blockPosition(), holder -> holder.is(CloverExploration.tag("grimoire_tower")));
        if (!start.isValid()) return false;
        BlockPos pos = p.blockPosition();
        // Demands a one-block margin inside each horizontal edge. For minX 10 and maxX 20, only x
        // from 12 to 18 passes.
        boolean interior = start.getPieces().stream().anyMatch(piece -> { var b = piece.getBoundingBox(); return pos.getX() > b.minX() + 1 && pos.getX() < b.maxX() - 1 && pos.getZ() > b.minZ() + 1 && pos.getZ() < b.maxZ() - 1 && pos.getY() >= b.minY() && p.getEyeY() < b.maxY(); });
        if (!interior) return false;
        // Scans upward from eye height to the top of the whole structure; any block with a
        // collision shape counts as a roof.
        for (int y = (int) Math.ceil(p.getEyeY()); y <= start.getBoundingBox().maxY(); y++) {
            BlockPos roof = new BlockPos(pos.getX(), y, pos.getZ());
            if (!p.level().getBlockState(roof).getCollisionShape(p.level(), roof).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Leaves the stored origin in place, since the next visit overwrites it.
     */
    private static void clear(ServerPlayer p) { p.getPersistentData().remove("ixnetix_yuno_awakening_ticks"); GrimoireEntity b = BOOKS.remove(p.getUUID()); if (b != null) b.discard(); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { BOOKS.clear(); }
}
