/*
 * On each server tick of a living, non-spectator player whose active magic is sword or anti_magic,
 * checks both hands. counterpart maps each demon sword to its Licht form in sword mode, and back
 * in anti_magic mode. A match replaces the stack with a transmuted copy: the licht_slayer_reach
 * modifier is removed, listed custom-data keys are cleared and the swap time is stamped. Particles
 * and a sound follow. The new item has no counterpart in the same mode, so each hand swaps once
 * per mode change.
 */
package net.ixnetix.network;

import java.util.List;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Swaps held demon swords with their Licht counterparts to match the
 * player's active magic (sword or anti magic).
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverSwordAttunement {
    /**
     * Custom-data key holding the game time of the latest swap, written into the new stack.
     */
    public static final String START = "ixnetix_sword_attuned_at";
    public static final int TICKS = 30;
    /**
     * Attribute-modifier id removed from swapped stacks.
     */
    private static final ResourceLocation REACH =
        ResourceLocation.fromNamespaceAndPath("ixnetix", "licht_slayer_reach");

    @SubscribeEvent
    public static void onHeld(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !player.isAlive()
            || player.isSpectator()) {
            return;
        }

        String magic = CloverMagicData.magicId(
            CloverMagicServerHandler.getActiveMagicType(player)
        );
        // Any other magic leaves held swords unchanged, in whichever form they are.
        if (!"sword".equals(magic) && !"anti_magic".equals(magic)) {
            return;
        }

        // true converts to Licht (sword magic); false converts back (anti_magic).
        boolean enter = "sword".equals(magic);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack old = player.getItemInHand(hand);
            Item target = counterpart(old, enter);
            if (target == null) continue;

            // transmuteCopy keeps the stack's components, so the copy reports its own modifiers if
            // it carries any, or else the target item's defaults.
            ItemStack copy = old.transmuteCopy(target);
            ItemAttributeModifiers oldAttributes =
                copy.get(DataComponents.ATTRIBUTE_MODIFIERS);
            // Rework is needed only when the REACH modifier is present; otherwise the copied
            // attributes stay as they are.
            if (oldAttributes != null
                && oldAttributes.modifiers().stream().anyMatch(
                    entry -> entry.modifier().id().equals(REACH)
                )) {
                List<ItemAttributeModifiers.Entry> baseEntries =
                    oldAttributes.modifiers().stream()
                        .filter(entry -> !entry.modifier().id().equals(REACH))
                        .toList();

                ItemAttributeModifiers defaults =
                    old.getItem().components().get(DataComponents.ATTRIBUTE_MODIFIERS);
                // If the rest equals the old item's defaults, the target's defaults are used, so a
                // plain sword plus reach becomes a plain counterpart; any other extra modifiers
                // are kept as they are, with the old tooltip flag.
                ItemAttributeModifiers corrected = defaults != null
                    && defaults.modifiers().equals(baseEntries)
                    ? target.components().get(DataComponents.ATTRIBUTE_MODIFIERS)
                    : new ItemAttributeModifiers(
                        baseEntries,
                        oldAttributes.showInTooltip()
                    );

                copy.set(DataComponents.ATTRIBUTE_MODIFIERS, corrected);

                // Custom model data is dropped only in this reach branch.
                copy.remove(DataComponents.CUSTOM_MODEL_DATA);
            }

            // Clears the listed Licht and visual keys carried over by the copy, then stamps START
            // with the current game time.
            CustomData.update(DataComponents.CUSTOM_DATA, copy, tag -> {
                tag.remove("licht_absorbed_power");
                tag.remove("licht_absorbed_attribute");
                tag.remove("ixnetix_demon_dweller_item_copied_color");
                tag.remove("ixnetix_yuno_dweller_visual");
                tag.remove("ixnetix_asta_sword_visual_variant");
                tag.remove("ixnetix_asta_sword_visual_variant_locked");
                tag.putLong(START, player.level().getGameTime());
            });

            player.setItemInHand(hand, copy);
            // Syncs the changed hand slot to the client right away.
            player.containerMenu.broadcastChanges();

            // 0.6 blocks ahead along the look direction and 0.35 below eye height.
            Vec3 point = player.getEyePosition()
                .add(player.getLookAngle().scale(.6D))
                .add(0D, -.35D, 0D);

            ServerLevel level = player.serverLevel();
            // Entering shows 7 END_ROD particles, leaving shows 4 SQUID_INK, with the same spread
            // and speed.
            level.sendParticles(
                enter ? ParticleTypes.END_ROD : ParticleTypes.SQUID_INK,
                point.x,
                point.y,
                point.z,
                enter ? 7 : 4,
                .10D,
                .13D,
                .10D,
                .025D
            );
            // A null player sends the sound to everyone nearby, the swapping player included;
            // pitch is 1.4 entering and 0.65 leaving.
            level.playSound(
                null,
                player.blockPosition(),
                enter ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS,
                .8F,
                enter ? 1.4F : .65F
            );
        }
    }

    /**
     * Returns null for an empty stack or any item outside the three pairs; enter maps plain to
     * Licht, and otherwise Licht maps to plain.
     */
    private static Item counterpart(ItemStack stack, boolean enter) {
        if (stack.isEmpty()) return null;
        if (enter) {
            if (stack.is(IxnetixModItems.DEMON_SLAYER.get())) {
                return IxnetixModItems.DEMON_SLAYER_LICHT.get();
            }
            if (stack.is(IxnetixModItems.DEMON_DWELLER.get())) {
                return IxnetixModItems.DEMON_DWELLER_LICHT.get();
            }
            if (stack.is(IxnetixModItems.DEMON_DESTROYER.get())) {
                return IxnetixModItems.DEMON_DESTROYER_LICHT.get();
            }
        } else {
            if (stack.is(IxnetixModItems.DEMON_SLAYER_LICHT.get())) {
                return IxnetixModItems.DEMON_SLAYER.get();
            }
            if (stack.is(IxnetixModItems.DEMON_DWELLER_LICHT.get())) {
                return IxnetixModItems.DEMON_DWELLER.get();
            }
            if (stack.is(IxnetixModItems.DEMON_DESTROYER_LICHT.get())) {
                return IxnetixModItems.DEMON_DESTROYER.get();
            }
        }
        return null;
    }
}
