/*
 * Keeps the single mutable pose for the bow and arrows, plus a flag recording that the editor's
 * live preview is open. Callers change the PartPose fields returned by current() directly and then
 * call normalize, which clamps positions, scale and spacing and wraps rotations. reset swaps in a
 * fresh object built from hard-coded defaults. toJson normalizes before serializing, and export
 * writes that JSON to a fixed file under the game directory.
 */
package net.ixnetix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;

public final class CloverGaleBowPose {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Because this is static, edits last across closing and reopening the editor. A reference to
     * the old object stops tracking the pose after reset.
     */
    private static PoseData current = defaults();
    private static boolean editorPreviewActive;

    private CloverGaleBowPose() {
    }

    public static PoseData current() {
        return current;
    }

    public static void reset() {
        current = defaults();
    }

    public static void normalize() {
        normalizePart(current.bow);
        normalizePart(current.arrows);
        // Only the arrows' spacing is clamped; the bow's spacing is left as it is.
        current.arrows.spacing = Mth.clamp(current.arrows.spacing, 0.02D, 2.0D);
    }

    public static boolean isEditorPreviewActive() {
        return editorPreviewActive;
    }

    public static void setEditorPreviewActive(boolean active) {
        editorPreviewActive = active;
    }

    public static String toJson() {
        normalize();
        return GSON.toJson(current);
    }

    public static Path export() throws IOException {
        Path directory = FMLPaths.GAMEDIR.get().resolve("ixnetix_gale_bow").resolve("exports");
        // Missing directories are created, and each export overwrites the same file name.
        Files.createDirectories(directory);
        Path file = directory.resolve("gale_white_bow_pose.json");
        Files.writeString(file, toJson(), StandardCharsets.UTF_8);
        return file;
    }

    private static PoseData defaults() {
        PoseData pose = new PoseData();

        pose.bow.forward = 0.70D;
        pose.bow.side = 0.0D;
        pose.bow.up = -0.38D;
        pose.bow.rotationX = -114.0F;
        pose.bow.rotationY = 0.0F;
        pose.bow.rotationZ = 90.0F;
        pose.bow.scale = 0.62F;

        pose.arrows.forward = 1.33D;
        pose.arrows.side = 0.0D;
        pose.arrows.up = -0.23D;
        pose.arrows.rotationX = -15.0F;
        pose.arrows.rotationY = 0.0F;
        pose.arrows.rotationZ = 0.0F;
        pose.arrows.scale = 0.62F;
        pose.arrows.spacing = 0.27D;
        return pose;
    }

    private static void normalizePart(PartPose pose) {
        pose.forward = Mth.clamp(pose.forward, -6.0D, 8.0D);
        pose.side = Mth.clamp(pose.side, -6.0D, 6.0D);
        pose.up = Mth.clamp(pose.up, -6.0D, 6.0D);
        // wrapDegrees maps each angle into the range -180 to 180, so 270 becomes -90 while -114
        // stays the same.
        pose.rotationX = Mth.wrapDegrees(pose.rotationX);
        pose.rotationY = Mth.wrapDegrees(pose.rotationY);
        pose.rotationZ = Mth.wrapDegrees(pose.rotationZ);
        pose.scale = Mth.clamp(pose.scale, 0.05F, 4.0F);
    }

    public static final class PoseData {
        public PartPose bow = new PartPose();
        public PartPose arrows = new PartPose();
    }

    public static final class PartPose {
        public double side;
        public double up;
        public double forward;
        public float rotationX;
        public float rotationY;
        public float rotationZ;
        /**
         * A fresh PartPose has a scale of 1, but defaults overwrites it with 0.62 for both parts.
         */
        public float scale = 1.0F;
        public double spacing;
    }
}
