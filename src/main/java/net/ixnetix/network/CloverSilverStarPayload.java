/*
 * Carries one cage update from server to client: id, centre, semi-axes, age, a state code, and a
 * contact point with its surface normal. CODEC serializes the record through write() and read().
 * handle() passes the decoded payload to the client effects class on the main thread.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSilverStarPayload(
    UUID id,
    Vec3 center,
    float radius,
    float height,
    int age,
    int state,
    Vec3 point,
    Vec3 normal)
    implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<CloverSilverStarPayload> TYPE =
      new CustomPacketPayload.Type<>(
          ResourceLocation.parse("ixnetix:silver_star"));
  public static final StreamCodec<RegistryFriendlyByteBuf, CloverSilverStarPayload> CODEC =
      StreamCodec.ofMember(CloverSilverStarPayload::write, CloverSilverStarPayload::read);

  @Override
  public CustomPacketPayload.Type<CloverSilverStarPayload> type() {
    return TYPE;
  }

  /**
   * Each vector takes three full doubles, 24 bytes.
   */
  private static void vector(RegistryFriendlyByteBuf b, Vec3 v) {
    b.writeDouble(v.x);
    b.writeDouble(v.y);
    b.writeDouble(v.z);
  }

  private static Vec3 vector(RegistryFriendlyByteBuf b) {
    return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
  }

  /**
   * Field order must match read() exactly, as the buffer carries no field tags. Age and state use
   * VarInt, so the removal state −1 takes 5 bytes, as every negative VarInt does.
   */
  private void write(RegistryFriendlyByteBuf b) {
    b.writeUUID(id);
    vector(b, center);
    b.writeFloat(radius);
    b.writeFloat(height);
    b.writeVarInt(age);
    b.writeVarInt(state);
    vector(b, point);
    vector(b, normal);
  }

  private static CloverSilverStarPayload read(RegistryFriendlyByteBuf b) {
    return new CloverSilverStarPayload(
        b.readUUID(),
        vector(b),
        b.readFloat(),
        b.readFloat(),
        b.readVarInt(),
        b.readVarInt(),
        vector(b),
        vector(b));
  }

  /**
   * enqueueWork moves the call onto the main thread. The effects class is looked up by name at run
   * time, so this class holds no compile-time reference to it. Lookup failures and exceptions
   * thrown inside the handler arrive as ReflectiveOperationException and are logged, and the
   * update is dropped.
   */
  public static void handle(CloverSilverStarPayload payload, IPayloadContext context) {
    context.enqueueWork(
        () -> {
          try {
            Class.forName("net.ixnetix.client.CloverSilverStarEffects")
                .getMethod("handle", CloverSilverStarPayload.class)
                .invoke(null, payload);
          } catch (ReflectiveOperationException e) {
            IxnetixMod.LOGGER.error("Silver Star visual sync failed", e);
          }
        });
  }
}
