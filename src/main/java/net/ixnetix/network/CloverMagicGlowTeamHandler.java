/*
 * Each server tick, a player who is glowing and has a valid active magic type is put on a
 * scoreboard team named for that type and given its glow color; otherwise they are taken back off.
 * On the first switch into a glow team, the name of any other team the player was on is saved in
 * the player's persistent data. restorePreviousTeam rejoins that saved team, or just leaves the
 * glow team if it is gone or absent, and then clears the key. Logout runs the same restore so the
 * player is not left on a glow team.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicGlowTeamHandler {
    private static final String GLOW_TEAM_PREFIX = "bcglow_";
    private static final String PREVIOUS_TEAM_KEY = "ixnetix_glow_previous_team";

    private CloverMagicGlowTeamHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Team changes happen only on the server; the client-side check guards alongside the
        // ServerPlayer test.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        updateGlowTeam(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restorePreviousTeam(player);
        }
    }

    private static void updateGlowTeam(ServerPlayer player) {
        if (!player.hasEffect(MobEffects.GLOWING)) {
            restorePreviousTeam(player);
            return;
        }

        int magicType = CloverMagicServerHandler.getActiveMagicType(player);
        // Out-of-range types, including any negative value, are handled like no glow: the player
        // goes back to the saved team.
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            restorePreviousTeam(player);
            return;
        }

        Scoreboard scoreboard = player.getScoreboard();
        String playerName = player.getScoreboardName();
        PlayerTeam currentTeam = scoreboard.getPlayersTeam(playerName);
        String desiredTeamName = glowTeamName(magicType);
        // Already on the right glow team, so nothing changes and the team saved at the first
        // switch stays stored.
        if (currentTeam != null && desiredTeamName.equals(currentTeam.getName())) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // Only a non-glow team is remembered, so moving from one glow team to another (bcglow_1 to
        // bcglow_3 after a magic change) keeps the team saved earlier. A leftover key is dropped
        // when the player had no team at all.
        if (currentTeam != null && !isGlowTeam(currentTeam.getName())) {
            data.putString(PREVIOUS_TEAM_KEY, currentTeam.getName());
        } else if (currentTeam == null && data.contains(PREVIOUS_TEAM_KEY)) {
            data.remove(PREVIOUS_TEAM_KEY);
        }
        scoreboard.addPlayerToTeam(playerName, getOrCreateGlowTeam(scoreboard, magicType));
    }

    private static void restorePreviousTeam(ServerPlayer player) {
        Scoreboard scoreboard = player.getScoreboard();
        String playerName = player.getScoreboardName();
        PlayerTeam currentTeam = scoreboard.getPlayersTeam(playerName);
        CompoundTag data = player.getPersistentData();
        // Not being on a glow team means there is nothing to undo, so only the key is cleared;
        // this path runs every tick for non-glowing players.
        if (currentTeam == null || !isGlowTeam(currentTeam.getName())) {
            data.remove(PREVIOUS_TEAM_KEY);
            return;
        }

        if (data.contains(PREVIOUS_TEAM_KEY)) {
            PlayerTeam previousTeam = scoreboard.getPlayerTeam(data.getString(PREVIOUS_TEAM_KEY));
            // The saved name may point to a team removed since, or to a glow team; in either case
            // the player just leaves the glow team.
            if (previousTeam == null || isGlowTeam(previousTeam.getName())) {
                scoreboard.removePlayerFromTeam(playerName, currentTeam);
            } else {
                scoreboard.addPlayerToTeam(playerName, previousTeam);
            }
        } else {
            scoreboard.removePlayerFromTeam(playerName, currentTeam);
        }

        data.remove(PREVIOUS_TEAM_KEY);
    }

    /**
     * Reuses or registers the team for this type and sets its color on every call, so an existing
     * team that was recolored is put back to the CloverMagicData color.
     */
    private static PlayerTeam getOrCreateGlowTeam(Scoreboard scoreboard, int magicType) {
        String teamName = glowTeamName(magicType);
        PlayerTeam team = scoreboard.getPlayerTeam(teamName);
        if (team == null) {
            team = scoreboard.addPlayerTeam(teamName);
        }

        ChatFormatting color = CloverMagicData.magicGlowColor(magicType);
        if (team.getColor() != color) {
            team.setColor(color);
        }
        return team;
    }

    private static String glowTeamName(int magicType) {
        return GLOW_TEAM_PREFIX + magicType;
    }

    /**
     * The prefix alone marks a glow team, so any other team whose name starts with it is treated
     * the same way.
     */
    private static boolean isGlowTeam(String teamName) {
        return teamName != null && teamName.startsWith(GLOW_TEAM_PREFIX);
    }
}
