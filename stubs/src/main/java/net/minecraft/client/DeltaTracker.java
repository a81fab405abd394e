// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client;

/** The client's frame timing; the console runs whole ticks, so the partial tick stays where it was set. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getGameTimeDeltaTicks();

    class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks = 1.0F;

        public void set(float partialTick, float deltaTicks) { this.partialTick = partialTick; this.deltaTicks = deltaTicks; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }
    }
}
