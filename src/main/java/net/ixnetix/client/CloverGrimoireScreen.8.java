package net.ixnetix.client;
import java.util.List;
import net.ixnetix.magic.CloverAshData;
import net.ixnetix.magic.CloverBoneData;
import net.ixnetix.magic.CloverGravityData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverBearClaw;
import net.ixnetix.network.CloverBlackCrescentHandler;
import net.ixnetix.network.CloverBlackTornadoFangServerHandler;
import net.ixnetix.network.CloverBlackWindShowerHandler;
import net.ixnetix.network.CloverBondStatusPayload;
import net.ixnetix.network.CloverCheetahCharge;
import net.ixnetix.network.CloverDragonTailHandler;
import net.ixnetix.network.CloverDragonVortexHandler;
import net.ixnetix.network.CloverExplodingFireballHandler;
import net.ixnetix.network.CloverExplosiveReheatingHandler;
import net.ixnetix.network.CloverFinralFlappingHandler;
import net.ixnetix.network.CloverFinralGateHandler;
import net.ixnetix.network.CloverFinralTeleportHandler;
import net.ixnetix.network.CloverFlameRopeHandler;
import net.ixnetix.network.CloverGrandSlamHandler;
import net.ixnetix.network.CloverRhinocerosArmor;
import net.ixnetix.network.CloverSeaCradleHandler;
import net.ixnetix.network.CloverSeaDragonHandler;
import net.ixnetix.network.CloverSeaNestHandler;
import net.ixnetix.network.CloverSoulChainHandler;
import net.ixnetix.network.CloverValkyrieHandler;
import net.ixnetix.network.CloverWhalePassage;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * Grimoire screen. This part builds the paragraphs shown in the detail view for one spell or
 * transformation entry.
 */
public class CloverGrimoireScreen extends Screen {

    /**
     * One grimoire detail entry. When transformation is true, index is a transformation index;
     * otherwise it is the spell index within the current magic type. The detail text below reads
     * only transformation and index.
     */
    private record SpellDetailEntry(boolean transformation, int index, String name, ItemStack item) {
    }

    /**
     * Returns the detail paragraphs for an entry. Checks run top to bottom and the first match
     * returns, so the order decides which text wins when several predicates accept the same entry.
     * Lists built here with List.of are unmodifiable.
     */
    private List<String> spellDetailParagraphs(int magicType, SpellDetailEntry detail) {
        // Union forms are looked up only for transformation entries. A null result means the entry
        // is not a union form, and it falls through to the checks below.
        CloverBondStatusPayload.Entry union = detail.transformation()
                ? CloverBondClientState.unionForm(detail.index()) : null;
        // Union forms are handled before anything else, so no later spell predicate can replace
        // their text.
        if (union != null) {
            // Only the exact, case-sensitive name "Twin Devil Union" gets the 1-minute wording.
            // Every other union form is described as 5 minutes.
            return List.of(
                    "Activate this form from the Transformations wheel.",
                    union.description(),
                    union.ability(),
                    (union.name().equals("Twin Devil Union") ? "1 minute" : "5 minutes")
                            + " base duration, plus 10% per Transformation Mastery level. All three Union forms share a 3-minute cooldown.");
        }
        // Putting the constant first in equals keeps a null magicId from throwing here. Gel
        // indices other than 0 and 1 do not return in this block and continue to the later checks.
        if (!detail.transformation() && "gel".equals(CloverMagicData.magicId(magicType))) {
            if (detail.index() == 0) {
                return List.of(
                        "Tap for a 3.2-block-wide salamander, or hold for two seconds to grow it to six blocks wide. Aim at an enemy within 24 blocks to pull them inside the gel, then walk to carry them with you. Breaking the salamander frees the captive. Mirror beams bend through its body.");
            }
            if (detail.index() == 1) {
                return List.of(
                        "Conjure a giant gel salamander. It absorbs punches, rushes the enemy you aim at and spreads over them to pin them in place.");
            }
        }
        // Every non-transformation wraith entry returns inside this block, so wraith spells never
        // reach the generic cost line at the end.
        if (!detail.transformation() && "wraith".equals(CloverMagicData.magicId(magicType))) {
            // Soul Abductor is matched by name before the index checks, so it takes this text even
            // if it sits at one of the indices 0 to 5.
            if ("Soul Abductor".equals(CloverMagicData.spellName(magicType, detail.index()))) {
                return List.of(
                        "Once learned, Soul Abductor automatically recalls your soul on a fatal hit and restores half your maximum health. Keep enough mana for each revival.",
                        "Use the spell to toggle protection for party members within 16 blocks. You pay only when a soul is recalled.");
            }
            // The index checks below are mutually exclusive, so their order among themselves does
            // not matter.
            if (detail.index() == 0) {
                return List.of(
                        "Tap for 3 corpses. Hold for up to 2 seconds to raise 6, 12, 18, or 24. Each costs 15 base mana and lasts 30 seconds. Available mana and clear ground limit the group. Aim to send attackers at an enemy while guards stay with you.",
                        "Recasting replaces your previous group. An anti-magic sword hit breaks the reanimation.");
            }
            if (detail.index() == 5) {
                return List.of("Summon Michael Caesar for 40 seconds. Aim at an enemy to choose his target. He combines Wind and Spike Magic into three spiked tornadoes that knock enemies back.",
                        "Michael aims as he begins casting. Move to the side or take cover to avoid a tornado.");
            }
            if (detail.index() == 4) {
                return List.of("Summon Carl for 40 seconds. Stay inside his sphere to shelter from incoming attacks. Aim at an enemy to mark it for his conjured blades.",
                        "His firing port briefly exposes one side. Heavy damage can break the shell for five seconds.");
            }
            if (detail.index() == 3) {
                return List.of("Raise Alfred for 40 seconds. Aim at an enemy to mark it. Alfred circles overhead, gathers lightning around his body, and releases it in a wave.",
                        "Dodge sideways as he charges or take cover. Recasting replaces your Alfred.");
            }
            if (detail.index() == 2) {
                return List.of("Raise David for 40 seconds. Aim at an enemy to mark it. His twin mud tendrils lash enemies in their path and slow them for two seconds.",
                        "Recasting replaces your David. He can fight alongside Jimmy and Ordinary Corpses.");
            }
            if (detail.index() == 1) {
                return List.of("Raise Jimmy for 40 seconds. Aim at an enemy to mark it. Jimmy keeps his distance and fires bursts of cursed bullets.",
                        "A hit starts four seconds of bleeding. Further hits refresh the curse. Recasting replaces your Jimmy.");
            }
            // Any wraith index not matched above, including negative or out-of-range values, gets
            // this placeholder.
            return List.of("Numbered corpse in Rades’s collection.", "Summoning is not available yet.");
        }
        // Only sword index 2 is described here. Other sword indices continue to the later checks.
        if (!detail.transformation()
                && "sword".equals(CloverMagicData.magicId(magicType))
                && detail.index() == 2) {
            return List.of(
                    "Summon Licht's Demon-Destroyer Sword.",
                    "Sever the Thread: right-click an ally within 6 blocks, or sneak and right-click to free yourself. Cuts one Dark Binding, Flame Rope, or Arresting Dark Weave. A successful cut starts a 12-second cooldown.");
        }
        // This is tested for every magic type before any per-magic branch further down. It always
        // looks up the fixed name "Magic Bullet", so every magic that has one shows the same text.
        if (!detail.transformation()
                && CloverMagicData.isMagicBullet(magicType, detail.index())) {
            return List.of(spellDescription("Magic Bullet"));
        }
        // Index 0 of this magic is excluded here. It continues to the later checks and ends in the
        // default branch with a cost line.
        if (!detail.transformation()
                && "blood_witch_queen".equals(CloverMagicData.magicId(magicType))
                && detail.index() > 0) {
            return List.of(spellDescription(
                    CloverMagicData.spellName(magicType, detail.index())));
        }
        // All indices of this magic, including 0, return only the description, with no cost line.
        if (!detail.transformation()
                && "spatial_langris".equals(CloverMagicData.magicId(magicType))) {
            return List.of(spellDescription(
                    CloverMagicData.spellName(magicType, detail.index())));
        }
        // Mineral index 0 is excluded here and continues to the later checks.
        if (!detail.transformation()
                && "mineral".equals(CloverMagicData.magicId(magicType))
                && detail.index() > 0) {
            // The default arm catches every index above 7.
            return switch (detail.index()) {
                case 1 -> List.of(
                        "Create a giant mineral sword for 20 seconds. Aim to position it and swing your hand to slash downward. Scroll while Laevateinn is selected to move it closer or farther away.",
                        "12 base damage per enemy per swing. Terrain blocks the blade's damage. Recasting replaces your existing sword.",
                        "180 base mana. 8-second cooldown.");
                case 2 -> List.of(
                        "Fire seven mineral blades in a spread along your aim. Each blade strikes one enemy and disappears on impact or solid terrain.",
                        "4 base damage per blade. Maximum range: 48 blocks.",
                        "100 base mana. 6-second cooldown.");
                case 3 -> List.of(
                        "Cover yourself in mineral armor for 20 seconds, reducing incoming damage by 40%. Damage that bypasses effects ignores this protection.",
                        "Cannot be applied while Heavy Armored Titan is active.",
                        "250 base mana. 40-second cooldown.");
                case 4 -> List.of(
                        "Create a mineral puppet that copies your appearance and fights enemies for up to 30 seconds. Your skin, armor and racial features retain a mineral tint.",
                        "40 health and 5 base attack damage. Recasting a puppet spell replaces your existing puppets.",
                        "220 base mana. 45-second cooldown.");
                case 5 -> List.of(
                        "Summon up to six mineral copies around you for 30 seconds. Copies need clear ground and spread their attacks among nearby enemies.",
                        "Each has 40 health and 3 base attack damage. Copies reproduce your appearance with a mineral tint. Replaces existing puppets.",
                        "600 base mana. 60-second cooldown.");
                case 6 -> List.of(
                        "Encase yourself in a massive mineral titan for 60 seconds. Cast again to deactivate it. Requires enough space to form.",
                        "Reduces incoming damage by 65%, except damage that bypasses effects. Replaces Nemean Armor.",
                        "900 base mana. 90-second cooldown.");
                case 7 -> List.of(
                        "Erupt crystals across the ground over 1.5 seconds. Turn your aim to direct later eruptions; each appears farther from the original casting position.",
                        "Up to 24 base damage per enemy. Starts at 8 blocks of range, adding 1 block per 0.1 mana output above 1.0, up to 48 blocks. Walls and unsuitable terrain stop the wave.",
                        "160 base mana. 12-second cooldown. 0.8-second cast.");
                default -> List.of("Shape minerals into weapons and armor.");
            };
        }
        // This rush check requires a non-transformation entry.
        if (!detail.transformation()
                && CloverMagicData.isSeveringRush(magicType, detail.index())) {
            return List.of(
                    "Vanish into a storm of green slashes and rush forward for 6 seconds at approximately 20 blocks per second. Turn your view to steer; looking upward does not lift you into the air.",
                    "Movement is forced for the duration, with increased step height to cross small obstacles. Nearby enemies in your path take 5 base damage per hit, up to 24 per rush, up to once every 0.5 seconds per target. Walls block movement and damage.",
                    "350 base mana. 30-second cooldown. 0.5-second cast. Requires a Death Scythe in either hand.");
        }
        // This check and the next four do not test detail.transformation(). A transformation entry
        // that one of these predicates accepts gets this spell text instead of
        // transformationDetailParagraphs.
        if (CloverMagicData.isSeveringBlades(magicType, detail.index())) {
            return List.of(
                    "Equip a Death Scythe in each hand without transforming. Reuses scythes you already own and summons any missing ones.",
                    "Your previous held items are stored safely. Requires enough inventory room. These are normal weapons you can keep.",
                    "100 base mana. 5-second cooldown. Half-second cast.",
                    "Slash passive: learn multiple enemy attributes through combat. At 40%/100%, penetrate 30%/60% of magical resistance. Full adaptation can cut sufficiently weak projectiles.",
                    "Progress decays after 30 seconds without contact. Slash Armor trains 25% faster and resists up to 40% of adapted AoE damage.");
        }
        if (CloverMagicData.isSpinningSlash(magicType, detail.index())) {
            return List.of(
                    "Become a spinning storm of blades and rush 60 blocks over 2 seconds. Direction locks when released; looking around does not steer the rush.",
                    "24 base damage per enemy per rush. Cuts breakable terrain and stops at protected obstacles.",
                    "400 base mana. 20-second cooldown. Half-second cast.");
        }
        if (CloverMagicData.isFinalSlash(magicType, detail.index())) {
            return List.of(
                    "Last stand only: level 50 and 50 invested Strength. A lethal hit gives you 10 seconds of invulnerability before inevitable death.",
                    "Aim and cast once. Consumes all remaining mana: 300 mana = half size, 1,200 = normal size, 4,800 = double size (maximum triple size).",
                    "28 to 50 base damage depending on remaining mana. 150-block range. Requires a Death Scythe in either hand. Healing cannot save you; the timer continues after firing.");
        }
        if (CloverMagicData.isLunaticSlash(magicType, detail.index())) {
            return List.of(
                    "Release twelve fast green slashes, alternating arms and cutting angles. Turn to aim the remaining barrage.",
                    "2.5 base damage per slash. 48-block range. Cuts breakable terrain while respecting spell terrain settings. Charging increases damage and size.",
                    "300 base mana. 8-second cooldown. 0.5-second cast.");
        }
        if (CloverMagicData.isDeathScythe(magicType, detail.index())) {
            return List.of(
                    "Launch a fast green crescent of Severing Magic. Hits each enemy once and cuts through breakable terrain. Protected and unbreakable blocks stop it.",
                    "Charging increases damage and blade size. Base damage: 10. Range: 48 blocks.",
                    "120 base mana. 3-second cooldown. 0.5-second cast. Requires a Death Scythe in either hand.");
        }
        // Transformation entries reach this point only when they are not union forms and none of
        // the unguarded checks above accepted them.
        if (detail.transformation()) {
            return transformationDetailParagraphs(detail.index());
        }
        // The magic id and spell name are fetched once here for the switch and the default branch.
        String magicId = CloverMagicData.magicId(magicType);
        String detailName = CloverMagicData.spellName(magicType, detail.index());
        // A switch on a String throws NullPointerException when magicId is null. That differs from
        // the constant-first equals checks above, so magicId must be non-null by this point.
        switch (magicId) {
            // These empty arms and the Evil Eye break leave the switch without returning. They
            // reach the final return, which shows only the spell description with no cost line.
            case "thread" -> {
            }
            case "mirror" -> {
            }
            case "mercury" -> {
            }
            case "spirit_fire" -> {
            }
            case "demon_beast" -> {
            }
            case "copy" -> {
            }
            case "copied_swords" -> {
            }
            // Every path through the default branch returns, except Evil Eye, which breaks out of
            // the switch.
            default -> {
                // Evil Eye is tested first, so no predicate below can give it per-spell text or
                // the cost line.
                if ("Evil Eye".equals(detailName)) {
                    break;
                } else if (CloverSeaDragonHandler.isWaterball(magicType, detail.index())) {
                    return List.of(
                            "Gathers a simple sphere of water, then launches it straight along your aim. The ball bursts on terrain or an enemy, damaging nearby enemies once and throwing them backward.",
                            "7 base damage, up to 48-block travel. A compact collision core lets the outer water brush terrain. Splash respects cover and allies. Size scales with mana output.",
                            "Shift: forms three smaller waterballs around you, firing toward your aim every 0.5 seconds. Each has 70% of the normal size and damage.",
                            "Normal: 100 base mana. Shift volley: 200 base mana. Cooldown: 5 seconds.");
                } else if (CloverGrandSlamHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Forms a flaming bat and swings after a short windup. Normal cast bats an explosive fireball forward at high speed: 22 base damage, a 4.5-block blast radius, and 64-block travel range.",
                            "Sneak-cast performs a close-range sweep instead: up to 22 base damage to enemies in the forward arc, burning, and heavy knockback. Walls and shields protect targets. The bat is a temporary spell visual and needs no weapon item.",
                            "Mana output scales fireball, bat, and melee reach up to 5x. Costs 260 base mana. Cooldown: 8 seconds.");
                } else if (CloverFlameRopeHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Wraps a visible enemy within 24 blocks in tight ropes of fire. Stops movement and direct spellcasting for four seconds. Burning targets or nearby fire strengthen the bind to seven seconds.",
                            "Works with Prison Kill Buckshot flames and nearby fire, lava, or lit campfires. Water contact and Noelle water attacks extinguish the ropes; water spells can rescue allies. Magic tools remain usable. Walls and shields prevent capture.",
                            "Costs 280 base mana. Cooldown: 18 seconds. Mana output does not extend the bind duration or range.");
                } else if (CloverGravityData.matches(magicType, detail.index())) {
                    // Gravity and ash entries take their paragraphs from their data classes
                    // instead of inline text.
                    return CloverGravityData.description(detail.index());
                } else if (CloverAshData.matches(magicType, detail.index())) {
                    return CloverAshData.description(detail.index());
                } else if (CloverFinralTeleportHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Shift + Use selects the entity under your crosshair within 32 blocks. Normal Use teleports the selected entity to your aimed point. Selection is free and remains until the target becomes invalid or moves out of range.",
                            "Scroll while this spell is selected adjusts the distance from 5 to 30 blocks, one block per step. The action bar shows your target and range. Solid surfaces limit the destination; blocked landing space is rejected.",
                            "75 base mana. Quarter-second cast. 3-second cooldown. No damage. Targets and their passengers must fit at the destination.");
                } else if (CloverFinralFlappingHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Fire one fast homing spatial orb with a green trail. Charging gradually forms up to thirteen orbs around and above you. They wait until you release; half charge forms about half the volley. Shift + Use chooses a saved destination. Contact deals 4 base magic damage and teleports the target.",
                            "100 base mana, plus normal charging cost. Half-second cast. 3-second cooldown. Uses the selected saved destination; otherwise sends the target to where you cast it. Targets require a safe landing space.",
                            "Orbs acquire nearby enemies during flight and track them directly. Fly at 20 blocks/second, or 13.3 while homing. Can pass through Fallen Angel Gate and expire after eight seconds. Impacts break a small area of terrain.");
                } else if (CloverFinralGateHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Open two linked spatial portals for 20 seconds: an entrance near you and an exit on aimed solid ground within your loaded view distance. Walk into either doorway to travel between them.",
                            "75 base mana. 1-second cast. 25-second cooldown. One pair per caster. Players, mobs, items, vehicles and projectiles can travel, keeping their momentum. Both ends require clear, safe ground.",
                            "Use again to cancel. Shift + Use opens 10 named saved locations. Saved locations are limited to the current dimension. Gates close on death, logout, dimension change, loss of Spatial magic or obstruction. Clear unsafe or blocked exits before travelling.");
                } else if (CloverBoneData.matches(magicType, detail.index())) {
                    // Bone entries also take their paragraphs from their data class.
                    return CloverBoneData.description(detail.index());
                } else if (CloverSoulChainHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "A small fireball links you to its first enemy with an orange soul chain. Current/max health and mana are split equally at impact. Physical/magic attack and defense, armor, movement/attack speed, output and cast speed are equalized, including current transformation bonuses. Each fighter spends their own resources; mana regeneration stops while linked.",
                            "The chain pulls fighters together beyond 16 blocks. Forced separation beyond 48 blocks breaks it and deals 8 damage to both. Ends on defeat, disconnect, dimension change, or after two minutes. Recasting cannot cancel it. Normal stats return afterward, preserving each fighter's remaining health and mana percentages. Later stat buffs cannot raise the shared values.",
                            "One duel per fighter. Terrain and shields stop the initiating fireball. Costs 120 base mana. Cooldown: 60 seconds. Mana output does not increase the chain range or division.");
                } else if (CloverExplodingFireballHandler.isMaximum(magicType, detail.index())) {
                    // The specific fireball variants are tested before the general
                    // CloverExplodingFireballHandler.matches check further down. If matches also
                    // accepts these variants, moving it above them would hide their text.
                    return List.of(
                            "Builds an immense fireball for one second, then launches it in your aimed direction. The released shot travels independently and detonates on contact or after 48 blocks.",
                            "Shift-cast: prime your next successful melee hit to trigger the same explosion. Misses do not consume it; charges do not stack.",
                            "34 base damage in a 7-block blast radius, with six seconds of burning and heavy knockback. Hits multiple enemies once each. Solid cover and shields protect targets.",
                            "Mana output scales projectile and blast size up to 5x. Costs 600 base mana. Cooldown: 12 seconds.");
                } else if (CloverExplodingFireballHandler.isTimed(magicType, detail.index())) {
                    return List.of(
                            "Scatters nine fireballs with a charge-controlled fuse from launch: 0.5 seconds on a tap, rising to 5 seconds at full charge. Aim at or near a visible enemy farther than 20 blocks and within 50 blocks to curve the outer shots into a 3x3 landing pattern with two-block spacing. The center stays straight. Without a target, shots fly straight. Shots stop on impact or on reaching that area, then detonate when their fuse expires. Pulsing rings and sparks warn enemies before the blast.",
                            "7 base damage per blast, up to three hits per enemy per cast, plus burning and knockback. Multiple enemies can be hit. Terrain blocks blast damage and shields intercept incoming shots.",
                            "Holding charges only the explosion delay, not mana output or size. No extra charging mana cost. Cooldown: 8 seconds.");
                } else if (CloverExplodingFireballHandler.isVanishingScattershot(magicType, detail.index())) {
                    // Vanishing Scattershot is tested before plain Vanishing. If isVanishing also
                    // accepts the scattershot entry, swapping these two would show the single-shot
                    // text for it.
                    return List.of(
                            "Launches nine dense fireballs in three waves. Each searches its own firing lane, vanishes near an enemy, then reappears on an open flank. Varied left and right approaches surround exposed targets with explosions.",
                            "7 base damage per explosion, up to three hits per enemy per cast, plus burning and knockback. Each shot checks its route before vanishing and again before reappearing. Solid terrain and enclosing barriers block the attack. Active Mana Sense reveals faint hidden traces.",
                            "48-block travel budget. Mana output scales size up to 5x. Costs 420 base mana. Cooldown: 8 seconds.");
                } else if (CloverExplodingFireballHandler.isVanishing(magicType, detail.index())) {
                    return List.of(
                            "Throws a small, dense fireball. Near the aimed enemy it vanishes briefly and reappears on an open flank, attacking from another angle. Active Mana Sense can reveal a faint trace while it is hidden.",
                            "18 base explosion damage, knockback, and four seconds of burning. One flank jump per cast, only when the route is clear. Solid terrain and enclosing barriers still block it. Allies are protected. 48-block travel budget; mana output scales size up to 5x.",
                            "Costs 180 base mana. Cooldown: 3 seconds.");
                } else if (CloverExplosiveReheatingHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Point at a nearby enemy or surface to engulf that spot in a sudden eruption of intense fire. The flames remain at the aimed location, so enemies can escape the later pulses.",
                            "Three pulses deal 4 base damage each, plus four seconds of burning. Hits multiple enemies in a 2.2-block radius. Range: 10 blocks. Walls and enemy barriers block ignition; allies are protected. Mana output scales the flame area up to 5x.",
                            "Shift-cast: cook the full stack in both hands using furnace recipes. Items without a recipe stay unchanged. Costs 160 base mana once for both hands. Cooldown: 4 seconds. No terrain destruction or spreading fire.");
                } else if (CloverExplodingFireballHandler.isPrison(magicType, detail.index())) {
                    return List.of(
                            "Hurls nine fireballs in three waves. Impact explosions leave persistent magic flames that keep burning at full strength for twelve seconds.",
                            "4 base damage per explosion, up to three hits per enemy. Lingering flames pulse once per second, sharing an 18 base damage limit with the explosions, with overlapping patches sharing one burn pulse per target. Allies are protected; walls and enemy barriers block the spell. Flames do not spread or destroy terrain.",
                            "40-block range. Mana output scales size up to 5x. Costs 380 base mana. Cooldown: 12 seconds.");
                } else if (CloverExplodingFireballHandler.isBuckshot(magicType, detail.index())) {
                    return List.of(
                            "Gathers nine burning fireballs and pitches them in three rapid waves. Each projectile leaves a soft flame trail before exploding on impact. A visible enemy near the crosshair farther than 20 blocks and within 50 blocks activates constant-speed curved outer shots ending in a 3x3 pattern with two-block spacing; otherwise shots fly straight.",
                            "3 base damage per blast, up to three damaging hits per enemy per cast. Each blast covers 2.6 blocks, knocks enemies back and burns them for three seconds. Walls and enemy barriers block the barrage. Range: 40 blocks. Mana output scales size up to 5x.",
                            "Costs 240 base mana. Cooldown: 6 seconds.");
                } else if (CloverExplodingFireballHandler.matches(magicType, detail.index())) {
                    // This general fireball check stays after all the variant checks above.
                    return List.of(
                            "Gathers a turbulent ball of fire and pitches it along your aim. The burning core leaves a fading flame and smoke trail, then erupts on an enemy or solid terrain.",
                            "7 base damage in a 3.5-block blast radius, heavy knockback, and four seconds of burning. Walls block splash damage; allies are protected. Range: 48 blocks. Mana output scales size up to 5x. Does not destroy blocks or place fire.",
                            "Costs 100 base mana. Cooldown: 2 seconds.");
                } else if (CloverValkyrieHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Surrounds you with a flowing water overlay; your equipped items stay untouched. Activate through the transformation wheel or this spell. Grants controlled flight and 35% reduction to damage from attackers. Double-tap jump to toggle hovering; use normal flight controls. Cast this spell again to end it.",
                            "With an empty main hand, left-click for a water thrust up to 4.5 blocks: 28 base magic damage, 25 mana per thrust, 0.6-second recovery. Terrain and shields block thrusts. Your inventory is preserved.",
                            "Costs 450 base mana plus 8 mana per second. Base duration: five minutes, improved by Transformation Mastery. Ends on death, logout, mounting, or another transformation. Cooldown: 45 seconds after ending. Ending grants five seconds of slow falling.");
                } else if (CloverSeaCradleHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "A steerable water sphere carrying you and up to seven allies. Allies on your vanilla scoreboard team can right-click to board. Requires clear space. Radius: 3 blocks, growing up to 5x with mana output.",
                            "WASD steers relative to your aim. Look down and move forward to descend; Space rises, Ctrl boosts, Shift dismounts. The sphere ends when its caster leaves. Solid terrain blocks movement. Air travel is half the swimming speed.",
                            "Passengers breathe underwater and are protected from incoming attacks by 300 base guard, increased by spell power. Attacks from inside still hit. Costs 450 base mana, lasts up to 30 seconds, cooldown 30 seconds. Leaving grants five seconds of slow falling and water breathing.");
                } else if (CloverSeaNestHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Creates a stationary shelter woven from rotating water currents. Grounded casts form a dome; airborne casts form a complete sphere. Base radius: 5 blocks, scaling up to 5x with mana output.",
                            "Protects occupants from attacks crossing the boundary from outside. Outgoing attacks and attacks originating inside pass through. Incoming arrows and magic spend its finite guard; stronger hits can break it. Environmental damage is not blocked.",
                            "Costs 350 base mana. Lasts 20 seconds. Cooldown: 25 seconds. Base guard: 240, increased by spell power. Impact ripples show where it was struck; the water weakens as guard falls.");
                } else if (CloverDragonVortexHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires active Valkyrie Dress: Dragon Form. Spin inside a moving whirlpool for 4 seconds, striking nearby enemies repeatedly and blocking incoming projectiles.",
                            "Deals 5 base damage per hit, up to 34 per target, every 0.6 seconds. Base radius: 3 blocks. Mana Output increases damage and radius. Does not block melee, Anti-Magic, spatial erasure, dimension slashes, or Death Thrust.",
                            "Costs 700 base mana. Cooldown: 18 seconds. Base cast time: 1 second. Hold the spell key for Mana Output. Ends if Dragon Form ends or you are restrained.");
                } else if (CloverDragonTailHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires active Valkyrie Dress: Dragon Form. Forms a massive curved water tail that swings overhead and slams enemies down.",
                            "Deals 28 base damage once per enemy. Base tail length: 7 blocks; mana output increases damage and size. Solid walls and allies are protected.",
                            "Costs 500 base mana. Cooldown: 10 seconds. Base cast time: 0.7 seconds, followed by the tail swing. Hold the spell key for Mana Output.");
                } else if (CloverSeaDragonHandler.isPointBlank(magicType, detail.index())) {
                    // Point Blank is tested before the general sea dragon matches check, for the
                    // same shadowing reason as the fireball variants.
                    return List.of(
                            "Requires Sea Dragon's Roar. A massive water-dragon head forms around you and snaps its jaws shut in front of you. The head stays where it formed rather than flying away.",
                            "The bite hits nearby enemies once for 34 base damage with heavy knockback. Base reach: 6 blocks, scaling with mana output. Enemies behind you or behind walls are protected. Magic barriers can intercept the bite.",
                            "Costs 900 base mana. Cooldown: 20 seconds. Quick cast followed by a visible jaw snap and water burst.");
                } else if (CloverSeaDragonHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Gather a swirling mass of water, then release a roaring sea dragon. Its open jaws, fins and trailing torrent grow with mana output up to 5x.",
                            "Aim gently guides the dragon after launch. It travels up to 96 blocks and lasts 20% longer, hitting each enemy once for 26 base damage. Breaks ordinary blocks along its path; protected terrain stops it. Respects the BCMagicBlockDestruction gamerule. Allies are protected.",
                            "Costs 700 base mana. Cooldown: 16 seconds. Charge using the normal spell control to increase mana output.");
                } else if (CloverBlackWindShowerHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires Wind Blades Shower and active Anti Magic Infusion. Holding Demon Dweller in either hand grants Yuno Anti Magic automatically.",
                            "Forms 96 black wind knives across a wide area and launches six staggered waves. Aim steers blades until each launches; airborne blades keep their own trajectory. Each blade deals 6 base damage and can pierce three enemies. Each enemy can take up to 32 base damage per cast. Range: 80 blocks. Solid terrain blocks the volley.",
                            "Costs 650 base mana and 60 infusion reserve. Cooldown: 12 seconds. Each knife can trade itself for one hostile magical projectile, or strike a magic barrier with 24 cancellation strength. Allies and physical arrows are protected.");
                } else if (CloverBlackTornadoFangServerHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires Tornado Fang, active Anti Magic Infusion and the Demon-Dweller Sword in either hand. Holding Demon Dweller in either hand grants Yuno Anti Magic automatically.",
                            "Launches a solid-black wind drill. 84-block range, 36 base damage, 1.6x normal radius and 33% faster travel. Hits multiple enemies once each with stronger knockback. Mana output increases its size up to 5x.",
                            "Costs 850 base mana and 60 infusion reserve. Cooldown: 18 seconds. Carries 120 cancellation strength; intercepted hostile magic projectiles and slash carriers cost 12 each, while barriers contest the remaining strength. Cancellation weakens its damage. Allies and physical arrows are protected. Drills ordinary terrain; protected blocks, inventories and unbreakable walls stop it.");
                } else if (CloverBlackCrescentHandler.matches(magicType, detail.index())) {
                    return List.of(
                            "Requires Crescent Kamaitachi, Anti Magic Infusion and the Demon-Dweller Sword in either hand. Holding Demon Dweller in either hand grants Yuno Anti Magic automatically.",
                            "Launches a 2.5x larger solid-black crescent, travelling 35% faster. Base damage: 12. Range: 72 blocks. Hits multiple enemies once each and cuts through terrain. Unbreakable and protected blocks stop it.",
                            "Costs 200 base mana and 40 infusion reserve. Cooldown: 6 seconds. Carries 80 cancellation strength: each intercepted magical projectile costs 12; barriers consume their remaining strength. Cancellation reduces the slash damage. Physical arrows and allied spells pass.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 5) {
                    return List.of(
                            "Requires Never-Never Land, Spirit Wind and active Anti Magic Infusion. Tap for a 32-block-radius burst; hold up to 2 seconds to scale with mana output, up to 5x (160-block radius). Lasts three seconds and cannot be manually cancelled.",
                            "Retains Never-Never Land support effects. The boundary cancels incoming hostile magical projectiles and intercepted spell attacks, without ongoing drain. Allied spells pass; enemies and physical attacks can enter. Attacks originating inside bypass the boundary.",
                            "600 base mana scaled by output and 60 infusion reserve, paid once on activation. No upkeep or cancellation drain. Duration: 3 seconds. Cooldown: 60 seconds. The burst persists if infusion ends or you move away.");
                } else if ("star".equals(CloverMagicData.magicId(magicType)) && detail.index() == 6) {
                    return List.of(
                            "Requires Quartile Flagellum and active Anti Magic Infusion. Place five Conjunction stars, then hold cast to sweep a 28-block black whip. Steer with your aim; release returns the stars.",
                            "Cuts multiple enemies once per half-sweep and erases hostile magical projectiles touched by its curved path. Walls stop the whip and protect targets behind them. Physical projectiles are not erased.",
                            "180 base mana + 30 per second. Infusion: 30 on activation + 8 per second, plus reserve for each erased projectile. Base damage: 36 per hit. Wind-up: 0.4 seconds. Maximum duration: 5 seconds. Cooldown: 6 seconds. Ends when reserve is exhausted.");
                } else if ("star".equals(CloverMagicData.magicId(magicType)) && detail.index() == 8) {
                    return List.of(
                            "Requires Quartile Hasta and active Anti Magic Infusion. Place five Conjunction stars. Hold for 0.6 to 2 seconds, then release to converge five black streams into a piercing lance.",
                            "The beam travels up to 128 blocks, hits multiple enemies once each and keeps travelling after release. Cancels magical projectiles and can break through Scutum shields; each cancellation weakens its remaining damage. Solid walls stop it.",
                            "280 base mana and 60 to 120 infusion reserve on release. Cancellation strength: 120 to 240. Base damage: 64 to 128 before cancellation losses. Cooldown: 8 seconds. Early cancellation costs nothing.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() >= 11 && detail.index() <= 13) {
                    // The enclosing range check limits this switch to 11, 12 and 13.
                    return switch (detail.index()) {
                        case 11 -> List.of(
                                "Requires one nearby Conjunction star. Creates a stationary 3-block-radius dome for 6 seconds.",
                                "90 guard. Blocks incoming attacks across its surface, including attacks aimed at others inside. Outgoing and allied attacks pass; attacks originating inside bypass it.",
                                "Cost: 200   Cooldown: 10s   Cast: 0.25s");
                        case 12 -> List.of(
                                "Requires four nearby Conjunction stars. Creates a stationary overhead barrier 5 blocks above you, with a 10-block radius, for 10 seconds.",
                                "240 guard. Protects the area beneath it from attacks above; attacks from the sides or below bypass it. Borrowed stars are not consumed.",
                                "Cost: 700   Cooldown: 20s   Cast: 0.75s");
                        // This arm covers index 13.
                        default -> List.of(
                                "Requires at least one nearby Conjunction star. Up to four placed stars fire fast beams toward your aim point.",
                                "12 base damage per target per volley. Each beam stops at its first enemy, solid block or shield. 64-block range from each star.",
                                "Cost: 120   Cooldown: 1.5s   Cast: 0.25s");
                    };
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 7) {
                    return List.of(
                            "Requires Quartile Scutum and Anti Magic Infusion. Hold Demon-Dweller in either hand, place five Conjunction stars, then hold cast to form a pentagonal shield. Release returns your stars.",
                            "Incoming magic consumes the shared 240-point infusion reserve. Physical attacks consume 160 guard. Attacks from behind or around the pentagon bypass it. An overwhelming hit is blocked but breaks the shield.",
                            "Infusion lasts 60 seconds and costs 150 base mana, with a 60-second cooldown after ending. Shield: 150 base mana + 40 per second, maximum 20 seconds. Cooldown: 5 seconds, or 8 if shattered.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 4) {
                    return List.of(
                            "Requires Star Magic and Spirit Wind. Tap cast for a stationary 32-block-radius field at 1x. Hold up to 2 seconds, then release to scale with mana output, capped at 5x (160-block radius). Cast again to dismiss; other spells remain usable inside it.",
                            "Allies: +20% movement, +25% magic damage, +50% mana recovery. Enemies: -25% movement and magic damage. Team members, squad members and owned pets count as allies; neutral creatures are unaffected.",
                            "Protects allies against hostile Chrono Stasis. Overlapping fields do not stack. Leaving the field ends its bonuses.",
                            "500 base mana + 40 per second at 1x; both costs scale with output. Duration: 20 seconds. Expansion: 1.5 seconds. Cooldown: 60 seconds after it ends. Ends if you leave its area.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 3) {
                    return List.of(
                            "Place four Conjunction stars, then hold cast to connect them with a sweeping whip of light. Steer with your aim; release to return the stars.",
                            "Reaches 14 blocks, cutting multiple enemies along its curved path. Walls block the whip. Each target can be hit once per half-sweep, with moderate knockback.",
                            "120 base mana + 20 per second. Base damage: 18 per hit. Wind-up: 0.4 seconds. Maximum duration: 5 seconds. Cooldown: 5 seconds.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 2) {
                    return List.of(
                            "Place four Conjunction stars. Hold cast to gather their light, then release to fire a piercing beam. Charge for 0.6 to 2 seconds to increase power.",
                            "The beam travels up to 64 blocks and hits multiple enemies once each. Solid blocks and Quartile Scutum stop it. Your stars return after the beam passes.",
                            "200 base mana on release. Early cancellation is free. Base damage: 32 to 64. Cooldown: 6 seconds.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 1) {
                    return List.of(
                            "Place four Conjunction stars, then hold cast to draw them into a 7 x 5 block shield that follows your aim. Release to return the stars.",
                            "Blocks projectiles and attacks crossing its front surface, protecting everyone behind it. Attacks around its edges or from behind still hit.",
                            "100 base mana + 30 per second. 160 guard strength. Maximum 20 seconds. Cooldown: 5 seconds, or 8 seconds if shattered.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))
                        && detail.index() == 0) {
                    return List.of(
                            "Sneak + cast: place a star up to 32 blocks away. Four stars stay for two minutes; active Anti Magic Infusion allows five. Placing beyond the limit replaces the oldest.",
                            "Aim at a star and tap cast to teleport. Hold on a nearby teammate or owned pet, aim at a star, then release to transport them.",
                            "40 base mana per successful placement or jump. Failed jumps cost nothing. Stars clear on death, logout or dimension change.");
                } else if ("star".equals(CloverMagicData.magicId(magicType))) {
                    // A switch on the spell name throws NullPointerException if spellName returns
                    // null here. Names with no arm get "Star Magic.".
                    String description = switch (CloverMagicData.spellName(
                            magicType, detail.index())) {
                        case "Conjunction" -> "Teleport yourself or another person between created stars.";
                        case "Quartile Scutum" -> "Connect four stars into a defensive barrier.";
                        case "Quartile Hasta" -> "Converge the light of four stars into a powerful beam.";
                        case "Quartile Flagellum" -> "Connect four stars with a cutting whip of starlight.";
                        case "Never-Never Land" -> "Star and Spirit Wind union magic: a vast field that strengthens allies and weakens enemies.";
                        case "Base Run Gamble" -> "Flames reinforce your legs for 5 seconds. Run at 2.5x speed, rising to 3.5x at maximum output. Water or binding interrupts it. 150 mana; 12-second cooldown.";
                        case "Black Neverland" -> "An Anti Magic-infused star field that negates magic within its area.";
                        case "Quintile: Atrum Flagellum" -> "Anti Magic-infused five-star whip.";
                        case "Quintile: Atrum Scutum" -> "Anti Magic-infused five-star shield.";
                        case "Quintile: Atrum Hasta" -> "Anti Magic-infused five-star spear attack.";
                        default -> "Star Magic.";
                    };
                    // Every star entry that reaches this branch also gets the not-implemented
                    // line.
                    return List.of(description, "Planned spell - gameplay is not implemented yet.");
                } else if (CloverWhalePassage.matches(magicType, detail.index())) {
                    return List.of(
                            "Travel inside an orange Beast Magic whale for 30 seconds. It carries up to 12 riders and supplies everyone with air underwater.",
                            "Fly where you look at 12 blocks per second. Sneak to dismount. Solid blocks stop movement. Ends when restrained or switching magic.",
                            "150 base mana. 40-second cooldown.");
                } else if (CloverMagicData.isSpiritOfBoreas(magicType, detail.index())) {
                    return List.of(
                            "Summon Spirit of Boreas into your hand.",
                            "A heavy Spirit Wind axe with powerful, slower melee strikes. Reuses an axe already in your inventory.",
                            "100 base mana. 2-second cooldown.");
                } else if (CloverCheetahCharge.matches(magicType, detail.index())) {
                    return List.of(
                            "Wrap your legs in a golden cheetah aura for 8 seconds.",
                            "Doubles movement speed and adds 0.4 step height, allowing normal players to run over one-block rises. You keep full control of movement. Works with Bear Claw and Rhinoceros Armor.",
                            "75 base mana. 20-second cooldown. Ends on restraint, death, logout, dimension change or switching magic.");
                } else if (CloverRhinocerosArmor.matches(magicType, detail.index())) {
                    return List.of(
                            "Wrap yourself in a golden rhinoceros aura for 20 seconds.",
                            "Reduces incoming damage by 40% and grants 60% knockback resistance. Damage that bypasses effects is unaffected. Works alongside Bear Claw.",
                            "100 base mana. 30-second cooldown. Ends on death, logout, dimension change or switching magic.");
                } else if (CloverBearClaw.matches(magicType, detail.index())) {
                    return List.of(
                            "Surround your hands with golden bear paws and claws for 30 seconds.",
                            "Empty-handed melee gains 6 base attack damage, scaled by spell power, and 0.75 blocks of reach. Right-click with an empty hand to launch a flying claw swipe.",
                            "50 base mana. 30-second cooldown. Ends on death, logout, dimension change or switching magic.");
                } else if (CloverMagicData.isSylphBreath(magicType, detail.index())) {
                    return List.of(
                            "Launch an enormous mass of concentrated wind with tightly packed spiralling currents.",
                            "The blast sweeps through every enemy in its area, repeatedly blasting them away.",
                            "Base cost: 75   Range: 80 blocks   Maximum width: 18 blocks   Cooldown: 7s",
                            "Wind gathers for 0.6s, then persists for 3.6s. Solid walls stop its advance; the wind keeps surging there.");
                } else if (CloverMagicData.isHushedDance(magicType, detail.index())) {
                    return List.of(
                            "Read approaching attacks through the surrounding mana and evade on wind currents.",
                            "Automatically sidesteps incoming projectiles and direct melee attacks when space permits.",
                            "Cost: 350 + 35 per dodge   Duration: 10s   Cooldown: 20s",
                            "Dodge interval: 0.4s. Walls, restraints, and empty mana prevent evasion.");
                } else if (CloverMagicData.isLiableTempest(magicType, detail.index())) {
                    return List.of(
                            "Wrap a visible enemy in a tight wind cocoon anchored to nearby blocks.",
                            "Wind bindings prefer walls, then spread onto ground blocks. Restrains for 6 seconds.",
                            "Cost: 450   Range: 24 blocks   Cooldown: 15s",
                            "Compression: 1s   Sealed cocoon: 5s");
                } else if (CloverMagicData.isSpiritStorm(magicType, detail.index())) {
                    return List.of(
                            "Hold the spell key to concentrate wind in your palm and fire Spirit Storm.",
                            "The swirling beam follows your aim and stops at solid blocks.",
                            "Release cuts off the source; the remaining wind travels onward until impact or expiry.",
                            "Cost: 300 + 100 Mana/s while firing   Range: 48 blocks",
                            "Warmup: 0.8s   Maximum channel: 10s   Cooldown: 8s");
                } else if (CloverMagicData.isValkyrieSpear(magicType, detail.index())) {
                    return List.of(
                            "Requires unlocking Valkyrie Dress first.",
                            "Forms Valkyrie Spear in your main hand, reusing one you already carry.",
                            "A spinning water lance for melee combat. 8 attack damage, 1.4 attack speed.");
                } else if (CloverMagicData.isYunoMeteorite(magicType, detail.index())) {
                    return List.of(
                            "Hold Demon-Dweller in either hand to access Black Meteorite.",
                            "Rush toward your target 35% faster than the standard version, then deliver a 28 base damage Anti-Magic strike. Black and green effects.",
                            "Putting Demon-Dweller away cancels the move. Base cost: 750 mana. Cooldown: 45 seconds.");
                } else if (CloverMagicData.isSaintSpiritOfZephyr(magicType, detail.index())) {
                    return List.of(
                            "Forms Saint Spirit of Zephyr in your main hand, recalling an existing copy if carried.",
                            "Discover Spirit of Zephyr first. Requires 100% Sylph bond and active Spirit Dive.",
                            "Base Attack Damage: 12   Attack Speed: 2.2   Unbreakable",
                            "Base Mana Cost: 780");
                } else if (CloverMagicData.isSpiritOfZephyr(magicType, detail.index())) {
                    return List.of(
                            "Forms Spirit of Zephyr in your main hand, recalling an existing copy if carried.",
                            "Base Attack Damage: 10   Attack Speed: 2.2   Unbreakable",
                            "Base Mana Cost: 650");
                } else if (isAntiMagic(magicType)) {
                    return antiMagicSpellDetailParagraphs(detail.index());
                } else if (isDarkMagic(magicType)) {
                    return darkMagicSpellDetailParagraphs(detail.index());
                } else if (isYunoWindMagic(magicType)) {
                    return yunoWindSpellDetailParagraphs(magicType, detail.index());
                } else if (isLightMagic(magicType)) {
                    return lightMagicSpellDetailParagraphs(magicType, detail.index());
                } else if (isLightningMagic(magicType)) {
                    return lightningMagicSpellDetailParagraphs(magicType, detail.index());
                } else if (isTimeMagic(magicType)) {
                    return timeMagicSpellDetailParagraphs(magicType, detail.index());
                } else if ("shadow".equals(CloverMagicData.magicId(magicType))) {
                    return detail.index() == 0
                            ? List.of(
                            "Hold Use Spell to sink into a moving shadow. Release to emerge. Move faster, step up two blocks, and ignore fall damage. Mobs lose track of you; you cannot attack.",
                            "50 base Mana to start; drains 60 Mana/second. Mana regeneration pauses while channeling.",
                            "Hold Shift BEFORE starting: blink up to 50 blocks, including block sides, for 120 extra Mana. One second sink, one second hidden, one second emerge. Shift during ordinary Travel does not blink.",
                            "Shift-right-click a creature or player to follow their shadow. Look freely and use F5; release Shift and press it again after one second to detach.")
                            : detail.index() == 1
                            ? List.of(
                            "Hold Use Spell while aiming at a grounded enemy within 24 blocks. Your shadow connects to their feet and locks movement while you channel.",
                            "The target can still attack. Taking damage, releasing the key, broken line of sight, or running out of mana breaks your hold.",
                            "50 base Mana to start; drains 40 Mana/second. Mana regeneration pauses while channeling.")
                            : detail.index() == 2
                            ? List.of(
                            "Cast at a grounded enemy within 24 blocks. Physical shadow tendrils wrap around them for up to five seconds while you can move and attack.",
                            "Tendrils have 30 health. Captured players attack to struggle; mobs struggle automatically. Hits on the captive also weaken the tendrils.",
                            "90 base Mana; eight-second base cooldown. No channel required.")
                            : detail.index() == 3
                            ? List.of(
                            "Place your hand on the ground. Shadows spread across nearby surfaces in a 20-block radius and rise up walls. Shadow hands grab other living targets in the room and hold them for up to twelve seconds.",
                            "Shift + Use searches for clear space up to twenty blocks below, then pulls you and captives down where a safe landing exists. Blocks are not destroyed.",
                            "400 base Mana; thirty-second base cooldown. Allies can also be caught.")
                            : detail.index() == 4
                            ? List.of(
                            "Shroud a 20-block battlefield in shadow for 15 seconds. You retain clear sight and enemy markers while opponents see only a few blocks ahead and mobs lose track of you beyond three blocks.",
                            "Canis is optional for the darkness; activate it to make your shadow pack ambush repeatedly from changing directions at twice its normal cadence.",
                            "600 base mana, 40-second cooldown. Press Use again to dismiss. Leaving the field ends it.")
                            : detail.index() == 5
                            ? List.of(
                            "Shift + Use saves your current location and opens the X/Y/Z coordinate editor. Destinations are saved per player in the current dimension.",
                            "Press Use once, then cast for four seconds without moving or taking damage to open a shadow doorway for twenty seconds. You, your squad members, and scoreboard teammates can walk through.",
                            "300 base Mana; forty-second base cooldown. Choose the nearest safe location within 20 blocks of your coordinates, or the highest exposed surface. This is one-way transport within the same dimension.")
                            : detail.index() == 6
                            ? List.of(
                            "Requires Felis (Plumede), including combined unions. Use toggles mana vision: violet outlines reveal living entities through walls within 32 blocks.",
                            "Shift + Use places a shadow eye on an aimed surface within 48 blocks. Use within 128 blocks of your eye to look through it, without aiming or line of sight. The eye reveals living entities through walls within 96 blocks. Your body stays still and vulnerable; look freely, then Use again to return.",
                            "80 base Mana to start or place an eye. Scouting drains 20 Mana/second locally or 40 remotely, plus Devil Union drain. Damage, losing Felis, or empty mana ends scouting. Two-second cooldown; cancellation is always available.")
                            : detail.index() == 7
                            ? List.of(
                            "Aim at a target within 20 blocks. A vast shadow tomb holds you and nearby enemies while grasping hands pull its runed lid down over five seconds.",
                            "Press Use again before closure to cancel and release everyone. Up to nine pulses deal 4 damage each. Requires at least 2.5 hearts. If you cannot afford another full pulse while keeping half a heart, the tomb immediately dispels and releases everyone. Each enemy takes at most the health you actually lose.",
                            "1200 base Mana; sixty-second base cooldown. The tomb sinks into a fading demonic seal. Cancellation does not refund mana.")
                            : List.of("Shadow spell - planned.", "Gameplay effects are not implemented yet.");
                } else if (isMereoleonaFireMagic(magicType)) {
                    // This is the last family check. Entries that pass it return here, and
                    // everything else falls to the description-plus-data return below.
                    return mereoleonaFireSpellDetailParagraphs(magicType, detail.index());
                }
                // Non-Mereoleona individual spells: a concise description plus compact key data.
                return List.of(
                        spellDescription(detailName),
                        "Cost: " + CloverMagicData.baseSpellManaCost(magicType, detail.index())
                                + "   Cooldown: " + CloverMagicData.format(CloverMagicData.baseSpellCooldownTicks(magicType, detail.index()))
                                + "   Cast: " + CloverMagicData.format(CloverMagicData.baseSpellCastTicks(magicType, detail.index())));
            }
        }
        // Magics listed above and Evil Eye show only the spell description.
        return List.of(spellDescription(detailName));
    }

}
