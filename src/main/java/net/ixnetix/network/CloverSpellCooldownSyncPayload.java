/*
 * Carries spell cooldowns, maximum cooldowns, mastery levels and XP, and active-spell bytes from
 * server to client. Each int array is written as a varint length followed by varint values, in a
 * fixed order that read must mirror. On read, each array length is capped at 1024, and the
 * trailing active-spell bytes are optional and limited to 128. handle defers to the main thread
 * and, only on the client distribution, calls the client handler by class name.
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
 * Sends spell cooldowns, mastery progress and active spells from the server to
 * the client; the client side is handled reflectively so the server never loads it.
 */
public record CloverSpellCooldownSyncPayload(int[] ticks, int[] maxTicks,
                                             int[] levels, int[] masteryXp,
                                             int[] masteryXpNeeded, byte[] activeSpells)
        implements CustomPacketPayload {
    /**
     * Channel identifier; both sides must use the same namespace and path.
     */
    public static final CustomPacketPayload.Type<CloverSpellCooldownSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "ixnetix", "clover_spell_cooldown_sync"));

    /**
     * Encoding and decoding both go through the record's own write and read methods.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverSpellCooldownSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverSpellCooldownSyncPayload::write, CloverSpellCooldownSyncPayload::read);

    @Override
    public CustomPacketPayload.Type<CloverSpellCooldownSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // ticks and maxTicks are written inline in the same length-then-values layout as
        // writeArray.
        buf.writeVarInt(ticks.length);
        for (int value : ticks) {
            buf.writeVarInt(value);
        }
        buf.writeVarInt(maxTicks.length);
        for (int value : maxTicks) {
            buf.writeVarInt(value);
        }
        writeArray(buf, levels);
        writeArray(buf, masteryXp);
        writeArray(buf, masteryXpNeeded);
        buf.writeByteArray(activeSpells);
    }

    private static CloverSpellCooldownSyncPayload read(RegistryFriendlyByteBuf buf) {
        // The cap bounds how many entries the reader allocates and reads, whatever length the
        // buffer claims.
        int count = Math.min(buf.readVarInt(), 1024);
        int[] ticks = new int[count];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = buf.readVarInt();
        }
        int maxCount = Math.min(buf.readVarInt(), 1024);
        int[] maxTicks = new int[maxCount];
        for (int i = 0; i < maxTicks.length; i++) {
            maxTicks[i] = buf.readVarInt();
        }
        int[] levels = readArray(buf);
        int[] masteryXp = readArray(buf);
        int[] masteryXpNeeded = readArray(buf);
        // An empty remainder decodes as no active spells instead of failing; a longer array is
        // rejected by the 128-byte limit.
        byte[] activeSpells = buf.isReadable() ? buf.readByteArray(128) : new byte[0];
        return new CloverSpellCooldownSyncPayload(ticks, maxTicks, levels, masteryXp, masteryXpNeeded,
                activeSpells);
    }

    /**
     * Writes the length first so readArray knows how many varints follow.
     */
    private static void writeArray(RegistryFriendlyByteBuf buf, int[] values) {
        buf.writeVarInt(values.length);
        for (int value : values) {
            buf.writeVarInt(value);
        }
    }

    private static int[] readArray(RegistryFriendlyByteBuf buf) {
        int count = Math.min(buf.readVarInt(), 1024);
        int[] values = new int[count];
        for (int i = 0; i < values.length; i++) {
            values[i] = buf.readVarInt();
        }
        return values;
    }

    public static void handle(CloverSpellCooldownSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a dedicated server the packet is ignored.
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // The class is resolved by name at run time so server code never references it
                // directly; a failed lookup or call is logged as a warning and the packet is
                // dropped.
                Class.forName("net.ixnetix.network.CloverSpellCooldownSyncClientHandler")
                        .getMethod("handle", CloverSpellCooldownSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                IxnetixMod.LOGGER.warn(
                        "Failed to handle Black Clover spell cooldown sync packet", e);
            }
        });
    }
}
