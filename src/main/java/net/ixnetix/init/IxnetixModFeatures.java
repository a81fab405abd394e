/*
 * Declares the mod's custom world-generation features and ties each to an id under the ixnetix
 * namespace through a deferred register. The holders stay empty until REGISTRY is attached to the
 * mod event bus and the feature registry is built, so calling get() on one before then fails.
 */
package net.ixnetix.init;

import net.ixnetix.dungeon.GravitoHideoutFeature;
import net.ixnetix.worldgen.CloverRedCrystalFeature;
import net.ixnetix.worldgen.CloverWitchesForestFeature;
import net.ixnetix.worldgen.CloverYultimVolcanoFeature;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registreert de custom worldgen features.
 */
public final class IxnetixModFeatures {
    /**
     * Private so the class only carries its static holders and is never instantiated.
     */
    private IxnetixModFeatures() {
    }

    /**
     * Each feature id becomes ixnetix:<name>, which is how worldgen data files refer to it.
     * Renaming an entry means those files no longer match it.
     */
    public static final DeferredRegister<Feature<?>> REGISTRY = DeferredRegister.create(Registries.FEATURE,
            "ixnetix");

    /**
     * Only this entry passes NoneFeatureConfiguration.CODEC itself; the other three use
     * constructors that take no arguments. All four are typed to NoneFeatureConfiguration, so data
     * files pass them no settings.
     */
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> YULTIM_VOLCANO = REGISTRY
            .register("yultim_volcano", () -> new CloverYultimVolcanoFeature(NoneFeatureConfiguration.CODEC));

    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> RED_CRYSTALS = REGISTRY
            .register("red_crystals", CloverRedCrystalFeature::new);

    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> WITCHES_FOREST = REGISTRY
            .register("witches_forest", CloverWitchesForestFeature::new);

    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> GRAVITO_HIDEOUT = REGISTRY
            .register("gravito_hideout", GravitoHideoutFeature::new);
}
