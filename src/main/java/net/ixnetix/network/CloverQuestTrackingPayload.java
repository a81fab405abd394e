/*
 * Sends quest tracking state to the client: the quest number, a tracked flag, a state code, three
 * int coordinates, objective and progress text, and a completion flag. The codec writes and reads
 * these fields in one fixed order. On receipt, the game thread looks up a client-side class by
 * name and passes the payload to its static update method.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverQuestTrackingPayload(
        int quest,
        boolean tracked,
        int state,
        int x,
        int y,
        int z,
        String objective,
        String progress,
        boolean complete) implements CustomPacketPayload {
    public static final Type<CloverQuestTrackingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "quest_tracking"));

    /**
     * Sets objective and progress to empty strings and complete to false, so the string fields are
     * never null when write encodes them.
     */
    public CloverQuestTrackingPayload(int quest, boolean tracked, int state, int x, int y, int z) {
        this(quest, tracked, state, x, y, z, "", "", false);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverQuestTrackingPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverQuestTrackingPayload::write, buffer -> {
                // The decoder casts its buffer to RegistryFriendlyByteBuf and reads in exactly the
                // order write uses: var-ints for quest and state, fixed four-byte ints for x, y
                // and z, then the same 512 and 256 character limits.
                RegistryFriendlyByteBuf b = (RegistryFriendlyByteBuf) buffer;
                return new CloverQuestTrackingPayload(b.readVarInt(), b.readBoolean(), b.readVarInt(),
                        b.readInt(), b.readInt(), b.readInt(), b.readUtf(512), b.readUtf(256), b.readBoolean());
            });

    @Override
    public Type<CloverQuestTrackingPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVarInt(quest);
        b.writeBoolean(tracked);
        b.writeVarInt(state);
        b.writeInt(x);
        b.writeInt(y);
        b.writeInt(z);
        // writeUtf throws if a string is longer than its limit, so an objective over 512
        // characters or progress over 256 stops encoding.
        b.writeUtf(objective, 512);
        b.writeUtf(progress, 256);
        b.writeBoolean(complete);
    }

    public static void handle(CloverQuestTrackingPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // The client class is reached only by name. If the class or its static update
                // method is missing, the exception is logged as a warning and that update is
                // dropped.
                Class.forName("net.ixnetix.client.CloverQuestTrackingClientState")
                        .getMethod("update", CloverQuestTrackingPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException ex) {
                IxnetixMod.LOGGER.warn("Failed to sync quest tracking", ex);
            }
        });
    }
}
