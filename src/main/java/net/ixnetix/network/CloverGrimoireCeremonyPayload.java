/*
 * Carries a grimoire ceremony to clients: the player's id, magic type, four-leaf flag, a start and
 * end point, and three scale axes. STREAM_CODEC writes and reads the fields one by one, and read
 * clamps each scale through GrimoireItem.clampScale, so a decoded payload only holds clamped
 * scales. handle queues its work on the receiving side's main thread. That work builds the book
 * stack and passes it, with the two points, to a static spawn method found by reflection. Lookup
 * or invocation failures are logged rather than thrown.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.item.GrimoireItem;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Drouot's grimoire ceremony: the book of the given magic type descends from start to end for the
 * named player, with the scale the granted grimoire will have.
 */
public record CloverGrimoireCeremonyPayload(UUID player, int magicType, boolean fourLeaf,
        double startX, double startY, double startZ, double endX, double endY, double endZ,
        float scaleX, float scaleY, float scaleZ) implements CustomPacketPayload {
    public static final Type<CloverGrimoireCeremonyPayload> TYPE = new Type<>(
            ResourceLocation.parse("ixnetix:grimoire_ceremony"));

    /**
     * ofMember pairs the instance write with the static read; scales go out as given and are
     * clamped only when decoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CloverGrimoireCeremonyPayload> STREAM_CODEC = StreamCodec
            .ofMember(CloverGrimoireCeremonyPayload::write, CloverGrimoireCeremonyPayload::read);

    @Override
    public Type<CloverGrimoireCeremonyPayload> type() {
        return TYPE;
    }

    /**
     * Must stay in the same order as read().
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(this.player);
        // VarInt keeps small non-negative magic types to one or two bytes; a negative value takes
        // five.
        buf.writeVarInt(this.magicType);
        buf.writeBoolean(this.fourLeaf);
        buf.writeDouble(this.startX);
        buf.writeDouble(this.startY);
        buf.writeDouble(this.startZ);
        buf.writeDouble(this.endX);
        buf.writeDouble(this.endY);
        buf.writeDouble(this.endZ);
        buf.writeFloat(this.scaleX);
        buf.writeFloat(this.scaleY);
        buf.writeFloat(this.scaleZ);
    }

    private static CloverGrimoireCeremonyPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads consume the buffer in
        // the order write produced it.
        return new CloverGrimoireCeremonyPayload(buf.readUUID(), buf.readVarInt(), buf.readBoolean(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                GrimoireItem.clampScale(buf.readFloat()), GrimoireItem.clampScale(buf.readFloat()),
                GrimoireItem.clampScale(buf.readFloat()));
    }

    public Vec3 start() {
        return new Vec3(this.startX, this.startY, this.startZ);
    }

    public Vec3 end() {
        return new Vec3(this.endX, this.endY, this.endZ);
    }

    public static void handle(CloverGrimoireCeremonyPayload payload, IPayloadContext context) {
        // The client class is found by name, so this record never refers to it directly. The book
        // drawn is the same stack the ceremony grants.
        context.enqueueWork(() -> {
            ItemStack book = GrimoireItem.createForMagicType(payload.magicType, payload.fourLeaf,
                    payload.scaleX, payload.scaleY, payload.scaleZ);
            try {
                // invoke is called with a null target, so spawn must be static and take exactly
                // these five parameter types.
                Class.forName("net.ixnetix.client.CloverGrimoireCeremonyVisuals")
                        .getMethod("spawn", ItemStack.class, Vec3.class, Vec3.class, boolean.class, UUID.class)
                        .invoke(null, book, payload.start(), payload.end(), payload.fourLeaf, payload.player);
            } catch (ReflectiveOperationException e) {
                // An exception thrown inside spawn arrives wrapped in InvocationTargetException, a
                // ReflectiveOperationException, so it is logged here too.
                IxnetixMod.LOGGER.warn("Grimoire ceremony sync failed", e);
            }
        });
    }
}
