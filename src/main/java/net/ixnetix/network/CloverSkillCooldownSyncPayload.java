/*
 * Syncs six skill cooldown counts, in ticks, to the client. Each count is written and read as a
 * varint in the same field order, so reordering one side alone would shift every value. On receipt
 * the work is queued to the game thread. It is skipped outside a client distribution and otherwise
 * forwarded by reflection to the client handler.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverSkillCooldownSyncPayload(int manaSkinTicks, int manaZoneTicks, int manaMethodTicks, int kiTicks, int zettenTicks, int legStrengthBoostTicks) implements CustomPacketPayload {
    public static final Type<CloverSkillCooldownSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_skill_cooldown_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSkillCooldownSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverSkillCooldownSyncPayload::write, CloverSkillCooldownSyncPayload::read);

    @Override
    public Type<CloverSkillCooldownSyncPayload> type() {
        return TYPE;
    }

    /**
     * A count of 100 takes one byte and 300 takes two, while a negative count would take five.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.manaSkinTicks);
        buffer.writeVarInt(this.manaZoneTicks);
        buffer.writeVarInt(this.manaMethodTicks);
        buffer.writeVarInt(this.kiTicks);
        buffer.writeVarInt(this.zettenTicks);
        buffer.writeVarInt(this.legStrengthBoostTicks);
    }

    private static CloverSkillCooldownSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverSkillCooldownSyncPayload(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }

    public static void handle(CloverSkillCooldownSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Dedicated servers return here, so the client handler class is never loaded there.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            // Looking the handler up by name keeps a direct reference to it out of this common
            // class; a missing class or method is only logged.
            try {
                Class.forName("net.ixnetix.network.CloverSkillCooldownSyncClientHandler")
                        .getMethod("handle", CloverSkillCooldownSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover skill cooldown sync packet", exception);
            }
        });
    }
}
