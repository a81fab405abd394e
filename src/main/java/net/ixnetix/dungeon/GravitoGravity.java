/*
 * Each server tick, lowers gravity and raises jump strength for players inside the field that
 * GravitoRock reports around the overworld entrance, and removes both changes once they leave.
 * Both attributes use one modifier id, so the gravity modifier's presence shows whether cleanup is
 * still due. Jump boost grows in steps with depth below the entrance, and fall distance is cleared
 * while inside so landings deal no damage.
 */
package net.ixnetix.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class GravitoGravity {
    /**
     * Both attributes use this id, so one lookup or removal per attribute covers the field.
     */
    private static final ResourceLocation FIELD =
            ResourceLocation.parse("ixnetix:gravito_field");

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Pre event) {
        // Client-side player copies are skipped; the attributes are changed on the server only.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Outside the overworld no entrance is looked up, and null is passed to insideField.
        BlockPos gate = player.level().dimension() == Level.OVERWORLD
                ? GravitoRock.entrance(player.serverLevel())
                : null;
        // Spectators and flying players are excluded, so their movement stays normal.
        boolean inside = GravitoRock.insideField(gate, player.position())
                && !player.isSpectator()
                && !player.getAbilities().flying;
        AttributeInstance gravity = player.getAttribute(Attributes.GRAVITY);
        // Skips all work when the player is outside and no gravity modifier is left to remove; the
        // jump modifier is removed in the same pass, so the gravity modifier stands for both.
        if (!inside && (gravity == null || !gravity.hasModifier(FIELD))) return;

        // Jump boost scales with how far below the entrance the player is.
        double rise = inside ? gate.getY() + 1 - player.getY() : 0.0;
        // Above 60 blocks the boost is 2.75 at rise 67 plus 0.024 per block, rounded to the
        // nearest 1/8 and capped at 4.2: rise 100 gives 3.542, times 8 is 28.3, rounding gives 28,
        // so 3.5. Lower down there are fixed steps: 2.2 above 36, 1.55 above 12, otherwise 0.65.
        double boost = rise > 60.0
                ? Math.min(4.2, Math.round((2.75 + (rise - 67.0) * 0.024) * 8.0) / 8.0)
                : rise > 36.0 ? 2.2 : rise > 12.0 ? 1.55 : 0.65;
        // ADD_MULTIPLIED_TOTAL scales the final gravity by 1 - 0.7, which leaves 30%.
        apply(gravity, inside, -0.7, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        apply(player.getAttribute(Attributes.JUMP_STRENGTH), inside,
                boost, AttributeModifier.Operation.ADD_VALUE);
        if (inside) {
            // Reset on every tick inside, so a fall that ends in the field deals no damage.
            player.fallDistance = 0.0f;
        }
    }

    /**
     * Outside the field it removes the modifier; inside, it adds or replaces the modifier only if
     * it is absent or its amount changed, so it is not rebuilt each tick. Transient modifiers are
     * not saved with the player.
     */
    private static void apply(AttributeInstance attribute, boolean inside, double amount,
                              AttributeModifier.Operation op) {
        if (attribute == null) return;
        AttributeModifier old = attribute.getModifier(FIELD);
        if (!inside) {
            attribute.removeModifier(FIELD);
            return;
        }
        if (old == null || old.amount() != amount) {
            attribute.addOrUpdateTransientModifier(new AttributeModifier(FIELD, amount, op));
        }
    }
}
