package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.network.CloverStarFestivalPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class CloverStarFestivalClientState {
    private static List<SquadResult> squads = List.of();
    private static List<String> rewards = List.of();
    private static int miniTicks;
    private static int noticeTicks;
    private static int noticeRemainingTicks;

    private CloverStarFestivalClientState() {
    }

    public static void update(CloverStarFestivalPayload payload) {
        squads = parseSquads(payload.squadLines());
        rewards = parseRewards(payload.rewardLines());
        // Resetting to 0 hides any banner left from earlier results until showMini is called
        // again.
        miniTicks = 0;
    }

    public static List<SquadResult> squads() {
        return squads;
    }

    public static List<String> rewards() {
        return rewards;
    }

    public static void showMini() {
        // 360 ticks, which is 18 s at 20 ticks per second.
        miniTicks = 20 * 18;
    }

    public static void showCountdownNotice(int ticksRemaining) {
        noticeRemainingTicks = Math.max(0, ticksRemaining);
        // With 10 s (200 ticks) or less to go, the notice lasts exactly the remaining time.
        // Otherwise it shows for 240 ticks while the countdown runs. For example, 6000 ticks shows
        // "5m 0s" and disappears at "4m 48s". A negative input zeroes both timers.
        noticeTicks = ticksRemaining <= 20 * 10 ? noticeRemainingTicks : 20 * 12;
    }

    public static void tick() {
        if (miniTicks > 0) {
            miniTicks--;
        }
        if (noticeTicks > 0) {
            noticeTicks--;
            if (noticeRemainingTicks > 0) {
                noticeRemainingTicks--;
            }
            // The notice ends when the countdown reaches zero, even if display time remains.
            if (noticeRemainingTicks <= 0) {
                noticeTicks = 0;
            }
        }
    }

    public static void renderMini(GuiGraphics graphics, Minecraft minecraft) {
        if (miniTicks <= 0 || squads.isEmpty()) {
            if (noticeTicks > 0) {
                renderNotice(graphics, minecraft);
            }
            return;
        }

        // The first parsed line is treated as the winner, whatever its rank field says.
        SquadResult winner = squads.get(0);
        int width = Math.max(190, minecraft.font.width(winner.name()) + 78);
        int x = graphics.guiWidth() / 2 - width / 2;
        int y = 18;
        graphics.fill(x, y, x + width, y + 42, 0xCC07111D);
        graphics.fill(x, y, x + width, y + 2, 0xFFFFD45A);
        graphics.drawCenteredString(minecraft.font, "Star Awards Festival", x + width / 2, y + 7, 0xFFFFE7AA);
        graphics.drawCenteredString(
                minecraft.font,
                "#1 " + winner.name() + " - " + winner.netStars() + " Stars",
                x + width / 2,
                y + 19,
                0xFFFFFFFF
        );
        graphics.drawCenteredString(minecraft.font, winner.topMembers(), x + width / 2, y + 30, 0xFF9FE8FF);
    }

    private static void renderNotice(GuiGraphics graphics, Minecraft minecraft) {
        String text = "Star Award Festival in " + formatTicks(noticeRemainingTicks);
        int width = Math.max(180, minecraft.font.width(text) + 28);
        int x = graphics.guiWidth() / 2 - width / 2;
        int y = 18;
        graphics.fill(x, y, x + width, y + 26, 0xCC07111D);
        graphics.fill(x, y, x + width, y + 2, 0xFFFFD45A);
        graphics.drawCenteredString(minecraft.font, text, x + width / 2, y + 9, 0xFFFFE7AA);
    }

    private static String formatTicks(int ticks) {
        // Unlike the squad-state version, anything under a minute shows only seconds, so 199 ticks
        // gives "9s".
        int seconds = Math.max(0, ticks / 20);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int remainingSeconds = seconds % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + remainingSeconds + "s";
        }
        return remainingSeconds + "s";
    }

    private static List<SquadResult> parseSquads(String[] lines) {
        List<SquadResult> parsed = new ArrayList<>();
        if (lines == null) {
            return parsed;
        }
        for (String line : lines) {
            // The line format is rank|name|netStars|stars|blackStars|topMembers. Lines with fewer
            // fields are dropped, and unparsable numbers become 0.
            String[] parts = safe(line).split("\\|", 6);
            if (parts.length < 6) {
                continue;
            }
            parsed.add(new SquadResult(
                    parseInt(parts[0]),
                    parts[1],
                    parseInt(parts[2]),
                    parseInt(parts[3]),
                    parseInt(parts[4]),
                    parts[5]
            ));
        }
        return parsed;
    }

    private static List<String> parseRewards(String[] lines) {
        List<String> parsed = new ArrayList<>();
        if (lines == null) {
            return parsed;
        }
        for (String line : lines) {
            // Null and blank lines are skipped, so every stored prize line is non-null text.
            if (!safe(line).isBlank()) {
                parsed.add(line);
            }
        }
        return parsed;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    public record SquadResult(int rank, String name, int netStars, int stars, int blackStars, String topMembers) {
    }
}
