/*
 * Handles charging and releasing the Fortress Enclosure spell of Voodoo Kingdom on the server.
 * input takes client actions: 4 starts a cast, 1 refreshes its heartbeat, 2 releases it and 3
 * cancels it. Active casts live only in memory, keyed by player UUID, and the tick handler drops
 * any whose player left, died, changed level, is blocked by the restraint gate, deselected the
 * spell or sent no heartbeat for over 12 ticks.
 */
package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.client.CloverFortressView;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverFortressCharge {
	private static final int CHARGE_TICKS = 80;
	private static final Map<UUID, Cast> casts = new HashMap<>();
	private record Cast(Vec3 center, ServerLevel level, long start, long heartbeat, double outputCap) {}
	/**
	 * Charge time is clamped to 0..80 ticks before the multiplier is computed, so holding longer
	 * adds nothing.
	 */
	public static double output(long ticks, double cap) {
		return CloverProgressionData.spellChargeMultiplierForTicks(cap, Math.clamp(ticks, 0, CHARGE_TICKS), CHARGE_TICKS);
	}
	public static int half(long ticks, double cap) {
		double progress = Math.clamp(ticks, 0, CHARGE_TICKS) / (double) CHARGE_TICKS;
		// The base grows from 16 at no charge to 48 at full charge, e.g. 40 ticks gives progress
		// 0.5 and a base of 32, then is scaled by the charged strength.
		return (int) Math.round((16 + 32 * progress) * CloverKingdom.chargedStrength(output(ticks, cap)));
	}
	/**
	 * Mana grows by 12 per unit of half above 16, e.g. half 16 costs 350 and half 48 costs 734.
	 */
	public static int mana(int half) { return 350 + (half - 16) * 12; }
	public static boolean active(ServerPlayer p) { return casts.containsKey(p.getUUID()); }
	public static void input(ServerPlayer p, int magic, int action) {
		UUID id = p.getUUID(); Cast cast = casts.get(id); long now = p.level().getGameTime();
		// Cancelling works even when the spell is no longer selected.
		if (action == 3) { casts.remove(id); return; }
		if (!CloverMagicServerHandler.isSpellSelected(p, "Voodoo Kingdom")) return;
		if (action == 4) {
			if (cast != null || CloverMagicServerHandler.chargingOrCasting(p)
					|| !CloverMagicServerHandler.canChargeSpell(p, magic, 2, true, false)) return;
			// The output cap is captured at start and reused at release, and the client receives
			// it through a Preview.
			double cap = CloverProgressionData.manaOutputMultiplier(p);
			casts.put(id, new Cast(p.position(), p.serverLevel(), now, now, cap));
			PacketDistributor.sendToPlayer(p, new Preview(cap));
		} else if (cast != null && cast.level == p.level()) {
			// Heartbeats and releases count only for a cast in the player's current level; a
			// heartbeat keeps the start time, centre and cap.
			if (action == 1) casts.put(id, new Cast(cast.center, cast.level, cast.start, now, cast.outputCap));
			// The cast is removed before the charge and mana checks, so a failed check or payment
			// ends the charge without casting.
			if (action != 2) return; casts.remove(id); int half = half(now - cast.start, cast.outputCap); int cost = mana(half);
			if (!CloverMagicServerHandler.canChargeSpell(p, magic, 2, true, false)
					|| !CloverMagicServerHandler.trySpendMana(p, cost, "Fortress Enclosure")) return;
			// The enclosure is centred where the player stood when charging began, not at the
			// release position.
			CloverKingdom.enclose(p, cast.center, half, output(now - cast.start, cast.outputCap));
			CloverMagicServerHandler.setSpellCooldown(p, magic, 2, 1200); CloverMagicServerHandler.recordSuccessfulCast(p, magic, 2, cost); CloverEntranceExamServerHandler.recordSpellCast(p);
			CloverMagicServerHandler.syncSpellCooldowns(p);
		}
	}
	@SubscribeEvent public static void tick(ServerTickEvent.Post e) { casts.entrySet().removeIf(entry -> { ServerPlayer p = e.getServer().getPlayerList().getPlayer(entry.getKey()); Cast c = entry.getValue(); return p == null || !p.isAlive() || p.level() != c.level || c.level.getGameTime() - c.heartbeat > 12 || CloverRestraintGate.blocked(p) || !CloverMagicServerHandler.isSpellSelected(p, "Voodoo Kingdom"); }); }
	/**
	 * Preview sends the client the output cap captured at charge start; its handler runs the
	 * update on the client's main thread.
	 */
	public record Preview(double cap) implements CustomPacketPayload { static final Type<Preview> TYPE = new Type<>(ResourceLocation.parse("ixnetix:fortress_charge_preview")); static final StreamCodec<RegistryFriendlyByteBuf, Preview> CODEC = StreamCodec.ofMember((packet, buf) -> buf.writeDouble(packet.cap()), buf -> new Preview(buf.readDouble())); public Type<Preview> type() { return TYPE; } static void handle(Preview packet, IPayloadContext context) { context.enqueueWork(() -> CloverFortressView.confirmOutput(packet.cap())); } }
}
