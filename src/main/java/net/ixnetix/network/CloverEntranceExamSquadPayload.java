/*
 * Carries a player's entrance exam result to the client: a score, an eligibility mask, per-squad
 * member counts, a four-leaf flag and a magic name. The codec writes these fields in declaration
 * order, and read mirrors that order. handle runs on the main thread and does nothing outside the
 * client dist. On the client it opens the squad selection screen by calling a static open method
 * that it finds by reflection.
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

public record CloverEntranceExamSquadPayload(
        int score,
        int eligibleMask,
        int[] memberCounts,
        boolean fourLeaf,
        String magicName
) implements CustomPacketPayload {
    public static final Type<CloverEntranceExamSquadPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "entrance_exam_squads")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverEntranceExamSquadPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverEntranceExamSquadPayload::write, CloverEntranceExamSquadPayload::read);

    @Override
    public Type<CloverEntranceExamSquadPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(score);
        buffer.writeVarInt(eligibleMask);
        // The array length is written ahead of its elements so read knows how many varints follow.
        buffer.writeVarInt(memberCounts.length);
        for (int value : memberCounts) buffer.writeVarInt(value);
        buffer.writeBoolean(fourLeaf);
        // Names longer than 80 characters fail to encode, and read applies the same limit.
        buffer.writeUtf(magicName, 80);
    }

    private static CloverEntranceExamSquadPayload read(RegistryFriendlyByteBuf buffer) {
        int score = buffer.readVarInt();
        int eligible = buffer.readVarInt();
        // A negative count is clamped to zero; a received count of -3, for example, yields an
        // empty members array.
        int count = Math.max(0, buffer.readVarInt());
        // The array is capped at 32 entries, so a large count cannot force a large allocation.
        int[] members = new int[Math.min(32, count)];
        for (int i = 0; i < members.length; i++) members[i] = buffer.readVarInt();
        // Java evaluates constructor arguments left to right, so readBoolean runs before readUtf,
        // matching the order in which write emits them.
        return new CloverEntranceExamSquadPayload(score, eligible, members, buffer.readBoolean(), buffer.readUtf(80));
    }

    public static void handle(CloverEntranceExamSquadPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the task returns at once, so the client screen class is never
            // loaded there.
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            try {
                // A reflection failure, such as a missing class or a missing open method, is
                // logged as a warning instead of propagating.
                Class.forName("net.ixnetix.client.CloverEntranceExamSquadScreen")
                        .getMethod("open", CloverEntranceExamSquadPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to open Entrance Exam squad selection", exception);
            }
        });
    }
}
