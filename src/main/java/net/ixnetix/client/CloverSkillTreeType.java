/*
 * Lists the four skill trees with the labels, sigil letter and colour pair the hub draws for each,
 * and swaps in anti-magic text for MANA only.
 */
package net.ixnetix.client;

public enum CloverSkillTreeType {
    MANA(0, "Mana Techniques", "Mana", "M", 0xFF36F28A, 0xFF0F482D, "Control the flow of mana through body and space."),
    COMBAT(1, "Combat Techniques", "Combat", "C", 0xFFFF543D, 0xFF5A1815, "Build movement, weapon handling, counters, and pressure."),
    RACE(2, "Race Tree", "Race", "R", 0xFFFFD45A, 0xFF5A4312, "Awaken the strengths carried by your race."),
    SKILLS(3, "Skills", "Skills", "S", 0xFF67C8FF, 0xFF123F5A, "Develop every special skill you have unlocked.");

    /**
     * In each constant shown, treeId equals its declaration position.
     */
    public final int treeId;
    public final String title;
    public final String shortTitle;
    /**
     * Single letter drawn at the centre of the tree's seal.
     */
    public final String sigil;
    public final int color;
    /**
     * Fill used for the seal core; color drives the rings, glow and hover text.
     */
    public final int darkColor;
    public final String description;

    CloverSkillTreeType(int treeId, String title, String shortTitle, String sigil, int color, int darkColor, String description) {
        this.treeId = treeId;
        this.title = title;
        this.shortTitle = shortTitle;
        this.sigil = sigil;
        this.color = color;
        this.darkColor = darkColor;
        this.description = description;
    }

    /**
     * The anti-magic variants apply only to MANA; every other tree returns its stored text
     * unchanged.
     */
    public String displayTitle(boolean antiMagic) {
        return antiMagic && this == MANA ? "Anti-Magic Techniques" : title;
    }

    public String displayShortTitle(boolean antiMagic) {
        return antiMagic && this == MANA ? "Anti-Magic" : shortTitle;
    }

    public String displayDescription(boolean antiMagic) {
        return antiMagic && this == MANA
                ? "Control Anti-Magic through your body, weapons, and techniques."
                : description;
    }
}
