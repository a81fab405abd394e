// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.food;

/** A player's hunger; nothing reads it here, so the values set are not kept. */
public class FoodData {
    public void setFoodLevel(int foodLevel) {
    }

    public void setSaturation(float saturation) {
    }
}
