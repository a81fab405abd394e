package net.ixnetix.client;
import java.util.List;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.gui.screens.Screen;

/**
 * Builds the text paragraphs for spell detail pages, one method per magic type, each keyed by
 * spell index. Most pages are fixed strings; indices without fixed text fall back to values read
 * from CloverMagicData.
 */
public class CloverGrimoireScreen extends Screen {

    /**
     * Index 0 has fixed text. Other indices take their text from helpers if CloverMagicData
     * reports the spell as implemented, and otherwise show the transformation notice. The
     * magicIndex is passed through to CloverMagicData rather than checked here.
     */
    private List<String> mereoleonaFireSpellDetailParagraphs(int magicIndex, int spellIndex) {
        // The fixed numbers on this page are not read from CloverMagicData, so a balance change
        // there does not reach this text.
        if (spellIndex == 0) {
            return List.of(
                    "Wraps the caster's punching fist in dense, shader-driven fire and strikes the first target in the aimed path.",
                    "Base Damage: 24. The target burns for 5.2-10 seconds and is knocked backward on a successful hit.",
                    "Reach: 3.5 blocks at 1x charge, growing to 8.5 blocks at 5x. The punch path also widens from 0.72 to 1.5 blocks.",
                    "Impact creates an overexposed punch core, broad swept flame sheets, embers, and smoke without screen shake or impact frames.",
                    "Mana Zone: forms five blocks from your target using the selected direction, within your unlocked zone range.",
                    "Cost: 180   Cooldown: 5s   Cast: 0.4s");
        }
        // The name is looked up only after the index 0 branch, so index 0 never consults
        // CloverMagicData.
        String spellName = CloverMagicData.spellName(magicIndex, spellIndex);
        // Every index above 0 that is not reported as implemented gets the transformation text,
        // whatever the spell actually is.
        if (CloverMagicData.isCurrentlyImplementedSpell(magicIndex, spellIndex)) {
            // List.of throws NullPointerException on a null element, so every helper used here
            // must return a non-null string. Indices other than 1 get an empty string in the
            // second slot, so this list always has six entries.
            return List.of(
                    spellDescription(spellName),
                    spellIndex == 1 ? "Mana Zone: ten punches alternate sides around your target; Random chooses a fresh origin each hit." : "",
                    "Damage: " + codexSpellDamage(spellName) + "   Range: " + codexSpellRange(spellName),
                    "Duration: " + codexSpellDuration(spellName),
                    "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                            + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                            + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
        }
        // String concatenation turns a null name into the text "null" instead of throwing, unlike
        // the List.of branch above.
        return List.of(spellName + " is a transformation; equip it through the transformation wheel.");
    }

    /**
     * Indices 0 to 7 have fixed text whose numbers are not read from CloverMagicData. Editing a
     * cost, cooldown or cast time there does not update these lines. Any other index uses the
     * default branch.
     */
    private List<String> yunoWindSpellDetailParagraphs(int magicIndex, int spellIndex) {
        return switch (spellIndex) {
            case 0 -> List.of(
                    "A fast white crescent of compressed Wind Magic.",
                    "Slices forward in a broad cutting arc.",
                    "Base Damage: 5   Range: 36 blocks",
                    "Cost: 75   Cooldown: 3s   Cast: 0.25s");
            // The paired values list the normal cast first and the mounted cast second.
            case 1 -> List.of(
                    "Launches a Swift White Hawk through the aimed direction.",
                    "The caster stays in place while the hawk damages enemies it crosses.",
                    "Base Damage: 12   Flight Duration: 0.45s",
                    "Shift Cast: Summon the hawk as a controllable flying mount.",
                    "The mounted hawk dissolves as soon as you dismount.",
                    "Cost: 125 / 250 mounted   Cooldown: 4s / 5s   Cast: 0.25s");
            case 2 -> List.of(
                    "Forms twenty-four small white Wind Magic swords around the caster.",
                    "The blades launch in a staggered shower toward the aimed area.",
                    "Base Damage: 4 per blade   Range: 40 blocks",
                    "Up to 18 base damage per target",
                    "Cost: 450   Cooldown: 15s   Cast: 1s");
            case 3 -> List.of(
                    "A slow-moving tornado launched in the aimed direction.",
                    "On the ground it climbs terrain up to 2 blocks high.",
                    "Pulls enemies upward, repeatedly damages them, then throws them away.",
                    "2 base damage every 0.5s, up to 28 per target over 7s",
                    "Cost: 600   Cooldown: 20s   Cast: 1s");
            case 4 -> List.of(
                    "Hold the spell key to form the white Wind bow and aim it.",
                    "During the cast, six arrows form in one line along your current aim.",
                    "The bow dissolves into Wind as all six arrows launch together.",
                    "Base Damage: 6 per arrow   Range: 64 blocks",
                    "Up to 22 base damage per target",
                    "Cost: 500   Cooldown: 12s   Cast: 1s");
            case 5 -> List.of(
                    "A large horizontal tornado that drills through the aimed path.",
                    "Shatters ordinary terrain, strikes multiple enemies, and blows them away.",
                    "Base Damage: 26   Radius: 2.35 blocks   Range: 42 blocks",
                    "Cost: 700   Cooldown: 20s   Cast: 1s");
            case 6 -> List.of(
                    "Summons a wide Heavenly Wind Ark that up to three players can board.",
                    "The driver stands in the center with one standing passenger on each side.",
                    "Health: 250   Armor: 12",
                    "Cost: 800   Cooldown: 15s   Cast: 1s");
            case 7 -> List.of(
                    "Forms a massive white Wind Trident and launches it forward.",
                    "Pierces up to four enemies before detonating in a wind burst.",
                    "Direct Base Damage: 32   Burst Base Damage: 8",
                    "Up to 40 base damage per target",
                    "Range: 60 blocks",
                    "Cost: 900   Cooldown: 30s   Cast: 1.5s");
            // The fallback shows the spell description plus base cost, cooldown and cast time.
            // Cooldown and cast are passed to format as tick counts, as the method names state.
            default -> List.of(spellDescription(CloverMagicData.spellName(magicIndex, spellIndex)),
                    "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                            + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                            + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
        };
    }

    /**
     * Indices 0 to 6 are fixed text; anything else uses the same data-driven fallback as the other
     * magic types.
     */
    private List<String> lightMagicSpellDetailParagraphs(int magicIndex, int spellIndex) {
        return switch (spellIndex) {
            case 0 -> List.of(
                    "Forms twelve golden swords of light around the caster.",
                    "They turn toward your aim, then launch individually over 1 second.",
                    "Waiting swords follow your aim, letting you sweep the volley between targets.",
                    "Every launched sword keeps its own parallel firing lane.",
                    "Base Damage: 5 per sword   Range: 68 blocks",
                    "Up to 10 base damage per target",
                    "Cost: 100   Cooldown: 10s   Cast: 1s");
            case 1 -> List.of(
                    "Highlights a safe destination along your aim before teleporting.",
                    "Refuses the teleport if no collision-free destination can be found.",
                    "Range: 42 blocks",
                    "Cost: 75   Cooldown: 3s   Cast: 0.4s");
            case 2 -> List.of(
                    "Surrounds the aimed ally with a restorative ray of light.",
                    "Restores 24% maximum health (minimum 8 HP) at 1x output. Mana Output and spell mastery increase healing. Also grants Regeneration II for 5 seconds.",
                    "Normal Cast: Heal yourself.   Shift Cast: Heal the aimed entity.",
                    "Target Range: 28 blocks",
                    "Cost: 250   Cooldown: 10s   Cast: 1s");
            case 3 -> List.of(
                    "Forms six light orbs around the caster.",
                    "Each orb sends a bending ray toward the aimed point over 1 second.",
                    "Up to 18 base damage per target   Range: 52 blocks",
                    "Cost: 450   Cooldown: 12s   Cast: 1s");
            case 4 -> List.of(
                    "Arms seven controllable strands of judgment light for 3 seconds.",
                    "Punch with an empty hand to lash the aimed location multiple times.",
                    "10 base damage per lash, up to 30 per target   Range: 34 blocks   Trigger Cooldown: 1s",
                    "Cost: 500   Cooldown: 13s   Cast: 0.9s");
            case 5 -> List.of(
                    "Charges and releases a massive shaft of divine light.",
                    "The beam advances over 1 second, destroys terrain, and heavily shakes the area.",
                    "Base Damage: 32   Range: 68 blocks",
                    "Cost: 1000   Cooldown: 15s   Cast: 2.5s");
            case 6 -> List.of(
                    "Marks every valid enemy within 56 blocks with an arrow of light.",
                    "The arrows follow above their targets before rapidly pummeling downward.",
                    "Base Damage: 36 per target",
                    "Cost: 1500   Cooldown: 45s   Cast: 3s");
            default -> List.of(spellDescription(CloverMagicData.spellName(magicIndex, spellIndex)),
                    "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                            + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                            + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
        };
    }

    /**
     * Thunder Arrow is matched by name before any index check. A spell named Thunder Arrow gets
     * this page even if it sits at index 0 to 4, and the index pages below apply only when the
     * name does not match.
     */
    private List<String> lightningMagicSpellDetailParagraphs(int magicIndex, int spellIndex) {
        // The name is resolved against the magic type found for "lightning", not against the
        // magicIndex argument. The fallback at the end does use magicIndex, so the two lookups can
        // refer to different types.
        String spellName = CloverMagicData.spellName(CloverMagicData.findMagicType("lightning"), spellIndex);
        // Calling equals on the literal keeps a null spellName from throwing; a null simply fails
        // to match.
        if ("Thunder Arrow".equals(spellName)) {
            return List.of(
                "Fire a fast cyan lightning arrow where you look. After its first hit, it bounces to up to 20 more enemies, never hitting the same target twice.",
                "Base damage: 20 per target. Initial range: 64 blocks. Bounce range: 12 blocks. Walls block the arrow and its chains.",
                "Cost: 300   Cooldown: 12s   Cast: 0.25s");
        }
        // Indices 0 to 4 are fixed text; any other index, apart from a Thunder Arrow match, uses
        // the data-driven fallback.
        if (spellIndex == 0) {
            return List.of(
                    "Forms two enormous clawed gauntlets from concentrated Lightning Magic.",
                    "The crystalline gloves pulse with animated lightning while active.",
                    "Melee Reach: +1 block   Melee Damage: +5, then +0.5 per spell level.",
                    "Successful melee hits carve five electric scratch trails into the target.",
                    "Recast to dismiss the gloves.",
                    "Cost: 250   Cooldown: 5s   Cast: 0.5s");
        }
        if (spellIndex == 1) {
            return List.of(
                    "Forms a pair of sharp creation-magic boots from concentrated lightning.",
                    "Large branching discharges erupt around the legs while active.",
                    "Movement Speed: +45%, then +5% per spell level.",
                    "Jump Power: +35%   Step Height: +0.55 blocks",
                    "Safe Fall Distance: +3 blocks",
                    "Recast to dismiss the boots.",
                    "Cost: 100   Cooldown: 4s   Cast: 0.5s");
        }
        if (spellIndex == 2) {
            return List.of(
                    "Condenses violent Lightning Magic into a crackling sphere and fires it toward the crosshair.",
                    "Normal Cast: Fires one 0.45-block-radius orb; its impact splashes enemies within 2.2 blocks.",
                    "Shift Cast: Alternates between both hands, firing 12 smaller 0.245-block-radius orbs over 2.75 seconds.",
                    "Base Damage: 36 large / 6 per small orb",
                    "Range: 52 blocks",
                    "Cost: 150   Cooldown: 7s   Cast: 0.5s");
        }
        if (spellIndex == 3) {
            return List.of(
                    "Launches a violent lightning dash in the direction you are looking, with or without a selected target.",
                    "The cinematic only begins if the opening dash physically connects.",
                    "A ten-block lightning dome traps the target while the caster attacks from every direction.",
                    "Sequence: 3 heavy blitzes over 3 seconds, followed by 20 rapid blitzes over 5 seconds.",
                    "Base Damage: 70 finisher",
                    "Lock-on Range: 24 blocks; free dash works without lock-on",
                    "Cost: 1250   Cooldown: 45s   Cast: 0.5s");
        }
        if (spellIndex == 4) {
            return List.of(
                    "Builds five golden rune circles behind the caster before releasing a piercing lightning blitz.",
                    "The caster travels 50 blocks and damages every entity crossed without stopping.",
                    "Requires Mana Method to unlock, and Mana Method must be active to cast.",
                    "Cost: 1000   Cooldown: 25s   Cast: 5s");
        }
        // Reached for any index above 4, or a negative index, that was not matched by name as
        // Thunder Arrow.
        return List.of(
                spellDescription(CloverMagicData.spellName(magicIndex, spellIndex)),
                "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                        + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                        + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
    }

    /**
     * Indices 0 to 4 and 6 to 9 have fixed text. Index 5 has no case and goes to the default
     * branch with its data-driven description and base values.
     */
    private List<String> timeMagicSpellDetailParagraphs(int magicIndex, int spellIndex) {
        return switch (spellIndex) {
            // Where a line gives two values separated by "/", the first is the normal cast and the
            // second is the shift cast.
            case 0 -> List.of(
                "Places a Chrono Stasis bubble at the valid point you are looking at.",
                "Each extra 0.1x charge adds another bubble every 5 ticks, up to 25 bubbles; holding one direction creates a line with a 2-block gap.",
                "A bubble only captures entities present when it spawns. Empty bubbles last 15 seconds and grant Jump Boost V while standing on their platform; captured bubbles last 8 seconds.",
                "Shift: release the frozen entity under your crosshair, or create a delayed expanding field that does not freeze its caster.",
                "Cost: 250 / 600 shift   Cooldown: 8s / 18s shift   Cast: 1s");
            case 1 -> List.of(
                "Creates a four-block Chrono Stasis Grigora field around the caster for 5 seconds.",
                "Hostile projectiles and spells inside the field stop completely and are held in place by a Chrono Stasis visual.",
                "Normal: captured spells fade out after 0.5 seconds. Shift: captured spells are released after 1 second, facing back at the attacker with 1.5x speed and range.",
                "Dimension Slashes, Black Slash, and Anti-Magic spells are protected from interception.",
                "Cost: 500 / 650 shift   Cooldown: 15s / 20s shift   Cast: 0.5s");
            case 2 -> List.of(
                "Raises a physical clock 20 blocks above the cast location and stops time in its area.",
                "Radius: 20 blocks at 1x charge, scaling to 100 blocks at 5x charge. Affected entities and hostile spells are held for 10 seconds.",
                "Erases hostile spells caught in the field except Death Thrust, Dimension Slashes, Equinox, Black Slash, and Anti-Magic attacks; allied spells are preserved.",
                "Cost: 1500   Cooldown: 2m   Cast: 1s");
            case 3 -> List.of(
                "Fires a light-blue Chrono Projectile through the aimed direction.",
                "Normal: 20 base damage, 48-block range, and a 2.24-block-per-tick flight speed. Charging above 1x changes it into a piercing beam at 1.5x speed.",
                "Shift: creates one orb beside each hand, waits 0.75 seconds, then detonates an 8-block AOE. Damage increases at close range and on the caster's left or right side.",
                "Cost: 100 / 350 shift   Cooldown: 4s / 12s shift   Cast: 0.5s / 0.75s shift");
            case 4 -> List.of(
                "Rewinds the caster's injuries with a subtle Time Magic restoration.",
                "Normal: heals the caster for 24% of maximum health, with a minimum of 8 health, over 5 seconds at 1x charge.",
                "Shift: heals the living entity under your crosshair within 28 blocks. Charging extends either version up to 15 seconds; spell mastery increases total healing by 5% per level.",
                "Cost: 350 / 450 shift   Cooldown: 20s / 24s shift   Cast: 0.5s / 0.75s shift");
            case 6 -> List.of(
                "Throws a Chrono Stasis-like orb with an orbiting ring of Roman numerals.",
                "2.6-block-wide orb, scaling up to 5x with charged output. 40-block range. 32 base damage per enemy. Carves through breakable blocks throughout its flight. Pierces enemies, hitting each once. Stops at protected/unbreakable terrain; does not freeze targets.",
                "Cost: 450   Cooldown: 12s   Cast: 0.75s");
            case 7 -> List.of(
                "Binds the enemy under your crosshair to a clock face beneath their feet for 5 seconds.",
                "24-block range. Requires a clear line of sight. Cannot bind allies or an already frozen target.",
                "Cost: 400   Cooldown: 20s   Cast: 0.75s");
            case 8 -> List.of(
                "Doubles movement speed and grants unlimited dashes for 8 seconds.",
                "Sneak and cast at a ticking block to speed it up 4\u00d7 for 8 seconds. Cost: 300   Cooldown: 30s   Cast: 0.5s");
            // This page has no cooldown or cast time, only an activation cost and a per-second
            // upkeep.
            case 9 -> List.of(
                "Toggle blue echoes that predict nearby entities and projectiles one second ahead.",
                "Predictions follow current motion and stop at obstacles. Sudden turns, teleports and unstarted attacks cannot be foreseen.",
                "Cost: 10 to activate, then 10 mana per second. Cast again to stop.");
            // Also covers index 5, which has no fixed case above.
            default -> List.of(spellDescription(CloverMagicData.spellName(magicIndex, spellIndex)),
                    "Cost: " + CloverMagicData.baseSpellManaCost(magicIndex, spellIndex)
                            + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicIndex, spellIndex))
                            + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicIndex, spellIndex)));
        };
    }

    /**
     * This method takes no magic index and never reads CloverMagicData; every value shown comes
     * from the strings below.
     */
    private List<String> antiMagicSpellDetailParagraphs(int spellIndex) {
        // Indices 0 to 3 describe swords and list weapon stats and right-click uses rather than a
        // spell cost. Indices 4 to 10 describe spells with cost, cooldown and cast lines.
        return switch (spellIndex) {
            case 0 -> List.of(
                    "The first Anti-Magic Sword, originally owned by Licht.",
                    "Damage: 9   Attack Speed: 0.8",
                    "Right Click: Reflect incoming spells for 1 second. Cooldown: 5s.",
                    "Hold Right Click: Charge past 30% to throw it. Throw damage scales with momentum.",
                    "Shift Right Click: Summon its rideable flying form.");
            case 1 -> List.of(
                    "The second Anti-Magic Sword, originally owned by Licht.",
                    "Damage: 7   Attack Speed: 1.1",
                    "Right Click: Give Anti-Magic for 60s to an aimed ally or nearby squadmates.",
                    "Ally Cooldown: 5m   Squad Cooldown: 10m",
                    "Hold Right Click: Charge past 30% to throw it.",
                    "Shift Right Click: Copy supported friendly magic. Cooldown: 30s.",
                    "Copied Black Slash gains 1.5x damage and speed.");
            case 2 -> List.of(
                    "The third Anti-Magic Sword, originally owned by Licht.",
                    "Damage: 8   Attack Speed: 0.8",
                    "Right Click: Cleanse harmful effects and glowing from a target or yourself. Cooldown: 15s.",
                    "Hold Right Click: Charge past 30% to throw it.",
                    "Shift Right Click: Erase magic within 5 blocks. Cooldown: 15s.");
            case 3 -> List.of(
                    "An Anti-Magic katana originally owned by Yami.",
                    "Damage: 8   Attack Speed: 1.4",
                    "Hold Right Click for up to 2s to charge Dante Slash. Base damage rises from 4.5 to 18.",
                    "Hold Shift + Right Click for at least 1s to throw the katana.",
                    "Required for Infinite Slash and Infinite Slash Equinox.");
            // Cost and damage differ by form here, so the cost appears on each form's line instead
            // of in the shared line.
            case 4 -> List.of(
                    "A fixed-direction Anti-Magic charge that cuts through spells.",
                    "One-Horn: One sword. Base Damage: 16. Cost: 500.",
                    "Two-Horn: Demon Slayer + Demon Dweller. Base Damage: 24. Cost: 750.",
                    "Cooldown: 30s   Cast: 0.5s",
                    "Requires Demon Slayer or Demon Dweller.");
            case 5 -> List.of(
                    "Fast steerable Anti-Magic flight lasting up to 3.5 seconds.",
                    "Cuts through spells and dashes through the first enemy hit.",
                    "Base Damage: 26",
                    "Cost: 750   Cooldown: 45s   Cast: 0.5s",
                    "Requires Demon Slayer.");
            case 6 -> List.of(
                    "A moving Anti-Magic tornado lasting 5 seconds.",
                    "Radius: 5.5 blocks   Base Damage: 2.5 every 0.5s",
                    "Maximum Base Damage to one target: 25",
                    "Destroys nearby dispellable magic.",
                    "Cost: 1000   Cooldown: 1m   Cast: 1s");
            case 7 -> List.of(
                    "Transforms Demon Slayer into Black Divider for 60 seconds.",
                    "Starting Size: 1.5x   Base Damage: 15   Attack Speed: 0.60",
                    "Right Click: +0.5x size. Shift Right Click: -0.5x.",
                    "Maximum: Black Form 2x, Berserk 3x, Devil Union/TDU 5x.",
                    "Larger sizes gain damage and reach but lose attack speed.",
                    "Cost: 1250   Cooldown: 2m   Cast: 1s",
                    "Requires Demon Slayer and an Anti-Magic transformation.");
            // The normal and shift forms list their own damage, cost and cooldown. The final line
            // gives the cast time shared by both.
            case 8 -> List.of(
                    "A ranged Anti-Magic slash requiring Demon Dweller.",
                    "Normal Base Damage: 8   Cost: 250   Cooldown: 3s",
                    "Copied magic gains 1.5x damage and speed, then its color is consumed.",
                    "Shift: Four half-sized slashes over 1 second.",
                    "Shift Base Damage: 4 each   Cost: 350   Cooldown: 10s",
                    "Cast: 0.25s");
            case 9 -> List.of(
                    "A massive long-range slash requiring Demon Slasher.",
                    "Base Damage: 36   Range: 150 blocks",
                    "Cost: 2000   Cooldown: 10m   Cast: 5s");
            case 10 -> List.of(
                    "A pure-black vertical slash requiring Demon Slasher.",
                    "Base Damage: 24   Range: 120 blocks",
                    "Twice Dante Slash speed. Cost: 1000   Cooldown: 30s   Cast: 1.5s");
            // Unlike the other magic types, an unknown index here gets a fixed placeholder
            // sentence instead of a data-driven fallback.
            default -> List.of("No information is available for this Anti-Magic spell yet.");
        };
    }
}
