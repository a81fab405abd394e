/*
 * Holds the client's challenge state in static fields: the challenge picked on a creation screen,
 * a pick still waiting to be sent, the active challenge and countdown taken from the server, and
 * per-challenge completion flags kept in a properties file. Server data comes in through update,
 * which merges completion flags and saves them to disk when anything changed. tick counts the
 * timer down and sends the pending pick once, after a player is connected to an integrated server.
 * Completion flags load lazily from disk, so completed, completedCount and update each call the
 * loader first. Logging out resets the server-derived values but keeps a pick that was never sent.
 */
package net.ixnetix.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import net.ixnetix.challenge.CloverChallengeData;
import net.ixnetix.network.CloverChallengeApplyPayload;
import net.ixnetix.network.CloverChallengeSyncPayload;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverChallengeClientState {
    /**
     * -1 means no challenge; pendingChallenge and activeChallenge use the same sentinel.
     */
    private static int selectedCreationChallenge = -1;
    private static int pendingChallenge = -1;
    /**
     * Set once the pending pick has been sent; logout only discards the pick when it was sent or
     * was empty.
     */
    private static boolean pendingSent;
    private static int activeChallenge = -1;
    /**
     * 20 * 60 = 1200 ticks, one minute at 20 ticks per second; logout resets it to this value.
     */
    private static int magicChangeTicksRemaining = 20 * 60;
    /**
     * Sized from challengeCount when the class loads; mergeCompleted resizes it if that count
     * later differs.
     */
    private static boolean[] completed = new boolean[CloverChallengeData.challengeCount()];
    private static boolean localCompletionLoaded;

    private CloverChallengeClientState() {
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // An unsent selection is kept so it can still be applied to the next world.
        if (pendingSent || pendingChallenge == -1) {
            pendingChallenge = -1;
            selectedCreationChallenge = -1;
            pendingSent = false;
        }
        activeChallenge = -1;
        magicChangeTicksRemaining = 20 * 60;
    }

    public static void selectCreationChallenge(int challenge) {
        // Invalid ids become -1, so passing -1 clears both the selection and the pending pick.
        selectedCreationChallenge = CloverChallengeData.isValid(challenge) ? challenge : -1;
        pendingChallenge = selectedCreationChallenge;
        pendingSent = false;
    }

    public static int selectedOrActiveChallenge() {
        // A local pick takes priority; with none, the server's active challenge is shown.
        return selectedCreationChallenge != -1 ? selectedCreationChallenge : activeChallenge;
    }

    public static int activeChallenge() {
        return activeChallenge;
    }

    public static int magicChangeTicksRemaining() {
        return Math.max(0, magicChangeTicksRemaining);
    }

    public static boolean completed(int challengeId) {
        ensureLocalCompletionLoaded();
        // Out-of-range ids, including -1, read as not completed.
        return challengeId >= 0 && challengeId < completed.length && completed[challengeId];
    }

    public static int completedCount() {
        ensureLocalCompletionLoaded();
        int count = 0;
        for (boolean value : completed) {
            if (value) {
                count++;
            }
        }
        return count;
    }

    public static void update(CloverChallengeSyncPayload payload) {
        ensureLocalCompletionLoaded();
        activeChallenge = payload.activeChallenge();
        magicChangeTicksRemaining = Math.max(0, payload.magicChangeTicksRemaining());
        // Merging only ever sets flags, so a challenge completed locally stays completed even if
        // the server sends false.
        mergeCompleted(payload.completed());
        // Adopts the server's challenge only when nothing was picked locally, so the screens mark
        // it as selected.
        if (selectedCreationChallenge == -1) {
            selectedCreationChallenge = activeChallenge;
        }
    }

    public static void tick() {
        // The countdown only runs locally while challenge 0 is active; the next update overwrites
        // it with the server's value.
        if (activeChallenge == 0 && magicChangeTicksRemaining > 0) {
            magicChangeTicksRemaining--;
        }
        if (pendingChallenge == -1 || pendingSent) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // On a remote server hasSingleplayerServer is false, so the pick stays pending and is not
        // sent.
        if (minecraft.player == null || minecraft.getConnection() == null || !minecraft.hasSingleplayerServer()) {
            return;
        }
        PacketDistributor.sendToServer(new CloverChallengeApplyPayload(pendingChallenge));
        // Clearing the pick after marking it sent means one apply payload per pick.
        pendingSent = true;
        pendingChallenge = -1;
    }

    private static void mergeCompleted(boolean[] incoming) {
        boolean changed = false;
        // A null array counts as empty and adds no completions.
        boolean[] safeIncoming = incoming == null ? new boolean[0] : incoming;
        // If the challenge count changed, copyOf pads new entries with false or drops extra ones,
        // and the file is rewritten.
        if (completed.length != CloverChallengeData.challengeCount()) {
            completed = Arrays.copyOf(completed, CloverChallengeData.challengeCount());
            changed = true;
        }
        for (int i = 0; i < completed.length; i++) {
            // Ids past the end of the incoming array count as not completed.
            boolean incomingCompleted = i < safeIncoming.length && safeIncoming[i];
            if (incomingCompleted && !completed[i]) {
                completed[i] = true;
                changed = true;
            }
        }
        if (changed) {
            saveLocalCompletion();
        }
    }

    private static void ensureLocalCompletionLoaded() {
        if (localCompletionLoaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not retried on later calls.
        localCompletionLoaded = true;
        Path path = completionFile();
        if (path == null || !Files.isRegularFile(path)) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
            // Missing keys default to false, and Boolean.parseBoolean treats any value other than
            // "true" (any case) as false.
            for (int i = 0; i < completed.length; i++) {
                completed[i] = Boolean.parseBoolean(properties.getProperty("challenge." + i, "false"));
            }
        } catch (IOException ignored) {
        }
    }

    private static void saveLocalCompletion() {
        Path path = completionFile();
        if (path == null) {
            return;
        }
        Properties properties = new Properties();
        // Every id is written, including false ones, so the file lists all challenges.
        for (int i = 0; i < completed.length; i++) {
            properties.setProperty("challenge." + i, Boolean.toString(completed[i]));
        }
        try {
            // Creates the config directory if it is absent, so the first save can succeed.
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "Black Clover challenge completion");
            }
        } catch (IOException ignored) {
        }
    }

    private static Path completionFile() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client instance or game directory, load and save both do nothing.
        if (minecraft == null || minecraft.gameDirectory == null) {
            return null;
        }
        // Stored in config/ixnetix_challenges.properties under the game directory, shared by
        // all worlds.
        return minecraft.gameDirectory.toPath().resolve("config").resolve("ixnetix_challenges.properties");
    }
}
