/*
 * Runs a scripted boss fight for LiebeEntity on the server. The fight is either tied to the player
 * who summoned it through a ritual, or runs standalone when a spawn-egg flag is set. tick and
 * tickStandalone set "sword_start" in Liebe's persistent data and hand control to fight, which
 * handles melee with a held sword, dodging and spacing; tick also spawns the owned swords on a
 * staggered schedule. Every sword-spawn, flight and attack window counts game time from
 * "sword_start". swordTick moves each owned sword: it hides while its item is held, flies in from
 * its spawn point, then attacks in turns. catchSlasher lets the summoner grab the fourth sword
 * before a cutoff, and failedRitual tears the encounter down.
 */
package net.ixnetix.ritual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class LiebeSwordCombat {
	private LiebeSwordCombat() {}

	/**
	 * Only encounters with bondMode 0 summoned by this player are collected. They are discarded in
	 * a second loop, after the scan of the level's entities has finished.
	 */
	public static void failedRitual(ServerPlayer player) {
		ServerLevel level = player.serverLevel();
		ArrayList<LiebeEntity> encounters = new ArrayList<>();
		for (Entity entity : level.getAllEntities()) {
			if (entity instanceof LiebeEntity l && l.bondMode() == 0 && l.getPersistentData().hasUUID("ritual_summoner")
					&& l.getPersistentData().getUUID("ritual_summoner").equals(player.getUUID())) {
				encounters.add(l);
			}
		}
		// For each encounter, owned swords within 128 blocks are removed and the altar stored as a
		// packed position is finished, if that block entity is still an altar.
		for (LiebeEntity liebe : encounters) {
			for (AntiMagicSwordProjectileEntity sword : level.getEntitiesOfClass(AntiMagicSwordProjectileEntity.class,
					liebe.getBoundingBox().inflate(128), s -> s.getOwner() == liebe)) {
				sword.discard();
			}
			if (liebe.getPersistentData().contains("ritual_altar")
					&& level.getBlockEntity(BlockPos.of(liebe.getPersistentData().getLong("ritual_altar"))) instanceof DevilBindingAltarBlockEntity altar) {
				altar.finishRitual(player);
			}
			liebe.ritualBossBar().removeAllPlayers();
			liebe.discard();
		}
		// The scene end and the power-lock release run even when no encounter was found; only the
		// message depends on finding one.
		LiebeRitualScene.end(player);
		LiebePowerLock.release(player);
		if (!encounters.isEmpty()) {
			player.sendSystemMessage(Component.literal("The binding ritual failed. Place a sword in the altar to challenge Liebe again."));
		}
	}

	public static void tick(LiebeEntity liebe) {
		if (!(liebe.level() instanceof ServerLevel level)) return;
		CompoundTag data = liebe.getPersistentData();
		// Without a summoner, Liebe acts only when the spawn-egg flag is set; otherwise this
		// method does nothing.
		if (!data.hasUUID("ritual_summoner")) {
			if (data.getBoolean("liebe_spawn_egg_combat")) tickStandalone(liebe, level);
			return;
		}
		Player player = level.getPlayerByUUID(data.getUUID("ritual_summoner"));
		// 4096 is 64 squared. While the summoner is over 64 blocks away, dead or offline, Liebe
		// idles empty-handed but keeps all timing data, so the sequence continues if the player
		// returns.
		if (player == null || !player.isAlive() || player.distanceToSqr(liebe) > 4096) {
			liebe.setTarget(null);
			liebe.getNavigation().stop();
			liebe.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			return;
		}
		if (!data.contains("sword_start")) {
			// sword_start is written once, 85 ticks after ritual_spawn_time. If the player owns no
			// grimoire within 5 blocks, a virtual one is summoned at that moment.
			if (level.getGameTime() < data.getLong("ritual_spawn_time") + 85) return;
			data.putLong("sword_start", level.getGameTime());
			if (player instanceof ServerPlayer sp && level.getEntitiesOfClass(GrimoireEntity.class,
					player.getBoundingBox().inflate(5), b -> b.isOwnedBy(player)).isEmpty()) {
				CloverGrimoireSlotHandler.useVirtualGrimoire(sp, true);
			}
		}
		long age = level.getGameTime() - data.getLong("sword_start");
		Vec3 facing = player.position().subtract(liebe.position());
		// atan2 in degrees minus 90 gives Minecraft yaw, where 0 faces +Z. Example: a player
		// straight along +Z gives atan2(1, 0) = 90, so the yaw is 0. The turn is capped at 18
		// degrees per tick and kept in combat_yaw, so rotation written by other AI does not feed
		// back in.
		float yaw = (float) (Math.atan2(facing.z, facing.x) * 180.0 / Math.PI) - 90.0F;
		float turn = Mth.approachDegrees(data.contains("combat_yaw") ? data.getFloat("combat_yaw") : liebe.getYRot(), yaw, 18);
		data.putFloat("combat_yaw", turn);
		liebe.setYRot(turn);
		liebe.yBodyRot = turn;
		liebe.setYHeadRot(turn);

		// Bitmask of sword indices that have already been drawn
		int drawn = data.getInt("drawn_swords");
		// Live swords within 100 blocks add their bits, and the saved mask keeps the bits of
		// swords that are gone. A caught or discarded sword therefore is not drawn again.
		for (AntiMagicSwordProjectileEntity existing : level.getEntitiesOfClass(AntiMagicSwordProjectileEntity.class,
				liebe.getBoundingBox().inflate(100), a -> a.getOwner() == liebe && a.liebeSwordIndex() >= 0)) {
			drawn |= 1 << existing.liebeSwordIndex();
		}
		for (int i = 0; i < 4; i++) {
			// Sword i is drawn at age i*20 (0, 20, 40, 60), once each.
			if (age < i * 20 || (drawn & (1 << i)) != 0) continue;
			// Default origin is 1.5 blocks ahead of the player and 1.3 up. The first owned
			// grimoire nearby overrides it, and the Slasher uses the eye line while the scene is
			// active.
			Vec3 origin = player.position().add(player.getLookAngle().scale(1.5)).add(0, 1.3, 0);
			for (GrimoireEntity book : level.getEntitiesOfClass(GrimoireEntity.class, player.getBoundingBox().inflate(5))) {
				if (book.isOwnedBy(player)) {
					origin = book.position().add(0, 0.6, 0);
					break;
				}
			}
			if (i == 3 && player instanceof ServerPlayer sp && LiebeRitualScene.active(sp)) {
				origin = player.getEyePosition().add(player.getLookAngle().scale(1.5)).add(0, -0.25, 0);
			}
			List<Item> items = List.of(IxnetixModItems.DEMON_SLAYER.get(), IxnetixModItems.DEMON_DWELLER.get(),
					IxnetixModItems.DEMON_DESTROYER.get(), IxnetixModItems.DEMON_SLASHER.get());
			if (player instanceof ServerPlayer serverPlayer) {
				// The player's matching item is seized before the sword that represents it is
				// spawned.
				LiebePowerLock.seize(serverPlayer, items.get(i));
			}
			AntiMagicSwordProjectileEntity sword = new AntiMagicSwordProjectileEntity(level, liebe, new ItemStack(items.get(i)));
			sword.configureLiebeSword(i, origin);
			sword.setPos(origin);
			level.addFreshEntity(sword);
			drawn |= 1 << i;
			// The mask is saved after each draw, so a sword is not drawn twice even before it
			// shows up in the entity query.
			data.putInt("drawn_swords", drawn);
			liebe.playSound(SoundEvents.ENDER_CHEST_OPEN, 0.7F, 0.6F + i * 0.12F);
			if (i == 3) player.displayClientMessage(Component.literal("Catch Demon Slasher! Right-click it before Liebe takes it."), false);
		}
		// From age 170 onward, capture and scene end are called on every tick.
		if (age >= 170 && player instanceof ServerPlayer sp) {
			LiebePowerLock.capture(sp, liebe);
			LiebeRitualScene.end(sp);
		}
		liebe.showSwordControl();
		// Liebe holds still until age 210, the same age at which swordTick starts attack cycles.
		if (age < 210) {
			liebe.getNavigation().stop();
			liebe.setTarget(null);
			return;
		}
		if (player.isCreative() || player.isSpectator()) liebe.setTarget(null);
		else liebe.setTarget(player);
		fight(liebe, level);
	}

	/**
	 * Acts only on a live target; otherwise the held sword is cleared.
	 */
	private static void fight(LiebeEntity liebe, ServerLevel level) {
		CompoundTag data = liebe.getPersistentData();
		LivingEntity target = liebe.getTarget();
		if (target == null || !target.isAlive()) {
			liebe.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			return;
		}
		liebe.getLookControl().setLookAt(target, 30.0F, 30.0F);
		double distance = liebe.distanceTo(target);
		// Close range is under 3.6, or under 5 once a sword is already held, so Liebe does not
		// drop and regrab the sword around a single boundary.
		boolean close = distance < 3.6 || (distance < 5.0 && !liebe.getMainHandItem().isEmpty());
		if (close) {
			long now = level.getGameTime();
			// A new grip happens when empty-handed or every 72 ticks. grip_choice keeps counting
			// upward and is wrapped over the sorted swords. Example: with 3 swords and grip_choice
			// 4, floorMod gives 1, the second-lowest index. The first blow follows 16 ticks later.
			if (liebe.getMainHandItem().isEmpty() || now >= data.getLong("grip_swap")) {
				List<AntiMagicSwordProjectileEntity> available = level.getEntitiesOfClass(AntiMagicSwordProjectileEntity.class,
						liebe.getBoundingBox().inflate(60), a -> a.getOwner() == liebe && a.liebeSwordIndex() >= 0 && !a.isRemoved());
				available.sort(Comparator.comparingInt(AntiMagicSwordProjectileEntity::liebeSwordIndex));
				if (!available.isEmpty()) {
					int choice = Math.floorMod(data.getInt("grip_choice"), available.size());
					liebe.setItemInHand(InteractionHand.MAIN_HAND, available.get(choice).swordStack().copyWithCount(1));
					data.putInt("grip_choice", data.getInt("grip_choice") + 1);
					data.putLong("grip_swap", now + 72);
					data.putLong("melee_next", now + 16);
				}
			}
			int held = heldIndex(liebe);
			long next = data.getLong("melee_next");
			// The swing animation starts exactly 6 ticks before the blow. The blow deals 12, 10, 8
			// or 9 damage by held index and only lands within 3.5 blocks with line of sight. The
			// cooldown resets whether or not it hits.
			if (held >= 0 && now == next - 6) liebe.swing(InteractionHand.MAIN_HAND);
			if (held >= 0 && now >= next) {
				if (distance < 3.5 && liebe.hasLineOfSight(target)) {
					target.hurt(level.damageSources().mobAttack(liebe), held == 0 ? 12.0F : held == 1 ? 10.0F : held == 2 ? 8.0F : 9.0F);
					target.knockback(0.3, liebe.getX() - target.getX(), liebe.getZ() - target.getZ());
				}
				data.putLong("melee_next", now + (held == 0 ? 30 : held == 1 ? 25 : held == 2 ? 22 : 18));
			}
		} else if (!liebe.getMainHandItem().isEmpty()) {
			liebe.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		}

		// A projectile counts as incoming if its squared speed exceeds 0.05 and its heading is
		// within about 37 degrees (cosine 0.8) of the line to Liebe's eyes.
		boolean incoming = false;
		for (Projectile shot : level.getEntitiesOfClass(Projectile.class, liebe.getBoundingBox().inflate(6), a -> a.getOwner() != liebe)) {
			if (shot.getDeltaMovement().lengthSqr() > 0.05
					&& shot.getDeltaMovement().normalize().dot(liebe.getEyePosition().subtract(shot.position()).normalize()) > 0.8) {
				incoming = true;
				break;
			}
		}
		if ((incoming || (distance < 5.0 && target.swinging)) && liebe.onGround() && level.getGameTime() >= data.getLong("dodge_next")) {
			Vec3 toward = target.position().subtract(liebe.position()).normalize();
			// The first try takes a random side and stores it. The second try negates the stored
			// side, so it is the opposite side. Example: toward (1,0,0) with sign 1 gives step
			// (0,0,1.6).
			for (int sign : new int[] {liebe.getRandom().nextBoolean() ? 1 : -1, 0}) {
				if (sign == 0) sign = -data.getInt("dodge_side");
				else data.putInt("dodge_side", sign);
				Vec3 step = new Vec3(-toward.z * sign, 0.0, toward.x * sign).scale(1.6);
				BlockPos landing = BlockPos.containing(liebe.position().add(step).add(0, -0.1, 0));
				// A dodge needs free space for the shifted bounding box and a sturdy top face just
				// below the landing point.
				if (level.noCollision(liebe, liebe.getBoundingBox().move(step))
						&& level.getBlockState(landing).isFaceSturdy(level, landing, Direction.UP)) {
					liebe.getNavigation().stop();
					// hurtMarked makes the server send the new velocity to clients. A dodge sets a
					// 42-tick cooldown and skips movement for this tick.
					liebe.setDeltaMovement(step.scale(0.45).add(0.0, 0.12, 0.0));
					liebe.hurtMarked = true;
					data.putLong("dodge_next", level.getGameTime() + 42);
					data.putInt("dodge_count", data.getInt("dodge_count") + 1);
					level.sendParticles(ParticleTypes.SMOKE, liebe.getX(), liebe.getY() + 0.2, liebe.getZ(), 6, 0.3, 0.1, 0.3, 0.02);
					return;
				}
			}
		}
		// Liebe approaches beyond 10 blocks, retreats about 3 blocks when closer than 4, and
		// otherwise holds position.
		if (distance > 10) liebe.getNavigation().moveTo(target, 1.05);
		else if (distance < 4) {
			Vec3 retreat = liebe.position().subtract(target.position()).normalize().scale(3).add(liebe.position());
			liebe.getNavigation().moveTo(retreat.x, retreat.y, retreat.z, 1.1);
		} else liebe.getNavigation().stop();
	}

	public static void tickStandalone(LiebeEntity liebe, ServerLevel level) {
		CompoundTag data = liebe.getPersistentData();
		// sword_start is backdated by 210 ticks, so age starts at 210 and swordTick skips the
		// fly-in straight to the combat phase.
		if (!data.contains("sword_start")) data.putLong("sword_start", level.getGameTime() - 210);
		// Every 40 ticks, and on tick 1, any missing sword of index 0–2 respawns at its home
		// point. Standalone fights use no Slasher and no power lock.
		if (liebe.tickCount == 1 || liebe.tickCount % 40 == 0) {
			int found = 0;
			for (AntiMagicSwordProjectileEntity sword : level.getEntitiesOfClass(AntiMagicSwordProjectileEntity.class,
					liebe.getBoundingBox().inflate(100), a -> a.getOwner() == liebe && a.liebeSwordIndex() >= 0)) found |= 1 << sword.liebeSwordIndex();
			List<Item> items = List.of(IxnetixModItems.DEMON_SLAYER.get(), IxnetixModItems.DEMON_DWELLER.get(), IxnetixModItems.DEMON_DESTROYER.get());
			for (int i = 0; i < 3; i++) {
				if ((found & (1 << i)) != 0) continue;
				Vec3 origin = home(liebe, i);
				AntiMagicSwordProjectileEntity sword = new AntiMagicSwordProjectileEntity(level, liebe, new ItemStack(items.get(i)));
				sword.configureLiebeSword(i, origin);
				sword.setPos(origin);
				level.addFreshEntity(sword);
			}
		}
		liebe.showSwordControl();
		LivingEntity target = liebe.getTarget();
		if (target != null && target.isAlive()) {
			Vec3 facing = target.position().subtract(liebe.position());
			float yaw = (float) (Math.atan2(facing.z, facing.x) * 180.0 / Math.PI) - 90.0F;
			float turn = Mth.approachDegrees(liebe.getYRot(), yaw, 18);
			liebe.setYRot(turn);
			liebe.yBodyRot = turn;
			liebe.setYHeadRot(turn);
		}
		fight(liebe, level);
	}

	/**
	 * Maps the held item to sword index 0–3, or -1 for anything else.
	 */
	public static int heldIndex(LiebeEntity liebe) {
		ItemStack held = liebe.getMainHandItem();
		return held.is(IxnetixModItems.DEMON_SLAYER.get()) ? 0 : held.is(IxnetixModItems.DEMON_DWELLER.get()) ? 1
				: held.is(IxnetixModItems.DEMON_DESTROYER.get()) ? 2 : held.is(IxnetixModItems.DEMON_SLASHER.get()) ? 3 : -1;
	}

	/**
	 * Offsets lie along (cos, sin) of body yaw, which is perpendicular to the facing direction, so
	 * side is left or right. Example: at yaw 0, index 0 sits at x -2.8 and 2.25 up. The bob is
	 * ±0.12, phased by index.
	 */
	public static Vec3 home(LiebeEntity liebe, int index) {
		double side = index == 0 ? -2.8 : index == 1 ? 2.8 : index == 3 ? -1.5 : 0.8, height = index == 2 ? 3.7 : index == 3 ? 4.6 : 2.25;
		double angle = Math.toRadians(liebe.yBodyRot);
		return liebe.position().add(side * Math.cos(angle), height + 0.12 * Math.sin(liebe.tickCount * 0.06 + index), side * Math.sin(angle));
	}

	public static void swordTick(AntiMagicSwordProjectileEntity sword) {
		if (!(sword.level() instanceof ServerLevel level)) return;
		if (!(sword.getOwner() instanceof LiebeEntity liebe)) {
			// Swords without a Liebe owner only expire after 100 ticks.
			if (sword.tickCount > 100) sword.discard();
			return;
		}
		if (!liebe.isAlive()) {
			sword.discard();
			return;
		}
		int index = sword.liebeSwordIndex();
		CompoundTag data = sword.getPersistentData();
		long age = level.getGameTime() - liebe.getPersistentData().getLong("sword_start");
		Vec3 origin = new Vec3(data.getDouble("liebe_origin_x"), data.getDouble("liebe_origin_y"), data.getDouble("liebe_origin_z"));
		Vec3 next = home(liebe, index);
		Vec3 old = sword.position();
		boolean spinning = false;
		// The sword whose item Liebe holds hides inside her, 1 block up.
		if (index == heldIndex(liebe)) {
			sword.setLiebeSpinning(false);
			sword.setInvisible(true);
			sword.setPos(liebe.position().add(0, 1.0, 0));
			return;
		}
		// When the sword reappears it snaps home, and attack_blocked stops it hitting until the
		// next cycle resets the flag.
		if (sword.isInvisible()) {
			sword.setInvisible(false);
			sword.setLiebeSpinning(false);
			sword.setPos(next);
			data.putBoolean("attack_blocked", true);
			return;
		}
		// Fly-in lasts until age 160 for the Slasher and i*20+48 for the others.
		if (age < (index == 3 ? 160 : index * 20 + 48)) {
			if (index == 3) {
				Vec3 arrival = new Vec3(next.x, liebe.getY() + 1.35, next.z);
				if (age < 140) {
					boolean scene = liebe.getPersistentData().hasUUID("ritual_summoner")
							&& level.getPlayerByUUID(liebe.getPersistentData().getUUID("ritual_summoner")) instanceof ServerPlayer sp
							&& LiebeRitualScene.active(sp);
					// The Slasher hangs at its origin until age 120 (scene) or 60, then drifts to
					// a point 1.35 above Liebe's feet by age 140. From 140 to 160 it rises home,
					// which is the catch window.
					double t = Math.max(0.0, (age - (scene ? 120 : 60)) / (scene ? 20.0 : 80.0));
					next = origin.lerp(arrival, t).add(0.0, Math.sin(t * Math.PI) * 0.15, 0.0);
				}
				else next = arrival.lerp(next, (age - 140) / 20.0);
			} else {
				// Smoothstep t²(3-2t) eases the flight, lifted by an arc of height 1.2+0.35i.
				// Example: index 1 at age 42 gives t 0.5, eased 0.5, lift 1.55.
				double t = Math.max(0.0, Math.min(1.0, (age - index * 20) / 44.0));
				next = origin.lerp(next, t * t * (3.0 - 2.0 * t)).add(0.0, Math.sin(t * Math.PI) * (1.2 + index * 0.35), 0.0);
			}
		} else if (age >= 210 && liebe.getTarget() != null && liebe.getTarget().isAlive()) {
			LivingEntity target = liebe.getTarget();
			long combat = age - 210;
			// Cycles last 125 ticks, and each sword's 58-tick window starts 23 ticks after the
			// previous sword's. Example: combat 300 gives cycle 2, so index 1 is at phase 27
			// (striking) and index 2 at phase 4 (winding up).
			long cycle = combat / 125;
			// Each sword attacks in its own staggered window of the cycle
			int phase = (int) (combat % 125) - index * 23;
			// 784 is 28 squared, so attacks need the target within 28 blocks and in sight.
			if (phase >= 0 && phase < 58 && liebe.distanceToSqr(target) < 784 && liebe.hasLineOfSight(target)) {
				String key = "aim_cycle";
				// The aim point and the hit flags are fixed once per cycle, so a moving target can
				// step out of a committed strike.
				if (!data.contains(key) || data.getLong(key) != cycle) {
					data.putLong(key, cycle);
					Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0);
					data.putDouble("aim_x", aim.x);
					data.putDouble("aim_y", aim.y);
					data.putDouble("aim_z", aim.z);
					data.putBoolean("attack_hit", false);
					data.putBoolean("return_hit", false);
					data.putBoolean("attack_blocked", false);
				}
				Vec3 aim = new Vec3(data.getDouble("aim_x"), data.getDouble("aim_y"), data.getDouble("aim_z"));
				Vec3 home = home(liebe, index);
				// Patterns rotate by cycle: 0 thrusts from behind home, 1 sweeps sideways, 2 drops
				// from above with a per-index x offset, and 3 and 4 spin with a longer 4-block
				// overshoot. Pattern 4 also returns along a curve.
				int pattern = (int) (cycle % 5);
				spinning = pattern >= 3;
				Vec3 direction = home.subtract(aim).multiply(1.0, 0.0, 1.0).normalize();
				Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x);
				Vec3 windup = pattern == 2 ? aim.add((index - 1) * 1.4, 4.5, 0.0) : pattern == 1 ? aim.add(lateral.scale(-3.5))
						: home.add(home.subtract(aim).normalize().scale(0.8)), end = pattern == 1 ? aim.add(lateral.scale(3.5))
								: aim.add(aim.subtract(windup).normalize().scale(spinning ? 4.0 : 1.2));
				// Phases 0–15 wind up, 16–33 strike, and 34–57 return home.
				if (phase < 16) {
					next = home.lerp(windup, phase / 15.0);
					if (phase == 1) liebe.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.55F, 0.65F + index * 0.12F);
				} else if (phase < 34) {
					double t = (phase - 16) / 17.0;
					if (pattern == 1) next = aim.add(lateral.scale((t * 2.0 - 1.0) * 3.5)).add(direction.scale(Math.sin(t * Math.PI) * 0.35));
					else next = windup.lerp(end, t);
				} else if (pattern == 4) {
					if (phase < 46) {
						double t = (phase - 34) / 11.0;
						next = end.lerp(aim, t).add(lateral.scale(Math.sin(t * Math.PI) * 1.1));
					} else {
						double t = (phase - 46) / 12.0;
						next = aim.lerp(home, t).add(lateral.scale(-Math.sin(t * Math.PI) * 1.1));
					}
				} else {
					next = end.lerp(home, (phase - 34) / 24.0);
				}
				// Hits are checked on the strike and, for spinning patterns, on the return, with
				// one flag each, so at most one hit per pass. A block in the path stops the sword
				// there and blocks hits for the rest of the cycle.
				if (phase >= 16 && (phase < 34 || spinning)) {
					boolean returning = phase >= 34;
					String hitKey = returning ? "return_hit" : "attack_hit";
					BlockHitResult block = level.clip(new ClipContext(old, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sword));
					if (block.getType() != HitResult.Type.MISS) {
						next = block.getLocation();
						data.putBoolean("attack_blocked", true);
					}
					// A hit counts when the endpoint lies in the target box grown by 0.65, or when
					// the segment crosses it. The flag is set even when hurt returns false, so
					// there is no retry.
					if (!data.getBoolean("attack_blocked") && !data.getBoolean(hitKey) && (target.getBoundingBox().inflate(0.65).contains(next)
							|| target.getBoundingBox().inflate(0.65).clip(old, next).isPresent())) {
						if (target.hurt(level.damageSources().mobAttack(liebe), index == 0 ? 12.0F : index == 1 ? 10.0F : 8.0F)) {
							target.knockback(0.35, liebe.getX() - target.getX(), liebe.getZ() - target.getZ());
							level.sendParticles(ParticleTypes.CRIT, next.x, next.y, next.z, 8, 0.2, 0.2, 0.2, 0.1);
						}
						data.putBoolean(hitKey, true);
					}
				}
			}
		}
		// Position is fully scripted each tick and velocity is zeroed.
		sword.setLiebeSpinning(spinning);
		sword.setPos(next);
		sword.setDeltaMovement(Vec3.ZERO);
		Vec3 motion = next.subtract(old);
		// The blade points along its motion only when it moves over 0.2 blocks per tick (0.04
		// squared) in combat; otherwise it holds a fixed pose per index.
		if (age >= 210 && motion.lengthSqr() > 0.04) {
			sword.setYRot((float) (Math.atan2(motion.x, motion.z) * 180.0 / Math.PI));
			sword.setXRot((float) (Math.atan2(motion.y, motion.horizontalDistance()) * 180.0 / Math.PI));
		} else {
			sword.setYRot(liebe.yBodyRot + (index == 2 ? 35 : 0));
			sword.setXRot(index == 2 ? 65.0F : index == 0 ? -35.0F : 35.0F);
		}
		if (index == 3 && age < 160) sword.setXRot(75.0F);
		if (age < 170 && age % 3 == 0) level.sendParticles(new DustParticleOptions(new Vector3f(0.45F, 0.01F, 0.025F), 0.8F),
				next.x, next.y, next.z, 2, 0.06, 0.06, 0.06, 0.0);
	}

	/**
	 * Only the summoner can catch, within 5 blocks (25 squared), and only the Slasher before age
	 * 160.
	 */
	public static boolean catchSlasher(ServerPlayer player, AntiMagicSwordProjectileEntity sword) {
		if (sword.liebeSwordIndex() != 3 || !sword.isAlive() || player.distanceToSqr(sword) > 25
				|| !(sword.getOwner() instanceof LiebeEntity liebe)) return false;
		if (!liebe.getPersistentData().hasUUID("ritual_summoner")
				|| !liebe.getPersistentData().getUUID("ritual_summoner").equals(player.getUUID())) return false;
		if (player.level().getGameTime() - liebe.getPersistentData().getLong("sword_start") >= 160) return false;
		// The current offhand item goes to the inventory, or is dropped if the inventory is full.
		ItemStack previous = player.getOffhandItem().copy();
		if (!previous.isEmpty() && !player.getInventory().add(previous)) player.drop(previous, false);
		ItemStack blade = new ItemStack(IxnetixModItems.DEMON_SLASHER.get());
		// List type 10 is compound. A seized Slasher is restored with its own data and removed
		// from the list; otherwise a fresh one is made. Either way it is marked as caught.
		ListTag seized = player.getPersistentData().getList("liebe_seized", 10);
		for (int i = 0; i < seized.size(); i++) {
			ItemStack original = ItemStack.parseOptional(player.registryAccess(), seized.getCompound(i));
			if (original.is(IxnetixModItems.DEMON_SLASHER.get())) {
				blade = original;
				seized.remove(i);
				break;
			}
		}
		player.getPersistentData().put("liebe_seized", seized);
		CustomData.update(DataComponents.CUSTOM_DATA, blade, t -> t.putBoolean("liebe_caught_blade", true));
		player.setItemInHand(InteractionHand.OFF_HAND, blade);
		player.inventoryMenu.broadcastChanges();
		// The bit for the discarded sword stays in drawn_swords, so tick does not draw it again.
		sword.discard();
		player.playSound(SoundEvents.ITEM_PICKUP, 0.8F, 0.7F);
		player.displayClientMessage(Component.literal("Caught Demon Slasher!"), true);
		return true;
	}
}
