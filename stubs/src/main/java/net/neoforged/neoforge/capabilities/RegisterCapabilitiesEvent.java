// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects which block entity types offer which capabilities; getCapability asks them. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    private record Key(BlockCapability<?, ?> capability, BlockEntityType<?> type) {
    }

    private static final Map<Key, ICapabilityProvider<?, ?, ?>> PROVIDERS = new HashMap<>();

    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType, ICapabilityProvider<? super BE, C, T> provider) {
        synchronized (PROVIDERS) { PROVIDERS.put(new Key(capability, blockEntityType), provider); }
    }

    /** The capability that the block entity at that place offers, or null. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T, C> T getCapability(BlockCapability<T, C> capability, Level level, BlockPos pos, C context) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return null;
        ICapabilityProvider provider;
        synchronized (PROVIDERS) { provider = PROVIDERS.get(new Key(capability, be.getType())); }
        return provider == null ? null : (T) provider.getCapability(be, context);
    }
}
