// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * No synced values are defined, read or written here; the game's display entities keep
     * transformation, interpolation, billboard, brightness and view range in synced data and save
     * them.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private String billboard = "fixed";
        private int background = 0x40000000;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            if (tag.contains("text")) {
                Component parsed = Component.Serializer.fromJson(tag.getString("text"), registryAccess());
                text = parsed != null ? parsed : Component.empty();
            }
            if (tag.contains("billboard")) billboard = tag.getString("billboard");
            if (tag.contains("background")) background = tag.getInt("background");
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) {
            tag.putString("text", Component.Serializer.toJson(text, registryAccess()));
            tag.putString("billboard", billboard);
            tag.putInt("background", background);
        }
    }
}
