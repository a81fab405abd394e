/*
 * Gives each broom a lifetime of 6000 ticks measured on its owner's own counter, which rises once
 * per server player tick and survives cloning, so time passes only while the owner ticks. A ridden
 * broom has its deadline pushed back at every check. A broom without a deadline adopts the owner's
 * stored one when it is the owner's active broom.
 */
package net.ixnetix.network;

import java.util.UUID;

import net.ixnetix.entity.BroomEntityEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBroomLifetime {
    private static final String CLOCK = "ixnetix_broom_online_ticks";
    private static final String END = "ixnetix_broom_expires";

    public static void register(ServerPlayer player, BroomEntityEntity broom) {
        // Deadline is the owner's counter plus 6000, e.g. counter 12000 gives 18000.
        broom.getPersistentData().putLong(END, player.getPersistentData().getLong(CLOCK) + 6000L);
    }

    public static boolean expired(ServerPlayer player, BroomEntityEntity broom) {
        CompoundTag data = broom.getPersistentData();
        // While carrying a passenger it never expires, and each check restarts the 6000-tick
        // window.
        if (broom.isVehicle()) {
            register(player, broom);
            return false;
        }
        if (!data.contains(END)) {
            CompoundTag owner = player.getPersistentData();
            if (owner.hasUUID("ixnetix_active_broom") && owner.getUUID("ixnetix_active_broom").equals(broom.getUUID())
                    && owner.contains(END)) data.putLong(END, owner.getLong(END)); else register(player, broom);
        }
        return player.getPersistentData().getLong(CLOCK) >= data.getLong(END);
    }

    public static boolean expired(BroomEntityEntity broom) {
        if (!(broom.level() instanceof ServerLevel level) || broom.ownerUuid().isEmpty()) return false;
        // An owner not found online leaves the broom unexpired.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer((UUID) broom.ownerUuid().get());
        return player != null && expired(player, broom);
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getPersistentData().putLong(CLOCK, player.getPersistentData().getLong(CLOCK) + 1L);
        }
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Copies the counter to the new player object so existing broom deadlines stay measured on
        // the same clock.
        event.getEntity().getPersistentData().putLong(CLOCK, event.getOriginal().getPersistentData().getLong(CLOCK));
    }

    private CloverBroomLifetime() {}
}
