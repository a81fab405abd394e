/*
 * Declares two network payloads. The first carries an owner UUID and two flags and is handed, on
 * the game thread via enqueueWork, to a client visuals class found by reflection. The second,
 * Thrust, carries no data; its handler passes the sending server player to
 * CloverValkyrieHandler.thrust.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverValkyriePayload(UUID owner, boolean active, boolean mermaid) implements CustomPacketPayload {
    public static final Type<CloverValkyriePayload> TYPE =
            new Type<>(ResourceLocation.parse("ixnetix:valkyrie"));
    /**
     * The wire order is UUID, then active, then mermaid, and the reader must use the same order or
     * the two flags swap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverValkyriePayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> { buf.writeUUID(p.owner); buf.writeBoolean(p.active); buf.writeBoolean(p.mermaid); },
                    buf -> new CloverValkyriePayload(buf.readUUID(), buf.readBoolean(), buf.readBoolean()));
    /**
     * The two-argument form sets mermaid to false.
     */
    public CloverValkyriePayload(UUID owner, boolean active) { this(owner, active, false); }

    @Override public Type<CloverValkyriePayload> type() { return TYPE; }
    public static void handle(CloverValkyriePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // The lookup by name leaves no static reference to the client class here. update
                // must be public and static, since invoke gets a null target. Any reflective
                // failure is logged, not rethrown.
                Class.forName("net.ixnetix.client.CloverValkyrieVisuals")
                        .getMethod("update", CloverValkyriePayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.error("Valkyrie sync failed", e);
            }
        });
    }

    public record Thrust() implements CustomPacketPayload {
        public static final Type<Thrust> TYPE =
                new Type<>(ResourceLocation.parse("ixnetix:valkyrie_thrust"));
        /**
         * The unit codec writes nothing and always decodes to the same instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Thrust> STREAM_CODEC = StreamCodec.unit(new Thrust());

        @Override public Type<Thrust> type() { return TYPE; }
        public static void handle(Thrust payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Player sender = context.player();
                // Work runs only when the sender is a ServerPlayer; otherwise it is silently
                // skipped.
                if (sender instanceof ServerPlayer player) CloverValkyrieHandler.thrust(player);
            });
        }
    }
}
