/*
 * Runs the combat behaviour of a RhyaEntity while it has a valid target within 64 blocks, updating
 * every tick. Each tick aims at a led point on the target and lets the embedded JackCombatGoal
 * drive scythe possession first. For a short window after each new opponent, it may walk to the
 * opponent's own grimoire and copy its pages into a library kept in the entity's persistent NBT,
 * which `rebuildPages` turns into the castable `pages` list. Otherwise `pick` chooses one or two
 * spells, a windup counts down, and `release` pays mana, casts and records per-spell cooldowns in
 * `ready`; approach, strafing, dodging and melee fill the rest.
 */
package net.ixnetix.entity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.network.CloverCopyMagic;
import net.ixnetix.network.CloverDarkBindingServerHandler;
import net.ixnetix.network.CloverRestraintGate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class RhyaCombatGoal extends Goal {
	private static final String LIBRARY = "RhyaGrimoires";
	/**
	 * Length of the copy window opened by each new opponent; `tryCopy` gives up once
	 * `seekBookUntil` passes.
	 */
	private static final int COPY_OPENING_TICKS = 100;
	private final RhyaEntity rhya;
	private final JackCombatGoal scythes;
	private final List<RhyaSpell> pages = new ArrayList<>();
	/**
	 * Game tick from which each spell may be picked again; a spell with no entry counts as ready.
	 */
	private final Map<RhyaSpell, Long> ready = new HashMap<>();
	private RhyaSpell main;
	private RhyaSpell second;
	private UUID opponent;
	private GrimoireEntity soughtBook;
	private int soughtType;
	/**
	 * Tick when Rhya first stood within reach of the sought book, or -1 while not in reach.
	 */
	private long contactSince = -1L;
	private boolean canBlink;
	private long dodgeAt;
	private int windup;
	/**
	 * `activeType` is the magic type of the last charged spell (-1 before any). `freshType` is a
	 * type just gained by copying; it keeps a scoring bonus until a spell of it is released.
	 */
	private int activeType = -1, freshType = -1;
	private long nextCast, nextPair, nextMelee, seekBookUntil;

	RhyaCombatGoal(RhyaEntity entity) {
		rhya = entity;
		scythes = new JackCombatGoal(entity);
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		LivingEntity target = rhya.getTarget();
		// The squared comparison means a range of 64 blocks.
		return CloverCharacterCombat.valid(rhya, target) && !rhya.isAlliedTo(target)
				&& rhya.distanceToSqr(target) < 64 * 64D;
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void start() {
		rebuildPages();
	}

	@Override
	public void stop() {
		// Drops any pending charge and removes conjured katanas, so nothing of the fight carries
		// over to the next start.
		main = second = null;
		opponent = null;
		soughtBook = null;
		contactSince = -1L;
		rhya.castingHands(0);
		scythes.stop();
		darkBlade(InteractionHand.MAIN_HAND, null);
		darkBlade(InteractionHand.OFF_HAND, null);
		rhya.getNavigation().stop();
	}

	/**
	 * Conjures a katana into an empty hand when the spell belongs to the "dark" magic, with drop
	 * chance 0 so killing Rhya never yields it. For any other spell or null, a katana already held
	 * in that hand is cleared. A non-katana item is never replaced.
	 */
	private void darkBlade(InteractionHand hand, RhyaSpell action) {
		Item blade = IxnetixModItems.KATANA.get();
		ItemStack current = rhya.getItemInHand(hand);
		if (action != null && "dark".equals(CloverMagicData.magicId(action.type()))) {
			if (current.isEmpty()) {
				rhya.setItemInHand(hand, new ItemStack(blade));
				rhya.setDropChance(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND,
						0F);
			}
		} else if (current.is(blade))
			rhya.setItemInHand(hand, ItemStack.EMPTY);
	}

	/**
	 * Adds one RhyaSpell per set bit of `pageMask` for every magic type, so the list always
	 * mirrors the stored library.
	 */
	private void rebuildPages() {
		pages.clear();
		for (int t = 0; t < CloverMagicData.magicTypeCount(); t++) {
			int mask = pageMask(t);
			for (int p = 0; p < CloverMagicData.spellCount(t); p++) {
				if ((mask & 1 << p) == 0)
					continue;
				pages.add(new RhyaSpell(t, p, CloverMagicData.spellName(t, p)));
			}
		}
	}

	/**
	 * Falls back to the "light" type until a spell has been charged.
	 */
	int currentAttribute() {
		return activeType >= 0 ? activeType : CloverMagicData.findMagicType("light");
	}

	/**
	 * Bit p is set when spell p has an action and is either a starting spell of one of the three
	 * starter magics or marked in this type's library int. For example, a stored value of 5 offers
	 * pages 0 and 2, if both have actions.
	 */
	int pageMask(int type) {
		String id = CloverMagicData.magicId(type);
		int stored = rhya.getPersistentData().getCompound(LIBRARY).getInt(id);
		boolean starter = id.equals("light") || id.equals("dark") || id.equals("spirit_fire");
		int mask = 0;
		for (int p = 0; p < CloverMagicData.spellCount(type); p++) {
			String name = CloverMagicData.spellName(type, p);
			if ((starter && RhyaSpell.STARTING.contains(name) || (stored & 1 << p) != 0)
					&& new RhyaSpell(type, p, name).action() != null)
				mask |= 1 << p;
		}
		return mask;
	}

	private record Pages(String id, int type, int mask) {
	}

	/**
	 * Returns the pages the target's grimoire would add, or null when nothing is new. Anti-magic
	 * is stored as "copied_swords" limited to its low four pages, and two light spells are never
	 * copied. A type not yet in the library is refused once 10 types are stored. Example: earned
	 * 0b0111 against stored 0b0011 leaves bit 2 new, so the whole 0b0111 is returned; the caller
	 * ORs it in.
	 */
	private Pages newPages(LivingEntity target, GrimoireEntity book) {
		int type = book.magicType();
		String id = CloverMagicData.magicId(type);
		if (id.equals("copy") || id.equals("fire_fana"))
			return null;
		int earned = CloverCopyMagic.snapshot(target, type);
		if (earned <= 0)
			return null;
		if (id.equals("anti_magic")) {
			id = "copied_swords";
			type = CloverMagicData.findMagicType(id);
			earned &= 15;
		} else if (id.equals("light")) {
			earned &= ~(1 << CloverMagicData.findSpell(type, "Light Shaft of Divine Punishment"));
			earned &= ~(1 << CloverMagicData.findSpell(type, "Arrows of Judgment"));
		}
		CompoundTag library = rhya.getPersistentData().getCompound(LIBRARY);
		if (!library.contains(id) && library.size() >= 10 || (earned & ~library.getInt(id)) == 0)
			return null;
		return new Pages(id, type, earned);
	}

	/**
	 * Tries eight points on a 1.8-block ring around the target, starting on the book's side and
	 * turning 45° each time. Each point is checked at heights 0, +1 and -1, and Rhya teleports to
	 * the first one with a loaded chunk, a sturdy floor, free space, no liquid and no living
	 * entity. If none fits, nothing happens.
	 */
	private void blinkNearBook(LivingEntity target, GrimoireEntity book) {
		ServerLevel level = (ServerLevel) rhya.level();
		Vec3 away = book.position().subtract(target.position()).multiply(1D, 0D, 1D).normalize();
		// A book straight above or below the target leaves no horizontal direction, so a fixed one
		// is used.
		if (away.lengthSqr() < .5D)
			away = new Vec3(1D, 0D, 0D);
		for (int i = 0; i < 8; i++) {
			Vec3 point = target.position()
					.add(away.yRot(i * (float) Math.PI / 4F).scale(1.8D));
			for (int y : new int[] { 0, 1, -1 }) {
				BlockPos pos = BlockPos.containing(point).offset(0, y, 0);
				Vec3 feet = new Vec3(point.x, pos.getY(), point.z);
				AABB body = rhya.getBoundingBox().move(feet.subtract(rhya.position()));
				if (level.hasChunkAt(pos) && level.getWorldBorder().isWithinBounds(body)
						&& level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
						&& level.noCollision(rhya, body) && !level.containsAnyLiquid(body)
						&& level.getEntities(rhya, body, e -> e instanceof LivingEntity).isEmpty()) {
					level.sendParticles(ParticleTypes.PORTAL, rhya.getX(), rhya.getY() + 1D, rhya.getZ(), 18, .3D, .5D,
							.3D, .12D);
					rhya.teleportTo(feet.x, feet.y, feet.z);
					rhya.setDeltaMovement(Vec3.ZERO);
					rhya.fallDistance = 0F;
					rhya.getNavigation().stop();
					rhya.playSound(SoundEvents.ENDERMAN_TELEPORT, .7F, 1.18F);
					level.sendParticles(ParticleTypes.PORTAL, feet.x, feet.y + 1D, feet.z, 18, .3D, .5D, .3D, .12D);
					return;
				}
			}
		}
	}

	/**
	 * Returns true while it is steering Rhya toward a book, which makes `tick` skip everything
	 * else. Returns false once the window closes, no book is found, or a copy finishes.
	 */
	private boolean tryCopy(LivingEntity target, long gameTime) {
		if (gameTime >= seekBookUntil) {
			soughtBook = null;
			contactSince = -1L;
			return false;
		}
		// Drops a book that died, changed magic type, changed owner or moved more than 5 blocks
		// from its owner.
		if (soughtBook != null && (!soughtBook.isAlive() || soughtBook.magicType() != soughtType
				|| soughtBook.ownerUuid().filter(target.getUUID()::equals).isEmpty()
				|| soughtBook.distanceToSqr(target) > 25D)) {
			soughtBook = null;
			contactSince = -1L;
		}
		if (soughtBook == null) {
			// Searches only every fourth tick, and not in the window's last 20 ticks, when
			// reaching a book is unlikely before it closes.
			if (gameTime % 4L != 0L || seekBookUntil - gameTime <= 20L)
				return false;
			for (GrimoireEntity book : rhya.level().getEntitiesOfClass(GrimoireEntity.class,
					target.getBoundingBox().inflate(4D),
					b -> b.ownerUuid().filter(target.getUUID()::equals).isPresent()))
				if (newPages(target, book) != null) {
					soughtBook = book;
					soughtType = book.magicType();
					break;
				}
			if (soughtBook == null)
				return false;
		}
		double dist = rhya.distanceToSqr(target);
		// At most one blink per opponent (`canBlink` has a one-in-three chance), only between 6
		// and 24 blocks from a visible target.
		if (canBlink && dist >= 36D && dist <= 576D && rhya.hasLineOfSight(target)) {
			canBlink = false;
			blinkNearBook(target, soughtBook);
		}
		rhya.getLookControl().setLookAt(soughtBook, 55F, 45F);
		// Reach is 3.25 blocks from the eyes to the book's box, with line of sight; losing it
		// restarts the 20-tick contact.
		if (soughtBook.getBoundingBox().distanceToSqr(rhya.getEyePosition()) > 3.25D * 3.25D || !rhya.hasLineOfSight(soughtBook)) {
			contactSince = -1L;
			if (gameTime % 4L == 0L || rhya.getNavigation().isDone())
				rhya.getNavigation().moveTo(soughtBook.getX(), target.getY(), soughtBook.getZ(), 1.22D);
			return true;
		}
		rhya.getNavigation().stop();
		if (contactSince < 0L)
			contactSince = gameTime;
		long touched = gameTime - contactSince;
		// Holds 20 ticks of contact, swinging and broadcasting an event at ticks 0 and 10, before
		// copying.
		if (touched < 20L) {
			if (touched % 10L == 0L) {
				rhya.swing(InteractionHand.OFF_HAND);
				rhya.level().broadcastEntityEvent(rhya, (byte) -101);
			}
			return true;
		}
		// Rechecked because the library may have changed during contact.
		Pages gained = newPages(target, soughtBook);
		if (gained != null) {
			CompoundTag library = rhya.getPersistentData().getCompound(LIBRARY);
			library.putInt(gained.id(), library.getInt(gained.id()) | gained.mask());
			rhya.getPersistentData().put(LIBRARY, library);
			// Marks the entity as persistent so it does not despawn and lose its copied library.
			rhya.setPersistenceRequired();
			rebuildPages();
			freshType = gained.type();
			rhya.playSound(SoundEvents.ENCHANTMENT_TABLE_USE, 1F, 1.25F);
			((ServerLevel) rhya.level()).sendParticles(ParticleTypes.ENCHANT, soughtBook.getX(),
					soughtBook.getY() + 0.3D, soughtBook.getZ(), 24, 0.3D, 0.4D, 0.3D, 0.2D);
		}
		// Closes the window, so each opponent gives at most one copy until the target changes.
		seekBookUntil = gameTime;
		soughtBook = null;
		contactSince = -1L;
		return false;
	}

	@Override
	public void tick() {
		LivingEntity target = rhya.getTarget();
		if (target == null)
			return;
		long gameTime = rhya.level().getGameTime();
		// A new opponent cancels any charge, rolls the blink chance, opens the copy window and
		// delays the first cast by at least 12 ticks.
		if (!target.getUUID().equals(opponent)) {
			opponent = target.getUUID();
			main = second = null;
			rhya.castingHands(0);
			soughtBook = null;
			contactSince = -1L;
			canBlink = rhya.getRandom().nextInt(3) == 0;
			seekBookUntil = gameTime + COPY_OPENING_TICKS;
			nextCast = Math.max(nextCast, gameTime + 12L);
		}
		// While restrained or bound, any charge is discarded rather than held.
		if (CloverRestraintGate.blocked(rhya) || CloverDarkBindingServerHandler.isBound(rhya)) {
			contactSince = -1L;
			main = second = null;
			rhya.castingHands(0);
			rhya.getNavigation().stop();
			return;
		}
		double distance = rhya.distanceTo(target);
		boolean canSee = rhya.getSensing().hasLineOfSight(target);
		// Leads the target by its horizontal velocity times distance/5, capped at 3; at 10 blocks
		// the lead is two ticks of movement.
		Vec3 aimPoint = target.getBoundingBox().getCenter()
				.add(target.getDeltaMovement().multiply(1D, 0D, 1D).scale(Math.min(3.0D, distance / 5D)))
				.subtract(rhya.getEyePosition());
		// Yaw is atan2(-x, z) and pitch is the negated elevation angle, matching Minecraft's
		// rotation convention.
		rhya.setYRot((float) Math.toDegrees(Math.atan2(-aimPoint.x, aimPoint.z)));
		rhya.setYHeadRot(rhya.getYRot());
		rhya.yBodyRot = rhya.getYRot();
		rhya.setXRot((float) -Math.toDegrees(Math.atan2(aimPoint.y, aimPoint.horizontalDistance())));
		scythes.possessionTick();
		// Scythe movement owns the entity this tick.
		if (scythes.moving())
			return;
		double chargeDistance = distance;
		if (main == null && tryCopy(target, gameTime))
			return;
		if (main != null) {
			// Only the 20-tick type-switch windup exceeds 14; awakened Rhya cuts it to 9.
			if (rhya.awakened() && windup > 14)
				windup = 9;
			// During that long windup she closes in beyond 12 blocks or backs off inside 7;
			// shorter windups stand still.
			if (windup > 14) {
				if (gameTime % 8L == 0L && chargeDistance > 12D)
					rhya.getNavigation().moveTo(target, 1D);
				else if (chargeDistance < 7D)
					rhya.getMoveControl().strafe(-0.5F, .3F);
			} else
				rhya.getNavigation().stop();
			if (--windup > 0)
				return;
			// If the target is hidden or beyond 45 blocks when the windup ends, the charge is
			// spent with nothing cast. The 110-tick pair cooldown applies only when both hands
			// succeed. The event byte tells clients which hands fired.
			if (canSee && distance <= 45D) {
				boolean first = release(main, target, distance, gameTime);
				boolean secondOk = second != null && release(second, target,
						distance, gameTime);
				if (first && secondOk)
					nextPair = gameTime + 110L;
				if (first || secondOk)
					rhya.level().broadcastEntityEvent(rhya, first && secondOk ? (byte) -103 : first ? (byte) -102 : (byte) -104);
			}
			main = second = null;
			rhya.castingHands(0);
			nextCast = gameTime + (rhya.awakened() ? 23L : 34L);
			return;
		}
		// Paths toward the target every 5 ticks when it is hidden or beyond 15 blocks. Otherwise
		// she strafes, switching sides every 35 ticks and backing off inside 5 blocks.
		boolean wantsNearTarget = !canSee || distance > 15D;
		if (wantsNearTarget) {
			if (gameTime % 5L == 0L)
				rhya.getNavigation().moveTo(target, 1.22D);
		} else {
			rhya.getNavigation().stop();
			float side = (gameTime / 35L) % 2L == 0L ? 0.45F : -0.45F;
			rhya.getMoveControl().strafe(distance < 5D ? -0.55F : 0.10F, side);
		}
		// Sidesteps a swinging attacker perpendicular to the aim, on a random side. If that side
		// is blocked she tries the other, and if both are blocked there is no dodge and no
		// cooldown.
		if (canSee && gameTime >= dodgeAt && distance < 7D && target.swinging && rhya.onGround()) {
			Vec3 dodge = aimPoint.cross(new Vec3(0D, 1D, 0D)).normalize()
					.scale(rhya.getRandom().nextBoolean() ? 1D : -1D);
			if (!rhya.level().noCollision(rhya, rhya.getBoundingBox().move(dodge)))
				dodge = dodge.reverse();
			if (rhya.level().noCollision(rhya, rhya.getBoundingBox().move(dodge))) {
				rhya.push(dodge.x * .48D, .13D, dodge.z * .48D);
				dodgeAt = gameTime + 55L;
			}
		}
		if (canSee && distance < 2.6D && gameTime >= nextMelee) {
			rhya.swing(InteractionHand.MAIN_HAND);
			rhya.doHurtTarget(target);
			nextMelee = gameTime + 22L;
		}
		if (gameTime < nextCast || !canSee || chargeDistance > 45D)
			return;
		// With no castable spell, retries after 5 ticks instead of waiting a full cast cooldown.
		main = pick(target, chargeDistance, gameTime, null);
		if (main == null) {
			nextCast = gameTime + 5L;
			return;
		}
		second = rhya.awakened() && gameTime >= nextPair ? pick(target, chargeDistance, gameTime, main) : null;
		darkBlade(InteractionHand.MAIN_HAND, main);
		darkBlade(InteractionHand.OFF_HAND, second);
		// The windup is 9 ticks for one hand and 14 for two. When not awakened, switching to a new
		// magic type raises it to 20.
		windup = second == null ? 9 : 14;
		rhya.castingHands(second == null ? 1 : 2);
		if (!rhya.awakened() && activeType >= 0 && activeType != main.type())
			windup = 20;
		activeType = main.type();
		rhya.playSound(SoundEvents.ILLUSIONER_PREPARE_MIRROR, .75F, second == null ? 1.25F : .8F);
	}

	/**
	 * Skips spells that cost more than the current mana, are cooling down or cannot be used now.
	 * For the second hand, mana is reduced by the first spell's cost, the type must differ, and
	 * both may not be defensive. Each remaining spell scores a random 0–5 plus bonuses, and the
	 * highest wins. A fresh type scores at least 8, beating any page with no bonus.
	 */
	private RhyaSpell pick(LivingEntity target, double distance, long gameTime, RhyaSpell firstHand) {
		double bestScore = -1;
		RhyaSpell best = null;
		int mana = CloverLivingMana.current(rhya, CloverMobManaData.maxMana(rhya));
		if (firstHand != null)
			mana -= firstHand.cost();
		for (RhyaSpell page : pages) {
			if (page.cost() > mana || firstHand != null
					&& (page.type() == firstHand.type() || firstHand.defensive() && page.defensive())
					|| ready.getOrDefault(page, 0L) > gameTime || !page.canUse(rhya, target, distance))
				continue;
			double score = rhya.getRandom().nextDouble() * 5D;
			if (page.type() == freshType)
				score += 8D;
			if (!rhya.awakened() && page.type() == activeType)
				score += 1.5D;
			if (rhya.getHealth() < rhya.getMaxHealth() * .48D && page.name().equals("Healing Ray of Light"))
				score += 5D;
			if (distance < 5D && page.name().equals("Dark Binding"))
				score += 2D;
			if (score > bestScore) {
				bestScore = score;
				best = page;
			}
		}
		return best;
	}

	/**
	 * Mana and usability are rechecked because they can change during the windup. If the action
	 * reports failure, no mana or cooldown is charged. The cooldown is the spell's base value
	 * clamped to 60–600 ticks.
	 */
	private boolean release(RhyaSpell page, LivingEntity target, double distance, long gameTime) {
		int mana = CloverLivingMana.current(rhya, CloverMobManaData.maxMana(rhya));
		if (mana < page.cost() || !page.canUse(rhya, target, distance) || !page.action().release(rhya, target, scythes))
			return false;
		CloverLivingMana.set(rhya, mana - page.cost());
		ready.put(page, gameTime
				+ Math.clamp(CloverMagicData.baseSpellCooldownTicks(page.type(), page.page()), 60, 600));
		if (freshType == page.type())
			freshType = -1;
		// Compares by reference, so the off hand swings only for the spell held as `second`.
		rhya.swing(page == second ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
		return true;
	}
}
