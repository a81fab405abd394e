/*
 * Carries a beam's identifier, two points, radius, duration and two flags as one packet payload.
 * Fields are encoded and decoded in one fixed order, and handling passes the decoded payload to a
 * client effects class on the main thread.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverHellfireBeamPayload(UUID id, double sx, double sy, double sz, double ex, double ey, double ez, float radius, int duration, boolean abyss, boolean soul) implements CustomPacketPayload {
   public static final Type<CloverHellfireBeamPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "hellfire_beam"));
   /**
    * ofMember pairs the instance write with the static read, so one codec covers both encoding and
    * decoding.
    */
   public static final StreamCodec<RegistryFriendlyByteBuf, CloverHellfireBeamPayload> STREAM_CODEC = StreamCodec.ofMember(CloverHellfireBeamPayload::write, CloverHellfireBeamPayload::read);

   public Type<CloverHellfireBeamPayload> type() { return TYPE; }

   /**
    * The write order must match read exactly; moving or adding one field without the same change
    * there shifts every later value.
    */
   private void write(RegistryFriendlyByteBuf buffer) {
      buffer.writeUUID(id);
      buffer.writeDouble(sx); buffer.writeDouble(sy); buffer.writeDouble(sz);
      buffer.writeDouble(ex); buffer.writeDouble(ey); buffer.writeDouble(ez);
      buffer.writeFloat(radius);
      // As a VarInt, small durations take fewer bytes, while negative ones take five.
      buffer.writeVarInt(duration);
      buffer.writeBoolean(abyss);
      buffer.writeBoolean(soul);
   }

   private static CloverHellfireBeamPayload read(RegistryFriendlyByteBuf buffer) {
      // Java evaluates arguments left to right, so this single expression reads the fields in
      // write order.
      return new CloverHellfireBeamPayload(buffer.readUUID(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean());
   }

   public static void handle(CloverHellfireBeamPayload payload, IPayloadContext context) {
      // enqueueWork defers the effect to the main thread; a failed lookup or call is logged and
      // the beam is skipped.
      context.enqueueWork(() -> {
         // Looked up reflectively so the client-only effects class is not referenced directly here.
         try { Class.forName("net.ixnetix.client.CloverHellfireBeamEffects").getMethod("add", CloverHellfireBeamPayload.class).invoke(null, payload); }
         catch (ReflectiveOperationException exception) { IxnetixMod.LOGGER.error("Hellfire beam sync failed", exception); }
      });
   }
}
