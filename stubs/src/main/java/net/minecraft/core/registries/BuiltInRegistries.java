// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;

/** The built-in registries. Vanilla entries are added by the classes that hold them (Items, Blocks, ...) as they load. */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents");
    public static final Registry<Fluid> FLUID = make(Registries.FLUID, "empty", "net.minecraft.world.level.material.Fluids");
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null, "net.minecraft.world.effect.MobEffects");
    public static final Registry<Block> BLOCK = make(Registries.BLOCK, "air", "net.minecraft.world.level.block.Blocks");
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig", "net.minecraft.world.entity.EntityType");
    public static final Registry<Item> ITEM = make(Registries.ITEM, "air", "net.minecraft.world.item.Items");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null, "net.minecraft.core.particles.ParticleTypes");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null, "net.minecraft.world.inventory.MenuType");
    public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null, "net.minecraft.world.entity.ai.attributes.Attributes");
    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = make(Registries.ARMOR_MATERIAL, null, "net.minecraft.world.item.ArmorMaterials");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null, "net.minecraft.world.item.CreativeModeTabs");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE, null, "net.minecraft.core.component.DataComponents");
    public static final Registry<Feature<?>> FEATURE = make(Registries.FEATURE, null);
    public static final Registry<GameEvent> GAME_EVENT = make(Registries.GAME_EVENT, null, "net.minecraft.world.level.gameevent.GameEvent");
    public static final Registry<RecipeType<?>> RECIPE_TYPE = make(Registries.RECIPE_TYPE, null, "net.minecraft.world.item.crafting.RecipeType");
    public static final Registry<StatType<?>> STAT_TYPE = make(Registries.STAT_TYPE, null, "net.minecraft.stats.Stats");
    public static final Registry<ResourceLocation> CUSTOM_STAT = make(Registries.CUSTOM_STAT, null, "net.minecraft.stats.Stats");
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = make(Registries.BIOME_SOURCE, null);

    private BuiltInRegistries() {}

    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String defaultKey, String... bootstrapClasses) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultKey == null ? null : ResourceLocation.withDefaultNamespace(defaultKey), bootstrapClasses);
        Registry.register(REGISTRY, key.location(), registry);
        return registry;
    }
}
