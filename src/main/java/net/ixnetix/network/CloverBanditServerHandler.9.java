package net.ixnetix.network;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

/**
 * Lookup and roll helpers for bandit spellcasters. Every per-attribute switch keys on the id
 * strings in the three lists below, and any id not listed falls to that switch's default.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {
	public static final List<String> NORMAL_ATTRIBUTE_IDS = List.of("fire", "water", "wind", "earth", "ice", "lightning");
	public static final List<String> UNCOMMON_ATTRIBUTE_IDS = List.of("poison", "plant", "sand", "smoke", "steel");
	public static final List<String> RARE_ATTRIBUTE_IDS = List.of("light", "dark", "spatial", "blood");
	/**
	 * Weights must sum to 100 to match nextInt(100) in rollTier. They give tier 1 52%, tier 2 27%,
	 * tier 3 13%, tier 4 6% and tier 5 2%.
	 */
	private static final int[] TIER_WEIGHTS = {52, 27, 13, 6, 2};
	/**
	 * Indexed by tier - 1, so both chance arrays need exactly five entries, one per tier 1..5.
	 */
	private static final int[] UNCOMMON_ATTRIBUTE_CHANCE = {8, 13, 19, 27, 35};
	private static final int[] RARE_ATTRIBUTE_CHANCE = {1, 2, 4, 7, 10};

	private enum SpellKind {
		BOLT("bolt"),
		VOLLEY("volley"),
		BURST("burst"),
		CONTROL("control"),
		ULTIMATE("ultimate");

		private final String id;

		SpellKind(String id) {
			this.id = id;
		}

		/**
		 * An unknown or null id yields BOLT rather than null.
		 */
		private static SpellKind byId(String id) {
			for (SpellKind kind : values()) {
				if (kind.id.equals(id)) {
					return kind;
				}
			}
			return BOLT;
		}
	}

	private static ParticleOptions attributeParticle(String attribute) {
		return switch (attribute) {
			case "fire" -> ParticleTypes.FLAME;
			case "water" -> ParticleTypes.SPLASH;
			case "wind" -> ParticleTypes.GUST;
			case "earth" -> ParticleTypes.DUST_PLUME;
			case "ice" -> ParticleTypes.SNOWFLAKE;
			case "lightning" -> ParticleTypes.ELECTRIC_SPARK;
			case "poison" -> ParticleTypes.WITCH;
			case "plant" -> ParticleTypes.ENCHANT;
			case "sand" -> ParticleTypes.DUST_PLUME;
			case "smoke" -> ParticleTypes.LARGE_SMOKE;
			case "steel" -> ParticleTypes.CRIT;
			case "light" -> ParticleTypes.END_ROD;
			case "dark" -> ParticleTypes.SQUID_INK;
			case "spatial" -> ParticleTypes.PORTAL;
			case "blood" -> ParticleTypes.DAMAGE_INDICATOR;
			default -> ParticleTypes.ENCHANT;
		};
	}

	/**
	 * Unpacks 0xRRGGBB into 0..1 channels. 0xFF3A12 becomes 1.0, 58/255 ≈ 0.227 and 18/255 ≈
	 * 0.071.
	 */
	private static DustParticleOptions attributeDust(String attribute, float size) {
		int color = attributeRgb(attribute);
		return new DustParticleOptions(new Vector3f(((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F), size);
	}

	private static int attributeRgb(String attribute) {
		return switch (attribute) {
			case "fire" -> 0xFF3A12;
			case "water" -> 0x28AFFF;
			case "wind" -> 0xBFFFE5;
			case "earth" -> 0xA56B35;
			case "ice" -> 0xB7F2FF;
			case "lightning" -> 0xFFF13B;
			case "poison" -> 0x7ED321;
			case "plant" -> 0x2DBE52;
			case "sand" -> 0xD9B45B;
			case "smoke" -> 0x555761;
			case "steel" -> 0xAEB8C4;
			case "light" -> 0xFFF7B0;
			case "dark" -> 0x351052;
			case "spatial" -> 0xC05CFF;
			case "blood" -> 0x9E0926;
			default -> 0xD8B7FF;
		};
	}

	private static ChatFormatting attributeColor(String attribute) {
		return switch (attribute) {
			case "fire" -> ChatFormatting.RED;
			case "water" -> ChatFormatting.AQUA;
			case "wind" -> ChatFormatting.WHITE;
			case "earth" -> ChatFormatting.GOLD;
			case "ice" -> ChatFormatting.BLUE;
			case "lightning" -> ChatFormatting.YELLOW;
			case "poison" -> ChatFormatting.DARK_GREEN;
			case "plant" -> ChatFormatting.GREEN;
			case "sand" -> ChatFormatting.YELLOW;
			case "smoke" -> ChatFormatting.DARK_GRAY;
			case "steel" -> ChatFormatting.GRAY;
			case "light" -> ChatFormatting.WHITE;
			case "dark" -> ChatFormatting.DARK_PURPLE;
			case "spatial" -> ChatFormatting.LIGHT_PURPLE;
			case "blood" -> ChatFormatting.DARK_RED;
			default -> ChatFormatting.LIGHT_PURPLE;
		};
	}

	/**
	 * Tiers outside 1..5 show as white.
	 */
	private static ChatFormatting tierColor(int tier) {
		return switch (tier) {
			case 1 -> ChatFormatting.GRAY;
			case 2 -> ChatFormatting.GREEN;
			case 3 -> ChatFormatting.AQUA;
			case 4 -> ChatFormatting.LIGHT_PURPLE;
			case 5 -> ChatFormatting.RED;
			default -> ChatFormatting.WHITE;
		};
	}

	private static SoundEvent castSound(String attribute) {
		return switch (attribute) {
			case "fire" -> SoundEvents.BLAZE_SHOOT;
			case "water" -> SoundEvents.PLAYER_SPLASH;
			case "wind" -> SoundEvents.BREEZE_SHOOT;
			case "earth" -> SoundEvents.IRON_GOLEM_ATTACK;
			case "ice" -> SoundEvents.GLASS_BREAK;
			case "lightning" -> SoundEvents.LIGHTNING_BOLT_IMPACT;
			case "poison" -> SoundEvents.WITCH_THROW;
			case "plant" -> SoundEvents.AZALEA_LEAVES_BREAK;
			case "sand" -> SoundEvents.SAND_BREAK;
			case "smoke" -> SoundEvents.FIRE_EXTINGUISH;
			case "steel" -> SoundEvents.ANVIL_LAND;
			case "light" -> SoundEvents.BEACON_POWER_SELECT;
			case "dark" -> SoundEvents.WARDEN_SONIC_BOOM;
			case "spatial" -> SoundEvents.ENDERMAN_TELEPORT;
			case "blood" -> SoundEvents.GENERIC_DRINK;
			default -> SoundEvents.EVOKER_CAST_SPELL;
		};
	}

	/**
	 * A null player argument means no listener is excluded, so every nearby player hears the
	 * impact. Unknown attributes reuse the explosion sound.
	 */
	private static void playImpactSound(ServerLevel level, Vec3 position, String attribute, float volume, float pitch) {
		switch (attribute) {
			case "fire" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, volume, pitch);
			case "water" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, volume, pitch);
			case "wind" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.WIND_CHARGE_BURST, SoundSource.HOSTILE, volume, pitch);
			case "earth" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.HOSTILE, volume, pitch);
			case "ice" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, volume, pitch);
			case "lightning" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, volume, pitch);
			case "poison" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.WITCH_THROW, SoundSource.HOSTILE, volume, pitch);
			case "plant" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, volume, pitch);
			case "sand" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.SAND_BREAK, SoundSource.HOSTILE, volume, pitch);
			case "smoke" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, volume, pitch);
			case "steel" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, volume, pitch);
			case "light" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, volume, pitch);
			case "dark" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, volume, pitch);
			case "spatial" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, volume, pitch);
			case "blood" -> level.playSound(null, position.x, position.y, position.z, SoundEvents.GENERIC_DRINK, SoundSource.HOSTILE, volume, pitch);
			default -> level.playSound(null, position.x, position.y, position.z, SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, volume, pitch);
		}
	}

	/**
	 * The inner switch expressions cover every SpellKind without a default. Adding a constant
	 * therefore fails to compile here, and in the cost, time and cooldown switches, until it is
	 * handled.
	 */
	private static String spellName(String attribute, SpellKind kind) {
		return switch (attribute) {
			case "fire" -> switch (kind) {
				case BOLT -> "Flame Bullet";
				case VOLLEY -> "Blazing Volley";
				case BURST -> "Fireburst";
				case CONTROL -> "Searing Pursuit";
				case ULTIMATE -> "Crimson Meteor";
			};
			case "water" -> switch (kind) {
				case BOLT -> "Water Shot";
				case VOLLEY -> "Raging Current";
				case BURST -> "Tidal Burst";
				case CONTROL -> "Water Prison";
				case ULTIMATE -> "Sea Dragon's Descent";
			};
			case "wind" -> switch (kind) {
				case BOLT -> "Wind Cutter";
				case VOLLEY -> "Gale Blades";
				case BURST -> "Airburst";
				case CONTROL -> "Pursuing Gale";
				case ULTIMATE -> "Sky-Rending Cyclone";
			};
			case "earth" -> switch (kind) {
				case BOLT -> "Stone Shot";
				case VOLLEY -> "Boulder Barrage";
				case BURST -> "Earth Spike";
				case CONTROL -> "Stone Shackles";
				case ULTIMATE -> "Grand Eruption";
			};
			case "ice" -> switch (kind) {
				case BOLT -> "Ice Shard";
				case VOLLEY -> "Frozen Lances";
				case BURST -> "Frost Nova";
				case CONTROL -> "Ice Bind";
				case ULTIMATE -> "Glacial Burial";
			};
			case "lightning" -> switch (kind) {
				case BOLT -> "Lightning Bolt";
				case VOLLEY -> "Thunder Volley";
				case BURST -> "Static Burst";
				case CONTROL -> "Chasing Spark";
				case ULTIMATE -> "Thunder Judgment";
			};
			case "poison" -> switch (kind) {
				case BOLT -> "Venom Needle";
				case VOLLEY -> "Toxic Fangs";
				case BURST -> "Poison Bloom";
				case CONTROL -> "Miasma Field";
				case ULTIMATE -> "Venomous Calamity";
			};
			case "plant" -> switch (kind) {
				case BOLT -> "Thorn Shot";
				case VOLLEY -> "Briar Barrage";
				case BURST -> "Root Snare";
				case CONTROL -> "Thorn Grove";
				case ULTIMATE -> "World Tree Prison";
			};
			case "sand" -> switch (kind) {
				case BOLT -> "Sand Bullet";
				case VOLLEY -> "Dune Volley";
				case BURST -> "Quicksand";
				case CONTROL -> "Sandstorm";
				case ULTIMATE -> "Desert Burial";
			};
			case "smoke" -> switch (kind) {
				case BOLT -> "Smoke Shot";
				case VOLLEY -> "Ashen Volley";
				case BURST -> "Smoke Screen";
				case CONTROL -> "Phantom Haze";
				case ULTIMATE -> "Blackout Fog";
			};
			case "steel" -> switch (kind) {
				case BOLT -> "Steel Spear";
				case VOLLEY -> "Blade Barrage";
				case BURST -> "Iron Cleave";
				case CONTROL -> "Steel Blade Field";
				case ULTIMATE -> "Thousand Steel Execution";
			};
			case "light" -> switch (kind) {
				case BOLT -> "Light Ray";
				case VOLLEY -> "Radiant Arrows";
				case BURST -> "Flash Judgment";
				case CONTROL -> "Heavenly Rain";
				case ULTIMATE -> "Divine Light Execution";
			};
			case "dark" -> switch (kind) {
				case BOLT -> "Dark Bullet";
				case VOLLEY -> "Abyssal Volley";
				case BURST -> "Dark Gravity";
				case CONTROL -> "Black Vortex";
				case ULTIMATE -> "Abyssal Collapse";
			};
			case "spatial" -> switch (kind) {
				case BOLT -> "Spatial Shot";
				case VOLLEY -> "Rift Barrage";
				case BURST -> "Spatial Rupture";
				case CONTROL -> "Distortion Field";
				case ULTIMATE -> "World-Splitting Rift";
			};
			case "blood" -> switch (kind) {
				case BOLT -> "Blood Lance";
				case VOLLEY -> "Crimson Needles";
				case BURST -> "Blood Bind";
				case CONTROL -> "Crimson Domain";
				case ULTIMATE -> "Blood Moon Siphon";
			};
			default -> "Magic Bolt";
		};
	}

	/**
	 * For tiers 1..5 the floors never bind. BOLT at tier 5 is 9, not 6, and ULTIMATE at tier 5 is
	 * 25. They only matter for a larger tier.
	 */
	private static long castTime(SpellKind kind, int tier) {
		return switch (kind) {
			case BOLT -> Math.max(6, 14 - tier);
			case VOLLEY -> Math.max(9, 18 - tier);
			case BURST -> Math.max(10, 20 - tier);
			case CONTROL -> Math.max(11, 21 - tier);
			case ULTIMATE -> Math.max(18, 30 - tier);
		};
	}

	/**
	 * The base shrinks by 3 per tier but never drops below 18, then 0..11 of jitter is added. BOLT
	 * at tier 5 gives max(18, 13) = 18, so 18..29. ULTIMATE at tier 5 gives 67, so 67..78.
	 */
	private static long castCooldown(RandomSource random, SpellKind kind, int tier) {
		int base = switch (kind) {
			case BOLT -> 28;
			case VOLLEY -> 40;
			case BURST -> 44;
			case CONTROL -> 50;
			case ULTIMATE -> 82;
		};
		return Math.max(18, base - tier * 3) + random.nextInt(12);
	}

	/**
	 * For example, ULTIMATE at tier 5 costs 72 + 10 = 82, and BOLT at tier 1 costs 12.
	 */
	private static double spellCost(SpellKind kind, int tier) {
		double base = switch (kind) {
			case BOLT -> 10.0D;
			case VOLLEY -> 24.0D;
			case BURST -> 28.0D;
			case CONTROL -> 34.0D;
			case ULTIMATE -> 72.0D;
		};
		return base + tier * 2.0D;
	}

	/**
	 * This ranges from 5.35 at tier 1 to 12.75 at tier 5.
	 */
	private static float basicDamage(int tier) {
		return 3.5F + tier * 1.85F;
	}

	/**
	 * A stored value outside 1..5 is pulled into range, so the tier-indexed tables always get a
	 * valid tier.
	 */
	private static int tier(Monster bandit) {
		return Mth.clamp(bandit.getPersistentData().getInt("ixnetix_bandit_tier"), 1, 5);
	}

	/**
	 * A null result from normalizeAttribute falls back to fire, so callers never receive null.
	 */
	private static String attribute(Monster bandit) {
		String value = normalizeAttribute(bandit.getPersistentData().getString("ixnetix_bandit_attribute"));
		return value == null ? "fire" : value;
	}

	/**
	 * Walks the cumulative weights. A roll of 85 passes 52 and 79 and stops under 92, giving tier
	 * 3. If the weights ever sum to less than 100, the leftover rolls fall through to tier 1.
	 */
	private static int rollTier(RandomSource random) {
		int roll = random.nextInt(100);
		int running = 0;
		for (int i = 0; i < TIER_WEIGHTS.length; i++) {
			running += TIER_WEIGHTS[i];
			if (roll < running) {
				return i + 1;
			}
		}
		return 1;
	}

	/**
	 * The rare band is checked first, then uncommon stacked on top of it. At tier 3, rolls 0..3
	 * give rare (4%), 4..22 give uncommon (19%) and 23..99 give normal (77%). Clamping the tier
	 * keeps the array index in 0..4.
	 */
	private static String rollAttribute(RandomSource random, int tier) {
		int index = Mth.clamp(tier, 1, 5) - 1;
		int roll = random.nextInt(100);
		if (roll < RARE_ATTRIBUTE_CHANCE[index]) {
			return RARE_ATTRIBUTE_IDS.get(random.nextInt(RARE_ATTRIBUTE_IDS.size()));
		}
		if (roll < RARE_ATTRIBUTE_CHANCE[index] + UNCOMMON_ATTRIBUTE_CHANCE[index]) {
			return UNCOMMON_ATTRIBUTE_IDS.get(random.nextInt(UNCOMMON_ATTRIBUTE_IDS.size()));
		}
		return NORMAL_ATTRIBUTE_IDS.get(random.nextInt(NORMAL_ATTRIBUTE_IDS.size()));
	}
}
