/*
 * Carries one shared-ink binding to clients: the id of a spell or entity, the UUID of its owner
 * and the remaining ticks. CloverSharedCast builds and sends it, and the client passes it to
 * CloverSharedInk on the game thread.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.client.CloverSharedInk;
import net.ixnetix.init.IxnetixModMobEffects;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Shared-ink state of a spell or entity, with its owner and the remaining ticks, sent to clients. */
public record CloverSharedInkState(UUID id, UUID owner, int ticks) implements CustomPacketPayload {
    public static final Type<CloverSharedInkState> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:shared_ink"));
    /**
     * Encoded as two UUIDs followed by the ticks as a VarInt, and decoded in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSharedInkState> CODEC = StreamCodec.ofMember(
            (s, b) -> { b.writeUUID(s.id); b.writeUUID(s.owner); b.writeVarInt(s.ticks); },
            b -> new CloverSharedInkState(b.readUUID(), b.readUUID(), b.readVarInt()));

    @Override public Type<CloverSharedInkState> type() { return TYPE; }

    /**
     * Describes a living entity's own state, so id and owner are both its UUID; ticks is the
     * effect's remaining duration, or 0 when the entity is not shared.
     */
    static CloverSharedInkState of(LivingEntity e) {
        MobEffectInstance effect = e.getEffect(IxnetixModMobEffects.ANTI_MAGIC);
        return new CloverSharedInkState(e.getUUID(), e.getUUID(),
                CloverSharedCast.shared(e) ? effect.getDuration() : 0);
    }

    public static void handle(CloverSharedInkState s, IPayloadContext ctx) {
        ctx.enqueueWork(() -> CloverSharedInk.receive(s));
    }
}
