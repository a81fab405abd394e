/*
 * Lets a player with ki unlocked cut incoming projectiles with a held weapon. damage estimates a
 * projectile's hit and returns infinity for anything it cannot price. capacity turns the selected
 * weapon's attack value into a ceiling, and a projectile is cut only when its damage is at or
 * below that ceiling. Paths are checked from two sides: a pre-tick event tests every server
 * entity's next-tick path, and tickPlayer tests nearby projectiles over a two-tick path. Both go
 * through interceptPath, which tries nearby players nearest first. A game-time stamp in each
 * player's persistent data sets a cooldown between cuts.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.ChronoProjectileEntity;
import net.ixnetix.entity.LightSwordOfJudgementEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.SwiftWhiteHawkEntity;
import net.ixnetix.entity.WindBladesShowerEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.progression.CloverAdvancements;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverKiProjectileDefense {
	/**
	 * Returns 0 when ki is locked and 1 by default. Otherwise it scans rows 4 down to 1 of skill
	 * node group 3, and the highest ranked row gives row + 1, so row 4 yields level 5.
	 */
	public static int level(ServerPlayer player) {
		if (!CloverProgressionData.kiUnlocked(player)) return 0;
		for (int row = 4; row >= 1; row--) if (CloverProgressionData.skillNodeRank(player, 3, row) > 0) return row + 1;
		return 1;
	}
	private static boolean weapon(ItemStack stack) { return stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem || stack.getItem() instanceof TridentItem || stack.getItem() instanceof MaceItem; }
	private static boolean demonSword(ItemStack stack) { return CloverAntiMagicSwordThrowHandler.isAntiMagicSword(stack) || stack.is((Item) IxnetixModItems.BLACK_DIVIDER.get()); }
	/**
	 * Anti-magic owners prefer a demon sword in either hand. Otherwise the main hand wins over the
	 * off hand, and null means no eligible weapon.
	 */
	private static InteractionHand hand(ServerPlayer player) {
		if (CloverAntiMagicTree.owns(player)) {
			if (demonSword(player.getMainHandItem())) return InteractionHand.MAIN_HAND;
			if (demonSword(player.getOffhandItem())) return InteractionHand.OFF_HAND;
		}
		return weapon(player.getMainHandItem()) ? InteractionHand.MAIN_HAND
				: weapon(player.getOffhandItem()) ? InteractionHand.OFF_HAND : null;
	}
	public static double capacity(ServerPlayer player) {
		InteractionHand weaponHand = hand(player);
		if (weaponHand == null || level(player) == 0) return 0.0D;
		// Sum the selected weapon's attack modifiers without polluting the player's persistent attribute set.
		AttributeInstance weapon = new AttributeInstance(Attributes.ATTACK_DAMAGE, i -> {});
		weapon.replaceFrom(player.getAttribute(Attributes.ATTACK_DAMAGE));
		// Do not count the base-hand attack value on top of the selected sword's complete modifier set.
		player.getMainHandItem().forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
			// Removing the main-hand item's modifiers by id and then adding the chosen hand's item
			// lets an off-hand weapon stand in for whatever is in the main hand.
			if (attribute.equals(Attributes.ATTACK_DAMAGE)) weapon.removeModifier(modifier.id());
		});
		player.getItemInHand(weaponHand).forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
			if (attribute.equals(Attributes.ATTACK_DAMAGE)) weapon.addOrUpdateTransientModifier(modifier);
		});
		double melee = weapon.getValue() * CloverProgressionData.outgoingPhysicalDamageMultiplier(player) * CloverTransformationStats.forPlayer(player).physicalDamageMultiplier();
		int rank = level(player);
		// Each level above 1 adds 75%: melee 7 at level 3 gives 7 × 2.5 = 17.5.
		double base = Math.max(0.0D, melee) * (1.0D + 0.75D * (rank - 1));
		// Continuing the example, a demon sword held by an owner doubles this and adds 3 per
		// level: 35 + 9 = 44.
		if (demonSword(player.getItemInHand(weaponHand)) && CloverAntiMagicTree.owns(player)) base = base * 2.0D + 3 * rank;
		return base;
	}
	/**
	 * A missing key reads as 0, so the multiplier is floored at 0.05, e.g. 5 × 0.05 = 0.25.
	 */
	private static double scaled(Entity entity, String key, double base) { return base * Math.max(0.05D, entity.getPersistentData().getFloat(key)); }
	public static double damage(Entity entity) {
		// Infinity marks an entity as uncuttable; every caller checks isFinite before using the
		// value.
		if (!CloverProjectileInteractions.projectile(entity)) return Double.POSITIVE_INFINITY;
		// Arrow damage scales with speed but never drops below base damage: base 2 at speed 3
		// gives 6.
		if (entity instanceof AbstractArrow arrow) return arrow.getBaseDamage() * Math.max(1.0D, arrow.getDeltaMovement().length());
		if (entity instanceof LightSwordOfJudgementEntity) return scaled(entity, "ixnetix_light_sword_damage_multiplier", 5.0D);
		if (entity instanceof ChronoProjectileEntity) return scaled(entity, "ixnetix_chrono_projectile_damage_multiplier", 20.0D);
		if (entity instanceof WindBladesShowerEntity) return scaled(entity, "ixnetix_wind_blade_damage_multiplier", 5.0D);
		if (entity instanceof SwiftWhiteHawkEntity) return scaled(entity, "ixnetix_swift_white_hawk_damage_multiplier", 12.0D);
		// Blades and slashes with a visual scale above 1.75 fall through to infinity and cannot be
		// cut.
		if (entity instanceof BlackBladeEntity blade && blade.visualScale() <= 1.75) return blade.baseDamage() * blade.damageMultiplier();
		if (entity instanceof LightlessSlashEntity slash && slash.visualScale() <= 1.75) return (slash.isDeathScythe() ? (slash.isLunaticSlash() ? 10.0F : 24.0F) : slash.isStormSlash() ? 15.0F : 10.0F) * slash.damageMultiplier();
		return Double.POSITIVE_INFINITY;
	}
	public static boolean canCut(ServerPlayer player, Entity projectile) {
		double projectileDamage = damage(projectile);
		return Double.isFinite(projectileDamage) && projectileDamage <= capacity(player);
	}
	public static boolean intercept(ServerPlayer player, UUID ownerId, Vec3 from, Vec3 to, double damage) {
		// Capacity is zero when no weapon is held, so passing this test also guarantees
		// hand(player) is non-null for the swing below.
		if (!player.isAlive() || player.isSpectator() || !player.getPersistentData().getBoolean("ixnetix_ki_sense_active") || !Double.isFinite(damage) || damage <= 0.0D || damage > capacity(player) || CloverProjectileInteractions.friendly(player, ownerId)) return false;
		long time = player.serverLevel().getGameTime();
		if (time < player.getPersistentData().getLong("ixnetix_ki_intercept_ready")) return false;
		Vec3 travel = to.subtract(from), toward = player.getBoundingBox().getCenter().subtract(from);
		// Paths that barely move, or that head away from or perpendicular to the player's centre,
		// are ignored.
		if (travel.lengthSqr() < 1.0E-4 || travel.dot(toward) <= 0.0) return false;
		// The path is cut at the first block collision, so projectiles behind a wall are not
		// intercepted.
		Vec3 limit = player.serverLevel().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
		// The catch box grows by 0.12 per level, from 0.72 at level 1 to 1.2 at level 5.
		AABB body = player.getBoundingBox().inflate(0.60D + 0.12D * level(player));
		// A projectile already inside the box is cut where it starts; otherwise the cut point is
		// where the path enters the box.
		Optional<Vec3> point = body.contains(from) ? Optional.of(from) : body.clip(from, limit);
		if (point.isEmpty() || player.getEyePosition().distanceToSqr(point.get()) > 3.5D * 3.5D) return false;
		Vec3 at = point.get();
		// The player also needs a clear line from the eyes to the contact point.
		if (player.serverLevel().clip(new ClipContext(player.getEyePosition(), at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.BLOCK) return false;
		player.swing(hand(player), true);
		player.serverLevel().sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 1, 0, 0, 0, 0);
		player.serverLevel().sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 8, 0.15, 0.15, 0.15, 0.10);
		player.serverLevel().playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8F, 1.5F);
		CloverAdvancements.award(player, "cut_through_it");
		// The cooldown is max(1, 5 − level) ticks: 4 ticks at level 1 and 1 tick at level 5.
		player.getPersistentData().putLong("ixnetix_ki_intercept_ready", time + Math.max(1, 5 - level(player)));
		return true;
	}
	public static boolean interceptPath(Entity projectile, Vec3 from, Vec3 to) {
		// Held or time-frozen projectiles are skipped so other effects keep control of them.
		if (!(projectile.level() instanceof ServerLevel level) || projectile.isRemoved() || CloverProjectileInteractions.held(projectile.getUUID()) || CloverChronoStasisGrigoraServerHandler.frozen(projectile)) return false;
		double damage = damage(projectile);
		if (!Double.isFinite(damage)) return false;
		ArrayList<ServerPlayer> players = new ArrayList<>(level.getEntitiesOfClass(ServerPlayer.class, new AABB(from, to).inflate(3.5D)));
		// Nearest to the path start first, so the first player the projectile would reach gets the
		// cut.
		players.sort(Comparator.comparingDouble(player -> player.distanceToSqr(from)));
		for (ServerPlayer player : players) if (intercept(player, CloverProjectileInteractions.owner(projectile), from, to, damage)) {
			projectile.discard();
			return true;
		}
		return false;
	}
	@SubscribeEvent public static void beforeProjectile(EntityTickEvent.Pre event) {
		Entity entity = event.getEntity();
		// Client-side entities and non-projectiles are rejected before any path work.
		if (entity.level().isClientSide() || !Double.isFinite(damage(entity))) return;
		Vec3 from = entity.position(), to = from.add(entity.getDeltaMovement());
		// Cancelling the tick stops the discarded projectile from moving or hitting anything this
		// tick.
		if (interceptPath(entity, from, to)) event.setCanceled(true);
	}
	public static void tickPlayer(ServerPlayer player) {
		for (Entity entity : player.serverLevel().getEntities(player, player.getBoundingBox().inflate(2.6D), e -> Double.isFinite(damage(e)))) {
			// Doubling the velocity looks two ticks ahead, catching fast projectiles before they
			// enter the player's box.
			Vec3 from = entity.position(), to = from.add(entity.getDeltaMovement().scale(2.0D));
			// At most one projectile is cut per player call.
			if (interceptPath(entity, from, to)) return;
		}
	}
}
