/*
 * Sends two input flags, whether jump is pressed and whether the player is descending, and passes
 * them with the context's player to CloverSkillCooldownServerHandler.handleManaZoneInput. Encoding
 * writes the flags in a fixed order and decoding reads them back in that same order.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverManaZoneInputPayload(boolean jumpPressed, boolean descending) implements CustomPacketPayload {
    public static final Type<CloverManaZoneInputPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_zone_input")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaZoneInputPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverManaZoneInputPayload::write, CloverManaZoneInputPayload::read);

    @Override
    public Type<CloverManaZoneInputPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(jumpPressed);
        buffer.writeBoolean(descending);
    }

    private static CloverManaZoneInputPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the first boolean read becomes
        // jumpPressed, matching the order used in write.
        return new CloverManaZoneInputPayload(buffer.readBoolean(), buffer.readBoolean());
    }

    public static void handle(CloverManaZoneInputPayload payload, IPayloadContext context) {
        // enqueueWork runs the update on the main game thread rather than on the network thread.
        context.enqueueWork(() -> CloverSkillCooldownServerHandler.handleManaZoneInput(
                context.player(),
                payload.jumpPressed(),
                payload.descending()
        ));
    }
}
