// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID getOwnerUUID();

    Level level();

    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null) return null;
        if (level() instanceof ServerLevel server) return server.getEntity(id) instanceof LivingEntity owner ? owner : null;
        return level().getPlayerByUUID(id);
    }
}
