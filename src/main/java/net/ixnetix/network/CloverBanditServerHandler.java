/*
 * Runs the server side of tiered bandit and magic knight combatants. It spawns them with a rolled
 * tier and attribute, runs their targeting, ground and broom movement, dodging and timed
 * spellcasting each tick, and drops loot when they die. Each combatant keeps its state in its own
 * persistent data tag. Spells in flight are held in three per-level lists: simulated projectiles,
 * one-shot area blasts and pulsing zones, which the server tick advances. Public helpers let other
 * handlers spawn combatants, erase or absorb spells, launch fireballs for other entity types and
 * build foresight previews of incoming spells.
 */
package net.ixnetix.network;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.ixnetix.dungeon.DungeonExplorers;
import net.ixnetix.dungeon.SixSurfaceGravity;
import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.CloverCharacterCombat;
import net.ixnetix.entity.DummyEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.entity.MagnaRoyalKnightEntity;
import net.ixnetix.entity.MagnaSpadeRaidEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.SekkeBronzazzaEntity;
import net.ixnetix.entity.YamiDarkTriadEntity;
import net.ixnetix.entity.YamiEntity;
import net.ixnetix.entity.YamiFinalArcEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.CloverBroomData;
import net.ixnetix.item.CloverRingData;
import net.ixnetix.item.CloverWandData;
import net.ixnetix.testing.CloverDummy;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {

	/**
	 * Carries a caller's chosen tier and attribute through SPAWN_CONTEXT into onEntityJoin, which
	 * runs during the spawn call. groupChild and commandSpawn are copied into the entity's tag and
	 * stop the random group and broom rolls. forceBroom mounts a broom in a deferred task whatever
	 * the other flags say.
	 */
	private record SpawnRequest(int tier, String attribute, boolean groupChild, boolean commandSpawn,
			boolean forceBroom) {
	}

	/**
	 * Snapshot returned by manaSenseProfile. mana is already clamped into 0..maxMana, and color is
	 * the packed RGB int that attributeRgb gives for the attribute.
	 */
	public record ManaSenseProfile(int tier, String attribute, int mana, int maxMana, int color) {
	}

	/**
	 * A one-shot blast with no entity. It waits while delay counts down and draws a
	 * shrinking-to-full telegraph ring, then damages every valid target inside radius once and is
	 * removed from AREA_SPELLS. tickAreaSpells, the foresight builder and the erase helpers read
	 * it.
	 */
	private static final class AreaSpell {
		private final UUID caster;
		private final Vec3 position;
		private final String attribute;
		private final int tier;
		/**
		 * Mutable because tickAreaSpells decrements it before drawing the telegraph, so the blast
		 * fires on the tick it reaches zero or below.
		 */
		private int delay;
		private final float damage;
		private final float radius;
		private final boolean ultimate;

		private AreaSpell(UUID caster, Vec3 position, String attribute, int tier, int delay, float damage, float radius,
				boolean ultimate) {
			this.caster = caster;
			this.position = position;
			this.attribute = attribute;
			this.tier = tier;
			this.delay = delay;
			this.damage = damage;
			this.radius = radius;
			this.ultimate = ultimate;
		}
	}

	/**
	 * A lingering area with no entity. It waits delay ticks, then ages by one each tick and pulses
	 * every pulseEvery ticks until age reaches duration. position is mutable because wind and dark
	 * zones drift toward their target while active.
	 */
	private static final class ZoneSpell {
		private final UUID caster;
		private final UUID target;
		private Vec3 position;
		private final String attribute;
		private final int tier;
		private int delay;
		private int age;
		private final int duration;
		private final int pulseEvery;
		private final float damage;
		private final float radius;
		private final boolean ultimate;

		private ZoneSpell(UUID caster, UUID target, Vec3 position, String attribute, int tier, int delay, int duration,
				int pulseEvery, float damage, float radius, boolean ultimate) {
			this.caster = caster;
			this.target = target;
			this.position = position;
			this.attribute = attribute;
			this.tier = tier;
			this.delay = delay;
			this.duration = duration;
			// Clamped to at least 1 because tickZoneSpells takes age % pulseEvery and the erase
			// helpers divide duration by it; with a zero the modulo would throw
			// ArithmeticException.
			this.pulseEvery = Math.max(1, pulseEvery);
			this.damage = damage;
			this.radius = radius;
			this.ultimate = ultimate;
		}
	}

    /**
     * The ids are what tickCasting stores in the cast-kind tag. Declaration order also matters:
     * the possessed-spell helpers index values() with floorMod(index, 5), so index 0 is BOLT, 1
     * VOLLEY, 2 BURST, 3 CONTROL and 4 ULTIMATE.
     */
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

        // Unknown ids fall back to a plain bolt.
        private static SpellKind byId(String id) {
            for (SpellKind kind : values()) {
                if (kind.id.equals(id)) {
                    return kind;
                }
            }
            return BOLT;
        }
    }

   /**
    * A projectile simulated without an entity. tickProjectiles adds velocity to position each
    * tick, clips against blocks, looks for entity hits and counts life down. The magna, volley,
    * batShot, prison, hidden, fuse and vanish fields are only set by the fireball launchers and
    * drive the client packets sent by sendMagnaShot. hitTargets keeps a piercing shot from hitting
    * the same entity twice.
    */
   private static final class MagicProjectile {
      /**
       * Identifies the shot to CloverProjectileInteractions and in client payloads; it stays the
       * same when a reflection hands the shot to a new caster.
       */
      private final UUID id = CloverSharedCast.spellId();
      private boolean magna;
      private boolean volley;
      private boolean batShot;
      private boolean prison;
      /**
       * While hiddenTicks is positive, sendMagnaShot sends one phase-5 packet and sets hiddenSent;
       * the first phase-1 send after that becomes phase 6 and clears the flag.
       */
      private boolean hiddenSent;
      private int hiddenTicks;
      /**
       * Values read below: 8 deals no damage and links a soul chain when it hits its intended
       * target, 10 explodes with a 4-block radius, 11 curves through vanishBend, and 12 sticks
       * where it lands and explodes after fuse ticks.
       */
      private int magnaMode;
      private int fuse;
      private boolean waitingFuse;
      /**
       * Waypoint for curving shots: once the shot is within about 1.41 blocks (squared distance 2)
       * it is turned toward vanishEnd and hidden for 4 ticks.
       */
      private Vec3 vanishBend;
      private Vec3 vanishEnd;
      private boolean removed;
      /**
       * Not final because a reflection in tickProjectiles reassigns the shot to the reflecting
       * entity, which changes whose friendly-fire rules apply.
       */
      private UUID caster;
      private final UUID target;
      private Vec3 position;
      private Vec3 velocity;
      private final String attribute;
      private final int tier;
      private float damage;
      private final float radius;
      private int life;
      private final boolean homing;
      private final boolean piercing;
      /**
       * Remaining ticks of steering; the constructor overwrites the initializer, and a reflection
       * sets it to 0 so the shot stops chasing its old target.
       */
      private int homingTicks = 20;
      private final Set<UUID> hitTargets = new HashSet<>();
      /**
       * Set by absorbSpellsIntoBlackHole for 3 ticks at a time; while blackHolePullTicks is
       * positive the shot is dragged toward the center instead of homing.
       */
      private Vec3 blackHoleCenter;
      private int blackHolePullTicks;

      private MagicProjectile(
         UUID caster, UUID target, Vec3 position, Vec3 velocity, String attribute, int tier, float damage, float radius, int life, boolean homing,
         boolean piercing
      ) {
         this.caster = caster;
         this.target = target;
         this.position = position;
         this.velocity = velocity;
         this.attribute = attribute;
         this.tier = tier;
         this.damage = damage;
         this.radius = radius;
         this.life = life;
         this.homing = homing;
         // Steel homing shots stop steering after 20 ticks; every other attribute may steer for
         // its whole life.
         this.homingTicks = "steel".equals(attribute) ? 20 : life;
         this.piercing = piercing;
      }
   }

	/**
	 * ATTRIBUTE_IDS is the three rarity lists joined in the same order, and normalizeAttribute
	 * accepts only its entries. A new attribute must go into a rarity list, ATTRIBUTE_IDS and the
	 * switch tables further down (particles, colors, sounds, spell names), which otherwise fall
	 * back to their default branch.
	 */
	public static final List<String> NORMAL_ATTRIBUTE_IDS = List.of("fire", "water", "wind", "earth", "ice",
			"lightning");
	public static final List<String> UNCOMMON_ATTRIBUTE_IDS = List.of("poison", "plant", "sand", "smoke", "steel");
	public static final List<String> RARE_ATTRIBUTE_IDS = List.of("light", "dark", "spatial", "blood");
	public static final List<String> ATTRIBUTE_IDS = List.of("fire", "water", "wind", "earth", "ice",
			"lightning", "poison", "plant", "sand", "smoke", "steel", "light", "dark", "spatial", "blood");
	/**
	 * Value lists that include "random" and, for the first argument, the tiers 1 to 5;
	 * spawnCommandCombatant accepts exactly these forms.
	 */
	public static final List<String> ATTRIBUTE_ARGUMENT_IDS = List.of("random", "fire", "water", "wind",
			"earth", "ice", "lightning", "poison", "plant", "sand", "smoke", "steel", "light", "dark", "spatial",
			"blood");
	public static final List<String> FIRST_ARGUMENT_IDS = List.of("random", "1", "2", "3", "4", "5",
			"fire", "water", "wind", "earth", "ice", "lightning", "poison", "plant", "sand", "smoke", "steel", "light",
			"dark", "spatial", "blood");
	/**
	 * Keys stored in each combatant's persistent data tag. Most methods below write the same keys
	 * as string literals, so a renamed key must be changed in both places or old saves and new
	 * code will read different entries.
	 */
	private static final String INITIALIZED = "ixnetix_bandit_initialized";
	private static final String TIER = "ixnetix_bandit_tier";
	private static final String ATTRIBUTE = "ixnetix_bandit_attribute";
	private static final String MANA = "ixnetix_bandit_mana";
	private static final String MAX_MANA = "ixnetix_bandit_max_mana";
	private static final String NEXT_CAST = "ixnetix_bandit_next_cast";
	private static final String CAST_END = "ixnetix_bandit_cast_end";
	private static final String CAST_KIND = "ixnetix_bandit_cast_kind";
	private static final String CAST_TARGET = "ixnetix_bandit_cast_target";
	private static final String DODGE_UNTIL = "ixnetix_bandit_dodge_until";
	private static final String NEXT_DODGE = "ixnetix_bandit_next_dodge";
	private static final String GROUP_CHILD = "ixnetix_bandit_group_child";
	private static final String COMMAND_SPAWN = "ixnetix_bandit_command_spawn";
	private static final String BROOM_OWNER = "ixnetix_bandit_broom_owner";
	private static final String STORED_BROOM = "ixnetix_bandit_stored_broom";
	private static final String BROOM_ENTITY_UUID = "ixnetix_bandit_broom_entity_uuid";
	private static final String BROOM_HOME_SET = "ixnetix_bandit_broom_home_set";
	private static final String BROOM_HOME_X = "ixnetix_bandit_broom_home_x";
	private static final String BROOM_HOME_Y = "ixnetix_bandit_broom_home_y";
	private static final String BROOM_HOME_Z = "ixnetix_bandit_broom_home_z";
	private static final String BROOM_IDLE_SINCE = "ixnetix_bandit_broom_idle_since";
	private static final String BROOM_LANDING = "ixnetix_bandit_broom_landing";
	private static final String BROOM_LANDING_X = "ixnetix_bandit_broom_landing_x";
	private static final String BROOM_LANDING_Y = "ixnetix_bandit_broom_landing_y";
	private static final String BROOM_LANDING_Z = "ixnetix_bandit_broom_landing_z";
	private static final String BROOM_STUCK_TICKS = "ixnetix_bandit_broom_stuck_ticks";
	private static final String BROOM_ESCAPE_UNTIL = "ixnetix_bandit_broom_escape_until";
	private static final String BROOM_ESCAPE_X = "ixnetix_bandit_broom_escape_x";
	private static final String BROOM_ESCAPE_Y = "ixnetix_bandit_broom_escape_y";
	private static final String BROOM_ESCAPE_Z = "ixnetix_bandit_broom_escape_z";
	private static final String BROOM_ORBIT_PHASE = "ixnetix_bandit_broom_orbit_phase";
	private static final String BROOM_STYLE = "ixnetix_bandit_broom_style";
	private static final String BROOM_RECREATIONAL_UNTIL = "ixnetix_bandit_broom_recreational_until";
	private static final String NEXT_BROOM_RECREATIONAL_FLIGHT = "ixnetix_bandit_next_broom_recreational_flight";
	private static final String NEXT_THREAT_COUNT = "ixnetix_bandit_next_threat_count";
	private static final String CACHED_THREAT_COUNT = "ixnetix_bandit_cached_threat_count";
	private static final String BROOM_DECISION_UNTIL = "ixnetix_bandit_broom_decision_until";
	/**
	 * The 100-tick hold that giveBroom and storeBroom add to the broom decision time; during it
	 * shouldUseStoredBroom and shouldLandForTarget refuse to switch again unless 3 or more threats
	 * are near.
	 */
	private static final int BROOM_DECISION_DWELL_TICKS = 100;
	private static final String NEXT_TARGET_SEARCH = "ixnetix_bandit_next_target_search";
	private static final String NEXT_GROUP_ALERT = "ixnetix_bandit_next_group_alert";
	private static final String IDLE_DESPAWN_SINCE = "ixnetix_combat_idle_despawn_since";
	/**
	 * shouldDespawnIdle uses the same 64-block player distance and 200-tick delay, written as
	 * literals.
	 */
	private static final double IDLE_DESPAWN_DISTANCE = 64.0;
	private static final long IDLE_DESPAWN_DELAY_TICKS = 200L;
	private static final String REACHABILITY_TARGET = "ixnetix_combat_reachability_target";
	private static final String REACHABILITY_RESULT = "ixnetix_combat_reachability_result";
	private static final String REACHABILITY_GROUND_RESULT = "ixnetix_combat_reachability_ground_result";
	private static final String NEXT_REACHABILITY_CHECK = "ixnetix_combat_next_reachability_check";
	/**
	 * Broom height rules used as literals in controlBroom: idle flight sits 5 above the home
	 * ground and no higher than 25 above local ground; combat flight stays between 8 below and 16
	 * above a grounded target; a broom duel stays 3 to 18 above ground and cruises at 9.
	 */
	private static final double IDLE_BROOM_HEIGHT = 5.0;
	private static final double MAX_IDLE_HEIGHT_ABOVE_GROUND = 25.0;
	private static final double MAX_COMBAT_HEIGHT_ABOVE_TARGET = 16.0;
	private static final double MAX_COMBAT_HEIGHT_BELOW_TARGET = 8.0;
	private static final double BROOM_DUEL_MIN_HEIGHT_ABOVE_GROUND = 3.0;
	private static final double BROOM_DUEL_MAX_HEIGHT_ABOVE_GROUND = 18.0;
	private static final double BROOM_DUEL_CRUISING_HEIGHT_ABOVE_GROUND = 9.0;
	private static final double BROOM_LANDING_HEIGHT = 0.52;
	private static final double BROOM_TRAVEL_DISTANCE = 18.0;
	/**
	 * Matching literals appear in findTarget (search every 10 ticks, at most 4 reachability
	 * checks) and alertGroup (at most 4 helpers).
	 */
	private static final int TARGET_SEARCH_INTERVAL_TICKS = 10;
	private static final int MAX_REACHABILITY_CANDIDATES = 4;
	private static final int MAX_GROUP_HELPERS_PER_ALERT = 4;
	/**
	 * Caps passed to addBounded when launching projectiles and queueing zones; the oldest entry is
	 * dropped when a level is full.
	 */
	private static final int MAX_ACTIVE_PROJECTILES_PER_LEVEL = 160;
	private static final int MAX_ACTIVE_ZONES_PER_LEVEL = 48;
	private static final int ABANDONED_BROOM_LIFETIME_TICKS = 400;
	// Spawn request of the spawn in progress, read when the new entity joins the level.
	private static final ThreadLocal<SpawnRequest> SPAWN_CONTEXT = new ThreadLocal<>();
	/**
	 * Per-level spell lists. The maps hold their level keys weakly, and each list is removed from
	 * its map as soon as it empties, so the tick loops can return early on quiet levels. The lists
	 * are plain unsynchronized ArrayLists.
	 */
	private static final Map<ServerLevel, List<MagicProjectile>> PROJECTILES = new WeakHashMap<>();
	private static final Map<ServerLevel, List<AreaSpell>> AREA_SPELLS = new WeakHashMap<>();
	private static final Map<ServerLevel, List<ZoneSpell>> ZONE_SPELLS = new WeakHashMap<>();
	/**
	 * Percent weights that sum to 100, so rollTier maps a roll of 0-51 to tier 1, 52-78 to tier 2,
	 * 79-91 to tier 3, 92-97 to tier 4 and 98-99 to tier 5.
	 */
	private static final int[] TIER_WEIGHTS = {52, 27, 13, 6, 2};
	/**
	 * Percent chances indexed by tier - 1. rollAttribute checks the rare chance first and then the
	 * rare plus uncommon total. At tier 3, a roll below 4 gives a rare attribute, below 23 an
	 * uncommon one, and anything else a normal one.
	 */
	private static final int[] UNCOMMON_ATTRIBUTE_CHANCE = {8, 13, 19, 27, 35};
	private static final int[] RARE_ATTRIBUTE_CHANCE = {1, 2, 4, 7, 10};
	/**
	 * Per-tier probabilities indexed by tier - 1: extra group members on a natural spawn, a broom
	 * on a natural spawn, and a magic tool drop on death.
	 */
	private static final double[] GROUP_CHANCE = {0.55, 0.38, 0.22, 0.1, 0.04};
	private static final double[] BROOM_CHANCE = {0.04, 0.08, 0.14, 0.22, 0.32};
	private static final double[] MAGIC_TOOL_DROP_CHANCE = {0.03, 0.05, 0.08, 0.12, 0.18};
	/**
	 * One weight row per tier, with one column per rarity from 0 to 5. Each row sums to 100 and
	 * the last column is always zero, so rollMagicToolRarity never returns rarity 5.
	 */
	private static final int[][] MAGIC_TOOL_RARITY_WEIGHTS = {{100, 0, 0, 0, 0, 0}, {80, 20, 0, 0, 0, 0},
			{50, 35, 15, 0, 0, 0}, {30, 35, 25, 10, 0, 0}, {20, 30, 25, 18, 7, 0}};
	/**
	 * Base attribute values per tier index 0..4, applied by applyTierStats; BASE_MANA is both the
	 * starting mana and the stored maximum that initializeBandit writes.
	 */
	private static final float[] BASE_HEALTH = {30.0F, 46.0F, 68.0F, 98.0F, 145.0F};
	private static final double[] BASE_DAMAGE = {4.0, 5.5, 7.0, 9.0, 12.0};
	private static final double[] BASE_ARMOR = {1.0, 2.5, 4.5, 7.0, 10.0};
	private static final double[] BASE_SPEED = {0.29, 0.3, 0.315, 0.33, 0.35};
	private static final int[] BASE_MANA = {140, 240, 390, 620, 950};

	private CloverBanditServerHandler() {
	}

	public static int tierOf(BanditEntity bandit) {
		return tier(bandit);
	}

	public static String attributeOf(BanditEntity bandit) {
		return attribute(bandit);
	}

	/**
	 * Returns null for anything that is not a combatant. The maximum is the stored maximum
	 * floored, with a minimum of 1, or the tier's base mana when no maximum is stored. A
	 * non-negative result from CloverSoulChainHandler.maximum replaces it. Current mana is clamped
	 * into 0..maximum, or equals the maximum when no mana is stored. For example, a stored maximum
	 * of 390.7 gives 390, and a stored mana of 400 is reported as 390.
	 */
	public static ManaSenseProfile manaSenseProfile(Entity entity) {
		if (entity instanceof Monster combatant && isCombatant(combatant)) {
			int tier = tier(combatant);
			CompoundTag data = combatant.getPersistentData();
			int maximum = data.contains(MAX_MANA)
					? Math.max(1, Mth.floor(data.getDouble(MAX_MANA)))
					: BASE_MANA[tier - 1];
			int shared = CloverSoulChainHandler.maximum(entity);
			if (shared >= 0)
				maximum = shared;
			int current = data.contains(MANA) ? Mth.clamp(Mth.floor(data.getDouble(MANA)), 0, maximum) : maximum;
			String attribute = attribute(combatant);
			return new ManaSenseProfile(tier, attribute, current, maximum, attributeRgb(attribute));
		}
		return null;
	}

	/**
	 * Normalizes first, so padding and case are ignored and an unknown id is neither uncommon nor
	 * rare.
	 */
	public static boolean isUncommonAttribute(String attribute) {
		return UNCOMMON_ATTRIBUTE_IDS.contains(normalizeAttribute(attribute));
	}

	public static boolean isRareAttribute(String attribute) {
		return RARE_ATTRIBUTE_IDS.contains(normalizeAttribute(attribute));
	}

	/**
	 * Rolls tier 1 or 2 (nextInt(2) gives 0 or 1). The overload below clamps any tier into 1..3.
	 * Both mark the bandit as a group child and a command spawn, so it rolls no group or broom,
	 * and shouldDespawnIdle never despawns it.
	 */
	public static BanditEntity spawnDungeonExplorer(ServerLevel level, BlockPos pos) {
		return spawnDungeonExplorer(level, pos, 1 + level.random.nextInt(2));
	}

	public static BanditEntity spawnDungeonExplorer(ServerLevel level, BlockPos pos, int tier) {
		tier = Math.clamp(tier, 1, 3);
		return spawnBandit(level, pos, new SpawnRequest(tier, rollAttribute(level.random, tier), true, true, false));
	}

	/**
	 * Always tier 5 with a tier-5 attribute roll. The spawn point comes from safeGround searched
	 * around the wanted position at its own Y.
	 */
	public static BanditEntity spawnMissionBandit(ServerLevel level, BlockPos wanted) {
		BlockPos spawnPos = safeGround(level, wanted, wanted.getY());
		String attribute = rollAttribute(level.random, 5);
		return spawnBandit(level, spawnPos, new SpawnRequest(5, attribute, true, true, false));
	}

	public static MagicKnightEntity spawnEntranceExamMagicKnight(ServerLevel level, BlockPos position,
			int requestedTier) {
		// Exam knights are limited to tiers 1 and 2. The method returns null if the spawn failed
		// or produced something other than a MagicKnightEntity.
		int tier = Mth.clamp(requestedTier, 1, 2);
		String attribute = rollAttribute(level.random, tier);
		Monster spawned = spawnCombatant(level, position, new SpawnRequest(tier, attribute, true, true, false), true);
		return spawned instanceof MagicKnightEntity knight ? knight : null;
	}

	public static int spawnCommandBandit(CommandSourceStack source, String firstArgument, String attributeArgument,
			boolean forceBroom) {
		return spawnCommandCombatant(source, firstArgument, attributeArgument, forceBroom, false);
	}

	public static int spawnCommandMagicKnight(CommandSourceStack source, String firstArgument, String attributeArgument,
			boolean forceBroom) {
		return spawnCommandCombatant(source, firstArgument, attributeArgument, forceBroom, true);
	}

	/**
	 * Shared body of both spawn commands. It returns 1 on success and 0 after sending a failure
	 * message otherwise. Accepted forms: "3 ice" gives tier 3 ice, "ice" gives a rolled tier with
	 * ice, "random fire" gives a rolled tier with fire, and "ice fire" is rejected because an
	 * attribute came first. Any part that is missing or "random" is rolled.
	 */
	private static int spawnCommandCombatant(CommandSourceStack source, String firstArgument, String attributeArgument,
			boolean forceBroom, boolean magicKnight) {
		ServerPlayer player;
		try {
			player = source.getPlayerOrException();
		} catch (Exception exception) {
			source.sendFailure(Component.literal("This command must be used by a player."));
			return 0;
		}

		Integer requestedTier = null;
		String requestedAttribute = null;
		// A first argument that does not parse as an integer falls through to the attribute check,
		// so "ice" lands in the catch block instead of being reported as a bad tier.
		if (firstArgument != null && !firstArgument.equalsIgnoreCase("random")) {
			try {
				requestedTier = Integer.valueOf(firstArgument);
				if (requestedTier < 1 || requestedTier > 5) {
					source.sendFailure(Component.literal(combatantName(magicKnight) + " tier must be 1-5 or random."));
					return 0;
				}
			} catch (NumberFormatException ignored) {
				requestedAttribute = normalizeAttribute(firstArgument);
				if (requestedAttribute == null) {
					source.sendFailure(Component.literal("Unknown tier or attribute: " + firstArgument));
					return 0;
				}
			}
		}
		// attributeArgument is only checked when present, and a second attribute after an
		// attribute first value is refused rather than silently overriding it.
		if (attributeArgument != null) {
			if (requestedAttribute != null) {
				source.sendFailure(Component.literal(
						"When an attribute is the first value, it must be the final value before 'broom'."));
				return 0;
			}
			if (!attributeArgument.equalsIgnoreCase("random")) {
				requestedAttribute = normalizeAttribute(attributeArgument);
				if (requestedAttribute == null) {
					source.sendFailure(Component.literal("Unknown attribute. Try: random, "
							+ String.join(", ", ATTRIBUTE_IDS)));
					return 0;
				}
			}
		}

		// The tier is resolved before the attribute because rollAttribute's rarity chances depend
		// on it.
		int tier = requestedTier == null ? rollTier(player.getRandom()) : requestedTier;
		String attribute = requestedAttribute == null ? rollAttribute(player.getRandom(), tier) : requestedAttribute;
		if (attribute == null) {
			source.sendFailure(Component.literal("Unknown attribute. Try: random, " + String.join(", ", ATTRIBUTE_IDS)));
			return 0;
		}

		ServerLevel level = player.serverLevel();
		Vec3 look = player.getLookAngle();
		// A zero look vector falls back to +Z so the wanted point is still 3 blocks from the
		// player rather than on top of them.
		if (look.lengthSqr() < 0.00001D)
			look = new Vec3(0D, 0D, 1D);
		Vec3 wanted = player.position().add(look.normalize().scale(3D));
		// safeGround searches around that point, starting from the player's block Y rather than
		// the point's own height.
		BlockPos spawnPos = safeGround(level, BlockPos.containing(wanted), player.blockPosition().getY());
		Monster combatant = spawnCombatant(level, spawnPos,
				new SpawnRequest(tier, attribute, true, true, forceBroom), magicKnight);
		if (combatant == null) {
			source.sendFailure(Component.literal("Could not spawn the "
					+ combatantName(magicKnight).toLowerCase(Locale.ROOT) + "."));
			return 0;
		}
		// Yaw is turned 180 degrees from the player's, so the combatant spawns facing the player.
		combatant.setYRot(player.getYRot() + 180F);
		source.sendSuccess(() -> Component.literal("Spawned Tier " + tier + " " + title(attribute) + " "
				+ combatantName(magicKnight) + (forceBroom ? " on a broom." : ".")), true);
		return 1;
	}

	/**
	 * Fires for every entity that joins a level, including combatants reloaded with their chunk. A
	 * combatant without the initialized flag is set up from SPAWN_CONTEXT, or fully rolled when
	 * that is empty. One that is already initialized only has its tier's base stats reapplied,
	 * without healing, so its current health is kept.
	 */
	@SubscribeEvent
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		if (!(event.getEntity() instanceof Monster bandit) || !isCombatant(bandit)
				|| !(event.getLevel() instanceof ServerLevel level))
			return;

		// Non-null only while spawnCombatant is running on this thread; natural spawns and reloads
		// see null.
		SpawnRequest request = SPAWN_CONTEXT.get();
		boolean freshSpawn = !bandit.getPersistentData().getBoolean(INITIALIZED);
		if (freshSpawn) {
			initializeBandit(level, bandit, request);
		} else {
			applyTierStats(bandit, tier(bandit), false);
		}

		boolean groupChild = bandit.getPersistentData().getBoolean(GROUP_CHILD);
		boolean commandSpawn = bandit.getPersistentData().getBoolean(COMMAND_SPAWN);
		// Mounting and group rolls run in a later server task, after this join event returns, and
		// they re-check that the combatant is still alive and in the world because it may have
		// been removed in between. forceBroom takes priority; otherwise only fresh natural spawns
		// roll a group and a broom.
		if (request != null && request.forceBroom()) {
			level.getServer().execute(() -> {
				if (bandit.isAlive() && !bandit.isRemoved())
					giveBroom(level, bandit);
			});
		} else if (freshSpawn && !groupChild && !commandSpawn) {
			level.getServer().execute(() -> {
				if (bandit.isAlive() && !bandit.isRemoved()) {
					maybeSpawnGroup(level, bandit);
					maybeGiveBroom(level, bandit);
				}
			});
		}
	}

	/**
	 * Combatants take no damage while the dodge window from maybeDodge is open; the comparison is
	 * inclusive, so the last tick of the window is also immune.
	 */
	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof Monster bandit) || !isCombatant(bandit)
				|| !(bandit.level() instanceof ServerLevel level))
			return;
		if (bandit.getPersistentData().getLong(DODGE_UNTIL) >= level.getGameTime())
			event.setAmount(0F);
	}

	/**
	 * Exam duel knights leave no loot and keep their broom state. Any other combatant releases the
	 * broom it rides, or else the one it owns, clears its broom link and then rolls a magic tool
	 * drop.
	 */
	@SubscribeEvent
	public static void onBanditDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof Monster bandit) || !isCombatant(bandit)
				|| !(bandit.level() instanceof ServerLevel level))
			return;
		if (CloverEntranceExamServerHandler.isExamDuelKnight(bandit))
			return;
		BroomEntityEntity broom = bandit.getVehicle() instanceof BroomEntityEntity riddenBroom ? riddenBroom : ownedBroom(level, bandit);
		if (broom != null)
			abandonBanditBroom(broom);
		bandit.getPersistentData().remove(BROOM_ENTITY_UUID);
		dropMagicTool(level, bandit);
	}

	/**
	 * Drop chances per tier run from 3% at tier 1 to 18% at tier 5. A separate java.util.Random
	 * seeded from the level random feeds the item roll methods, which take that type. A combatant
	 * that held a stored broom or was riding one cannot roll a broom as its tool.
	 */
	private static void dropMagicTool(ServerLevel level, Monster bandit) {
		int combatTier = Mth.clamp(tier(bandit), 1, MAGIC_TOOL_DROP_CHANCE.length);
		if (bandit.getRandom().nextDouble() >= MAGIC_TOOL_DROP_CHANCE[combatTier - 1])
			return;

		Random random = new Random(level.random.nextLong());
		int rarity = rollMagicToolRarity(random, combatTier - 1);
		boolean alreadyDroppedBroom = bandit.getPersistentData().getBoolean(STORED_BROOM)
				|| bandit.getVehicle() instanceof BroomEntityEntity;
		ItemStack tool = randomMagicTool(rarity, random, alreadyDroppedBroom);
		bandit.spawnAtLocation(tool, 0.2F);
	}

	/**
	 * On a roll from 0 to 99: 0-59 gives an accessory (60%), 60-74 a wand (15%) and 75-99 a broom
	 * (25%). When a broom was already dropped, the broom range also yields a wand.
	 */
	private static ItemStack randomMagicTool(int rarity, Random random, boolean alreadyDroppedBroom) {
		int toolRoll = random.nextInt(100);
		if (toolRoll < 60)
			return randomAccessory(rarity, random);
		if (toolRoll < 75 || alreadyDroppedBroom) {
			ItemStack wand = new ItemStack(IxnetixModItems.WAND.get());
			CloverWandData.roll(wand, rarity, random);
			return wand;
		}
		ItemStack broom = new ItemStack(IxnetixModItems.BROOM_ITEM.get());
		CloverBroomData.roll(broom, rarity, random);
		return broom;
	}

	/**
	 * The rarity is clamped to 0..4 only to pick one of four same-rarity pieces; the unclamped
	 * rarity is still passed to CloverRingData.roll.
	 */
	private static ItemStack randomAccessory(int rarity, Random random) {
		Item[] pool = switch (Mth.clamp(rarity, 0, 4)) {
			case 1 -> new Item[] { IxnetixModItems.UNCOMMON_RING.get(), IxnetixModItems.UNCOMMON_EARRINGS.get(), IxnetixModItems.UNCOMMON_BRACELET.get(), IxnetixModItems.UNCOMMON_NECKLACE.get() };
			case 2 -> new Item[] { IxnetixModItems.RARE_RING.get(), IxnetixModItems.RARE_EARRINGS.get(), IxnetixModItems.RARE_BRACELET.get(), IxnetixModItems.RARE_NECKLACE.get() };
			case 3 -> new Item[] { IxnetixModItems.EPIC_RING.get(), IxnetixModItems.EPIC_EARRINGS.get(), IxnetixModItems.EPIC_BRACELET.get(), IxnetixModItems.EPIC_NECKLACE.get() };
			case 4 -> new Item[] { IxnetixModItems.LEGENDARY_RING.get(), IxnetixModItems.LEGENDARY_EARRINGS.get(), IxnetixModItems.LEGENDARY_BRACELET.get(), IxnetixModItems.LEGENDARY_NECKLACE.get() };
			default -> new Item[] { IxnetixModItems.COMMON_RING.get(), IxnetixModItems.COMMON_EARRINGS.get(), IxnetixModItems.COMMON_BRACELET.get(), IxnetixModItems.COMMON_NECKLACE.get() };
		};
		ItemStack stack = new ItemStack(pool[random.nextInt(pool.length)]);
		CloverRingData.roll(stack, rarity, random);
		return stack;
	}

	/**
	 * Walks the cumulative weights. For tier index 2 (weights 50, 35, 15), a roll of 60 leaves 10
	 * after the first weight and -25 after the second, giving rarity 1. max(1, total) keeps
	 * nextInt from receiving 0 if a row ever summed to zero, in which case rarity 0 is returned.
	 */
	private static int rollMagicToolRarity(Random random, int tier) {
		int[] weights = MAGIC_TOOL_RARITY_WEIGHTS[Mth.clamp(tier, 0, MAGIC_TOOL_RARITY_WEIGHTS.length - 1)];
		int total = 0;
		for (int weight : weights)
			total += weight;
		int roll = random.nextInt(Math.max(1, total));
		for (int rarity = 0; rarity < weights.length; rarity++) {
			roll -= weights[rarity];
			if (roll < 0)
				return rarity;
		}
		return 0;
	}

	/**
	 * Clears the owner tag so the broom no longer counts as this bandit's, and passes 400 ticks
	 * (20 * 20), the same value as ABANDONED_BROOM_LIFETIME_TICKS.
	 */
	private static void abandonBanditBroom(BroomEntityEntity broom) {
		broom.getPersistentData().remove("ixnetix_bandit_broom_owner");
		broom.becomeCollectibleFor(20 * 20);
	}

	/**
	 * Runs before each living combatant's tick on the server. The idle despawn check comes first
	 * and ends the tick when it removes the combatant. While CloverRestraintGate blocks the
	 * combatant, none of its AI, mana regeneration or casting runs.
	 */
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Pre event) {
		if (!(event.getEntity() instanceof Monster bandit) || !isCombatant(bandit)
				|| !(bandit.level() instanceof ServerLevel level) || !bandit.isAlive()
				|| bandit.isRemoved()) {
			return;
		}
		long gameTime = level.getGameTime();
		if (shouldDespawnIdle(level, bandit, gameTime)) {
			despawnIdleCombatant(bandit);
			return;
		}
		if (!CloverRestraintGate.blocked(bandit))
			tickBandit(level, bandit);
	}

	/**
	 * Command spawns never despawn. Having a live target, a cast in progress or an open dodge
	 * window resets the idle timer. A survival or adventure player within 64 blocks moves the
	 * timestamp to the current tick, so the 200-tick countdown starts from the last tick a player
	 * was near. For example, if a player was last seen at tick 1000, the combatant goes at tick
	 * 1200 if it stays idle.
	 */
	private static boolean shouldDespawnIdle(ServerLevel level, Monster bandit, long gameTime) {
		CompoundTag data = bandit.getPersistentData();
		if (data.getBoolean("ixnetix_bandit_command_spawn")) {
			data.remove("ixnetix_combat_idle_despawn_since");
			return false;
		}
		LivingEntity target = bandit.getTarget();
		boolean busy = (target != null && target.isAlive())
				|| data.getLong("ixnetix_bandit_cast_end") > gameTime
				|| data.getLong("ixnetix_bandit_dodge_until") >= gameTime;
		if (busy) {
			data.remove("ixnetix_combat_idle_despawn_since");
			return false;
		}
		double near = 64.0 * 64.0;
		for (ServerPlayer player : level.players()) {
			if (!player.isSpectator() && !player.isCreative() && bandit.distanceToSqr(player) <= near) {
				data.putLong("ixnetix_combat_idle_despawn_since", gameTime);
				return false;
			}
		}
		long firstSeen = data.getLong("ixnetix_combat_idle_despawn_since");
		// A missing key reads as 0, so any value of 0 or below counts as "not yet started" and the
		// countdown begins now.
		if (firstSeen <= 0L) {
			data.putLong("ixnetix_combat_idle_despawn_since", gameTime);
			return false;
		}
		return gameTime - firstSeen >= 200L;
	}

	/**
	 * Only a broom being ridden is discarded with the combatant; an owned broom that is not ridden
	 * is left in the world.
	 */
	private static void despawnIdleCombatant(Monster bandit) {
		if (bandit.getVehicle() instanceof BroomEntityEntity broom) {
			bandit.stopRiding();
			broom.discard();
		}
		bandit.discard();
	}

	/**
	 * After every server tick, each level advances its projectiles, then its area blasts, then its
	 * zones.
	 */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		for (ServerLevel level : server.getAllLevels()) {
			tickProjectiles(level);
			tickAreaSpells(level);
			tickZoneSpells(level);
		}
	}

	/**
	 * Ignores the owner's own spells. Each other projectile within captureRadius is swallowed if
	 * it is within max(0.42, radius + 0.16) of the center; for a radius-0.34 bolt that is 0.5
	 * blocks. Swallowed shots add their damage to the result, and the others are pulled toward the
	 * center for 3 ticks. Area and zone spells whose reach overlaps the capture sphere are erased,
	 * and their value is added to the total returned.
	 */
	public static float absorbSpellsIntoBlackHole(ServerLevel level, Vec3 center, double captureRadius,
			UUID ownerUuid) {
		float absorbedDamage = 0.0F;
		List<MagicProjectile> projectiles = PROJECTILES.get(level);
		if (projectiles != null) {
			Iterator<MagicProjectile> iterator = projectiles.iterator();
			while (iterator.hasNext()) {
				MagicProjectile projectile = iterator.next();
				if (ownerUuid.equals(projectile.caster)
						|| projectile.position.distanceToSqr(center) > captureRadius * captureRadius)
					continue;
				double distance = projectile.position.distanceTo(center);
				if (distance <= Math.max(0.42, projectile.radius + 0.16)) {
					absorbedDamage += projectile.damage;
					spawnBanditSpellErasure(level, projectile.position, false);
					iterator.remove();
				} else {
					projectile.blackHoleCenter = center;
					projectile.blackHolePullTicks = 3;
				}
			}
			// The empty list is dropped from the map, matching the rule that tick loops rely on.
			if (projectiles.isEmpty())
				PROJECTILES.remove(level);
		}
		absorbedDamage += eraseAreaSpellsNear(level, AREA_SPELLS.get(level), center, captureRadius, ownerUuid,
				false);
		absorbedDamage += eraseZoneSpellsNear(level, ZONE_SPELLS.get(level), center, captureRadius, ownerUuid,
				false);
		return absorbedDamage;
	}

	/**
	 * Erases the spells of anyone but the owner that touch an ellipsoid. Each projectile is tested
	 * along the whole segment it will travel this tick, with both radii grown by the projectile's
	 * radius, so a fast shot about to pass through is caught. The erased damage is summed and
	 * returned.
	 */
	public static float eraseSpellsInBlackMoon(ServerLevel level, Vec3 center, double radius, double height,
			UUID ownerUuid) {
		float absorbedDamage = 0.0F;
		List<MagicProjectile> projectiles = PROJECTILES.get(level);
		if (projectiles != null) {
			Iterator<MagicProjectile> iterator = projectiles.iterator();
			while (iterator.hasNext()) {
				MagicProjectile projectile = iterator.next();
				if (ownerUuid.equals(projectile.caster))
					continue;
				if (segmentCrossesEllipsoid(projectile.position,
						projectile.position.add(projectile.velocity), center, radius + projectile.radius,
						height + projectile.radius)) {
					absorbedDamage += projectile.damage;
					spawnBanditSpellErasure(level, projectile.position, true);
					iterator.remove();
				}
			}
			if (projectiles.isEmpty())
				PROJECTILES.remove(level);
		}
		absorbedDamage += eraseAreaSpellsInMoon(level, AREA_SPELLS.get(level), center, radius, height,
				ownerUuid);
		absorbedDamage += eraseZoneSpellsInMoon(level, ZONE_SPELLS.get(level), center, radius, height,
				ownerUuid);
		return absorbedDamage;
	}

	/**
	 * A sphere overlap test: the spell is erased when its center lies within captureRadius plus
	 * its own radius. Its full damage is counted once.
	 */
	private static float eraseAreaSpellsNear(ServerLevel level, List<AreaSpell> spells, Vec3 center,
			double captureRadius, UUID ownerUuid, boolean blackMoon) {
		if (spells == null)
			return 0.0F;
		float absorbedDamage = 0.0F;
		Iterator<AreaSpell> iterator = spells.iterator();
		while (iterator.hasNext()) {
			AreaSpell spell = iterator.next();
			double range = captureRadius + spell.radius;
			if (!ownerUuid.equals(spell.caster)
					&& !(spell.position.distanceToSqr(center) > range * range)) {
				absorbedDamage += spell.damage;
				spawnBanditSpellErasure(level, spell.position, blackMoon);
				iterator.remove();
			}
		}
		if (spells.isEmpty())
			AREA_SPELLS.remove(level);
		return absorbedDamage;
	}

	/**
	 * A zone is valued by how many pulses it would still deliver: damage times max(1, duration /
	 * pulseEvery * 0.35). For example, a tier-3 control zone with duration 91 and pulseEvery 10
	 * counts as 3.185 times its pulse damage.
	 */
	private static float eraseZoneSpellsNear(ServerLevel level, List<ZoneSpell> spells, Vec3 center,
			double captureRadius, UUID ownerUuid, boolean blackMoon) {
		if (spells == null)
			return 0.0F;
		float absorbedDamage = 0.0F;
		Iterator<ZoneSpell> iterator = spells.iterator();
		while (iterator.hasNext()) {
			ZoneSpell spell = iterator.next();
			double range = captureRadius + spell.radius;
			if (!ownerUuid.equals(spell.caster)
					&& !(spell.position.distanceToSqr(center) > range * range)) {
				absorbedDamage += spell.damage
						* Math.max(1.0F, (float) spell.duration / spell.pulseEvery * 0.35F);
				spawnBanditSpellErasure(level, spell.position, blackMoon);
				iterator.remove();
			}
		}
		if (spells.isEmpty())
			ZONE_SPELLS.remove(level);
		return absorbedDamage;
	}

	/**
	 * Unlike the sphere test, only the spell's center is checked, against an ellipsoid whose radii
	 * are grown by the spell radius.
	 */
	private static float eraseAreaSpellsInMoon(ServerLevel level, List<AreaSpell> spells, Vec3 center, double radius, double height, UUID ownerUuid) {
		if (spells == null) return 0F;
		float absorbedDamage = 0F;
		Iterator<AreaSpell> it = spells.iterator();
		while (it.hasNext()) {
			AreaSpell spell = it.next();
			if (!ownerUuid.equals(spell.caster) && insideEllipsoid(spell.position, center, radius + spell.radius, height + spell.radius)) {
				absorbedDamage += spell.damage;
				spawnBanditSpellErasure(level, spell.position, true);
				it.remove();
			}
		}
		if (spells.isEmpty()) AREA_SPELLS.remove(level);
		return absorbedDamage;
	}

	private static float eraseZoneSpellsInMoon(ServerLevel level, List<ZoneSpell> spells, Vec3 center, double radius, double height, UUID ownerUuid) {
		if (spells == null) return 0F;
		float absorbedDamage = 0F;
		Iterator<ZoneSpell> it = spells.iterator();
		while (it.hasNext()) {
			ZoneSpell spell = it.next();
			if (!ownerUuid.equals(spell.caster) && insideEllipsoid(spell.position, center, radius + spell.radius, height + spell.radius)) {
				absorbedDamage += spell.damage * Math.max(1F, spell.duration / (float) spell.pulseEvery * 0.35F);
				spawnBanditSpellErasure(level, spell.position, true);
				it.remove();
			}
		}
		if (spells.isEmpty()) ZONE_SPELLS.remove(level);
		return absorbedDamage;
	}

	/**
	 * Samples the segment every 0.25 blocks, from 1 to 64 intervals plus the end point; a
	 * 1.3-block step gives ceil(5.2) = 6 intervals and 7 points. On segments longer than 16 blocks
	 * the samples spread further apart.
	 */
	private static boolean segmentCrossesEllipsoid(Vec3 from, Vec3 to, Vec3 center, double horizontalRadius, double verticalRadius) {
		double distance = from.distanceTo(to);
		int samples = Mth.clamp(Mth.ceil(distance / 0.25D), 1, 64);
		for (int s = 0; s <= samples; s++) {
			if (insideEllipsoid(from.lerp(to, s / (double) samples), center, horizontalRadius, verticalRadius))
				return true;
		}
		return false;
	}

	/**
	 * An axis-aligned ellipsoid with a shared horizontal radius. A non-positive radius returns
	 * false before it can be used as a divisor.
	 */
	private static boolean insideEllipsoid(Vec3 point, Vec3 center, double horizontalRadius, double verticalRadius) {
		if (horizontalRadius <= 0.0D || verticalRadius <= 0.0D) return false;
		double dx = point.x - center.x;
		double dy = point.y - center.y;
		double dz = point.z - center.z;
		return (dx * dx + dz * dz) / (horizontalRadius * horizontalRadius) + (dy * dy) / (verticalRadius * verticalRadius) <= 1.0D;
	}

	/**
	 * The black moon version uses larger particle bursts (12 and 15 against 7 and 9).
	 */
	private static void spawnBanditSpellErasure(ServerLevel level, Vec3 position, boolean blackMoon) {
		level.sendParticles(ParticleTypes.SQUID_INK, position.x, position.y, position.z,
				blackMoon ? 12 : 7, 0.24, 0.24, 0.24, 0.035);
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, position.x, position.y, position.z,
				blackMoon ? 15 : 9, 0.30, 0.30, 0.30, 0.08);
	}

	/**
	 * Stores the tier, the attribute and full mana (as both current and maximum), schedules the
	 * first cast 20 to 54 ticks out and the first dodge 20 ticks out, and copies the request flags
	 * when a request exists. It then applies the tier stats with healing, marks the mob
	 * persistent, and names it, for example "T3 Fire Bandit", colored by tier and attribute.
	 */
	private static void initializeBandit(ServerLevel level, Monster bandit, SpawnRequest request) {
		int tier = request == null ? rollTier(bandit.getRandom()) : request.tier();
		String attribute = request == null ? rollAttribute(bandit.getRandom(), tier) : request.attribute();
		CompoundTag data = bandit.getPersistentData();
		data.putBoolean("ixnetix_bandit_initialized", true);
		data.putInt("ixnetix_bandit_tier", tier);
		data.putString("ixnetix_bandit_attribute", attribute);
		data.putDouble("ixnetix_bandit_max_mana", BASE_MANA[tier - 1]);
		data.putDouble("ixnetix_bandit_mana", BASE_MANA[tier - 1]);
		data.putLong("ixnetix_bandit_next_cast", level.getGameTime() + 20L + bandit.getRandom().nextInt(35));
		data.putLong("ixnetix_bandit_next_dodge", level.getGameTime() + 20L);
		if (request != null) {
			data.putBoolean("ixnetix_bandit_group_child", request.groupChild());
			data.putBoolean("ixnetix_bandit_command_spawn", request.commandSpawn());
		}
		applyTierStats(bandit, tier, true);
		bandit.setPersistenceRequired();
		bandit.setCustomName(Component.literal("T" + tier + " ").withStyle(tierColor(tier))
				.append(Component.literal(title(attribute) + " " + combatantName(bandit))
						.withStyle(attributeColor(attribute))));
		bandit.setCustomNameVisible(true);
		spawnArrival(level, bandit, attribute, tier);
	}

	/**
	 * Follow range is 28 + 5 per tier (43 at tier 3), the same radius findTarget searches.
	 * Knockback resistance is 0.08 per tier, which reaches 0.4 at tier 5, below the 0.55 cap. heal
	 * refills to the new maximum and is only used on first setup.
	 */
	private static void applyTierStats(Monster bandit, int tier, boolean heal) {
		int index = Mth.clamp(tier, 1, 5) - 1;
		setBaseValue(bandit, Attributes.MAX_HEALTH, BASE_HEALTH[index]);
		setBaseValue(bandit, Attributes.ATTACK_DAMAGE, BASE_DAMAGE[index]);
		setBaseValue(bandit, Attributes.ARMOR, BASE_ARMOR[index]);
		setBaseValue(bandit, Attributes.MOVEMENT_SPEED, BASE_SPEED[index]);
		setBaseValue(bandit, Attributes.FOLLOW_RANGE, 28.0 + tier * 5.0);
		setBaseValue(bandit, Attributes.KNOCKBACK_RESISTANCE, Math.min(0.55, tier * 0.08));
		if (heal)
			bandit.setHealth(bandit.getMaxHealth());
	}

	/**
	 * Entity types without the attribute are skipped instead of failing.
	 */
	private static void setBaseValue(LivingEntity entity, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = entity.getAttribute(attribute);
		if (instance != null)
			instance.setBaseValue(value);
	}

	/**
	 * Skips when 24 or more combatants of any faction are within 96 blocks. After the per-tier
	 * chance passes, tiers 1-2 add 1 to 3 members, tier 3 adds 1 to 2, and tiers 4-5 add exactly
	 * 1. Members spread evenly around a circle 2.5 to 5.5 blocks out, with up to 0.8 radians of
	 * jitter, and are spawned as group children of the leader's type, so they never roll a group
	 * of their own.
	 */
	private static void maybeSpawnGroup(ServerLevel level, Monster leader) {
		int activeCombatants = level.getEntitiesOfClass(Monster.class, leader.getBoundingBox().inflate(96.0),
				CloverBanditServerHandler::isCombatant).size();
		if (activeCombatants >= 24)
			return;
		int tier = tier(leader);
		if (leader.getRandom().nextDouble() >= GROUP_CHANCE[tier - 1])
			return;
		int maximumExtra = tier <= 2 ? 3 : tier == 3 ? 2 : 1;
		int extra = 1 + leader.getRandom().nextInt(maximumExtra);
		for (int i = 0; i < extra; i++) {
			// 78% of members share the leader's tier and the rest are one tier lower but at least
			// 1; 68% share the leader's attribute and the rest roll their own for their tier.
			int memberTier = leader.getRandom().nextDouble() < 0.78 ? tier : Math.max(1, tier - 1);
			String memberAttribute = leader.getRandom().nextDouble() < 0.68 ? attribute(leader)
					: rollAttribute(leader.getRandom(), memberTier);
			double angle = Math.PI * 2.0 * i / Math.max(1, extra) + leader.getRandom().nextDouble() * 0.8;
			double distance = 2.5 + leader.getRandom().nextDouble() * 3.0;
			BlockPos wanted = BlockPos.containing(leader.getX() + Math.cos(angle) * distance, leader.getY(),
					leader.getZ() + Math.sin(angle) * distance);
			BlockPos safe = safeGround(level, wanted, leader.blockPosition().getY());
			spawnCombatant(level, safe, new SpawnRequest(memberTier, memberAttribute, true, false, false),
					isMagicKnight(leader));
		}
	}

	private static BanditEntity spawnBandit(ServerLevel level, BlockPos pos, SpawnRequest request) {
		Monster bandit = spawnCombatant(level, pos, request, false);
		return bandit instanceof BanditEntity typedBandit ? typedBandit : null;
	}

    /**
     * Publishes the request in the ThreadLocal only for the duration of the spawn call, because
     * onEntityJoin runs during that call and reads it there. The finally block clears it, so a
     * later natural spawn on this thread is not mistaken for this one. The result is re-centered
     * on the block and returns null unless it is a combatant.
     */
    private static Monster spawnCombatant(ServerLevel level, BlockPos pos, SpawnRequest request, boolean magicKnight) {
        SPAWN_CONTEXT.set(request);
        try {
            Entity spawned = magicKnight
                    ? IxnetixModEntities.MAGIC_KNIGHT.get().spawn(level, pos, MobSpawnType.EVENT)
                    : IxnetixModEntities.BANDIT.get().spawn(level, pos, MobSpawnType.EVENT);
            if (!(spawned instanceof Monster bandit) || !isCombatant(bandit)) {
                return null;
            }
            bandit.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            return bandit;
        } finally {
            SPAWN_CONTEXT.remove();
        }
    }

    private static void maybeGiveBroom(ServerLevel level, Monster bandit) {
        int tier = tier(bandit);
        // The chance runs from 4% at tier 1 to 32% at tier 5.
        if (bandit.getRandom().nextDouble() >= BROOM_CHANCE[tier - 1]) {
            return;
        }
        giveBroom(level, bandit);
    }

    /**
     * Checks in order: bandits tagged for a dungeon room never get one, dungeon explorers mount
     * through DungeonExplorers, and a rider keeps its broom. Otherwise a still-valid owned broom
     * is re-mounted, or a new one is spawned 0.65 above the bandit. A new broom is linked both
     * ways, marked as the stored broom, starts with fresh flight state and a home at this spot,
     * and holds the decision for 100 ticks so combat logic does not land it at once.
     */
    private static void giveBroom(ServerLevel level, Monster bandit) {
        if (bandit.getPersistentData().contains("DungeonBanditRoom")) {
            return;
        }
        if (DungeonExplorers.explorer(bandit)) {
            DungeonExplorers.mountForTravel(level, bandit);
            return;
        }
        if (bandit.getVehicle() instanceof BroomEntityEntity) {
            return;
        }
        BroomEntityEntity existing = ownedBroom(level, bandit);
        if (existing != null) {
            existing.setOwner(bandit);
            existing.getPersistentData().putUUID("ixnetix_bandit_broom_owner", bandit.getUUID());
            bandit.startRiding(existing, true);
            bandit.getPersistentData().putLong("ixnetix_bandit_broom_decision_until", level.getGameTime() + 100L);
            return;
        }
        Entity spawned = IxnetixModEntities.BROOM_ENTITY.get().spawn(level, bandit.blockPosition().above(), MobSpawnType.EVENT);
        if (spawned instanceof BroomEntityEntity broom) {
            broom.setPos(bandit.getX(), bandit.getY() + 0.65, bandit.getZ());
            broom.setOwner(bandit);
            broom.getPersistentData().putUUID("ixnetix_bandit_broom_owner", bandit.getUUID());
            CompoundTag data = bandit.getPersistentData();
            data.putBoolean("ixnetix_bandit_stored_broom", true);
            data.putUUID("ixnetix_bandit_broom_entity_uuid", broom.getUUID());
            clearBroomFlightState(data);
            setBroomHome(level, bandit, bandit.getX(), bandit.getZ());
            bandit.startRiding(broom, true);
            data.putLong("ixnetix_bandit_broom_decision_until", level.getGameTime() + 100L);
            level.playSound(null, broom.blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 1.0F, 0.9F);
        }
    }

    /**
     * Resolves the stored broom UUID. An id whose entity is missing, dead, removed or owned by
     * someone else is deleted, so later calls skip the lookup.
     */
    private static BroomEntityEntity ownedBroom(ServerLevel level, Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        if (!data.hasUUID("ixnetix_bandit_broom_entity_uuid")) {
            return null;
        }
        Entity entity = level.getEntity(data.getUUID("ixnetix_bandit_broom_entity_uuid"));
        if (entity instanceof BroomEntityEntity broom && broom.isAlive() && !broom.isRemoved() && broom.isOwnedBy(bandit)) {
            return broom;
        }
        data.remove("ixnetix_bandit_broom_entity_uuid");
        return null;
    }

    /**
     * Per-tick AI for a combatant. DungeonExplorers.guard may remove the entity, hence the check
     * right after it. Mana regenerates before the bound and locked check, so a held combatant
     * still recovers mana while its movement, cast and dodge are cancelled. The exam duel knight
     * takes its target from the exam handler; everyone else uses findTarget.
     */
    private static void tickBandit(ServerLevel level, Monster bandit) {
        DungeonExplorers.guard(bandit);
        if (bandit.isRemoved()) {
            return;
        }
        long now = level.getGameTime();
        int tier = tier(bandit);
        regenerateMana(bandit, tier);
        if (CloverDarkBindingServerHandler.isBound(bandit) || CloverBlackHoleServerHandler.isMovementLocked(bandit)) {
            cancelBanditCombat(bandit, now);
            return;
        }
        boolean examDuel = CloverEntranceExamServerHandler.isExamDuelKnight(bandit);
        LivingEntity target = examDuel
                ? CloverEntranceExamServerHandler.examDuelTarget(level, bandit)
                : findTarget(level, bandit, tier);
        // Adding the entity id staggers aura particles across combatants; they appear every 24
        // ticks without a target and every 12 with one.
        if ((bandit.tickCount + bandit.getId()) % (target == null ? 24 : 12) == 0) {
            spawnAura(level, bandit, attribute(bandit), tier);
        }
        // Without a target a pending cast is dropped. Exam knights stand still. Explorers keep
        // exploring. Others may start a leisure flight from the ground, and any broom they ride
        // gets a patient landing request and an idle orbit.
        if (target == null) {
            bandit.setTarget(null);
            cancelPendingCast(bandit, now);
            if (examDuel) {
                bandit.getNavigation().stop();
                return;
            }
            if (DungeonExplorers.explorer(bandit)) {
                DungeonExplorers.explore(level, bandit);
            } else {
                if (!(bandit.getVehicle() instanceof BroomEntityEntity)) {
                    maybeStartRecreationalBroomFlight(level, bandit);
                }
                if (bandit.getVehicle() instanceof BroomEntityEntity broom) {
                    requestBroomLanding(level, bandit, broom, false);
                    controlBroom(level, broom, bandit, null);
                }
            }
            return;
        }
        // With a target, nearby allies are alerted (not in exam duels), the head turns faster at
        // higher tiers, and a stored broom may be mounted before movement is chosen.
        bandit.setTarget(target);
        if (!examDuel) {
            alertGroup(level, bandit, target);
        }
        bandit.getLookControl().setLookAt(target, 18.0F + tier * 4.0F, 18.0F);
        if (!examDuel && !(bandit.getVehicle() instanceof BroomEntityEntity) && shouldUseStoredBroom(level, bandit, target)) {
            giveBroom(level, bandit);
        }
        // In combat a leisure flight timer is cleared. Being close to a grounded target requests
        // an immediate landing; otherwise any landing in progress is cancelled so the broom keeps
        // fighting in the air.
        if (bandit.getVehicle() instanceof BroomEntityEntity broom) {
            bandit.getPersistentData().remove("ixnetix_bandit_broom_recreational_until");
            if (shouldLandForTarget(level, bandit, target)) {
                requestBroomLanding(level, bandit, broom, true);
            } else {
                cancelBroomLanding(bandit);
            }
            controlBroom(level, broom, bandit, target);
        } else {
            controlGroundMovement(level, bandit, target, tier);
        }
        // Casting and dodging run after movement in either mode, so a bandit on a broom still
        // casts and dodges.
        tickCasting(level, bandit, target, tier, now);
        maybeDodge(level, bandit, target, tier, now);
    }

    /**
     * Zeroes the velocity of the bandit and its broom and sets hurtMarked, so the stop is synced
     * to clients. It also ends dodge immunity, keeps the next dodge at least 10 ticks away and
     * drops any pending cast.
     */
    private static void cancelBanditCombat(Monster bandit, long now) {
        bandit.getNavigation().stop();
        bandit.setDeltaMovement(Vec3.ZERO);
        bandit.hasImpulse = true;
        bandit.hurtMarked = true;
        if (bandit.getVehicle() instanceof BroomEntityEntity broom) {
            broom.setDeltaMovement(Vec3.ZERO);
            broom.hasImpulse = true;
            broom.hurtMarked = true;
        }
        CompoundTag data = bandit.getPersistentData();
        data.remove("ixnetix_bandit_dodge_until");
        data.putLong("ixnetix_bandit_next_dodge", Math.max(data.getLong("ixnetix_bandit_next_dodge"), now + 10L));
        cancelPendingCast(bandit, now);
    }

    /**
     * Does nothing when no cast is pending. Mana paid at cast start is not refunded, and the next
     * cast is pushed to at least 20 ticks away.
     */
    private static void cancelPendingCast(Monster bandit, long now) {
        CompoundTag data = bandit.getPersistentData();
        if (data.getLong("ixnetix_bandit_cast_end") <= 0L) {
            return;
        }
        data.remove("ixnetix_bandit_cast_end");
        data.remove("ixnetix_bandit_cast_kind");
        data.remove("ixnetix_bandit_cast_target");
        data.putLong("ixnetix_bandit_next_cast", Math.max(data.getLong("ixnetix_bandit_next_cast"), now + 20L));
    }

    /**
     * Dungeon explorers simply take the nearest valid player within 24 blocks. Others keep their
     * current target while validAssignedTarget accepts it. Otherwise they search at most once
     * every 10 to 14 ticks (staggered by entity id), within their follow range, nearest first.
     * Only the 4 nearest candidates get a reachability check, which may pathfind, and the first
     * reachable one is returned.
     */
    private static LivingEntity findTarget(ServerLevel level, Monster bandit, int tier) {
        if (DungeonExplorers.explorer(bandit)) {
            return level.getEntitiesOfClass(
                            ServerPlayer.class,
                            bandit.getBoundingBox().inflate(24.0D),
                            p -> DungeonExplorers.validTarget(bandit, p)
                    )
                    .stream()
                    .min(Comparator.comparingDouble(bandit::distanceToSqr))
                    .orElse(null);
        }
        LivingEntity existing = bandit.getTarget();
        if (validAssignedTarget(bandit, existing)) {
            return existing;
        }
        long now = level.getGameTime();
        CompoundTag data = bandit.getPersistentData();
        if (now < data.getLong("ixnetix_bandit_next_target_search")) {
            return null;
        }
        data.putLong("ixnetix_bandit_next_target_search", now + 10L + Math.floorMod(bandit.getId(), 5));
        double range = 28.0 + tier * 5.0;
        List<LivingEntity> candidates = level.getEntitiesOfClass(
                LivingEntity.class,
                bandit.getBoundingBox().inflate(range),
                target -> validPreferredTargetType(bandit, target)
        );
        candidates.sort(Comparator.comparingDouble(bandit::distanceToSqr));
        int checked = 0;
        for (LivingEntity candidate : candidates) {
            if (canReachCombatTarget(bandit, candidate)) {
                return candidate;
            }
            if (++checked >= 4) {
                break;
            }
        }
        return null;
    }

    /**
     * The checks run in an order that matters. Explorer and exam vetoes come first, then basic
     * validity. An assigned opponent is then accepted whatever its faction or game mode. Magic
     * knights drop AstaEntity targets, same-faction combatants and creative or spectator players
     * are refused, and everything left must pass the cached reachability check.
     */
    private static boolean validAssignedTarget(Monster attacker, LivingEntity target) {
        if (!DungeonExplorers.validTarget(attacker, target)) {
            return false;
        }
        if (CloverEntranceExamServerHandler.blocksExamInteraction(attacker, target)) {
            return false;
        }
        if (target == null || !target.isAlive() || target == attacker || target instanceof BroomEntityEntity) {
            return false;
        }
        if (CloverCharacterCombat.assignedOpponent(attacker, target)) {
            return true;
        }
        if (isMagicKnight(attacker) && target instanceof AstaEntity) {
            return false;
        }
        if (isCombatant(target) && sameFaction(attacker, target)) {
            return false;
        }
        if (target instanceof ServerPlayer player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        return canReachCombatTarget(attacker, target);
    }

    /**
     * Decides what a fresh search may pick. Knights only look for bandits. Bandits look for
     * knights, the listed named characters and survival or adventure players. Anything else can
     * still be kept through validAssignedTarget once it has been assigned elsewhere, for example
     * by alertGroup.
     */
    private static boolean validPreferredTargetType(Monster attacker, LivingEntity target) {
        if (CloverEntranceExamServerHandler.blocksExamInteraction(attacker, target)) {
            return false;
        }
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (isMagicKnight(attacker)) {
            return target instanceof BanditEntity;
        }
        if (target instanceof MagicKnightEntity
                || target instanceof AstaEntity
                || target instanceof YamiEntity
                || target instanceof YamiDarkTriadEntity
                || target instanceof YamiFinalArcEntity) {
            return true;
        }
        return target instanceof ServerPlayer player && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Within 3 blocks with line of sight the answer is true and nothing is cached. Otherwise the
     * result is cached per target for 20 ticks. A rider counts as reaching anything in sight. On
     * foot, a full path (accuracy 0) must reach the target, or the bandit must have a stored broom
     * and line of sight. The ground-only result is stored separately for shouldUseStoredBroom.
     */
    private static boolean canReachCombatTarget(Monster attacker, LivingEntity target) {
        if (attacker.distanceToSqr(target) <= 9.0D && attacker.hasLineOfSight(target)) {
            return true;
        }
        CompoundTag data = attacker.getPersistentData();
        long now = attacker.level().getGameTime();
        if (data.hasUUID("ixnetix_combat_reachability_target")
                && data.getUUID("ixnetix_combat_reachability_target").equals(target.getUUID())
                && now < data.getLong("ixnetix_combat_next_reachability_check")) {
            return data.getBoolean("ixnetix_combat_reachability_result");
        }
        boolean groundReachable;
        boolean reachable;
        if (attacker.getVehicle() instanceof BroomEntityEntity) {
            groundReachable = false;
            reachable = attacker.hasLineOfSight(target);
        } else {
            Path path = attacker.getNavigation().createPath(target, 0);
            groundReachable = path != null && path.canReach();
            reachable = groundReachable || (hasStoredBroom(attacker) && attacker.hasLineOfSight(target));
        }
        data.putUUID("ixnetix_combat_reachability_target", target.getUUID());
        data.putBoolean("ixnetix_combat_reachability_result", reachable);
        data.putBoolean("ixnetix_combat_reachability_ground_result", groundReachable);
        data.putLong("ixnetix_combat_next_reachability_check", now + 20L);
        return reachable;
    }

    /**
     * Decides whether a monster's zone, blast or projectile hurts an entity. Bandit spells hurt
     * any living non-bandit except brooms and the caster. Knight spells hurt bandits and assigned
     * opponents, but spare AstaEntity unless assigned. Knight spells hurt anything else only when
     * it is the knight's current target or last attacker and validAssignedTarget also accepts it.
     */
    private static boolean canDamageWithFactionSpell(Monster caster, LivingEntity target) {
        if (CloverEntranceExamServerHandler.blocksExamInteraction(caster, target)) {
            return false;
        }
        if (target == null || !target.isAlive() || target == caster || target instanceof BroomEntityEntity) {
            return false;
        }
        if (CloverCharacterCombat.assignedOpponent(caster, target)) {
            return true;
        }
        if (isMagicKnight(caster) && target instanceof AstaEntity) {
            return false;
        }
        if (isMagicKnight(caster)) {
            if (target instanceof BanditEntity) {
                return true;
            }
            return validAssignedTarget(caster, target)
                    && (caster.getTarget() == target || caster.getLastHurtByMob() == target);
        }
        return !(target instanceof BanditEntity);
    }

    private static boolean isCombatant(Entity entity) {
        return entity instanceof BanditEntity || entity instanceof MagicKnightEntity;
    }

    private static boolean isMagicKnight(Entity entity) {
        return entity instanceof MagicKnightEntity;
    }

    /**
     * Any two non-knights compare equal, including a bandit and a player, so every caller applies
     * it only after confirming that the other entity is a combatant.
     */
    private static boolean sameFaction(Entity first, Entity second) {
        return isMagicKnight(first) == isMagicKnight(second);
    }

    private static String combatantName(Entity entity) {
        return combatantName(isMagicKnight(entity));
    }

    private static String combatantName(boolean magicKnight) {
        return magicKnight ? "Magic Knight" : "Bandit";
    }

    /**
     * Runs at most once every 30 to 39 ticks per source. The help radius is 65% of follow range,
     * clamped to 16..32; at tier 3 that is 43 * 0.65 = 27.95 blocks. Up to 4 same-faction
     * combatants that have no target of their own, and that validAssignedTarget allows to fight
     * this target, are given it.
     */
    private static void alertGroup(ServerLevel level, Monster source, LivingEntity target) {
        CompoundTag data = source.getPersistentData();
        long now = level.getGameTime();
        if (now < data.getLong("ixnetix_bandit_next_group_alert")) {
            return;
        }
        data.putLong("ixnetix_bandit_next_group_alert", now + 30L + Math.floorMod(source.getId(), 10));
        double helpRange = Mth.clamp(source.getAttributeValue(Attributes.FOLLOW_RANGE) * 0.65D, 16.0D, 32.0D);
        int helpers = 0;
        for (Monster ally : level.getEntitiesOfClass(
                Monster.class,
                source.getBoundingBox().inflate(helpRange),
                other -> other != source && other.isAlive() && isCombatant(other) && sameFaction(source, other)
        )) {
            if (ally.getTarget() != null || !validAssignedTarget(ally, target)) {
                continue;
            }
            ally.setTarget(target);
            if (++helpers >= 4) {
                break;
            }
        }
    }

    /**
     * Stands still while a cast is in progress. Within 15 blocks and in sight, the bandit strafes
     * instead of pathing. The motion is built in the frame given by SixSurfaceGravity.toLocal,
     * flattened, converted back with toWorld, and added only if the moved box is free. Otherwise
     * it navigates to the target at a speed of 1 + 0.05 per tier.
     */
    private static void controlGroundMovement(ServerLevel level, Monster bandit, LivingEntity target, int tier) {
        if (bandit.getPersistentData().getLong("ixnetix_bandit_cast_end") > level.getGameTime()) {
            bandit.getNavigation().stop();
            return;
        }
        double distance = bandit.distanceTo(target);
        if (bandit.hasLineOfSight(target) && distance <= 15.0) {
            bandit.getNavigation().stop();
            Vec3 away = SixSurfaceGravity.toLocal(bandit, bandit.position().subtract(target.position()));
            if (away.lengthSqr() < 0.0001) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            away = new Vec3(away.x, 0.0, away.z).normalize();
            Vec3 tangent = new Vec3(-away.z, 0.0, away.x);
            // One bit of the UUID picks a fixed circling direction per bandit, so it does not flip
            // sides from tick to tick.
            double side = ((bandit.getUUID().getLeastSignificantBits() >> 3) & 1L) == 0L ? 1.0 : -1.0;
            // away points from the target to the bandit, so the positive value retreats under 5
            // blocks, the negative one closes in beyond 10, and between the two the bandit only
            // circles.
            double forward = distance < 5.0 ? 0.17 : distance > 10.0 ? -0.11 : 0.0;
            Vec3 motion = tangent.scale(side * (0.075 + tier * 0.008)).add(away.scale(forward));
            motion = SixSurfaceGravity.toWorld(bandit, motion);
            if (level.noCollision(bandit, bandit.getBoundingBox().move(motion))) {
                bandit.setDeltaMovement(bandit.getDeltaMovement().add(motion));
            }
            return;
        }
        bandit.getNavigation().moveTo(target, 1.0 + tier * 0.05);
    }

    /**
     * Picks a point to fly toward in one of three modes: the stored landing spot, an idle orbit 5
     * blocks around home, or a combat orbit around the target. An active escape overrides all
     * three. Velocity keeps 58% of the old motion and adds 42% of the wanted motion, and is then
     * forced back inside the height band. A landing broom within 0.75 blocks of its spot is
     * stored.
     */
    private static void controlBroom(ServerLevel level, BroomEntityEntity broom, Monster bandit, LivingEntity target) {
        // Re-asserts ownership and re-mounts if the broom's owner changed, then refreshes the
        // links both ways each tick.
        if (!broom.isOwnedBy(bandit)) {
            broom.setOwner(bandit);
            bandit.startRiding(broom, true);
        }
        rememberBroom(bandit, broom);
        // A broom that was not spawned through giveBroom gets its home at its current position on
        // the first tick it is controlled.
        if (!bandit.getPersistentData().getBoolean("ixnetix_bandit_broom_home_set")) {
            setBroomHome(level, bandit, (double) broom.getX(), (double) broom.getZ());
        }
        broom.setNoGravity(true);
        CompoundTag data = bandit.getPersistentData();
        boolean landing = data.getBoolean("ixnetix_bandit_broom_landing");
        Vec3 desired;
        double lowerLimit;
        double upperLimit;
        if (landing) {
            desired = new Vec3(data.getDouble("ixnetix_bandit_broom_landing_x"), data.getDouble("ixnetix_bandit_broom_landing_y"), data.getDouble("ixnetix_bandit_broom_landing_z"));
            // The landing band runs from just under the landing Y to at least 3 above the broom.
            // The height push and clamp below are skipped while landing, so these limits do not
            // force the broom up or down.
            lowerLimit = Math.max((double) level.getMinBuildHeight() + 0.25D, desired.y - 0.25D);
            upperLimit = Math.min((double) level.getMaxBuildHeight() - 2.0D, Math.max((double) broom.getY() + 3.0D, desired.y + 6.0D));
        } else if (target == null) {
            // The idle orbit advances 0.018 radians per tick and is offset by id % 19 and the
            // stored orbit phase, so bandits sharing a home spread out and an escape moves the
            // orbit on.
            double angle = (double) level.getGameTime() * 0.018D + (double) (bandit.getId() % 19) + data.getDouble("ixnetix_bandit_broom_orbit_phase");
            double homeX = data.getDouble("ixnetix_bandit_broom_home_x");
            double homeY = data.getDouble("ixnetix_bandit_broom_home_y");
            double homeZ = data.getDouble("ixnetix_bandit_broom_home_z");
            int localGroundY = groundY(level, (double) broom.getX(), (double) broom.getZ());
            lowerLimit = Math.max((double) level.getMinBuildHeight() + 2.0D, (double) localGroundY + 2.5D);
            upperLimit = (double) localGroundY + 25.0D;
            // With home ground at Y 64 the idle height bobs around 69 by 0.75, always kept between
            // 2.5 above local ground and 24 above it (one below the upper limit).
            double idleY = Mth.clamp(homeY + 5.0D + Math.sin(angle * 0.7D) * 0.75D, lowerLimit, upperLimit - 1.0D);
            desired = new Vec3(homeX + Math.cos(angle) * 5.0D, idleY, homeZ + Math.sin(angle) * 5.0D);
        } else {
            // The combat orbit turns faster at higher tiers (0.024 + 0.002 per tier radians per
            // tick), with a radius of 9 + 0.8 per tier; at tier 3 that is 11.4 blocks.
            double angle = (double) level.getGameTime() * (0.024D + (double) tier(bandit) * 0.002D) + (double) (bandit.getId() % 23) + data.getDouble("ixnetix_bandit_broom_orbit_phase");
            double radius = 9.0D + (double) tier(bandit) * 0.8D;
            double combatY;
            // Against a target on a broom, the band is measured from the higher of the two ground
            // heights under the brooms: 3 to 18 above it, cruising at 9 with a 2-block bob.
            if (target.getVehicle() instanceof BroomEntityEntity targetBroom) {
                int duelGroundY = Math.max(groundY(level, (double) broom.getX(), (double) broom.getZ()), groundY(level, (double) targetBroom.getX(), (double) targetBroom.getZ()));
                lowerLimit = Math.max((double) level.getMinBuildHeight() + 2.0D, (double) duelGroundY + 3.0D);
                upperLimit = (double) duelGroundY + 18.0D;
                combatY = Mth.clamp((double) duelGroundY + 9.0D + Math.sin(angle * 0.7D) * 2.0D, lowerLimit, upperLimit);
            } else {
                // Against a grounded target, the band runs from 8 below the target to 16 above it,
                // aiming at 4.5 above with a 1.8-block bob.
                lowerLimit = target.getY() - 8.0D;
                upperLimit = target.getY() + 16.0D;
                combatY = Mth.clamp(target.getY() + 4.5D + Math.sin(angle * 0.7D) * 1.8D, lowerLimit, upperLimit);
            }
            desired = new Vec3(target.getX() + Math.cos(angle) * radius, combatY, target.getZ() + Math.sin(angle) * radius);
        }
        Vec3 escape = activeBroomEscape(level, broom, bandit);
        if (escape != null) {
            desired = escape;
            // An escape also turns landing off for this tick, so the height rules apply while
            // escaping.
            landing = false;
        }
        Vec3 beforeMove = broom.position();
        Vec3 delta = desired.subtract(broom.position());
        // The speed cap is 0.82 when escaping, 0.46 when landing, 0.74 when more than 10 blocks of
        // height remain, and 0.58 otherwise. The wanted speed is 0.12 + 0.045 per block of
        // distance; at 5 blocks that is 0.345, and it reaches the 0.58 cap at about 10.2 blocks.
        double maximumSpeed = escape != null ? 0.82D : (landing ? 0.46D : (Math.abs(delta.y) > 10.0D ? 0.74D : 0.58D));
        Vec3 wantedVelocity = delta.lengthSqr() < 0.01D ? Vec3.ZERO : delta.normalize().scale(Math.min(maximumSpeed, 0.12D + delta.length() * 0.045D));
        Vec3 velocity = broom.getDeltaMovement().scale(0.58D).add(wantedVelocity.scale(0.42D));
        // Outside the band the vertical speed is forced to at least 0.32 downward or 0.28 upward,
        // unless the broom is landing.
        if (!landing && broom.getY() > upperLimit) {
            velocity = new Vec3(velocity.x, Math.min(-0.32D, velocity.y), velocity.z);
        } else if (!landing && broom.getY() < lowerLimit) {
            velocity = new Vec3(velocity.x, Math.max(0.28D, velocity.y), velocity.z);
        }
        // When the next move would collide, horizontal speed is cut to 35% and the broom climbs or
        // dives 0.22 toward the desired height; while landing it always climbs 0.24.
        boolean blocked = !level.noCollision(broom, broom.getBoundingBox().move(velocity));
        if (blocked) {
            double verticalEscape = landing ? 0.24D : (desired.y < broom.getY() ? -0.22D : 0.22D);
            velocity = new Vec3(velocity.x * 0.35D, verticalEscape, velocity.z * 0.35D);
        }
        broom.setDeltaMovement(velocity);
        broom.move(MoverType.SELF, velocity);
        if (!landing) {
            // The clamp is applied after the move, and clampBroomHeight only snaps the broom back
            // when the correction itself is collision free.
            clampBroomHeight(level, broom, lowerLimit, upperLimit);
        }
        // Fall distance is cleared for both broom and rider each tick, so no fall damage builds up
        // in flight or on dismount.
        broom.fallDistance = 0.0F;
        bandit.fallDistance = 0.0F;
        // 0.5625 is 0.75 squared, the landing arrival distance.
        if (landing && broom.position().distanceToSqr(desired) <= 0.5625D) {
            storeBroom(level, broom, bandit, desired);
            return;
        }
        // Stuck detection runs only when the broom did not land, comparing this tick's movement
        // with what was wanted.
        updateBroomStuck(level, broom, bandit, desired, beforeMove, wantedVelocity, blocked, lowerLimit, upperLimit, landing);
        if (velocity.horizontalDistanceSqr() > 0.0001D) {
            // Yaw comes from the horizontal velocity, converted from radians to degrees (57.29...
            // is 180 over pi) and shifted by -90 to Minecraft's yaw convention; the rider's body
            // follows the broom.
            float yaw = (float) (Mth.atan2(velocity.z, velocity.x) * 57.29577951308232D) - 90.0F;
            broom.setYRot(yaw);
            bandit.setYRot(yaw);
            bandit.yBodyRot = yaw;
        }
        // Bit 1 of tickCount is clear on two ticks out of every four, so the trail of attribute
        // dust and cloud puffs is drawn at half rate, 0.7 blocks behind the motion.
        if ((broom.tickCount & 2) == 0) {
            Vec3 back = velocity.lengthSqr() < 0.0001D ? Vec3.ZERO : velocity.normalize().scale(-0.7D);
            level.sendParticles(attributeDust(attribute(bandit), 0.8F), broom.getX() + back.x, broom.getY() + 0.2D, broom.getZ() + back.z, 1, 0.12D, 0.08D, 0.12D, 0.02D);
            level.sendParticles(ParticleTypes.CLOUD, broom.getX() + back.x, broom.getY() + 0.12D, broom.getZ() + back.z, 1, 0.08D, 0.04D, 0.08D, 0.015D);
        }
    }

    private static boolean hasStoredBroom(Monster bandit) {
        return bandit.getPersistentData().getBoolean("ixnetix_bandit_stored_broom");
    }

    /**
     * Derived once from the UUID and then cached in the tag. The two UUID halves are XORed and
     * reduced to 0..99: below 35 gives style 0, below 75 style 1, and the rest style 2. The style
     * sets leisure flight timing, landing distance and how long an idle rider waits before
     * landing; style 0 flies least and lands soonest.
     */
    private static int broomStyle(Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        if (data.contains("ixnetix_bandit_broom_style")) {
            return Mth.clamp(data.getInt("ixnetix_bandit_broom_style"), 0, 2);
        }
        long mixedUuid = bandit.getUUID().getMostSignificantBits() ^ bandit.getUUID().getLeastSignificantBits();
        int roll = (int) Math.floorMod(mixedUuid, 100L);
        int style = roll < 35 ? 0 : (roll < 75 ? 1 : 2);
        data.putInt("ixnetix_bandit_broom_style", style);
        return style;
    }

    /**
     * Requires a stored broom. The first call only schedules a time. When that time comes, the
     * bandit needs 4 blocks of headroom or retries in 100 ticks. After mounting, the flight lasts
     * 70-119 ticks for style 0, 160-259 for style 1 and 320-499 for style 2. The schedule key is
     * removed so that storeBroom can set the next one after landing.
     */
    private static void maybeStartRecreationalBroomFlight(ServerLevel level, Monster bandit) {
        if (!hasStoredBroom(bandit)) {
            return;
        }
        CompoundTag data = bandit.getPersistentData();
        long now = level.getGameTime();
        if (!data.contains("ixnetix_bandit_next_broom_recreational_flight")) {
            scheduleNextRecreationalFlight(level, bandit);
            return;
        }
        if (now < data.getLong("ixnetix_bandit_next_broom_recreational_flight")) {
            return;
        }
        if (!hasBroomTakeoffClearance(level, bandit)) {
            data.putLong("ixnetix_bandit_next_broom_recreational_flight", now + 100L);
            return;
        }
        int style = broomStyle(bandit);
        giveBroom(level, bandit);
        if (!(bandit.getVehicle() instanceof BroomEntityEntity)) {
            return;
        }
        int duration = switch (style) {
            case 0 -> 70 + bandit.getRandom().nextInt(50);
            case 1 -> 160 + bandit.getRandom().nextInt(100);
            default -> 320 + bandit.getRandom().nextInt(180);
        };
        data.putLong("ixnetix_bandit_broom_recreational_until", now + duration);
        data.remove("ixnetix_bandit_next_broom_recreational_flight");
    }

    /**
     * The delay before the next leisure flight is 600-1200 ticks for style 0, 300-700 for style 1
     * and 140-360 for style 2.
     */
    private static void scheduleNextRecreationalFlight(ServerLevel level, Monster bandit) {
        int style = broomStyle(bandit);
        int delay = switch (style) {
            case 0 -> 600 + bandit.getRandom().nextInt(601);
            case 1 -> 300 + bandit.getRandom().nextInt(401);
            default -> 140 + bandit.getRandom().nextInt(221);
        };
        bandit.getPersistentData().putLong("ixnetix_bandit_next_broom_recreational_flight", level.getGameTime() + delay);
    }

    /**
     * Each of the bandit's bounding boxes raised by 1, 2, 3 and 4 blocks must be free for takeoff.
     */
    private static boolean hasBroomTakeoffClearance(ServerLevel level, Monster bandit) {
        for (int rise = 1; rise <= 4; rise++) {
            if (!level.noCollision(bandit, bandit.getBoundingBox().move(0.0D, rise, 0.0D))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The count is cached for 20 to 26 ticks (staggered by id). It looks 14 blocks out
     * horizontally and 7 vertically and stops counting at 4, because callers only compare it with
     * 3.
     */
    private static int nearbyThreatCount(ServerLevel level, Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        long now = level.getGameTime();
        if (now < data.getLong("ixnetix_bandit_next_threat_count")) {
            return data.getInt("ixnetix_bandit_cached_threat_count");
        }
        int threats = 0;
        for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, bandit.getBoundingBox().inflate(14.0D, 7.0D, 14.0D), entity -> entity != bandit && entity.isAlive())) {
            if (isThreatToCombatant(bandit, nearby) && ++threats >= 4) {
                break;
            }
        }
        data.putInt("ixnetix_bandit_cached_threat_count", threats);
        data.putLong("ixnetix_bandit_next_threat_count", now + 20L + (long) Math.floorMod(bandit.getId(), 7));
        return threats;
    }

    /**
     * Opposing combatants always count. So do the bandit's own target and last attacker, and any
     * mob targeting it. Survival or adventure players count for bandits but never for knights,
     * unless they are the knight's target or attacker.
     */
    private static boolean isThreatToCombatant(Monster bandit, LivingEntity other) {
        if (isCombatant(other)) {
            return !sameFaction(bandit, other);
        }
        if (bandit.getTarget() == other || bandit.getLastHurtByMob() == other) {
            return true;
        }
        if (other instanceof Mob mob) {
            return mob.getTarget() == bandit;
        }
        return other instanceof ServerPlayer player && !isMagicKnight(bandit) && !player.isCreative() && !player.isSpectator();
    }

    /**
     * Holds during the decision period unless 3 or more threats are near. With 3 or more threats
     * it mounts if there is headroom. It also mounts when the target rides a broom. A target 18 or
     * more blocks away (324 is 18 squared) or more than 6 blocks higher or lower needs only line
     * of sight. Closer targets need the cached check for this same target to have found no ground
     * path, plus line of sight.
     */
    private static boolean shouldUseStoredBroom(ServerLevel level, Monster bandit, LivingEntity target) {
        if (!hasStoredBroom(bandit) || target == null) {
            return false;
        }
        if (level.getGameTime() < bandit.getPersistentData().getLong("ixnetix_bandit_broom_decision_until") && nearbyThreatCount(level, bandit) < 3) {
            return false;
        }
        if (nearbyThreatCount(level, bandit) >= 3 && hasBroomTakeoffClearance(level, bandit)) {
            return true;
        }
        if (target.getVehicle() instanceof BroomEntityEntity) {
            return true;
        }
        double distanceSquared = bandit.distanceToSqr(target);
        if (distanceSquared >= 324.0D || Math.abs(target.getY() - bandit.getY()) > 6.0D) {
            return bandit.hasLineOfSight(target);
        }
        CompoundTag data = bandit.getPersistentData();
        return data.hasUUID("ixnetix_combat_reachability_target") && data.getUUID("ixnetix_combat_reachability_target").equals(target.getUUID()) && !data.getBoolean("ixnetix_combat_reachability_ground_result") && bandit.hasLineOfSight(target);
    }

    /**
     * Never lands with 3 or more threats near or during the decision hold. Landing distance is 12
     * blocks for style 0, 8 for style 1 and 4.5 for style 2. The target must be on the ground and
     * not riding, within that distance, within 5.5 blocks of height and in sight. A style 1 rider
     * with a grounded target 7 blocks away lands.
     */
    private static boolean shouldLandForTarget(ServerLevel level, Monster bandit, LivingEntity target) {
        if (nearbyThreatCount(level, bandit) >= 3) {
            return false;
        }
        if (level.getGameTime() < bandit.getPersistentData().getLong("ixnetix_bandit_broom_decision_until")) {
            return false;
        }
        double landingDistance = switch (broomStyle(bandit)) {
            case 0 -> 12.0D;
            case 1 -> 8.0D;
            default -> 4.5D;
        };
        return target != null && !(target.getVehicle() instanceof BroomEntityEntity) && target.onGround() && bandit.distanceToSqr(target) <= landingDistance * landingDistance && Math.abs(target.getY() - bandit.getY()) <= 5.5D && bandit.hasLineOfSight(target);
    }

    /**
     * A patient request waits for any leisure flight to end. It then starts an idle timer on the
     * first call and lands once 40, 120 or 360 ticks have passed, by style. An immediate request
     * skips the wait and clears the timer. An existing landing destination is never replaced here.
     */
    private static void requestBroomLanding(ServerLevel level, Monster bandit, BroomEntityEntity broom, boolean immediate) {
        CompoundTag data = bandit.getPersistentData();
        long now = level.getGameTime();
        if (!immediate) {
            if (now < data.getLong("ixnetix_bandit_broom_recreational_until")) {
                return;
            }
            if (!data.contains("ixnetix_bandit_broom_idle_since")) {
                data.putLong("ixnetix_bandit_broom_idle_since", now);
                return;
            }
            int waitLimit = switch (broomStyle(bandit)) {
                case 0 -> 40;
                case 1 -> 120;
                default -> 360;
            };
            if (now - data.getLong("ixnetix_bandit_broom_idle_since") < waitLimit) {
                return;
            }
        } else {
            data.remove("ixnetix_bandit_broom_idle_since");
        }
        if (data.getBoolean("ixnetix_bandit_broom_landing")) {
            return;
        }
        setBroomLandingDestination(level, bandit, broom);
    }

    /**
     * Finds ground under the broom's column and a standable spot near it through safeGround. The
     * landing point is the block center at feet Y + 0.52, where the broom sits over the rider's
     * feet; storeBroom subtracts the same 0.52. Any escape and the stuck counter are reset.
     */
    private static void setBroomLandingDestination(ServerLevel level, Monster bandit, BroomEntityEntity broom) {
        int surfaceY = groundY(level, (double) broom.getX(), (double) broom.getZ());
        BlockPos feet = safeGround(level, BlockPos.containing((double) broom.getX(), surfaceY, (double) broom.getZ()), surfaceY);
        CompoundTag data = bandit.getPersistentData();
        data.putBoolean("ixnetix_bandit_broom_landing", true);
        data.putDouble("ixnetix_bandit_broom_landing_x", (double) feet.getX() + 0.5D);
        data.putDouble("ixnetix_bandit_broom_landing_y", (double) feet.getY() + 0.52D);
        data.putDouble("ixnetix_bandit_broom_landing_z", (double) feet.getZ() + 0.5D);
        data.remove("ixnetix_bandit_broom_escape_until");
        data.putInt("ixnetix_bandit_broom_stuck_ticks", 0);
    }

    private static void cancelBroomLanding(Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        data.remove("ixnetix_bandit_broom_idle_since");
        data.remove("ixnetix_bandit_broom_landing");
        data.remove("ixnetix_bandit_broom_landing_x");
        data.remove("ixnetix_bandit_broom_landing_y");
        data.remove("ixnetix_bandit_broom_landing_z");
    }

    /**
     * Called every controlled tick. It keeps the stored flag, the broom's UUID and the broom's
     * owner tag in step, and fixes the style if it was not yet cached.
     */
    private static void rememberBroom(Monster bandit, BroomEntityEntity broom) {
        CompoundTag data = bandit.getPersistentData();
        data.putBoolean("ixnetix_bandit_stored_broom", true);
        data.putUUID("ixnetix_bandit_broom_entity_uuid", broom.getUUID());
        broom.getPersistentData().putUUID("ixnetix_bandit_broom_owner", bandit.getUUID());
        broomStyle(bandit);
    }

    /**
     * Landing removes the broom entity; the bandit keeps only the stored flag, so giveBroom spawns
     * a fresh broom next time. It places the bandit on the landing feet position and starts a
     * 100-tick decision hold. It clears flight state and the reachability cache so the next check
     * pathfinds on foot, resets home and schedules the next leisure flight.
     */
    private static void storeBroom(ServerLevel level, BroomEntityEntity broom, Monster bandit, Vec3 broomDestination) {
        CompoundTag data = bandit.getPersistentData();
        double feetY = broomDestination.y - 0.52D;
        bandit.stopRiding();
        bandit.setPos(broomDestination.x, feetY, broomDestination.z);
        bandit.setDeltaMovement(Vec3.ZERO);
        bandit.fallDistance = 0.0F;
        bandit.getNavigation().stop();
        broom.setDeltaMovement(Vec3.ZERO);
        broom.getPersistentData().remove("ixnetix_bandit_broom_owner");
        broom.discard();
        data.putBoolean("ixnetix_bandit_stored_broom", true);
        data.remove("ixnetix_bandit_broom_entity_uuid");
        data.putLong("ixnetix_bandit_broom_decision_until", level.getGameTime() + 100L);
        clearBroomFlightState(data);
        clearReachabilityCache(data);
        setBroomHome(level, bandit, bandit.getX(), bandit.getZ());
        scheduleNextRecreationalFlight(level, bandit);
        level.sendParticles(attributeDust(attribute(bandit), 0.8F), bandit.getX(), bandit.getY() + 0.55D, bandit.getZ(), 7, 0.32D, 0.28D, 0.32D, 0.025D);
        level.playSound(null, bandit.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.HOSTILE, 0.8F, 1.25F);
    }

    /**
     * Returns the escape point while its timer runs and the broom is still more than 1.5 blocks
     * from it (2.25 is 1.5 squared); otherwise it clears the escape and returns null.
     */
    private static Vec3 activeBroomEscape(ServerLevel level, BroomEntityEntity broom, Monster bandit) {
        CompoundTag data = bandit.getPersistentData();
        long now = level.getGameTime();
        if (now >= data.getLong("ixnetix_bandit_broom_escape_until")) {
            clearBroomEscape(data);
            return null;
        }
        Vec3 destination = new Vec3(data.getDouble("ixnetix_bandit_broom_escape_x"), data.getDouble("ixnetix_bandit_broom_escape_y"), data.getDouble("ixnetix_bandit_broom_escape_z"));
        if (broom.position().distanceToSqr(destination) <= 2.25D) {
            clearBroomEscape(data);
            return null;
        }
        return destination;
    }

    /**
     * Counts only while the broom is trying to move: the goal must be more than 2.5 blocks away
     * and the wanted speed above 0.08. A blocked tick adds 3 and a tick moving less than 0.025
     * blocks adds 1; otherwise the count falls by 2. At 12, for example after four blocked ticks
     * in a row, the count resets and either the landing spot is recomputed or an escape begins.
     */
    private static void updateBroomStuck(ServerLevel level, BroomEntityEntity broom, Monster bandit, Vec3 desired, Vec3 beforeMove, Vec3 wantedVelocity, boolean blocked, double lowerLimit, double upperLimit, boolean landing) {
        CompoundTag data = bandit.getPersistentData();
        double movedSquared = broom.position().distanceToSqr(beforeMove);
        boolean tryingToMove = desired.distanceToSqr(beforeMove) > 6.25D && wantedVelocity.lengthSqr() > 0.0064D;
        int stuckTicks = data.getInt("ixnetix_bandit_broom_stuck_ticks");
        if (tryingToMove && (blocked || movedSquared < 0.0006250000000000001D)) {
            stuckTicks += blocked ? 3 : 1;
        } else {
            stuckTicks = Math.max(0, stuckTicks - 2);
        }
        if (stuckTicks < 12) {
            data.putInt("ixnetix_bandit_broom_stuck_ticks", stuckTicks);
            return;
        }
        data.putInt("ixnetix_bandit_broom_stuck_ticks", 0);
        if (landing) {
            setBroomLandingDestination(level, bandit, broom);
            return;
        }
        beginBroomEscape(level, broom, bandit, lowerLimit, upperLimit);
    }

    // Picks a free, unobstructed point around the broom to dodge towards, trying several heights and angles.
    private static void beginBroomEscape(ServerLevel level, BroomEntityEntity broom, Monster bandit, double lowerLimit,
            double upperLimit) {
        CompoundTag data = bandit.getPersistentData();
        Vec3 origin = broom.position();
        double startAngle = bandit.getRandom().nextDouble() * 3.141592653589793 * 2.0;
        Vec3 selected = null;
        // Heights are tried in this order: 4.5 up, 2.5 down, 7 up, then 1.5 up. At each height, 8
        // directions 45 degrees apart are tried from a random start, alternating 6 and 8 blocks
        // out. The first point whose moved box is free and whose straight ray from the broom hits
        // no block wins.
        double[] heights = {4.5, -2.5, 7.0, 1.5};
        for (double height : heights) {
            for (int step = 0; step < 8; step++) {
                double angle = startAngle + step * 3.141592653589793 / 4.0;
                double radius = step % 2 == 0 ? 6.0 : 8.0;
                double y = Mth.clamp(origin.y + height, lowerLimit + 0.5, upperLimit - 0.5);
                Vec3 candidate = new Vec3(origin.x + Math.cos(angle) * radius, y,
                        origin.z + Math.sin(angle) * radius);
                Vec3 movement = candidate.subtract(origin);
                if (!level.noCollision(broom, broom.getBoundingBox().move(movement))) {
                    continue;
                }
                BlockHitResult hit = level.clip(new ClipContext(origin, candidate, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, broom));
                if (hit.getType() != HitResult.Type.MISS) {
                    continue;
                }
                selected = candidate;
                break;
            }
            if (selected != null) {
                break;
            }
        }
        // If no candidate passes, the broom simply rises 4 blocks, still clamped inside the band.
        if (selected == null) {
            selected = new Vec3(origin.x, Mth.clamp(origin.y + 4.0, lowerLimit + 0.5, upperLimit - 0.5), origin.z);
        }
        data.putDouble("ixnetix_bandit_broom_escape_x", selected.x);
        data.putDouble("ixnetix_bandit_broom_escape_y", selected.y);
        data.putDouble("ixnetix_bandit_broom_escape_z", selected.z);
        // An escape lasts at most 45 ticks. The orbit phase also shifts by 1.15 to 3.0 radians, so
        // the broom resumes its orbit at a different point instead of flying back into the same
        // obstacle.
        data.putLong("ixnetix_bandit_broom_escape_until", level.getGameTime() + 45L);
        data.putDouble("ixnetix_bandit_broom_orbit_phase",
                data.getDouble("ixnetix_bandit_broom_orbit_phase") + 1.15 + bandit.getRandom().nextDouble() * 1.85);
    }

    private static void clearBroomEscape(CompoundTag data) {
        data.remove("ixnetix_bandit_broom_escape_until");
        data.remove("ixnetix_bandit_broom_escape_x");
        data.remove("ixnetix_bandit_broom_escape_y");
        data.remove("ixnetix_bandit_broom_escape_z");
    }

    /**
     * Resets the idle timer, leisure flight, landing, stuck counter and escape; the home, style
     * and decision hold are kept.
     */
    private static void clearBroomFlightState(CompoundTag data) {
        data.remove("ixnetix_bandit_broom_idle_since");
        data.remove("ixnetix_bandit_broom_recreational_until");
        data.remove("ixnetix_bandit_broom_landing");
        data.remove("ixnetix_bandit_broom_landing_x");
        data.remove("ixnetix_bandit_broom_landing_y");
        data.remove("ixnetix_bandit_broom_landing_z");
        data.remove("ixnetix_bandit_broom_stuck_ticks");
        clearBroomEscape(data);
    }

    private static void clearReachabilityCache(CompoundTag data) {
        data.remove("ixnetix_combat_reachability_target");
        data.remove("ixnetix_combat_reachability_result");
        data.remove("ixnetix_combat_reachability_ground_result");
        data.remove("ixnetix_combat_next_reachability_check");
    }

    /**
     * Home Y is the ground height at x and z, not the bandit's own Y, so the idle orbit sits a
     * fixed height above the terrain there.
     */
    private static void setBroomHome(ServerLevel level, Monster bandit, double x, double z) {
        CompoundTag data = bandit.getPersistentData();
        data.putBoolean("ixnetix_bandit_broom_home_set", true);
        data.putDouble("ixnetix_bandit_broom_home_x", x);
        data.putDouble("ixnetix_bandit_broom_home_y", groundY(level, x, z));
        data.putDouble("ixnetix_bandit_broom_home_z", z);
    }

    /**
     * Heightmap height of the column, ignoring leaves, so under a tree this is the first free Y
     * above the ground below the canopy.
     */
    private static int groundY(ServerLevel level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    // Pulls the broom back inside the allowed height band when the move is collision-free.
    private static void clampBroomHeight(ServerLevel level, BroomEntityEntity broom, double lowerLimit,
            double upperLimit) {
        // Differences below 0.0001 are ignored. When the snap is allowed, vertical speed is zeroed
        // so the broom does not keep pushing past the band.
        double clampedY = Mth.clamp(broom.getY(), lowerLimit, upperLimit);
        if (Math.abs(clampedY - broom.getY()) < 0.0001) {
            return;
        }
        Vec3 correction = new Vec3(0.0, clampedY - broom.getY(), 0.0);
        if (level.noCollision(broom, broom.getBoundingBox().move(correction))) {
            broom.setPos(broom.getX(), clampedY, broom.getZ());
            broom.setDeltaMovement(broom.getDeltaMovement().x, 0.0, broom.getDeltaMovement().z);
        }
    }

    // Finishes a running cast once its time is up, or starts a new one when cooldown, sight, range and mana allow.
    private static void tickCasting(ServerLevel level, Monster bandit, LivingEntity target, int tier, long now) {
        // A restrained caster loses its pending cast without a refund and without a new cooldown.
        if (CloverRestraintGate.blocked(bandit)) {
            bandit.getPersistentData().remove("ixnetix_bandit_cast_end");
            return;
        }
        CompoundTag data = bandit.getPersistentData();
        long castEnd = data.getLong("ixnetix_bandit_cast_end");
        // While a cast is pending, particles show every tick. When the time is up, the stored
        // target UUID is resolved, falling back to the current target only if none was stored. The
        // spell fires only at a living target. Either way the cast state is cleared and a cooldown
        // is drawn.
        if (castEnd > 0L) {
            spawnCastingParticles(level, bandit, attribute(bandit), tier);
            if (now >= castEnd) {
                SpellKind kind = SpellKind.byId(data.getString("ixnetix_bandit_cast_kind"));
                Entity storedTarget = data.hasUUID("ixnetix_bandit_cast_target")
                        ? level.getEntity(data.getUUID("ixnetix_bandit_cast_target")) : target;
                if (storedTarget instanceof LivingEntity living && living.isAlive()) {
                    castSpell(level, bandit, living, kind, tier, attribute(bandit));
                }
                data.remove("ixnetix_bandit_cast_end");
                data.remove("ixnetix_bandit_cast_kind");
                data.remove("ixnetix_bandit_cast_target");
                data.putLong("ixnetix_bandit_next_cast", now + castCooldown(bandit.getRandom(), kind, tier));
            }
            return;
        }
        // A new cast needs the cooldown to be over, line of sight and a distance within 42 blocks
        // (1764 is 42 squared). Mana is paid when the cast starts. A caster short of mana tries
        // again 20 ticks later. The cast then takes castTime ticks, for example 11 for a tier-3
        // bolt.
        if (now >= data.getLong("ixnetix_bandit_next_cast") && bandit.hasLineOfSight(target)
                && !(bandit.distanceToSqr(target) > 1764.0)) {
            SpellKind kind = chooseSpell(bandit.getRandom(), tier, bandit.distanceTo(target));
            double cost = spellCost(kind, tier);
            if (data.getDouble("ixnetix_bandit_mana") < cost) {
                data.putLong("ixnetix_bandit_next_cast", now + 20L);
                return;
            }
            data.putDouble("ixnetix_bandit_mana", data.getDouble("ixnetix_bandit_mana") - cost);
            data.putString("ixnetix_bandit_cast_kind", kind.id);
            data.putUUID("ixnetix_bandit_cast_target", target.getUUID());
            data.putLong("ixnetix_bandit_cast_end", now + castTime(kind, tier));
            bandit.getNavigation().stop();
            level.playSound(null, bandit.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.8F,
                    0.78F + tier * 0.05F);
        }
    }

    /**
     * One roll from 0 to 99 checked against tier gates. At tier 4 and above: 0-12 ultimate, 13-30
     * control, 31-49 volley, 50-67 burst, 68-99 bolt. Tier 3 is the same without the ultimate, so
     * 0-30 is control. Tier 2 casts burst on 0-67, or on any roll when the target is under 5
     * blocks away. Tier 1 always casts a bolt.
     */
    private static SpellKind chooseSpell(RandomSource random, int tier, double distance) {
        int roll = random.nextInt(100);
        if (tier >= 4 && roll < 13) {
            return SpellKind.ULTIMATE;
        }
        if (tier >= 3 && roll < 31) {
            return SpellKind.CONTROL;
        }
        if (tier >= 3 && roll < 50) {
            return SpellKind.VOLLEY;
        }
        if (tier >= 2 && (roll < 68 || distance < 5.0)) {
            return SpellKind.BURST;
        }
        return SpellKind.BOLT;
    }

    // Maps each spell's name, turned into a lowercase key, to its attribute and kind.
    public static Map<String, String[]> dummyNamedSpells() {
        Map<String, String[]> result = new LinkedHashMap<>();
        for (String attribute : ATTRIBUTE_IDS) {
            for (SpellKind kind : SpellKind.values()) {
                // The key is the spell name lowercased, with each run of other characters replaced
                // by an underscore and a trailing underscore dropped; "Sea Dragon's Descent"
                // becomes "sea_dragon_s_descent". The value is the attribute and the lowercase
                // enum name. If two names produced the same key, the later entry would replace the
                // earlier one.
                result.put(spellName(attribute, kind).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_")
                        .replaceAll("_$", ""), new String[]{attribute, kind.name().toLowerCase(Locale.ROOT)});
            }
        }
        return result;
    }

    public static CloverPuppetSpellInfo possessedSpellInfo(BanditEntity bandit, int index) {
        // The index wraps modulo 5 onto SpellKind. The cost is truncated to an int, for example a
        // tier-2 burst costs 28 + 4 = 32. The remaining cooldown is the ticks until the next cast,
        // never below 0.
        return new CloverPuppetSpellInfo((int) spellCost(SpellKind.values()[Math.floorMod(index, 5)], tierOf(bandit)),
                Math.max(0,
                (int) (bandit.getPersistentData().getLong("ixnetix_bandit_next_cast") - bandit.level().getGameTime())),
                0, 0);
    }

    public static String possessedSpellName(Monster bandit, int index) {
        return spellName(attribute(bandit), SpellKind.values()[Math.floorMod(index, 5)]);
    }

    /**
     * Uses the same tier gates as chooseSpell: volley (1) and control (3) need tier 3, burst (2)
     * needs tier 2, ultimate (4) needs tier 4, and bolt is always available.
     */
    public static boolean possessedSpellAvailable(Monster bandit, int index) {
        int tier = tier(bandit);
        return switch (Math.floorMod(index, 5)) {
            case 1, 3 -> tier >= 3;
            case 2 -> tier >= 2;
            case 4 -> tier >= 4;
            default -> true;
        };
    }

    // Without a target the spell is aimed at an unspawned armor stand placed along the bandit's look direction.
    public static boolean castPossessed(BanditEntity bandit, LivingEntity target, int index) {
        Entity entity = target;
        if (entity == null) {
            Vec3 aim = bandit.getEyePosition().add(bandit.getLookAngle().scale(24.0));
            entity = new ArmorStand(bandit.level(), aim.x, aim.y, aim.z);
        }
        ServerLevel level = (ServerLevel) bandit.level();
        CompoundTag data = bandit.getPersistentData();
        int tier = tierOf(bandit);
        SpellKind kind = SpellKind.values()[Math.floorMod(index, 5)];
        // Possessed casts use the same tier gates, but fire at once with no cast time. They pay
        // mana and set a cooldown exactly like a bandit cast started by tickCasting.
        if (kind == SpellKind.ULTIMATE && tier < 4 || kind == SpellKind.CONTROL && tier < 3
                || kind == SpellKind.VOLLEY && tier < 3 || kind == SpellKind.BURST && tier < 2) {
            return false;
        }
        double cost = spellCost(kind, tier);
        if (level.getGameTime() >= data.getLong("ixnetix_bandit_next_cast")
                && !(data.getDouble("ixnetix_bandit_mana") < cost)) {
            data.putDouble("ixnetix_bandit_mana", data.getDouble("ixnetix_bandit_mana") - cost);
            data.putLong("ixnetix_bandit_next_cast",
                    level.getGameTime() + castCooldown(bandit.getRandom(), kind, tier));
            castSpell(level, bandit, (LivingEntity) entity, kind, tier, attribute(bandit));
            return true;
        }
        return false;
    }

    /**
     * Only a listed attribute and a pattern in CloverDummy.PATTERNS are accepted. The attribute is
     * stored on the dummy before the spell is cast at tier 1, and the pattern string is mapped
     * through SpellKind.byId.
     */
    public static void castDummySpell(ServerLevel level, DummyEntity dummy, LivingEntity target, String attribute,
            String pattern) {
        if (ATTRIBUTE_IDS.contains(attribute) && CloverDummy.PATTERNS.contains(pattern)) {
            dummy.getPersistentData().putString("ixnetix_adaptation_attribute", attribute);
            castSpell(level, dummy, target, SpellKind.byId(pattern), 1, attribute);
        }
    }

    /**
     * The origin is 0.7 blocks ahead of the caster's eyes and the aim point is 0.25 below the
     * target's eyes. A dummy's damage comes from its base_damage stat; anyone else deals 3.5 +
     * 1.85 per tier, which is 9.05 at tier 3. A bolt is one radius-0.34 shot that homes for
     * spatial and pierces for light at tier 4 and above. Burst, control and ultimate become zones.
     */
    private static void castSpell(ServerLevel level, Monster caster, LivingEntity target, SpellKind kind, int tier,
            String attribute) {
        if (CloverRestraintGate.blocked(caster)) {
            return;
        }
        Vec3 origin = caster.getEyePosition().add(caster.getLookAngle().scale(0.7));
        Vec3 targetPoint = target.getEyePosition().add(0.0, -0.25, 0.0);
        float damage = caster instanceof DummyEntity dummy ? CloverDummy.stat(dummy, "base_damage", 6)
                : basicDamage(tier);
        if (kind == SpellKind.BOLT) {
            launchProjectile(level, caster, target, origin, targetPoint, attribute, tier, damage, 0.34F,
                    "spatial".equals(attribute), "light".equals(attribute) && tier >= 4);
            return;
        }
        if (kind == SpellKind.VOLLEY) {
            castVolley(level, caster, target, origin, targetPoint, attribute, tier, damage);
            return;
        }
        castSignatureSpell(level, caster, target, kind, tier, attribute, damage);
    }

    // Fires a fan of projectiles spread sideways around the aim line.
    private static void castVolley(ServerLevel level, Monster caster, LivingEntity target, Vec3 origin,
            Vec3 targetPoint, String attribute, int tier, float damage) {
        Vec3 direction = targetPoint.subtract(origin);
        if (direction.lengthSqr() < 1e-05) {
            direction = caster.getLookAngle();
        }
        direction = direction.normalize();
        Vec3 side = new Vec3(-direction.z, 0.0, direction.x);
        int count = switch (attribute) {
            case "lightning", "plant" -> 5;
            case "steel", "light" -> 4;
            default -> 3;
        };
        for (int index = 0; index < count; index++) {
            double offset = (index - (count - 1) * 0.5) * 0.34;
            Vec3 aimedPoint = targetPoint.add(side.scale(offset * ("wind".equals(attribute) ? -0.35 : 0.18)));
            boolean homing = tier >= 4 || "spatial".equals(attribute) || "dark".equals(attribute);
            boolean piercing = "steel".equals(attribute) || "light".equals(attribute)
                    || "sand".equals(attribute) && tier >= 4;
            launchProjectile(level, caster, target, origin.add(side.scale(offset)), aimedPoint, attribute, tier,
                    damage * (count >= 5 ? 0.48F : 0.68F), 0.24F + (count <= 3 ? 0.04F : 0.0F), homing, piercing);
        }
    }

    // Queues a pulsing area spell at the target's position; some attributes add a side effect on the caster.
    private static void castSignatureSpell(ServerLevel level, Monster caster, LivingEntity target, SpellKind kind,
            int tier, String attribute, float baseDamage) {
        boolean ultimate = kind == SpellKind.ULTIMATE;
        int delay = switch (kind) {
            case BURST -> 5;
            case CONTROL -> 8;
            case ULTIMATE -> 18;
            default -> 0;
        };
        int duration = switch (kind) {
            case BURST -> 30 + tier * 2;
            case CONTROL -> 76 + tier * 5;
            case ULTIMATE -> 124 + tier * 8;
            default -> 1;
        };
        int pulseEvery = switch (attribute) {
            case "lightning", "light", "spatial" -> 7;
            case "fire", "earth", "steel" -> 8;
            default -> 10;
        };
        float radius = switch (kind) {
            case BURST -> 2.35F + tier * 0.16F;
            case CONTROL -> 3.45F + tier * 0.2F;
            case ULTIMATE -> 5.0F + tier * 0.28F;
            default -> 2.0F;
        };
        float damageFactor = switch (kind) {
            case BURST -> 0.52F;
            case CONTROL -> 0.46F;
            case ULTIMATE -> 0.72F;
            default -> 1.0F;
        };
        float pulseDamage = baseDamage * damageFactor;
        Vec3 center = target.position().add(0.0, 0.12, 0.0);
        if ("spatial".equals(attribute)) {
            spatialStep(level, caster, target);
        }
        if ("smoke".equals(attribute)) {
            caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration + delay, 0, false, false, true));
        }
        if ("steel".equals(attribute)) {
            caster.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration + delay, ultimate ? 1 : 0,
                    false, false, true));
        }
        addBounded(ZONE_SPELLS.computeIfAbsent(level, unused -> new ArrayList<>()),
                new ZoneSpell(caster.getUUID(), target.getUUID(), center, attribute, tier, delay, duration, pulseEvery,
                pulseDamage, radius, ultimate), 48);
        level.playSound(null, center.x, center.y, center.z, castSound(attribute), SoundSource.HOSTILE,
                ultimate ? 1.45F : 1.0F, ultimate ? 0.65F : 0.9F);
    }

    // Teleports the caster to the far side of the target, if the destination is free.
    private static void spatialStep(ServerLevel level, Monster caster, LivingEntity target) {
        // The destination is 2.25 blocks past the target on the side facing away from the caster,
        // level with the target's feet. The caster teleports only if its box fits there, and then
        // turns to face the target.
        Vec3 away = caster.position().subtract(target.position());
        if (away.lengthSqr() < 1e-05) {
            away = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 destination = target.position().add(new Vec3(away.x, 0.0, away.z).normalize().scale(-2.25));
        Vec3 move = destination.subtract(caster.position());
        if (level.noCollision(caster, caster.getBoundingBox().move(move))) {
            for (int i = 0; i < 16; i++) {
                level.sendParticles(ParticleTypes.PORTAL, caster.getX(),
                        caster.getY() + caster.getRandom().nextDouble() * caster.getBbHeight(), caster.getZ(), 1, 0.25,
                        0.25, 0.25, 0.12);
            }
            caster.teleportTo(destination.x, destination.y, destination.z);
            caster.getLookControl().setLookAt(target, 180.0F, 180.0F);
        }
    }

    // Leads the shot when the target rides a broom.
    private static void launchProjectile(ServerLevel level, Monster caster, LivingEntity target, Vec3 origin,
            Vec3 targetPoint, String attribute, int tier, float damage, float radius, boolean homing, boolean piercing) {
        Vec3 aimedPoint = targetPoint;
        if (target.getVehicle() instanceof BroomEntityEntity targetBroom) {
            aimedPoint = aimedPoint.add(targetBroom.getDeltaMovement().scale(homing ? 3.5 : 1.5));
        }
        Vec3 direction = aimedPoint.subtract(origin);
        if (direction.lengthSqr() < 1e-05) {
            direction = caster.getLookAngle();
        }
        // Homing shots fly at 1 + 0.09 per tier blocks per tick; others at 0.48 + 0.055 per tier,
        // 0.645 at tier 3. Life is 72 + 8 per tier ticks (96 at tier 3), and at most 160
        // projectiles are kept per level.
        double speed = homing ? homingProjectileSpeed(tier) : 0.48 + tier * 0.055;
        addBounded(PROJECTILES.computeIfAbsent(level, unused -> new ArrayList<>()),
                new MagicProjectile(caster.getUUID(), target.getUUID(), origin, direction.normalize().scale(speed),
                attribute, tier, damage, radius, 72 + tier * 8, homing, piercing), 160);
        level.playSound(null, origin.x, origin.y, origin.z, castSound(attribute), SoundSource.HOSTILE, 0.9F,
                0.86F + tier * 0.035F);
    }

    // Appends the value, dropping the oldest entry once the list holds the maximum.
    private static <T> void addBounded(List<T> list, T value, int maximum) {
        if (list.size() >= maximum) {
            list.remove(0);
        }
        list.add(value);
    }

    public static void launchMagnaFireballs(MagnaSwingEntity caster, LivingEntity target, Vec3 predictedAim, boolean volley, boolean bat, boolean prison) {
        // Only runs on the server and only when the swinging entity's own rule allows hurting the
        // target.
        if (!(caster.level() instanceof ServerLevel level) || !caster.canDamageTarget(target)) {
            return;
        }
        launchFireballs(level, caster, target, predictedAim, volley, bat, prison);
    }

    /**
     * Builds a right and up basis around the aim direction. A volley is a 3x3 grid around the
     * predicted aim, spaced 1.25 sideways and 1.10 up: nine shots of 7 damage at speed 1.3. A
     * single shot deals 12 damage, or 16 at speed 1.7 for a bat shot. Every shot is a tier-1 fire
     * projectile with radius 0.28, a 40-tick life and no homing, and is announced to clients with
     * phase 1.
     */
    public static void launchFireballs(ServerLevel level, LivingEntity caster, LivingEntity target, Vec3 predictedAim, boolean volley, boolean bat, boolean prison) {
        Vec3 origin = caster.getEyePosition().add(0.0D, -0.25D, 0.0D);
        Vec3 direction = predictedAim.subtract(origin).normalize();
        Vec3 right = direction.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        // Aiming straight up or down makes the cross product with the Y axis vanish, so the X axis
        // is used for "right" instead.
        if (right.lengthSqr() < 0.01D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 up = right.cross(direction).normalize();

        for (int y = volley ? -1 : 0; y <= (volley ? 1 : 0); y++) {
            for (int x = volley ? -1 : 0; x <= (volley ? 1 : 0); x++) {
                Vec3 aim = predictedAim.add(right.scale(x * 1.25D)).add(up.scale(y * 1.10D));
                MagicProjectile shot = new MagicProjectile(caster.getUUID(), target.getUUID(), origin,
                        aim.subtract(origin).normalize().scale(bat ? 1.7D : 1.3D), "fire", 1,
                        volley ? 7.0F : bat ? 16.0F : 12.0F, 0.28F, 40, false, false);
                shot.magna = true;
                shot.volley = volley;
                shot.batShot = bat;
                shot.prison = prison;
                addBounded(PROJECTILES.computeIfAbsent(level, ignored -> new ArrayList<>()), shot, 160);
                sendMagnaShot(level, shot, 1);
            }
        }
        level.playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.0F, 0.9F);
    }

    /**
     * The shot first flies toward a bend point 65% of the way to the aim, pushed 2.8 blocks
     * sideways; the side depends on whether the caster's id is even. tickProjectiles then turns it
     * toward the predicted aim and briefly hides it from clients.
     */
    public static void launchMagnaVanishingFireball(MagnaRoyalKnightEntity caster, LivingEntity target, Vec3 predictedAim) {
        if (!(caster.level() instanceof ServerLevel level) || !caster.canDamageTarget(target)) {
            return;
        }
        Vec3 origin = caster.getEyePosition().add(0.0D, -0.25D, 0.0D);
        Vec3 direction = predictedAim.subtract(origin).normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize()
                .scale(caster.getId() % 2 == 0 ? 2.8D : -2.8D);
        Vec3 bend = origin.lerp(predictedAim, 0.65D).add(side);
        MagicProjectile shot = new MagicProjectile(caster.getUUID(), target.getUUID(), origin,
                bend.subtract(origin).normalize().scale(1.3D), "fire", 1, 15.0F, 0.28F, 40, false, false);
        shot.magna = true;
        shot.vanishBend = bend;
        shot.vanishEnd = predictedAim;
        addBounded(PROJECTILES.computeIfAbsent(level, ignored -> new ArrayList<>()), shot, 160);
        sendMagnaShot(level, shot, 1);
        level.playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.0F, 1.1F);
    }

    /**
     * Modes 11 and 12 fire the 3x3 grid, spaced 1.5 and 1.3. Mode 8 deals no damage, and mode 10
     * is a single slow (1.0) shot of 24 damage with radius 0.65; every other shot deals 9. Mode 12
     * shots carry a 24-tick fuse. Mode 11 shots each bend outward from a point 65% along before
     * heading to their own aim.
     */
    public static void launchMagnaSpadeFireballs(MagnaSpadeRaidEntity caster, LivingEntity target, Vec3 predictedAim, int mode) {
        if (!(caster.level() instanceof ServerLevel level) || !caster.canDamageTarget(target)) {
            return;
        }
        boolean volley = mode == 11 || mode == 12;
        Vec3 origin = caster.getEyePosition().add(0.0D, -0.25D, 0.0D);
        Vec3 direction = predictedAim.subtract(origin).normalize();
        Vec3 right = direction.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        if (right.lengthSqr() < 0.01D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 up = right.cross(direction).normalize();
        for (int y = volley ? -1 : 0; y <= (volley ? 1 : 0); y++) {
            for (int x = volley ? -1 : 0; x <= (volley ? 1 : 0); x++) {
                Vec3 aim = predictedAim.add(right.scale(x * 1.5D)).add(up.scale(y * 1.3D));
                MagicProjectile shot = new MagicProjectile(caster.getUUID(), target.getUUID(), origin,
                        aim.subtract(origin).normalize().scale(mode == 10 ? 1.0D : 1.3D), "fire", 1,
                        mode == 8 ? 0.0F : mode == 10 ? 24.0F : 9.0F, mode == 10 ? 0.65F : 0.28F, 40, false, false);
                shot.magna = true;
                shot.volley = volley;
                shot.magnaMode = mode;
                if (mode == 12) {
                    shot.fuse = 24;
                }
                if (mode == 11) {
                    shot.vanishBend = origin.lerp(aim, 0.65D).add(right.scale(x == 0 ? 2.0D : x * 2.5D));
                    shot.vanishEnd = aim;
                    shot.velocity = shot.vanishBend.subtract(origin).normalize().scale(1.3D);
                }
                addBounded(PROJECTILES.computeIfAbsent(level, ignored -> new ArrayList<>()), shot, 160);
                sendMagnaShot(level, shot, 1);
            }
        }
        level.playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.NEUTRAL, 1.0F, 0.7F);
    }

    /**
     * Creates a mode-10 explosion on the spot at the target's center. The target's hurt immunity
     * is zeroed so the blast can land right after a melee hit, then restored to the larger of the
     * old and the current value, even if the explosion throws.
     */
    public static void explodeMagnaMelee(MagnaSpadeRaidEntity caster, LivingEntity target) {
        if (!(caster.level() instanceof ServerLevel level) || !caster.canDamageTarget(target)) {
            return;
        }
        MagicProjectile shot = new MagicProjectile(caster.getUUID(), target.getUUID(),
                target.getBoundingBox().getCenter(), caster.getLookAngle(), "fire", 1, 24.0F, 0.65F, 40, false, false);
        shot.magna = true;
        shot.magnaMode = 10;
        int immunity = target.invulnerableTime;
        target.invulnerableTime = 0;
        try {
            explodeMagna(level, caster, shot);
        } finally {
            target.invulnerableTime = Math.max(immunity, target.invulnerableTime);
        }
    }

    /**
     * The radius is 4 for mode 10 and 2 otherwise. Targets must allow damage, have their center
     * inside the sphere and have no block between it and the blast. Each one takes the shot's
     * damage and burns for 2 seconds, and clients get a phase-2 packet.
     */
    private static void explodeMagna(ServerLevel level, LivingEntity caster, MagicProjectile shot) {
        double radius = shot.magnaMode == 10 ? 4.0D : 2.0D;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(shot.position, shot.position).inflate(radius), entity -> canProjectileDamage(caster, entity))) {
            if (target.getBoundingBox().getCenter().distanceToSqr(shot.position) > radius * radius) {
                continue;
            }
            BlockHitResult sight = level.clip(new ClipContext(shot.position, target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (sight.getType() == HitResult.Type.BLOCK) {
                continue;
            }
            damage(level, caster, target, shot.attribute, shot.damage);
            target.igniteForSeconds(2.0F);
        }
        sendMagnaShot(level, shot, 2);
    }

    /**
     * Ignores non-magna shots. A phase-1 send while hidden becomes a single phase-5 packet, and
     * the first phase-1 send after hiding becomes phase 6. Phase 2 gets a fresh spell id so the
     * explosion is separate from the flight. The age field is 40 minus the remaining life. Players
     * within 128 blocks (16384 is 128 squared) receive it.
     */
    private static void sendMagnaShot(ServerLevel level, MagicProjectile shot, int phase) {
        if (!shot.magna) {
            return;
        }
        if (phase == 1 && shot.hiddenTicks > 0) {
            if (shot.hiddenSent) {
                return;
            }
            shot.hiddenSent = true;
            phase = 5;
        } else if (phase == 1 && shot.hiddenSent) {
            shot.hiddenSent = false;
            phase = 6;
        }
        CloverExplodingFireballPayload packet = new CloverExplodingFireballPayload(
                phase == 2 ? CloverSharedCast.spellId() : shot.id, shot.caster, shot.position,
                shot.velocity.normalize(), 40 - shot.life, phase,
                shot.magnaMode == 10 ? 2.0F : shot.volley ? 0.45F : shot.batShot ? 0.85F : 0.7F, 60, shot.volley);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(shot.position) < 16384.0D) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    /**
     * Sends the phase -1 packet for magna shots and releases the shot's id in the interaction
     * handler; every removal path in tickProjectiles goes through here.
     */
    private static void finishProjectile(ServerLevel level, MagicProjectile shot) {
        sendMagnaShot(level, shot, -1);
        CloverProjectileInteractions.forget(shot.id);
    }

    /**
     * Projectiles are only flagged, and tickProjectiles finishes and removes them on its next
     * pass. Area and zone spells near the center are erased at once.
     */
    public static void nullifySpellsNear(ServerLevel level, Vec3 center, double radius, UUID preservedOwner) {
        List<MagicProjectile> projectiles = PROJECTILES.get(level);
        if (projectiles != null) {
            for (MagicProjectile projectile : projectiles) {
                if (!preservedOwner.equals(projectile.caster) && projectile.position.distanceToSqr(center) <= radius * radius) {
                    projectile.removed = true;
                    CloverProjectileInteractions.forget(projectile.id);
                }
            }
        }
        eraseAreaSpellsNear(level, AREA_SPELLS.get(level), center, radius, preservedOwner, false);
        eraseZoneSpellsNear(level, ZONE_SPELLS.get(level), center, radius, preservedOwner, false);
    }

    /**
     * Each tick every shot goes through these steps in order: removal, hold, caster and life
     * check, fuse, hiding, black hole pull or homing, gravity warp, block clip, interaction step,
     * shield, entity hit, mode-specific endings, damage, and finally the move to the next
     * position.
     */
    private static void tickProjectiles(ServerLevel level) {
        List<MagicProjectile> projectiles = PROJECTILES.get(level);
        if (projectiles == null || projectiles.isEmpty()) {
            return;
        }
        // Thin out trail particles when many projectiles are in flight.
        int bulkStride = projectiles.size() >= 128 ? 4 : projectiles.size() >= 64 ? 2 : 1;
        // Only shots whose list index matches this tick's phase draw a trail, so with 128 or more
        // in flight each shot draws once every 4 ticks.
        int bulkPhase = Math.floorMod((int) level.getGameTime(), bulkStride);
        int index = 0;
        Iterator<MagicProjectile> iterator = projectiles.iterator();

        while (iterator.hasNext()) {
            MagicProjectile shot = iterator.next();
            int trailPhase = index++;

            if (shot.removed) {
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            // A held shot is frozen completely: no movement, no life countdown.
            if (CloverProjectileInteractions.held(shot.id)) {
                continue;
            }

            // Falls back to the server's player list, which also finds a player caster who is in
            // another level.
            Entity entity = level.getEntity(shot.caster);
            if (entity == null) {
                entity = level.getServer().getPlayerList().getPlayer(shot.caster);
            }
            // Life is counted down here, so a shot launched with 96 life moves 95 times and is
            // removed on the 96th tick.
            if (!(entity instanceof LivingEntity caster) || !caster.isAlive() || --shot.life <= 0) {
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            // A stuck fuse shot stays in place and re-announces itself each tick until the fuse
            // runs out; its life was set to fuse + 5 so the fuse goes off first.
            if (shot.waitingFuse) {
                if (--shot.fuse <= 0) {
                    explodeMagna(level, caster, shot);
                    finishProjectile(level, shot);
                    iterator.remove();
                } else {
                    sendMagnaShot(level, shot, 1);
                }
                continue;
            }
            if (shot.hiddenTicks > 0) {
                shot.hiddenTicks--;
            }
            // Within about 1.41 blocks of the bend, the shot turns toward its end point and hides
            // for 4 ticks. Within 5 blocks of the bend it also hides for 4 ticks, but only if a
            // hide packet has not already been sent.
            if (shot.vanishBend != null) {
                if (shot.position.distanceToSqr(shot.vanishBend) < 2.0D) {
                    shot.velocity = shot.vanishEnd.subtract(shot.position).normalize().scale(1.3D);
                    shot.vanishBend = null;
                    shot.hiddenTicks = 4;
                } else if (shot.position.distanceToSqr(shot.vanishBend) < 25.0D && !shot.hiddenSent) {
                    shot.hiddenTicks = 4;
                }
            }
            // The pull keeps 24% of the old velocity and adds a push toward the center of 0.32 +
            // 0.12 per block of distance, capped at 0.92; at 3 blocks that is 0.68. Homing is
            // suspended while pulled.
            if (shot.blackHolePullTicks > 0 && shot.blackHoleCenter != null) {
                Vec3 toCenter = shot.blackHoleCenter.subtract(shot.position);
                if (toCenter.lengthSqr() > 1.0E-5D) {
                    double pullStrength = Math.min(0.92D, 0.32D + toCenter.length() * 0.12D);
                    shot.velocity = shot.velocity.scale(0.24D)
                            .add(toCenter.normalize().scale(pullStrength));
                }
                shot.blackHolePullTicks--;
                if (shot.blackHolePullTicks <= 0) {
                    shot.blackHoleCenter = null;
                }
            } else if (shot.homing && shot.homingTicks-- > 0
                    && !shot.hitTargets.contains(shot.target)) {
                Entity targetEntity = level.getEntity(shot.target);
                if (targetEntity instanceof LivingEntity target && target.isAlive()) {
                    Entity motionSource = target.getVehicle() == null ? target : target.getVehicle();
                    Vec3 targetMotion = motionSource.getDeltaMovement().scale(3.0D + shot.tier * 0.35D);
                    Vec3 targetVector = target.getEyePosition().add(targetMotion).subtract(shot.position);
                    if (targetVector.lengthSqr() > 1.0E-5D) {
                        double homingSpeed = Math.max(shot.velocity.length(), homingProjectileSpeed(shot.tier));
                        Vec3 steered = shot.velocity.lerp(
                                targetVector.normalize().scale(homingSpeed), 0.16D + shot.tier * 0.02D);
                        if (steered.lengthSqr() > 1.0E-5D) {
                            shot.velocity = steered.normalize().scale(homingSpeed);
                        }
                    }
                }
            }

            shot.velocity = CloverGravityHandler.warpVelocity(level, shot.position, shot.velocity, shot.caster);
            Vec3 next = shot.position.add(shot.velocity);
            BlockHitResult blocks = level.clip(new ClipContext(shot.position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // On a block hit the step is shortened to the hit point, so neither entity hits nor
            // the move reach past the wall.
            boolean blocked = blocks.getType() == HitResult.Type.BLOCK;
            if (blocked) {
                next = blocks.getLocation();
            }
            // When the interaction handler claims the step, the shot neither moves nor hits here;
            // only a removal is cleaned up. A reflection hands the shot to the new caster at the
            // scaled speed and damage, resets its life, homing, pull and hit list, and moves it
            // 0.8 blocks forward. A mode-8 shot becomes a plain 12-damage shot.
            if (CloverProjectileInteractions.step(level, shot.id, caster, shot.position, next,
                    Math.max(1.0F, shot.radius), shot.damage, () -> shot.removed = true,
                    (newCaster, direction, damageScale, speedScale) -> {
                        shot.caster = newCaster.getUUID();
                        shot.velocity = direction.scale(Math.max(0.1D, shot.velocity.length()) * speedScale);
                        shot.damage *= damageScale;
                        shot.homingTicks = 0;
                        shot.vanishBend = null;
                        shot.hiddenTicks = 0;
                        if (shot.magnaMode == 8) {
                            shot.magnaMode = 0;
                            shot.damage = 12.0F;
                        }
                        shot.hitTargets.clear();
                        shot.blackHolePullTicks = 0;
                        shot.blackHoleCenter = null;
                        shot.life = 72 + shot.tier * 8;
                        shot.position = shot.position.add(direction.scale(0.8D));
                    },
                    () -> spawnProjectileTrail(level, shot))) {
                if (shot.removed) {
                    finishProjectile(level, shot);
                    iterator.remove();
                }
                continue;
            }
            // A shot stopped by CloverScutumServerHandler ends without dealing damage.
            if (CloverScutumServerHandler.interceptSpell(
                    level, shot.position, next, shot.damage, caster) != null) {
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            LivingEntity hit = findProjectileHit(level, caster, shot, next);
            // A bandit's shot that reaches a Sekke in cannonball form bursts harmlessly with its
            // impact effect.
            if (caster instanceof BanditEntity && hit instanceof SekkeBronzazzaEntity sekke && sekke.inCannonball()) {
                spawnImpact(level, next, shot.attribute, shot.tier, shot.radius, false);
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            // Ki defense can stop non-magna shots aimed at players; magna fireballs are not
            // checked here.
            if (hit instanceof ServerPlayer player && !shot.magna && CloverKiProjectileDefense.intercept(
                    player, caster.getUUID(), shot.position, next, shot.damage)) {
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            if (trailPhase % bulkStride == bulkPhase) {
                spawnProjectileTrail(level, shot);
            }
            // A mode-8 shot ends on its first hit or block. It links a soul chain only when the
            // caster is a spade-raid entity and the hit entity is the shot's intended target.
            if ((hit != null || blocked) && shot.magnaMode == 8) {
                shot.position = next;
                if (hit != null && caster instanceof MagnaSpadeRaidEntity magna && hit.getUUID().equals(shot.target)) {
                    CloverSoulChainHandler.link(magna, hit);
                }
                sendMagnaShot(level, shot, 2);
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            if ((hit != null || blocked) && (shot.magnaMode == 10 || shot.magnaMode == 12)) {
                // Mode 10 and 12 shots are pulled back 0.08 from the contact point along their
                // flight, so the blast or the waiting fuse sits just outside the surface.
                shot.position = next.subtract(shot.velocity.normalize().scale(0.08D));
                if (shot.magnaMode == 12) {
                    shot.waitingFuse = true;
                    shot.velocity = Vec3.ZERO;
                    shot.life = shot.fuse + 5;
                } else {
                    explodeMagna(level, caster, shot);
                    finishProjectile(level, shot);
                    iterator.remove();
                }
                continue;
            }

            // The hit entity joins hitTargets before damage, so a piercing shot cannot hit it
            // again. The shot's velocity is passed as the push direction for attribute effects,
            // and a piercing shot carries on to the block check and its move.
            if (hit != null) {
                shot.hitTargets.add(hit.getUUID());
                damage(level, caster, hit, shot.attribute, shot.damage);
                applyAttributeEffect(level, caster, hit, shot.attribute, shot.tier, shot.velocity);
                sendMagnaShot(level, shot, 2);
                if (shot.prison && caster instanceof MagnaSwingEntity magna) {
                    CloverMagnaPrisonFlames.add(magna, next);
                }
                if (!shot.magna) {
                    spawnImpact(level, hit.position().add(0.0D, hit.getBbHeight() * 0.5D, 0.0D),
                            shot.attribute, shot.tier, shot.radius, false);
                }
                if (!shot.piercing) {
                    finishProjectile(level, shot);
                    iterator.remove();
                    continue;
                }
            }
            // A block hit always ends the shot, piercing or not, after its impact effect.
            if (blocked) {
                sendMagnaShot(level, shot, 2);
                if (shot.prison && caster instanceof MagnaSwingEntity magna) {
                    CloverMagnaPrisonFlames.add(magna, next);
                }
                if (!shot.magna) {
                    spawnImpact(level, blocks.getLocation(), shot.attribute, shot.tier, shot.radius, false);
                }
                finishProjectile(level, shot);
                iterator.remove();
                continue;
            }
            shot.position = next;
        }
        if (projectiles.isEmpty()) {
            PROJECTILES.remove(level);
        }
    }

    private static double homingProjectileSpeed(int tier) {
        // Tier is clamped, so speeds run from 1.09 at tier 1 to 1.45 at tier 5.
        return 1.0D + Mth.clamp(tier, 1, 5) * 0.09D;
    }

    /**
     * Magna swing casters use their own target rule and monsters use the faction rule. Any other
     * caster, such as a player, hurts anything alive that is not a spectator or a broom and that
     * CloverBlackCrescentHandler does not call friendly.
     */
    private static boolean canProjectileDamage(LivingEntity caster, LivingEntity target) {
        if (caster instanceof MagnaSwingEntity magna) {
            return magna.canDamageTarget(target);
        }
        if (caster instanceof Monster monster) {
            return canDamageWithFactionSpell(monster, target);
        }
        return target.isAlive() && !target.isSpectator() && !(target instanceof BroomEntityEntity)
                && !CloverBlackCrescentHandler.friendly(caster, target);
    }

    /**
     * Uses the box around this tick's step, grown by the shot radius, and picks the candidate
     * nearest the end point. A diagonal step therefore sweeps a box larger than the tube the shot
     * actually travels through.
     */
    private static LivingEntity findProjectileHit(ServerLevel level, LivingEntity caster, MagicProjectile shot, Vec3 next) {
        AABB path = new AABB(shot.position, next).inflate(shot.radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, path, target ->
                !shot.hitTargets.contains(target.getUUID()) && canProjectileDamage(caster, target));
        return targets.stream().min(Comparator.comparingDouble(target -> target.distanceToSqr(next))).orElse(null);
    }

    /**
     * A spell is dropped without effect once its caster is missing, dead, or neither a combatant
     * nor a dummy. When the blast fires, damage falls off by up to 35% toward the edge: with
     * radius 4, a target 2 blocks out takes 82.5%. Ultimate blasts also shake nearby screens. Each
     * spell is removed after its single blast.
     */
    private static void tickAreaSpells(ServerLevel level) {
        List<AreaSpell> spells = AREA_SPELLS.get(level);
        if (spells == null || spells.isEmpty()) {
            return;
        }

        Iterator<AreaSpell> iterator = spells.iterator();
        while (iterator.hasNext()) {
            AreaSpell spell = iterator.next();
            Entity caster = level.getEntity(spell.caster);
            if (!(caster instanceof Monster monster) || (!isCombatant(monster) && !(caster instanceof DummyEntity)) || !monster.isAlive()) {
                iterator.remove();
                continue;
            }

            spell.delay--;
            spawnTelegraph(level, spell);
            if (spell.delay > 0) {
                continue;
            }

            spawnImpact(level, spell.position, spell.attribute, spell.tier, spell.radius, spell.ultimate);
            for (LivingEntity target : level.getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(spell.position.subtract(spell.radius, spell.radius, spell.radius), spell.position.add(spell.radius, spell.radius, spell.radius)),
                    entity -> canDamageWithFactionSpell(monster, entity)
            )) {
                double distance = target.position().distanceTo(spell.position);
                if (distance > spell.radius) {
                    continue;
                }
                float scaled = spell.damage * (float) (1.0D - (distance / Math.max(1.0D, spell.radius)) * 0.35D);
                damage(level, monster, target, spell.attribute, scaled);
                applyAttributeEffect(level, monster, target, spell.attribute, spell.tier, target.position().subtract(spell.position));
            }
            if (spell.ultimate) {
                CloverMagicServerHandler.sendSpellScreenShake(level, spell.position, 30.0F, 8, 0.38F + spell.tier * 0.035F, 0);
            }
            iterator.remove();
        }

        if (spells.isEmpty()) {
            AREA_SPELLS.remove(level);
        }
    }

    private static void tickZoneSpells(ServerLevel level) {
        List<ZoneSpell> spells = ZONE_SPELLS.get(level);
        if (spells == null || spells.isEmpty()) {
            return;
        }

        // With many active zones, only a rotating subset spawns visuals each tick.
        int visualStride = spells.size() >= 36 ? 3 : spells.size() >= 18 ? 2 : 1;
        int visualOffset = Math.floorMod((int) level.getGameTime(), visualStride);
        int visualIndex = 0;
        Iterator<ZoneSpell> iterator = spells.iterator();
        while (iterator.hasNext()) {
            ZoneSpell spell = iterator.next();
            int currentVisualIndex = visualIndex++;
            Entity caster = level.getEntity(spell.caster);
            // Zones follow the same caster rule as area spells and vanish without a final impact
            // when it fails.
            if (!(caster instanceof Monster monster) || (!isCombatant(monster) && !(caster instanceof DummyEntity)) || !monster.isAlive()) {
                iterator.remove();
                continue;
            }

            // While delay counts down, only the telegraph is drawn; age does not advance.
            if (spell.delay > 0) {
                spell.delay--;
                if (currentVisualIndex % visualStride == visualOffset) {
                    spawnZoneTelegraph(level, spell);
                }
                continue;
            }

            spell.age++;
            // Wind zones close 1.4% and dark zones 2.2% of the remaining gap to the target's feet
            // each tick, so they drift after a moving target.
            if (("wind".equals(spell.attribute) || "dark".equals(spell.attribute)) && spell.target != null) {
                Entity targetEntity = level.getEntity(spell.target);
                if (targetEntity instanceof LivingEntity target && target.isAlive()) {
                    Vec3 desired = target.position().add(0.0D, 0.12D, 0.0D);
                    spell.position = spell.position.lerp(desired, "wind".equals(spell.attribute) ? 0.014D : 0.022D);
                }
            }

            if (currentVisualIndex % visualStride == visualOffset) {
                spawnZoneVisual(level, spell);
            }
            if (spell.age == 1 && spell.ultimate) {
                CloverMagicServerHandler.sendSpellScreenShake(level, spell.position, 38.0F, 8, 0.32F + spell.tier * 0.025F, 0);
            }

            // Pulses land when age is a multiple of pulseEvery. A zone lasting 91 ticks with
            // pulseEvery 8 pulses at ages 8, 16 and so on up to 88: eleven pulses.
            if (spell.age % spell.pulseEvery == 0) {
                pulseZone(level, monster, spell);
            }

            // Ending draws a smaller impact at 55% of the radius; removal happens on the same tick
            // as any last pulse.
            if (spell.age >= spell.duration) {
                spawnImpact(level, spell.position, spell.attribute, spell.tier, spell.radius * 0.55F, spell.ultimate);
                iterator.remove();
            }
        }

        if (spells.isEmpty()) {
            ZONE_SPELLS.remove(level);
        }
    }

    /**
     * Hits every target the faction rule allows whose feet are inside the sphere. Each attribute
     * has its own damage multiplier and side effect.
     */
    private static void pulseZone(ServerLevel level, Monster caster, ZoneSpell spell) {
        AABB bounds = new AABB(spell.position.subtract(spell.radius, spell.radius, spell.radius), spell.position.add(spell.radius, spell.radius, spell.radius));
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class,
                bounds,
                entity -> canDamageWithFactionSpell(caster, entity)
        )) {
            if (target.position().distanceTo(spell.position) > spell.radius) {
                continue;
            }
            Vec3 fromCenter = target.position().subtract(spell.position);
            switch (spell.attribute) {
                case "fire" -> {
                    // Fire only lands on a random 65% of pulses per target, or 82% for an
                    // ultimate.
                    if (caster.getRandom().nextFloat() <= (spell.ultimate ? 0.82F : 0.65F)) {
                        spawnVerticalMagicColumn(level, target.position(), spell.attribute, 1.8D + spell.tier * 0.22D);
                        damage(level, caster, target, spell.attribute, spell.damage);
                        target.igniteForSeconds(2.0F + spell.tier * 0.55F);
                    }
                }
                case "water" -> {
                    pull(target, spell.position, 0.20D + spell.tier * 0.025D, 0.03D);
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 28 + spell.tier * 6, spell.ultimate ? 2 : 1));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.72F);
                }
                case "wind" -> {
                    pull(target, spell.position, 0.10D + spell.tier * 0.012D, 0.07D + spell.tier * 0.008D);
                    damage(level, caster, target, spell.attribute, spell.damage * 0.78F);
                }
                case "earth" -> {
                    spawnVerticalMagicColumn(level, target.position(), spell.attribute, 1.45D + spell.tier * 0.25D);
                    target.setDeltaMovement(target.getDeltaMovement().x * 0.35D, 0.48D + spell.tier * 0.065D, target.getDeltaMovement().z * 0.35D);
                    target.hurtMarked = true;
                    damage(level, caster, target, spell.attribute, spell.damage * 1.05F);
                }
                case "ice" -> {
                    // Frozen ticks build up by 28 + 16 per tier each pulse, capped at twice the
                    // amount needed to freeze.
                    target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() * 2, target.getTicksFrozen() + 28 + spell.tier * 16));
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 42 + spell.tier * 8, spell.ultimate ? 3 : 2));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.68F);
                }
                case "lightning" -> {
                    spawnLightningLine(level, target.position().add(0.0D, 6.0D, 0.0D), target.getEyePosition(), spell.tier);
                    damage(level, caster, target, spell.attribute, spell.damage * 1.08F);
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 45 + spell.tier * 7, 0));
                    chainLightning(level, caster, target, spell.tier);
                }
                case "poison" -> {
                    target.addEffect(new MobEffectInstance(MobEffects.POISON, 70 + spell.tier * 14, spell.ultimate ? 2 : 1));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 55 + spell.tier * 10, spell.ultimate ? 1 : 0));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.38F);
                }
                case "plant" -> {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 48 + spell.tier * 10, spell.ultimate ? 4 : 3));
                    target.setDeltaMovement(target.getDeltaMovement().multiply(0.18D, 1.0D, 0.18D));
                    target.hurtMarked = true;
                    spawnRootCage(level, target, spell);
                    damage(level, caster, target, spell.attribute, spell.damage * 0.62F);
                }
                case "sand" -> {
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 32 + spell.tier * 6, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 38 + spell.tier * 7, spell.ultimate ? 2 : 1));
                    // The push is along the tangent of the circle around the center, so sand
                    // swirls targets around rather than outward.
                    Vec3 tangent = new Vec3(-fromCenter.z, 0.0D, fromCenter.x);
                    push(target, tangent, 0.24D + spell.tier * 0.025D);
                    damage(level, caster, target, spell.attribute, spell.damage * 0.52F);
                }
                case "smoke" -> {
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 42 + spell.tier * 8, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 55 + spell.tier * 8, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 38 + spell.tier * 8, spell.ultimate ? 1 : 0));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.30F);
                }
                case "steel" -> {
                    spawnSteelCuts(level, target, spell);
                    damage(level, caster, target, spell.attribute, spell.damage * 1.22F);
                    push(target, fromCenter, 0.32D + spell.tier * 0.025D);
                }
                case "light" -> {
                    spawnLightningLine(level, target.position().add(0.0D, 7.5D, 0.0D), target.getEyePosition(), spell.tier);
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 75 + spell.tier * 10, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 24 + spell.tier * 4, 0));
                    damage(level, caster, target, spell.attribute, spell.damage * 1.16F);
                }
                case "dark" -> {
                    pull(target, spell.position, 0.36D + spell.tier * 0.038D, 0.02D);
                    target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 42 + spell.tier * 8, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 38 + spell.tier * 9, spell.ultimate ? 4 : 3));
                    damage(level, caster, target, spell.attribute, spell.damage * 0.84F);
                }
                case "spatial" -> {
                    spawnSpatialCut(level, target, spell);
                    displaceTarget(level, target, caster.getRandom(), 1.25D + spell.tier * 0.18D);
                    damage(level, caster, target, spell.attribute, spell.damage * 1.24F);
                }
                case "blood" -> {
                    spawnBloodSiphon(level, target, caster, spell);
                    // Healing is based on the health actually lost, measured before and after the
                    // hit, so armor or immunity reduce it. The caster heals 34% of that, or 55%
                    // for an ultimate.
                    float before = target.getHealth();
                    damage(level, caster, target, spell.attribute, spell.damage);
                    float dealt = Math.max(0.0F, before - target.getHealth());
                    caster.heal(dealt * (spell.ultimate ? 0.55F : 0.34F));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 48 + spell.tier * 10, spell.ultimate ? 2 : 1));
                }
                default -> damage(level, caster, target, spell.attribute, spell.damage);
            }
        }
    }

    private static void spawnZoneTelegraph(ServerLevel level, ZoneSpell spell) {
        int points = 12 + spell.tier * 2;
        // The ring grows from 35% of the radius as delay falls, measured against 20 ticks. With
        // delay 8, progress is 0.6 and the ring is drawn at 0.74 of the radius. Only every other
        // point of the 12 + 2 per tier is drawn, rotating with game time.
        double progress = 1.0D - (spell.delay / 20.0D);
        double radius = spell.radius * Mth.clamp(0.35D + progress * 0.65D, 0.35D, 1.0D);
        for (int i = 0; i < points; i += 2) {
            double angle = Math.PI * 2.0D * i / points + level.getGameTime() * 0.11D;
            level.sendParticles(attributeDust(spell.attribute, spell.ultimate ? 1.25F : 0.9F)
                    , spell.position.x + Math.cos(angle) * radius
                    , spell.position.y + 0.12D
                    , spell.position.z + Math.sin(angle) * radius
                    , 1
                    , 0.0D
                    , 0.02D
                    , 0.0D
                    , 0.0D);
        }
    }

    private static void spawnZoneVisual(ServerLevel level, ZoneSpell spell) {
        double time = spell.age * (0.12D + spell.tier * 0.008D);
        // Integer division gives 2 strands at tier 1, 3 at tiers 2-3 and 4 at tiers 4-5, plus 2
        // for an ultimate.
        int strands = 2 + spell.tier / 2 + (spell.ultimate ? 2 : 0);

        switch (spell.attribute) {
            case "fire" -> {
                for (int i = 0; i < strands; i++) {
                    double angle = time + i * Math.PI * 2.0D / strands;
                    double radius = spell.radius * (0.35D + 0.45D * ((i + spell.age % 5D) / (strands + 4D)));
                    level.sendParticles(ParticleTypes.FLAME, spell.position.x + Math.cos(angle) * radius, spell.position.y + 0.12D, spell.position.z + Math.sin(angle) * radius, 2, 0.12D, 0.28D, 0.12D, 0.035D);
                }
            }
            case "water" -> spawnSpiral(level, spell, ParticleTypes.SPLASH, 0.55D, 0.07D);
            case "wind" -> {
                for (int i = 0; i < strands; i++) {
                    double height = (spell.age * 0.18D + i * 1.1D) % (3.8D + spell.tier * 0.45D);
                    double radius = 0.55D + height * 0.22D;
                    double angle = time * 2.0D + i * Math.PI * 0.72D;
                    level.sendParticles(ParticleTypes.GUST, spell.position.x + Math.cos(angle) * radius, spell.position.y + height, spell.position.z + Math.sin(angle) * radius, 1, 0.08D, 0.12D, 0.08D, 0.03D);
                    level.sendParticles(attributeDust(spell.attribute, 0.85F), spell.position.x + Math.cos(angle + 0.4D) * radius, spell.position.y + height, spell.position.z + Math.sin(angle + 0.4D) * radius, 1, 0.02D, 0.05D, 0.02D, 0.0D);
                }
            }
            case "earth" -> {
                for (int i = 0; i < strands; i++) {
                    double angle = time + i * Math.PI * 2.0D / strands;
                    level.sendParticles(ParticleTypes.DUST_PLUME, spell.position.x + Math.cos(angle) * spell.radius * 0.72D, spell.position.y + 0.08D, spell.position.z + Math.sin(angle) * spell.radius * 0.72D, 2, 0.15D, 0.08D, 0.15D, 0.025D);
                }
            }
            case "ice" -> spawnSpiral(level, spell, ParticleTypes.SNOWFLAKE, 0.72D, 0.025D);
            case "lightning" -> spawnSpiral(level, spell, ParticleTypes.ELECTRIC_SPARK, 0.82D, 0.08D);
            case "poison" -> {
                spawnSpiral(level, spell, ParticleTypes.WITCH, 0.62D, 0.025D);
                level.sendParticles(attributeDust(spell.attribute, 0.9F), spell.position.x, spell.position.y + 0.3D, spell.position.z, strands, spell.radius * 0.45D, 0.30D, spell.radius * 0.45D, 0.01D);
            }
            case "plant" -> {
                for (int i = 0; i < strands; i++) {
                    double angle = time * 0.65D + i * Math.PI * 2.0D / strands;
                    double height = 0.2D + ((spell.age * 0.07D + i * 0.6D) % 2.2D);
                    level.sendParticles(attributeDust(spell.attribute, 0.95F), spell.position.x + Math.cos(angle) * spell.radius * 0.72D, spell.position.y + height, spell.position.z + Math.sin(angle) * spell.radius * 0.72D, 1, 0.03D, 0.05D, 0.03D, 0.0D);
                }
            }
            case "sand" -> {
                spawnSpiral(level, spell, ParticleTypes.DUST_PLUME, 0.92D, 0.05D);
                level.sendParticles(attributeDust(spell.attribute, 1.0F), spell.position.x, spell.position.y + 0.7D, spell.position.z, strands, spell.radius * 0.55D, 0.65D, spell.radius * 0.55D, 0.02D);
            }
            case "smoke" -> {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, spell.position.x, spell.position.y + 0.65D, spell.position.z, 1 + spell.tier / 2, spell.radius * 0.52D, 0.60D, spell.radius * 0.52D, 0.015D);
                level.sendParticles(attributeDust(spell.attribute, 0.8F), spell.position.x, spell.position.y + 0.5D, spell.position.z, strands, spell.radius * 0.48D, 0.50D, spell.radius * 0.48D, 0.01D);
            }
            case "steel" -> {
                double angle = time * 1.8D;
                for (int i = 0; i < strands; i++) {
                    double a = angle + i * Math.PI * 2.0D / strands;
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK, spell.position.x + Math.cos(a) * spell.radius * 0.72D, spell.position.y + 0.6D + (i % 2) * 0.65D, spell.position.z + Math.sin(a) * spell.radius * 0.72D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
            case "light" -> {
                level.sendParticles(ParticleTypes.END_ROD, spell.position.x, spell.position.y + 2.8D, spell.position.z, strands, spell.radius * 0.65D, 1.5D, spell.radius * 0.65D, 0.035D);
                level.sendParticles(attributeDust(spell.attribute, 1.1F), spell.position.x, spell.position.y + 0.15D, spell.position.z, strands, spell.radius * 0.65D, 0.08D, spell.radius * 0.65D, 0.0D);
            }
            case "dark" -> {
                spawnSpiral(level, spell, ParticleTypes.REVERSE_PORTAL, 0.78D, 0.025D);
                level.sendParticles(ParticleTypes.SQUID_INK, spell.position.x, spell.position.y + 0.65D, spell.position.z, 1 + spell.tier / 2, spell.radius * 0.35D, 0.50D, spell.radius * 0.35D, 0.02D);
            }
            case "spatial" -> {
                for (int i = 0; i < strands; i++) {
                    double angle = time + i * Math.PI * 2.0D / strands;
                    level.sendParticles(i % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.REVERSE_PORTAL, spell.position.x + Math.cos(angle) * spell.radius * 0.78D, spell.position.y + 0.4D + (i % 3) * 0.8D, spell.position.z + Math.sin(angle) * spell.radius * 0.78D, 1, 0.04D, 0.08D, 0.04D, 0.08D);
                }
            }
            case "blood" -> {
                spawnSpiral(level, spell, attributeDust(spell.attribute, 1.05F), 0.64D, 0.02D);
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, spell.position.x, spell.position.y + 0.6D, spell.position.z, 1, spell.radius * 0.35D, 0.40D, spell.radius * 0.35D, 0.0D);
            }
            default -> spawnSpiral(level, spell, attributeParticle(spell.attribute), 0.7D, 0.03D);
        }
    }

    private static void spawnSpiral(ServerLevel level, ZoneSpell spell, ParticleOptions particle, double radiusScale, double speed) {
        // Point count is 2 + tier / 2, plus 1 for an ultimate. Each point circles with a slowly
        // breathing radius and climbs, wrapping back to the bottom after 1.7 + 0.18 per tier
        // blocks.
        int points = 2 + spell.tier / 2 + (spell.ultimate ? 1 : 0);
        for (int i = 0; i < points; i++) {
            double angle = spell.age * 0.23 + i * Math.PI * 2.0 / points;
            double radius = spell.radius * radiusScale * (0.72 + 0.18 * Math.sin(spell.age * 0.11 + i));
            double height = 0.2 + ((spell.age * 0.08 + i * 0.55) % (1.7 + spell.tier * 0.18));
            level.sendParticles(particle, spell.position.x + Math.cos(angle) * radius, spell.position.y + height,
                    spell.position.z + Math.sin(angle) * radius, 1, 0.04, 0.04, 0.04, speed);
        }
    }

    private static void spawnVerticalMagicColumn(ServerLevel level, Vec3 position, String attribute, double height) {
        // Draws two particle kinds every 0.28 blocks from just above the position up to the given
        // height.
        for (double y = 0.0; y <= height; y += 0.28) {
            level.sendParticles(attributeParticle(attribute), position.x, position.y + 0.15 + y, position.z,
                    2, 0.18, 0.08, 0.18, 0.025);
            level.sendParticles(attributeDust(attribute, 1.05F), position.x, position.y + 0.15 + y, position.z,
                    1, 0.13, 0.06, 0.13, 0.015);
        }
    }

    private static void spawnRootCage(ServerLevel level, LivingEntity target, ZoneSpell spell) {
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * 2.0 * i / 8.0;
            // Eight posts around the target, each at most 2.4 blocks tall or the target's height
            // plus 0.5, whichever is lower.
            for (double y = 0.05; y < Math.min(2.4, target.getBbHeight() + 0.5); y += 0.45) {
                level.sendParticles(attributeDust("plant", 0.9F), target.getX() + Math.cos(angle) * 0.58,
                        target.getY() + y, target.getZ() + Math.sin(angle) * 0.58, 1, 0.015, 0.015, 0.015, 0.0);
            }
        }
    }

    private static void spawnSteelCuts(ServerLevel level, LivingEntity target, ZoneSpell spell) {
        for (int i = 0; i < 4 + spell.tier; i++) {
            double angle = Math.PI * 2.0 * i / (4.0 + spell.tier) + spell.age * 0.1;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX() + Math.cos(angle) * 0.75,
                    target.getY() + 0.25 + (i % 3) * 0.55, target.getZ() + Math.sin(angle) * 0.75, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void spawnSpatialCut(ServerLevel level, LivingEntity target, ZoneSpell spell) {
        for (int i = 0; i < 12 + spell.tier * 2; i++) {
            double y = target.getY() + target.getBbHeight() * i / (12.0 + spell.tier * 2);
            double offset = (i % 2 == 0 ? -1.0 : 1.0) * 0.55;
            level.sendParticles(i % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.REVERSE_PORTAL,
                    target.getX() + offset, y, target.getZ() - offset * 0.35, 1, 0.06, 0.03, 0.06, 0.08);
        }
    }

    private static void spawnBloodSiphon(ServerLevel level, LivingEntity target, Monster caster, ZoneSpell spell) {
        Vec3 from = target.getEyePosition();
        Vec3 to = caster.getEyePosition();
        for (int i = 0; i <= 10; i++) {
            Vec3 point = from.lerp(to, i / 10.0);
            level.sendParticles(attributeDust("blood", 0.85F), point.x, point.y, point.z, 1, 0.025, 0.025, 0.025, 0.0);
        }
    }

    private static void spawnLightningLine(ServerLevel level, Vec3 from, Vec3 to, int tier) {
        int points = 10 + tier * 2;
        for (int i = 0; i <= points; i++) {
            Vec3 point = from.lerp(to, i / (double) points);
            double jitter = i == 0 || i == points ? 0.0 : 0.11 + tier * 0.01;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1,
                    jitter, jitter, jitter, 0.03);
        }
    }

    /**
     * Keeps 62% of the target's motion, adds a horizontal pull of the given strength toward the
     * center, and sets the vertical part to the lift. A target right at the center gets no
     * horizontal pull.
     */
    private static void pull(LivingEntity target, Vec3 center, double strength, double lift) {
        Vec3 direction = center.subtract(target.position());
        if (direction.lengthSqr() < 1.0E-5) direction = new Vec3(0.0, 0.0, 0.0);
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        if (horizontal.lengthSqr() > 1.0E-5) horizontal = horizontal.normalize().scale(strength);
        target.setDeltaMovement(target.getDeltaMovement().scale(0.62).add(horizontal.x, lift, horizontal.z));
        target.hurtMarked = true;
    }

    /**
     * Teleports the target the given distance in a random horizontal direction, only if its box
     * fits there; the ground under the destination is not checked.
     */
    private static void displaceTarget(ServerLevel level, LivingEntity target, RandomSource random, double distance) {
        final double angle = random.nextDouble() * Math.PI * 2.0;
        Vec3 destination = target.position().add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
        Vec3 move = destination.subtract(target.position());
        if (level.noCollision(target, target.getBoundingBox().move(move))) {
            level.sendParticles(ParticleTypes.PORTAL, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 12, 0.25, 0.35, 0.25, 0.12);
            target.teleportTo(destination.x, destination.y, destination.z);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, destination.x, destination.y + target.getBbHeight() * 0.5,
                    destination.z, 12, 0.25, 0.35, 0.25, 0.12);
        }
    }

    /**
     * Records the caster as the target's last attacker, which canDamageWithFactionSpell and
     * isThreatToCombatant read. The hit is dealt as indirect magic with the caster as both source
     * and attacker, through CloverSlashAdaptation with the attribute attached.
     */
    private static void damage(ServerLevel level, LivingEntity caster, LivingEntity target, String attribute, float amount) {
        target.setLastHurtByMob(caster);
        CloverSlashAdaptation.attributedHit(target, level.damageSources().indirectMagic(caster, caster), amount, attribute);
    }

    /**
     * Applied to projectile hits and area blasts. motion is the push direction: the shot's
     * velocity or the offset from the blast center. Tier 4 and above raise most effect amplifiers.
     * Blood heals the caster a flat 0.8 + 0.4 per tier.
     */
    private static void applyAttributeEffect(ServerLevel level, LivingEntity caster, LivingEntity target,
            String attribute, int tier, Vec3 motion) {
        switch (attribute) {
            case "fire" -> target.igniteForSeconds(2.0F + tier * 0.45F);
            case "water" -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 22 + tier * 7, tier >= 4 ? 1 : 0));
                push(target, motion, 0.25 + tier * 0.035);
            }
            case "wind" -> push(target, motion, 0.48 + tier * 0.07);
            case "earth" -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + tier * 8, tier >= 4 ? 2 : 1));
                push(target, motion, 0.22);
            }
            case "ice" -> {
                // Frozen ticks are set to the amount needed to freeze plus 20 per tier, capped at
                // twice that amount.
                target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + tier * 20, target.getTicksRequiredToFreeze() * 2));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 32 + tier * 9, tier >= 4 ? 2 : 1));
            }
            case "lightning" -> {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 35 + tier * 6, 0));
                if (tier >= 4) chainLightning(level, caster, target, tier);
            }
            case "poison" -> {
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 50 + tier * 12, tier >= 4 ? 1 : 0));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 32 + tier * 8, 0));
            }
            case "plant" -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 38 + tier * 9, tier >= 4 ? 3 : 2));
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.28, 1.0, 0.28));
                target.hurtMarked = true;
            }
            case "sand" -> {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 24 + tier * 5, 0));
                push(target, motion, 0.30 + tier * 0.035);
            }
            case "smoke" -> {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30 + tier * 7, 0));
                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 35 + tier * 7, 0));
            }
            case "steel" -> push(target, motion, 0.18 + tier * 0.02);
            case "light" -> {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 70 + tier * 9, 0));
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 18 + tier * 4, 0));
            }
            case "dark" -> {
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 34 + tier * 8, 0));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 34 + tier * 8, tier >= 4 ? 3 : 2));
            }
            case "spatial" -> displaceTarget(level, target, caster.getRandom(), 0.8 + tier * 0.12);
            case "blood" -> {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 38 + tier * 9, tier >= 4 ? 1 : 0));
                caster.heal(0.8F + tier * 0.4F);
            }
            default -> {
            }
        }
    }

    /**
     * Jumps once to the nearest other damageable entity within 4.5 blocks of the first target,
     * dealing 2 + 0.65 per tier, and draws a spark line between them. It does not continue from
     * the second target.
     */
    private static void chainLightning(ServerLevel level, LivingEntity caster, LivingEntity first, int tier) {
        LivingEntity next = level.getEntitiesOfClass(LivingEntity.class, first.getBoundingBox().inflate(4.5),
                        entity -> entity != first && canProjectileDamage(caster, entity)).stream()
                .min(Comparator.comparingDouble(first::distanceToSqr)).orElse(null);
        if (next == null) return;
        damage(level, caster, next, "lightning", 2.0F + tier * 0.65F);
        Vec3 from = first.getEyePosition();
        Vec3 to = next.getEyePosition();
        for (int i = 0; i <= 8; i++) {
            Vec3 point = from.lerp(to, i / 8.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.05, 0.05, 0.05, 0.02);
        }
    }

    /**
     * Only the horizontal part of the direction counts; a zero horizontal direction gives no push.
     * The upward kick is 35% of the strength, capped at 0.22.
     */
    private static void push(LivingEntity target, Vec3 direction, double strength) {
        Vec3 flat = new Vec3(direction.x, 0.0, direction.z);
        if (flat.lengthSqr() < 1.0E-5) return;
        Vec3 push = flat.normalize().scale(strength);
        target.setDeltaMovement(target.getDeltaMovement().add(push.x, Math.min(0.22, strength * 0.35), push.z));
        target.hurtMarked = true;
    }

    /**
     * No dodge during the cooldown or a cast. Three things can start one: any live projectile
     * entity not owned by the bandit within 4 + tier blocks; the target within 6 blocks, at a 4.5%
     * + 1.2% per tier chance each tick; or the target looking almost straight at the bandit (dot
     * above 0.965, about 15 degrees), at a 1.8% + 0.8% per tier chance.
     */
    private static void maybeDodge(ServerLevel level, Monster bandit, LivingEntity target, int tier, long now) {
        CompoundTag data = bandit.getPersistentData();
        if (now < data.getLong("ixnetix_bandit_next_dodge") || data.getLong("ixnetix_bandit_cast_end") > now) return;

        boolean incomingProjectile = !level.getEntitiesOfClass(Projectile.class,
                bandit.getBoundingBox().inflate(4.0 + tier), projectile -> projectile.isAlive() && projectile.getOwner() != bandit).isEmpty();
        boolean closeThreat = bandit.distanceToSqr(target) < 36.0 && bandit.getRandom().nextFloat() < 0.045F + tier * 0.012F;
        boolean aimedAt = target.getLookAngle().dot(bandit.getEyePosition().subtract(target.getEyePosition()).normalize()) > 0.965
                && bandit.getRandom().nextFloat() < 0.018F + tier * 0.008F;
        if (!incomingProjectile && !closeThreat && !aimedAt) return;

        // Sidestep perpendicular to the target in the bandit's local gravity frame, trying the other side if blocked.
        Vec3 toTarget = SixSurfaceGravity.toLocal(bandit, target.position().subtract(bandit.position()));
        Vec3 side = new Vec3(-toTarget.z, 0.0, toTarget.x);
        if (side.lengthSqr() < 1.0E-5) side = new Vec3(1.0, 0.0, 0.0);
        // The sidestep speed is 0.55 + 0.065 per tier, on a random side. It flips to the other
        // side if blocked and gives up if both sides are blocked.
        side = side.normalize().scale((bandit.getRandom().nextBoolean() ? 1.0 : -1.0) * (0.55 + tier * 0.065));
        if (!level.noCollision(bandit, bandit.getBoundingBox().move(SixSurfaceGravity.toWorld(bandit, side)))) side = side.scale(-1.0);
        if (!level.noCollision(bandit, bandit.getBoundingBox().move(SixSurfaceGravity.toWorld(bandit, side)))) return;
        bandit.setDeltaMovement(SixSurfaceGravity.toWorld(bandit, new Vec3(side.x, 0.18, side.z)));
        bandit.hasImpulse = true;
        // Damage immunity lasts 5 + tier ticks. The next dodge comes max(22, 72 - 8 per tier) +
        // 0..23 ticks later, 48 to 71 ticks at tier 3.
        data.putLong("ixnetix_bandit_dodge_until", now + 5 + tier);
        data.putLong("ixnetix_bandit_next_dodge", now + Math.max(22, 72 - tier * 8) + bandit.getRandom().nextInt(24));
        for (int i = 0; i < 8 + tier * 2; i++) level.sendParticles(attributeDust(attribute(bandit), 0.75F), bandit.getX(),
                bandit.getY() + bandit.getRandom().nextDouble() * bandit.getBbHeight(), bandit.getZ(), 1, 0.28, 0.22, 0.28, 0.04);
        level.playSound(null, bandit.getX(), bandit.getY(), bandit.getZ(), SoundEvents.BREEZE_WIND_CHARGE_BURST, SoundSource.HOSTILE, 0.8F, 1.25F);
    }

    /**
     * Paused while a soul chain is active. Every 10 ticks, mana rises by 0.8 + 0.45 per tier, 2.15
     * at tier 3, capped at the stored maximum. A missing maximum reads as 0 and would hold mana at
     * 0.
     */
    private static void regenerateMana(Monster bandit, int tier) {
        if (CloverSoulChainHandler.active(bandit)) return;
        if ((bandit.tickCount % 10) != 0) return;
        CompoundTag data = bandit.getPersistentData();
        double maximum = data.getDouble("ixnetix_bandit_max_mana");
        data.putDouble("ixnetix_bandit_mana", Math.min(maximum, data.getDouble("ixnetix_bandit_mana") + 0.8 + tier * 0.45));
    }

    private static void spawnArrival(ServerLevel level, Monster bandit, String attribute, int tier) {
        // 18 + 5 per tier dust particles appear at random points 0.25 to 1.5 blocks around the
        // combatant.
        for (int i = 0; i < 18 + tier * 5; i++) {
            double angle = bandit.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 0.25 + bandit.getRandom().nextDouble() * 1.25;
            level.sendParticles(attributeDust(attribute, 1.0F), bandit.getX() + Math.cos(angle) * radius,
                    bandit.getY() + bandit.getRandom().nextDouble() * 1.8, bandit.getZ() + Math.sin(angle) * radius,
                    1, 0.0, 0.03, 0.0, 0.0);
        }
        level.playSound(null, bandit.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE,
                0.9F, 0.82F + tier * 0.04F);
    }

    private static void spawnAura(ServerLevel level, Monster bandit, String attribute, int tier) {
        // 1 + tier / 2 particles per call, scattered on a ring 0.38 to 0.8 blocks out.
        int count = 1 + tier / 2;
        for (int i = 0; i < count; i++) {
            double angle = bandit.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 0.38 + bandit.getRandom().nextDouble() * 0.42;
            level.sendParticles(attributeDust(attribute, 0.62F + tier * 0.055F), bandit.getX() + Math.cos(angle) * radius,
                    bandit.getY() + 0.15 + bandit.getRandom().nextDouble() * 1.55, bandit.getZ() + Math.sin(angle) * radius,
                    1, 0.0, 0.018, 0.0, 0.0);
        }
    }

    private static void spawnCastingParticles(ServerLevel level, Monster bandit, String attribute, int tier) {
        // Drawn on even ticks only. The points are half a turn apart on a ring that wobbles around
        // 0.62 blocks, each 0.35 blocks higher than the last.
        if ((bandit.tickCount & 1) != 0) return;
        double angle = bandit.tickCount * (0.45 + tier * 0.025);
        double radius = 0.62 + Math.sin(bandit.tickCount * 0.2) * 0.12;
        for (int i = 0; i < 2 + tier / 2; i++) {
            double a = angle + i * Math.PI;
            level.sendParticles(attributeDust(attribute, 0.9F + tier * 0.06F), bandit.getX() + Math.cos(a) * radius,
                    bandit.getY() + 0.45 + i * 0.35, bandit.getZ() + Math.sin(a) * radius, 1, 0.0, 0.035, 0.0, 0.0);
        }
    }

    private static void spawnProjectileTrail(ServerLevel level, MagicProjectile projectile) {
        // Magna shots draw nothing on the server; they re-send a phase-1 packet instead. Other
        // shots leave 2 + tier / 2 dust points behind them, 0.35 of a tick's motion apart.
        if (projectile.magna) {
            sendMagnaShot(level, projectile, 1);
            return;
        }
        ParticleOptions dust = attributeDust(projectile.attribute, 0.82F + projectile.radius * 0.5F);
        Vec3 back = projectile.velocity.scale(-0.35);
        for (int i = 0; i < 2 + projectile.tier / 2; i++) {
            Vec3 point = projectile.position.add(back.scale(i));
            level.sendParticles(dust, point.x, point.y, point.z, 1, 0.035, 0.035, 0.035, 0.01);
        }
        level.sendParticles(attributeParticle(projectile.attribute), projectile.position.x, projectile.position.y,
                projectile.position.z, 1, 0.035, 0.035, 0.035, 0.01);
    }

    private static void spawnTelegraph(ServerLevel level, AreaSpell spell) {
        // Progress is measured against 24 ticks for an ultimate and 9 otherwise, so the ring grows
        // from 35% of the radius to full as delay runs out.
        double progress = spell.ultimate ? (24 - spell.delay) / 24.0 : (9 - spell.delay) / 9.0;
        int points = 10 + spell.tier * 2;
        double radius = spell.radius * (0.35 + progress * 0.65);
        for (int i = 0; i < points; i += 2) {
            double angle = Math.PI * 2.0 * i / points + level.getGameTime() * 0.08;
            level.sendParticles(attributeDust(spell.attribute, spell.ultimate ? 1.1F : 0.75F),
                    spell.position.x + Math.cos(angle) * radius, spell.position.y + 0.12,
                    spell.position.z + Math.sin(angle) * radius, 1, 0.0, 0.015, 0.0, 0.0);
        }
    }

    private static void spawnImpact(ServerLevel level, Vec3 position, String attribute, int tier, float radius, boolean ultimate) {
        // A normal tier-3 impact draws 14 + 12 = 26 dust and 13 attribute particles; the attribute
        // count never goes below 8.
        int count = (ultimate ? 34 : 14) + tier * (ultimate ? 8 : 4);
        level.sendParticles(attributeDust(attribute, ultimate ? 1.65F : 1.15F), position.x, position.y,
                position.z, count, radius * 0.45, radius * 0.32, radius * 0.45, 0.11);
        level.sendParticles(attributeParticle(attribute), position.x, position.y, position.z, Math.max(8, count / 2),
                radius * 0.4, radius * 0.25, radius * 0.4, 0.08);
        playImpactSound(level, position, attribute, ultimate ? 1.6F : 1.0F, ultimate ? 0.68F : 0.9F);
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
	 * Unpacks the 0xRRGGBB value into three 0..1 channels for the dust color.
	 */
	private static DustParticleOptions attributeDust(String attribute, float size) {
		int color = attributeRgb(attribute);
		return new DustParticleOptions(new Vector3f(((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F), size);
	}

	/**
	 * Also supplies the color in ManaSenseProfile. Unknown attributes get the default value.
	 */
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
	 * Display names for each attribute and kind, also the source of dummyNamedSpells keys. Every
	 * unknown attribute shares "Magic Bolt".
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
	 * Cast time shrinks by one tick per tier above a floor; a tier-5 ultimate takes 25 ticks and a
	 * tier-5 bolt 9.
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
	 * The base drops by 3 per tier, never below 18, plus 0 to 11 random ticks. A tier-5 bolt gets
	 * 28 - 15 = 13, raised to 18, then 18 to 29.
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
	 * The cost is the kind's base plus 2 per tier; a tier-4 ultimate costs 80.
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

	private static float basicDamage(int tier) {
		// Gives 5.35 at tier 1 and 12.75 at tier 5.
		return 3.5F + tier * 1.85F;
	}

	/**
	 * A missing tier tag reads as 0 and is clamped up to tier 1.
	 */
	private static int tier(Monster bandit) {
		return Mth.clamp(bandit.getPersistentData().getInt("ixnetix_bandit_tier"), 1, 5);
	}

	/**
	 * A missing or unknown attribute falls back to "fire".
	 */
	private static String attribute(Monster bandit) {
		String value = normalizeAttribute(bandit.getPersistentData().getString("ixnetix_bandit_attribute"));
		return value == null ? "fire" : value;
	}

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
	 * At tier 5, a roll below 10 gives a rare attribute, below 45 an uncommon one, and anything
	 * else one of the six normal attributes, each picked uniformly from its list.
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

   /**
    * Trims and lowercases with the root locale, then returns null for anything not in
    * ATTRIBUTE_IDS, so callers can treat null as "unknown attribute".
    */
   private static String normalizeAttribute(String id) {
      if (id == null) {
         return null;
      } else {
         String needle = id.trim().toLowerCase(Locale.ROOT);
         return !ATTRIBUTE_IDS.contains(needle) ? null : needle;
      }
   }

   private static String title(String id) {
      return id != null && !id.isEmpty() ? Character.toUpperCase(id.charAt(0)) + id.substring(1) : "";
   }

   /**
    * Searches outward in square rings of radius 0 to 3. Within each ring it tries heights from
    * mobY + 4 down to mobY - 5, picking a fresh random column inside the ring for each try. A spot
    * needs a sturdy top face below and no collision at the feet or head. The wanted Y is ignored
    * unless nothing fits, in which case wanted is returned unchanged.
    */
   private static BlockPos safeGround(ServerLevel level, BlockPos wanted, int mobY) {
      for (int radius = 0; radius <= 3; radius++) {
         for (int drop = 4; drop >= -5; drop--) {
            int x = wanted.getX() + (radius == 0 ? 0 : level.random.nextInt(radius * 2 + 1) - radius);
            int z = wanted.getZ() + (radius == 0 ? 0 : level.random.nextInt(radius * 2 + 1) - radius);
            BlockPos feet = new BlockPos(x, mobY + drop, z);
            BlockState ground = level.getBlockState(feet.below());
            if (ground.isFaceSturdy(level, feet.below(), Direction.UP)
               && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
               && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
               return feet;
            }
         }
      }

      return wanted;
   }

   /**
    * Checks projectiles in every level; area and zone spells are not searched.
    */
   public static boolean hasForecast(UUID spellId) {
      for (List<CloverBanditServerHandler.MagicProjectile> projectiles : PROJECTILES.values()) {
         for (CloverBanditServerHandler.MagicProjectile projectile : projectiles) {
            if (projectile.id.equals(spellId)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Adds preview shapes for spells likely to land within about 20 ticks. Each live projectile
    * within 64 blocks of the owner is stepped ahead on copies of its state, with the same pull and
    * homing rules as tickProjectiles, until a hit, a block or the end of its life. Fused or held
    * shots stay where they are. Area spells, zones and pending bandit casts follow.
    */
   public static void forecast(ServerLevel level, ServerPlayer owner, List<CloverForesightPayload.Shape> shapes) {
      for (CloverBanditServerHandler.MagicProjectile projectile : PROJECTILES.getOrDefault(level, List.of())) {
         Entity e = level.getEntity(projectile.caster);
         if (e instanceof LivingEntity caster && caster.isAlive() && !projectile.removed && !(projectile.position.distanceToSqr(owner.position()) > 4096.0)) {
            Vec3 position = projectile.position;
            Vec3 velocity = projectile.velocity;
            int homingTicks = projectile.homingTicks;
            int pullTicks = projectile.blackHolePullTicks;

            for (int drawn = 0; drawn < Math.min(20, projectile.life - 1) && !projectile.waitingFuse && !CloverProjectileInteractions.held(projectile.id); drawn++) {
               if (pullTicks > 0 && projectile.blackHoleCenter != null) {
                  Vec3 pull = projectile.blackHoleCenter.subtract(position);
                  if (pull.lengthSqr() > 1.0E-5) {
                     velocity = velocity.scale(0.24).add(pull.normalize().scale(Math.min(0.92, 0.32 + pull.length() * 0.12)));
                  }

                  pullTicks--;
               } else if (projectile.homing && homingTicks-- > 0 && !projectile.hitTargets.contains(projectile.target)) {
                  Entity target = level.getEntity(projectile.target);
                  if (target instanceof LivingEntity living && living.isAlive()) {
                     Entity lead = living.getVehicle() == null ? living : living.getVehicle();
                     Vec3 goal = living.getEyePosition().add(lead.getDeltaMovement().scale(3.0 + projectile.tier * 0.35));
                     Vec3 toward = goal.subtract(position);
                     if (toward.lengthSqr() > 1.0E-5) {
                        double baseSpeed = homingProjectileSpeed(projectile.tier);
                        double speed = Math.max(velocity.length(), baseSpeed);
                        Vec3 steered = velocity.lerp(toward.normalize().scale(speed), 0.16 + projectile.tier * 0.02);
                        if (steered.lengthSqr() > 1.0E-5) {
                           velocity = steered.normalize().scale(speed);
                        }
                     }
                  }
               }

               velocity = CloverGravityHandler.warpVelocity(level, position, velocity, projectile.caster);
               Vec3 next = CloverSpellForesightServer.endpoint(level, caster, position, velocity, 1);
               // A throwaway copy at the simulated position and velocity, with homing off and
               // hitTargets copied, so findProjectileHit can be reused for the predicted step.
               CloverBanditServerHandler.MagicProjectile scan = new CloverBanditServerHandler.MagicProjectile(
                  projectile.caster, projectile.target, position, velocity, projectile.attribute, projectile.tier, projectile.damage, projectile.radius, projectile.life, false, projectile.piercing
               );
               scan.hitTargets.addAll(projectile.hitTargets);
               LivingEntity hit = findProjectileHit(level, caster, scan, next);
               if (hit != null && !projectile.piercing) {
                  position = hit.getBoundingBox().inflate(projectile.radius).clip(position, next).orElse(next);
                  break;
               }

               // An end point shorter than position plus velocity means the foresight endpoint
               // stopped at a block, so the preview ends there.
               boolean blocked = next.distanceToSqr(position.add(velocity)) > 1.0E-8;
               position = next;
               if (blocked) {
                  break;
               }
            }

            shapes.add(new CloverForesightPayload.Shape(-1, position, projectile.radius, false));
         }
      }

      for (CloverBanditServerHandler.AreaSpell area : AREA_SPELLS.getOrDefault(level, List.of())) {
         if (area.delay <= 20) {
            shapes.add(new CloverForesightPayload.Shape(-1, area.position, area.radius, true));
         }
      }

      for (CloverBanditServerHandler.ZoneSpell zone : ZONE_SPELLS.getOrDefault(level, List.of())) {
         // The zone must start within 20 ticks and still be running 20 ticks from now: its age
         // then will be age + 20 - delay. Wind and dark zones have their drift replayed for the
         // remaining frames.
         if (zone.delay <= 20 && zone.age + 20 - zone.delay < zone.duration) {
            Vec3 displayed = zone.position;
            if (("wind".equals(zone.attribute) || "dark".equals(zone.attribute)) && level.getEntity(zone.target) instanceof LivingEntity target) {
               for (int frame = 0; frame < 20 - zone.delay; frame++) {
                  displayed = displayed.lerp(target.position().add(0.0, 0.12, 0.0), "wind".equals(zone.attribute) ? 0.014 : 0.022);
               }
            }

            shapes.add(new CloverForesightPayload.Shape(-1, displayed, zone.radius, true));
         }
      }

      // Scans every monster within 64 blocks of the owner. Monsters without a pending cast read a
      // cast end of 0 and are skipped by the remaining-time check.
      for (Monster bandit : level.getEntitiesOfClass(Monster.class, owner.getBoundingBox().inflate(64.0))) {
         CompoundTag data = bandit.getPersistentData();
         long remaining = data.getLong("ixnetix_bandit_cast_end") - level.getGameTime();
         if (remaining > 0L && remaining <= 20L && data.hasUUID("ixnetix_bandit_cast_target") && level.getEntity(data.getUUID("ixnetix_bandit_cast_target")) instanceof LivingEntity target) {
            CloverBanditServerHandler.SpellKind kind = CloverBanditServerHandler.SpellKind.byId(data.getString("ixnetix_bandit_cast_kind"));
            int tier = tier(bandit);
            // Startup delays match castSignatureSpell. Bolts and volleys get 100, so remaining +
            // startup always exceeds 20 and they are never previewed here.
            int startup = kind == CloverBanditServerHandler.SpellKind.BURST ? 5 : (kind == CloverBanditServerHandler.SpellKind.CONTROL ? 8 : (kind == CloverBanditServerHandler.SpellKind.ULTIMATE ? 18 : 100));
            if (remaining + startup <= 20L) {
               // The radii match castSignatureSpell; the last branch covers the ultimate, the only
               // other kind that can reach this point.
               float radius = kind == CloverBanditServerHandler.SpellKind.BURST
                  ? 2.35F + tier * 0.16F
                  : (kind == CloverBanditServerHandler.SpellKind.CONTROL ? 3.45F + tier * 0.2F : 5.0F + tier * 0.28F);
               shapes.add(new CloverForesightPayload.Shape(-1, target.position().add(0.0, 0.12, 0.0), radius, true));
            }
         }
      }
   }

}
