/*
 * Syncs whether the boots are active for one player, identified by UUID, from the sender to
 * clients. The codec writes the UUID and then the flag. On the client, handle hands the payload to
 * a client handler found by name.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverThunderGodBootsSyncPayload(UUID playerId, boolean active) implements CustomPacketPayload {
  public static final Type<CloverThunderGodBootsSyncPayload> TYPE = new Type<>(
    ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_thunder_god_boots_sync")
  );
  public static final StreamCodec<RegistryFriendlyByteBuf, CloverThunderGodBootsSyncPayload> STREAM_CODEC =
    StreamCodec.ofMember((payload, buffer) -> payload.write(buffer), CloverThunderGodBootsSyncPayload::read);

  @Override
  public Type<CloverThunderGodBootsSyncPayload> type() {
    return TYPE;
  }

  /**
   * This writes 16 bytes of UUID and then one boolean byte, and read must consume them in the same
   * order.
   */
  private void write(RegistryFriendlyByteBuf buffer) {
    buffer.writeUUID(playerId);
    buffer.writeBoolean(active);
  }

  private static CloverThunderGodBootsSyncPayload read(RegistryFriendlyByteBuf buffer) {
    return new CloverThunderGodBootsSyncPayload(buffer.readUUID(), buffer.readBoolean());
  }

  public static void handle(CloverThunderGodBootsSyncPayload payload, IPayloadContext context) {
    context.enqueueWork(() -> {
      // Off the client, the work ends without loading the client handler class.
      if (FMLEnvironment.dist != Dist.CLIENT) {
        return;
      }
      try {
        // Any reflective failure, including an exception thrown inside the handler, is logged as a
        // warning and does not propagate.
        Class.forName("net.ixnetix.network.CloverThunderGodBootsSyncClientHandler")
          .getMethod("handle", CloverThunderGodBootsSyncPayload.class)
          .invoke(null, payload);
      } catch (ReflectiveOperationException exception) {
        IxnetixMod.LOGGER.warn("Failed to handle Thunder God's Boots sync packet", exception);
      }
    });
  }
}
