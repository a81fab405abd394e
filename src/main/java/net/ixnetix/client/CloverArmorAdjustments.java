/*
 * Keeps per-item visual adjustments (offset, rotation, scale) for armor items whose registry
 * namespace is "ixnetix", stored in a properties file in the config directory. Each adjustment is
 * a Fit, clamped to fixed ranges when built, held in an in-memory map keyed by item registry id.
 * The get, set and save methods call load first, so the file is read once before the map is first
 * used; set only changes memory and save writes the whole map back. When armor is drawn, apply
 * reads the item's Fit and changes the pose stack.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.ixnetix.IxnetixMod;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

public final class CloverArmorAdjustments {
    /**
     * The compact constructor clamps every component, so a Fit read from a hand-edited file cannot
     * go out of range; for example scale 1.5 becomes 1.15 and a NaN offset becomes 0.
     */
    public record Fit(float x, float y, float z, float rx, float ry, float rz, float scale) {
        public Fit {
            x = bound(x, -8F, 8F, 0F);
            y = bound(y, -8F, 8F, 0F);
            z = bound(z, -8F, 8F, 0F);
            rx = bound(rx, -45F, 45F, 0F);
            ry = bound(ry, -45F, 45F, 0F);
            rz = bound(rz, -45F, 45F, 0F);
            scale = bound(scale, 0.85F, 1.15F, 1F);
        }

        /**
         * The order here (x, y, z, rx, ry, rz, scale) is the order save writes and load reads back
         * by index.
         */
        public float[] values() {
            return new float[]{x, y, z, rx, ry, rz, scale};
        }
    }

    public static final Fit DEFAULT = new Fit(0, 0, 0, 0, 0, 0, 1);
    /**
     * Holds only non-default fits, since set removes any entry equal to DEFAULT.
     */
    private static final Map<String, Fit> FITS = new HashMap<>();
    /**
     * Set before the file check so a missing or unreadable file is not tried again on every get.
     */
    private static boolean loaded;
    public static boolean previewing;

    private static float bound(float v, float min, float max, float fallback) {
        // Non-finite input (NaN or infinity) takes the fallback because clamping NaN would not
        // give a usable number.
        return Float.isFinite(v) ? Math.clamp(v, min, max) : fallback;
    }

    public static boolean supports(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("ixnetix");
    }

    public static String key(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("ixnetix-armor-fit.properties");
    }

    public static Fit get(ItemStack stack) {
        load();
        // Items outside the supported set always get DEFAULT, even if the file holds an entry for
        // their key.
        return supports(stack) ? FITS.getOrDefault(key(stack), DEFAULT) : DEFAULT;
    }

    public static void set(ItemStack stack, Fit fit) {
        load();
        if (!supports(stack)) return;
        // Dropping default fits keeps them out of the saved file, so the map and file list only
        // real changes.
        if (fit.equals(DEFAULT)) FITS.remove(key(stack));
        else FITS.put(key(stack), fit);
    }

    public static void load() {
        if (loaded) return;
        loaded = true;
        Properties props = new Properties();
        if (!Files.isRegularFile(path())) return;
        try (BufferedReader reader = Files.newBufferedReader(path())) {
            props.load(reader);
            for (String key : props.stringPropertyNames()) {
                try {
                    var parts = props.getProperty(key).split(",");
                    // An entry such as "1,2,0,0,0,0,1" has seven parts and loads; one with any
                    // other count is skipped without a warning.
                    if (parts.length == 7) {
                        FITS.put(key, new Fit(
                                Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]),
                                Float.parseFloat(parts[6])));
                    }
                } catch (NumberFormatException ex) {
                    // Skip entries that fail to parse and keep the rest.
                }
            }
        } catch (IOException ex) {
            IxnetixMod.LOGGER.warn("Could not load armor adjustments", ex);
        }
    }

    public static void save() {
        // Loading first means entries already in the file are merged into the map rather than lost
        // when the file is rewritten.
        load();
        Properties props = new Properties();
        FITS.forEach((key, fit) -> {
            var values = fit.values();
            props.setProperty(key, values[0] + "," + values[1] + "," + values[2] + ","
                    + values[3] + "," + values[4] + "," + values[5] + "," + values[6]);
        });
        try {
            // Creates the config directory if absent so the writer does not fail on a fresh setup.
            Files.createDirectories(path().getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(path())) {
                props.store(writer, "Visual armor adjustments (pixels, degrees, scale)");
            }
        } catch (IOException ex) {
            IxnetixMod.LOGGER.warn("Could not save armor adjustments", ex);
        }
    }

    public static void apply(PoseStack pose, ItemStack stack) {
        Fit fit = get(stack);
        // A default fit leaves the pose untouched, so unchanged items pay no transform cost.
        if (fit.equals(DEFAULT)) return;
        double slotOffset = stack.getItem() instanceof ArmorItem armor
                ? switch (armor.getEquipmentSlot()) {
                    case HEAD -> 0.0;
                    case CHEST -> 0.375;
                    case LEGS -> 0.9;
                    default -> 1.375;
                }
                : 0.0;
        double pivot = slotOffset;
        // Offsets are stored in pixels and divided by 16, so x = 4 moves 0.25 units; y is negated
        // so a positive value moves the opposite way to the pose's y axis.
        pose.translate(fit.x / 16F, -fit.y / 16F, fit.z / 16F);
        // Shifting by the slot offset before rotating and scaling, then shifting back at the end,
        // makes rotation and scale act about that shifted point rather than the pose origin.
        pose.translate(0.0, pivot, 0.0);
        pose.mulPose(Axis.XP.rotationDegrees(fit.rx));
        pose.mulPose(Axis.YP.rotationDegrees(fit.ry));
        pose.mulPose(Axis.ZP.rotationDegrees(fit.rz));
        pose.scale(fit.scale, fit.scale, fit.scale);
        pose.translate(0.0, -pivot, 0.0);
    }

    private CloverArmorAdjustments() {}
}
