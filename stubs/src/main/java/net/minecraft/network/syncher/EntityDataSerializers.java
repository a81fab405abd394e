// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The value kinds entity data can hold, each with its network id (its place in this list). */
public class EntityDataSerializers {
    /**
     * This stub lists only some of the host's serializers, so an id (its index here) can differ
     * from the host's. For example, ITEM_STACK is 6 here but 7 in the host, where
     * OPTIONAL_COMPONENT comes before it.
     */
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();
    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType(ByteBufCodecs.BYTE));
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
    public static final EntityDataSerializer<Long> LONG = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG));
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
    /**
     * Writes the component as a JSON string of up to 262144 characters; the host's serializer uses
     * its binary component stream codec instead.
     */
    public static final EntityDataSerializer<Component> COMPONENT = register(EntityDataSerializer.forValueType(StreamCodec.of(
            (buf, c) -> buf.writeUtf(Component.Serializer.toJson(c, buf.registryAccess()), 262144),
            buf -> Component.Serializer.fromJson(buf.readUtf(262144), buf.registryAccess()))));
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = register(new EntityDataSerializer<>() {
        @Override public StreamCodec<? super RegistryFriendlyByteBuf, ItemStack> codec() { return ItemStack.OPTIONAL_STREAM_CODEC; }
        @Override public ItemStack copy(ItemStack value) { return value.copy(); }
    });
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));
    public static final EntityDataSerializer<Vector3f> VECTOR3 = register(EntityDataSerializer.forValueType(ByteBufCodecs.VECTOR3F));
    public static final EntityDataSerializer<Quaternionf> QUATERNION = register(EntityDataSerializer.forValueType(ByteBufCodecs.QUATERNIONF));
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = register(EntityDataSerializer.forValueType(StreamCodec.<RegistryFriendlyByteBuf, BlockPos>of(
            (buf, p) -> buf.writeBlockPos(p), buf -> buf.readBlockPos())));
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = register(EntityDataSerializer.forValueType(StreamCodec.<RegistryFriendlyByteBuf, Optional<BlockPos>>of(
            (buf, p) -> buf.writeOptional(p, (b, v) -> b.writeBlockPos(v)), buf -> buf.readOptional(b -> b.readBlockPos()))));
    public static final EntityDataSerializer<Direction> DIRECTION = register(EntityDataSerializer.forValueType(StreamCodec.<RegistryFriendlyByteBuf, Direction>of(
            (buf, d) -> buf.writeDirection(d), buf -> buf.readDirection())));
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = register(EntityDataSerializer.forValueType(StreamCodec.<RegistryFriendlyByteBuf, Optional<UUID>>of(
            (buf, id) -> buf.writeOptional(id, (b, v) -> b.writeUUID(v)), buf -> buf.readOptional(b -> b.readUUID()))));
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = register(new EntityDataSerializer<>() {
        @Override public StreamCodec<? super RegistryFriendlyByteBuf, CompoundTag> codec() { return ByteBufCodecs.COMPOUND_TAG; }
        @Override public CompoundTag copy(CompoundTag value) { return value.copy(); }
    });

    /**
     * Private in this stub, so no other code can add a serializer; the host's registerSerializer
     * is public.
     */
    private static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }

    public static EntityDataSerializer<?> getSerializer(int id) { return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null; }

    public static int getSerializedId(EntityDataSerializer<?> serializer) { return SERIALIZERS.indexOf(serializer); }

    private EntityDataSerializers() {}
}
