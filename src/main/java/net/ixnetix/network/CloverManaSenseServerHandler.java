/*
 * Runs server-side Mana Sense: an on/off flag kept in each player's persistent data decides
 * whether that player receives, every few ticks, a list of nearby entities whose mana can be read.
 * onPlayerTick throttles the work and calls sync. sync asks sensedEntities for candidates sorted
 * nearest first, turns each one into a SensedMana through describe, and sends them to the viewer
 * as index-aligned arrays in a CloverManaSenseSyncPayload. If the viewer's active magic is
 * anti-magic, the flag is cleared and an empty, inactive payload is sent so the client drops its
 * display.
 */
package net.ixnetix.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.BlackCocoonEntity;
import net.ixnetix.entity.BlackHoleEntity;
import net.ixnetix.entity.BlackMoonEntity;
import net.ixnetix.entity.BlackSlashEntity;
import net.ixnetix.entity.BroomEntityEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.JesterGarandrosEntity;
import net.ixnetix.entity.LemielSilvamillionEntity;
import net.ixnetix.entity.LichtEntity;
import net.ixnetix.entity.LiebeEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.LotusWhomaltEntity;
import net.ixnetix.entity.LuckVoltiaEntity;
import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.NoelleFinalArcEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.entity.NozelSilvaEntity;
import net.ixnetix.entity.PatryEntity;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.entity.ThunderclapCrumblingOrbEntity;
import net.ixnetix.entity.WitchQueenEntity;
import net.ixnetix.entity.YamiDarkTriadEntity;
import net.ixnetix.entity.YamiEntity;
import net.ixnetix.entity.YamiFinalArcEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverManaSenseServerHandler {
	/**
	 * Syncs are staggered by entity id: at game time 10, player id 6 gives (10 + 6) mod 4 = 0 and
	 * syncs, while player id 7 waits until time 11. Players therefore spread over different ticks.
	 */
	private static final int SYNC_INTERVAL_TICKS = 4;
	/**
	 * Caps the payload size. The list is sorted nearest first, so when there are too many entries
	 * the farthest ones are dropped.
	 */
	private static final int MAX_TARGETS = 256;
	/**
	 * The flag is stored only while on, because setActive removes it when off. A missing key reads
	 * as false through getBoolean.
	 */
	private static final String ACTIVE_KEY = "ixnetix_mana_sense_active";
	/**
	 * Shared zero-length arrays used for the inactive payload.
	 */
	private static final int[] EMPTY_INTS = new int[0];
	private static final boolean[] EMPTY_BOOLEANS = new boolean[0];
	/**
	 * Magic type indices are resolved once by id when the class loads. DARK_MAGIC is used for the
	 * Yami mobs and most spell entities, and LIGHTNING_MAGIC for the thunderclap orb.
	 */
	private static final int DARK_MAGIC = CloverMagicData.findMagicType("dark");
	private static final int LIGHTNING_MAGIC = CloverMagicData.findMagicType("lightning");
	private static final int MEREOLEONA_MAGIC = CloverMagicData.findMagicType("fire_mereoleona");

	private CloverManaSenseServerHandler() {
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Only the logical server sends sync packets, so client-side players return at once.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
			return;
		}

		if (!isActive(player)) {
			return;
		}

		// This runs before the throttle, so switching to anti-magic turns sense off on the very
		// next tick instead of at the next sync slot.
		if (usesAntiMagic(player)) {
			setActive(player, false, true);
			player.displayClientMessage(Component.literal("Mana Sense is unavailable with Anti-Magic"), true);
			return;
		}

		// floorMod keeps the remainder non-negative, so the comparison with 0 holds for any sum.
		if (Math.floorMod(player.serverLevel().getGameTime() + player.getId(), SYNC_INTERVAL_TICKS) != 0) {
			return;
		}

		sync(player);
	}

	public static boolean isActive(Player player) {
		return player != null && player.getPersistentData().getBoolean(ACTIVE_KEY);
	}

	/**
	 * Flips the flag and syncs at once, so the client updates without waiting for the next
	 * throttled tick. Under anti-magic it refuses and forces the flag off.
	 */
	public static void toggle(ServerPlayer player) {
		if (usesAntiMagic(player)) {
			setActive(player, false, true);
			player.displayClientMessage(Component.literal("Mana Sense is unavailable with Anti-Magic"), true);
			return;
		}
		boolean active = !isActive(player);
		setActive(player, active, true);
		player.displayClientMessage(Component.literal("Mana Sense " + (active ? "On" : "Off")), true);
	}

	/**
	 * When sync is true the new state is pushed right away. Turning the flag off makes sync send
	 * the empty inactive payload.
	 */
	public static void setActive(ServerPlayer player, boolean active, boolean sync) {
		if (active) {
			player.getPersistentData().putBoolean(ACTIVE_KEY, true);
		} else {
			player.getPersistentData().remove(ACTIVE_KEY);
		}
		if (sync) {
			sync(player);
		}
	}

	public static void sync(ServerPlayer viewer) {
		// Also catches a flag that is still set while anti-magic is active. It clears the flag and
		// sends active=false with empty arrays so the client clears its markers.
		if (!isActive(viewer) || usesAntiMagic(viewer)) {
			viewer.getPersistentData().remove(ACTIVE_KEY);
			PacketDistributor.sendToPlayer(viewer, new CloverManaSenseSyncPayload(false, EMPTY_INTS, EMPTY_INTS,
					EMPTY_INTS, EMPTY_INTS, EMPTY_BOOLEANS), new CustomPacketPayload[0]);
			return;
		}
		List<Entity> nearby = sensedEntities(viewer);
		// With 300 sensed entities, length is 256, so only the 256 nearest are sent.
		int length = Math.min(MAX_TARGETS, nearby.size());
		int[] entityIds = new int[length];
		int[] magicTypes = new int[length];
		int[] mana = new int[length];
		int[] maxMana = new int[length];
		boolean[] spells = new boolean[length];
		for (int i = 0; i < length; i++) {
			Entity entity = nearby.get(i);
			// sensedEntities kept only entities for which describe returned non-null, so sensed is
			// read here without a null check.
			SensedMana sensed = describe(entity);
			entityIds[i] = entity.getId();
			magicTypes[i] = sensed.magicType();
			mana[i] = sensed.mana();
			maxMana[i] = sensed.maxMana();
			spells[i] = sensed.spell();
		}
		PacketDistributor.sendToPlayer(viewer,
				new CloverManaSenseSyncPayload(true, entityIds, magicTypes, mana, maxMana, spells),
				new CustomPacketPayload[0]);
	}

	/**
	 * Works in two passes. Ordinary entities are found in a box around the viewer and kept if
	 * their sensing position lies inside a sphere of radius range. Spell entities are searched in
	 * a much wider box, because the box query matches on the entity's own bounds while a spell's
	 * sensing position can lie far from them. Returns an empty list when sense is off or the
	 * viewer uses anti-magic.
	 */
	public static List<Entity> sensedEntities(ServerPlayer viewer) {
		if (!isActive(viewer) || usesAntiMagic(viewer)) {
			return List.of();
		}
		// The three multipliers compound. A base range of 32 with reinforcement 1.0 and a Mana
		// Zone factor of 1.5 gives 48 blocks.
		double range = CloverProgressionData.manaSenseRange(viewer)
				* CloverReinforcementServerHandler.senseRangeMultiplier(viewer)
				* CloverManaZoneRelease.perceptionMultiplier(viewer);
		// Spell entities are excluded here and handled in the second pass. The LinkedHashSet keeps
		// first-found order and drops any duplicate.
		Set<Entity> candidates = new LinkedHashSet<>(viewer.serverLevel().getEntities(viewer,
				viewer.getBoundingBox().inflate(range),
				e -> e.isAlive() && !e.isSpectator()
								&& sensingPosition(e).distanceToSqr(viewer.position()) <= range * range
								&& !isSpellEntity(e) && describe(e) != null && canSeeMana(viewer, e)));
		// 150 blocks of padding lets the query reach spells whose origin is far away but whose
		// head or tip is within range.
		double spellSearchRange = range + 150.0;
		for (Entity spell : viewer.serverLevel().getEntities(viewer,
				viewer.getBoundingBox().inflate(spellSearchRange),
				e -> e.isAlive() && !e.isSpectator() && isSpellEntity(e) && describe(e) != null)) {
			// A spell is admitted only when its head or tip, not its origin, is inside the sense
			// sphere.
			if (sensingPosition(spell).distanceToSqr(viewer.position()) <= range * range
					&& canSeeMana(viewer, spell)) {
				candidates.add(spell);
			}
		}
		List<Entity> nearby = new ArrayList<>(candidates);
		// Squared distances sort the same way as real ones, giving nearest-first order, which sync
		// relies on when it truncates.
		nearby.sort(Comparator.comparingDouble(
				entity -> sensingPosition(entity).distanceToSqr(viewer.position())));
		return nearby;
	}

	/**
	 * Any entity with positive spellMana counts as a spell, so this follows every case in
	 * spellMana.
	 */
	public static boolean isSpellEntity(Entity entity) {
		return spellMana(entity) > 0;
	}

	/** Spell attacks are sensed at their visible head or travelled tip rather than at the entity origin. */
	public static Vec3 sensingPosition(Entity entity) {
		if (entity instanceof BlackBladeEntity blade) {
			return blade.visualHeadPosition();
		}
		if (entity instanceof LightlessSlashEntity slash) {
			return slash.visualHeadPosition();
		}
		// The tip is the visual origin moved along direction() by traveledDistance(), so a thrust
		// that has travelled 20 units along a unit direction is sensed 20 units out.
		if (entity instanceof DeathThrustEntity thrust) {
			return thrust.visualOrigin(0.0F).add(thrust.direction().scale(thrust.traveledDistance()));
		}
		return entity.position();
	}

	/**
	 * Entities hidden by CloverYouBeGoneCloak are never sensed.
	 */
	private static boolean canSeeMana(ServerPlayer viewer, Entity entity) {
		return !CloverYouBeGoneCloak.hidesMana(entity);
	}

	/**
	 * An ordered chain of checks in which the first match wins, and null hides the entity. The
	 * order is: exclusions, players, bandit profiles, named mobs, anti-magic spells, other spell
	 * entities, then generic mobs with positive max mana.
	 */
	public static SensedMana describe(Entity entity) {
		if (entity instanceof BroomEntityEntity || entity instanceof GrimoireEntity) {
			return null;
		}
		// Anti-magic users, meaning these two entity types or any living entity under the
		// ANTI_MAGIC effect, show no readable mana.
		if (entity instanceof AstaEntity || entity instanceof LiebeEntity
				|| entity instanceof LivingEntity living && living.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)) {
			return null;
		}
		// A player is sensed only when they have unlocked some magic but not anti-magic, and their
		// active type is a valid index other than anti-magic. Max mana comes from progression.
		if (entity instanceof ServerPlayer player) {
			long unlockedMask = CloverMagicServerHandler.getUnlockedMagicMask(player);
			if (!CloverMagicData.isUnlocked(unlockedMask, CloverMagicData.findMagicType("anti_magic"))
					&& CloverMagicServerHandler.hasUnlockedMagic(player)) {
				int active = CloverMagicServerHandler.getActiveMagicType(player);
				if (active < 0 || active >= CloverMagicData.magicTypeCount()) {
					return null;
				}
				if ("anti_magic".equals(CloverMagicData.magicId(active))) {
					return null;
				}
				return new SensedMana(active, CloverMagicServerHandler.getCurrentMana(player),
						CloverProgressionData.maxMana(player), false);
			}
			return null;
		}
		// For bandit combatants the magic type slot holds an encoded attribute color instead of a
		// magic type index.
		var combatant = CloverBanditServerHandler.manaSenseProfile(entity);
		if (combatant != null) {
			return new SensedMana(CloverManaSenseSyncPayload.encodeAttributeColor(combatant.color()),
					combatant.mana(), combatant.maxMana(), false);
		}
		// For these mobs current mana is derived by CloverLivingMana from the mob's max mana.
		// Named mobs further down instead report their own currentMana() or mana().
		if (entity instanceof YamiEntity || entity instanceof YamiDarkTriadEntity
				|| entity instanceof YamiFinalArcEntity) {
			int maxMana = CloverMobManaData.maxMana((Mob) entity);
			return new SensedMana(DARK_MAGIC, CloverLivingMana.current((LivingEntity) entity, maxMana), maxMana,
					false);
		}
		if (entity instanceof JesterGarandrosEntity jester) {
			return new SensedMana(CloverMagicData.findMagicType("barrier"), jester.currentMana(), jester.maxMana(),
					false);
		}
		if (entity instanceof LichtEntity licht) {
			return new SensedMana(CloverMagicData.findMagicType("sword"), licht.currentMana(),
					CloverMobManaData.maxMana(licht), false);
		}
		if (entity instanceof LemielSilvamillionEntity lemiel) {
			return new SensedMana(CloverMagicData.findMagicType("light_lemiel"), lemiel.currentMana(),
					CloverMobManaData.maxMana(lemiel), false);
		}
		if (entity instanceof LotusWhomaltEntity lotus) {
			return new SensedMana(CloverMagicData.findMagicType("smoke"), lotus.mana(), lotus.maxMana(), false);
		}
		if (entity instanceof NozelSilvaEntity nozel) {
			int maxMana = CloverMobManaData.maxMana(nozel);
			return new SensedMana(CloverMagicData.findMagicType("mercury"), CloverLivingMana.current(nozel, maxMana),
					maxMana, false);
		}
		if (entity instanceof PatryEntity patry) {
			int maxMana = CloverMobManaData.maxMana(patry);
			return new SensedMana(CloverMagicData.findMagicType("light"), CloverLivingMana.current(patry, maxMana),
					maxMana, false);
		}
		if (entity instanceof WitchQueenEntity queen) {
			int maxMana = CloverMobManaData.maxMana(queen);
			return new SensedMana(CloverMagicData.findMagicType("blood_witch_queen"),
					CloverLivingMana.current(queen, maxMana), maxMana, false);
		}
		if (entity instanceof LuckVoltiaEntity luck) {
			int maxMana = CloverMobManaData.maxMana(luck);
			return new SensedMana(CloverMagicData.findMagicType("lightning"),
					CloverLivingMana.current(luck, maxMana), maxMana, false);
		}
		if (entity instanceof NoelleFinalArcEntity noelleFinalArc) {
			return new SensedMana(CloverMagicData.findMagicType("water_leviathan"), noelleFinalArc.currentMana(),
					CloverMobManaData.maxMana(noelleFinalArc), false);
		}
		if (entity instanceof NoelleSilvaEntity noelleSilva) {
			return new SensedMana(CloverMagicData.findMagicType("water_noelle"), noelleSilva.currentMana(),
					CloverMobManaData.maxMana(noelleSilva), false);
		}
		if (entity instanceof MagnaSwingEntity magna) {
			return new SensedMana(CloverMagicData.findMagicType("fire_magna"), magna.currentMana(),
					CloverMobManaData.maxMana(magna), false);
		}
		if (entity instanceof YunoGrinberryallEntity yuno) {
			return new SensedMana(CloverMagicData.findMagicType("wind_yuno"), yuno.currentMana(),
					CloverMobManaData.maxMana(yuno), false);
		}
		if (entity instanceof MereoleonaEntity mere) {
			return new SensedMana(CloverMagicData.findMagicType("fire_mereoleona"), mere.currentMana(),
					CloverMobManaData.maxMana(mere), false);
		}
		if (entity instanceof MereoleonaEntity mob) {
			int maxMana = CloverMobManaData.maxMana(mob);
			if (maxMana <= 0) {
				return null;
			}
			return new SensedMana(MEREOLEONA_MAGIC, maxMana, maxMana, false);
		}
		// Checked before spellMana, so a BlackSlashEntity, a black-slash LightlessSlash or the
		// listed DimensionSlash variants stay hidden even though they carry spell mana.
		if (isAntiMagicSpell(entity)) {
			return null;
		}
		// Spells report their fixed amount as both mana and max. For example, a large thunderclap
		// orb reads 3000/3000 with lightning magic and spell=true.
		int spellMana = spellMana(entity);
		if (spellMana > 0) {
			return new SensedMana(
					entity instanceof ThunderclapCrumblingOrbEntity ? LIGHTNING_MAGIC : DARK_MAGIC, spellMana,
					spellMana, true);
		}
		// A generic mob with max mana 0 or less is hidden. Magic type -1 marks mana with no
		// attribute.
		if (entity instanceof Mob mob) {
			int maxMana = CloverMobManaData.maxMana(mob);
			if (maxMana <= 0) {
				return null;
			}
			return new SensedMana(-1, CloverLivingMana.current(mob, maxMana), maxMana, false);
		}
		return null;
	}

	/**
	 * The bounds check keeps magicId from being called with an index outside the known types, such
	 * as a negative one.
	 */
	private static boolean usesAntiMagic(ServerPlayer player) {
		int active = CloverMagicServerHandler.getActiveMagicType(player);
		return active >= 0 && active < CloverMagicData.magicTypeCount()
				&& "anti_magic".equals(CloverMagicData.magicId(active));
	}

	/**
	 * Gives each spell type a fixed mana value, and 0 means the entity is not a spell. Variants
	 * change the value: a deep black blade reads 6000 and a normal one 2200.
	 */
	private static int spellMana(Entity entity) {
		if (entity instanceof StickySalamanderEntity) {
			return 550;
		}
		if (entity instanceof DimensionSlashEntity slash) {
			return slash.hasEquinoxPower() ? 24000 : 16000;
		}
		if (entity instanceof DeathThrustEntity) {
			return 10000;
		}
		if (entity instanceof BlackBladeEntity blade) {
			return blade.isDeep() ? 6000 : 2200;
		}
		if (entity instanceof LightlessSlashEntity slash) {
			return slash.isStormSlash() ? 3200 : 1800;
		}
		if (entity instanceof BlackMoonEntity) {
			return 14000;
		}
		if (entity instanceof BlackHoleEntity) {
			return 9000;
		}
		if (entity instanceof BlackCocoonEntity) {
			return 5000;
		}
		if (entity instanceof BlackSlashEntity) {
			return 1800;
		}
		if (entity instanceof ThunderclapCrumblingOrbEntity orb) {
			return CloverThunderclapCrumblingOrbServerHandler.isLarge(orb) ? 3000 : 750;
		}
		return 0;
	}

	private static boolean isAntiMagicSpell(Entity entity) {
		// && binds tighter than ||, so this is three alternatives: a DimensionSlash in either
		// special mode, a LightlessSlash that is a black slash, or any BlackSlashEntity.
		return entity instanceof DimensionSlashEntity dimensionSlash
				&& (dimensionSlash.isInfiniteSlashEquinox() || dimensionSlash.isDemonSlasherCut())
				|| entity instanceof LightlessSlashEntity lightlessSlash && lightlessSlash.isBlackSlash()
				|| entity instanceof BlackSlashEntity;
	}

	/**
	 * magicType holds a magic type index, -1 for typeless mob mana, or an encoded attribute color
	 * for bandit profiles.
	 */
	public record SensedMana(int magicType, int mana, int maxMana, boolean spell) {
	}
}
