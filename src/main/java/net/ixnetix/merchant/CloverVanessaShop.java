/*
 * Runs a two-step cloak sale for Vanessa entities. A main-hand interaction by a server player
 * calls open, which may reveal the Witches' Forest location once, then picks the cloak for the
 * player's squad, stores a Session with a random token, the quoted price and a 1200-tick expiry,
 * and sends clickable yes and no choices. respond matches a clicked token against that session,
 * removes it, rechecks entity, expiry, distance, price and cloak, and only then calls transact to
 * charge Yul and hand over the item. Sessions sit in a static map keyed by player UUID and are
 * dropped on logout and server stop.
 */
package net.ixnetix.merchant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.VanessaEnotecaEntity;
import net.ixnetix.init.CloverCloakItems;
import net.ixnetix.network.CloverProgressionServerHandler;
import net.ixnetix.network.CloverQuestTrackingServerHandler;
import net.ixnetix.progression.CloverPlayerPersistentData;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSquadData;
import net.ixnetix.worldgen.CloverWitchesForest;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Two-step cloak purchase from Vanessa: an offer in chat, confirmed by a clickable yes/no choice. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverVanessaShop {
    /**
     * Cost in Yul for anyone who is not in canonical squad 2.
     */
    public static final int PRICE = 500;
    /**
     * Records which Vanessa made the offer, the token in its buttons, the game time it expires at,
     * and the price and cloak quoted then.
     */
    private record Session(UUID entity, UUID token, long expires, int price, Item cloak) {}
    /**
     * Holds one offer per player; a new open replaces the old session, so buttons from an earlier
     * offer no longer match.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof VanessaEnotecaEntity vanessa)) return;
        // Every interaction with Vanessa is cancelled on both sides, so vanilla entity interaction
        // never runs for her.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        // The event can fire once per hand, and only the main hand on the server opens an offer,
        // so one click sends a single prompt.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        open(player, vanessa);
    }

    public static int price(ServerPlayer p) {
        return CloverSquadData.get(p.server).isCanonicalSquad(p, 2) ? 0 : PRICE;
    }

    public static Item cloak(ServerPlayer p) {
        CloverSquadData s = CloverSquadData.get(p.server);
        // Squad ids in the order of CloverCloakItems.ALL
        int[] ids = {2, 0, 1, 4, 3, 5, 6, 8};
        for (int i = 0; i < ids.length; i++) if (s.isCanonicalSquad(p, ids[i]))
            return CloverCloakItems.ALL.get(i).get();
        return null;
    }

    private static boolean eligible(ServerPlayer p, VanessaEnotecaEntity v) {
        // 36 is a squared distance, so the player must be within 6 blocks, in the same level and
        // able to see her.
        return p.isAlive() && !p.isSpectator() && v.isAlive() && p.level() == v.level()
                && p.distanceToSqr(v) <= 36D && p.hasLineOfSight(v);
    }

    public static UUID open(ServerPlayer p, VanessaEnotecaEntity v) {
        if (!eligible(p, v)) return null;
        CloverWitchesForest forest = CloverWitchesForest.get(p.server.overworld());
        // The forest hint is given once per player: the persistent flag is set before the message,
        // then quest tracking is synced and the data saved.
        if (CloverSquadData.get(p.server).isInSquad(p) && forest.available
                && !p.getPersistentData().getBoolean("ixnetix_story_quest_tracking_forest_revealed")) {
            p.getPersistentData().putBoolean("ixnetix_story_quest_tracking_forest_revealed", true);
            p.sendSystemMessage(Component.literal("Vanessa: Looking for the Witches' Forest? Head to X: "
                    + forest.x + ", Z: " + forest.z + "."));
            CloverQuestTrackingServerHandler.sync(p, 7);
            CloverPlayerPersistentData.save(p);
        }
        Item item = cloak(p);
        // Any earlier session is removed here too, so old buttons stop working once the player has
        // no cloak to buy.
        if (item == null) {
            SESSIONS.remove(p.getUUID());
            p.sendSystemMessage(Component.literal("Vanessa: " + (CloverSquadData.get(p.server).isInSquad(p)
                    ? "I do not have a cloak design for your squad yet."
                    : "Join a squad first, then I can make its cloak for you.")));
            return null;
        }
        UUID token = UUID.randomUUID();
        int cost = price(p);
        // Expiry is current game time plus 1200 ticks: an offer made at tick 5000 stays valid
        // through tick 6200.
        SESSIONS.put(p.getUUID(), new Session(v.getUUID(), token, p.level().getGameTime() + 1200L, cost, item));
        p.sendSystemMessage(Component.literal("Vanessa: Shall I make you a "
                + item.getDescription().getString() + "? "
                + (cost == 0 ? "You're a Black Bull, so it's free!" : "It'll cost " + cost + " Yul.")));
        p.sendSystemMessage(Component.empty().append(choice("[Yes]", "yes", token, ChatFormatting.GREEN))
                .append("  ").append(choice("[No]", "no", token, ChatFormatting.RED)));
        return token;
    }

    private static Component choice(String text, String answer, UUID token, ChatFormatting color) {
        // The click value has the form ixnetix:cloak_offer:yes|no:token. The token ties the
        // click to this one offer.
        return Component.literal(text).withStyle(style -> style.withColor(color)
                .withClickEvent(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, "ixnetix:cloak_offer:"
                        + answer + ":" + token))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(
                        answer.equals("yes") ? "Ask Vanessa to make the cloak" : "Decline Vanessa's offer"))));
    }

    /**
     * Returns 1 after a decline or an attempted purchase, even when transact reports a problem
     * such as too little Yul, and 0 when the offer could not be used.
     */
    public static int respond(ServerPlayer p, UUID token, boolean yes) {
        Session s = SESSIONS.get(p.getUUID());
        // A token from an older prompt fails here because open replaced the session.
        if (s == null || !s.token.equals(token)) {
            p.sendSystemMessage(Component.literal("That offer is no longer active. Speak to Vanessa again."));
            return 0;
        }
        // Removing the session before any further check makes each token single-use; a second
        // click gets the inactive message.
        SESSIONS.remove(p.getUUID());
        if (!yes) {
            p.sendSystemMessage(Component.literal("Vanessa: No problem. Come back if you change your mind!"));
            return 1;
        }
        // Vanessa is found by UUID in the player's current level; an expiry tick equal to the
        // current time still counts as valid.
        if (!(p.serverLevel().getEntity(s.entity) instanceof VanessaEnotecaEntity v)
                || s.expires < p.level().getGameTime() || !eligible(p, v)) {
            p.sendSystemMessage(Component.literal("Speak to Vanessa again to get a new offer."));
            return 0;
        }
        // A squad change since the offer alters the quoted price or cloak, so a fresh offer with a
        // new token is sent instead of charging an amount the player never saw.
        if (price(p) != s.price || cloak(p) != s.cloak) {
            p.sendSystemMessage(Component.literal("Vanessa: Your squad membership changed. Here's the new price."));
            open(p, v);
            return 0;
        }
        p.sendSystemMessage(Component.literal("Vanessa: " + transact(p, v)));
        return 1;
    }

    /**
     * Recomputes price and cloak itself, so it does not depend on a session. The checks run before
     * any change, and Yul is deducted only after the item was added: a wallet of 700 and a cost of
     * 500 leave 200.
     */
    public static String transact(ServerPlayer p, VanessaEnotecaEntity v) {
        if (!eligible(p, v)) return "Move closer to Vanessa.";
        int cost = price(p); int wallet = CloverProgressionData.yul(p);
        if (wallet < cost) return "You need " + cost + " Yul.";
        // Checking for a free slot first avoids trying to add a cloak that has nowhere to go; a
        // failed add is still caught on the next line.
        if (p.getInventory().getFreeSlot() < 0) return "Make room in your inventory first.";
        Item item = cloak(p); if (item == null) return "I need a cloak design for your current squad first.";
        ItemStack cloak = new ItemStack(item); if (!p.getInventory().add(cloak)) return "Make room in your inventory first.";
        // Marks the inventory changed and pushes the inventory and Yul balance to the client.
        CloverProgressionData.setYul(p, wallet - cost); p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges();
        CloverProgressionServerHandler.sync(p);
        return cost == 0 ? "A cloak for a fellow Black Bull. Enjoy!"
                : item.getDescription().getString() + " purchased for " + cost + " Yul.";
    }

    /**
     * Drops the player's open offer so it cannot be answered after rejoining.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { SESSIONS.remove(e.getEntity().getUUID()); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { SESSIONS.clear(); }
}
