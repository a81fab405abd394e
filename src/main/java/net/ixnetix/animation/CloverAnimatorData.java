/*
 * Defines animation clips as tick-stamped keyframes, each mapping the eight part keys in PARTS to
 * a translation, rotation and scale, and supplies a built-in four-keyframe clip. normalize repairs
 * a clip in place: it sets a default name and item id, makes the duration at least 1, fills every
 * pose map, and clamps and sorts the ticks. sample, setKeyframe and the storage layer all run
 * normalize first, so they can rely on a non-empty, ordered keyframe list. sample finds the
 * keyframes around a tick and eases between them. copyPose and keyframe deep-copy PartPose
 * objects, so keyframes built here do not share instances with caller maps.
 */
package net.ixnetix.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Keyframed pose data for the ixnetix animator: part keys, built-in poses, clip normalization
 * and per-tick sampling. Poses are maps from part key to PartPose.
 */
public final class CloverAnimatorData {
    public static final String HEAD = "head";
    public static final String BODY = "body";
    public static final String RIGHT_ARM = "right_arm";
    public static final String LEFT_ARM = "left_arm";
    public static final String RIGHT_LEG = "right_leg";
    public static final String LEFT_LEG = "left_leg";
    public static final String ITEM = "item";
    public static final String GRIMOIRE = "grimoire";

    /**
     * Every pose map is filled to contain these keys, and the interpolated result of sample
     * contains exactly these.
     */
    public static final String[] PARTS = {
            HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, ITEM, GRIMOIRE
    };

    public static final String[] LIMBS = {
            HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG
    };

    private CloverAnimatorData() {
    }

    /**
     * Builds a 40-tick clip with all keyframes smooth: neutral at 0, charge at 14, release at 24
     * and neutral again at 40. maskItemBehindGrimoire is turned on here even though the
     * AnimationClip field defaults to false.
     */
    public static AnimationClip defaultClip() {
        AnimationClip clip = new AnimationClip();
        clip.name = "debug_animation";
        clip.durationTicks = 40;
        clip.grimoireEnabled = true;
        clip.itemEnabled = true;
        clip.maskItemBehindGrimoire = true;
        clip.itemId = "ixnetix:demon_slayer";
        clip.keyframes.add(keyframe(0, true, neutralPose()));
        clip.keyframes.add(keyframe(14, true, chargePose()));
        clip.keyframes.add(keyframe(24, true, releasePose()));
        clip.keyframes.add(keyframe(40, true, neutralPose()));
        return normalize(clip);
    }

    /**
     * Mutates and returns the same clip rather than a copy, and a null argument yields a fresh
     * default clip. A second pass changes nothing, so callers can normalize freely before every
     * use.
     */
    public static AnimationClip normalize(AnimationClip source) {
        AnimationClip clip = source == null ? defaultClip() : source;
        if (clip.name == null || clip.name.isBlank()) {
            clip.name = "debug_animation";
        }
        // A duration of 0 or a negative value becomes 1, so the tick clamp below always has a
        // valid range.
        clip.durationTicks = Math.max(1, clip.durationTicks);
        if (clip.itemId == null || clip.itemId.isBlank()) {
            clip.itemId = "ixnetix:demon_slayer";
        }
        if (clip.keyframes == null) {
            clip.keyframes = new ArrayList<>();
        }
        for (Keyframe keyframe : clip.keyframes) {
            if (keyframe.poses == null) {
                keyframe.poses = new LinkedHashMap<>();
            }
            ensurePoseMap(keyframe.poses);
            // Ticks past the end are pulled onto it, so a tick of 50 in a 40-tick clip becomes 40.
            // Keyframes with equal ticks are kept, not merged.
            keyframe.tick = Mth.clamp(keyframe.tick, 0, clip.durationTicks);
        }
        // Guaranteeing at least one keyframe lets sample read index 0 without a check.
        if (clip.keyframes.isEmpty()) {
            clip.keyframes.add(keyframe(0, true, neutralPose()));
        }
        // List.sort is stable, so keyframes sharing a tick keep their relative order.
        clip.keyframes.sort((first, second) -> Integer.compare(first.tick, second.tick));
        return clip;
    }

    /**
     * Every part starts at the PartPose defaults of no offset or rotation and unit scale; only the
     * item and grimoire get fixed offsets, rotations and scales.
     */
    public static Map<String, PartPose> neutralPose() {
        Map<String, PartPose> pose = new LinkedHashMap<>();
        for (String part : PARTS) {
            pose.put(part, new PartPose());
        }
        pose.get(ITEM).x = -0.55F;
        pose.get(ITEM).y = -0.25F;
        pose.get(ITEM).z = -0.55F;
        pose.get(ITEM).rx = -18.0F;
        pose.get(ITEM).ry = -12.0F;
        pose.get(ITEM).rz = 180.0F;
        pose.get(ITEM).sx = 1.15F;
        pose.get(ITEM).sy = 1.15F;
        pose.get(ITEM).sz = 1.15F;

        pose.get(GRIMOIRE).x = -1.5F;
        pose.get(GRIMOIRE).y = 1.0F;
        pose.get(GRIMOIRE).z = 1.5F;
        pose.get(GRIMOIRE).rx = 65.0F;
        pose.get(GRIMOIRE).ry = 180.0F;
        pose.get(GRIMOIRE).sx = 0.8F;
        pose.get(GRIMOIRE).sy = 0.8F;
        pose.get(GRIMOIRE).sz = 0.8F;
        return pose;
    }

    /**
     * The keyframe at or before the tick is the start, and the first one after it is the end; the
     * end keyframe's smooth flag decides whether the segment eases or holds. With the default clip
     * at tick 19, the start is 14 and the end is 24, so alpha is 5 / 10 = 0.5. Smoothstep keeps
     * 0.5, so each value lands halfway between the charge and release poses.
     */
    public static Map<String, PartPose> sample(AnimationClip sourceClip, float tick) {
        AnimationClip clip = normalize(sourceClip);
        // If the tick lies before the first keyframe, the loop makes that keyframe both start and
        // end. Alpha then goes negative, smooth clamps it to 0, and the result is the first pose.
        Keyframe previous = clip.keyframes.get(0);
        Keyframe next = null;
        for (Keyframe keyframe : clip.keyframes) {
            if (keyframe.tick <= tick) {
                previous = keyframe;
            }
            if (keyframe.tick > tick) {
                next = keyframe;
                break;
            }
        }
        // Past the last keyframe, the final pose is held.
        if (next == null) {
            return copyPose(previous.poses);
        }
        // A non-smooth end keyframe makes a step: the start pose is held until the end keyframe's
        // tick is reached.
        if (!next.smooth) {
            return copyPose(previous.poses);
        }

        // Math.max keeps the divisor at least 1, which covers the case where start and end are the
        // same keyframe.
        float alpha = (tick - previous.tick) / Math.max(1.0F, next.tick - previous.tick);
        alpha = smooth(alpha);
        Map<String, PartPose> result = new LinkedHashMap<>();
        // Only keys in PARTS are emitted here, whereas the held-pose branches above keep any extra
        // keys through copyPose.
        for (String part : PARTS) {
            PartPose from = previous.poses.getOrDefault(part, new PartPose());
            PartPose to = next.poses.getOrDefault(part, from);
            result.put(part, PartPose.lerp(from, to, alpha));
        }
        return result;
    }

    /**
     * Deep-copies each PartPose so edits to the result cannot reach the source, then fills in
     * absent parts; a null source gives a map of default parts.
     */
    public static Map<String, PartPose> copyPose(Map<String, PartPose> source) {
        Map<String, PartPose> copy = new LinkedHashMap<>();
        if (source != null) {
            for (Map.Entry<String, PartPose> entry : source.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
        }
        ensurePoseMap(copy);
        return copy;
    }

    /**
     * Works on the caller's clip in place. An existing keyframe at the same tick is overwritten;
     * otherwise a new one is appended and normalize re-sorts the list. A tick of 55 in a 40-tick
     * clip is clamped to 40 and so replaces the final keyframe.
     */
    public static void setKeyframe(AnimationClip source, int tick, boolean smooth, Map<String, PartPose> pose) {
        AnimationClip clip = normalize(source);
        tick = Mth.clamp(tick, 0, clip.durationTicks);
        for (Keyframe keyframe : clip.keyframes) {
            if (keyframe.tick == tick) {
                keyframe.smooth = smooth;
                keyframe.poses = copyPose(pose);
                return;
            }
        }
        clip.keyframes.add(keyframe(tick, smooth, pose));
        normalize(clip);
    }

    /**
     * Existing entries are left untouched; only missing parts receive a default PartPose.
     */
    public static void ensurePoseMap(Map<String, PartPose> pose) {
        for (String part : PARTS) {
            pose.computeIfAbsent(part, ignored -> new PartPose());
        }
    }

    /**
     * Unknown keys are returned unchanged.
     */
    public static String displayName(String part) {
        return switch (part) {
            case HEAD -> "Head";
            case BODY -> "Torso";
            case RIGHT_ARM -> "Right Arm";
            case LEFT_ARM -> "Left Arm";
            case RIGHT_LEG -> "Right Leg";
            case LEFT_LEG -> "Left Leg";
            case ITEM -> "Item";
            case GRIMOIRE -> "Grimoire";
            default -> part;
        };
    }

    private static Keyframe keyframe(int tick, boolean smooth, Map<String, PartPose> pose) {
        Keyframe keyframe = new Keyframe();
        keyframe.tick = tick;
        keyframe.smooth = smooth;
        keyframe.poses = copyPose(pose);
        return keyframe;
    }

    /**
     * Starts from neutralPose, so the grimoire and the item's x offset keep their neutral values.
     */
    private static Map<String, PartPose> chargePose() {
        Map<String, PartPose> pose = neutralPose();
        pose.get(BODY).rx = 6.0F;
        pose.get(HEAD).rx = 8.0F;
        pose.get(RIGHT_ARM).rx = -68.0F;
        pose.get(RIGHT_ARM).ry = -30.0F;
        pose.get(RIGHT_ARM).rz = 24.0F;
        pose.get(RIGHT_ARM).z = -0.7F;
        pose.get(LEFT_ARM).rx = -64.0F;
        pose.get(LEFT_ARM).ry = 26.0F;
        pose.get(LEFT_ARM).rz = -24.0F;
        pose.get(LEFT_ARM).z = -0.7F;
        pose.get(RIGHT_LEG).rx = 8.0F;
        pose.get(LEFT_LEG).rx = -6.0F;

        pose.get(ITEM).y = -1.6F;
        pose.get(ITEM).z = 0.75F;
        pose.get(ITEM).rx = 0.0F;
        pose.get(ITEM).ry = 180.0F;
        pose.get(ITEM).rz = 180.0F;
        pose.get(ITEM).sx = 1.8F;
        pose.get(ITEM).sy = 1.8F;
        pose.get(ITEM).sz = 1.8F;
        return pose;
    }

    /**
     * Builds on chargePose, so anything not overridden carries over from the charge pose, such as
     * the head tilt, the arms' rz and the item's rotation.
     */
    private static Map<String, PartPose> releasePose() {
        Map<String, PartPose> pose = chargePose();
        pose.get(BODY).rx = 11.0F;
        pose.get(RIGHT_ARM).rx = -92.0F;
        pose.get(RIGHT_ARM).ry = -8.0F;
        pose.get(RIGHT_ARM).z = -1.6F;
        pose.get(LEFT_ARM).rx = -88.0F;
        pose.get(LEFT_ARM).ry = 8.0F;
        pose.get(LEFT_ARM).z = -1.6F;
        pose.get(ITEM).y = -2.45F;
        pose.get(ITEM).z = -0.25F;
        pose.get(ITEM).sx = 2.15F;
        pose.get(ITEM).sy = 2.15F;
        pose.get(ITEM).sz = 2.15F;
        return pose;
    }

    /**
     * Applies smoothstep 3t^2 - 2t^3 to the clamped input. Inputs 0 and 1 map to themselves with
     * zero slope, and 0.3 becomes 0.216, so motion eases in and out of each keyframe.
     */
    private static float smooth(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * The field initializers act as defaults for properties absent from JSON, since Gson builds
     * the object through its no-arg constructor before filling the fields.
     */
    public static final class AnimationClip {
        public String name = "debug_animation";
        public int durationTicks = 40;
        public boolean grimoireEnabled = true;
        public boolean itemEnabled = true;
        public boolean maskItemBehindGrimoire = false;
        public String itemId = "ixnetix:demon_slayer";
        public List<Keyframe> keyframes = new ArrayList<>();
    }

    /**
     * smooth describes the segment ending at this keyframe, not the one leaving it.
     */
    public static final class Keyframe {
        public int tick;
        public boolean smooth = true;
        public Map<String, PartPose> poses = new LinkedHashMap<>();
    }

    /**
     * A freshly created part has no offset or rotation and unit scale.
     */
    public static final class PartPose {
        public float x;
        public float y;
        public float z;
        public float rx;
        public float ry;
        public float rz;
        public float sx = 1.0F;
        public float sy = 1.0F;
        public float sz = 1.0F;

        public PartPose copy() {
            PartPose copy = new PartPose();
            copy.x = x;
            copy.y = y;
            copy.z = z;
            copy.rx = rx;
            copy.ry = ry;
            copy.rz = rz;
            copy.sx = sx;
            copy.sy = sy;
            copy.sz = sz;
            return copy;
        }

        /**
         * Interpolates each of the nine components linearly and independently. Rotations get no
         * wrap-around handling, so going from 170 to -170 sweeps through 0 rather than 180.
         */
        public static PartPose lerp(PartPose from, PartPose to, float alpha) {
            PartPose pose = new PartPose();
            pose.x = Mth.lerp(alpha, from.x, to.x);
            pose.y = Mth.lerp(alpha, from.y, to.y);
            pose.z = Mth.lerp(alpha, from.z, to.z);
            pose.rx = Mth.lerp(alpha, from.rx, to.rx);
            pose.ry = Mth.lerp(alpha, from.ry, to.ry);
            pose.rz = Mth.lerp(alpha, from.rz, to.rz);
            pose.sx = Mth.lerp(alpha, from.sx, to.sx);
            pose.sy = Mth.lerp(alpha, from.sy, to.sy);
            pose.sz = Mth.lerp(alpha, from.sz, to.sz);
            return pose;
        }
    }
}
