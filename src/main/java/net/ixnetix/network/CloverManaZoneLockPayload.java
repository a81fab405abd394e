/*
 * Carries no data: the payload's type id alone signals a request to lock the Mana Zone target. On
 * receipt it calls CloverSkillCooldownServerHandler.lockManaZoneTarget for the context's player on
 * the main game thread.
 */
package net.ixnetix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CloverManaZoneLockPayload() implements CustomPacketPayload {
    public static final Type<CloverManaZoneLockPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ixnetix", "clover_mana_zone_lock")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CloverManaZoneLockPayload> STREAM_CODEC =
            StreamCodec.ofMember(CloverManaZoneLockPayload::write, CloverManaZoneLockPayload::read);

    @Override
    public Type<CloverManaZoneLockPayload> type() {
        return TYPE;
    }

    /**
     * Nothing is written because the record has no fields, so read must likewise consume nothing
     * and build a fresh instance.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
    }

    private static CloverManaZoneLockPayload read(RegistryFriendlyByteBuf buffer) {
        return new CloverManaZoneLockPayload();
    }

    public static void handle(CloverManaZoneLockPayload payload, IPayloadContext context) {
        // Deferred through enqueueWork so the lock runs on the main game thread, not the network
        // thread.
        context.enqueueWork(() -> CloverSkillCooldownServerHandler.lockManaZoneTarget(context.player()));
    }
}
