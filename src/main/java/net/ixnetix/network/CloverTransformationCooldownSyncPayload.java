/*
 * Sends per-transformation cooldown ticks and related combat state from server to client. read
 * passes its values to the canonical constructor by position, so the order in write and in read
 * must match the record's component order exactly; swapping two lines would silently put one timer
 * into another field. handle reaches the client state by reflection through the client-only
 * handler, on the game thread.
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

/**
 * Sends the client one tick value per transformation, plus activeTransformation and kikonganRage,
 * then the slash armor and silver guardian ticks, all as VarInts.
 */
public record CloverTransformationCooldownSyncPayload(
        int blackFormTicks,
        int berserkModeTicks,
        int devilUnionTicks,
        int trueDevilUnionTicks,
        int lightningBattleFiendTicks,
        int hellfireIncarnateTicks,
        int spiritDiveTicks,
        int valkyrieTicks,
        int mermaidTicks,
        int activeTransformation,
        int kikonganRage,
        int slashArmorTicks,
        int guardianTicks) implements CustomPacketPayload {
    public static final Type<CloverTransformationCooldownSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath(
                    "ixnetix",
                    "clover_transformation_cooldown_sync"));

    /**
     * ofMember pairs the instance write with the static read: encoding calls write on the payload,
     * and decoding builds a new record from read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverTransformationCooldownSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    CloverTransformationCooldownSyncPayload::write,
                    CloverTransformationCooldownSyncPayload::read);

    @Override
    public Type<CloverTransformationCooldownSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(blackFormTicks);
        buffer.writeVarInt(berserkModeTicks);
        buffer.writeVarInt(devilUnionTicks);
        buffer.writeVarInt(trueDevilUnionTicks);
        buffer.writeVarInt(lightningBattleFiendTicks);
        buffer.writeVarInt(hellfireIncarnateTicks);
        buffer.writeVarInt(spiritDiveTicks);
        buffer.writeVarInt(valkyrieTicks);
        buffer.writeVarInt(mermaidTicks);
        buffer.writeVarInt(activeTransformation);
        buffer.writeVarInt(kikonganRage);
        buffer.writeVarInt(slashArmorTicks);
        buffer.writeVarInt(guardianTicks);
    }

    private static CloverTransformationCooldownSyncPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the thirteen reads fill the
        // components in declaration order, which matches the order in write.
        return new CloverTransformationCooldownSyncPayload(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    public static void handle(CloverTransformationCooldownSyncPayload payload, IPayloadContext context) {
        // The work is queued onto the game thread instead of running where the packet was
        // received, and on a non-client dist it returns before any client class is looked up.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            try {
                Class.forName("net.ixnetix.network.CloverTransformationCooldownSyncClientHandler")
                        .getMethod(
                                "handle",
                                CloverTransformationCooldownSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                // If reflection fails, the error is logged and the update is skipped, so the
                // client keeps its previous cooldown values.
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover transformation cooldown sync packet", exception);
            }
        });
    }
}
