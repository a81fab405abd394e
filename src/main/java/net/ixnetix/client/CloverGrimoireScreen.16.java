package net.ixnetix.client;

import java.util.Set;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen subclass whose shown part maps a spell's display name to the help text shown for it; the
 * mapping lives entirely in string literals inside spellDescription.
 */
public class CloverGrimoireScreen extends Screen {
    /**
     * Returns the description for one spell display name and never returns null for a non-null
     * argument, because every path ends in a literal or in the fallback below. Matching is by
     * exact display name: letter case, spacing, colons, apostrophes and dashes must all match the
     * caller's string. A null argument gets through the literal equals checks and then throws a
     * NullPointerException at the "Replica Demon-" prefix check, so callers must pass a real name.
     */
    private String spellDescription(String spellName) {
        // Calling equals on the literal rather than on spellName means these early checks return
        // false for null instead of throwing.
        if ("Ice Needles".equals(spellName))
            return "Launch a fan of piercing ice needles. Each target can take a limited amount of damage from the cast.";
        if ("Frozen Grasp".equals(spellName))
            return "Catch an enemy in your aim within 16 blocks and root them for up to one second.";
        if ("Ice Eruption".equals(spellName))
            return "Mark a line on the ground, then erupt with ice spikes that launch enemies upward.";
        if ("Ice Body".equals(spellName))
            return "Coat yourself in brittle ice that absorbs one hit. Anti-Magic breaks the shell.";
        if ("Cinder Bolts".equals(spellName))
            return "Fire a quick fan of three demon-fire bolts.";
        if ("Cinder Shackle".equals(spellName))
            return "Send out a demon-fire cord that slows one enemy for up to two seconds.";
        if ("Demon Fire Torrent".equals(spellName))
            return "Wind up and sweep a stream of demon fire forward, pushing enemies back.";
        if ("Fire Body".equals(spellName))
            return "Briefly become demon fire, then dash sideways when a melee strike reaches you. Anti-Magic breaks the form.";
        if ("Blackout".equals(spellName))
            return "Shift-use on solid ground to mark a destination, then up to four entrances. Cast to flood the marked ground and send enemies to the destination. Shift-use a mark again to remove it. Removing the destination clears all marks.";
        if ("Myriad Black".equals(spellName))
            return "Aim at an enemy within 32 blocks. Open linked portals around them and fire Magic Bullets through the openings from alternating sides.";
        // The figures in these texts, such as ranges, mana costs, cooldowns and cast times, are
        // plain prose. Nothing in this method reads or computes them, so if a gameplay value
        // changes the matching sentence here has to be edited by hand.
        if ("Heavenly Prison: Faint Omen".equals(spellName))
            return "Seal the wounds of an injured ally within 3.5 blocks for up to 6s. The seal absorbs incoming damage up to their missing health, capped at 18 base health. Shift-use protects yourself with a 12-health cap. Mana Output increases reach and protection. Base cost: 185 mana. Cooldown: 18s. Cast: 0.9s.";
        if ("Closed Sorrow".equals(spellName))
            return "Seal the wounds of an injured ally within 4.5 blocks, restoring 12 base health. Shift-use to restore 8 base health to yourself. Mana Output increases reach and recovery. Base cost: 120 mana. Cooldown: 12s. Cast: 0.7s.";
        if ("Eternal Prison".equals(spellName))
            return "Form a transparent seal around an aimed enemy within 16 blocks. Once the cube closes, it stops movement and casting and protects the target from damage for one minute. Anti-Magic or Inverse Release can break it. At 20% health or less, Lilith, Naamah, or their fusion is sealed into a relic. In a Devil Binding trial, only its final boss can be captured. Mana Output increases range and size. Base cost: 210 mana. Cooldown: 14s. Cast: 0.6s.";
        if ("Sea Dragon's Nest".equals(spellName))
            return "Create a water barrier that blocks hostile projectiles and entry. Invite someone in by right-clicking them. It drains 2% of max mana per second before mana cost reductions. Cast again to dismiss. The barrier also falls if its guard breaks or you cannot pay.";
        if ("Chrono Stasis: Throw".equals(spellName))
            return "Throw a Time Magic orb that pierces enemies over 40 blocks. Higher Mana Output enlarges the orb. When magic block destruction is off, the orb passes through terrain and leaves blocks intact. Magical defenses can still intercept it.";
        if ("Phoenix Feather Robe".equals(spellName))
            return "Wrap yourself in phoenix fire for eight seconds. Every second the robe restores 2.5% of your maximum health. It extinguishes burning and goes out in water.";
        if ("Base Run Gamble".equals(spellName))
            return "Ignite your legs for a five-second sprint. Charging increases your speed. Water or a binding spell ends the sprint early.";
        if ("Phoenix Wings".equals(spellName))
            return "Unfurl two wings of flame and fly freely for 20 seconds. Use your flight controls to rise and descend.";
        if ("Inverse Release".equals(spellName))
            return "Free a magically restrained ally or open a door, trapdoor, gate, dungeon treasure vault, or Faust basement door. Hold a devil's relic and aim at clear space to release it. Shift-use closes ordinary doors, trapdoors, and gates within 15 blocks. Normal range is 6 blocks, rising to 12 with Mana Output. Base cost: 45 mana. Cooldown: 5s. Cast: 0.4s.";
        if ("Lamp of Avior".equals(spellName))
            return "Golden light gathers around you and converges on your casting hand. Fire a single flash that bursts on impact and damages nearby enemies in sight. Mana Output increases its damage, width, and reach.";
        // This is a separate exact match from "Lamp of Avior" above. Because equals is used,
        // neither name captures the other, and the two checks could appear in either order.
        if ("Lamp of Avior Gloria".equals(spellName))
            return "Discover Lamp of Avior first. Form up to six points of light around and above you, then fire two volleys toward your aim. Blasts burst on impact. Mana Output increases their power, reach, and spread.";
        if ("Judgment Blade".equals(spellName))
            return "Form a broad sword of light in your main hand for 12 seconds. Mana Output strengthens its melee strikes.";
        if ("Light Sword".equals(spellName))
            return "Thrust a blade of white light through the first enemy in your aim. Shift-use summons a golden sword in your main hand for 12 seconds. Mana Output strengthens both forms and extends the thrust's reach.";
        if ("Travelling Arrow".equals(spellName))
            return "Form a giant arrow of white light, then fly along its beam in the direction you aim. Mana Output extends the trip. Shift-use can bring up to two nearby allies who are sneaking.";
        if ("Light Sword Binding".equals(spellName))
            return "Drop eight swords of light around the enemy you aim at. Threads tighten after the last sword lands and bind the enemy if it is still inside the ring. Mana Output increases reach and bind duration.";
        if ("Giant Light Sword".equals(spellName))
            return "Form a colossal sword of light above your aim. It plunges down and sends a shockwave through nearby enemies. Requires clear space overhead. Mana Output increases the blade's size, reach, and power.";
        if ("Garden of Plundering Smoke".equals(spellName))
            return "Spread thin smoke from the ground you aim at. Enemies inside gradually lose up to 35% movement speed and 30% attack damage. The haze lasts 12 seconds and fades behind solid cover. Leaving the smoke restores strength. Charge with Mana Output to widen the area.";
        if ("Binding Cross Prison".equals(spellName))
            return "Requires Garden of Plundering Smoke. Aim at an enemy within 9 blocks. Smoke rises into a cross and solidifies, pinning the target briefly. Allies can cut it open with an Anti-Magic sword. Mana Output extends the bind within its duration limit.";
        if ("Prison of the Fallen King".equals(spellName))
            return "Requires Binding Cross Prison. Aim at nearby ground to raise a dome of rolling smoke. Once formed, six inward waves deal 4 base damage each, up to 22 per enemy, and pull enemies toward the center. Solid cover blocks the waves. Swing an Anti-Magic sword at the shell to cut a temporary opening. Mana Output increases its size and damage.";
        if ("Hermit's Thick Smoke".equals(spellName))
            return "Requires Prison of the Fallen King. Hide yourself and up to two nearby allies from sight and Mana Sense for 8 seconds. If you are driving a Hustling Lazy Car, the smoke can hide the whole cart and its allied riders. Fighting reveals you. Ki can track you. Mana Output extends the duration and reach.";
        if ("Hustling Lazy Car".equals(spellName))
            return "Requires Hermit's Thick Smoke. Summon a flying smoke cart with room for a driver and four passengers. Right-click to board. Steer with movement and aim, jump to climb, sprint to accelerate, and sneak to dismount. Mana Output increases speed. The cart disperses after sitting empty for 5 seconds.";
        if ("Voodoo Shangrila".equals(spellName))
            return "Release Use Spell to seal the area in a hexagonal dome. Start while sneaking to form a screen ahead of you. Hold longer to add rings of panels to either shape. Upkeep drains 2% of max mana per second before mana cost reductions. Cast again to dismiss. Strong hits shatter individual panels, and each repair costs mana. Spatial portals can cross the shell.";
        // The separator in this name is an en dash, not a hyphen-minus. A caller that passes
        // "Voodoo Regalia - Hammer" with an ASCII hyphen will not match here.
        if ("Voodoo Regalia – Hammer".equals(spellName))
            return "Summon a double-faced crystal hammer for 20 seconds. Punch with an empty main hand to sweep left to right, sweep back, then slam overhead. Each blow knocks enemies along its path.";
        if ("Voodoo Eclipse".equals(spellName))
            return "Requires Voodoo Artillery. Aim and cast to raise a spiral cannon above you. Its central beam strikes first, followed by four volleys of sixteen lances across a 15-block radius. The core blasts a crater and the lances tear up the ground across the impact zone. Hold before release to increase range and spread with Mana Output.";
        if ("Voodoo Guillotine".equals(spellName))
            return "Four violet crystal blades unfold beside you and spin into a broad cutting wheel. After the wind-up, it shoots along your aim. Its tilted rim cuts a path through breakable terrain and can pierce several enemies in a row.";
        // "Voodoo Regalia" is matched whole, so "Voodoo Regalia – Hammer" can never reach this
        // line, and this name can never reach the hammer line.
        if ("Voodoo Regalia".equals(spellName))
            return "Shift-use to cycle Projectile, Barrage, and Twin Swords. Tap Projectile to fire a crystal arrowhead, or hold to guard and release to fold the barrier into the shot. Charge Barrage on the ground for stronger weapon rain. Hold in midair to gather eight lances, then release to dive with them. Right-click a planted weapon within five seconds to wield it. Pick up a second for your offhand. Charge Twin Swords to arm both hands for 20 seconds. In Combat Mode, left-click uses the main hand and right-click uses the offhand. Use Spell again to dismiss.";
        if ("Voodoo Kingdom".equals(spellName))
            return "Cast to raise a rampart. Shift-cast and hold to expand a hexagonal fortress around you, then release to seal it. Higher Mana Output makes either form larger and tougher. Upkeep drains 3% of max mana per second before mana cost reductions. Cast again to dismiss. Shattered sections open a breach and draw mana to repair.";
        if ("Voodoo Artillery".equals(spellName))
            return "Hold to charge with Mana Output, then release to summon a larger, longer-range crystal cannon. Its beam bores through breakable terrain. Four red rays converge ahead of it. Keep that point clear and the cannon fires a piercing beam 3.5 seconds after casting.";
        if ("Silver Rain".equals(spellName))
            return "Call down 40 mercury drops on a point within 24 blocks. Each deals 2 base damage, up to 10 per enemy. Charging spreads the shower over a wider area and strengthens each hit.";
        if ("Silver Spear".equals(spellName))
            return "Launch four mercury spears, each dealing 6 base damage (18 per enemy across the volley) and traveling up to 40 blocks. Charging increases spear size and damage.";
        if ("Silver Bullet".equals(spellName))
            return "Fire a spread of 18 mercury bullets up to 28 blocks. Each deals 2 base damage, up to 10 per enemy. Charging increases bullet size and damage.";
        if ("Silver Blade".equals(spellName))
            return "Send eight guided blades after enemies. Each travels up to 40 blocks and deals 5 base damage, up to 18 per enemy. Charging increases blade size and damage.";
        if ("Silver Shining Regal Spear".equals(spellName))
            return "Extend a mercury spear from your hand up to 32 blocks. Turn to steer it as it extends and retracts. A hit deals 22 base damage. Charging increases its width and damage.";
        if ("Evil Eye".equals(spellName))
            return "Open your third eye. Beast casters also gain the three Mythical Beast spells. It lasts two minutes at level 1, gaining 3% duration per extra spell level. Gain 50% magic damage, 60% melee attack damage, 20% movement speed and 8 armor. Costs 350 base mana. Four-minute cooldown from casting.";
        // This is the only prefix test in the method, so it is the one place where order matters.
        // Every name beginning with "Replica Demon-" gets this single shared text, and an
        // exact-name check for such a name placed after this line would never be reached. Names
        // such as "Demon-Dweller Sword: Conquering Eon" do not start with the prefix and fall
        // through unaffected. It is also the first call made on spellName itself, which is where a
        // null argument throws.
        if (spellName.startsWith("Replica Demon-"))
            return "Summon a one-durability replica. Right-click to throw it. The first impact shatters the blade. It carries no Anti-Magic.";
        if ("Demon-Dweller Sword: Conquering Eon".equals(spellName))
            return "Hold Licht's Demon-Dweller in either hand. Gather magic from up to six allies within 24 blocks, then bring the sword down to unleash one devastating slash. Allies widen and strengthen the impact.";
        // "Origin Flash Barrage" and "Origin Flash" are distinct exact matches, so listing the
        // longer name first is not required for correctness.
        if ("Origin Flash Barrage".equals(spellName))
            return "Unleash five piercing crescents in quick succession. Turn as you swing to sweep across enemies, or keep your aim steady to strike one target repeatedly.";
        if ("Origin Flash".equals(spellName))
            return "Swing your sword to send a piercing crescent of light forward. If neither hand holds a sword, a light blade appears for one second.";
        if ("Grimoire Copy".equals(spellName))
            return "Aim at another mage's floating grimoire and hold right-click or Use Spell for one second. Each copy keeps the spells on its pages at that moment. Store up to ten magic types and compare their spells on the Copied Grimoires page before replacing one. Select your copied magic on the magic wheel. Switching locks spells for three seconds. Copy Magic's Evil Eye or owning all magic types lets you switch freely. Touching an NPC's book provokes its owner.";
        if ("Red Thread of Fate".equals(spellName))
            return "Summon Rouge, a red thread cat that changes harmful outcomes for your chosen targets. Shift + Use Spell opens a free GUI to choose yourself, your current squad, your current party and up to 16 specific nearby players or creatures. Choices save immediately. Group protection follows membership changes. This menu can be opened during cooldown or while Rouge is active without dismissing her. Normal casting costs 600 base mana, plus 25 to 50 per second as output rises. Each rewrite costs 80 plus 8 per point of damage, reduced by 2% per spell level above 1. Lasts up to 60 seconds. Protection range: 12 blocks, up to double with output. Use Spell without sneaking to dismiss. 60-second base cooldown begins when Rouge ends. Cannot prevent void or administrative kills; hostile Anti Magic contact can dispel Rouge.";
        if ("Dancing Doll".equals(spellName))
            return "Shift + Use to select a player or mob. Aim at a destination and use the spell to drag them there on threads. Scroll to set reach from 3 to 20 blocks. Use again during the drag to redirect, or Shift + Use to release. Allied players can sneak to disconnect. Output increases pull speed and raises upkeep from 40 to 60 mana per second. Each spell level above 1 adds 4.5% pull speed. 200 base mana, 18-second cooldown. Shorter control against players and strong foes. Terrain stops movement and a broken line of sight snaps the threads.";
        if ("Arresting Dark Weave".equals(spellName))
            return "Aim at an enemy to place the web on them, or aim at a surface or open space to lay a trap. Enemies touching it are wrapped and immobilized; stronger foes escape sooner. Each enemy can be caught once per web. Allies pass freely and are safely caught when falling. Normal use places a vertical web; alternate use makes a horizontal catching net. Charging widens the web and extends the bind. Each spell level above 1 adds 3% bind time, up to five seconds total. The web shrinks to fit tight spaces. 100 base mana, 12-second cooldown. One web at a time, lasting 20 seconds.";
        if ("Salamander's Breath".equals(spellName))
            return "Requires a bond with Salamander, with no Spirit Dive needed. Launch one enormous fireball that explodes on contact or at 56 blocks. Its blast reaches 14 blocks from the impact, growing to 21 with Mana Output, dealing up to 24 base damage and burning for 8 seconds. Damage falls toward the edge; solid cover and allies are protected. 600 base mana, 12-second cooldown, no upkeep. Destruction rules govern the large crater and liquid removal.";
        if ("Salamander's Claw".equals(spellName))
            return "Release five curved spirit-fire slashes. They travel 36 blocks, piercing enemies and burning them for 6 seconds. Each enemy takes one hit of up to 32 base damage per cast. Mana Output enlarges the claws. They cut trees, soft blocks and liquids when spell destruction is enabled; protected and hard blocks stop each slash. Requires a Salamander bond, with no Spirit Dive needed. 450 base mana, 9-second cooldown.";
        if ("Chimera's Roar".equals(spellName))
            return "Manifest a snarling demonic beast head and fire a broad, piercing mana blast in your release direction. 20 base damage, 40-block range; hits each enemy once and knocks them back. Allies are protected. Costs 200 base mana with a 10-second base cooldown. Can break ordinary blocks when BCMagicBlockDestruction allows it; protected blocks and unbreakable walls stop it. Demon-Slayer guarding cuts the roar apart.";
        if ("Mirrors Shift".equals(spellName))
            return "Summon a mirror at your aimed destination and instantly appear in front of it. Base range is 20 blocks and grows by 5.5% per spell level above 1. Shift + Use selects a visible living entity; aim elsewhere and Use to move it instead. Shift + Use empty space clears selection. Selections last 10 seconds and clear after a successful shift. Requires clear space for the target; respects teleport barriers, restraints and PvP protection. Dismount first. 65 base mana, 3-second base cooldown, 0.3-second base cast. No damage or invulnerability.";
        if ("Double Reflect Refrain".equals(spellName))
            return "Cast together with your nearby Real Double to create sixteen ornate mirrors and two crossing circuits. Learn Reflect Refrain and summon Real Double first; wait for it to emerge. Each caster sends six ricocheting pulses. 4 base damage per hit, up to 26 per enemy across both circuits, at most six hits per caster on each enemy; both casters' hits can connect. Larger area than ordinary Reflect Refrain. Aim up to 24 blocks; allies are spared. Respects solid cover, shields, counters, Dark absorption, Gel refraction and portals. Ends if the double dies, leaves, or becomes restrained. 300 base mana, 13-second base cooldown, 1.5-second base cast.";
        // The three Reflect Refrain variants are matched separately by full name. The plain
        // "Reflect Refrain" text below describes only the ordinary array.
        if ("Large Reflect Refrain".equals(spellName))
            return "Surround your aimed area with eight enlarged ornate mirrors and ricochet broad magic blasts between them. Aim up to 24 blocks; larger 12.8 by 10.8-block circuit with paths at different heights. 6 base damage per hit, up to 34 per enemy, at most six hits per enemy with a 12-tick interval; allies are spared. 360 base mana, 12-second base cooldown, 1.5-second base cast, 4.8-second circuit. Charge for stronger, wider beams. Mirror frames can overlap terrain; beams still stop at solid cover. Cover, shields, counters and Dark Magic can stop beams; gates reroute them and Gel Magic refracts them. Real Double is not required.";
        if ("Reflect Refrain".equals(spellName))
            return "Surround your aimed area with eight ornate mirrors and ricochet violet-white light between them. Six pulses follow a fixed crossing circuit; enemies take 3 base damage per hit, at most six hits per cast, with a short interval between hits. Aim up to 24 blocks. Solid cover, shields, counters and Dark Magic can stop rays; portals reroute them. Allies are spared. Gel Magic refracts the rays. 180 base mana, 9-second base cooldown, 1.25-second base cast. Mirror frames can overlap terrain. This is the ordinary array; Double and Large Reflect Refrain are separate spells.";
        if ("Full Reflection".equals(spellName))
            return "Raise an ornate rectangular mirror in front of you for 3 seconds at level 1. Each spell level above 1 adds 3% to that window. Face an incoming magical projectile or beam: the mirror grows to catch its size and returns that one attack toward its caster at its original power. Supports ordinary spell paths, reflectable spell entities and Light Shaft of Divine Punishment. Protects the frontal mirror area, including allies behind it. Does not stop melee, attacks from behind, ordinary arrows or Anti Magic. 200 base mana, 8-second base cooldown, 0.2-second base cast; no charging. Ends on death, restraint, disconnect, dimension or magic change.";
        if ("Mirrors Brigade".equals(spellName))
            return "Face a willing mage within 12 blocks and have them look at your mirror eye. Six copies of that target emerge from ornate mirrors, using their skin/model and equipment. Supports Asta (including Anti Magic), Magna, Mereoleona, Yuno, Yami, Mars, Jack and players of those attributes; Mirror players use Reflect Ray. Copies assist you and the original, deal 35% native damage at level 1 with a 3% bonus per extra spell level, last 15 seconds, and never drop copied equipment. Requires six clear mirror spaces. 360 base mana, 30-second base cooldown, 1.5-second base cast. Ends if the original is lost, or on caster death, restraint, disconnect, dimension or magic change. Real Double remains a separate spell.";
        if ("Real Double".equals(spellName))
            return "Summon your mirrored double through the ornate mirror. Your skin appears in the glass first, then steps out. The double follows you, attacks enemies you fight with Reflect Ray, and echoes your Reflect Ray when ready. The double uses its own spell level for ray damage. One double at a time; 30-second lifetime, half your max health (10-100), no equipment drops. 160 base mana, 30-second base cooldown, 1-second base cast. Requires room for the mirror; ends on death, restraint, disconnect, dimension or magic change.";
        // "Large Reflect Ray" and "Reflect Ray" are separate exact names. Either check could come
        // first without changing the result.
        if ("Large Reflect Ray".equals(spellName))
            return "Form a large ornate oval mirror beside you and fire a broad violet-white magic blast along your release aim. 28 base magic damage, 48-block range; pierces enemies once each (up to 32), and spares allies. The beam's full width stops at solid terrain. Uses existing shields, counters, dark absorption and Fallen Angel Gates. 180 base mana, 6-second base cooldown, 1-second base cast. Supports charging: output scales damage once, and enlarges both mirror and beam. Requires room for the entire enlarged mirror, rechecked before payment. A standalone heavy shot; Real Double is not required.";
        if ("Reflect Ray".equals(spellName))
            return "Form an ornate mirror beside you and fire a focused violet-white ray toward your aimed target. 7 base magic damage, 36-block range; stops at the first enemy or solid cover. Allies are spared. Supports existing shields, counters and Fallen Angel Gates. 55 base mana, 2-second base cooldown, 0.5-second base cast. This mirror is a casting focus; returning incoming spells belongs to Full Reflection.";
        if ("Hydra's Regrowth".equals(spellName))
            return "Reconstruct your body with demonic mana, healing over two seconds. Base healing is at least 12 HP or half your maximum health, increased by charging and by 5% per spell level above 1, up to 75% of max health before healing-received modifiers. 300 base mana, 30-second cooldown. Recent Anti-Magic wounds block regrowth for eight seconds; another Anti-Magic hit interrupts it. Full health, death, restraint, dimension changes or switching magic end it. Does not provide invulnerability or resurrect you.";
        if ("Demon Porcupine's Stingers".equals(spellName))
            return "Form 21 curved demonic quills around your body, then fire them in an aimed spread up to 36 blocks. Charging increases quill size and damage. Each enemy takes one 6-base-damage hit per burst; quills stop on enemies or solid walls. Shields, Anti-Magic guards, stasis and reflection can intercept them; Fallen Angel Gates transport them. 220 base mana, 12-second base cooldown, 1.5-second base cast. Ends on death, restraint, disconnect, dimension or magic change. Does not apply a healing curse.";
        if ("Silver Shields".equals(spellName))
            return "Four mercury shields follow you for eight seconds, blocking hostile projectiles and attacks that cross their faces. Protects allies behind the shields too. Gaps, overhead attacks, attacks from inside, Anti Magic and dimension slashes bypass them. The shields share 120 base guard. Charging increases their size and guard. Each spell level above 1 adds 3% guard. 100 base mana, 12-second base cooldown. Cast again to dismiss. Ends on death, logout, dimension or magic change.";
        if ("Silver Eagle".equals(spellName))
            return "Summon and ride a great mercury eagle for up to 60 seconds. Movement keys steer along your look direction; Space rises and Sprint boosts. Shift dismounts; cast again to dismiss. 120 base mana, 2 mana per second, 10-second base cooldown. Ends when you change magic, leave the world, run out of mana or the eagle is defeated. Grants five seconds of Slow Falling on release. Carries the caster.";
        if ("Silver Star of Execution".equals(spellName))
            return "Form a giant mercury cage around your aimed enemy or point within 28 blocks. After one second, its bars block enemies from walking out and launch inward spears for ten seconds. Allies pass freely. Shields reflect supported hostile projectiles at the boundary; Anti Magic and dimension slashes pass through. 160 base mana, 20-second base cooldown. The cage has 160 base guard and breaks under sustained fire. Walls stop its spears. Teleports can escape. Ends on death, changing magic or dimension, or moving 64 blocks away.";
        if ("Lifeblood Scythe".equals(spellName))
            return "Summon a large blood scythe for 60 seconds. Your held item moves safely into your inventory. Left-click for melee; right-click sweeps a 4-block frontal arc with a 2-second cooldown. Summons on press without charging. 100 base mana, 5-second summon cooldown. Dissolves when dropped or when you switch magic.";
        if ("Curse-Breaking Blood Cocoon".equals(spellName))
            return "Blood tendrils form a dark cocoon around your aimed target within 12 blocks. Sneak-cast, or aim at no target, to heal yourself. Restores 70% maximum health over 4 seconds at base output, up to 100% with Mana Output. Completion removes harmful status effects and supported lasting magic curses. No invulnerability. Ends if either participant dies, changes dimension, or moves more than 16 blocks apart. 400 mana, 30-second cooldown.";
        if ("Scaffold of Fresh Blood".equals(spellName))
            return "Blood spreads across the ground around you for 8 seconds. Crosses bind enemies caught within 8 blocks for up to 6 seconds, preventing movement, attacks, skills and spells. Mana Output increases the radius up to 16 blocks. Allies are unaffected. Each enemy can be caught once per cast; walls block capture. 500 base mana, 30-second base cooldown.";
        if ("Puppet Bloodflow".equals(spellName))
            return "Mark an enemy with Scaffold or Blood Cocoon, then replace a compatible mob within 24 blocks. Use normal player controls with its appearance, magic, version-specific spells and mana. Your inventory and skills stay yours. Lasts 15 seconds, up to 30 with Mana Output. Escape ends possession and returns you to your attackable caster body. Damage to that body hurts you. Also ends on death, disconnect or changing dimension.";
        // The five spatial spell texts from here down are full descriptions, returned as soon as
        // their exact name matches.
        if ("Spatial Barrier".equals(spellName))
            return "Requires active Mana Zone. A transparent violet sphere follows you and erases incoming spells at its 4-block boundary, sheltering everyone inside. Attacks originating inside can leave freely. Lasts 30 seconds; costs 700 mana, 50 per second and 20 per interception. 45-second cooldown. Replaces Automatic Spatial Defense. Opposing spatial magic cancels both spells. Does not stop physical melee, attacks originating inside, Anti-Magic, dimension slashes, Death Thrust, or Slash attacks fully adapted to Spatial Magic.";
        if ("Archangel Destruction".equals(spellName))
            return "Gather a giant visible spatial sphere and launch it along your aim. Pierces enemies and erases terrain over 80 blocks. 4.9-block base diameter, growing with Mana Output. 36 base damage, 650 base mana, 20-second cooldown. Spatial collisions cancel both spells. Unbreakable blocks and containers are preserved.";
        if ("Automatic Spatial Defense".equals(spellName))
            return "A crackling silver-and-violet spatial shield guards you and moves around you to intercept incoming spells within 4.5 blocks for 8 seconds. Costs 300 mana, then 25 per second and 15 per intercepted attack. 30-second cooldown. Opposing spatial magic cancels the shield and the incoming spell. Also blocks magical damage from area and direct-hit spells. Does not stop physical melee, Anti-Magic, dimension slashes, Death Thrust, or Slash attacks fully adapted to Spatial Magic.";
        if ("Archangel Shootdown".equals(spellName))
            return "Hold to gather up to 13 purple spatial orbs over 2 seconds, then release a staggered barrage. Their magenta cores and violet trails are visible to everyone. Each shot erases terrain and pierces enemies. Spatial attacks cancel on collision with an explosion flash. 320 base mana, 12-second cooldown.";
        if ("Spatial Erasure".equals(spellName))
            return "Launch invisible spatial erasure through terrain and enemies. Only Mana Sense reveals its outline. Travels 18 blocks at 40 blocks per second, carving a 4.8-block-wide path that grows with Mana Output. 10 base damage, 80 mana, 8-second cooldown. Unbreakable blocks and block entities are preserved.";
        if (Set.of("Spatial Erasure", "Archangel Shootdown", "Automatic Spatial Defense",
                "Archangel Destruction", "Spatial Barrier").contains(spellName))
            return "Planned Langris spell. Not available yet; its effects will be added next.";
        if ("Magic Bullet".equals(spellName))
            return "Hold Use Spell to charge mana output, then release a larger, stronger attribute-colored bolt after a short cast. Hold Shift when starting the charge to focus it into a narrow laser burst. Both have a 28-block range. Bolt: 15 base mana, 3 base damage, 0.3-second cast / 0.8-second cooldown. Laser: 30 base mana, 6 base damage, twice the travel speed, 0.5-second cast / 1.6-second cooldown. The laser visibly travels rather than hitting instantly. Higher output costs more mana and increases damage and size. Both stop at the first enemy or solid block without breaking terrain. Available without a grimoire; excluded from Anti Magic.";
        // The switch expression yields null for any name without a case, so control falls through
        // to the checks after it instead of returning. A switch on a String throws for null, but a
        // null argument has already thrown at the prefix check above.
        String shadow = switch (spellName) {
            case "Shadow Travel" ->
                    "Hold Use to sink and move faster as a shadow; release to emerge. Two-block steps and fall immunity. Hold Shift before casting to blink up to 50 blocks; shifting later does not blink. Drains 60 mana/second. Shift-right-click an entity to follow its shadow; release Shift and press again after one second to detach.";
            case "Shadow Immobilization" ->
                    "Hold Use while aiming at a grounded enemy within 24 blocks. Your shadow pins their feet while they can still attack. Release, taking damage, broken line of sight, or empty mana ends the hold. Drains 40 mana/second.";
            case "Shadow Restraint" ->
                    "Capture a grounded enemy within 24 blocks in physical shadow tendrils for up to five seconds. You remain free to move and attack. Tendrils have 30 health: attacks on the captive and escape struggles weaken them.";
            case "Dark Garden Invitation" ->
                    "Spread darkness over a 20-block area for twelve seconds. Shadow hands hold other living targets, including allies. Shift-cast to search for safe space up to 20 blocks below and pull captives down with you.";
            case "Dark Prison Hunting Ground" ->
                    "Shroud a 20-block battlefield for 15 seconds. You retain clear vision while enemies see only a few blocks. Canis doubles the shadow pack attack cadence. Use again or leave the field to dismiss.";
            case "Shadow Corridor" ->
                    "Shift + Use marks your location and opens the coordinate editor. Use casts for four seconds, then opens a twenty-second passage for you and allies. Movement or damage interrupts casting. Choose the nearest safe destination within 20 blocks or the highest exposed surface.";
            case "Heaven's Shadow Second Sight" ->
                    "Requires Felis. Use toggles mana outlines through walls within 32 blocks. Shift + Use places a shadow eye within 48 blocks; Use within 128 blocks of it for remote sight, without aiming or line of sight. The eye reveals living entities through walls within 96 blocks. Your body remains still and vulnerable. Use again, damage, losing Felis, or empty mana ends scouting. Drains 20 mana/second locally or 40 remotely, plus Union drain.";
            case "Monument of Atonement" ->
                    "Requires at least 2.5 hearts. Hold yourself and nearby enemies in a closing shadow tomb for up to five seconds. Each pulse costs up to two hearts; enemy damage is capped by health actually lost. The tomb dispels immediately when another full pulse cannot be paid safely. Use again to cancel.";
            // The null default marks "no shadow spell matched"; it is consumed by the following
            // line and never returned.
            default -> null;
        };
        // This returns only when one of the shadow cases matched; otherwise the remaining
        // exact-name checks continue.
        if (shadow != null) return shadow;

        if ("Exercitus Leonum".equals(spellName))
            return "Requires Hellfire Incarnate at 50% or higher. Summon six Crimson Lion flame warriors for 30 seconds. They follow you, defend you, and focus enemies you hit with staggered lunges. Your attacks command synchronized follow-up strikes. Allies are protected. Ending Hellfire dismisses the army; recasting replaces it.";
        // The three "Calidus Brachium Purgatory" entries and "Calidus Brachium" are all full-name
        // matches. The shorter name does not shadow the longer ones, whatever their order.
        if ("Calidus Brachium Purgatory: Abyss".equals(spellName))
            return "Requires active Hellfire Incarnate above 25%. Unleash ten alternating fire-beam punches. Each beam deals 6 base damage and the final beam deals 12, up to 36 per enemy across the volley. Every punch can connect despite normal hit immunity. Aim throughout the volley, or use Mana Zone to strike your locked target from the selected direction. Solid walls stop it.";
        if ("Calidus Brachium Purgatory: Flame Burial".equals(spellName))
            return "Requires active Hellfire Incarnate at 10% or higher. Release Mereoleona's strongest single-hit attack: 40 base damage in a wide, roaring jet of white-hot fire. Charging increases its reach from 26 to 42 blocks and expands the flame volume. Mana Zone can form the blast around your target from the selected direction. It pierces enemies along the path, stops at walls, burns for 14 seconds, and launches survivors.";
        if ("Calidus Brachium".equals(spellName))
            return "Wrap the fist in a white-hot particle core and curling fire, then drive a tapered flame wake into the first target in the aimed path. Charging expands reach and width from 3.5/0.72 blocks at 1x to 8.5/1.5 at 5x; impact erupts in fire, ignites, and knocks back.";
        if ("Calidus Brachium Barrage".equals(spellName))
            return "Unleash ten rapid, alternating Calidus Brachium punches. The first nine hits lead into a wider finisher that reaches farther, burns longer and launches harder. The full barrage deals up to 24 base damage per enemy.";
        if ("Calidus Brachium Purgatory".equals(spellName))
            return "Release a ten-second shader-driven inferno that expands from the caster to 25 blocks per charge level, capped at 75. Targets near the center take far more damage every half-second. Silently removes four ground layers per column, including beneath the caster, with a shared 1000-block tick budget. Wood and leaves burn within a 50% larger radius.";
        // "Chrono Stasis", "Chrono Stasis Grigora" and "Chrono Stasis: Throw" are three different
        // exact names with independent texts.
        if ("Chrono Stasis".equals(spellName))
            return "Normal: places 1 bubble at 1x charge and one additional bubble per extra 0.1x, up to 25. Each placement follows your current aim, advances by 2 blocks, traps only a target present when spawned, and otherwise remains a jump-boost platform. Shift: releases the frozen crosshair target for free, or creates a delayed expanding stasis field that never freezes its caster.";
        if ("Chrono Projectile".equals(spellName))
            return "Normal: fires a 20-damage time orb for 48 blocks; charging above 1x turns it into a faster piercing beam. Shift: forms an orb beside each hand, waits 0.75 seconds, briefly hides the caster, then detonates an 8-block AOE. Damage increases at close range and along the caster's left and right sides.";
        if ("Time Reversal".equals(spellName))
            return "Normal: gradually restores the caster for 24% of maximum health, with a minimum of 8 health. Shift: heals the living entity under the crosshair from up to 28 blocks away. Mana Output multiplies total healing and extends duration from 5 to 15 seconds. Spell mastery further increases healing.";
        if ("Chrono Stasis Grigora".equals(spellName))
            return "For 5 seconds, stops hostile spells within 4 blocks. Normal cast erases each captured spell after 0.5 seconds; shift cast releases it after 1 second, reflected at 1.5x speed and range.";
        if ("Chrono Anastasis".equals(spellName))
            return "Raises a physical time clock 20 blocks above the cast location. Its radius scales from 20 blocks at 1x charge to 100 at 5x, time-stopping affected entities for 10 seconds and erasing hostile spells except protected dimension, Death Thrust, and Anti-Magic attacks.";
        if ("Thunder God's Gloves".equals(spellName))
            return "Toggle lightning gauntlets on or off. While active, melee attacks gain 1 block of reach and 5 damage, plus 0.5 damage per spell level.";
        if ("Thunder God's Boots".equals(spellName))
            return "Toggle lightning boots on or off. They grant 45% movement speed plus 5% per spell level, 35% jump power, 0.55 step height, and 3 safe-fall blocks.";
        if ("Thunderclap Crumbling Orb".equals(spellName))
            return "Fire a 18-damage large orb up to 52 blocks; its impact hits nearby enemies. Shift-cast fires 12 faster small orbs over 2.75 seconds for 3 base damage each.";
        if ("Thunder Fiend".equals(spellName)) return "Dash where you are looking. Connecting with an entity imprisons them inside a lightning dome and unleashes a cinematic omni-directional blitz.";
        if ("Keraunos".equals(spellName)) return "Conjure five golden rune arrays behind the caster, then become lightning and blitz 50 blocks forward through every target in the path.";
        // The names in this switch get a short one-line text. The return below adds the "Planned
        // spell. " prefix, so the case values must not repeat that prefix themselves.
        String planned = switch (spellName) {
            case "Sheep Cook" -> "Conjure a cotton sheep that cooks food.";
            case "Sleeping Sheep Strike" -> "A giant cotton sheep strikes with its fists.";
            case "Sheep Fluffy Cushion" -> "Form a soft landing cushion from cotton.";
            case "Sheep Bondage" -> "Wrap a target in thick cotton to restrain it.";
            case "Sheep Cook: Master Chef" -> "A sheep chef prepares food that restores magic power.";
            case "Glamour World" -> "Draw opponents into a dream world shaped by its caster.";
            case "Lion's Ray" -> "Concentrate fire in your palm and fire a narrow ray that ignites the first enemy in its path.";
            case "Crimson Eruption" -> "Aim at an enemy, a surface or open air to place a fire array up to 48 blocks away at base output. Fire erupts upward when the circle closes.";
            case "Profound Spiral Flames" -> "Three floating runes each fire a stronger Spiral Flame toward your aim. The flames pierce enemies and reach 44 blocks at base output.";
            case "Wild Bursting Flame" -> "Strike down to raise a ring of fire around you. Fireballs erupt from the ring in every direction, burning nearby enemies. Their paths are unpredictable.";
            case "Spiral Flame" -> "Send a corkscrew of fire 18 blocks from your palm at base output. Hold for one second to combine both hands into a wider, 24-block spiral.";
            case "Sol Linea" -> "Form a miniature sun and fire a narrow beam that ignites its target. Aim through openings in enemy defenses.";
            case "Leo Rugiens" -> "Conjure a great fire lion. It lunges and roars a widening blast of fire through enemies in front of it.";
            case "Ignis Columna" -> "Raise a spiral of fire at your feet to intercept incoming shots, including attacks from above. Tap again to lower it.";
            case "Dux Leo" -> "Ride a great lion of fire. A second rider can board. Sprint to gallop and jump to leap.";
            case "Leo Palma" -> "Pin an enemy within 18 blocks with blazing lion paws. A free paw inspects their open grimoire and reveals its magic.";
            case "Deux Tempetes of Fire and Ice" -> "Paint twin storms of fire and ice.";
            case "Phantom Dragon Vouivre's Shout" -> "Paint a dragon that fires a blast from its mouth.";
            case "Four-Headed Lindworm" -> "Bring a four-headed dragon painting to life.";
            case "Souterrain Giant's Strong Arm" -> "Paint a giant arm that strikes with the force of earth.";
            case "Souterrain Groundswell" -> "Send a surge of painted earth across the ground.";
            case "Sirene's Game" -> "Bring a painted siren to life with water magic.";
            case "Master of Valhalla" -> "Paint a creature that draws enemies toward it.";
            case "God's Game" -> "Bring mythological figures to life through paint.";
            case "Souterrain Giant" -> "Paint an earthen giant to defend the caster.";
            case "Twilight of Valhalla" -> "Empower nearby allies and delay their defeat while the painting lasts.";
            case "Spring of Restriction" -> "Catch an opponent in a painted spring.";
            case "Invasion of Heat-Infused Ice" -> "Combine heat and ice in a single painted attack.";
            case "Verbotenes Obst" -> "Launch a mass of poison at an opponent.";
            case "Violett Schirm" -> "Spread poison into a protective screen.";
            case "Aufwachen Dachs" -> "Shape poison into a badger and send it after a target.";
            case "Dwelling of the Poison Cloud" -> "Surround the caster with a cloud of poison.";
            case "Curse-Worker's Neighbor" -> "Use modified poison magic to help an ally control a curse.";
            case "Magic Convert" -> "Change the attribute of incoming magic through transmutation.";
            case "Magic Tree Descent" -> "Grow a vast tree that draws magic from its surroundings.";
            case "Great Tree Mistilteinn" -> "Raise Mistilteinn, a towering tree fueled by collected mana.";
            case "Mistilteinn Seed" -> "Plant a seed that absorbs mana as it grows.";
            case "Dracaena Formation" -> "Entangle opponents in a network of tree roots.";
            case "Magic Warding Ash" -> "Grow branches to defend against magic.";
            case "Budding of Yggdrasil" -> "Surround wounded allies with healing World Tree Magic.";
            case "Mistilteinn Blade" -> "Form a sword from World Tree Magic.";
            case "Glutton's Banquet" -> "Summon a wolf that eats incoming magic and converts it into mana.";
            // A null default means the name is in neither list; it selects the generic fallback in
            // the return below.
            default -> null;
        };
        // Final fallback, so the method always yields text. Any name not matched anywhere above,
        // including misspelled or differently punctuated ones, gets the generic no-effect
        // sentence. For a planned name the result is a concatenation: "Glamour World" returns
        // "Planned spell. Draw opponents into a dream world shaped by its caster."
        return planned == null ? "This grimoire page has no castable effect yet." : "Planned spell. " + planned;
    }

}
