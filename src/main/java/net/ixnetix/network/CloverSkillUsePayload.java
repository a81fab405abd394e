/*
 * Carries a skill use request that holds a skill index and an alternate flag. The handler runs on
 * the game thread and passes the sending player's request to CloverSkillCooldownServerHandler,
 * unless that player's second sight is active.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSkillUsePayload(int skillIndex, boolean alternate) implements CustomPacketPayload {
    public static final Type<CloverSkillUsePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_skill_use"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSkillUsePayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverSkillUsePayload::write, CloverSkillUsePayload::read);

    @Override
    public Type<CloverSkillUsePayload> type() {
        return TYPE;
    }

    /**
     * The index is a varint and the flag takes one byte, so index 2 with the flag set encodes as
     * two bytes.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.skillIndex);
        buffer.writeBoolean(this.alternate);
    }

    private static CloverSkillUsePayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverSkillUsePayload(buffer.readVarInt(), buffer.readBoolean());
    }

    public static void handle(CloverSkillUsePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // While second sight is active the request is dropped silently and no reply is sent.
            if (!CloverSecondSightHandler.active(context.player())) CloverSkillCooldownServerHandler.handleUse(
                    context.player(),
                    payload.skillIndex(),
                    payload.alternate()
            );
        });
    }
}
