// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.fluids;

/** What a fluid is like to entities and light, apart from how it flows. */
public class FluidType {
    private final String descriptionId;
    private final boolean canSwim, canDrown, canExtinguish, canHydrate;
    private final int lightLevel;
    private final double motionScale;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.canSwim = properties.canSwim;
        this.canDrown = properties.canDrown;
        this.canExtinguish = properties.canExtinguish;
        this.canHydrate = properties.canHydrate;
        this.lightLevel = properties.lightLevel;
        this.motionScale = properties.motionScale;
    }

    public String getDescriptionId() { return descriptionId; }
    public boolean canSwim() { return canSwim; }
    public boolean canDrownIn() { return canDrown; }
    public boolean canExtinguish() { return canExtinguish; }
    public boolean canHydrate() { return canHydrate; }
    public int getLightLevel() { return lightLevel; }
    public double motionScale() { return motionScale; }

    public static final class Properties {
        /**
         * Left unset, the description id in this stub is a fixed water key; NeoForge instead
         * builds it from the fluid type's registry name.
         */
        private String descriptionId = "block.minecraft.water";
        private boolean canSwim = true, canDrown = true, canExtinguish, canHydrate;
        private int lightLevel;
        private double motionScale = 0.014;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) { descriptionId = id; return this; }
        public Properties canSwim(boolean v) { canSwim = v; return this; }
        public Properties canDrown(boolean v) { canDrown = v; return this; }
        public Properties canExtinguish(boolean v) { canExtinguish = v; return this; }
        public Properties canHydrate(boolean v) { canHydrate = v; return this; }
        public Properties lightLevel(int v) { lightLevel = v; return this; }
        public Properties motionScale(double v) { motionScale = v; return this; }
    }
}
