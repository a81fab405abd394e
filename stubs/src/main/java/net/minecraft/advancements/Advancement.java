// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRewards rewards,
                          Map<String, Criterion<?>> criteria, AdvancementRequirements requirements, boolean sendsTelemetryEvent) {
    public Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRewards rewards,
                       Map<String, Criterion<?>> criteria, AdvancementRequirements requirements, boolean sendsTelemetryEvent, Optional<Component> name) {
        // The name argument is dropped: name() is worked out from the display title instead of
        // being kept.
        this(parent, display, rewards, criteria, requirements, sendsTelemetryEvent);
    }

    /**
     * Gives the bare display title, or empty with no display, unlike the game, where name is a
     * stored component built with brackets and hover text.
     */
    public Optional<Component> name() { return display.map(DisplayInfo::getTitle); }
}
