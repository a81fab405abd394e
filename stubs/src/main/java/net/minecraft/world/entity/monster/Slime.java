// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    /** A slime's jump carries it forward in the direction it faces. */
    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        setDeltaMovement(getDeltaMovement().add(-Math.sin(Math.toRadians(getYRot())) * 0.2D, 0.0D, Math.cos(Math.toRadians(getYRot())) * 0.2D));
    }
}
