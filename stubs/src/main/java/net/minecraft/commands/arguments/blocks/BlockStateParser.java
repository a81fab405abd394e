// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads a block state written as id[property=value,...]{nbt}. */
public class BlockStateParser {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> Component.literal("Unknown block type '" + id + "'"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_PROPERTY = new DynamicCommandExceptionType(p -> Component.literal("Unknown property '" + p + "'"));
    public static final DynamicCommandExceptionType ERROR_INVALID_VALUE = new DynamicCommandExceptionType(v -> Component.literal("Invalid value '" + v + "'"));

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(text), allowNbt);
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String idText = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(idText);
        Optional<? extends Holder<Block>> holder = id == null ? Optional.empty() : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, idText);
        }
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                String name = reader.readString();
                Property<?> property = block.getStateDefinition().getProperty(name);
                // Minecraft moves the cursor back to the property name before reporting an unknown
                // property; here the error points past the name.
                if (property == null) throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, name);
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                String value = reader.readString();
                // Minecraft rejects a property given twice as a duplicate; here a later value for
                // the same property replaces the earlier one in both the state and the map.
                state = setValue(reader, state, property, value, properties);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') nbt = new TagParser(reader).readStruct();
        return new BlockResult(state, properties, nbt);
    }

    private static <T extends Comparable<T>> BlockState setValue(StringReader reader, BlockState state, Property<T> property, String value,
                                                                 Map<Property<?>, Comparable<?>> properties) throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) throw ERROR_INVALID_VALUE.createWithContext(reader, value);
        properties.put(property, parsed.get());
        return state.setValue(property, parsed.get());
    }

    private static boolean isIdChar(char c) { return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/' || c == ':'; }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }
}
