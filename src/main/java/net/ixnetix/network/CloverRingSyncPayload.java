/*
 * Sends the stacks in eight accessory slots as one network packet. The compact constructor always
 * fixes the list at eight copied stacks. write and read encode and decode them slot by slot with
 * the optional item codec. handle moves the work onto the game thread and, only on the client,
 * passes the payload by reflection to a separate client handler class.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.IxnetixMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverRingSyncPayload(List<ItemStack> accessories) implements CustomPacketPayload {
    public static final Type<CloverRingSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_ring_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverRingSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverRingSyncPayload::write, CloverRingSyncPayload::read);

    /**
     * The list is padded or cut to exactly eight entries, and null entries become empty stacks.
     * For example, a list of three stacks fills slots 3 to 7 with ItemStack.EMPTY, and a null list
     * gives eight empty slots. Each stack is copied, so later changes to the caller's stacks don't
     * alter the payload.
     */
    public CloverRingSyncPayload {
        List<ItemStack> normalized = new java.util.ArrayList<>(8);
        for (int slot = 0; slot < 8; slot++) {
            ItemStack stack = accessories != null && slot < accessories.size() ? accessories.get(slot) : ItemStack.EMPTY;
            normalized.add(stack == null ? ItemStack.EMPTY : stack.copy());
        }
        accessories = List.copyOf(normalized);
    }

    @Override
    public Type<CloverRingSyncPayload> type() {
        return TYPE;
    }

    /**
     * No count is written, because the constructor guarantees eight entries and read always
     * decodes exactly eight.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        for (ItemStack stack : accessories) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        }
    }

    private static CloverRingSyncPayload read(RegistryFriendlyByteBuf buffer) {
        List<ItemStack> accessories = new java.util.ArrayList<>(8);
        for (int slot = 0; slot < 8; slot++) {
            accessories.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
        }
        return new CloverRingSyncPayload(accessories);
    }

    public static void handle(CloverRingSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist != Dist.CLIENT) {
                return;
            }
            try {
                // The client handler is looked up by name at runtime, so this class has no
                // compile-time link to it. Any reflective failure is logged as a warning and not
                // rethrown.
                Class.forName("net.ixnetix.network.CloverRingSyncClientHandler")
                        .getMethod("handle", CloverRingSyncPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                IxnetixMod.LOGGER.warn("Failed to handle Black Clover equipped accessory sync packet", exception);
            }
        });
    }
}
