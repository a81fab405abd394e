/*
 * Network payload telling clients how many ticks of Hydra's Regrowth visuals remain for a caster.
 * The codec writes the UUID then a varint. Reading clamps ticks to 0..40, the same range as
 * CloverHydrasRegrowth.DURATION. The handler defers to the main thread and forwards the payload to
 * a client-side class.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverHydraPayload(UUID caster, int ticks) implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<CloverHydraPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:hydra_regrowth"));
  public static final StreamCodec<RegistryFriendlyByteBuf, CloverHydraPayload> CODEC = StreamCodec.ofMember(CloverHydraPayload::write, CloverHydraPayload::read);

  public CustomPacketPayload.Type<CloverHydraPayload> type() { return TYPE; }

  private void write(RegistryFriendlyByteBuf b) {
    b.writeUUID(caster);
    b.writeVarInt(ticks);
  }

  private static CloverHydraPayload read(RegistryFriendlyByteBuf b) {
    // Clamping bounds whatever arrives on the wire, so a negative or oversized tick count cannot
    // reach the client layer.
    return new CloverHydraPayload(b.readUUID(), Math.clamp(b.readVarInt(), 0, 8 * 5));
  }

  // The client layer is looked up reflectively so this class stays loadable on dedicated servers
  public static void handle(CloverHydraPayload p, IPayloadContext c) {
    // Runs on the main thread; a missing class or method is logged, not thrown.
    c.enqueueWork(() -> {
      try {
        Class.forName("net.ixnetix.client.CloverHydraLayer")
            .getMethod("handle", CloverHydraPayload.class).invoke(null, p);
      } catch (ReflectiveOperationException ex) {
        IxnetixMod.LOGGER.warn("Hydra visual sync failed", ex);
      }
    });
  }
}
