/*
 * Client mirror of a timed final-slash state sent by the server. handle() stores an expiry tick,
 * the level it belongs to and whether the slash has fired, and active() checks them. While the
 * state is active, the movement handler pins the player in place and canCast() gates the cast.
 */
package net.ixnetix.client;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverFinalSlashStatePayload;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverFinalSlashClient {
    private static long until;
    private static boolean fired;
    /**
     * Kept only for an identity check, so any change of level ends the state.
     */
    private static Object level;

    @SubscribeEvent public static void movement(MovementInputUpdateEvent e) {
        if (!active()) return;
        var input = e.getInput();
        input.forwardImpulse = input.leftImpulse = 0.0F;
        input.jumping = input.shiftKeyDown = false;
        var p = e.getEntity();
        p.setSprinting(false);
        p.getAbilities().flying = false;
        p.stopFallFlying();
        var v = p.getDeltaMovement();
        // Horizontal motion is zeroed and upward motion removed, so the player can still fall but
        // not rise.
        p.setDeltaMovement(0.0, Math.min(0.0, v.y), 0.0);
    }
    public static boolean active() {
        var mc = Minecraft.getInstance();
        return mc.level != null && mc.level == level && mc.player != null && mc.player.isAlive() && mc.level.getGameTime() < until;
    }
    public static boolean canCast() {
        return active() && !fired && CloverMagicData.holdsDeathScythe(Minecraft.getInstance().player) && CloverMagicClientState.mana() > 0;
    }
    public static void handle(CloverFinalSlashStatePayload p) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        boolean was = active();
        level = mc.level;
        // With ticks 40 at game time 1000, until becomes 1040 and the state stays active through
        // 1039; ticks 0 ends it at once.
        until = mc.level.getGameTime() + p.ticks();
        fired = p.fired();
        // Switching to spell 4 only on the inactive-to-active change keeps later updates from
        // overriding the player's choice.
        if (p.ticks() > 0 && !was) CloverMagicClientState.setSelectedSpell(4);
    }
    private CloverFinalSlashClient() { }
}
