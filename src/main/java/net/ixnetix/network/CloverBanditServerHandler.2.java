package net.ixnetix.network;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.CloverRingData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverBanditServerHandler {
	/**
	 * Keyed weakly by level, so an unloaded level's pending spells go with it.
	 */
	private static final Map<ServerLevel, List<MagicProjectile>> PROJECTILES = new WeakHashMap<>();
	private static final Map<ServerLevel, List<AreaSpell>> AREA_SPELLS = new WeakHashMap<>();
	private static final Map<ServerLevel, List<ZoneSpell>> ZONE_SPELLS = new WeakHashMap<>();
	// Chance per tier that a leader brings a group along
	private static final double[] GROUP_CHANCE = { 0.55, 0.38, 0.22, 0.1, 0.04 };
	// Per tier: weights for rarities common .. legendary (and one unused slot)
	private static final int[][] MAGIC_TOOL_RARITY_WEIGHTS = { { 100, 0, 0, 0, 0, 0 }, { 80, 20, 0, 0, 0, 0 },
			{ 50, 35, 15, 0, 0, 0 }, { 30, 35, 25, 10, 0, 0 }, { 20, 30, 25, 18, 7, 0 } };
	/**
	 * Per-tier tables, indexed by tier − 1 for tiers 1–5.
	 */
	private static final float[] BASE_HEALTH = { 30.0F, 46.0F, 68.0F, 98.0F, 145.0F };
	private static final double[] BASE_DAMAGE = { 4.0, 5.5, 7.0, 9.0, 12.0 };
	private static final double[] BASE_ARMOR = { 1.0, 2.5, 4.5, 7.0, 10.0 };
	private static final double[] BASE_SPEED = { 0.29, 0.3, 0.315, 0.33, 0.35 };
	private static final int[] BASE_MANA = { 140, 240, 390, 620, 950 };

	private record SpawnRequest(int tier, String attribute, boolean groupChild, boolean commandSpawn, boolean forceBroom) {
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

		private AreaSpell(UUID caster, Vec3 position, String attribute, int tier, int delay, float damage,
				float radius, boolean ultimate) {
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

		private ZoneSpell(UUID caster, UUID target, Vec3 position, String attribute, int tier, int delay,
				int duration, int pulseEvery, float damage, float radius, boolean ultimate) {
			this.caster = caster;
			this.target = target;
			this.position = position;
			this.attribute = attribute;
			this.tier = tier;
			this.delay = delay;
			this.duration = duration;
			// This is held at least 1 so the pulse count used when a zone spell is erased never
			// divides by zero.
			this.pulseEvery = Math.max(1, pulseEvery);
			this.damage = damage;
			this.radius = radius;
			this.ultimate = ultimate;
		}
	}

	private static ItemStack randomAccessory(int rarity, Random random) {
		// Only the item pool is clamped to 0–4. The unclamped rarity is still passed to roll.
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

	private static int rollMagicToolRarity(Random random, int tier) {
		int[] weights = MAGIC_TOOL_RARITY_WEIGHTS[Mth.clamp(tier, 0, MAGIC_TOOL_RARITY_WEIGHTS.length - 1)];
		int total = 0;
		for (int weight : weights)
			total += weight;
		// The total is kept at least 1 because nextInt(0) throws. With tier index 2 (50, 35, 15),
		// a roll of 0–49 gives common, 50–84 uncommon and 85–99 rare.
		int roll = random.nextInt(Math.max(1, total));
		for (int rarity = 0; rarity < weights.length; rarity++) {
			roll -= weights[rarity];
			if (roll < 0)
				return rarity;
		}
		return 0;
	}

	private static void abandonBanditBroom(BroomEntityEntity broom) {
		broom.getPersistentData().remove("ixnetix_bandit_broom_owner");
		// 20 × 20 ticks is 20 seconds.
		broom.becomeCollectibleFor(20 * 20);
	}

	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Pre event) {
		if (!(event.getEntity() instanceof Monster bandit) || !isCombatant(bandit)
				|| !(bandit.level() instanceof ServerLevel level) || !bandit.isAlive()
				|| bandit.isRemoved()) {
			return;
		}
		long gameTime = level.getGameTime();
		// The despawn check runs before any combat tick, so a despawned combatant never acts that
		// tick.
		if (shouldDespawnIdle(level, bandit, gameTime)) {
			despawnIdleCombatant(bandit);
			return;
		}
		if (!CloverRestraintGate.blocked(bandit))
			tickBandit(level, bandit);
	}

	/**
	 * A command spawn never idle-despawns. Being busy clears the timer, and a survival player
	 * within 64 blocks restamps it. So the combatant despawns only after 200 ticks (10 s) with
	 * neither.
	 */
	private static boolean shouldDespawnIdle(ServerLevel level, Monster bandit, long gameTime) {
		CompoundTag data = bandit.getPersistentData();
		if (data.getBoolean("ixnetix_bandit_command_spawn")) {
			data.remove("ixnetix_combat_idle_despawn_since");
			return false;
		}
		LivingEntity target = bandit.getTarget();
		// The dodge window still counts on its last tick (>=), while the cast window ends on it
		// (>).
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
		// A missing key reads as 0, so the first idle tick only starts the clock.
		if (firstSeen <= 0L) {
			data.putLong("ixnetix_combat_idle_despawn_since", gameTime);
			return false;
		}
		return gameTime - firstSeen >= 200L;
	}

	private static void despawnIdleCombatant(Monster bandit) {
		// A ridden broom is discarded with its rider so it does not stay behind empty.
		if (bandit.getVehicle() instanceof BroomEntityEntity broom) {
			bandit.stopRiding();
			broom.discard();
		}
		bandit.discard();
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		for (ServerLevel level : server.getAllLevels()) {
			tickProjectiles(level);
			tickAreaSpells(level);
			tickZoneSpells(level);
		}
	}

	public static float absorbSpellsIntoBlackHole(ServerLevel level, Vec3 center, double captureRadius,
			UUID ownerUuid) {
		float absorbedDamage = 0.0F;
		List<MagicProjectile> projectiles = PROJECTILES.get(level);
		if (projectiles != null) {
			Iterator<MagicProjectile> iterator = projectiles.iterator();
			while (iterator.hasNext()) {
				MagicProjectile projectile = iterator.next();
				// The owner's own spells are never absorbed or pulled.
				if (ownerUuid.equals(projectile.caster)
						|| projectile.position.distanceToSqr(center) > captureRadius * captureRadius)
					continue;
				double distance = projectile.position.distanceTo(center);
				// Projectiles close enough to the centre are absorbed. Ones farther in the capture
				// radius are pulled for 3 ticks and must be refreshed by another call to keep
				// being pulled.
				if (distance <= Math.max(0.42, projectile.radius + 0.16)) {
					absorbedDamage += projectile.damage;
					spawnBanditSpellErasure(level, projectile.position, false);
					iterator.remove();
				} else {
					projectile.blackHoleCenter = center;
					projectile.blackHolePullTicks = 3;
				}
			}
			// Empty lists are dropped so the maps hold only levels with live spells.
			if (projectiles.isEmpty())
				PROJECTILES.remove(level);
		}
		absorbedDamage += eraseAreaSpellsNear(level, AREA_SPELLS.get(level), center, captureRadius, ownerUuid,
				false);
		absorbedDamage += eraseZoneSpellsNear(level, ZONE_SPELLS.get(level), center, captureRadius, ownerUuid,
				false);
		return absorbedDamage;
	}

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
				// The projectile's whole path this tick is tested, not just its position, against
				// an ellipsoid grown by the projectile's radius. A fast projectile cannot skip
				// over the moon.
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
				// A zone spell is worth its damage times 0.35 per pulse, but never less than one
				// hit. For example, duration 100 with a pulse every 20 gives 5 × 0.35 = 1.75 ×
				// damage, while duration 40 gives 0.7, which is raised to 1 × damage.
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

	private static boolean segmentCrossesEllipsoid(Vec3 from, Vec3 to, Vec3 center, double horizontalRadius, double verticalRadius) {
		double distance = from.distanceTo(to);
		// Sampling is every 0.25 blocks, capped at 64 steps, and includes both ends. A 1-block
		// move checks 5 points. Past 16 blocks the spacing widens.
		int samples = Mth.clamp(Mth.ceil(distance / 0.25D), 1, 64);
		for (int s = 0; s <= samples; s++) {
			if (insideEllipsoid(from.lerp(to, s / (double) samples), center, horizontalRadius, verticalRadius))
				return true;
		}
		return false;
	}

	private static boolean insideEllipsoid(Vec3 point, Vec3 center, double horizontalRadius, double verticalRadius) {
		// A non-positive radius counts as outside, which also avoids dividing by zero.
		if (horizontalRadius <= 0.0D || verticalRadius <= 0.0D) return false;
		double dx = point.x - center.x;
		double dy = point.y - center.y;
		double dz = point.z - center.z;
		// This is the normalised ellipsoid test: the horizontal and vertical offsets are each
		// scaled by their own radius, and the point is inside when the sum is at most 1.
		return (dx * dx + dz * dz) / (horizontalRadius * horizontalRadius) + (dy * dy) / (verticalRadius * verticalRadius) <= 1.0D;
	}

	private static void spawnBanditSpellErasure(ServerLevel level, Vec3 position, boolean blackMoon) {
		// A black moon erasure uses more particles than a black hole.
		level.sendParticles(ParticleTypes.SQUID_INK, position.x, position.y, position.z,
				blackMoon ? 12 : 7, 0.24, 0.24, 0.24, 0.035);
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, position.x, position.y, position.z,
				blackMoon ? 15 : 9, 0.30, 0.30, 0.30, 0.08);
	}

	private static void initializeBandit(ServerLevel level, Monster bandit, SpawnRequest request) {
		// The tier must be 1–5 here. BASE_MANA is indexed by tier − 1 without the clamp used in
		// applyTierStats.
		int tier = request == null ? rollTier(bandit.getRandom()) : request.tier();
		String attribute = request == null ? rollAttribute(bandit.getRandom(), tier) : request.attribute();
		CompoundTag data = bandit.getPersistentData();
		data.putBoolean("ixnetix_bandit_initialized", true);
		data.putInt("ixnetix_bandit_tier", tier);
		data.putString("ixnetix_bandit_attribute", attribute);
		data.putDouble("ixnetix_bandit_max_mana", BASE_MANA[tier - 1]);
		data.putDouble("ixnetix_bandit_mana", BASE_MANA[tier - 1]);
		// The first cast comes 20–54 ticks after setup; nextInt(35) yields 0–34.
		data.putLong("ixnetix_bandit_next_cast", level.getGameTime() + 20L + bandit.getRandom().nextInt(35));
		data.putLong("ixnetix_bandit_next_dodge", level.getGameTime() + 20L);
		// Without a request these flags stay absent and read as false.
		if (request != null) {
			data.putBoolean("ixnetix_bandit_group_child", request.groupChild());
			data.putBoolean("ixnetix_bandit_command_spawn", request.commandSpawn());
		}
		applyTierStats(bandit, tier, true);
		// Persistence stops ordinary mob despawning. Idle removal is handled by shouldDespawnIdle
		// instead.
		bandit.setPersistenceRequired();
		bandit.setCustomName(Component.literal("T" + tier + " ").withStyle(tierColor(tier))
				.append(Component.literal(title(attribute) + " " + combatantName(bandit))
						.withStyle(attributeColor(attribute))));
		bandit.setCustomNameVisible(true);
		spawnArrival(level, bandit, attribute, tier);
	}

	private static void applyTierStats(Monster bandit, int tier, boolean heal) {
		// Only the table lookups are clamped. Follow range and knockback resistance use the raw
		// tier, e.g. tier 5 gives 53 and 0.40.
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
	 * Attributes the entity lacks are silently skipped.
	 */
	private static void setBaseValue(LivingEntity entity, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = entity.getAttribute(attribute);
		if (instance != null)
			instance.setBaseValue(value);
	}

	private static void maybeSpawnGroup(ServerLevel level, Monster leader) {
		// No group spawns once 24 combatants are already within 96 blocks of the leader.
		int activeCombatants = level.getEntitiesOfClass(Monster.class, leader.getBoundingBox().inflate(96.0),
				CloverBanditServerHandler::isCombatant).size();
		if (activeCombatants >= 24)
			return;
		int tier = tier(leader);
		// GROUP_CHANCE is indexed by tier − 1 without clamping.
		if (leader.getRandom().nextDouble() >= GROUP_CHANCE[tier - 1])
			return;
		// Tiers 1–2 add 1–3 members, tier 3 adds 1–2 and higher tiers add exactly 1.
		int maximumExtra = tier <= 2 ? 3 : tier == 3 ? 2 : 1;
		int extra = 1 + leader.getRandom().nextInt(maximumExtra);
		for (int i = 0; i < extra; i++) {
			// 78% of members match the leader's tier. The rest are one tier lower, never below 1.
			int memberTier = leader.getRandom().nextDouble() < 0.78 ? tier : Math.max(1, tier - 1);
			String memberAttribute = leader.getRandom().nextDouble() < 0.68 ? attribute(leader)
					: rollAttribute(leader.getRandom(), memberTier);
			// Members are spread evenly around the leader with up to 0.8 rad of jitter, at 2.5–5.5
			// blocks out.
			double angle = Math.PI * 2.0 * i / Math.max(1, extra) + leader.getRandom().nextDouble() * 0.8;
			double distance = 2.5 + leader.getRandom().nextDouble() * 3.0;
			BlockPos wanted = BlockPos.containing(leader.getX() + Math.cos(angle) * distance, leader.getY(),
					leader.getZ() + Math.sin(angle) * distance);
			// The leader's block Y is passed as the reference height for finding ground.
			BlockPos safe = safeGround(level, wanted, leader.blockPosition().getY());
			spawnCombatant(level, safe, new SpawnRequest(memberTier, memberAttribute, true, false, false),
					isMagicKnight(leader));
		}
	}

	private static BanditEntity spawnBandit(ServerLevel level, BlockPos pos, SpawnRequest request) {
		Monster bandit = spawnCombatant(level, pos, request, false);
		// Null when the spawned combatant is not a BanditEntity.
		return bandit instanceof BanditEntity typedBandit ? typedBandit : null;
	}
}
