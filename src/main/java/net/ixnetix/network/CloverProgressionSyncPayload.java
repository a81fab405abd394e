/*
 * Carries a full snapshot of one player's progression from server to client. STREAM_CODEC pairs
 * write and read, which must handle the fields in the same order. handle moves work to the
 * client's main thread and reaches the client handler by class name through reflection, so this
 * record holds no direct reference to that class.
 */
package net.ixnetix.network;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverProgressionSyncPayload(
        int raceIndex,
        int humanClassIndex,
        int hybridRaceOne,
        int hybridRaceTwo,
        int hybridHumanClassIndex,
        boolean kiUnlocked,
        int level,
        int xp,
        int xpToNext,
        int statPoints,
        int masteryPoints,
        int skillPoints,
        int yul,
        int reputation,
        int merit,
        int[] stats,
        int[] masteries,
        int[] skillRanks,
        int[] missionStates,
        int[] missionProgress,
        int[] missionVariants,
        int[] missionTierCompletions,
        int missionRefreshTicks,
        int[] questStates,
        int[] questProgress,
        boolean stageAssessed,
        boolean saintStage,
        int stageOverride) implements CustomPacketPayload {
    /**
     * This identifier must match the payload registration on both sides.
     */
    public static final Type<CloverProgressionSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_progression_sync"));
    /**
     * ofMember pairs the instance encoder with the static decoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverProgressionSyncPayload> STREAM_CODEC = StreamCodec.ofMember(CloverProgressionSyncPayload::write, CloverProgressionSyncPayload::read);

    @Override
    public Type<CloverProgressionSyncPayload> type() {
        return TYPE;
    }

    /**
     * Fields are written in the order of the record's components. Arrays are prefixed with their
     * length. Moving a write here without moving the matching read shifts every later field.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(raceIndex);
        buffer.writeVarInt(humanClassIndex);
        buffer.writeVarInt(hybridRaceOne);
        buffer.writeVarInt(hybridRaceTwo);
        buffer.writeVarInt(hybridHumanClassIndex);
        buffer.writeBoolean(kiUnlocked);
        buffer.writeVarInt(level);
        buffer.writeVarInt(xp);
        buffer.writeVarInt(xpToNext);
        buffer.writeVarInt(statPoints);
        buffer.writeVarInt(masteryPoints);
        buffer.writeVarInt(skillPoints);
        buffer.writeVarInt(yul);
        buffer.writeVarInt(reputation);
        buffer.writeVarInt(merit);
        writeArray(buffer, stats);
        writeArray(buffer, masteries);
        writeArray(buffer, skillRanks);
        writeArray(buffer, missionStates);
        writeArray(buffer, missionProgress);
        writeArray(buffer, missionVariants);
        writeArray(buffer, missionTierCompletions);
        // This scalar sits between arrays, so its position in both write and read must stay
        // exactly here.
        buffer.writeVarInt(missionRefreshTicks);
        writeArray(buffer, questStates);
        writeArray(buffer, questProgress);
        buffer.writeBoolean(stageAssessed);
        buffer.writeBoolean(saintStage);
        buffer.writeVarInt(stageOverride);
    }

    /**
     * Java evaluates constructor arguments from left to right, so these reads consume the buffer
     * in the same order that write produced it.
     */
    private static CloverProgressionSyncPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverProgressionSyncPayload(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                readArray(buffer),
                readArray(buffer),
                readArray(buffer),
                readArray(buffer),
                readArray(buffer),
                readArray(buffer),
                readArray(buffer),
                buffer.readVarInt(),
                readArray(buffer),
                readArray(buffer),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt());
    }

    /**
     * On a non-client side the queued task returns without doing anything. If the class or method
     * cannot be found or invoked, a warning is logged and the packet is dropped, so the client
     * keeps its previous state.
     */
    public static void handle(CloverProgressionSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!FMLEnvironment.dist.isClient()) {
                return;
            }
            try {
                Class.forName("net.ixnetix.network.CloverProgressionSyncClientHandler").getMethod("handle", CloverProgressionSyncPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover progression sync packet", exception);
            }
        });
    }

    private static void writeArray(RegistryFriendlyByteBuf buffer, int[] values) {
        // A null array is sent as an empty one. For example, [3, 7] goes out as the varints 2, 3,
        // 7, and null goes out as 0.
        int[] safe = values == null ? new int[0] : values;
        buffer.writeVarInt(safe.length);
        for (int value : safe) {
            buffer.writeVarInt(value);
        }
    }

    private static int[] readArray(RegistryFriendlyByteBuf buffer) {
        // A negative length is treated as 0, so this never returns null and never throws on a
        // negative size.
        int[] values = new int[Math.max(0, buffer.readVarInt())];
        for (int index = 0; index < values.length; index++) {
            values[index] = buffer.readVarInt();
        }
        return values;
    }
}
