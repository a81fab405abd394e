/*
 * Registers a built-in client resource pack from the mod's resourcepacks/vanilla_terrain folder
 * when pack finders are collected on the mod bus, but only if none of the three listed mods is
 * loaded.
 */
package net.ixnetix.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * Adds the built-in vanilla terrain resource pack when neither Sodium, Embeddium nor Iris is loaded.
 */
@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverTerrainShaderPack {
    private CloverTerrainShaderPack() {
    }

    @SubscribeEvent
    public static void addPack(AddPackFindersEvent event) {
        // If any one of sodium, embeddium or iris is loaded, no pack is added at all.
        if (!ModList.get().isLoaded("sodium") && !ModList.get().isLoaded("embeddium") && !ModList.get().isLoaded("iris")) {
            // The true flag keeps the pack always active, and Pack.Position.TOP puts it above
            // other packs so its assets take precedence.
            event.addPackFinders(
                    ResourceLocation.fromNamespaceAndPath("ixnetix", "resourcepacks/vanilla_terrain"),
                    PackType.CLIENT_RESOURCES,
                    Component.literal("Block Clover terrain effects"),
                    PackSource.BUILT_IN,
                    true,
                    Pack.Position.TOP
            );
        }
    }
}
