/*
 * Carries a full snapshot of a two-party trade to the client: the partner's name, both offered
 * item lists, both money amounts, the wallet, both accept flags, an accept lock timer and the chat
 * lines. The compact constructor turns nulls into defaults and copies the arrays and stacks. write
 * and read keep exactly the same field order. handle passes the payload to the client-only sync
 * handler on the game thread. On read, item lists are capped at 15 entries and chat at 30 lines.
 */
package net.ixnetix.network;

import java.util.Arrays;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverTradeSyncPayload(
        String partnerName,
        ItemStack[] ownItems,
        ItemStack[] partnerItems,
        int ownMoney,
        int partnerMoney,
        int wallet,
        boolean ownAccepted,
        boolean partnerAccepted,
        int acceptLockTicks,
        String[] chat) implements CustomPacketPayload {
    public static final Type<CloverTradeSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_trade_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverTradeSyncPayload> STREAM_CODEC = StreamCodec.ofMember(
            CloverTradeSyncPayload::write,
            CloverTradeSyncPayload::read);

    /**
     * Each array gets its own copy, so later changes to the caller's arrays or stacks leave the
     * payload unchanged. Null arrays become empty arrays, and null stacks become ItemStack.EMPTY.
     */
    public CloverTradeSyncPayload {
        partnerName = partnerName == null ? "Player" : partnerName;
        ownItems = copyItems(ownItems);
        partnerItems = copyItems(partnerItems);
        chat = chat == null ? new String[0] : Arrays.copyOf(chat, chat.length);
    }

    @Override
    public Type<CloverTradeSyncPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(partnerName, 64);
        writeItems(buffer, ownItems);
        writeItems(buffer, partnerItems);
        buffer.writeVarInt(ownMoney);
        buffer.writeVarInt(partnerMoney);
        buffer.writeVarInt(wallet);
        buffer.writeBoolean(ownAccepted);
        buffer.writeBoolean(partnerAccepted);
        buffer.writeVarInt(acceptLockTicks);
        // The chat count is written before the lines so that read knows how many strings follow; a
        // null line goes out as an empty string, and each line is capped at 224 characters.
        buffer.writeVarInt(chat.length);

        for (String line : chat) {
            buffer.writeUtf(line == null ? "" : line, 224);
        }
    }

    private static CloverTradeSyncPayload read(RegistryFriendlyByteBuf buffer) {
        String partnerName = buffer.readUtf(64);
        ItemStack[] ownItems = readItems(buffer);
        ItemStack[] partnerItems = readItems(buffer);
        int ownMoney = buffer.readVarInt();
        int partnerMoney = buffer.readVarInt();
        int wallet = buffer.readVarInt();
        boolean ownAccepted = buffer.readBoolean();
        boolean partnerAccepted = buffer.readBoolean();
        int acceptLockTicks = buffer.readVarInt();
        int chatSize = Math.max(0, buffer.readVarInt());
        String[] chat = new String[Math.min(30, chatSize)];

        for (int index = 0; index < chat.length; index++) {
            chat[index] = buffer.readUtf(224);
        }
        // The surplus lines are still consumed, so all of the encoded chat is read even when some
        // lines are dropped.
        for (int index = chat.length; index < chatSize; index++) {
            buffer.readUtf(224);
        }

        return new CloverTradeSyncPayload(
                partnerName,
                ownItems,
                partnerItems,
                ownMoney,
                partnerMoney,
                wallet,
                ownAccepted,
                partnerAccepted,
                acceptLockTicks,
                chat);
    }

    public static void handle(CloverTradeSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }

            try {
                Class.forName("net.ixnetix.network.CloverTradeSyncClientHandler")
                        .getMethod("handle", CloverTradeSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover trade sync packet", exception);
            }
        });
    }

    /**
     * The length is written first, then each stack through the optional codec, which accepts empty
     * stacks, so empty slots survive the round trip.
     */
    private static void writeItems(RegistryFriendlyByteBuf buffer, ItemStack[] items) {
        buffer.writeVarInt(items.length);
        for (ItemStack stack : items) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        }
    }

    private static ItemStack[] readItems(RegistryFriendlyByteBuf buffer) {
        // The declared length is clamped to the range 0 to 15, so a count of 20 gives a 15-slot
        // array and a negative count gives an empty one.
        int length = Math.min(15, Math.max(0, buffer.readVarInt()));
        ItemStack[] items = new ItemStack[length];

        for (int index = 0; index < length; index++) {
            items[index] = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
        }

        return items;
    }

    private static ItemStack[] copyItems(ItemStack[] items) {
        if (items == null) {
            return new ItemStack[0];
        }

        ItemStack[] copy = new ItemStack[items.length];
        for (int index = 0; index < items.length; index++) {
            copy[index] = items[index] == null ? ItemStack.EMPTY : items[index].copy();
        }
        return copy;
    }
}
