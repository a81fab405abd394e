/*
 * Client-to-server request to apply an upgrade identified by category, tree and index, with an
 * amount. It is encoded as four VarInts in a fixed order. `handle` schedules
 * CloverProgressionServerHandler.upgrade on the main thread with the sending player and the raw
 * values.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverProgressionUpgradePayload(int category, int tree, int index, int amount) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CloverProgressionUpgradePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_progression_upgrade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverProgressionUpgradePayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverProgressionUpgradePayload::write,
            CloverProgressionUpgradePayload::read);

    /**
     * The three-argument form requests an amount of 1.
     */
    public CloverProgressionUpgradePayload(int category, int tree, int index) {
        this(category, tree, index, 1);
    }

    @Override
    public CustomPacketPayload.Type<CloverProgressionUpgradePayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(category);
        buffer.writeVarInt(tree);
        buffer.writeVarInt(index);
        // A VarInt keeps small non-negative values to a byte or two, but a negative value takes
        // five bytes.
        buffer.writeVarInt(amount);
    }

    private static CloverProgressionUpgradePayload read(RegistryFriendlyByteBuf buffer) {
        // The arguments are evaluated left to right, so this read order matches the order `write`
        // uses.
        return new CloverProgressionUpgradePayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(CloverProgressionUpgradePayload payload, IPayloadContext context) {
        // The values are forwarded without checks at this point, so any range validation has to
        // happen inside `upgrade`.
        context.enqueueWork(() -> CloverProgressionServerHandler.upgrade(context.player(), payload.category(), payload.tree(), payload.index(), payload.amount()));
    }
}
