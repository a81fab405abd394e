/*
 * Holds the last bond status payload sent to this client and answers queries from it. The twin
 * cooldown is copied out of the payload and counted down locally once per client tick while a
 * world is loaded and the game is not paused. The state is reset to an empty payload whenever the
 * player logs in or out.
 */
package net.ixnetix.client;

import java.util.List;

import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.ritual.CloverTwinContracts;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverBondClientState {
    private static CloverBondStatusPayload state = new CloverBondStatusPayload(List.of());
    private static int twinCooldown;

    public static void update(CloverBondStatusPayload payload) {
        state = payload;
        // Negative cooldowns from the payload are held as 0.
        twinCooldown = Math.max(0, payload.twinCooldownTicks());
    }

    public static int twinCooldownTicks() {
        return twinCooldown;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        if (twinCooldown > 0 && client.level != null && !client.isPaused()) {
            twinCooldown--;
        }
    }

    public static int armBargainStatus() {
        return state.armBargainStatus();
    }

    public static boolean unlocked() {
        return state.unlocked();
    }

    public static List<CloverBondStatusPayload.Entry> entries() {
        return state.entries();
    }

    public static CloverBondStatusPayload.Entry unionForm(int formIndex) {
        String name = CloverTwinContracts.contractName(formIndex);
        // An index with no contract name matches no entry.
        if (name.isEmpty()) return null;
        for (CloverBondStatusPayload.Entry entry : state.entries()) {
            // Only twin union entries with that contract name whose stage is not "victorious"
            // count as an active union form.
            if (entry.powerKey().equals("twin_union") && entry.name().equals(name)
                    && !entry.stage().equals("victorious")) return entry;
        }
        return null;
    }

    public static void clear() {
        update(new CloverBondStatusPayload(List.of()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        clear();
    }
}
