package net.ixnetix.network;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.MagicKnightEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.CloverBroomData;
import net.ixnetix.item.CloverWandData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Server-side event handler for bandit and magic knight combatants: spawning, per-entity state
 * kept in persistent data, damage dodging and death drops.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {

	private record SpawnRequest(int tier, String attribute, boolean groupChild, boolean commandSpawn,
			boolean forceBroom) {
	}

	public record ManaSenseProfile(int tier, String attribute, int mana, int maxMana, int color) {
	}

	private static final class AreaSpell {
		private final UUID caster;
		private final Vec3 position;
		private final String attribute;
		private final int tier;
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
			// Kept at least 1 so a zone never gets a pulse interval of zero or less.
			this.pulseEvery = Math.max(1, pulseEvery);
			this.damage = damage;
			this.radius = radius;
			this.ultimate = ultimate;
		}
	}

	public static final List<String> NORMAL_ATTRIBUTE_IDS = List.of("fire", "water", "wind", "earth", "ice",
			"lightning");
	public static final List<String> UNCOMMON_ATTRIBUTE_IDS = List.of("poison", "plant", "sand", "smoke", "steel");
	public static final List<String> RARE_ATTRIBUTE_IDS = List.of("light", "dark", "spatial", "blood");
	/**
	 * The three attribute lists above joined in order; keep them in sync when adding an attribute.
	 */
	public static final List<String> ATTRIBUTE_IDS = List.of("fire", "water", "wind", "earth", "ice",
			"lightning", "poison", "plant", "sand", "smoke", "steel", "light", "dark", "spatial", "blood");
	/**
	 * Same as ATTRIBUTE_IDS with "random" in front, for the attribute argument.
	 */
	public static final List<String> ATTRIBUTE_ARGUMENT_IDS = List.of("random", "fire", "water", "wind",
			"earth", "ice", "lightning", "poison", "plant", "sand", "smoke", "steel", "light", "dark", "spatial",
			"blood");
	/**
	 * The first command argument takes either a tier 1-5, "random" or an attribute id.
	 */
	public static final List<String> FIRST_ARGUMENT_IDS = List.of("random", "1", "2", "3", "4", "5",
			"fire", "water", "wind", "earth", "ice", "lightning", "poison", "plant", "sand", "smoke", "steel", "light",
			"dark", "spatial", "blood");
	/**
	 * Keys in the entity's persistent data; renaming one makes entities saved under the old key
	 * lose that value.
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
	 * 100 ticks is 5 seconds at 20 ticks per second.
	 */
	private static final int BROOM_DECISION_DWELL_TICKS = 100;
	private static final String NEXT_TARGET_SEARCH = "ixnetix_bandit_next_target_search";
	private static final String NEXT_GROUP_ALERT = "ixnetix_bandit_next_group_alert";
	private static final String IDLE_DESPAWN_SINCE = "ixnetix_combat_idle_despawn_since";
	private static final double IDLE_DESPAWN_DISTANCE = 64.0;
	/**
	 * 200 ticks is 10 seconds at 20 ticks per second.
	 */
	private static final long IDLE_DESPAWN_DELAY_TICKS = 200L;
	private static final String REACHABILITY_TARGET = "ixnetix_combat_reachability_target";
	private static final String REACHABILITY_RESULT = "ixnetix_combat_reachability_result";
	private static final String REACHABILITY_GROUND_RESULT = "ixnetix_combat_reachability_ground_result";
	private static final String NEXT_REACHABILITY_CHECK = "ixnetix_combat_next_reachability_check";
	private static final double IDLE_BROOM_HEIGHT = 5.0;
	private static final double MAX_IDLE_HEIGHT_ABOVE_GROUND = 25.0;
	private static final double MAX_COMBAT_HEIGHT_ABOVE_TARGET = 16.0;
	private static final double MAX_COMBAT_HEIGHT_BELOW_TARGET = 8.0;
	private static final double BROOM_DUEL_MIN_HEIGHT_ABOVE_GROUND = 3.0;
	private static final double BROOM_DUEL_MAX_HEIGHT_ABOVE_GROUND = 18.0;
	private static final double BROOM_DUEL_CRUISING_HEIGHT_ABOVE_GROUND = 9.0;
	private static final double BROOM_LANDING_HEIGHT = 0.52;
	private static final double BROOM_TRAVEL_DISTANCE = 18.0;
	private static final int TARGET_SEARCH_INTERVAL_TICKS = 10;
	private static final int MAX_REACHABILITY_CANDIDATES = 4;
	private static final int MAX_GROUP_HELPERS_PER_ALERT = 4;
	private static final int MAX_ACTIVE_PROJECTILES_PER_LEVEL = 160;
	private static final int MAX_ACTIVE_ZONES_PER_LEVEL = 48;
	/**
	 * 400 ticks is 20 seconds at 20 ticks per second.
	 */
	private static final int ABANDONED_BROOM_LIFETIME_TICKS = 400;
	// Spawn request of the spawn in progress, read when the new entity joins the level.
	private static final ThreadLocal<SpawnRequest> SPAWN_CONTEXT = new ThreadLocal<>();
	/**
	 * Weak keys let an unloaded level's spell lists be collected along with the level.
	 */
	private static final Map<ServerLevel, List<MagicProjectile>> PROJECTILES = new WeakHashMap<>();
	private static final Map<ServerLevel, List<AreaSpell>> AREA_SPELLS = new WeakHashMap<>();
	private static final Map<ServerLevel, List<ZoneSpell>> ZONE_SPELLS = new WeakHashMap<>();
	/**
	 * Weights sum to 100, so tier 1 is 52% and tier 5 is 2%.
	 */
	private static final int[] TIER_WEIGHTS = {52, 27, 13, 6, 2};
	private static final int[] UNCOMMON_ATTRIBUTE_CHANCE = {8, 13, 19, 27, 35};
	private static final int[] RARE_ATTRIBUTE_CHANCE = {1, 2, 4, 7, 10};
	private static final double[] GROUP_CHANCE = {0.55, 0.38, 0.22, 0.1, 0.04};
	private static final double[] BROOM_CHANCE = {0.04, 0.08, 0.14, 0.22, 0.32};
	private static final double[] MAGIC_TOOL_DROP_CHANCE = {0.03, 0.05, 0.08, 0.12, 0.18};
	/**
	 * One row per combat tier, selected by tier minus one, each row summing to 100; for example
	 * tier 2 is 80/20 between the two lowest rarities.
	 */
	private static final int[][] MAGIC_TOOL_RARITY_WEIGHTS = {{100, 0, 0, 0, 0, 0}, {80, 20, 0, 0, 0, 0},
			{50, 35, 15, 0, 0, 0}, {30, 35, 25, 10, 0, 0}, {20, 30, 25, 18, 7, 0}};
	/**
	 * These per-tier tables are indexed by tier minus one, so tier must be 1-5.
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

	public static ManaSenseProfile manaSenseProfile(Entity entity) {
		if (entity instanceof Monster combatant && isCombatant(combatant)) {
			int tier = tier(combatant);
			CompoundTag data = combatant.getPersistentData();
			// A stored maximum is floored and kept at least 1; without one the tier's base mana is
			// used.
			int maximum = data.contains(MAX_MANA)
					? Math.max(1, Mth.floor(data.getDouble(MAX_MANA)))
					: BASE_MANA[tier - 1];
			// A non-negative shared maximum from the soul chain overrides the bandit's own.
			int shared = CloverSoulChainHandler.maximum(entity);
			if (shared >= 0)
				maximum = shared;
			// Missing mana reads as full; stored mana is clamped into 0..maximum.
			int current = data.contains(MANA) ? Mth.clamp(Mth.floor(data.getDouble(MANA)), 0, maximum) : maximum;
			String attribute = attribute(combatant);
			return new ManaSenseProfile(tier, attribute, current, maximum, attributeRgb(attribute));
		}
		// Null for anything that is not a combatant; callers must check.
		return null;
	}

	public static boolean isUncommonAttribute(String attribute) {
		return UNCOMMON_ATTRIBUTE_IDS.contains(normalizeAttribute(attribute));
	}

	public static boolean isRareAttribute(String attribute) {
		return RARE_ATTRIBUTE_IDS.contains(normalizeAttribute(attribute));
	}

	public static BanditEntity spawnDungeonExplorer(ServerLevel level, BlockPos pos) {
		// Without an explicit tier, dungeon explorers are tier 1 or 2.
		return spawnDungeonExplorer(level, pos, 1 + level.random.nextInt(2));
	}

	public static BanditEntity spawnDungeonExplorer(ServerLevel level, BlockPos pos, int tier) {
		// Explicit tiers are clamped to 1-3.
		tier = Math.clamp(tier, 1, 3);
		return spawnBandit(level, pos, new SpawnRequest(tier, rollAttribute(level.random, tier), true, true, false));
	}

	public static BanditEntity spawnMissionBandit(ServerLevel level, BlockPos wanted) {
		BlockPos spawnPos = safeGround(level, wanted, wanted.getY());
		String attribute = rollAttribute(level.random, 5);
		return spawnBandit(level, spawnPos, new SpawnRequest(5, attribute, true, true, false));
	}

	public static MagicKnightEntity spawnEntranceExamMagicKnight(ServerLevel level, BlockPos position,
			int requestedTier) {
		// Exam knights are only tier 1 or 2; null is returned if the spawn fails or is not a
		// knight.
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
		// Null or "random" leaves both tier and attribute to be rolled.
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
		if (attributeArgument != null) {
			// An attribute given first cannot be followed by a second attribute.
			if (requestedAttribute != null) {
				source.sendFailure(Component.literal(
						"When an attribute is the first value, it must be the final value before 'broom'."));
				return 0;
			}
			// "random" leaves the attribute null so it is rolled below.
			if (!attributeArgument.equalsIgnoreCase("random")) {
				requestedAttribute = normalizeAttribute(attributeArgument);
				if (requestedAttribute == null) {
					source.sendFailure(Component.literal("Unknown attribute. Try: random, "
							+ String.join(", ", ATTRIBUTE_IDS)));
					return 0;
				}
			}
		}

		int tier = requestedTier == null ? rollTier(player.getRandom()) : requestedTier;
		String attribute = requestedAttribute == null ? rollAttribute(player.getRandom(), tier) : requestedAttribute;
		// Guards against the roll producing no attribute.
		if (attribute == null) {
			source.sendFailure(Component.literal("Unknown attribute. Try: random, " + String.join(", ", ATTRIBUTE_IDS)));
			return 0;
		}

		ServerLevel level = player.serverLevel();
		Vec3 look = player.getLookAngle();
		// A zero look vector cannot give a direction, so +Z is used instead.
		if (look.lengthSqr() < 0.00001D)
			look = new Vec3(0D, 0D, 1D);
		Vec3 wanted = player.position().add(look.normalize().scale(3D));
		// Snaps 3 blocks ahead of the player to ground, using the player's height as reference.
		BlockPos spawnPos = safeGround(level, BlockPos.containing(wanted), player.blockPosition().getY());
		Monster combatant = spawnCombatant(level, spawnPos,
				new SpawnRequest(tier, attribute, true, true, forceBroom), magicKnight);
		if (combatant == null) {
			source.sendFailure(Component.literal("Could not spawn the "
					+ combatantName(magicKnight).toLowerCase(Locale.ROOT) + "."));
			return 0;
		}
		// Turned 180 degrees from the player's yaw so the combatant faces the player.
		combatant.setYRot(player.getYRot() + 180F);
		source.sendSuccess(() -> Component.literal("Spawned Tier " + tier + " " + title(attribute) + " "
				+ combatantName(magicKnight) + (forceBroom ? " on a broom." : ".")), true);
		return 1;
	}

	@SubscribeEvent
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		if (!(event.getEntity() instanceof Monster bandit) || !isCombatant(bandit)
				|| !(event.getLevel() instanceof ServerLevel level))
			return;

		// May be null when the entity joins without a spawn request in progress, such as on chunk
		// reload.
		SpawnRequest request = SPAWN_CONTEXT.get();
		// Only the first join initializes; later joins just reapply tier stats to the saved tier.
		boolean freshSpawn = !bandit.getPersistentData().getBoolean(INITIALIZED);
		if (freshSpawn) {
			initializeBandit(level, bandit, request);
		} else {
			applyTierStats(bandit, tier(bandit), false);
		}

		boolean groupChild = bandit.getPersistentData().getBoolean(GROUP_CHILD);
		boolean commandSpawn = bandit.getPersistentData().getBoolean(COMMAND_SPAWN);
		if (request != null && request.forceBroom()) {
			// Deferred to a later server task; the entity may have died or been removed before it
			// runs, hence the check.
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

	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof Monster bandit) || !isCombatant(bandit)
				|| !(bandit.level() instanceof ServerLevel level))
			return;
		// The dodge window includes the DODGE_UNTIL tick; damage is zeroed rather than the event
		// cancelled.
		if (bandit.getPersistentData().getLong(DODGE_UNTIL) >= level.getGameTime())
			event.setAmount(0F);
	}

	@SubscribeEvent
	public static void onBanditDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof Monster bandit) || !isCombatant(bandit)
				|| !(bandit.level() instanceof ServerLevel level))
			return;
		// Exam duel knights leave no broom behind and drop no magic tool.
		if (CloverEntranceExamServerHandler.isExamDuelKnight(bandit))
			return;
		// A ridden broom takes precedence over looking up the owned one.
		BroomEntityEntity broom = bandit.getVehicle() instanceof BroomEntityEntity riddenBroom ? riddenBroom : ownedBroom(level, bandit);
		if (broom != null)
			abandonBanditBroom(broom);
		// The broom link is cleared even when no broom was found.
		bandit.getPersistentData().remove(BROOM_ENTITY_UUID);
		dropMagicTool(level, bandit);
	}

	private static void dropMagicTool(ServerLevel level, Monster bandit) {
		int combatTier = Mth.clamp(tier(bandit), 1, MAGIC_TOOL_DROP_CHANCE.length);
		// Drop chance by tier, for example 8% at tier 3.
		if (bandit.getRandom().nextDouble() >= MAGIC_TOOL_DROP_CHANCE[combatTier - 1])
			return;

		// The tool roll helpers take a java.util.Random, seeded here from the level's random.
		Random random = new Random(level.random.nextLong());
		int rarity = rollMagicToolRarity(random, combatTier - 1);
		// A bandit that rode or stored a broom counts as already having dropped one, so it never
		// drops a broom tool.
		boolean alreadyDroppedBroom = bandit.getPersistentData().getBoolean(STORED_BROOM)
				|| bandit.getVehicle() instanceof BroomEntityEntity;
		ItemStack tool = randomMagicTool(rarity, random, alreadyDroppedBroom);
		bandit.spawnAtLocation(tool, 0.2F);
	}

	private static ItemStack randomMagicTool(int rarity, Random random, boolean alreadyDroppedBroom) {
		// Rolls 0-59 give an accessory, 60-74 a wand and 75-99 a broom, so 60%, 15% and 25%; with
		// the broom excluded the wand takes 40%.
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

}
