/*
 * Network payload for one bullet or beam snapshot sent from server to client: id, position,
 * per-tick velocity, color with style flags in bits 24 to 26, phase and output scale. The codec
 * writes fields in a fixed order and read must consume them in the same order. handle queues work
 * on the main thread and calls the client effects class through reflection, so this class holds no
 * direct reference to it.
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

public record CloverMagicBulletPayload(UUID id, Vec3 position, Vec3 velocity, int color, int phase, float output)
        implements CustomPacketPayload {
    /**
     * Flag bits sit above the 0xRRGGBB bits, so color and style travel in one int.
     */
    static final int VALTOS_STYLE = 1 << 24;
    static final int CURSE_SHELL_STYLE = 1 << 25;
    static final int CARL_BLADE_STYLE = 1 << 26;

    public boolean carlBlade() {
        return (color & CARL_BLADE_STYLE) != 0;
    }

    public boolean curseShell() {
        return (color & CURSE_SHELL_STYLE) != 0;
    }

    public boolean valtosRound() {
        return (color & VALTOS_STYLE) != 0;
    }

    public static final CustomPacketPayload.Type<CloverMagicBulletPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.parse("ixnetix:magic_bullet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverMagicBulletPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverMagicBulletPayload::write, CloverMagicBulletPayload::read);

    public CustomPacketPayload.Type<CloverMagicBulletPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(id);
        b.writeDouble(position.x);
        b.writeDouble(position.y);
        b.writeDouble(position.z);
        b.writeDouble(velocity.x);
        b.writeDouble(velocity.y);
        b.writeDouble(velocity.z);
        b.writeInt(color);
        // Phase is small (0 to 4 from the server), so a varint uses one byte.
        b.writeVarInt(phase);
        b.writeFloat(output);
    }

    private static CloverMagicBulletPayload read(RegistryFriendlyByteBuf b) {
        return new CloverMagicBulletPayload(b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readInt(), b.readVarInt(), b.readFloat());
    }

    public static void handle(CloverMagicBulletPayload p, IPayloadContext c) {
        // Reflection failures are logged, not rethrown, so a missing client class only skips the
        // visual update.
        c.enqueueWork(
                () -> {
                    try {
                        Class.forName("net.ixnetix.client.CloverMagicBulletEffects")
                                .getMethod("update", CloverMagicBulletPayload.class)
                                .invoke(null, p);
                    } catch (ReflectiveOperationException e) {
                        IxnetixMod.LOGGER.error("Magic Bullet sync failed", e);
                    }
                });
    }
}
