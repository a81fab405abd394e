/*
 * Creates a DeferredRegister of global loot modifier codecs under the "ixnetix" namespace, with
 * one entry for the clover luck modifier.
 */
package net.ixnetix.init;

import com.mojang.serialization.MapCodec;

import net.ixnetix.loot.CloverLuckLootModifier;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class IxnetixModLootModifiers {
    /**
     * The class only holds static registry handles, so it is never instantiated.
     */
    private IxnetixModLootModifiers() {
    }

    /**
     * Entries are codecs that decode modifier data files, not modifier instances.
     */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> REGISTRY = 
        DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "ixnetix");

    /**
     * Data files select this codec as "ixnetix:luck_bonus".
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<CloverLuckLootModifier>> LUCK_BONUS = 
        REGISTRY.register("luck_bonus", () -> CloverLuckLootModifier.CODEC);
}
