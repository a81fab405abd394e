/*
 * Central static registry of the grimoire magic types and their spell lists. Each type is keyed by
 * its position in MAGIC_TYPES, and that position is also its bit index in the long unlock masks
 * kept in NBT data. The MagicType record constructor grows most spell lists when the class loads,
 * adding Magic Bullet and a few extra spells, so every spell index used elsewhere refers to those
 * grown arrays. Static initialisers then derive the sorted list, origin lists, command ids and
 * release mask from the table, which is why the table is declared first. The mana, cooldown and
 * cast-time lookups are first-match chains: per-spell matcher classes come first, then per-type
 * name switches, then the DEFAULT_ constants.
 */
package net.ixnetix.magic;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.stream.IntStream;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverAlfred;
import net.ixnetix.network.CloverArrestingDarkWeave;
import net.ixnetix.network.CloverAviorGloria;
import net.ixnetix.network.CloverBaseRunHandler;
import net.ixnetix.network.CloverBlackout;
import net.ixnetix.network.CloverBloodCocoon;
import net.ixnetix.network.CloverBloodScaffold;
import net.ixnetix.network.CloverBodyCounterHandler;
import net.ixnetix.network.CloverCarl;
import net.ixnetix.network.CloverChimerasRoar;
import net.ixnetix.network.CloverClosedSorrow;
import net.ixnetix.network.CloverConqueringEon;
import net.ixnetix.network.CloverCounterTrapHandler;
import net.ixnetix.network.CloverCrimsonEruption;
import net.ixnetix.network.CloverDancingDoll;
import net.ixnetix.network.CloverDavid;
import net.ixnetix.network.CloverDemonPorcupinesStingers;
import net.ixnetix.network.CloverDoubleReflectRefrain;
import net.ixnetix.network.CloverDragonTailHandler;
import net.ixnetix.network.CloverDragonVortexHandler;
import net.ixnetix.network.CloverEternalPrison;
import net.ixnetix.network.CloverExplodingFireballHandler;
import net.ixnetix.network.CloverExplosiveReheatingHandler;
import net.ixnetix.network.CloverFaintOmen;
import net.ixnetix.network.CloverFinralFlappingHandler;
import net.ixnetix.network.CloverFinralGateHandler;
import net.ixnetix.network.CloverFinralTeleportHandler;
import net.ixnetix.network.CloverFlameRopeHandler;
import net.ixnetix.network.CloverFullReflection;
import net.ixnetix.network.CloverGiantLightSword;
import net.ixnetix.network.CloverGrandSlamHandler;
import net.ixnetix.network.CloverHeavenlyWindArkServerHandler;
import net.ixnetix.network.CloverHydrasRegrowth;
import net.ixnetix.network.CloverIgnisColumna;
import net.ixnetix.network.CloverInverseRelease;
import net.ixnetix.network.CloverJimmy;
import net.ixnetix.network.CloverLampOfAvior;
import net.ixnetix.network.CloverLargeReflectRay;
import net.ixnetix.network.CloverLargeReflectRefrain;
import net.ixnetix.network.CloverLemielLightSword;
import net.ixnetix.network.CloverLeoRugiens;
import net.ixnetix.network.CloverLifebloodScythe;
import net.ixnetix.network.CloverLightSwordBinding;
import net.ixnetix.network.CloverLionsRay;
import net.ixnetix.network.CloverMichaelCaesar;
import net.ixnetix.network.CloverMineralSpells;
import net.ixnetix.network.CloverMirrorsBrigade;
import net.ixnetix.network.CloverMirrorsShift;
import net.ixnetix.network.CloverMyriadBlack;
import net.ixnetix.network.CloverOrdinaryCorpses;
import net.ixnetix.network.CloverParalysisTrapHandler;
import net.ixnetix.network.CloverPitfallTrapHandler;
import net.ixnetix.network.CloverProfoundSpiralFlames;
import net.ixnetix.network.CloverPuppetBloodflow;
import net.ixnetix.network.CloverRealDouble;
import net.ixnetix.network.CloverRedThreadOfFate;
import net.ixnetix.network.CloverReflectRay;
import net.ixnetix.network.CloverReflectRefrain;
import net.ixnetix.network.CloverSalamanderBreath;
import net.ixnetix.network.CloverSalamanderClaw;
import net.ixnetix.network.CloverSeaCradleHandler;
import net.ixnetix.network.CloverSeaDragonHandler;
import net.ixnetix.network.CloverSeaNestHandler;
import net.ixnetix.network.CloverSecretCounterHandler;
import net.ixnetix.network.CloverSmokeBinding;
import net.ixnetix.network.CloverSolLinea;
import net.ixnetix.network.CloverSoulAbductor;
import net.ixnetix.network.CloverSoulChainHandler;
import net.ixnetix.network.CloverSpatialDefense;
import net.ixnetix.network.CloverSpatialErasure;
import net.ixnetix.network.CloverSpiralFlame;
import net.ixnetix.network.CloverTrapRevealHandler;
import net.ixnetix.network.CloverTravellingArrow;
import net.ixnetix.network.CloverTwinUnion;
import net.ixnetix.network.CloverValkyrieHandler;
import net.ixnetix.network.CloverWhalePassage;
import net.ixnetix.network.CloverWildBurstingFlame;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

public final class CloverMagicData {
	/**
	 * Fallback mana cost returned when no matcher, balance table entry or per-type name switch
	 * claims the spell; the name switches' own defaults use the same value, 5.
	 */
	public static final int DEFAULT_SPELL_MANA_COST = 5;
	/**
	 * Fallback cooldown in ticks; at the 20 ticks per second that format assumes, 100 ticks
	 * display as "5.0s".
	 */
	public static final int DEFAULT_SPELL_COOLDOWN_TICKS = 100;
	/**
	 * Fallback wind-up of one second at 20 ticks per second, returned by baseSpellCastTicks
	 * whenever nothing more specific matches.
	 */
	public static final int DEFAULT_SPELL_CAST_TICKS = 20;
	/**
	 * Ids offered as origin magics, in the order that defines origin indices.
	 * buildPlayableOriginMagicTypes resolves each one through findMagicType and drops any that is
	 * not release-enabled, so each entry must be an id, display name or alias that exists in
	 * MAGIC_TYPES.
	 */
	private static final String[] PLAYABLE_ORIGIN_MAGIC_IDS = {
			"anti_magic",
			"dark",
			"wind_yuno",
			"light",
			"lightning",
			"time_julius",
			"fire_mereoleona",
			"fire_magna",
			"shadow",
			"gravity",
			"water_noelle",
			"spatial",
			"ash",
			"slash",
			"mineral",
			"spatial_langris",
			"blood_witch_queen",
			"beast",
			"copy",
			"mercury",
			"mirror",
			"thread",
			"barrier",
			"smoke",
			"light_lemiel",
			"sealing",
			"star",
			"fire_fuegoleon",
			"spatial_valtos",
			"wraith",
			"gel",
			"fire_leopold",
			"sword"
	};

	// Add new grimoire/magic types here. Commands and names use this data.
	private static final MagicType[] MAGIC_TYPES = {
			new MagicType("anti_magic", "Anti Magic", "ANTI", "astagrimoirenew", 1, new String[] {"Demon-Slayer Sword", "Demon Dweller", "Demon-Destroyer Sword", "Demon Slasher Katana", "Bull Thrust", "Black Meteorite", "Black Hurricane", "Black Divider", "Black Slash", "Infinite Slash Equinox", "Infinite Slash"},
					new String[] {"anti", "asta"}),
			new MagicType("dark", "Dark", "DARK", "yamigrimoire", 2, new String[] {"Dark Cloaked Black Blade", "Dark Cloaked Lightless Blunt Strike", "Dark Cloaked Black Blade Blunt Slash", "Dark Cloaked Lightless Slash", "Dark Cloaked Lightless Blade Storm", "Dark Cloaked Dimension Slash", "Dark Cloaked Dimension Slash: Equinox", "Dark Cloaked Iai Slash", "Death Thrust", "Dark Cloaked Deep Black Blade", "Black Hole", "Black Cocoon", "Dark Binding", "Black Moon"},
					new String[] {"dark_magic", "yami"}),
			new MagicType("beast", "Beast", "BEAST", "vettogrimoire", 3, new String[] {"Bear Claw", "Rhinoceros Armor", "Cheetah Charge", "Whale Passage"},
					new String[] {"vetto"}),
			new MagicType("cotton", "Cotton", "COTN", "charmygrimoire", 4, new String[] {"Sheep Cook", "Sleeping Sheep Strike", "Sheep Fluffy Cushion", "Sheep Bondage", "Sheep Cook: Master Chef"},
					new String[] {"cotton_food", "charmy"}),
			new MagicType("dream", "Dream", "DRM", "dorothygrimoire", 5, new String[] {"Glamour World"},
					new String[] {"dorothy"}),
			new MagicType("fire_fuegoleon", "Fire (Fuegoleon)", "FUEG", "fuegoleongrimoire", 6, new String[] {"Sol Linea", "Leo Rugiens", "Ignis Columna", "Leo Palma"},
					new String[] {"fuegoleon"}),
			new MagicType("fire_magna", "Fire (Magna)", "MAGN", "magnagrimoire", 7, new String[] {"Exploding Fireball", "Exploding Buckshot", "Prison Kill Buckshot", "Explosive Reheating", "Extreme Killing Vanishing Fireball", "Explosive Vanishing Scattershot", "Timed Explosion Scattershot", "Maximum Exploding Fireball", "Soul Chain Deathmatch", "Flame Rope Solid Binding Formation", "Grand Slam", "Base Run Gamble"},
					new String[] {"magna"}),
			new MagicType("fire_mereoleona", "Fire (Mereoleona)", "MERE", "mereoleonagrimoire", 8, new String[] {"Calidus Brachium", "Calidus Brachium Barrage", "Calidus Brachium Purgatory", "Hellfire Incarnate", "Calidus Brachium Purgatory: Abyss", "Calidus Brachium Purgatory: Flame Burial", "Exercitus Leonum"},
					new String[] {"mereoleona"}),
			new MagicType("light", "Light (Patry)", "LGHT", "patolligrimoire", 9, new String[] {"Light Swords of Judgement", "Flash of Light", "Healing Ray of Light", "Heaven-Splitting Flash", "Bright Judgment Whip", "Light Shaft of Divine Punishment", "Arrows of Judgment"},
					new String[] {"patolli", "patry"}),
			new MagicType("lightning", "Lightning", "LTNG", "luckgrimoire", 10, new String[] {"Thunder God's Gloves", "Thunder God's Boots", "Thunderclap Crumbling Orb", "Thunder Fiend", "Keraunos"},
					new String[] {"luck"}),
			new MagicType("mercury", "Mercury", "MERC", "nozelgrimoire", 11, new String[] {"Silver Rain", "Silver Spear", "Silver Bullet", "Silver Blade", "Silver Shining Regal Spear", "Silver Guardian", "Silver Star of Execution"},
					new String[] {"nozel"}),
			new MagicType("mirror", "Mirror", "MIRR", "gauchegrimoire", 12, new String[] {"Reflect Ray", "Real Double", "Reflect Refrain", "Mirrors Shift", "Double Reflect Refrain", "Mirrors Brigade", "Full Reflection", "Large Reflect Ray", "Large Reflect Refrain"},
					new String[] {"gauche"}),
			new MagicType("paint", "Paint", "PNT", "rillgrimoire", 13, new String[] {"Deux Tempetes of Fire and Ice", "Phantom Dragon Vouivre's Shout", "Four-Headed Lindworm", "Souterrain Giant's Strong Arm", "Souterrain Groundswell", "Sirene's Game", "Master of Valhalla", "God's Game", "Souterrain Giant", "Twilight of Valhalla", "Spring of Restriction", "Invasion of Heat-Infused Ice"},
					new String[] {"painting", "paint", "rill"}),
			new MagicType("poison", "Poison", "PSN", "gordongrimoire", 14, new String[] {"Verbotenes Obst", "Violett Schirm", "Aufwachen Dachs", "Dwelling of the Poison Cloud", "Curse-Worker's Neighbor"},
					new String[] {"gordon"}),
			new MagicType("slash", "Slash", "SLSH", "jackgrimoire", 15, new String[] {"Death Scythe", "Death Scythe: Lunatic Slash", "Severing Blades", "Spinning Slash", "Final Slash"},
					new String[] {"jack"}),
			new MagicType("spatial", "Spatial (Finral)", "SPC", "finralgrimoire", 16, new String[] {"Fallen Angel Gate", "Fallen Angel Flapping", "Teleport Entity"},
					new String[] {"space", "finral"}),
			new MagicType("thread", "Thread", "THRD", "vanessagrimoire", 17, new String[] {"Arresting Dark Weave", "Dancing Doll", "Red Thread of Fate"},
					new String[] {"vanessa"}),
			new MagicType("transmutation", "Transmutation", "TRAN", "greygrimoire", 18, new String[] {"Magic Convert"},
					new String[] {"transformation", "grey"}),
			new MagicType("water_noelle", "Water (Noelle)", "NOEL", "noellegrimoire", 19, new String[] {"Sea Dragon's Waterball", "Sea Dragon's Nest", "Sea Dragon's Cradle", "Sea Dragon's Roar", "Valkyrie Dress", "Point-Blank Sea Dragon's Roar", "Valkyrie Spear"},
					new String[] {"water", "noelle"}),
			new MagicType("world_tree", "World Tree", "TREE", "williamgrimoire", 20, new String[] {"Magic Tree Descent", "Great Tree Mistilteinn", "Mistilteinn Seed", "Dracaena Formation", "Magic Warding Ash", "Budding of Yggdrasil", "Mistilteinn Blade"},
					new String[] {"tree", "william"}),
			new MagicType("food", "Food", "FOOD", "charmygrimoire", 21, new String[] {"Glutton's Banquet"},
					new String[] {"charmy_food"}),
			new MagicType("spirit_fire", "Spirit (Fire)", "SPRF", "fuegoleongrimoire", 22, new String[] {"Salamander's Breath", "Salamander's Claw"},
					new String[] {"fire_spirit", "salamander"}),
			new MagicType("spirit_wind", "Spirit (Wind)", "SPRW", "yunogrimoirenew", 23, new String[] {"Spirit Dive", "Sylph's Breath", "Spirit Storm", "Liable Tempest", "Spirit's Hushed Dance", "Spirit of Zephyr", "Spirit of Boreas", "Spirit of Euros", "Saint Spirit of Zephyr", "Spirit of Notos", "Saint Spirit of Boreas", "Black Meteorite"},
					new String[] {"wind_spirit", "sylph", "yuno"}),
			new MagicType("water_leviathan", "Water (Leviathan)", "LEVI", "noellegrimoire", 24, new String[] {"Sea Dragon God's Tail", "Sea Dragon God's Vortex"},
					new String[] {"leviathan", "sea_god"}),
			new MagicType("wind_yuno", "Wind (Yuno)", "YUNO", "yunogrimoirenew", 25, new String[] {"Crescent Kamaitachi", "Swift White Hawk", "Wind Blades Shower", "Towering Tornado", "Gale White Bow", "Tornado Fang", "Heavenly Wind Ark", "Wind Trident", "Black Crescent Kamaitachi", "Black Tornado Fang", "Black Wind Blade Shower", "Black Meteorite"},
					new String[] {"wind", "yuno"}),
			new MagicType("time_julius", "Time (Julius)", "TIME", "patolligrimoire", 26, new String[] {"Chrono Stasis", "Chrono Stasis Grigora", "Chrono Anastasis", "Chrono Projectile", "Time Reversal"},
					new String[] {"time", "julius"}),
			new MagicType("shadow", "Shadow", "SHDW", "nachtgrimoire", 27, new String[] {"Shadow Travel", "Shadow Immobilization", "Shadow Restraint", "Dark Garden Invitation", "Dark Prison Hunting Ground", "Shadow Corridor", "Heaven's Shadow Second Sight", "Monument of Atonement"},
					new String[] {"nacht", "shadow_magic"}),
			new MagicType("star", "Star", "STAR", "stargrimoire", 28, new String[] {"Conjunction", "Quartile Scutum", "Quartile Hasta", "Quartile Flagellum", "Never-Never Land", "Black Neverland", "Quintile: Atrum Flagellum", "Quintile: Atrum Scutum", "Quintile: Atrum Hasta", "Black Meteorite"},
					new String[] {"star_magic", "yuno_star", "hoshi"}),
			new MagicType("gravity", "Gravity (Dante)", "GRAV", "dantegrimoire", 29, CloverGravityData.SPELLS,
					new String[] {"dante", "gravity_magic"}),
			new MagicType("bone", "Bone (Zenon)", "BONE", "yamigrimoire", 30, CloverBoneData.SPELLS,
					new String[] {"zenon", "bone_magic"}),
			new MagicType("ash", "Ash (Zora)", "ASH", "zoragrimoire", 31, CloverAshData.SPELLS,
					new String[] {"zora", "ash_magic", "trap"}),
			new MagicType("mineral", "Mineral (Mars)", "MNRL", "marsgrimoire", 32, new String[] {"Magic Bullet", "Laevateinn", "Harpe", "Nemean Armor", "Talos Puppet", "Talos Puppet Cluster", "Heavy Armored Titan", "Crystal March"},
					new String[] {"mars", "mineral_magic", "crystal", "crystal_magic"}),
			new MagicType("spatial_langris", "Spatial (Langris)", "LSP", "langrisgrimoire", 33, new String[] {"Magic Bullet", "Spatial Erasure", "Archangel Shootdown", "Automatic Spatial Defense", "Archangel Destruction", "Spatial Barrier"},
					new String[] {"langris", "langris_spatial", "offensive_spatial"}),
			new MagicType("blood_witch_queen", "Blood (Witch Queen)", "BLD", "witchqueengrimoire", 34, new String[] {"Magic Bullet", "Lifeblood Scythe", "Curse-Breaking Blood Cocoon", "Scaffold of Fresh Blood", "Puppet Bloodflow"},
					new String[] {"blood", "blood_magic", "witch_queen", "witchqueen"}),
			new MagicType("demon_beast", "Demon Beast", "DBST", "vettogrimoire", 3, new String[] {"Hydra's Regrowth", "Chimera's Roar", "Demon Porcupine's Stingers"},
					new String[] {"demon_beast_magic", "mythical_beast", "vetto_demon"}),
			new MagicType("copy", "Copy", "COPY", "rhyagrimoire", 35, new String[] {"Grimoire Copy", "Evil Eye"},
					new String[] {"imitation", "rhya"}),
			new MagicType("copied_swords", "Anti-Magic (Copied Weapons)", "SWORDS", "astagrimoirenew", 1, new String[] {"Replica Demon-Slayer", "Replica Demon-Dweller", "Replica Demon-Destroyer", "Replica Demon-Slasher"},
					new String[] {}),
			new MagicType("barrier", "Barrier", "BARR", "jestergrimoire", 36, new String[] {"Voodoo Shangrila", "Voodoo Regalia", "Voodoo Kingdom", "Voodoo Artillery", "Voodoo Guillotine", "Voodoo Regalia \u2013 Hammer", "Voodoo Eclipse"},
					new String[] {"barrier_magic", "jester"}),
			new MagicType("smoke", "Smoke", "SMK", "lotusgrimoire", 37, new String[] {"Garden of Plundering Smoke", "Binding Cross Prison", "Prison of the Fallen King", "Hermit's Thick Smoke", "Hustling Lazy Car"},
					new String[] {"smoke_magic", "lotus"}),
			new MagicType("light_lemiel", "Light (Lemiel)", "LMEL", "lemielgrimoire", 38, new String[] {"Lamp of Avior", "Lamp of Avior Gloria", "Light Sword", "Travelling Arrow", "Light Sword Binding", "Giant Light Sword"},
					new String[] {"lemiel", "lumiere", "light_lumiere"}),
			new MagicType("sealing", "Sealing", "SEAL", "secregrimoire", 39, new String[] {"Inverse Release", "Eternal Prison", "Closed Sorrow", "Heavenly Prison: Faint Omen"},
					new String[] {"sealing_magic", "secre", "nero"}),
			new MagicType("fire_fana", "Fire (Fana)", "FANA", "marsgrimoire", 32, new String[] {"Phoenix Wings", "Evil Eye", "Phoenix Feather Robe"},
					new String[] {"fana"}),
			new MagicType("spatial_valtos", "Spatial (Valtos)", "VLT", "valtosgrimoire", 41, new String[] {"Blackout", "Myriad Black"},
					new String[] {"valtos"}),
			new MagicType("wraith", "Wraith Magic", "WRTH", "radesgrimoire", 42, new String[] {"Ordinary Corpses", "No. 4 - Jimmy", "No. 3 - David", "No. 2 - Alfred", "No. 1 - Carl", "No. 0 - Michael Caesar", "Soul Abductor"},
					new String[] {"rades", "wraith_magic", "soul_corpse", "soul_corpse_magic"}),
			new MagicType("gel", "Gel Magic", "GEL", "sallygrimoire", 43, new String[] {"Sticky Salamander", "Huge Sticky Salamander"},
					new String[] {"sally", "gel_magic"}),
			new MagicType("fire_leopold", "Fire (Leopold)", "LEOP", "leopoldgrimoire", 44, new String[] {"Spiral Flame", "Magic Bullet", "Wild Bursting Flame", "Profound Spiral Flames", "Crimson Eruption", "Lion's Ray"},
					new String[] {"leopold"}),
			new MagicType("sword", "Sword Magic", "SWORD", "lichtgrimoire", 45, new String[] {"Demon-Slayer Sword", "Demon-Dweller Sword", "Demon-Destroyer Sword", "Origin Flash", "Origin Flash Barrage", "Demon-Dweller Sword: Conquering Eon"},
					new String[] {"licht", "sword_magic"}),
			new MagicType("union_lilith", "Lilith's Devil Union", "DICE", "nachtgrimoire", 0, new String[] {"Ice Needles", "Frozen Grasp", "Ice Eruption", "Ice Body"},
							new String[] {}),
			new MagicType("union_naamah", "Naamah's Devil Union", "DFIRE", "nachtgrimoire", 0, new String[] {"Cinder Bolts", "Cinder Shackle", "Demon Fire Torrent", "Fire Body"},
							new String[] {}),
			new MagicType("union_twins", "Twin Devil Union", "TWIN", "nachtgrimoire", 0, new String[] {"Ice Needles", "Frozen Grasp", "Ice Eruption", "Ice Body", "Cinder Bolts", "Cinder Shackle", "Demon Fire Torrent", "Fire Body"},
					new String[] {})
	};

	static {
		// An entry's array position is both its magic type number and its bit in every unlock
		// mask, so reordering or removing entries changes the meaning of masks already saved. Only
		// 64 bits exist: Java masks long shift distances to six bits, so 1L << 64 equals 1L, and a
		// 65th type would share bit 0 with the first. Failing at class load keeps two types from
		// silently sharing one unlock bit.
		if (MAGIC_TYPES.length > Long.SIZE) {
			throw new IllegalStateException("Magic unlock storage must be expanded before adding another attribute");
		}
	}

	/**
	 * Static initialisers run in source order, so these derived tables must stay below
	 * MAGIC_TYPES; placed above it, the builders would read a null array. This one holds every
	 * type number, including types that are not release-enabled, ordered by display name with case
	 * ignored.
	 */
	private static final int[] ALPHABETICAL_MAGIC_TYPES = buildAlphabeticalMagicTypes();
	/**
	 * Built by the same routine as PLAYABLE_ORIGIN_MAGIC_TYPES, so a roll index and a playable
	 * origin index name the same type, although each is its own array.
	 */
	private static final int[] ORIGIN_ROLL_MAGIC_TYPES = buildOriginRollMagicTypes();
	private static final int[] PLAYABLE_ORIGIN_MAGIC_TYPES = buildPlayableOriginMagicTypes();
	/**
	 * Holds the ids of release-enabled types only, sorted with case ignored; acceptedMagicTypes
	 * joins them and commandIds hands out copies.
	 */
	private static final String[] COMMAND_IDS = buildCommandIds();
	/**
	 * Bit n is set for each release-enabled type n; for example bit 0 is anti_magic.
	 * allUnlockedMask computes the same value on demand.
	 */
	public static final long RELEASE_MAGIC_MASK = buildReleaseMask();
	/**
	 * The release mask with the copied_swords bit cleared. It is initialised after
	 * RELEASE_MAGIC_MASK and resolves the copied weapons entry by id when the class loads, so only
	 * that one bit differs from the release mask.
	 */
	public static final long ALL_GRANTABLE_MAGIC = RELEASE_MAGIC_MASK & ~(1L << findMagicType("copied_swords"));

	/**
	 * Uses isReleaseEnabled as its only filter. Adding an id to the disabled cases there therefore
	 * removes the type from this mask, from COMMAND_IDS and from the playable origin list in one
	 * step.
	 */
	private static long buildReleaseMask() {
		long mask = 0L;
		for (int magicType = 0; magicType < MAGIC_TYPES.length; magicType++)
			if (isReleaseEnabled(magicType))
				mask |= 1L << magicType;
		return mask;
	}

	/**
	 * All state lives in class-level tables, so no instance is ever created.
	 */
	private CloverMagicData() {
	}

	/**
	 * Valid magic type numbers run from 0 to this value minus one. The accessors and the unlock,
	 * lock and release helpers test against that range before they index or shift.
	 */
	public static int magicTypeCount() {
		return MAGIC_TYPES.length;
	}

	/**
	 * Range-checked lookup that returns null outside the table. The name, id, short name, texture
	 * and model-data helpers below turn that null into fixed fallbacks, so they never throw for a
	 * bad number.
	 */
	public static MagicType magicType(int magicType) {
		return magicType >= 0 && magicType < MAGIC_TYPES.length ? MAGIC_TYPES[magicType] : null;
	}

	public static String magicName(int magicType) {
		MagicType type = magicType(magicType);
		return type == null ? "None" : type.displayName();
	}

	/**
	 * Unknown numbers give "none". The string switches across this class then match no case for
	 * them and take their defaults.
	 */
	public static String magicId(int magicType) {
		MagicType type = magicType(magicType);
		return type == null ? "none" : type.id();
	}

	public static String magicShortName(int magicType) {
		MagicType type = magicType(magicType);
		return type == null ? "NONE" : type.shortName();
	}

	public static String magicTexture(int magicType) {
		MagicType type = magicType(magicType);
		// An unknown type gets the same texture name as the anti_magic entry.
		return type == null ? "astagrimoirenew" : type.textureName();
	}

	/**
	 * Unknown types give 0. The three union entries also store 0, so this value maps back to
	 * union_lilith through magicTypeByModelData.
	 */
	public static int magicModelData(int magicType) {
		MagicType type = magicType(magicType);
		return type == null ? 0 : type.modelData();
	}

	/**
	 * Switches on the id string rather than the number. An out-of-range number arrives as "none"
	 * and falls to WHITE, as does any id with no case, such as copy, sealing or wraith. Colours
	 * repeat across separate cases, for example AQUA for both lightning and star.
	 */
	public static ChatFormatting magicGlowColor(int magicType) {
		return switch (magicId(magicType)) {
			case "anti_magic", "blood_witch_queen" -> ChatFormatting.DARK_RED;
			case "dark", "poison" -> ChatFormatting.DARK_PURPLE;
			case "beast", "fire_fuegoleon", "fire_leopold", "spirit_fire" -> ChatFormatting.GOLD;
			case "cotton", "bone" -> ChatFormatting.WHITE;
			case "dream", "mirror", "barrier", "gel" -> ChatFormatting.LIGHT_PURPLE;
			case "fire_magna", "thread" -> ChatFormatting.RED;
			case "fire_mereoleona" -> ChatFormatting.DARK_RED;
			case "light", "time_julius", "light_lemiel" -> ChatFormatting.YELLOW;
			case "lightning", "paint", "water_leviathan" -> ChatFormatting.AQUA;
			case "smoke", "mercury", "transmutation", "ash" -> ChatFormatting.GRAY;
			case "slash", "spatial" -> ChatFormatting.GREEN;
			case "star", "mineral" -> ChatFormatting.AQUA;
			case "water_noelle" -> ChatFormatting.BLUE;
			case "gravity" -> ChatFormatting.DARK_PURPLE;
			case "world_tree", "spirit_wind", "wind_yuno" -> ChatFormatting.GREEN;
			case "food" -> ChatFormatting.GOLD;
			default -> ChatFormatting.WHITE;
		};
	}

	/**
	 * Linear scan that returns the first table position whose model data matches, or -1. Several
	 * entries share a value and resolve to the earliest one: 3 gives beast rather than
	 * demon_beast, 1 gives anti_magic rather than copied_swords, and 32 gives mineral rather than
	 * fire_fana.
	 */
	public static int magicTypeByModelData(int modelData) {
		for (int index = 0; index < MAGIC_TYPES.length; index++)
			if (MAGIC_TYPES[index].modelData() == modelData)
				return index;
		return -1;
	}

	/**
	 * Maps a position in display-name order to a type number, or -1 outside the table. "Anti
	 * Magic" sorts before "Anti-Magic (Copied Weapons)" because a space orders before a hyphen, so
	 * position 0 is anti_magic and position 1 is copied_swords.
	 */
	public static int alphabeticalMagicTypeAt(int sortedIndex) {
		return sortedIndex >= 0 && sortedIndex < ALPHABETICAL_MAGIC_TYPES.length ? ALPHABETICAL_MAGIC_TYPES[sortedIndex] : -1;
	}

	public static int originRollMagicTypeCount() {
		return ORIGIN_ROLL_MAGIC_TYPES.length;
	}

	/**
	 * Roll indices run from 0 to originRollMagicTypeCount() minus one; anything else gives -1.
	 */
	public static int originRollMagicTypeAt(int rollIndex) {
		return rollIndex >= 0 && rollIndex < ORIGIN_ROLL_MAGIC_TYPES.length ? ORIGIN_ROLL_MAGIC_TYPES[rollIndex] : -1;
	}

	/**
	 * Reverse lookup by linear scan. It returns -1 when the type is not in the roll list, and
	 * isOriginRollMagicType relies on that.
	 */
	public static int originRollIndexOf(int magicType) {
		for (int index = 0; index < ORIGIN_ROLL_MAGIC_TYPES.length; index++) {
			if (ORIGIN_ROLL_MAGIC_TYPES[index] == magicType)
				return index;
		}
		return -1;
	}

	public static boolean isOriginRollMagicType(int magicType) {
		return originRollIndexOf(magicType) >= 0;
	}

	public static int playableOriginMagicTypeCount() {
		return PLAYABLE_ORIGIN_MAGIC_TYPES.length;
	}

	/**
	 * Origin index i is the i-th release-enabled id from PLAYABLE_ORIGIN_MAGIC_IDS, not the i-th
	 * table entry. While all listed ids are enabled, index 0 is anti_magic and index 2 is
	 * wind_yuno.
	 */
	public static int playableOriginMagicTypeAt(int originIndex) {
		return originIndex >= 0 && originIndex < PLAYABLE_ORIGIN_MAGIC_TYPES.length ? PLAYABLE_ORIGIN_MAGIC_TYPES[originIndex] : -1;
	}

	public static boolean isPlayableOriginMagicType(int magicType) {
		return playableOriginIndexOf(magicType) >= 0;
	}

	/**
	 * Same linear reverse lookup over the playable list, returning -1 when the type is absent.
	 */
	public static int playableOriginIndexOf(int magicType) {
		for (int index = 0; index < PLAYABLE_ORIGIN_MAGIC_TYPES.length; index++) {
			if (PLAYABLE_ORIGIN_MAGIC_TYPES[index] == magicType)
				return index;
		}
		return -1;
	}

	/**
	 * Counts the grown spell array, so appended spells are included. Mercury gives seven spells in
	 * its row but reports 10: Magic Bullet at 7, then Silver Eagle and Silver Shields at 8 and 9.
	 */
	public static int spellCount(int magicType) {
		MagicType type = magicType(magicType);
		return type == null ? 0 : type.spells().length;
	}

	/**
	 * Sums every table entry, release-enabled or not. A name shared by several types, such as
	 * Black Meteorite or Magic Bullet, is counted once per type.
	 */
	public static int totalSpellCount() {
		int total = 0;
		for (MagicType type : MAGIC_TYPES)
			total += type.spells().length;
		return total;
	}

	/**
	 * Returns "None" for an unknown type or an out-of-range index. The name switches elsewhere
	 * compare against this value, so such input matches no named case and takes the default.
	 */
	public static String spellName(int magicType, int spell) {
		MagicType type = magicType(magicType);
		return type == null || spell < 0 || spell >= type.spells().length ? "None" : type.spells()[spell];
	}

	/**
	 * The early returns run in a fixed order. Temporary twin-union types never charge, and sword
	 * and gel are decided purely by index: sword indices 3 to 5 charge while Demon-Slayer Sword at
	 * 0 does not. Then the wraith and Blackout matchers opt out. The range check comes only after
	 * that, so those matchers receive indices that have not been range-checked.
	 */
	public static boolean supportsSpellCharging(int magicType, int spell) {
		if (CloverTwinUnion.temporaryMagic(magicType)) return false;
		if ("sword".equals(magicId(magicType))) return spell >= 3 && spell <= 5; // Only Origin Flash, Origin Flash Barrage and Conquering Eon charge.
		if ("gel".equals(magicId(magicType))) return spell == 0; // Only Sticky Salamander charges.
		if (CloverJimmy.matches(magicType, spell)) return false;
		if (CloverDavid.matches(magicType, spell)) return false;
		if (CloverAlfred.matches(magicType, spell)) return false;
		if (CloverCarl.matches(magicType, spell)) return false;
		if (CloverMichaelCaesar.matches(magicType, spell)) return false;
		if (CloverSoulAbductor.matches(magicType, spell)) return false;
		if (CloverBlackout.matches(magicType, spell)) return false;
		if (magicType < 0 || magicType >= magicTypeCount() || spell < 0 || spell >= spellCount(magicType)) return false;
		// The replica weapons never charge.
		if ("copied_swords".equals(magicId(magicType))) return false;
		// For ash, only the last spell charges, because the MagicType constructor appends Magic
		// Bullet to the end of the CloverAshData list.
		if ("ash".equals(magicId(magicType)) && !isMagicBullet(magicType, spell)) return false; // Only Ash's Magic Bullet charges.
		// The switch is negated, so the names listed are the non-charging spells and any other
		// name charges. Some listed names exist only in the constructor's appended spells or in
		// several types, such as Time Acceleration, Future Sight, Silver Eagle and Evil Eye.
		// Renaming one of those spells therefore also has to be done here.
		return !switch (spellName(magicType, spell)) {
			case "Demon-Slayer Sword", "Demon Dweller", "Demon-Destroyer Sword", "Demon Slasher Katana", "Bear Claw", "Rhinoceros Armor", "Cheetah Charge", "Black Divider", "Severing Blades", "Lifeblood Scythe", "Spirit of Zephyr", "Saint Spirit of Zephyr", "Spirit of Boreas", "Whale Passage", "Valkyrie Spear", "Thunder God's Gloves", "Thunder God's Boots", "Hellfire Incarnate", "Nemean Armor", "Heavy Armored Titan", "Time Acceleration", "Future Sight", "Heavenly Wind Ark", "Spirit's Hushed Dance", "Liable Tempest", "Healing Ray of Light", "Flash of Light", "Dark Binding", "Black Hole", "Black Cocoon", "Black Moon", "Soul Chain Deathmatch", "Flame Rope Solid Binding Formation", "Real Double", "Mirrors Brigade", "Full Reflection", "Mirrors Shift", "Automatic Spatial Defense", "Spatial Barrier", "Silver Eagle", "Evil Eye", "Grimoire Copy", "Final Slash" -> true;
			default -> false;
		};
	}

	/**
	 * Compares normalised forms, so case, spaces and punctuation are ignored. "sea_dragon_s_roar",
	 * "Sea Dragon's Roar" and "SEADRAGONSROAR" all normalise to seadragonsroar and find that
	 * water_noelle spell. The first matching index wins if a type repeats a name, and the result
	 * is -1 for an unknown type or when no name matches.
	 */
	public static int findSpell(int magicType, String spellId) {
		MagicType type = magicType(magicType);
		if (type == null)
			return -1;
		String query = normalize(spellId);
		for (int spell = 0; spell < type.spells().length; spell++)
			if (normalize(type.spells()[spell]).equals(query) || normalize(sanitize(type.spells()[spell])).equals(query))
				return spell;
		return -1;
	}

	/**
	 * Builds command ids such as "voodoo_regalia_hammer" from "Voodoo Regalia – Hammer". Sorting
	 * with case ignored means array positions no longer match spell indices, so callers must map
	 * an id back through findSpell. An unknown type gives an empty array.
	 */
	public static String[] spellCommandIds(int magicType) {
		MagicType type = magicType(magicType);
		if (type == null)
			return new String[0];
		String[] ids = new String[type.spells().length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = sanitize(type.spells()[i]);
		Arrays.sort(ids, String.CASE_INSENSITIVE_ORDER);
		return ids;
	}

	/**
	 * Mixes two kinds of test: most types compare the spell name, while light_lemiel checks index
	 * 1 (Lamp of Avior Gloria) directly. Every type not named in the switch, including an unknown
	 * type arriving as "none", gives false.
	 */
	public static boolean requiresActiveManaZone(int magicType, int spell) {
		String spellName = spellName(magicType, spell);
		return switch (magicId(magicType)) {
			case "dark" -> Set.of("Dark Cloaked Dimension Slash: Equinox", "Black Moon", "Death Thrust", "Dark Cloaked Iai Slash").contains(spellName);
			case "fire_mereoleona" -> Set.of("Calidus Brachium Purgatory", "Calidus Brachium Purgatory: Abyss").contains(spellName);
			case "spatial_langris" -> "Spatial Barrier".equals(spellName);
			case "light_lemiel" -> spell == 1; // Lamp of Avior Gloria.
			case "shadow" -> "Dark Prison Hunting Ground".equals(spellName);
			case "time_julius" -> "Chrono Stasis Grigora".equals(spellName);
			case "spirit_wind" -> "Spirit's Hushed Dance".equals(spellName);
			case "star" -> "Never-Never Land".equals(spellName) || "Black Neverland".equals(spellName);
			default -> false;
		};
	}

	/**
	 * Same as the three-argument form with altUse false, so every altUse-dependent branch takes
	 * its normal-use side.
	 */
	public static int baseSpellManaCost(int magicType, int spell) {
		return baseSpellManaCost(magicType, spell, false);
	}

	/**
	 * A single first-match chain: each test returns at once, so a spell claimed by an earlier
	 * check never reaches a later one, and order decides overlaps. For example, smoke's appended
	 * Magic Bullet sits at index 5; the isMagicBullet test comes before the smoke switch, so it
	 * costs 15, or 30 with altUse, rather than the switch's default of 325. After the explicit
	 * checks, CloverMagicBalance.cost is consulted, and only a negative answer lets the name
	 * switches and DEFAULT_SPELL_MANA_COST apply.
	 */
	public static int baseSpellManaCost(int magicType, int spell, boolean altUse) {
		// Sword is priced purely by index: 5 (Conquering Eon) costs 200, 4 (Origin Flash Barrage)
		// 75, 3 (Origin Flash) 40, and every other index 25, including out-of-range ones.
		if ("sword".equals(magicId(magicType)))
			return spell == 5 ? 200 : spell == 4 ? 75 : spell == 3 ? 40 : 25;
		// Gel has only these two spells, since the constructor does not extend gel, so other gel
		// indices are out of range and continue down the chain.
		if ("gel".equals(magicId(magicType)) && (spell == 0 || spell == 1))
			return spell == 0 ? 55 : 195;
		// The wraith summons rise in cost down the list: Ordinary Corpses 45, Jimmy 75, David 90,
		// Alfred 105, Carl 125, Michael Caesar 150, and Soul Abductor 180.
		if (CloverOrdinaryCorpses.matches(magicType, spell))
			return 45;
		if (CloverJimmy.matches(magicType, spell))
			return 75;
		if (CloverDavid.matches(magicType, spell))
			return 90;
		if (CloverAlfred.matches(magicType, spell))
			return 105;
		if (CloverCarl.matches(magicType, spell))
			return 125;
		if (CloverMichaelCaesar.matches(magicType, spell))
			return 150;
		if (CloverSoulAbductor.matches(magicType, spell))
			return 180;
		if (CloverBlackout.matches(magicType, spell))
			return altUse ? 0 : 65;
		if (CloverSpiralFlame.matches(magicType, spell))
			return 38;
		if (CloverWildBurstingFlame.matches(magicType, spell))
			return 65;
		if (CloverProfoundSpiralFlames.matches(magicType, spell))
			return 110;
		if (CloverCrimsonEruption.matches(magicType, spell))
			return 175;
		if (CloverLionsRay.matches(magicType, spell))
			return 65;
		if (CloverSolLinea.matches(magicType, spell))
			return 45;
		if (CloverLeoRugiens.matches(magicType, spell))
			return 95;
		if (CloverIgnisColumna.matches(magicType, spell))
			return 80;
		if (CloverHeavenlyWindArkServerHandler.matchesDuxLeo(magicType, spell))
			return 85;
		if (CloverSmokeBinding.isLeoPalma(magicType, spell))
			return 65;
		if (CloverMyriadBlack.matches(magicType, spell))
			return 85;
		// Only fire_fana indices 0 and 2 are priced here. Index 1 is Evil Eye, which the later
		// name check prices for every type that has it.
		if ("fire_fana".equals(magicId(magicType)) && spell == 0)
			return 160; // Phoenix Wings.
		if ("fire_fana".equals(magicId(magicType)) && spell == 2)
			return 180; // Phoenix Feather Robe.
		if (CloverInverseRelease.matches(magicType, spell))
			return 45;
		if (CloverEternalPrison.matches(magicType, spell))
			return 210;
		if (CloverClosedSorrow.matches(magicType, spell))
			return 120;
		if (CloverFaintOmen.matches(magicType, spell))
			return 185;
		if (CloverAviorGloria.matches(magicType, spell))
			return 340;
		if (CloverLampOfAvior.matches(magicType, spell)) return 100;
		if (CloverLemielLightSword.matches(magicType, spell)) return altUse ? 115 : 145;
		if (CloverTravellingArrow.matches(magicType, spell)) return 165;
		if (CloverLightSwordBinding.matches(magicType, spell)) return 185;
		if (CloverGiantLightSword.matches(magicType, spell)) return 470;
		// Covers every type other than anti_magic that carries a spell named Magic Bullet, whether
		// it is in the type's own list (index 0 for mineral, spatial_langris and
		// blood_witch_queen, index 1 for fire_leopold) or appended by the MagicType constructor.
		// Because this test comes before the per-type tables below, those tables cannot give Magic
		// Bullet a different price.
		if (isMagicBullet(magicType, spell)) return altUse ? 30 : 15;
		// Smoke is priced by index. Index 2, Prison of the Fallen King, takes the 325 default;
		// index 5 never gets here because it is the Magic Bullet handled above.
		if ("smoke".equals(magicId(magicType)))
			return switch (spell) {
				case 0 -> 85;
				case 1 -> 170;
				case 3 -> 220;
				case 4 -> 450;
				default -> 325;
			};
		// Barrier is priced by index, from Voodoo Shangrila at 0 to Voodoo Eclipse at 6. Its
		// appended Magic Bullet at 7 was priced by the earlier test.
		if ("barrier".equals(magicId(magicType)) && spell == 6)
			return 720;
		if ("barrier".equals(magicId(magicType)) && spell == 5)
			return 240;
		if ("barrier".equals(magicId(magicType)) && spell == 4)
			return 160;
		if ("barrier".equals(magicId(magicType)) && spell == 3)
			return 325;
		if ("barrier".equals(magicId(magicType)) && spell == 2)
			return 350;
		if ("barrier".equals(magicId(magicType)) && spell == 1)
			return 110;
		if ("barrier".equals(magicId(magicType)) && spell == 0)
			return 90;
		// Grimoire Copy is free. The copy type's other spell, Evil Eye at index 1, falls to the
		// shared Evil Eye price below.
		if ("copy".equals(magicId(magicType)) && spell == 0)
			return 0;
		if (CloverRedThreadOfFate.matches(magicType, spell))
			return altUse ? 0 : 600;
		if (CloverDancingDoll.matches(magicType, spell))
			return 200;
		if (CloverArrestingDarkWeave.matches(magicType, spell))
			return 100;
		if (CloverSalamanderClaw.matches(magicType, spell))
			return 450;
		if (CloverSalamanderBreath.matches(magicType, spell))
			return 600;
		if (CloverMirrorsShift.matches(magicType, spell))
			return 65;
		if (CloverDoubleReflectRefrain.matches(magicType, spell))
			return 300;
		if (CloverLargeReflectRefrain.matches(magicType, spell))
			return 360;
		if (CloverReflectRefrain.matches(magicType, spell))
			return 180;
		if (CloverMirrorsBrigade.matches(magicType, spell))
			return 360;
		if (CloverFullReflection.matches(magicType, spell))
			return 200;
		if (CloverRealDouble.matches(magicType, spell))
			return 160;
		if (CloverLargeReflectRay.matches(magicType, spell))
			return 180;
		if (CloverReflectRay.matches(magicType, spell))
			return 55;
		if (CloverDemonPorcupinesStingers.matches(magicType, spell))
			return 220;
		if (CloverHydrasRegrowth.matches(magicType, spell))
			return 300;
		if (CloverChimerasRoar.matches(magicType, spell))
			return 200;
		// Matched by name rather than by type, so copy index 1, fire_fana index 1 and beast index
		// 5 (appended by the constructor) all cost 350.
		if ("Evil Eye".equals(spellName(magicType, spell)))
			return 350;
		// Beast indices 0 to 2 are priced here. Whale Passage at 3 goes through its own matcher
		// next, Magic Bullet at 4 was priced earlier, and Evil Eye at 5 was priced by the name
		// check above.
		if ("beast".equals(magicId(magicType)) && spell == 0)
			return 50; // Bear Claw.
		if ("beast".equals(magicId(magicType)) && spell == 1)
			return 100; // Rhinoceros Armor.
		if ("beast".equals(magicId(magicType)) && spell == 2)
			return 75; // Cheetah Charge.
		if (CloverWhalePassage.matches(magicType, spell))
			return 150;
		if (isSpiritOfBoreas(magicType, spell))
			return 100;
		// Mercury indices follow the grown list: 0 to 6 are its own spells, 7 is the appended
		// Magic Bullet priced earlier, and 8 and 9 are the appended Silver Eagle and Silver
		// Shields. Index 5, Silver Guardian, is also the slot that isTransformationSpellSlot
		// reports for mercury.
		if ("mercury".equals(magicId(magicType)) && spell == 0)
			return 80; // Silver Rain.
		if ("mercury".equals(magicId(magicType)) && spell == 1)
			return 55; // Silver Spear.
		if ("mercury".equals(magicId(magicType)) && spell == 2)
			return 45; // Silver Bullet.
		if ("mercury".equals(magicId(magicType)) && spell == 3)
			return 70; // Silver Blade.
		if ("mercury".equals(magicId(magicType)) && spell == 4)
			return 120; // Silver Shining Regal Spear.
		if ("mercury".equals(magicId(magicType)) && spell == 5)
			return 80; // Silver Guardian.
		if ("mercury".equals(magicId(magicType)) && spell == 6)
			return 160; // Silver Star of Execution.
		if ("mercury".equals(magicId(magicType)) && spell == 8)
			return 120; // Silver Eagle.
		if ("mercury".equals(magicId(magicType)) && spell == 9)
			return 100; // Silver Shields.
		if (CloverDragonTailHandler.matches(magicType, spell))
			return 500;
		if (CloverDragonVortexHandler.matches(magicType, spell))
			return 700;
		if (CloverLifebloodScythe.matches(magicType, spell))
			return 100;
		if (CloverPuppetBloodflow.matches(magicType, spell))
			return 600;
		if (CloverBloodScaffold.matches(magicType, spell))
			return 500;
		if (CloverBloodCocoon.matches(magicType, spell))
			return 400;
		// Within each spatial class the narrower test comes first: zoneSpell before
		// SpatialDefense.matches, and destruction and barrage before SpatialErasure.matches. If a
		// spell satisfies both tests, the narrower price wins.
		if (CloverSpatialDefense.zoneSpell(magicType, spell))
			return 700;
		if (CloverSpatialErasure.destruction(magicType, spell))
			return 650;
		if (CloverSpatialDefense.matches(magicType, spell))
			return 300;
		if (CloverSpatialErasure.barrage(magicType, spell))
			return 320;
		if (CloverSpatialErasure.matches(magicType, spell))
			return 80;
		// The spell > 0 guard skips index 0, mineral's Magic Bullet, which was priced above. Index
		// 4 (Talos Puppet) and any index past 7 take the 220 default.
		if ("mineral".equals(magicId(magicType)) && spell > 0) {
			int scaledCost = switch (spell) {
				case 1 -> 180;
				case 2 -> 100;
				case 3 -> 250;
				case 5 -> 600;
				case 6 -> 900;
				case 7 -> 160;
				default -> 220;
			};
			return scaledCost;
		}
		// Slash indices after the constructor's appends are: 0 Death Scythe, 1 Death Scythe:
		// Lunatic Slash, 2 Severing Blades, 3 Spinning Slash, 4 Final Slash, 5 Magic Bullet, 6
		// Severing Rush. Final Slash costs nothing.
		if (isSeveringBlades(magicType, spell)) return 100;
		if (isSeveringRush(magicType, spell)) return 350;
		if (isSpinningSlash(magicType, spell)) return 400;
		if (isFinalSlash(magicType, spell)) return 0;
		if (isLunaticSlash(magicType, spell)) return 300;
		if (isDeathScythe(magicType, spell)) return 120;
		// Black Meteorite is matched by name on wind_yuno, spirit_wind and star, where the
		// constructor keeps it last after Magic Bullet. Its index differs per type, but the price
		// is shared. anti_magic's own Black Meteorite is not matched and continues to the later
		// checks.
		if (isYunoMeteorite(magicType, spell))
			return 750;
		if (isSaintSpiritOfZephyr(magicType, spell))
			return 780;
		// Only the alternate use of the Sea Dragon waterball is priced here; a normal cast
		// continues to the balance table and the defaults.
		if (CloverSeaDragonHandler.isWaterball(magicType, spell) && altUse)
			return 200;
		// A non-negative value from the balance table, looked up by type id and index, overrides
		// everything below; a negative value falls through to the name switches.
		int wikiCost = CloverMagicBalance.cost(magicId(magicType), spell);
		if (wikiCost >= 0) return wikiCost;

		// Name-based tables for spells nothing above priced. Each ends in a default of 5, the same
		// value as DEFAULT_SPELL_MANA_COST.
		if ("anti_magic".equals(magicId(magicType)))
			return switch (spellName(magicType, spell)) {
				case "Demon-Slayer Sword" -> 50;
				case "Demon Dweller" -> 100;
				case "Demon-Destroyer Sword", "Demon Slasher Katana" -> 150;
				case "Bull Thrust" -> 500;
				case "Black Meteorite" -> 750;
				case "Black Hurricane" -> 1000;
				case "Black Divider" -> 1250;
				case "Black Slash" -> altUse ? 350 : 250;
				case "Infinite Slash" -> 1000;
				case "Infinite Slash Equinox" -> 2000;
				default -> 5;
			};
		if ("wind_yuno".equals(magicId(magicType)))
			return switch (spellName(magicType, spell)) {
				case "Towering Tornado" -> 600;
				case "Swift White Hawk" -> altUse ? 250 : 125;
				case "Wind Blades Shower" -> 450;
				case "Black Wind Blade Shower" -> 650;
				case "Black Crescent Kamaitachi" -> 200;
				case "Crescent Kamaitachi" -> 75;
				case "Tornado Fang" -> 700;
				case "Black Tornado Fang" -> 850;
				case "Gale White Bow" -> 500;
				case "Wind Trident" -> 900;
				case "Heavenly Wind Ark" -> 800;
				default -> 5;
			};
		if ("light".equals(magicId(magicType)))
			return switch (spellName(magicType, spell)) {
				case "Light Swords of Judgement" -> 100;
				case "Heaven-Splitting Flash" -> 450;
				case "Light Shaft of Divine Punishment" -> 1000;
				case "Arrows of Judgment" -> 1500;
				case "Healing Ray of Light" -> 250;
				case "Bright Judgment Whip" -> 500;
				case "Judgment Blade" -> 115;
				case "Flash of Light" -> 75;
				default -> 5;
			};
		if ("lightning".equals(magicId(magicType)))
			return switch (spellName(magicType, spell)) {
				case "Thunder Arrow" -> 300;
				case "Thunderclap Crumbling Orb" -> 150;
				case "Thunder Fiend" -> 1250;
				case "Keraunos" -> 1000;
				case "Thunder God's Boots" -> 100;
				case "Thunder God's Gloves" -> 250;
				default -> 5;
			};
		if ("time_julius".equals(magicId(magicType)))
			return switch (spellName(magicType, spell)) {
				case "Time Acceleration" -> 300;
				case "Future Sight" -> 10;
				case "Chrono Stasis: Throw" -> 450;
				case "Time Binding: Chrono Lock" -> 400;
				case "Chrono Stasis" -> altUse ? 600 : 250;
				case "Chrono Stasis Grigora" -> altUse ? 650 : 500;
				case "Chrono Anastasis" -> 1500;
				case "Chrono Projectile" -> altUse ? 350 : 100;
				case "Time Reversal" -> altUse ? 450 : 350;
				default -> 5;
			};
		if ("dark".equals(magicId(magicType)))
			return switch (spellName(magicType, spell)) {
				case "Dark Cloaked Black Blade" -> 100;
				case "Dark Cloaked Lightless Blunt Strike" -> 250;
				case "Dark Cloaked Black Blade Blunt Slash" -> 150;
				case "Dark Cloaked Lightless Slash" -> 50;
				case "Dark Cloaked Lightless Blade Storm" -> 750;
				case "Dark Cloaked Dimension Slash" -> 1500;
				case "Dark Cloaked Dimension Slash: Equinox" -> 2000;
				case "Dark Cloaked Iai Slash" -> 1000;
				case "Death Thrust" -> 2500;
				case "Dark Cloaked Deep Black Blade" -> 1000;
				case "Black Hole" -> 250;
				case "Black Cocoon" -> 750;
				case "Dark Binding" -> 350;
				case "Black Moon" -> 1500;
				default -> 5;
			};
		// Reached by types that have no name table above, once every earlier test has failed.
		return DEFAULT_SPELL_MANA_COST;
	}

	/**
	 * Answers the three thread spells and the two spirit_fire spells itself, using the same
	 * normal-use values that appear in the full chain, and otherwise delegates with altUse false.
	 */
	public static int baseSpellCooldownTicks(int magicType, int spell) {
		if (CloverRedThreadOfFate.matches(magicType, spell))
			return 1200;
		if (CloverDancingDoll.matches(magicType, spell))
			return 360;
		if (CloverArrestingDarkWeave.matches(magicType, spell))
			return 240;
		if (CloverSalamanderClaw.matches(magicType, spell))
			return 180;
		if (CloverSalamanderBreath.matches(magicType, spell))
			return 240;

		return baseSpellCooldownTicks(magicType, spell, false);
	}

	/**
	 * Uses the same first-match structure as the mana chain but returns ticks. Twin-union
	 * temporary types delegate to CloverTwinUnion.cooldown, but only for in-range indices.
	 * Gravity, bone and the Valkyrie entry take their values from other classes. The final
	 * expression is a chain of conditional operators that picks a name switch by type id.
	 */
	public static int baseSpellCooldownTicks(int magicType, int spell, boolean altUse) {
		if (CloverTwinUnion.temporaryMagic(magicType) && spell >= 0 && spell < spellCount(magicType)) return CloverTwinUnion.cooldown(spell);
		// Sword cooldowns by index are 900 ticks for Conquering Eon, 180 for Origin Flash Barrage,
		// 100 for Origin Flash and 40 otherwise, which format shows as "45s", "9.0s", "5.0s" and
		// "2.0s".
		if ("sword".equals(magicId(magicType))) return spell == 5 ? 900 : spell == 4 ? 180 : spell == 3 ? 100 : 40;
		if ("gel".equals(magicId(magicType)) && (spell == 0 || spell == 1)) return spell == 0 ? 180 : 640;
		if (CloverOrdinaryCorpses.matches(magicType, spell)) return 300;
		if (CloverJimmy.matches(magicType, spell)) return 440;
		if (CloverDavid.matches(magicType, spell)) return 480;
		if (CloverAlfred.matches(magicType, spell)) return 520;
		if (CloverCarl.matches(magicType, spell)) return 600;
		if (CloverMichaelCaesar.matches(magicType, spell)) return 660;
		if (CloverSoulAbductor.matches(magicType, spell)) return 0;
		if (CloverBlackout.matches(magicType, spell)) return altUse ? 0 : 360;
		if (CloverSpiralFlame.matches(magicType, spell)) return 52;
		if (CloverWildBurstingFlame.matches(magicType, spell)) return 115;
		if (CloverProfoundSpiralFlames.matches(magicType, spell)) return 160;
		if (CloverCrimsonEruption.matches(magicType, spell)) return 320;
		if (CloverLionsRay.matches(magicType, spell)) return 90;
		if (CloverSolLinea.matches(magicType, spell)) return 60;
		if (CloverLeoRugiens.matches(magicType, spell)) return 140;
		if (CloverIgnisColumna.matches(magicType, spell)) return 200;
		if (CloverHeavenlyWindArkServerHandler.matchesDuxLeo(magicType, spell)) return 240;
		if (CloverSmokeBinding.isLeoPalma(magicType, spell)) return 180;
		if (CloverMyriadBlack.matches(magicType, spell)) return 240;
		if ("fire_fana".equals(magicId(magicType)) && spell == 0) return 600; // Phoenix Wings.
		if ("fire_fana".equals(magicId(magicType)) && spell == 2) return 900; // Phoenix Feather Robe.
		if (CloverInverseRelease.matches(magicType, spell)) return 100;
		if (CloverEternalPrison.matches(magicType, spell)) return 280;
		if (CloverClosedSorrow.matches(magicType, spell)) return 240;
		if (CloverFaintOmen.matches(magicType, spell)) return 360;
		if (CloverAviorGloria.matches(magicType, spell)) return 300;
		if (CloverLampOfAvior.matches(magicType, spell)) return 100;
		if (CloverLemielLightSword.matches(magicType, spell)) return altUse ? 320 : 140;
		if (CloverTravellingArrow.matches(magicType, spell)) return 200;
		if (CloverLightSwordBinding.matches(magicType, spell)) return 250;
		if (CloverGiantLightSword.matches(magicType, spell)) return 460;
		if (isMagicBullet(magicType, spell)) return altUse ? 32 : 16;
		// Smoke indices 0, 2 and 4 all resolve to 360, so only 1 and 3 differ; the Magic Bullet at
		// 5 was handled earlier.
		if ("smoke".equals(magicId(magicType))) return switch (spell) { case 1 -> 260; case 3 -> 480; case 4 -> 360; default -> 360; };
		if ("barrier".equals(magicId(magicType)) && spell == 6) return 720;
		if ("barrier".equals(magicId(magicType)) && spell == 5) return 400;
		if ("barrier".equals(magicId(magicType)) && spell == 4) return 100;
		if ("barrier".equals(magicId(magicType)) && spell == 3) return 240;
		if ("barrier".equals(magicId(magicType)) && spell == 2) return 480;
		if ("barrier".equals(magicId(magicType)) && spell == 1) return 55;
		if ("barrier".equals(magicId(magicType)) && spell == 0) return 420;
		if ("copy".equals(magicId(magicType)) && spell == 0) return 0;
		if (CloverRedThreadOfFate.matches(magicType, spell)) return altUse ? 0 : 1200;
		if (CloverDancingDoll.matches(magicType, spell)) return 360;
		if (CloverArrestingDarkWeave.matches(magicType, spell)) return 240;
		if (CloverSalamanderClaw.matches(magicType, spell)) return 180;
		if (CloverSalamanderBreath.matches(magicType, spell)) return 240;
		if (CloverMirrorsShift.matches(magicType, spell)) return 60;
		if (CloverDoubleReflectRefrain.matches(magicType, spell)) return 260;
		if (CloverLargeReflectRefrain.matches(magicType, spell)) return 240;
		if (CloverReflectRefrain.matches(magicType, spell)) return 180;
		if (CloverMirrorsBrigade.matches(magicType, spell)) return 600;
		if (CloverFullReflection.matches(magicType, spell)) return 160;
		if (CloverRealDouble.matches(magicType, spell)) return 600;
		if (CloverLargeReflectRay.matches(magicType, spell)) return 120;
		if (CloverReflectRay.matches(magicType, spell)) return 40;
		if (isSpiritOfBoreas(magicType, spell)) return 40;
		// demon_beast is not extended by the constructor, so it has exactly three spells: 0
		// Hydra's Regrowth waits 600 ticks, 1 Chimera's Roar 200, and 2 Demon Porcupine's
		// Stingers, like any other index, 240.
		if ("demon_beast".equals(magicId(magicType))) return spell == 0 ? 600 : spell == 1 ? 200 : 240;
		if (CloverWhalePassage.matches(magicType, spell)) return 800;
		if ("mercury".equals(magicId(magicType)) && spell == 0) return 160;
		if ("mercury".equals(magicId(magicType)) && spell == 1) return 100;
		if ("mercury".equals(magicId(magicType)) && spell == 2) return 80;
		if ("mercury".equals(magicId(magicType)) && spell == 3) return 140;
		if ("mercury".equals(magicId(magicType)) && spell == 4) return 240;
		if ("mercury".equals(magicId(magicType)) && spell == 5) return 300;
		if ("mercury".equals(magicId(magicType)) && spell == 6) return 400;
		if ("mercury".equals(magicId(magicType)) && spell == 8) return 200;
		if ("mercury".equals(magicId(magicType)) && spell == 9) return 240;
		// Every Evil Eye shares a 4800-tick cooldown, which format prints as "4:00".
		if ("Evil Eye".equals(spellName(magicType, spell))) return 4800;
		if ("beast".equals(magicId(magicType)) && (spell == 0 || spell == 1)) return 600;
		if ("beast".equals(magicId(magicType)) && spell == 2) return 400;
		if (CloverDragonTailHandler.matches(magicType, spell)) return 200;
		if (CloverDragonVortexHandler.matches(magicType, spell)) return 360;
		if (CloverLifebloodScythe.matches(magicType, spell)) return 100;
		if (CloverPuppetBloodflow.matches(magicType, spell)) return 800;
		if (CloverBloodScaffold.matches(magicType, spell)) return 600;
		if (CloverBloodCocoon.matches(magicType, spell)) return 600;
		if (CloverSpatialDefense.zoneSpell(magicType, spell)) return 900;
		if (CloverSpatialErasure.destruction(magicType, spell)) return 400;
		if (CloverSpatialDefense.matches(magicType, spell)) return 600;
		if (CloverSpatialErasure.barrage(magicType, spell)) return 240;
		if (CloverSpatialErasure.matches(magicType, spell)) return 160;
		// Mineral index 0 is Magic Bullet, handled earlier; index 4 (Talos Puppet) and
		// out-of-range indices take the 900 default.
		if ("mineral".equals(magicId(magicType)) && spell > 0) return switch (spell) { case 1 -> 160; case 2 -> 120; case 3 -> 800; case 5 -> 1200; case 6 -> 1800; case 7 -> 240; default -> 900; };
		// Indices 11 to 13 are the star spells appended after Black Meteorite: Single-Star Shield
		// waits 200 ticks, Multi-Star Shield 400 and Star Beams 30. Index 9 (Magic Bullet) and
		// index 10 (Black Meteorite) are taken by the bullet and meteorite checks.
		if ("star".equals(magicId(magicType)) && spell >= 11 && spell <= 13) return spell == 11 ? 200 : spell == 12 ? 400 : 30;
		if (isSeveringBlades(magicType, spell)) return 100;
		if (isSeveringRush(magicType, spell)) return 600;
		if (isSpinningSlash(magicType, spell)) return 400;
		if (isFinalSlash(magicType, spell)) return 0;
		if (isLunaticSlash(magicType, spell)) return 160;
		if (isDeathScythe(magicType, spell)) return 60;
		if (isYunoMeteorite(magicType, spell)) return 900;
		if (isValkyrieSpear(magicType, spell)) return 100;
		// Gravity and bone take their spell lists from their data classes, which also give
		// per-index cooldowns; their appended Magic Bullet is handled earlier by isMagicBullet.
		if (CloverGravityData.matches(magicType, spell)) return CloverGravityData.cooldown(spell);
		if (CloverCounterTrapHandler.matches(magicType, spell)) return 100;
		if (CloverBodyCounterHandler.matches(magicType, spell)) return 300;
		if (CloverParalysisTrapHandler.matches(magicType, spell)) return 160;
		if (CloverPitfallTrapHandler.matches(magicType, spell)) return 200;
		if (CloverTrapRevealHandler.matches(magicType, spell)) return 500;
		if (CloverSecretCounterHandler.matches(magicType, spell)) return 600;
		if (CloverFinralGateHandler.matches(magicType, spell)) return 500;
		if (CloverFinralFlappingHandler.matches(magicType, spell)) return 60;
		if (CloverFinralTeleportHandler.matches(magicType, spell)) return 60;
		if (CloverBoneData.matches(magicType, spell)) return CloverBoneData.cooldown(spell);
		if (isSpiritStorm(magicType, spell)) return 160;
		if (isLiableTempest(magicType, spell)) return 300;
		if (isHushedDance(magicType, spell)) return 400;
		if (CloverSeaDragonHandler.isPointBlank(magicType, spell)) return 400;
		if (CloverBaseRunHandler.matches(magicType, spell)) return 240;
		if (CloverGrandSlamHandler.matches(magicType, spell)) return 160;
		if (CloverFlameRopeHandler.matches(magicType, spell)) return 360;
		if (CloverSoulChainHandler.matches(magicType, spell)) return 1200;
		if (CloverExplodingFireballHandler.isMaximum(magicType, spell)) return 240;
		if (CloverExplodingFireballHandler.isTimed(magicType, spell)) return 160;
		if (CloverExplodingFireballHandler.isVanishingScattershot(magicType, spell)) return 160;
		if (CloverExplodingFireballHandler.isVanishing(magicType, spell)) return 60;
		if (CloverExplosiveReheatingHandler.matches(magicType, spell)) return 80;
		if (CloverExplodingFireballHandler.isPrison(magicType, spell)) return 240;
		if (CloverExplodingFireballHandler.isBuckshot(magicType, spell)) return 120;
		if (CloverExplodingFireballHandler.matches(magicType, spell)) return 40;
		if (CloverSeaDragonHandler.isWaterball(magicType, spell)) return 100;
		if (CloverValkyrieHandler.matches(magicType, spell)) return CloverTransformationData.cooldownTicks(8);
		if (CloverSeaCradleHandler.matches(magicType, spell)) return 600;
		if (CloverSeaNestHandler.matches(magicType, spell)) return 500;
		if (CloverSeaDragonHandler.matches(magicType, spell)) return 320;
		if (isSylphBreath(magicType, spell)) return 140;
		// The remaining star indices: Never-Never Land (4) and Black Neverland (5) share 1200
		// ticks, which format shows as "1:00", while Conjunction (0) recovers in 8 ticks.
		if ("star".equals(magicId(magicType)) && spell == 5) return 1200;
		if ("star".equals(magicId(magicType)) && spell == 4) return 1200;
		if ("star".equals(magicId(magicType)) && spell == 3) return 100;
		if ("star".equals(magicId(magicType)) && spell == 2) return 120;
		if ("star".equals(magicId(magicType)) && spell == 6) return 120;
		if ("star".equals(magicId(magicType)) && spell == 8) return 160;
		if ("star".equals(magicId(magicType)) && spell == 7) return 100;
		if ("star".equals(magicId(magicType)) && spell == 1) return 100;
		if ("star".equals(magicId(magicType)) && spell == 0) return 8;
		// Shadow cooldowns by index are: 0 Shadow Travel 40, 1 Shadow Immobilization 100, 2 Shadow
		// Restraint 160, 3 Dark Garden Invitation 600, 4 Dark Prison Hunting Ground 800, 5 Shadow
		// Corridor 800, 6 Heaven's Shadow Second Sight 40, and 7 Monument of Atonement 1200. Index
		// 8 is Magic Bullet, handled earlier.
		if ("shadow".equals(magicId(magicType)) && spell == 6) return 40;
		if ("shadow".equals(magicId(magicType)) && spell == 7) return 1200;
		if ("shadow".equals(magicId(magicType)) && spell == 4) return 800;
		if ("shadow".equals(magicId(magicType)) && spell == 3) return 600;
		if ("shadow".equals(magicId(magicType)) && spell == 5) return 800;
		if ("shadow".equals(magicId(magicType)) && spell >= 0 && spell < 3) return spell == 0 ? 40 : spell == 1 ? 100 : 160;
		// The first type id that matches selects its name switch, and a type with no switch gets
		// DEFAULT_SPELL_COOLDOWN_TICKS. fire_mereoleona's default is a literal 100, the same value
		// the other switches reach through the constant.
		return ("fire_mereoleona".equals(magicId(magicType))) ? switch (spellName(magicType, spell)) {
			case "Calidus Brachium" -> 100;
			case "Calidus Brachium Barrage" -> 300;
			case "Calidus Brachium Purgatory" -> 1200;
			case "Calidus Brachium Purgatory: Abyss" -> 240;
			case "Exercitus Leonum" -> 1800;
			case "Calidus Brachium Purgatory: Flame Burial" -> 200;
			default -> 100;
		} : "anti_magic".equals(magicId(magicType)) ? switch (spellName(magicType, spell)) {
			case "Demon-Slayer Sword", "Demon Dweller" -> 40;
			case "Demon-Destroyer Sword", "Demon Slasher Katana" -> 100;
			case "Bull Thrust" -> 600;
			case "Black Meteorite" -> 900;
			case "Black Hurricane" -> 1200;
			case "Black Divider" -> 2400;
			case "Black Slash" -> altUse ? 200 : 60;
			case "Infinite Slash" -> 600;
			// 12000 ticks is 600 seconds, which format prints as "10:00".
			case "Infinite Slash Equinox" -> 12000;
			default -> DEFAULT_SPELL_COOLDOWN_TICKS;
		} : "wind_yuno".equals(magicId(magicType)) ? switch (spellName(magicType, spell)) {
			case "Towering Tornado" -> 400;
			case "Swift White Hawk" -> altUse ? 100 : 80;
			case "Wind Blades Shower" -> 300;
			case "Black Wind Blade Shower" -> 240;
			case "Black Crescent Kamaitachi" -> 120;
			case "Crescent Kamaitachi" -> 60;
			case "Tornado Fang" -> 400;
			case "Black Tornado Fang" -> 360;
			case "Gale White Bow" -> 240;
			case "Wind Trident" -> 600;
			case "Heavenly Wind Ark" -> 300;
			default -> DEFAULT_SPELL_COOLDOWN_TICKS;
		} : "light".equals(magicId(magicType)) ? switch (spellName(magicType, spell)) {
			case "Light Swords of Judgement" -> 200;
			case "Heaven-Splitting Flash" -> 240;
			case "Light Shaft of Divine Punishment" -> 300;
			case "Arrows of Judgment" -> 900;
			case "Healing Ray of Light" -> 200;
			case "Bright Judgment Whip" -> 260;
			case "Judgment Blade" -> 320;
			case "Flash of Light" -> 60;
			default -> DEFAULT_SPELL_COOLDOWN_TICKS;
		} : "lightning".equals(magicId(magicType)) ? switch (spellName(magicType, spell)) {
			case "Thunder Arrow" -> 240;
			case "Thunderclap Crumbling Orb" -> 140;
			case "Thunder Fiend" -> 900;
			case "Keraunos" -> 500;
			case "Thunder God's Boots" -> 80;
			case "Thunder God's Gloves" -> 100;
			default -> DEFAULT_SPELL_COOLDOWN_TICKS;
		} : "time_julius".equals(magicId(magicType)) ? switch (spellName(magicType, spell)) {
			case "Time Acceleration" -> 600;
			// Future Sight has no cooldown at all.
			case "Future Sight" -> 0;
			case "Chrono Stasis: Throw" -> 240;
			case "Time Binding: Chrono Lock" -> 400;
			case "Chrono Stasis" -> altUse ? 360 : 160;
			case "Chrono Stasis Grigora" -> altUse ? 400 : 300;
			case "Chrono Anastasis" -> 2400;
			case "Chrono Projectile" -> altUse ? 240 : 80;
			case "Time Reversal" -> altUse ? 480 : 400;
			default -> DEFAULT_SPELL_COOLDOWN_TICKS;
		} : "dark".equals(magicId(magicType)) ? switch (spellName(magicType, spell)) {
			case "Dark Cloaked Black Blade" -> 60;
			case "Dark Cloaked Lightless Blunt Strike" -> 300;
			case "Dark Cloaked Black Blade Blunt Slash" -> 160;
			case "Dark Cloaked Lightless Slash" -> 60;
			case "Dark Cloaked Lightless Blade Storm" -> 500;
			// 6000 and 18000 ticks print as "5:00" and "15:00" through format's minute branch.
			case "Dark Cloaked Dimension Slash" -> 6000;
			case "Dark Cloaked Dimension Slash: Equinox" -> 18000;
			case "Dark Cloaked Iai Slash" -> 900;
			case "Death Thrust" -> 1200;
			case "Dark Cloaked Deep Black Blade" -> 600;
			case "Black Hole" -> 400;
			case "Black Cocoon" -> 1800;
			case "Dark Binding" -> 400;
			case "Black Moon" -> 2400;
			default -> DEFAULT_SPELL_COOLDOWN_TICKS;
		} : DEFAULT_SPELL_COOLDOWN_TICKS;
	}

	/**
	 * Answers the three star indices 11 to 13 itself, giving 15 ticks for Multi-Star Shield and 5
	 * for the other two, then delegates with altUse false.
	 */
	public static int baseSpellCastTicks(int magicType, int spell) {
		if ("star".equals(magicId(magicType)) && spell >= 11 && spell <= 13) return spell == 12 ? 15 : 5;
		return baseSpellCastTicks(magicType, spell, false);
	}

	/**
	 * Wind-up ticks, chosen with the same first-match ordering. Twin-union types delegate to
	 * CloverTwinUnion.windup without a range check here. Sword gives 48 ticks for Conquering Eon
	 * and 8 for every other index. Several entries return 0, meaning no wind-up delay in ticks.
	 */
	public static int baseSpellCastTicks(int magicType, int spell, boolean altUse) {
		if (CloverTwinUnion.temporaryMagic(magicType)) return CloverTwinUnion.windup(spell);
		if ("fire_fana".equals(magicId(magicType)) && spell == 0) return 12; // Phoenix Wings.
		if ("fire_fana".equals(magicId(magicType)) && spell == 2) return 12; // Phoenix Feather Robe.
		if (CloverInverseRelease.matches(magicType, spell)) return 8;
		if (CloverEternalPrison.matches(magicType, spell)) return 12;
		if (CloverClosedSorrow.matches(magicType, spell)) return 14;
		if ("sword".equals(magicId(magicType))) return spell == 5 ? 48 : 8;
		if ("gel".equals(magicId(magicType)) && (spell == 0 || spell == 1)) return spell == 0 ? 12 : 26;
		if (CloverOrdinaryCorpses.matches(magicType, spell)) return 15;
		if (CloverJimmy.matches(magicType, spell)) return 18;
		if (CloverDavid.matches(magicType, spell)) return 20;
		if (CloverAlfred.matches(magicType, spell)) return 22;
		if (CloverCarl.matches(magicType, spell)) return 24;
		if (CloverMichaelCaesar.matches(magicType, spell)) return 28;
		if (CloverSoulAbductor.matches(magicType, spell)) return 0;
		if (CloverBlackout.matches(magicType, spell)) return altUse ? 0 : 10;
		if (CloverSpiralFlame.matches(magicType, spell)) return 8;
		if (CloverWildBurstingFlame.matches(magicType, spell)) return 14;
		if (CloverProfoundSpiralFlames.matches(magicType, spell)) return 20;
		if (CloverCrimsonEruption.matches(magicType, spell)) return 50;
		if (CloverLionsRay.matches(magicType, spell)) return 22;
		if (CloverSolLinea.matches(magicType, spell)) return 14;
		if (CloverLeoRugiens.matches(magicType, spell)) return 26;
		if (CloverIgnisColumna.matches(magicType, spell)) return 10;
		if (CloverHeavenlyWindArkServerHandler.matchesDuxLeo(magicType, spell)) return 14;
		if (CloverSmokeBinding.isLeoPalma(magicType, spell)) return 10;
		if (CloverMyriadBlack.matches(magicType, spell)) return 12;
		if (CloverFaintOmen.matches(magicType, spell)) return 18;
		if (CloverAviorGloria.matches(magicType, spell)) return 25;
		if (CloverLampOfAvior.matches(magicType, spell)) return 16;
		if (CloverLemielLightSword.matches(magicType, spell)) return altUse ? 12 : 16;
		if (CloverTravellingArrow.matches(magicType, spell)) return 20;
		if (CloverLightSwordBinding.matches(magicType, spell)) return 12;
		if (CloverGiantLightSword.matches(magicType, spell)) return 21;
		if (isMagicBullet(magicType, spell)) return altUse ? 10 : 6;
		if ("smoke".equals(magicId(magicType))) return switch(spell){case 0->10;case 3->8;case 4->18;default->12;};
		// Barrier covers all seven of its own spells here; its Magic Bullet at index 7 was caught
		// by the earlier test, so the 0 default only applies to indices outside the list.
		if ("barrier".equals(magicId(magicType))) return switch(spell){case 0->10;case 1->12;case 2,5->15;case 3->20;case 4->12;case 6->30;default->0;};
		if ("copy".equals(magicId(magicType)) && spell == 0) return 0;
		if (CloverRedThreadOfFate.matches(magicType, spell)) return altUse ? 0 : 16;
		if (CloverDancingDoll.matches(magicType, spell)) return 12;
		if (CloverArrestingDarkWeave.matches(magicType, spell)) return 12;
		if (CloverSalamanderClaw.matches(magicType, spell)) return 16;
		if (CloverSalamanderBreath.matches(magicType, spell)) return 24;
		if (CloverMirrorsShift.matches(magicType, spell)) return 6;
		if (CloverDoubleReflectRefrain.matches(magicType, spell)) return 30;
		if (CloverLargeReflectRefrain.matches(magicType, spell)) return 30;
		if (CloverReflectRefrain.matches(magicType, spell)) return 25;
		if (CloverMirrorsBrigade.matches(magicType, spell)) return 30;
		if (CloverFullReflection.matches(magicType, spell)) return 4;
		if (CloverRealDouble.matches(magicType, spell)) return 20;
		if (CloverLargeReflectRay.matches(magicType, spell)) return 20;
		if (CloverReflectRay.matches(magicType, spell)) return 10;
		if (CloverDemonPorcupinesStingers.matches(magicType, spell)) return 30;
		if (CloverHydrasRegrowth.matches(magicType, spell)) return 30;
		if (CloverChimerasRoar.matches(magicType, spell)) return 30;
		// Matched by name, so the 28-tick wind-up applies to Evil Eye in copy, fire_fana and beast
		// alike.
		if ("Evil Eye".equals(spellName(magicType, spell))) return 28;
		if ("beast".equals(magicId(magicType)) && spell == 0) return 16; // Bear Claw.
		if ("beast".equals(magicId(magicType)) && spell == 1) return 20; // Rhinoceros Armor.
		if ("beast".equals(magicId(magicType)) && spell == 2) return 10; // Cheetah Charge.
		if (CloverWhalePassage.matches(magicType, spell)) return 20;
		if (isSpiritOfBoreas(magicType, spell)) return 10;
		if (CloverDragonTailHandler.matches(magicType, spell)) return 14;
		if (CloverDragonVortexHandler.matches(magicType, spell)) return 20;
		if (CloverLifebloodScythe.matches(magicType, spell)) return 16;
		// Only Crystal March gets its own mineral wind-up. The other mineral spells fall through
		// to the 20-tick default unless a later matcher claims them.
		if ("mineral".equals(magicId(magicType)) && spell == 7) return 16; // Crystal March.
		if (isSeveringBlades(magicType, spell)) return 10;
		if (isSeveringRush(magicType, spell)) return 10;
		if (isSpinningSlash(magicType, spell)) return 10;
		if (isFinalSlash(magicType, spell)) return 0;
		if (isLunaticSlash(magicType, spell)) return 10;
		if (isDeathScythe(magicType, spell)) return 10;
		if (isYunoMeteorite(magicType, spell)) return 10;
		if (isValkyrieSpear(magicType, spell)) return 10;
		// Gravity and bone wind-ups come per index from their data classes, in the same way as
		// their cooldowns.
		if (CloverGravityData.matches(magicType, spell)) return CloverGravityData.cast(spell);
		if (CloverCounterTrapHandler.matches(magicType, spell)) return 30;
		if (CloverBodyCounterHandler.matches(magicType, spell)) return 40;
		if (CloverParalysisTrapHandler.matches(magicType, spell)) return 20;
		if (CloverPitfallTrapHandler.matches(magicType, spell)) return 30;
		if (CloverTrapRevealHandler.matches(magicType, spell)) return 10;
		if (CloverSecretCounterHandler.matches(magicType, spell)) return 30;
		if (CloverFinralGateHandler.matches(magicType, spell)) return 20;
		if (CloverFinralFlappingHandler.matches(magicType, spell) || CloverSpatialErasure.barrage(magicType, spell)) return 10;
		if (CloverFinralTeleportHandler.matches(magicType, spell)) return 5;
		if (CloverBoneData.matches(magicType, spell)) return CloverBoneData.cast(spell);
		if (CloverSeaDragonHandler.isPointBlank(magicType, spell)) return 6;
		// Repeats the star 11 to 13 rule for callers that use this three-argument form directly.
		if ("star".equals(magicId(magicType)) && spell >= 11 && spell <= 13) return spell == 12 ? 15 : 5;
		if ("star".equals(magicId(magicType)) && spell == 4) return 0;
		if ("star".equals(magicId(magicType)) && spell == 3) return 8;
		if ("star".equals(magicId(magicType)) && spell == 2) return 12;
		// Conjunction (0), Quartile Scutum (1) and Never-Never Land (4) have no wind-up.
		if ("star".equals(magicId(magicType)) && spell >= 0 && spell <= 1) return 0;
		if ("shadow".equals(magicId(magicType)) && spell == 6) return 0;
		if ("shadow".equals(magicId(magicType)) && spell == 7) return 100;
		if ("shadow".equals(magicId(magicType)) && spell == 4) return 20;
		if ("shadow".equals(magicId(magicType)) && spell == 3) return 20;
		if ("shadow".equals(magicId(magicType)) && spell == 5) return 80;
		if ("shadow".equals(magicId(magicType)) && spell >= 0 && spell < 3) return 0;
		if ("fire_mereoleona".equals(magicId(magicType))) return switch (spellName(magicType, spell)) { case "Calidus Brachium" -> 8; case "Calidus Brachium Barrage" -> 12; case "Calidus Brachium Purgatory", "Exercitus Leonum" -> 30; case "Calidus Brachium Purgatory: Abyss" -> 18; case "Calidus Brachium Purgatory: Flame Burial" -> 24; default -> 20; };
		if ("anti_magic".equals(magicId(magicType))) return switch (spellName(magicType, spell)) {
			case "Demon-Slayer Sword", "Demon Dweller", "Demon Slasher Katana", "Black Slash" -> 5;
			case "Demon-Destroyer Sword", "Bull Thrust", "Black Meteorite" -> 10;
			case "Black Hurricane", "Black Divider" -> 20;
			case "Infinite Slash" -> 30;
			case "Infinite Slash Equinox" -> 100;
			default -> DEFAULT_SPELL_CAST_TICKS;
		};
		if ("wind_yuno".equals(magicId(magicType))) return switch (spellName(magicType, spell)) {
			case "Towering Tornado" -> 20;
			case "Swift White Hawk" -> 5;
			case "Wind Blades Shower" -> 20;
			case "Black Wind Blade Shower" -> 16;
			case "Black Crescent Kamaitachi" -> 10;
			case "Crescent Kamaitachi" -> 5;
			case "Tornado Fang" -> 20;
			case "Black Tornado Fang" -> 16;
			case "Gale White Bow" -> 20;
			case "Wind Trident" -> 30;
			case "Heavenly Wind Ark" -> 20;
			default -> DEFAULT_SPELL_CAST_TICKS;
		};
		if ("light".equals(magicId(magicType))) return switch (spellName(magicType, spell)) {
			case "Light Swords of Judgement", "Heaven-Splitting Flash", "Healing Ray of Light" -> 20;
			case "Light Shaft of Divine Punishment" -> 50;
			case "Arrows of Judgment" -> 60;
			case "Bright Judgment Whip" -> 18;
			case "Judgment Blade" -> 12;
			case "Flash of Light" -> 8;
			default -> DEFAULT_SPELL_CAST_TICKS;
		};
		if ("lightning".equals(magicId(magicType))) return switch (spellName(magicType, spell)) {
			case "Thunder Arrow" -> 5;
			case "Thunderclap Crumbling Orb", "Thunder Fiend", "Thunder God's Boots", "Thunder God's Gloves" -> 10;
			case "Keraunos" -> 100;
			default -> DEFAULT_SPELL_CAST_TICKS;
		};
		if ("time_julius".equals(magicId(magicType))) return switch (spellName(magicType, spell)) {
			case "Time Acceleration", "Future Sight" -> 10;
			case "Chrono Stasis: Throw" -> 15;
			case "Time Binding: Chrono Lock" -> 15;
			case "Chrono Stasis" -> 20;
			case "Chrono Stasis Grigora" -> 10;
			case "Chrono Anastasis" -> 20;
			// Chrono Projectile and Time Reversal are the only time spells whose wind-up depends
			// on altUse.
			case "Chrono Projectile", "Time Reversal" -> altUse ? 15 : 10;
			default -> DEFAULT_SPELL_CAST_TICKS;
		};
		// Every remaining type except dark ends at the 20-tick default. Dark spells then get
		// name-specific wind-ups, from 5 ticks for Black Blade, Lightless Slash and Black Hole up
		// to 100 for Dimension Slash: Equinox.
		if (!"dark".equals(magicId(magicType))) return DEFAULT_SPELL_CAST_TICKS;
		return switch (spellName(magicType, spell)) {
			case "Dark Cloaked Black Blade", "Dark Cloaked Lightless Slash", "Black Hole" -> 5;
			case "Dark Cloaked Lightless Blunt Strike", "Dark Cloaked Black Blade Blunt Slash", "Dark Cloaked Iai Slash", "Dark Binding" -> 10;
			case "Death Thrust" -> 20;
			case "Dark Cloaked Lightless Blade Storm", "Dark Cloaked Deep Black Blade", "Black Cocoon" -> 30;
			case "Dark Cloaked Dimension Slash", "Black Moon" -> 50;
			case "Dark Cloaked Dimension Slash: Equinox" -> 100;
			default -> DEFAULT_SPELL_CAST_TICKS;
		};
	}

	/**
	 * These predicates match the spirit_wind spell by name on the grown list, so they keep working
	 * wherever the spell sits.
	 */
	public static boolean isSylphBreath(int magicType, int spell) { return "spirit_wind".equals(magicId(magicType)) && "Sylph's Breath".equals(spellName(magicType, spell)); }
	public static boolean isHushedDance(int magicType, int spell) { return "spirit_wind".equals(magicId(magicType)) && "Spirit's Hushed Dance".equals(spellName(magicType, spell)); }
	public static boolean isLiableTempest(int magicType, int spell) { return "spirit_wind".equals(magicId(magicType)) && "Liable Tempest".equals(spellName(magicType, spell)); }
	public static boolean isSpiritStorm(int magicType, int spell) { return "spirit_wind".equals(magicId(magicType)) && "Spirit Storm".equals(spellName(magicType, spell)); }
	/**
	 * Index-based predicates. water_noelle index 6 is Valkyrie Spear, and the slash indices follow
	 * the grown list, where Severing Rush at 6 exists only because the constructor appends it.
	 */
	public static boolean isValkyrieSpear(int magicType, int spell) { return "water_noelle".equals(magicId(magicType)) && spell == 6; }
	public static boolean isSeveringBlades(int magic, int spell) { return "slash".equals(magicId(magic)) && spell == 2; }
	public static boolean isSeveringRush(int magic, int spell) { return "slash".equals(magicId(magic)) && spell == 6; }
	public static boolean isSpinningSlash(int magic, int spell) { return "slash".equals(magicId(magic)) && spell == 3; }
	public static boolean isFinalSlash(int magic, int spell) { return "slash".equals(magicId(magic)) && spell == 4; }
	public static boolean isLunaticSlash(int magic, int spell) { return "slash".equals(magicId(magic)) && spell == 1; }
	public static boolean isDeathScythe(int magic, int spell) { return "slash".equals(magicId(magic)) && spell == 0; }
	/**
	 * Limited to wind_yuno, spirit_wind and star. anti_magic's own Black Meteorite is not matched,
	 * so it keeps its anti_magic switch values and is not gated by requiresAntiMagicOwnership.
	 */
	public static boolean isYunoMeteorite(int magic, int spell) { return Set.of("wind_yuno", "spirit_wind", "star").contains(magicId(magic)) && "Black Meteorite".equals(spellName(magic, spell)); }
	public static boolean isSaintSpiritOfZephyr(int magicType, int spell) { return "spirit_wind".equals(magicId(magicType)) && "Saint Spirit of Zephyr".equals(spellName(magicType, spell)); }
	public static boolean isSpiritOfBoreas(int magic, int spell) { return "spirit_wind".equals(magicId(magic)) && "Spirit of Boreas".equals(spellName(magic, spell)); }
	/**
	 * True for both Spirit of Zephyr and Saint Spirit of Zephyr; the second name is matched
	 * through isSaintSpiritOfZephyr.
	 */
	public static boolean isSpiritOfZephyr(int magicType, int spell) { String magic = magicId(magicType); return "spirit_wind".equals(magic) && ("Spirit of Zephyr".equals(spellName(magicType, spell)) || isSaintSpiritOfZephyr(magicType, spell)); }
	/**
	 * Reports whether a spell has explicit handling, by testing matchers and predicates in its own
	 * order; it does not call CloverMagicBalance. dark, anti_magic and wind_yuno count for every
	 * in-range index. light, time_julius, fire_mereoleona and lightning count only for the names
	 * in their switches, and the matcher tests cover the rest.
	 */
	public static boolean hasCustomSpellBalance(int magicType, int spell) {
		if (CloverAviorGloria.matches(magicType, spell)) return true;
		if (CloverSpiralFlame.matches(magicType, spell)) return true;
		if (CloverWildBurstingFlame.matches(magicType, spell)) return true;
		if (CloverProfoundSpiralFlames.matches(magicType, spell)) return true;
		if (CloverCrimsonEruption.matches(magicType, spell)) return true;
		if (CloverLionsRay.matches(magicType, spell)) return true;
		if (CloverSolLinea.matches(magicType, spell)) return true;
		if (CloverLeoRugiens.matches(magicType, spell)) return true;
		if (CloverIgnisColumna.matches(magicType, spell)) return true;
		if (CloverHeavenlyWindArkServerHandler.matchesDuxLeo(magicType, spell)) return true;
		if (CloverSmokeBinding.isLeoPalma(magicType, spell)) return true;
		if (CloverLampOfAvior.matches(magicType, spell)) return true;
		if (CloverLemielLightSword.matches(magicType, spell)) return true;
		if (CloverTravellingArrow.matches(magicType, spell)) return true;
		if (CloverLightSwordBinding.matches(magicType, spell)) return true;
		if (CloverGiantLightSword.matches(magicType, spell)) return true;
		if (CloverRedThreadOfFate.matches(magicType, spell) || CloverDancingDoll.matches(magicType, spell) || CloverArrestingDarkWeave.matches(magicType, spell) || CloverSalamanderClaw.matches(magicType, spell) || CloverSalamanderBreath.matches(magicType, spell)) return true;

		if (CloverMineralSpells.matches(magicType, spell)) return true;
		if (isSeveringRush(magicType, spell) || isSeveringBlades(magicType, spell) || isSpinningSlash(magicType, spell) || isFinalSlash(magicType, spell) || isDeathScythe(magicType, spell) || isLunaticSlash(magicType, spell)) return true;
		if (isYunoMeteorite(magicType, spell)) return true;
		if (isMagicBullet(magicType, spell)) return true;
		if (CloverGravityData.matches(magicType, spell)) return true;
		if (CloverCounterTrapHandler.matches(magicType, spell)) return true;
		if (CloverBodyCounterHandler.matches(magicType, spell)) return true;
		if (CloverParalysisTrapHandler.matches(magicType, spell)) return true;
		if (CloverPitfallTrapHandler.matches(magicType, spell)) return true;
		if (CloverTrapRevealHandler.matches(magicType, spell)) return true;
		if (CloverSecretCounterHandler.matches(magicType, spell)) return true;
		if (CloverFinralGateHandler.matches(magicType, spell)) return true;
		if (CloverFinralFlappingHandler.matches(magicType, spell) || CloverSpatialErasure.barrage(magicType, spell) || CloverSpatialErasure.destruction(magicType, spell)) return true;
		if (CloverFinralTeleportHandler.matches(magicType, spell)) return true;
		if (CloverBoneData.matches(magicType, spell)) return true;
		if (CloverExplodingFireballHandler.matches(magicType, spell) || CloverExplodingFireballHandler.isBuckshot(magicType, spell) || CloverExplodingFireballHandler.isPrison(magicType, spell) || CloverExplosiveReheatingHandler.matches(magicType, spell) || CloverExplodingFireballHandler.isVanishing(magicType, spell) || CloverExplodingFireballHandler.isVanishingScattershot(magicType, spell) || CloverExplodingFireballHandler.isTimed(magicType, spell) || CloverExplodingFireballHandler.isMaximum(magicType, spell) || CloverSoulChainHandler.matches(magicType, spell) || CloverFlameRopeHandler.matches(magicType, spell) || CloverGrandSlamHandler.matches(magicType, spell) || CloverBaseRunHandler.matches(magicType, spell)) return true;
		if (CloverSeaDragonHandler.isWaterball(magicType, spell)) return true;
		if (CloverValkyrieHandler.matches(magicType, spell)) return true;
		if (CloverSeaCradleHandler.matches(magicType, spell) || CloverSeaNestHandler.matches(magicType, spell) || CloverSeaDragonHandler.matches(magicType, spell) || CloverSeaDragonHandler.isPointBlank(magicType, spell)) return true;
		if (isSpiritOfBoreas(magicType, spell) || CloverWhalePassage.matches(magicType, spell) || isValkyrieSpear(magicType, spell) || isSpiritOfZephyr(magicType, spell) || isLiableTempest(magicType, spell)
				|| isHushedDance(magicType, spell) || isSylphBreath(magicType, spell)) return true;
		String magicId = magicId(magicType);
		// Whole-type acceptance, limited to in-range indices so "None" and out-of-range input fall
		// through to false.
		if (("dark".equals(magicId) || "anti_magic".equals(magicId) || "wind_yuno".equals(magicId)) && spell >= 0 && spell < spellCount(magicType)) return true;
		// Each flag tests the type id first; because && short-circuits, its name switch only runs
		// when the id matches.
		boolean commandPort = "light".equals(magicId) && switch (spellName(magicType, spell)) { case "Light Swords of Judgement","Heaven-Splitting Flash","Light Shaft of Divine Punishment","Arrows of Judgment","Healing Ray of Light","Bright Judgment Whip","Flash of Light","Judgment Blade" -> true; default -> false; };
		boolean timePort = "time_julius".equals(magicId) && switch (spellName(magicType, spell)) { case "Chrono Stasis","Chrono Stasis Grigora","Chrono Anastasis","Chrono Projectile","Time Reversal","Chrono Stasis: Throw","Time Binding: Chrono Lock","Time Acceleration","Future Sight" -> true; default -> false; };
		boolean eruptionPort = "fire_mereoleona".equals(magicId) && switch (spellName(magicType, spell)) { case "Calidus Brachium","Calidus Brachium Barrage","Calidus Brachium Purgatory","Calidus Brachium Purgatory: Abyss","Calidus Brachium Purgatory: Flame Burial","Exercitus Leonum" -> true; default -> false; };
		if (commandPort || timePort || eruptionPort) return true;
		return "lightning".equals(magicId) && switch (spellName(magicType, spell)) { case "Thunder Arrow","Thunderclap Crumbling Orb","Thunder Fiend","Keraunos","Thunder God's Boots","Thunder God's Gloves" -> true; default -> false; };
	}
	/**
	 * fire_mereoleona indices: 3 Hellfire Incarnate is its transformation slot, 4 and 5
	 * (Purgatory: Abyss and Purgatory: Flame Burial) need Hellfire, and 6 is Exercitus Leonum.
	 */
	public static boolean isExercitus(int magicType, int spell) { return "fire_mereoleona".equals(magicId(magicType)) && spell == 6; }
	public static boolean requiresHellfire(int magicType, int spell) { return "fire_mereoleona".equals(magicId(magicType)) && (spell == 4 || spell == 5); }
	/**
	 * Exactly one transformation slot per listed type: mercury 5 Silver Guardian, water_noelle 4
	 * Valkyrie Dress, spirit_wind 0 Spirit Dive and fire_mereoleona 3 Hellfire Incarnate.
	 */
	public static boolean isTransformationSpellSlot(int magicType, int spell) { return ("mercury".equals(magicId(magicType)) && spell == 5) || ("water_noelle".equals(magicId(magicType)) && spell == 4) || ("spirit_wind".equals(magicId(magicType)) && spell == 0) || ("fire_mereoleona".equals(magicId(magicType)) && spell == 3); }
	public static boolean requiresAntiMagicOwnership(int magicType, int spell) { return isYunoMeteorite(magicType, spell); }
	/**
	 * A spell is visible unless it needs anti_magic ownership and the mask lacks the anti_magic
	 * bit. For example, wind_yuno's Black Meteorite is hidden for a mask that has only the
	 * wind_yuno bit set.
	 */
	public static boolean canSeeSpell(int magicType, int spell, long unlocked) { return !requiresAntiMagicOwnership(magicType, spell) || isUnlocked(unlocked, findMagicType("anti_magic")); }
	/**
	 * Subtracts one for exactly the four types that have a slot in isTransformationSpellSlot, so
	 * mercury lists 9 of its 10 spells.
	 */
	public static int listedSpellCount(int magicType) { return spellCount(magicType) - (("water_noelle".equals(magicId(magicType)) || "fire_mereoleona".equals(magicId(magicType)) || "spirit_wind".equals(magicId(magicType)) || "mercury".equals(magicId(magicType))) ? 1 : 0); }
	/**
	 * Rules are checked in order. sword, gel, barrier, wraith and thread list every in-range
	 * index, and spirit_fire lists 0 and 1. Other types list a spell when
	 * isCurrentlyImplementedSpell says so, and spatial_langris, blood_witch_queen, light_lemiel
	 * and spatial_valtos also list every in-range index.
	 */
	public static boolean isListedSpell(int magicType, int spell) { if ("sword".equals(magicId(magicType))) return spell >= 0 && spell < spellCount(magicType); if ("gel".equals(magicId(magicType))) return spell >= 0 && spell < spellCount(magicType); if ("barrier".equals(magicId(magicType)) || "wraith".equals(magicId(magicType))) return spell >= 0 && spell < spellCount(magicType); if ("thread".equals(magicId(magicType))) return spell >= 0 && spell < spellCount(magicType); return "spirit_fire".equals(magicId(magicType)) ? spell >= 0 && spell < 2 : isCurrentlyImplementedSpell(magicType, spell) || (("spatial_langris".equals(magicId(magicType)) || "blood_witch_queen".equals(magicId(magicType)) || "light_lemiel".equals(magicId(magicType)) || "spatial_valtos".equals(magicId(magicType))) && spell >= 0 && spell < spellCount(magicType)); }
	/**
	 * A long first-match chain. Twin-union types take any in-range index, and sword takes 0 to 5,
	 * both before the release check; after it, any type isReleaseEnabled rejects is unimplemented.
	 * Black Meteorite and Magic Bullet are accepted ahead of the per-type ranges, so
	 * spatial_langris index 0 passes although its range is 1 to 5. For spirit_wind, indices 1 to
	 * 6, 8, 11 and 12 pass but 0, 7, 9 and 10 do not. Any enabled type not named falls through to
	 * true.
	 */
	public static boolean isCurrentlyImplementedSpell(int magicType, int spell) { if (CloverTwinUnion.temporaryMagic(magicType)) return spell >= 0 && spell < spellCount(magicType); if ("sword".equals(magicId(magicType))) return spell >= 0 && spell < 6; if (!isReleaseEnabled(magicType)) return false; if (CloverSpiralFlame.matches(magicType, spell)) return true; if (CloverWildBurstingFlame.matches(magicType, spell)) return true; if (CloverProfoundSpiralFlames.matches(magicType, spell)) return true; if (CloverCrimsonEruption.matches(magicType, spell)) return true; if (CloverLionsRay.matches(magicType, spell)) return true; if (CloverSolLinea.matches(magicType, spell)) return true; if (CloverLeoRugiens.matches(magicType, spell)) return true; if (CloverIgnisColumna.matches(magicType, spell)) return true; if (CloverHeavenlyWindArkServerHandler.matchesDuxLeo(magicType, spell)) return true; if (CloverSmokeBinding.isLeoPalma(magicType, spell)) return true; if ("gel".equals(magicId(magicType))) return spell == 0 || spell == 1; if ("wraith".equals(magicId(magicType))) return spell >= 0 && spell < spellCount(magicType); if ("spatial_valtos".equals(magicId(magicType))) return spell == 0 || spell == 1; if ("sealing".equals(magicId(magicType))) return CloverInverseRelease.matches(magicType, spell) || CloverEternalPrison.matches(magicType, spell) || CloverClosedSorrow.matches(magicType, spell) || CloverFaintOmen.matches(magicType, spell); if ("light_lemiel".equals(magicId(magicType))) return CloverLampOfAvior.matches(magicType, spell) || CloverAviorGloria.matches(magicType, spell) || CloverLemielLightSword.matches(magicType, spell) || CloverTravellingArrow.matches(magicType, spell) || CloverLightSwordBinding.matches(magicType, spell) || CloverGiantLightSword.matches(magicType, spell) || isMagicBullet(magicType, spell); if ("barrier".equals(magicId(magicType))) return spell >= 0 && spell < spellCount(magicType); if ("thread".equals(magicId(magicType))) return spell == 0 || spell == 1 || spell == 2 || isMagicBullet(magicType, spell); if ("spirit_fire".equals(magicId(magicType))) return spell >= 0 && spell < 2; if ("slash".equals(magicId(magicType))) return spell == 0 || spell == 1 || spell == 2 || spell == 3 || spell == 4 || spell == 6 || isMagicBullet(magicType, spell); if (isYunoMeteorite(magicType, spell)) return true; if ("mercury".equals(magicId(magicType))) return spell >= 0 && spell <= 9 && spell != 5; if (isMagicBullet(magicType, spell)) return true; if ("spatial_langris".equals(magicId(magicType))) return spell >= 1 && spell <= 5; if ("blood_witch_queen".equals(magicId(magicType))) return spell >= 1 && spell <= 4; if ("ash".equals(magicId(magicType))) return spell >= 0 && spell <= 5; if ("fire_magna".equals(magicId(magicType))) return spell >= 0 && spell <= 11; if ("water_noelle".equals(magicId(magicType))) return spell >= 0 && spell <= 7 && spell != 4; if ("spirit_wind".equals(magicId(magicType))) return spell >= 1 && spell <= 5 || isSpiritOfBoreas(magicType, spell) || isSaintSpiritOfZephyr(magicType, spell); if ("star".equals(magicId(magicType))) return spell >= 0 && spell <= 8 || spell >= 11 && spell <= 13; if ("shadow".equals(magicId(magicType))) return spell >= 0 && spell <= 7; if (!"fire_mereoleona".equals(magicId(magicType))) return true; return switch (spellName(magicType, spell)) { case "Calidus Brachium", "Calidus Brachium Barrage", "Calidus Brachium Purgatory", "Calidus Brachium Purgatory: Abyss", "Calidus Brachium Purgatory: Flame Burial", "Exercitus Leonum" -> true; default -> false; }; }
	/**
	 * Shortens two names shared by anti_magic and sword; every other name, including "None",
	 * passes through unchanged.
	 */
	public static String spellVariableName(int magicType, int spell) { String name = spellName(magicType, spell); if ("Demon-Slayer Sword".equals(name))return "Demon Slayer"; return "Demon-Destroyer Sword".equals(name)?"Demon Destroyer":name; }
	/**
	 * Abbreviates the spell name, for example "Sea Dragon's Roar" becomes "SDR"; an invalid type
	 * or index gives "?".
	 */
	public static String spellShortName(int magicType, int spell){String spellName=spellName(magicType,spell); return"None".equals(spellName)?"?":abbreviate(spellName);}
	/**
	 * Builds a key from the type id and the sanitized name, for example mercury index 0 gives
	 * "mercury_silver_rain"; invalid input gives "unknown". Because the key depends on the name,
	 * renaming a spell changes its key while moving it does not.
	 */
	public static String spellKey(int magicType,int spell){MagicType type=magicType(magicType); return type==null||spell<0||spell>=type.spells.length?"unknown":type.id+"_"+sanitize(type.spells[spell]);}
	/**
	 * Covers every in-range slash spell except Severing Blades and Magic Bullet, so the appended
	 * Severing Rush at index 6 needs the scythe too.
	 */
	public static boolean requiresDeathScythe(int magicType,int spell){return "slash".equals(magicId(magicType))&&!isSeveringBlades(magicType,spell)&&!isMagicBullet(magicType,spell)&&spell>=0&&spell<spellCount(magicType);}
	/**
	 * Checks both hands for the Death Scythe item; a null player never qualifies.
	 */
	public static boolean holdsDeathScythe(Player player){return player!=null&&(player.getMainHandItem().is(IxnetixModItems.DEATH_SCYTHE.get())||player.getOffhandItem().is(IxnetixModItems.DEATH_SCYTHE.get()));}
	/**
	 * Conquering Eon and the scythe spells always need a weapon, and Magic Bullet never does.
	 * Among anti_magic spells only the six named ones need one. Among dark spells every spell
	 * except Black Hole, Black Moon, Black Cocoon and Dark Binding does. All other types return
	 * false.
	 */
	public static boolean requiresHeldWeapon(int magicType,int spell){if (CloverConqueringEon.matches(magicType,spell)||requiresDeathScythe(magicType,spell)) return true; if (isMagicBullet(magicType,spell)) return false; String spellName=spellName(magicType,spell); if ("anti_magic".equals(magicId(magicType))) return "Bull Thrust".equals(spellName)||"Black Meteorite".equals(spellName)||"Black Divider".equals(spellName)||"Black Slash".equals(spellName)||"Infinite Slash".equals(spellName)||"Infinite Slash Equinox".equals(spellName); if (!"dark".equals(magicId(magicType))) return false; return !"Black Hole".equals(spellName)&&!"Black Moon".equals(spellName)&&!"Black Cocoon".equals(spellName)&&!"Dark Binding".equals(spellName);}
	/**
	 * anti_magic is excluded explicitly; for every other type the name decides, so Magic Bullet's
	 * index differs by type.
	 */
	public static boolean isMagicBullet(int magicType,int spell){return !"anti_magic".equals(magicId(magicType))&&"Magic Bullet".equals(spellName(magicType,spell));}
	/**
	 * First index named Magic Bullet, or -1 for types without one such as sword, gel or
	 * anti_magic.
	 */
	public static int magicBulletIndex(int magicType){return findSpell(magicType,"Magic Bullet");}

	/**
	 * Resolves input against each entry's id, display name and aliases, in table order, and
	 * returns the first match after normalising. Aliases can overlap: "yuno" belongs to both
	 * spirit_wind and wind_yuno, and spirit_wind comes first in the table, so "yuno" resolves to
	 * spirit_wind. "Fire (Magna)" and "FIRE_MAGNA" both normalise to firemagna. unlock and lock
	 * leave a mask unchanged when given the -1 no-match result.
	 */
	public static int findMagicType(String input) {
		String query = normalize(input);
		for (int index = 0; index < MAGIC_TYPES.length; index++) {
			MagicType type = MAGIC_TYPES[index];
			if (normalize(type.id()).equals(query) || normalize(type.displayName()).equals(query))
				return index;
			for (String alias : type.aliases()) {
				if (normalize(alias).equals(query))
					return index;
			}
		}
		return -1;
	}

	/**
	 * Reads an unlock mask saved as either an int or a long. An int tag is widened without sign
	 * extension: an int with only bit 31 set becomes 2147483648L, unlocking type 31 alone, rather
	 * than a negative long that would also set bits 32 to 63.
	 */
	public static long readMagicMask(CompoundTag data, String key) {
		// Masks stored as an int tag are read as unsigned.
		if (data.contains(key, Tag.TAG_INT))
			return Integer.toUnsignedLong(data.getInt(key));
		return data.getLong(key);
	}

	/**
	 * Reads the mask stored under the fixed unlock key.
	 */
	public static long readMagicMask(CompoundTag data) {
		return readMagicMask(data, "ixnetix_unlocked_magic_mask");
	}

	/**
	 * The single release gate. Types disabled here stay in the table and keep their bit positions,
	 * but isUnlocked reports them locked and they are left out of the release mask, the command
	 * ids and the playable origin list. Out-of-range numbers are never enabled.
	 */
	public static boolean isReleaseEnabled(int magicType) {
		if (magicType < 0 || magicType >= MAGIC_TYPES.length)
			return false;

		return switch (magicId(magicType)) {
			case "bone" -> false;
			case "cotton", "dream", "paint", "poison", "transmutation", "world_tree" -> false;
			case "food" -> false;
			case "union_lilith", "union_naamah", "union_twins" -> false;
			default -> true;
		};
	}

	/**
	 * Needs both the stored bit and release status, so a leftover bit for a disabled type reads as
	 * locked. The release check also runs before the shift, so a negative number never reaches it;
	 * 1L << -1 would otherwise test bit 63.
	 */
	public static boolean isUnlocked(long unlockedMask, int magicType) {
		return isReleaseEnabled(magicType) && (unlockedMask & (1L << magicType)) != 0L;
	}

	/**
	 * Sets the type's bit, for example unlock(0L, 2) gives 4L for beast; out-of-range numbers
	 * leave the mask unchanged. Release status is not checked, so a disabled type's bit can be set
	 * while isUnlocked still reports it locked.
	 */
	public static long unlock(long unlockedMask, int magicType) {
		return magicType >= 0 && magicType < MAGIC_TYPES.length ? unlockedMask | (1L << magicType) : unlockedMask;
	}

	/**
	 * Clears the type's bit, for example lock(5L, 0) gives 4L; out-of-range numbers leave the mask
	 * unchanged.
	 */
	public static long lock(long unlockedMask, int magicType) {
		return magicType >= 0 && magicType < MAGIC_TYPES.length ? unlockedMask & ~(1L << magicType) : unlockedMask;
	}

	/**
	 * Recomputes the same value as RELEASE_MAGIC_MASK, one bit per release-enabled type.
	 */
	public static long allUnlockedMask() {
		long mask = 0L;
		for (int magicType = 0; magicType < MAGIC_TYPES.length; magicType++)
			if (isReleaseEnabled(magicType))
				mask = unlock(mask, magicType);
		return mask;
	}

	/**
	 * Returns the lowest-numbered unlocked type. A mask with no bits, or with only bits of
	 * disabled types, gives -1.
	 */
	public static int firstUnlocked(long unlockedMask) {
		for (int magicType = 0; magicType < MAGIC_TYPES.length; magicType++) {
			if (isUnlocked(unlockedMask, magicType))
				return magicType;
		}
		return -1;
	}

	/**
	 * Formats a tick count at 20 ticks per second, clamping negatives to zero. From one minute up
	 * it shows m:ss, rounding up to whole seconds. Between 9.95 seconds and a minute it shows
	 * whole seconds (200 ticks gives "10s"), and below that one decimal (30 ticks gives "1.5s").
	 * Locale.ROOT keeps the decimal separator a dot.
	 */
	public static String format(int ticks) {
		float seconds = Math.max(0, ticks) / 20.0F;
		if (seconds >= 60.0F) {
			// Adding 19 before integer division rounds up: 1230 ticks is 61.5 seconds, and (1230 +
			// 19) / 20 = 62 gives "1:02", while 1201 ticks gives "1:01" rather than "1:00".
			int rounded = Math.max(0, (ticks + 19) / 20);
			return String.format(Locale.ROOT, "%d:%02d", rounded / 60, rounded % 60);
		}
		if (seconds >= 9.95F)
			return String.format(Locale.ROOT, "%.0fs", seconds);
		return String.format(Locale.ROOT, "%.1fs", seconds);
	}

	/**
	 * Joins the release-enabled ids with ", " in the sorted order of COMMAND_IDS.
	 */
	public static String acceptedMagicTypes() {
		StringBuilder value = new StringBuilder();
		for (int index = 0; index < COMMAND_IDS.length; index++) {
			if (index > 0)
				value.append(", ");
			value.append(COMMAND_IDS[index]);
		}
		return value.toString();
	}

	/**
	 * Returns a copy, so callers cannot reorder or overwrite the shared COMMAND_IDS array.
	 */
	public static String[] commandIds() {
		return COMMAND_IDS.clone();
	}

	/**
	 * Lower-cases with Locale.ROOT, so the result does not depend on the default locale, for
	 * example the Turkish dotless i. It then drops every character outside a-z and 0-9, and null
	 * becomes the empty string.
	 */
	private static String normalize(String input) {
		return input == null ? "" : input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * Lower-cases the name, turns each run of other characters into one underscore and trims
	 * underscores from both ends. "Voodoo Regalia – Hammer" becomes "voodoo_regalia_hammer", and
	 * "Sea Dragon's Roar" becomes "sea_dragon_s_roar". A name with no letters or digits becomes
	 * "spell".
	 */
	private static String sanitize(String input) {
		String value = input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
		return value.isEmpty() ? "spell" : value;
	}

	/**
	 * Removes apostrophes, splits on runs of non-alphanumerics and collects up to four initials.
	 * Removing the apostrophe first makes "Sea Dragon's Roar" give "SDR" instead of "SDSR". "Dark
	 * Cloaked Lightless Blade Storm" stops at "DCLB", and digits count as word starts, so "No. 4 -
	 * Jimmy" gives "N4J".
	 */
	private static String abbreviate(String input) {
		String[] words = input.replace("'", "").split("[^A-Za-z0-9]+");
		StringBuilder value = new StringBuilder();
		for (String word : words) {
			if (!word.isEmpty()) {
				value.append(Character.toUpperCase(word.charAt(0)));
				if (value.length() >= 4)
					return value.toString();
			}
		}
		if (value.length() > 0)
			return value.toString();
		// Fallback when no word was found: the input upper-cased, cut to its first four characters
		// when longer.
		return input.length() <= 4 ? input.toUpperCase(Locale.ROOT) : input.substring(0, 4).toUpperCase(Locale.ROOT);
	}

	/**
	 * Sorts boxed indices by display name with case ignored, then unboxes them. Sorting an object
	 * array is stable, so equal names would keep their table order.
	 */
	private static int[] buildAlphabeticalMagicTypes() {
		Integer[] indexes = new Integer[MAGIC_TYPES.length];
		for (int index = 0; index < indexes.length; index++)
			indexes[index] = index;
		Arrays.sort(indexes, Comparator.comparing((Integer magicType) -> MAGIC_TYPES[magicType].displayName(), String.CASE_INSENSITIVE_ORDER));
		int[] sorted = new int[indexes.length];
		for (int index = 0; index < indexes.length; index++)
			sorted[index] = indexes[index];
		return sorted;
	}

	/**
	 * Delegates to the playable builder, producing a separate array with the same contents.
	 */
	private static int[] buildOriginRollMagicTypes() {
		return buildPlayableOriginMagicTypes();
	}

	/**
	 * Resolves each id with findMagicType and keeps only release-enabled results; an unresolved id
	 * gives -1, which isReleaseEnabled rejects. It then trims the buffer to the number kept, so
	 * order follows PLAYABLE_ORIGIN_MAGIC_IDS rather than the table.
	 */
	private static int[] buildPlayableOriginMagicTypes() {
		int[] indexes = new int[PLAYABLE_ORIGIN_MAGIC_IDS.length];
		int count = 0;
		for (String id : PLAYABLE_ORIGIN_MAGIC_IDS) {
			int magicType = findMagicType(id);
			if (isReleaseEnabled(magicType))
				indexes[count++] = magicType;
		}
		return Arrays.copyOf(indexes, count);
	}

	/**
	 * Streams the table indices, keeps the release-enabled ones, maps them to ids and sorts them
	 * with case ignored.
	 */
	private static String[] buildCommandIds() {
		return IntStream.range(0, MAGIC_TYPES.length)
				.filter(CloverMagicData::isReleaseEnabled)
				.mapToObj(CloverMagicData::magicId)
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.toArray(String[]::new);
	}

	/**
	 * One table row: the id matched by the switches, keys and commands, the display and short
	 * names, a texture name, model data, the spell list, and extra aliases that findMagicType
	 * accepts.
	 */
	public record MagicType(String id, String displayName, String shortName, String textureName, int modelData, String[] spells, String[] aliases) {
		/**
		 * Compact constructor that rewrites the spells component before it is stored. Every id
		 * outside the exclusion list gets Magic Bullet appended, and some ids then get further
		 * spells, so a type's final indices are its given list followed by these additions.
		 * Arrays.copyOf gives those types a new array, while excluded types keep the array passed
		 * in.
		 */
		public MagicType {
			// Excluded ids keep their lists as given: mineral, spatial_langris, blood_witch_queen
			// and fire_leopold already include Magic Bullet in their own lists, and the others,
			// such as sword, gel or the union types, have none.
			if (!id.startsWith("union_") && !"sword".equals(id) && !"fire_leopold".equals(id) && !"gel".equals(id) && !"wraith".equals(id) && !"spatial_valtos".equals(id) && !"fire_fana".equals(id) && !"copied_swords".equals(id) && !"copy".equals(id) && !"spirit_fire".equals(id) && !"demon_beast".equals(id) && !"anti_magic".equals(id) && !"mineral".equals(id) && !"spatial_langris".equals(id) && !"blood_witch_queen".equals(id) && !"sealing".equals(id)) {
				spells = Arrays.copyOf(spells, spells.length + 1);
				// The swap keeps Black Meteorite last. Star's ten given spells end with Magic
				// Bullet at 9 and Black Meteorite at 10, before the star additions at 11 to 13.
				if (Set.of("wind_yuno", "spirit_wind", "star").contains(id) && "Black Meteorite".equals(spells[spells.length - 2])) {
					spells[spells.length - 2] = "Magic Bullet";
					spells[spells.length - 1] = "Black Meteorite"; // Black Meteorite stays the last spell, after Magic Bullet.
				} else
					spells[spells.length - 1] = "Magic Bullet";
				// Additions land after Magic Bullet: light gains Judgment Blade at 8, time_julius
				// gains four spells at 6 to 9, fire_fuegoleon gains Dux Leo at 5, and mercury
				// gains Silver Eagle and Silver Shields at 8 and 9.
				if ("light".equals(id)) { spells = Arrays.copyOf(spells, spells.length + 1); spells[spells.length - 1] = "Judgment Blade"; }
				if ("time_julius".equals(id)) { spells = Arrays.copyOf(spells, spells.length + 4); spells[spells.length - 4] = "Chrono Stasis: Throw"; spells[spells.length - 3] = "Time Binding: Chrono Lock"; spells[spells.length - 2] = "Time Acceleration"; spells[spells.length - 1] = "Future Sight"; }
				if ("fire_fuegoleon".equals(id)) { spells = Arrays.copyOf(spells, spells.length + 1); spells[spells.length - 1] = "Dux Leo"; }
				if ("mercury".equals(id)) { spells = Arrays.copyOf(spells, spells.length + 2); spells[spells.length - 2] = "Silver Eagle"; spells[spells.length - 1] = "Silver Shields"; }
				// Star adds Single-Star Shield, Multi-Star Shield and Star Beams at 11 to 13;
				// beast adds Evil Eye at 5, slash adds Severing Rush at 6, and lightning adds
				// Thunder Arrow at 6.
				if ("star".equals(id)) { spells = Arrays.copyOf(spells, spells.length + 3); spells[spells.length - 3] = "Single-Star Shield"; spells[spells.length - 2] = "Multi-Star Shield"; spells[spells.length - 1] = "Star Beams"; }
				if ("beast".equals(id)) { spells = Arrays.copyOf(spells, spells.length + 1); spells[spells.length - 1] = "Evil Eye"; }
				if ("slash".equals(id)) { spells = Arrays.copyOf(spells, spells.length + 1); spells[spells.length - 1] = "Severing Rush"; }
				if ("lightning".equals(id)) { spells = Arrays.copyOf(spells, spells.length + 1); spells[spells.length - 1] = "Thunder Arrow"; }
			}
		}
	}
}
