// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<ResourceLocation> CUSTOM = Registry.register(BuiltInRegistries.STAT_TYPE, "custom",
            new StatType<>(BuiltInRegistries.CUSTOM_STAT, Component.translatable("stat_type.minecraft.custom")));
    public static final ResourceLocation WALK_ONE_CM = makeCustomStat("walk_one_cm");
    public static final ResourceLocation CROUCH_ONE_CM = makeCustomStat("crouch_one_cm");
    public static final ResourceLocation SPRINT_ONE_CM = makeCustomStat("sprint_one_cm");
    public static final ResourceLocation JUMP = makeCustomStat("jump");
    public static final ResourceLocation PLAY_TIME = makeCustomStat("play_time");
    public static final ResourceLocation FALL_ONE_CM = makeCustomStat("fall_one_cm");
    public static final ResourceLocation FLY_ONE_CM = makeCustomStat("fly_one_cm");
    public static final ResourceLocation DAMAGE_DEALT = makeCustomStat("damage_dealt");
    public static final ResourceLocation DAMAGE_TAKEN = makeCustomStat("damage_taken");
    public static final ResourceLocation DEATHS = makeCustomStat("deaths");
    public static final ResourceLocation MOB_KILLS = makeCustomStat("mob_kills");
    public static final ResourceLocation PLAYER_KILLS = makeCustomStat("player_kills");

    private static ResourceLocation makeCustomStat(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
        // Creates the stat with no formatter, unlike Minecraft, which passes one here so that the
        // distance stats show as lengths and play_time as a time.
        CUSTOM.get(id);
        return id;
    }
}
