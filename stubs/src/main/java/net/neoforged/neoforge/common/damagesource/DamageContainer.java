// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.neoforged.neoforge.common.damagesource;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

/** One hit as it goes through the hurt steps: the original amount, the amount now, and what each reduction took. */
public class DamageContainer {
    public enum Reduction { INVULNERABILITY, MOB_EFFECTS, ARMOR, ENCHANTMENTS, ABSORPTION }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }
    public void setNewDamage(float damage) { this.newDamage = damage; }
    public float getReduction(Reduction type) { return reductions.getOrDefault(type, 0f); }

    /** Takes up to that much off the damage for a reduction step; returns what is left. */
    public float reduce(Reduction type, float amount) {
        float taken = Math.max(0, Math.min(amount, newDamage));
        reductions.merge(type, taken, Float::sum);
        newDamage -= taken;
        return newDamage;
    }
}
