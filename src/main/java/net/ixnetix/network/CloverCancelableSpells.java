/*
 * Decides, for each magic kind and spell slot, whether a player has a running effect that this
 * slot would dismiss, and performs the immediate dismissal for a few spells. active only queries
 * the owning handlers and changes nothing. dismissBeforeCharge ends or toggles the matching effect
 * itself and reports whether it did. All effect state is held by those spell handlers, not here.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.server.level.ServerPlayer;

final class CloverCancelableSpells {
    private CloverCancelableSpells() {
    }

    /**
     * Dispatches on the magic id string, and unknown ids or unlisted slots return false. In the
     * mixed && and || cases, && binds tighter, so the branch is true when either spell pair both
     * matches and is active.
     */
    static boolean active(ServerPlayer player, int magic, int spell) {
        return switch (CloverMagicData.magicId(magic)) {
            case "shadow" -> switch (spell) {
                case 4 -> CloverHuntingGroundHandler.active(player);
                case 6 -> CloverSecondSightHandler.active(player);
                case 7 -> CloverMonumentHandler.canDismiss(player);
                default -> false;
            };
            case "spatial" -> CloverFinralGateHandler.matches(magic, spell)
                    && CloverFinralGateHandler.active(player);
            case "spatial_langris" -> CloverSpatialDefense.matches(magic, spell)
                    && CloverSpatialDefense.sameActive(player, false)
                    || CloverSpatialDefense.zoneSpell(magic, spell)
                    && CloverSpatialDefense.sameActive(player, true);
            case "barrier" -> switch (spell) {
                // Slots 0 and 2 both ask about a wall, passing true for slot 0 and false for slot
                // 2; every other barrier slot checks the armed regalia instead.
                case 0, 2 -> CloverKingdom.ownsWall(player, spell == 0);
                default -> CloverRegaliaWeapons.matches(magic, spell)
                        && CloverRegalia.armed(player);
            };
            case "gravity" -> spell == 4 && CloverGravityHandler.flightActive(player);
            case "fire_fuegoleon" -> CloverIgnisColumna.matches(magic, spell)
                    && CloverIgnisColumna.active(player);
            case "lightning" -> CloverMagicServerHandler.isThunderGodBoots(magic, spell)
                    && CloverThunderGodBootsServerHandler.isActive(player)
                    || CloverMagicServerHandler.isThunderGodGloves(magic, spell)
                    && CloverThunderGodGlovesServerHandler.isActive(player);
            case "water_noelle" -> CloverSeaNestHandler.matches(magic, spell)
                    && CloverSeaNestHandler.active(player)
                    || CloverValkyrieHandler.matches(magic, spell)
                            && CloverValkyrieHandler.active(player);
            case "mercury" -> CloverSilverEagle.matches(magic, spell)
                    && CloverSilverEagle.active(player)
                    || CloverSilverShields.matches(magic, spell)
                    && CloverSilverShields.active(player);
            case "mineral" -> CloverTitanSpell.matches(magic, spell)
                    && CloverTitanSpell.active(player);
            // Slot 4 counts only while Neverland is active and not in its black form.
            case "star" -> spell == 4 && CloverNeverlandServerHandler.active(player)
                    && !CloverNeverlandServerHandler.black(player);
            case "thread" -> CloverRedThreadOfFate.matches(magic, spell)
                    && CloverRedThreadOfFate.active(player)
                    || CloverDancingDoll.matches(magic, spell)
                    && CloverDancingDoll.active(player);
            case "wraith" -> CloverSoulAbductor.matches(magic, spell)
                    && CloverSoulAbductor.partyRescueEnabled(player);
            // Matched by spell name rather than slot number, so it follows the name wherever that
            // spell sits.
            case "time_julius" -> "Future Sight".equals(
                    CloverMagicData.spellName(magic, spell))
                    && CloverTemporalBuffs.sighted(player);
            default -> false;
        };
    }

    /**
     * Checks run in this order without looking at the magic id. The first spell that matches is
     * ended or toggled and true is returned; otherwise nothing happens and false is returned. The
     * thunder god spells are toggled, whereas the spatial defense and Valkyrie spells are ended.
     */
    static boolean dismissBeforeCharge(ServerPlayer player, int magic, int spell) {
        if (CloverSpatialDefense.matches(magic, spell)
                || CloverSpatialDefense.zoneSpell(magic, spell)) {
            CloverSpatialDefense.end(player);
            return true;
        }
        if (CloverValkyrieHandler.matches(magic, spell)) {
            CloverValkyrieHandler.stop(player);
            return true;
        }
        if (CloverMagicServerHandler.isThunderGodBoots(magic, spell)) {
            CloverThunderGodBootsServerHandler.toggle(player);
            return true;
        }
        if (CloverMagicServerHandler.isThunderGodGloves(magic, spell)) {
            CloverThunderGodGlovesServerHandler.toggle(player);
            return true;
        }
        return false;
    }
}
