package net.ixnetix.network;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.entity.BlackBladeEntity;
import net.ixnetix.entity.DeathThrustEntity;
import net.ixnetix.entity.DimensionSlashEntity;
import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.entity.HeavenlyWindArkEntity;
import net.ixnetix.entity.LightlessSlashEntity;
import net.ixnetix.entity.No0MichaelCaesarEntity;
import net.ixnetix.entity.No1CarlEntity;
import net.ixnetix.entity.No2AlfredEntity;
import net.ixnetix.entity.No3DavidEntity;
import net.ixnetix.entity.No4JimmyEntity;
import net.ixnetix.entity.OrdinaryCorpseEntity;
import net.ixnetix.entity.StickySalamanderEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.item.BlackDividerItem;
import net.ixnetix.item.CopiedSwordItem;
import net.ixnetix.magic.CloverBoneData;
import net.ixnetix.magic.CloverGravityData;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverManaMethodProjectileModifiers;
import net.ixnetix.magic.CloverManaZoneProjectilePlacement;
import net.ixnetix.magic.CloverPhoenixFeatherRobe;
import net.ixnetix.magic.CloverPhoenixWings;
import net.ixnetix.procedures.CloverSpellProcedureContext;
import net.ixnetix.procedures.UseSpellProcedureProcedure;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.progression.CloverSpellDiscoveryData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.transformation.CloverTransformationStats;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
	/**
	 * Pending Black Slash burst shots, one entry per player UUID. An entry is written only when a
	 * burst cast completes. It is removed whenever that player casts Black Slash again, so a
	 * player has at most one burst queued.
	 */
	private static final Map<UUID, BlackSlashBurst> BLACK_SLASH_BURSTS = new HashMap<>();

	/**
	 * Parameters captured when a burst is cast. remainingShots starts at 3 and nextShotAt is an
	 * absolute game time. damage is already scaled by anti-magic strength, while damageMultiplier
	 * and speedMultiplier are the cast's general multipliers.
	 */
	private record BlackSlashBurst(int remainingShots, long nextShotAt, float damageMultiplier,
			float speedMultiplier, CloverManaMethodProjectileModifiers manaMethodModifiers,
			CloverManaZoneProjectilePlacement manaZonePlacement, float damage) {}

	/**
	 * Server-side handling of one spell cast, in a fixed order. Blocking states and recast toggles
	 * come first. Then the unlock, equip, index, discovery, readiness and weapon checks. Then
	 * per-spell preparation, which may pick targets or fail. Only after all of that is mana paid.
	 * Nothing after the payment re-checks requirements, so a new requirement has to go before it.
	 * Each branch after the payment sets its own cooldown, records the cast, syncs cooldowns and
	 * returns.
	 */
	private static void executeCast(ServerPlayer serverPlayer, int magicType, int spellIndex, int chargeTicks,
			int baseManaCost, int chargedManaCost, double outputMultiplier, boolean altOutput,
			CloverFireArray fireArray) {
		// A fire array that belongs to a different level than the caster's is ignored entirely.
		if (fireArray != null && fireArray.level() != serverPlayer.serverLevel())
			return;
		if (CloverTravellingArrow.active(serverPlayer))
			return;
		if (CloverMagicData.isValkyrieSpear(magicType, spellIndex) && !CloverValkyrieSpearServerHandler.allowed(serverPlayer))
			return;
		if (CloverRestraintGate.blocked(serverPlayer))
			return;
		// Recasting the active spatial defense ends it.
		if ((CloverSpatialDefense.matches(magicType, spellIndex) || CloverSpatialDefense.zoneSpell(magicType, spellIndex))
				&& CloverSpatialDefense.sameActive(serverPlayer, CloverSpatialDefense.zoneSpell(magicType, spellIndex))) {
			CloverSpatialDefense.end(serverPlayer);
			return;
		}
		// This comes after the recast toggle, so an active barrier can still be ended once Mana
		// Zone is no longer active.
		if (CloverSpatialDefense.zoneSpell(magicType, spellIndex)
				&& !CloverSkillCooldownServerHandler.isManaZoneActive(serverPlayer)) {
			serverPlayer.displayClientMessage(Component.literal("Spatial Barrier requires active Mana Zone"), true);
			return;
		}
		// Final Slash is handed off here. That is before the last-stand block and before the
		// unlock, equip, cooldown and mana checks, so none of those apply to it in this method.
		if (CloverMagicData.isFinalSlash(magicType, spellIndex)) {
			CloverFinalSlashLastStand.cast(serverPlayer);
			return;
		}
		// While the last stand or Severing Rush is running, every other spell is refused without a
		// message.
		if (CloverFinalSlashLastStand.active(serverPlayer) || CloverSeveringRush.active(serverPlayer))
			return;
		if (LiebePowerLock.active(serverPlayer))
			return;
		if (CloverFlameRopeHandler.isBound(serverPlayer))
			return;
		// The message tells which of the two conditions blocked Severing Blades: Slash Armor
		// already showing both scythes, or no inventory room for held items.
		if (CloverMagicData.isSeveringBlades(magicType, spellIndex) && !CloverSeveringBlades.canSummon(serverPlayer)) {
			serverPlayer.displayClientMessage(Component.literal(
					CloverSlashArmorHands.armorVisible(serverPlayer)
							? "Slash Armor already supplies both Death Scythes"
							: "Make room in your inventory for your held items first"), true);
			return;
		}
		// Recasting Valkyrie while it is active stops it, without spending mana or starting a
		// cooldown.
		if (CloverValkyrieHandler.matches(magicType, spellIndex)
				&& CloverValkyrieHandler.active(serverPlayer)) {
			CloverValkyrieHandler.stop(serverPlayer);
			return;
		}
		if (!CloverSpiritDiveAccess.canUse(serverPlayer, magicType))
			return;
		if (CloverBlackCrescentHandler.matches(magicType, spellIndex) && !CloverBlackCrescentHandler.eligible(serverPlayer, true))
			return;
		if (CloverBlackTornadoFangServerHandler.matches(magicType, spellIndex) && !CloverBlackTornadoFangServerHandler.eligible(serverPlayer, true))
			return;
		if (CloverBlackWindShowerHandler.matches(magicType, spellIndex) && !CloverBlackWindShowerHandler.eligible(serverPlayer, true))
			return;
		// Each refusal from here through the weapon check cancels the Gale White Bow aim, as does
		// a failed payment further down. A rejected cast therefore does not leave the aim in
		// place.
		boolean galeBowMagic = isGaleWhiteBow(magicType, spellIndex);
		if (!CloverMagicData.isUnlocked(getUnlockedMagicMask(serverPlayer), magicType)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			serverPlayer.displayClientMessage(Component.literal(CloverMagicData.magicName(magicType) + " is locked"), true);
			// After a lock or equip refusal the client is resynced from the server's state.
			syncState(serverPlayer);
			return;
		}
		if (activeMagicType(serverPlayer) != magicType) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			serverPlayer.displayClientMessage(Component.literal("Equip " + CloverMagicData.magicName(magicType) + " first"), true);
			syncState(serverPlayer);
			return;
		}
		// Spell indexes outside the magic's spell list are dropped without a message.
		if (spellIndex < 0 || spellIndex >= CloverMagicData.spellCount(magicType)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			return;
		}
		if (!CloverSpellDiscoveryData.canUseSpell(serverPlayer, magicType, spellIndex, true)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			return;
		}
		if (!checkSpellReady(serverPlayer, magicType, spellIndex)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			return;
		}
		if (!hasRequiredSpellWeapon(serverPlayer, magicType, spellIndex, true)) {
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			return;
		}
		if (CloverDragonVortexHandler.matches(magicType, spellIndex)
				&& !CloverDragonVortexHandler.prepare(serverPlayer, true))
			return;
		if (CloverDragonTailHandler.matches(magicType, spellIndex)
				&& !CloverDragonTailHandler.prepare(serverPlayer, true))
			return;
		if (CloverLifebloodScythe.matches(magicType, spellIndex)
				&& !CloverLifebloodScythe.prepare(serverPlayer, true))
			return;
		// The puppet target found during preparation is kept and passed to the cast, so the spell
		// uses the target validated here.
		LivingEntity puppetTarget =
				CloverPuppetBloodflow.matches(magicType, spellIndex)
						? CloverPuppetBloodflow.prepare(serverPlayer, true) : null;
		if (CloverPuppetBloodflow.matches(magicType, spellIndex) && puppetTarget == null)
			return;
		if (CloverStarArts.matches(magicType, spellIndex)
				&& !CloverStarArts.ready(serverPlayer, spellIndex, true))
			return;
		if (CloverLuciusTimeSpells.binding(magicType, spellIndex)
				&& CloverLuciusTimeSpells.findTarget(serverPlayer) == null) {
			serverPlayer.displayClientMessage(Component.literal("Aim at an unbound enemy within 24 blocks"), true);
			return;
		}
		// The grimoire is only looked up when the spell has a pull reward. A spell procedure can
		// still request a pull later, and then the lookup is repeated after it runs.
		ItemStack grimoireReward = grimoirePullStack(magicType, spellIndex);
		Optional<GrimoireEntity> grimoire = Optional.empty();
		if (!grimoireReward.isEmpty()) {
			grimoire = findOwnedGrimoire(serverPlayer);
		}
		if (isFlashOfLight(magicType, spellIndex)
				&& CloverFlashOfLightServerHandler.findSafeDestination(serverPlayer.level(), serverPlayer).isEmpty()) {
			serverPlayer.displayClientMessage(Component.literal("No safe place is available for Flash of Light"), true);
			return;
		}
		boolean thunderFiendMagic = isThunderFiend(magicType, spellIndex);
		if (thunderFiendMagic && !CloverThunderFiendServerHandler.prepare(serverPlayer))
			return;
		boolean chronoStasisMagic = isChronoStasis(magicType, spellIndex);
		// With alt output or sneaking, Chrono Stasis first tries to release a frozen target under
		// the crosshair. On success the cast ends with no mana spent and no cooldown. If nothing
		// was released, it continues as a normal Chrono Stasis cast.
		if (chronoStasisMagic && (altOutput || serverPlayer.isShiftKeyDown())
				&& CloverChronoStasisServerHandler.releaseFrozenCrosshairTarget(serverPlayer)) {
			serverPlayer.swing(InteractionHand.MAIN_HAND, true);
			serverPlayer.displayClientMessage(Component.literal("Chrono Stasis released"), true);
			return;
		}
		if (chronoStasisMagic && !CloverChronoStasisServerHandler.prepare(serverPlayer, altOutput))
			return;
		// Time Reversal is prepared, and unwound on a failed payment, only in its alt-output form.
		boolean timeReversalMagic = isTimeReversal(magicType, spellIndex) && altOutput;
		if (timeReversalMagic && !CloverTimeReversalServerHandler.prepare(serverPlayer))
			return;
		LivingEntity liableTarget =
				CloverMagicData.isLiableTempest(magicType, spellIndex)
						? CloverLiableTempestServerHandler.findTarget(serverPlayer) : null;
		if (CloverMagicData.isLiableTempest(magicType, spellIndex) && liableTarget == null) {
			serverPlayer.displayClientMessage(Component.literal("Aim at a visible target within 24 blocks"), true);
			return;
		}
		if (CloverTitanSpell.matches(magicType, spellIndex) && !CloverTitanSpell.prepare(serverPlayer))
			return;
		// Mineral spell 3 is refused while Heavy Armored Titan is active.
		if ("mineral".equals(CloverMagicData.magicId(magicType)) && spellIndex == 3
				&& CloverTitanSpell.active(serverPlayer)) {
			serverPlayer.displayClientMessage(Component.literal("Heavy Armored Titan already provides stronger armor"), true);
			return;
		}
		if (CloverSeaCradleHandler.matches(magicType, spellIndex)
				&& !CloverSeaCradleHandler.prepare(serverPlayer, (float) outputMultiplier))
			return;
		if (CloverValkyrieHandler.matches(magicType, spellIndex)
				&& !CloverValkyrieHandler.prepare(serverPlayer))
			return;
		// Silver Guardian is refused without a message while the elf reincarnation holds the
		// transformation slot.
		if (CloverSilverGuardian.matches(magicType, spellIndex)
				&& CloverElfReincarnation.occupiesTransformationSlot(serverPlayer, true))
			return;
		if (CloverSoulChainHandler.matches(magicType, spellIndex)
				&& !CloverSoulChainHandler.prepare(serverPlayer))
			return;
		if (CloverFlameRopeHandler.matches(magicType, spellIndex)
				&& !CloverFlameRopeHandler.prepare(serverPlayer))
			return;
		if (CloverBaseRunHandler.matches(magicType, spellIndex)
				&& !CloverBaseRunHandler.prepare(serverPlayer))
			return;
		if (CloverGrandSlamHandler.matches(magicType, spellIndex)
				&& !CloverGrandSlamHandler.prepare(serverPlayer))
			return;
		if (CloverExplosiveReheatingHandler.matches(magicType, spellIndex)
				&& altOutput && !CloverExplosiveReheatingHandler.prepareCooking(serverPlayer))
			return;
		if (CloverGravityData.matches(magicType, spellIndex)
				&& !CloverGravityHandler.prepare(serverPlayer, spellIndex))
			return;
		if (CloverBoneData.matches(magicType, spellIndex)
				&& !CloverBoneHandler.prepare(serverPlayer, spellIndex))
			return;
		if (CloverCounterTrapHandler.matches(magicType, spellIndex)
				&& !CloverCounterTrapHandler.prepare(serverPlayer))
			return;
		if (CloverBodyCounterHandler.matches(magicType, spellIndex)
				&& !CloverBodyCounterHandler.prepare(serverPlayer))
			return;
		if (CloverParalysisTrapHandler.matches(magicType, spellIndex)
				&& !CloverParalysisTrapHandler.prepare(serverPlayer))
			return;
		if (CloverPitfallTrapHandler.matches(magicType, spellIndex)
				&& !CloverPitfallTrapHandler.prepare(serverPlayer))
			return;
		if (CloverSecretCounterHandler.matches(magicType, spellIndex)
				&& !CloverSecretCounterHandler.prepare(serverPlayer))
			return;
		if (CloverFinralGateHandler.matches(magicType, spellIndex)
				&& !CloverFinralGateHandler.prepare(serverPlayer))
			return;
		if (CloverFinralFlappingHandler.matches(magicType, spellIndex)
				&& !CloverFinralFlappingHandler.prepare(serverPlayer))
			return;
		if (CloverFinralTeleportHandler.matches(magicType, spellIndex)
				&& !CloverFinralTeleportHandler.prepare(serverPlayer))
			return;
		// Only the alt-output form of Time Acceleration needs a ticking block under the crosshair.
		if (altOutput && CloverTemporalBuffs.matches(magicType, spellIndex)
				&& "Time Acceleration".equals(CloverMagicData.spellName(magicType, spellIndex))
				&& CloverTemporalBuffs.blockTarget(serverPlayer) == null) {
			serverPlayer.displayClientMessage(Component.literal("Aim at a ticking block, such as a furnace"), true);
			return;
		}
		// For the mirror and reflect spells, a failed preparation also cancels that spell's windup
		// before returning.
		if (CloverMirrorsShift.matches(magicType, spellIndex)
				&& !CloverMirrorsShift.prepare(serverPlayer, true)) {
			CloverMirrorsShift.cancelWindup(serverPlayer);
			return;
		}
		if (CloverDoubleReflectRefrain.matches(magicType, spellIndex)
				&& !CloverDoubleReflectRefrain.prepare(serverPlayer, true)) {
			CloverDoubleReflectRefrain.cancelWindup(serverPlayer);
			return;
		}
		if (CloverLargeReflectRefrain.matches(magicType, spellIndex)
				&& !CloverLargeReflectRefrain.prepare(serverPlayer, true)) {
			CloverLargeReflectRefrain.cancelWindup(serverPlayer);
			return;
		}
		if (CloverReflectRefrain.matches(magicType, spellIndex)
				&& !CloverReflectRefrain.prepare(serverPlayer, true)) {
			CloverReflectRefrain.cancelWindup(serverPlayer);
			return;
		}
		if (CloverMirrorsBrigade.matches(magicType, spellIndex)
				&& !CloverMirrorsBrigade.prepare(serverPlayer, true)) {
			CloverMirrorsBrigade.cancelWindup(serverPlayer);
			return;
		}
		if (CloverFullReflection.matches(magicType, spellIndex)
				&& !CloverFullReflection.prepare(serverPlayer, true)) {
			CloverFullReflection.cancelWindup(serverPlayer);
			return;
		}
		if (CloverRealDouble.matches(magicType, spellIndex)
				&& !CloverRealDouble.prepare(serverPlayer, true))
			return;
		if (CloverLargeReflectRay.matches(magicType, spellIndex)
				&& !CloverLargeReflectRay.prepare(serverPlayer, true, (float) outputMultiplier)) {
			CloverLargeReflectRay.cancelWindup(serverPlayer);
			return;
		}
		if (CloverRedThreadOfFate.matches(magicType, spellIndex)
				&& !CloverRedThreadOfFate.prepare(serverPlayer, true))
			return;
		if (CloverDancingDoll.matches(magicType, spellIndex)
				&& !CloverDancingDoll.prepare(serverPlayer, true))
			return;
		if (CloverArrestingDarkWeave.matches(magicType, spellIndex)
				&& !CloverArrestingDarkWeave.prepare(serverPlayer, altOutput,
						(float) outputMultiplier, true))
			return;
		if (CloverSalamanderClaw.matches(magicType, spellIndex)
				&& !CloverSalamanderClaw.prepare(serverPlayer, true))
			return;
		if (CloverSalamanderBreath.matches(magicType, spellIndex)
				&& !CloverSalamanderBreath.prepare(serverPlayer, true))
			return;
		if (CloverReflectRay.matches(magicType, spellIndex)
				&& !CloverReflectRay.prepare(serverPlayer, true)) {
			CloverReflectRay.cancelWindup(serverPlayer);
			return;
		}
		// The ground point is resolved before mana is spent and passed to the cast, so the spell
		// fires at the point that was checked.
		Vec3 wildBurstingFlameTarget = null;
		if (CloverWildBurstingFlame.matches(magicType, spellIndex)) {
			wildBurstingFlameTarget = CloverWildBurstingFlame.ground(serverPlayer);
			if (wildBurstingFlameTarget == null) {
				serverPlayer.displayClientMessage(
						Component.literal("Move closer to the ground for Wild Bursting Flame"), true);
				return;
			}
		}
		Vec3 smokeGardenPlacement = null;
		LivingEntity smokeBindingTarget = null;
		boolean smokePrison = CloverSmokePrison.matches(magicType, spellIndex);
		boolean smokeVeil = CloverSmokeVeil.matches(magicType, spellIndex);
		boolean duxLeo = CloverHeavenlyWindArkServerHandler.matchesDuxLeo(magicType, spellIndex);
		// The lion and the smoke cart are prepared before the payment. If either cannot be
		// prepared, the cast stops with nothing spent.
		HeavenlyWindArkEntity lion = duxLeo
				? CloverHeavenlyWindArkServerHandler.prepareLion(serverPlayer) : null;
		if (duxLeo && lion == null)
			return;
		boolean smokeVehicle = CloverHeavenlyWindArkServerHandler.matchesSmokeCart(magicType, spellIndex);
		HeavenlyWindArkEntity smokeCart = smokeVehicle
				? CloverHeavenlyWindArkServerHandler.prepareSmokeCart(serverPlayer) : null;
		if (smokeVehicle && smokeCart == null)
			return;
		// Smoke Prison uses the same ground placement as Smoke Garden and fails with the same kind
		// of message.
		if (CloverSmokeGarden.matches(magicType, spellIndex) || smokePrison) {
			smokeGardenPlacement = CloverSmokeGarden.placement(serverPlayer);
			if (smokeGardenPlacement == null) {
				serverPlayer.displayClientMessage(Component.literal("Aim at nearby ground for "
						+ CloverMagicData.spellName(magicType, spellIndex)), true);
				return;
			}
		}
		boolean leoPalmaBinding = CloverSmokeBinding.isLeoPalma(magicType, spellIndex);
		// Leo Palma searches up to 18 blocks. The plain binding uses the handler's default range,
		// which its message states as 9 blocks.
		if (leoPalmaBinding || CloverSmokeBinding.matches(magicType, spellIndex)) {
			smokeBindingTarget = leoPalmaBinding
					? CloverSmokeBinding.target(serverPlayer, 18.0D)
					: CloverSmokeBinding.target(serverPlayer);
			if (smokeBindingTarget == null) {
				serverPlayer.displayClientMessage(Component.literal(leoPalmaBinding
						? "Aim at an enemy within 18 blocks for Leo Palma"
						: "Aim at an enemy within 9 blocks for Binding Cross Prison"), true);
				return;
			}
		}
		CloverEclipsePattern eclipsePattern = null;
		// Barrier spell 6 needs an Eclipse pattern. If aiming returns none, the cast stops here
		// without a message.
		if (spellIndex == 6 && "barrier".equals(CloverMagicData.magicId(magicType))) {
			eclipsePattern = CloverVoodooEclipse.aim(serverPlayer, outputMultiplier);
			if (eclipsePattern == null)
				return;
		}
		CloverAviorGloria.Formation aviorFormation = null;
		if (CloverAviorGloria.matches(magicType, spellIndex)) {
			aviorFormation = CloverAviorGloria.prepare(serverPlayer, outputMultiplier);
			if (aviorFormation == null)
				return;
		}
		boolean judgmentLightSword = CloverLemielLightSword.judgmentBlade(magicType, spellIndex);
		boolean lightSwordMagic = judgmentLightSword || CloverLemielLightSword.matches(magicType, spellIndex);
		if (lightSwordMagic && (judgmentLightSword || altOutput)
				&& !CloverLemielLightSword.prepare(serverPlayer, true))
			return;
		CloverTravellingArrow.Plan travellingArrow = null;
		if (CloverTravellingArrow.matches(magicType, spellIndex)) {
			// The windup call made for a missing plan is the same one made when the payment fails,
			// so both refusals leave the arrow windup in the same state.
			travellingArrow = CloverTravellingArrow.prepare(serverPlayer, altOutput, outputMultiplier);
			if (travellingArrow == null) {
				CloverTravellingArrow.windup(serverPlayer, 0, 1.0D);
				return;
			}
		}
		StickySalamanderEntity plannedGel = null;
		// Gel spells 0 and 1 prepare a single Sticky Salamander. Spell 1 makes it huge, and spell
		// 0 takes the charge ticks instead. The entity is added to the world only after mana is
		// paid, so a failed payment discards it unspawned.
		if ("gel".equals(CloverMagicData.magicId(magicType)) && (spellIndex == 0 || spellIndex == 1)) {
			List<StickySalamanderEntity> raised = CloverOrdinaryCorpses.prepare(serverPlayer, 1,
					IxnetixModEntities.STICKY_SALAMANDER.get(), mob -> {
						if (spellIndex == 1)
							mob.setHuge();
						else
							mob.setCharge(chargeTicks);
					}, spellIndex == 1 ? 9.0D : 2.5D);
			if (raised.isEmpty())
				return;
			plannedGel = raised.getFirst();
		}
		No0MichaelCaesarEntity plannedMichael = null;
		if (CloverMichaelCaesar.matches(magicType, spellIndex)) {
			plannedMichael = CloverMichaelCaesar.prepare(serverPlayer);
			if (plannedMichael == null)
				return;
		}
		No1CarlEntity plannedCarl = null;
		if (CloverCarl.matches(magicType, spellIndex)) {
			plannedCarl = CloverCarl.prepare(serverPlayer);
			if (plannedCarl == null)
				return;
		}
		No2AlfredEntity plannedAlfred = null;
		if (CloverAlfred.matches(magicType, spellIndex)) {
			plannedAlfred = CloverAlfred.prepare(serverPlayer);
			if (plannedAlfred == null)
				return;
		}
		No3DavidEntity plannedDavid = null;
		if (CloverDavid.matches(magicType, spellIndex)) {
			plannedDavid = CloverDavid.prepare(serverPlayer);
			if (plannedDavid == null)
				return;
		}
		No4JimmyEntity plannedJimmy = null;
		if (CloverJimmy.matches(magicType, spellIndex)) {
			plannedJimmy = CloverJimmy.prepare(serverPlayer);
			if (plannedJimmy == null)
				return;
		}
		List<OrdinaryCorpseEntity> plannedCorpses = null;
		if (CloverOrdinaryCorpses.matches(magicType, spellIndex)) {
			// The corpse count grows with charge but is capped by what the player can pay for.
			// Fewer than three affordable corpses refuses the cast. The mana cost is then
			// recomputed for the number actually prepared, which can be below the affordable
			// count.
			int corpseCount = CloverOrdinaryCorpses.countForCharge(chargeTicks);
			int manaLimitedCount = CloverOrdinaryCorpses.affordable(
					serverPlayer, corpseCount, baseManaCost);
			if (manaLimitedCount < 3) {
				serverPlayer.displayClientMessage(Component.literal(
						"Not enough mana to raise three corpses."), true);
				return;
			}
			plannedCorpses = CloverOrdinaryCorpses.prepare(serverPlayer, manaLimitedCount);
			baseManaCost = CloverOrdinaryCorpses.groupCost(
					baseManaCost, plannedCorpses.size());
			if (plannedCorpses.isEmpty())
				return;
		}
		CloverMyriadBlack.Volley plannedMyriadBlack = null;
		if (CloverMyriadBlack.matches(magicType, spellIndex)) {
			plannedMyriadBlack = CloverMyriadBlack.prepare(serverPlayer);
			if (plannedMyriadBlack == null)
				return;
		}
		CloverBlackout.Plan plannedBlackout = null;
		if (CloverBlackout.matches(magicType, spellIndex)) {
			// In its alt-output form Blackout only marks, and returns before the payment, so
			// marking costs nothing and starts no cooldown.
			if (altOutput) {
				CloverBlackout.mark(serverPlayer);
				return;
			}
			plannedBlackout = CloverBlackout.prepare(serverPlayer);
			if (plannedBlackout == null)
				return;
		}
		CloverFaintOmen.Plan faintOmen = null;
		if (CloverFaintOmen.matches(magicType, spellIndex)) {
			faintOmen = CloverFaintOmen.prepare(serverPlayer, altOutput, outputMultiplier);
			if (faintOmen == null)
				return;
		}
		CloverClosedSorrow.Treatment closedSorrow = null;
		if (CloverClosedSorrow.matches(magicType, spellIndex)) {
			closedSorrow = CloverClosedSorrow.prepare(serverPlayer, altOutput, outputMultiplier);
			if (closedSorrow == null)
				return;
		}
		CloverEternalPrison.Plan eternalPrison = null;
		if (CloverEternalPrison.matches(magicType, spellIndex)) {
			eternalPrison = CloverEternalPrison.prepare(serverPlayer, outputMultiplier);
			if (eternalPrison == null)
				return;
		}
		CloverInverseRelease.Plan inverseRelease = null;
		if (CloverInverseRelease.matches(magicType, spellIndex)) {
			inverseRelease = CloverInverseRelease.prepare(serverPlayer, outputMultiplier, altOutput);
			if (inverseRelease == null)
				return;
		}
		CloverLightSwordBinding.Plan lightSwordBinding = null;
		if (CloverLightSwordBinding.matches(magicType, spellIndex)) {
			lightSwordBinding = CloverLightSwordBinding.prepare(serverPlayer, outputMultiplier);
			if (lightSwordBinding == null)
				return;
		}
		CloverGiantLightSword.Plan giantLightSword = null;
		if (CloverGiantLightSword.matches(magicType, spellIndex)) {
			giantLightSword = CloverGiantLightSword.prepare(serverPlayer, outputMultiplier);
			if (giantLightSword == null)
				return;
		}
		// Valkyrie Dress pays exactly the base cost through the labelled spend and ignores charge
		// and output. Every other spell pays through the output-scaled spend. In both forms a
		// negative result means the payment failed.
		int spentMana = CloverValkyrieHandler.matches(magicType, spellIndex)
				? trySpendMana(serverPlayer, baseManaCost, "Valkyrie Dress") ? baseManaCost : -1
				: spendManaWithOutput(serverPlayer, baseManaCost, chargedManaCost, outputMultiplier);
		// A failed payment undoes the prepared states listed here before returning: the Avior
		// formation, the arrow windup, prepared thunder, chrono and time-reversal state, the bow
		// aim, and the light and Keraunos castings.
		if (spentMana < 0) {
			if (aviorFormation != null)
				CloverAviorGloria.cancel(serverPlayer);
			if (travellingArrow != null)
				CloverTravellingArrow.windup(serverPlayer, 0, 1.0D);
			if (thunderFiendMagic)
				CloverThunderFiendServerHandler.clearPrepared(serverPlayer);
			if (chronoStasisMagic)
				CloverChronoStasisServerHandler.clearPrepared(serverPlayer);
			if (timeReversalMagic)
				CloverTimeReversalServerHandler.clearPrepared(serverPlayer);
			if (galeBowMagic)
				CloverGaleWhiteBowServerHandler.cancelAim(serverPlayer);
			if (isLightSwordsOfJudgement(magicType, spellIndex))
				CloverLightSwordsJudgementServerHandler.cancelCasting(serverPlayer);
			if (isLightShaftOfDivinePunishment(magicType, spellIndex)
					|| isArrowsOfJudgment(magicType, spellIndex)
					|| isBrightJudgmentWhip(magicType, spellIndex))
				CloverLightSpellServerHandler.cancelLightCasting(serverPlayer);
			if (isKeraunos(magicType, spellIndex))
				CloverKeraunosServerHandler.cancelCasting(serverPlayer);
			return;
		}
		// Smoke and wind-ark casts take priority over every later branch. Within this branch the
		// lion comes first, then the cart, veil, prison, garden, and finally binding.
		if (smokeGardenPlacement != null || smokeBindingTarget != null || smokeVeil || smokeVehicle
				|| duxLeo) {
			if (duxLeo) {
				if (!CloverHeavenlyWindArkServerHandler.launch(serverPlayer, lion,
						outputMultiplier))
					return;
			} else if (smokeVehicle) {
				if (!CloverHeavenlyWindArkServerHandler.launch(serverPlayer,
						smokeCart, outputMultiplier))
					return;
			} else if (smokeVeil) {
				CloverSmokeVeil.cast(serverPlayer, outputMultiplier);
			} else if (smokePrison) {
				CloverSmokePrison.cast(serverPlayer, smokeGardenPlacement, outputMultiplier,
					castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier));
			} else if (smokeGardenPlacement != null)
				CloverSmokeGarden.cast(serverPlayer, smokeGardenPlacement, outputMultiplier);
			else
				CloverSmokeBinding.cast(serverPlayer, smokeBindingTarget, outputMultiplier,
						leoPalmaBinding);
			// Cooldowns here pass the base ticks through progression scaling only. The mana method
			// and mana zone adjustments apply only in the generic branch at the end.
			setSpellCooldown(serverPlayer, magicType, spellIndex,
							CloverProgressionData.spellCooldownTicks(serverPlayer,
									CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		}
		// Barrier spells 0, 2, 3, 4 and 5, and spell 6 with an Eclipse pattern, are cast here.
		// Spell 4 reaches the final buzz saw case, and spell 1 is not handled by this branch.
		if ("barrier".equals(CloverMagicData.magicId(magicType))
				&& (spellIndex == 0 || spellIndex == 2 || spellIndex == 3 || spellIndex == 4
				|| spellIndex == 5 || eclipsePattern != null)) {
			if (spellIndex == 0)
				CloverKingdom.castSanctuary(serverPlayer, altOutput, chargeTicks, outputMultiplier);
			else if (spellIndex == 2)
				CloverKingdom.cast(serverPlayer, outputMultiplier);
			else if (spellIndex == 3)
				CloverVoodooArtillery.cast(serverPlayer,
						castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier),
						outputMultiplier);
			else if (spellIndex == 5)
				CloverRegaliaHammer.cast(serverPlayer,
						castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier));
			else if (eclipsePattern != null)
				CloverVoodooEclipse.cast(serverPlayer, eclipsePattern,
						castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier));
			else
				CloverRegaliaWeapons.buzzSaw(serverPlayer,
						castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier));
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		}
		// The current Regalia form decides the effect. A form without a case casts nothing but
		// still sets the cooldown and records the cast.
		if (CloverRegaliaWeapons.matches(magicType, spellIndex)) {
			CloverRegalia.Form regaliaForm = CloverRegalia.form(serverPlayer);
			float regaliaDamage = castDamageMultiplier(
					serverPlayer, magicType, spellIndex, outputMultiplier);
			switch (regaliaForm) {
				case PROJECTILE -> CloverRegaliaWeapons.begin(serverPlayer, regaliaDamage);
				case BARRAGE -> {
					if (altOutput)
						CloverRegaliaWeapons.barrage(serverPlayer, regaliaDamage);
					else
						CloverRegaliaWeapons.rain(serverPlayer, regaliaDamage);
				}
				case TWIN_SWORDS -> CloverRegalia.summon(serverPlayer,
						CloverDarkDamage.strength(
								serverPlayer, magicType, spellIndex, outputMultiplier));
				default -> {
				}
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		}
		// Casts with a prepared plan, entity or target are handled together. Only the first
		// matching case in the chain below runs, so the order decides which effect is cast. This
		// cooldown uses the alt-output-aware base.
		if (plannedGel != null || plannedMichael != null || plannedCarl != null
				|| plannedAlfred != null || plannedDavid != null || plannedJimmy != null
				|| plannedCorpses != null || plannedMyriadBlack != null
				|| plannedBlackout != null || faintOmen != null
				|| closedSorrow != null || eternalPrison != null
				|| inverseRelease != null
				|| giantLightSword != null || lightSwordBinding != null || travellingArrow != null
				|| lightSwordMagic || aviorFormation != null || fireArray != null
				|| wildBurstingFlameTarget != null || CloverSpiralFlame.matches(magicType, spellIndex)
				|| CloverIgnisColumna.matches(magicType, spellIndex)
				|| CloverLeoRugiens.matches(magicType, spellIndex)
				|| CloverLionsRay.matches(magicType, spellIndex)
				|| CloverSolLinea.matches(magicType, spellIndex)
				|| CloverLampOfAvior.matches(magicType, spellIndex)) {
			float multiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			// The Sticky Salamander prepared before the payment is configured and only now added
			// to the world.
			if (plannedGel != null) {
				plannedGel.conjure(serverPlayer, CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
				serverPlayer.serverLevel().addFreshEntity(plannedGel);
				serverPlayer.level().playSound(null, plannedGel.blockPosition(), SoundEvents.SLIME_BLOCK_PLACE,
						SoundSource.PLAYERS, 1.0F, 0.72F);
			} else if (plannedMichael != null) {
				CloverMichaelCaesar.raise(serverPlayer, plannedMichael,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedCarl != null) {
				CloverCarl.raise(serverPlayer, plannedCarl,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedAlfred != null) {
				CloverAlfred.raise(serverPlayer, plannedAlfred,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedDavid != null) {
				CloverDavid.raise(serverPlayer, plannedDavid,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedJimmy != null) {
				CloverJimmy.raise(serverPlayer, plannedJimmy,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer), multiplier);
			} else if (plannedCorpses != null) {
				CloverOrdinaryCorpses.raise(serverPlayer, plannedCorpses,
						CloverOrdinaryCorpses.aimedTarget(serverPlayer));
			} else if (plannedMyriadBlack != null) {
				CloverMyriadBlack.cast(serverPlayer, plannedMyriadBlack, outputMultiplier);
			} else if (plannedBlackout != null) {
				CloverBlackout.cast(serverPlayer, plannedBlackout);
			} else if (faintOmen != null)
				CloverFaintOmen.cast(serverPlayer, faintOmen);
			else if (closedSorrow != null)
				CloverClosedSorrow.cast(serverPlayer, closedSorrow);
			else if (eternalPrison != null)
				CloverEternalPrison.cast(serverPlayer, eternalPrison);
			else if (inverseRelease != null)
				CloverInverseRelease.cast(serverPlayer, inverseRelease);
			else if (giantLightSword != null)
				CloverGiantLightSword.cast(serverPlayer, giantLightSword, multiplier);
			else if (lightSwordBinding != null)
				CloverLightSwordBinding.cast(
						serverPlayer, lightSwordBinding, outputMultiplier);
			else if (travellingArrow != null)
				CloverTravellingArrow.cast(serverPlayer, travellingArrow);
			else if (lightSwordMagic) {
				// The same condition that decided whether the Lemiel sword was prepared chooses
				// summon over thrust. A summon therefore only follows a successful preparation.
				if (judgmentLightSword || altOutput) {
					CloverLemielLightSword.summon(serverPlayer,
									CloverDarkDamage.strength(serverPlayer, magicType, spellIndex, outputMultiplier),
									judgmentLightSword);
				} else {
					CloverLemielLightSword.thrust(serverPlayer, multiplier, outputMultiplier);
				}
			} else if (CloverIgnisColumna.matches(magicType, spellIndex)) {
				CloverIgnisColumna.cast(serverPlayer, outputMultiplier);
			} else if (fireArray != null) {
				fireArray.fire(serverPlayer, multiplier);
			} else if (wildBurstingFlameTarget != null)
				CloverWildBurstingFlame.cast(serverPlayer, wildBurstingFlameTarget,
						multiplier, outputMultiplier);
			else if (CloverSpiralFlame.matches(magicType, spellIndex)) {
				CloverSpiralFlame.cast(serverPlayer, multiplier, outputMultiplier, chargeTicks);
			} else if (CloverLeoRugiens.matches(magicType, spellIndex)) {
				CloverLeoRugiens.cast(serverPlayer, multiplier, outputMultiplier);
			} else if (CloverLionsRay.matches(magicType, spellIndex)) {
				CloverLionsRay.cast(serverPlayer, multiplier, outputMultiplier);
			} else if (CloverSolLinea.matches(magicType, spellIndex)) {
				CloverSolLinea.cast(serverPlayer, multiplier, outputMultiplier);
			} else if (aviorFormation != null)
				CloverAviorGloria.cast(aviorFormation, multiplier);
			else
				CloverLampOfAvior.cast(serverPlayer, multiplier, outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex, altOutput)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		}
		// Evil Eye uses a fixed 4800-tick cooldown, four minutes at 20 ticks per second, with no
		// progression scaling.
		if ("Evil Eye".equals(CloverMagicData.spellName(magicType, spellIndex))) {
			CloverEvilEye.awaken(serverPlayer, magicType);
			setSpellCooldown(serverPlayer, magicType, spellIndex, 4800);
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverConqueringEon.matches(magicType, spellIndex)) {
			CloverConqueringEon.cast(serverPlayer,
					castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier),
					outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("sword".equals(CloverMagicData.magicId(magicType))
				&& (spellIndex == 3 || spellIndex == 4)) {
			// Sword spell 4 is the barrage form and fires its first flash as shot 0. Spell 3
			// passes -1 for a single flash. If the first flash cannot be cast, nothing else in
			// this branch runs.
			boolean originBarrage = spellIndex == 4;
			float originPower = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (!LightlessSlashEntity.castOriginFlash(serverPlayer, originPower, originBarrage ? 0 : -1))
				return;
			// The swing hand is taken once, so every follow-up flash swings the same hand as the
			// first.
			InteractionHand swingHand = CloverOriginFlashBladePayload.swing(serverPlayer);
			if (originBarrage) {
				ServerLevel castLevel = serverPlayer.serverLevel();
				// Follow-up flashes are queued four ticks apart while the caster stays valid.
				for (int i = 1; i < LightlessSlashEntity.BARRAGE_COUNT; i++) {
					// The loop variable is copied because the lambda can only capture an
					// effectively final value.
					int shot = i;
					// Shot i is scheduled 4*i ticks ahead, so with a barrage count of 5 the
					// follow-ups fire at 4, 8, 12 and 16 ticks. A shot skipped by the checks
					// inside is not retried. The sweep pitch rises by 0.1 per shot, so shot 3
					// plays at 1.55.
					IxnetixMod.queueServerWork(4 * i, () -> {
						if (!serverPlayer.isRemoved() && serverPlayer.isAlive()
								&& serverPlayer.serverLevel() == castLevel
								&& !serverPlayer.isSpectator()) {
							if (LightlessSlashEntity.castOriginFlash(serverPlayer, originPower, shot)) {
								serverPlayer.swing(swingHand, true);
								castLevel.playSound(null, serverPlayer.blockPosition(),
										SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.85F,
										1.25F + shot * 0.1F);
							}
						}
					});
				}
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("sword".equals(CloverMagicData.magicId(magicType))) {
			// Only sword spells 0 to 2 map to a Licht sword.
			ItemStack lichtSword = switch (spellIndex) {
				case 0 -> new ItemStack(IxnetixModItems.DEMON_SLAYER_LICHT.get());
				case 1 -> new ItemStack(IxnetixModItems.DEMON_DWELLER_LICHT.get());
				case 2 -> new ItemStack(IxnetixModItems.DEMON_DESTROYER_LICHT.get());
				default -> ItemStack.EMPTY;
			};
			if (lichtSword.isEmpty())
				return;
			// Spell 1 swaps the grimoire reserve before the sword is toggled off or pulled.
			if (spellIndex == 1)
				CloverLichtSwords.swapGrimoireReserve(serverPlayer, lichtSword);
			// If the matching sword is already in the inventory, casting removes it, acting as a
			// toggle. Only when none was removed is a new one pulled from the grimoire, or handed
			// over directly when the player owns no grimoire.
			if (!CloverAntiMagicSwordThrowHandler.removeMatchingSwordFromInventory(serverPlayer,
					lichtSword.getItem())) {
				findOwnedGrimoire(serverPlayer)
						.ifPresentOrElse(book -> startGrimoirePull(serverPlayer, book, lichtSword),
								() -> givePulledItem(serverPlayer, lichtSword));
			}
			// Licht swords use a fixed 40-tick base, two seconds, scaled by progression instead of
			// the spell table.
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer, 40));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("copied_swords".equals(CloverMagicData.magicId(magicType))) {
			// Copied swords are always handed out. Unlike the Licht swords, there is no
			// toggle-off.
			ItemStack replica = CopiedSwordItem.stack(spellIndex);
			findOwnedGrimoire(serverPlayer)
					.ifPresentOrElse(book -> startGrimoirePull(serverPlayer, book, replica),
							() -> givePulledItem(serverPlayer, replica));
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverMirrorsShift.matches(magicType, spellIndex)) {
			// A failed Mirror Shift cast ends here without setting a cooldown.
			if (!CloverMirrorsShift.cast(serverPlayer))
				return;
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverReflectRefrain.matches(magicType, spellIndex)
				|| CloverDoubleReflectRefrain.matches(magicType, spellIndex)
				|| CloverLargeReflectRefrain.matches(magicType, spellIndex)) {
			float refrainMultiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverLargeReflectRefrain.matches(magicType, spellIndex))
				CloverLargeReflectRefrain.cast(serverPlayer, refrainMultiplier, (float) outputMultiplier);
			else if (CloverDoubleReflectRefrain.matches(magicType, spellIndex))
				CloverDoubleReflectRefrain.cast(serverPlayer, refrainMultiplier, (float) outputMultiplier);
			else
				CloverReflectRefrain.cast(serverPlayer, refrainMultiplier, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverFullReflection.matches(magicType, spellIndex)) {
			CloverFullReflection.cast(serverPlayer);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverMirrorsBrigade.matches(magicType, spellIndex)) {
			CloverMirrorsBrigade.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverRealDouble.matches(magicType, spellIndex)) {
			float doubleMultiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			CloverRealDouble.cast(serverPlayer, doubleMultiplier, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverRedThreadOfFate.matches(magicType, spellIndex)) {
			// Red Thread of Fate sets no cooldown here and records the cast only when it succeeds.
			// Cooldowns are synced either way.
			if (CloverRedThreadOfFate.cast(serverPlayer, (float) outputMultiplier))
				recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverDancingDoll.matches(magicType, spellIndex)) {
			CloverDancingDoll.cast(serverPlayer, (float) outputMultiplier, altOutput);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverArrestingDarkWeave.matches(magicType, spellIndex)) {
			CloverArrestingDarkWeave.cast(serverPlayer, altOutput, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("fire_fana".equals(CloverMagicData.magicId(magicType))
				&& (spellIndex == 0 || spellIndex == 2)) {
			if (spellIndex == 2)
				CloverPhoenixFeatherRobe.cast(serverPlayer);
			else
				CloverPhoenixWings.cast(serverPlayer);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSalamanderClaw.matches(magicType, spellIndex)
				|| CloverSalamanderBreath.matches(magicType, spellIndex)) {
			float salamanderDamage = castDamageMultiplier(
					serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverSalamanderClaw.matches(magicType, spellIndex))
				CloverSalamanderClaw.cast(serverPlayer, salamanderDamage, (float) outputMultiplier);
			else
				CloverSalamanderBreath.cast(serverPlayer, salamanderDamage, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverReflectRay.matches(magicType, spellIndex)
				|| CloverLargeReflectRay.matches(magicType, spellIndex)) {
			float rayMultiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverLargeReflectRay.matches(magicType, spellIndex))
				CloverLargeReflectRay.cast(serverPlayer, rayMultiplier, (float) outputMultiplier);
			else
				CloverReflectRay.cast(serverPlayer, rayMultiplier, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if ("demon_beast".equals(CloverMagicData.magicId(magicType))) {
			// Every demon beast spell runs the shared casting step. Hydra's Regrowth and the two
			// attack spells add their own effect on top of it.
			CloverDemonBeastCasting.cast(serverPlayer);
			if (CloverHydrasRegrowth.matches(magicType, spellIndex))
				CloverHydrasRegrowth.cast(serverPlayer, (float) outputMultiplier);
			if (CloverChimerasRoar.matches(magicType, spellIndex)
					|| CloverDemonPorcupinesStingers.matches(magicType, spellIndex)) {
				float beastMultiplier = castDamageMultiplier(
						serverPlayer, magicType, spellIndex, outputMultiplier);
				if (CloverDemonPorcupinesStingers.matches(magicType, spellIndex))
					CloverDemonPorcupinesStingers.cast(
							serverPlayer, beastMultiplier, (float) outputMultiplier);
				else
					CloverChimerasRoar.cast(
							serverPlayer, beastMultiplier, (float) outputMultiplier);
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverLifebloodScythe.matches(magicType, spellIndex)) {
			CloverLifebloodScythe.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverPuppetBloodflow.matches(magicType, spellIndex)) {
			CloverPuppetBloodflow.cast(serverPlayer, puppetTarget, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSilverShields.matches(magicType, spellIndex)) {
			CloverSilverShields.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSilverEagle.matches(magicType, spellIndex)) {
			CloverSilverEagle.cast(serverPlayer);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSilverGuardian.matches(magicType, spellIndex)) {
			CloverSilverGuardian.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverRegalSpear.matches(magicType, spellIndex)
				|| CloverSilverStar.matches(magicType, spellIndex)
				|| CloverSilverRain.matches(magicType, spellIndex)) {
			float royalMultiplier = castDamageMultiplier(
					serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverSilverStar.matches(magicType, spellIndex))
				CloverSilverStar.cast(serverPlayer, royalMultiplier, (float) outputMultiplier);
			else if (CloverRegalSpear.matches(magicType, spellIndex))
				CloverRegalSpear.cast(serverPlayer, royalMultiplier, (float) outputMultiplier);
			else
				CloverSilverRain.cast(serverPlayer, spellIndex, royalMultiplier, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			serverPlayer.swing(InteractionHand.MAIN_HAND, true);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverDragonTailHandler.matches(magicType, spellIndex)
				|| CloverDragonVortexHandler.matches(magicType, spellIndex)) {
			// The attack multiplier is floored at 1.0, so an output of 0.8 casts at 1.0 while 1.4
			// stays 1.4.
			float attackMultiplier = (float) Math.max(1.0D, outputMultiplier);
			float attackPower = castDamageMultiplier(serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverDragonVortexHandler.matches(magicType, spellIndex))
				CloverDragonVortexHandler.cast(serverPlayer, attackPower, attackMultiplier);
			else
				CloverDragonTailHandler.cast(serverPlayer, attackPower, attackMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			serverPlayer.swing(InteractionHand.MAIN_HAND, true);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverBloodScaffold.matches(magicType, spellIndex)) {
			CloverBloodScaffold.cast(serverPlayer, (float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverBloodCocoon.matches(magicType, spellIndex)) {
			// Alt output or sneaking changes which target the cocoon is cast on.
			CloverBloodCocoon.cast(serverPlayer,
					CloverBloodCocoon.target(serverPlayer, altOutput || serverPlayer.isShiftKeyDown()),
					(float) outputMultiplier);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSpatialDefense.matches(magicType, spellIndex)
				|| CloverSpatialDefense.zoneSpell(magicType, spellIndex)) {
			CloverSpatialDefense.cast(serverPlayer,
					CloverSpatialDefense.zoneSpell(magicType, spellIndex));
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverSpatialErasure.matches(magicType, spellIndex)
				|| CloverSpatialErasure.barrage(magicType, spellIndex)
				|| CloverSpatialErasure.destruction(magicType, spellIndex)) {
			// Floored at 1.0 like the dragon attacks, while the damage figure comes from the
			// unfloored output.
			float baseAntiMagicMultiplier = (float) Math.max(1.0D, outputMultiplier);
			float antiMagic = castDamageMultiplier(
					serverPlayer, magicType, spellIndex, outputMultiplier);
			if (CloverSpatialErasure.destruction(magicType, spellIndex)) {
				CloverSpatialErasure.destruction(serverPlayer, antiMagic,
						baseAntiMagicMultiplier);
			} else if (CloverSpatialErasure.barrage(magicType, spellIndex)) {
				CloverSpatialErasure.shootdown(
						serverPlayer, antiMagic, baseAntiMagicMultiplier, chargeTicks);
			} else {
				CloverSpatialErasure.cast(
						serverPlayer, antiMagic, baseAntiMagicMultiplier);
			}
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			syncSpellCooldowns(serverPlayer);
			return;
		} else if (CloverMagicData.isMagicBullet(magicType, spellIndex)) {
			// Magic bullets floor the output at 0.75 before strength scaling, so an output of 0.5
			// casts as 0.75.
			float baseBulletMultiplier = (float) Math.max(0.75D, outputMultiplier);
			float bulletMultiplier = CloverDarkDamage.strength(
					serverPlayer, magicType, spellIndex, baseBulletMultiplier);
			CloverMagicBulletHandler.cast(serverPlayer, magicType,
					bulletMultiplier, baseBulletMultiplier, altOutput);
			setSpellCooldown(serverPlayer, magicType, spellIndex,
					CloverProgressionData.spellCooldownTicks(serverPlayer,
							CloverMagicData.baseSpellCooldownTicks(magicType, spellIndex, altOutput)));
			recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
			CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
			serverPlayer.swing(InteractionHand.MAIN_HAND, true);
			syncSpellCooldowns(serverPlayer);
			return;
		} else {
			int cooldownTicks;
				// Mana method modifiers apply only when the current mode supports this spell and
				// natural mana is both allowed and mastered. The same flag later adjusts the
				// cooldown.
				boolean manaMethodRune = manaMethodModeSupportsSpell(serverPlayer, magicType, spellIndex)
						&& CloverNaturalMana.allowed(serverPlayer)
						&& CloverNaturalMana.mastered(serverPlayer);
				boolean equinoxBinding = isEquinox(magicType, spellIndex);
				// Equinox prepares its release before the procedure runs. For Dimension Slash it
				// also raises the screen shake intensity from 1.0 to 1.25.
				if (equinoxBinding)
					CloverEquinoxServerEffects.prepareRelease(serverPlayer);
				updateCurrentSpellVariables(serverPlayer, magicType, spellIndex);
				CloverSpellProgressionData.markRecentCast(serverPlayer, magicType, spellIndex);
				CloverEntranceExamServerHandler.recordSpellCast(serverPlayer);
				// The procedure cooldown is reset before the spell procedure runs, so the value
				// read afterwards comes only from this cast. A negative reading there means the
				// procedure set none and the table base is kept.
				resetProcedureCooldown(serverPlayer);
				// Opens the spell-use context from which a grimoire pull request is read after the
				// procedure.
				CloverSpellProcedureContext.beginSpellUse();
				boolean dimensionSlash = isDimensionSlash(magicType, spellIndex);
				boolean infiniteSlash = "anti_magic".equals(CloverMagicData.magicId(magicType))
								&& "Infinite Slash".equals(CloverMagicData.spellName(magicType, spellIndex));
						boolean infiniteSlashEquinox = isInfiniteSlashEquinox(magicType, spellIndex);
						boolean deathThrust = isDeathThrust(magicType, spellIndex);
						boolean blackBlade = isBlackBlade(magicType, spellIndex);
						boolean lightlessSlash = isLightlessSlash(magicType, spellIndex);
						boolean blackSlash = isBlackSlash(magicType, spellIndex);
				boolean blackSlashBurst = blackSlash && altOutput;
						boolean lightlessStorm = isLightlessBladeStorm(magicType, spellIndex);
				boolean iaiSlash = isIaiSlash(magicType, spellIndex);
				boolean bluntStrike = isBluntStrike(magicType, spellIndex);
				boolean bluntSlash = isBluntSlash(magicType, spellIndex);
				boolean darkBinding = isDarkBinding(magicType, spellIndex);
				boolean blackHole = isBlackHole(magicType, spellIndex);
				boolean blackCocoon = isBlackCocoon(magicType, spellIndex);
				boolean blackMoon = isBlackMoon(magicType, spellIndex);
				boolean blackMeteorite = isBlackMeteorite(magicType, spellIndex);
				boolean bullThrust = isBullThrust(magicType, spellIndex);
				boolean blackDivider = isBlackDivider(magicType, spellIndex);
				boolean toweringTornado = isToweringTornado(magicType, spellIndex);
				boolean swiftWhiteHawk = isSwiftWhiteHawk(magicType, spellIndex);
				boolean windBladesShower = isWindBladesShower(magicType, spellIndex);
				boolean crescentKamaitachi = isCrescentKamaitachi(magicType, spellIndex);
				boolean tornadoFang = isTornadoFang(magicType, spellIndex);
				boolean galeWhiteBow = isGaleWhiteBow(magicType, spellIndex);
				boolean windTrident = isWindTrident(magicType, spellIndex);
				boolean windArk = isHeavenlyWindArk(magicType, spellIndex);
				boolean lightSwordsJudgementMagic = isLightSwordsOfJudgement(magicType, spellIndex);
				boolean heavenSplittingMagic = isHeavenSplittingFlash(magicType, spellIndex);
				boolean lightShaftMagic = isLightShaftOfDivinePunishment(magicType, spellIndex);
				boolean arrowsJudgmentMagic = isArrowsOfJudgment(magicType, spellIndex);
				boolean healingRayMagic = isHealingRayOfLight(magicType, spellIndex);
				boolean brightWhipMagic = isBrightJudgmentWhip(magicType, spellIndex);
				boolean flashOfLightMagic = isFlashOfLight(magicType, spellIndex);
				boolean thunderclapMagic = isThunderclapCrumblingOrb(magicType, spellIndex);
				boolean thunderFiendCast = isThunderFiend(magicType, spellIndex);
				boolean keraunosCast = isKeraunos(magicType, spellIndex);
				boolean thunderGodBootsMagic = isThunderGodBoots(magicType, spellIndex);
				boolean thunderGodGlovesMagic = isThunderGodGloves(magicType, spellIndex);
				boolean chronoStasisCast = isChronoStasis(magicType, spellIndex);
				boolean chronoStasisGrigoraCast = isChronoStasisGrigora(magicType, spellIndex);
				boolean chronoAnastasisCast = isChronoAnastasis(magicType, spellIndex);
				boolean chronoProjectileCast = isChronoProjectile(magicType, spellIndex);
				boolean timeReversalCast = isTimeReversal(magicType, spellIndex);
				boolean calidusBrachiumCast = isCalidusBrachium(magicType, spellIndex);
				boolean calidusBrachiumBarrageCast =
						isCalidusBrachiumBarrage(magicType, spellIndex);
				boolean calidusBrachiumPurgatoryCast =
						isCalidusBrachiumPurgatory(magicType, spellIndex);
				int projectileCooldownDelay = 0;

				// Infinite Slash Equinox takes precedence over Dimension Slash, and Death Thrust
				// uses its own shorter-range shake.
				if (infiniteSlashEquinox)
					sendSpellScreenShake(serverPlayer.serverLevel(), serverPlayer.position(), 96.0F, 16, 1.0F, 4);
				else if (dimensionSlash)
					sendSpellScreenShake(serverPlayer.serverLevel(), serverPlayer.position(), 96.0F, 16, equinoxBinding ? 1.25F : 1.0F, 10);
				else if (deathThrust)
					sendSpellScreenShake(serverPlayer.serverLevel(), serverPlayer.position(), 72.0F, 14, 1.42F, 8);

				// Projectile speed combines the darkness and transformation speed multipliers.
				float spellSpeed = darkProjectileSpeedMultiplier(serverPlayer)
						* (float) CloverTransformationStats.forPlayer(serverPlayer).projectileSpeedMultiplier();
				// The charge multiplier is read from persistent data, not from this method's
				// output multiplier, and is floored at 0.75. A missing key reads as 0.0 and so
				// becomes 0.75.
				float chargeMultiplier = (float) Math.max(0.75D, serverPlayer.getPersistentData().getDouble("ixnetix_spell_charge_multiplier"));
				float multiplier = castDamageMultiplier(serverPlayer, magicType, spellIndex, chargeMultiplier);
				// Anti-magic strength is 0.0 for every other magic. Later code uses a positive
				// value to choose anti-magic strength over dark strength.
				float antiMagicMultiplier = "anti_magic".equals(CloverMagicData.magicId(magicType))
						? CloverAntiMagicDamage.strength(serverPlayer, spellIndex, chargeMultiplier)
						: 0.0F;
				// Soul Flame raises the general multiplier by half, so 2.0 becomes 3.0. This
				// happens after anti-magic strength was computed, so that value is left unchanged.
				if ("fire_mereoleona".equals(CloverMagicData.magicId(magicType))
						&& CloverCalidusBrachiumServerHandler.isSoulFlame(serverPlayer)) {
					multiplier *= 1.5F;
				}
				CloverManaMethodProjectileModifiers projectileMethod =
						CloverManaMethodProjectileModifiers.forCast(serverPlayer, manaMethodRune);
				// Mana zone placement applies only to these six projectile spells. All other casts
				// get NONE.
				boolean projectileLifetimeApplicable = deathThrust || blackBlade
						|| lightlessSlash || blackSlash || lightlessStorm || crescentKamaitachi;
				CloverManaZoneProjectilePlacement zonePlacement =
						projectileLifetimeApplicable
								? CloverManaZoneProjectilePlacement.forCast(serverPlayer)
								: CloverManaZoneProjectilePlacement.NONE;
				// Both contexts stay open until the finally block below, so they are in effect
				// while every spell routine in between runs.
				CloverManaMethodProjectileModifiers.beginCast(projectileMethod);
				CloverManaZoneProjectilePlacement.beginCast(zonePlacement);
				if (dimensionSlash) {
					DimensionSlashEntity.prepareSpawn(serverPlayer,
							multiplier, equinoxBinding, spellSpeed);
				}
				if (infiniteSlashEquinox)
					DimensionSlashEntity.prepareInfiniteSlashEquinox(serverPlayer, multiplier, spellSpeed);
				if (infiniteSlash)
					DimensionSlashEntity.prepareInfiniteSlash(serverPlayer, multiplier, spellSpeed);
				if (deathThrust)
					DeathThrustEntity.prepareSpawn(serverPlayer, multiplier, spellSpeed);
				if (blackBlade)
					BlackBladeEntity.prepareSpawn(serverPlayer, multiplier,
							isDeepBlackBlade(magicType, spellIndex), spellSpeed);
				if (lightlessSlash)
					LightlessSlashEntity.prepareSpawn(serverPlayer, multiplier, spellSpeed);
				if (crescentKamaitachi) {
					if (CloverBlackCrescentHandler.matches(magicType, spellIndex))
						LightlessSlashEntity.prepareBlackWindSlash(serverPlayer, multiplier, spellSpeed);
					else
						LightlessSlashEntity.prepareWindSlash(serverPlayer, multiplier, spellSpeed);
				}
				if (blackSlash) {
					// A burst still pending from an earlier Black Slash is dropped first. A new
					// cast of either form therefore cancels the remaining shots, and an old record
					// never survives alongside a new one.
					BLACK_SLASH_BURSTS.remove(serverPlayer.getUUID());
					if (blackSlashBurst)
						LightlessSlashEntity.prepareBlackSlashBurst(serverPlayer, multiplier, spellSpeed);
					else
						LightlessSlashEntity.prepareBlackSlash(serverPlayer, multiplier, spellSpeed);
				}
				if (lightlessStorm)
					LightlessSlashEntity.prepareStorm(serverPlayer, multiplier, 9, spellSpeed);
				if (iaiSlash)
					CloverIaiSlashServerHandler.activate(serverPlayer,
							CloverDarkDamage.strength(serverPlayer, spellIndex, chargeMultiplier));
				if (bluntStrike)
					CloverBluntStrikeServerHandler.activate(serverPlayer,
							CloverDarkDamage.strength(serverPlayer, spellIndex, chargeMultiplier));
				if (bluntSlash)
					CloverBluntSlashServerHandler.activate(serverPlayer,
							CloverDarkDamage.strength(serverPlayer, spellIndex, chargeMultiplier));
				// If several of these match, only the last assignment counts. The delay is added
				// in front of the real cooldown. Black Hole with a 300-tick cooldown shows 500
				// ticks, while 300 is stored under the deferred key.
				if (darkBinding)
					projectileCooldownDelay = CloverDarkBindingServerHandler.activate(serverPlayer);
				if (blackHole) {
					CloverBlackHoleServerHandler.prepareSpawn(serverPlayer);
					projectileCooldownDelay = 200;
				}
				if (blackCocoon) {
					CloverBlackCocoonServerHandler.spawn(serverPlayer);
					projectileCooldownDelay = 400;
				}
				if (blackMoon) {
					CloverBlackHoleServerHandler.spawnBlackMoon(serverPlayer);
					projectileCooldownDelay = 500;
				}
				// Black Meteorite uses anti-magic strength when it is positive and dark strength
				// otherwise.
				if (blackMeteorite)
					CloverBlackMeteoriteServerHandler.activate(serverPlayer,
							antiMagicMultiplier > 0.0F ? antiMagicMultiplier
									: CloverDarkDamage.strength(serverPlayer, magicType,
											spellIndex, chargeMultiplier),
							CloverMagicData.isYunoMeteorite(magicType, spellIndex));
				if (bullThrust)
					CloverBullThrustServerHandler.activate(serverPlayer, antiMagicMultiplier);
				if (blackDivider)
					BlackDividerItem.activate(serverPlayer);
				if (toweringTornado)
					CloverToweringTornadoServerHandler.cast(serverPlayer, multiplier);
				if (swiftWhiteHawk)
					CloverSwiftWhiteHawkServerHandler.cast(serverPlayer, multiplier, altOutput);
				if (windBladesShower) {
					if (CloverBlackWindShowerHandler.matches(magicType, spellIndex))
						CloverBlackWindShowerHandler.cast(serverPlayer, multiplier);
					else
						CloverWindBladesShowerServerHandler.cast(serverPlayer, multiplier);
				}
				if (tornadoFang) {
					if (CloverBlackTornadoFangServerHandler.matches(magicType, spellIndex))
						CloverBlackTornadoFangServerHandler.cast(serverPlayer, multiplier,
								chargeMultiplier);
					else
						CloverTornadoFangServerHandler.cast(serverPlayer, multiplier);
				}
				if (galeWhiteBow)
					CloverGaleWhiteBowServerHandler.release(serverPlayer, multiplier);
				if (windTrident)
					CloverWindTridentServerHandler.cast(serverPlayer, multiplier);
				if (CloverBearClaw.matches(magicType, spellIndex))
					CloverBearClaw.cast(serverPlayer,
							CloverDarkDamage.strength(
									serverPlayer, magicType, spellIndex, chargeMultiplier));
				if (CloverRhinocerosArmor.matches(magicType, spellIndex))
					CloverRhinocerosArmor.cast(serverPlayer);
				if (CloverWhalePassage.matches(magicType, spellIndex))
					CloverWhalePassage.cast(serverPlayer);
				if (CloverMagicData.isSpiritOfBoreas(magicType, spellIndex))
					CloverSpiritOfZephyrServerHandler.summon(
							serverPlayer, IxnetixModItems.SPIRIT_OF_BOREAS.get());
				if (CloverCheetahCharge.matches(magicType, spellIndex))
					CloverCheetahCharge.cast(serverPlayer);
				if (CloverValkyrieHandler.matches(magicType, spellIndex))
					CloverValkyrieHandler.cast(serverPlayer, multiplier);
				if (CloverSeaCradleHandler.matches(magicType, spellIndex))
					CloverSeaCradleHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (CloverBaseRunHandler.matches(magicType, spellIndex))
					CloverBaseRunHandler.cast(serverPlayer, chargeMultiplier);
				if (CloverGrandSlamHandler.matches(magicType, spellIndex))
					CloverGrandSlamHandler.summon(serverPlayer, multiplier, chargeMultiplier);
				if (CloverFlameRopeHandler.matches(magicType, spellIndex))
					CloverFlameRopeHandler.cast(serverPlayer);
				if (CloverGravityData.matches(magicType, spellIndex))
					CloverGravityHandler.cast(serverPlayer, spellIndex, multiplier,
						chargeMultiplier);
				if (CloverMineralSpells.matches(magicType, spellIndex))
					CloverMineralSpells.cast(serverPlayer, spellIndex, multiplier,
							chargeMultiplier);
				if (CloverBoneData.matches(magicType, spellIndex))
					CloverBoneHandler.cast(serverPlayer, spellIndex, multiplier, chargeMultiplier);
				if (CloverCounterTrapHandler.matches(magicType, spellIndex))
					CloverCounterTrapHandler.cast(serverPlayer);
				if (CloverBodyCounterHandler.matches(magicType, spellIndex))
					CloverBodyCounterHandler.cast(serverPlayer);
				if (CloverParalysisTrapHandler.matches(magicType, spellIndex))
					CloverParalysisTrapHandler.cast(serverPlayer);
				if (CloverPitfallTrapHandler.matches(magicType, spellIndex))
					CloverPitfallTrapHandler.cast(serverPlayer);
				if (CloverTrapRevealHandler.matches(magicType, spellIndex))
					CloverTrapRevealHandler.cast(serverPlayer);
				if (CloverSecretCounterHandler.matches(magicType, spellIndex))
					CloverSecretCounterHandler.cast(serverPlayer);
				if (CloverFinralGateHandler.matches(magicType, spellIndex))
					CloverFinralGateHandler.cast(serverPlayer);
				if (CloverFinralFlappingHandler.matches(magicType, spellIndex))
					CloverFinralFlappingHandler.cast(serverPlayer, chargeTicks, chargeMultiplier);
				if (CloverFinralTeleportHandler.matches(magicType, spellIndex))
					CloverFinralTeleportHandler.cast(serverPlayer);
				if (CloverSoulChainHandler.matches(magicType, spellIndex))
					CloverExplodingFireballHandler.castSoul(serverPlayer);
				// The exploding fireball variants in this chain exclude each other. The checks
				// after it are independent and can each add their own effect.
				if (CloverExplodingFireballHandler.isMaximum(magicType, spellIndex)) {
					if (altOutput)
						CloverExplodingFireballHandler.primeMaximum(
							serverPlayer, multiplier, chargeMultiplier);
					else
						CloverExplodingFireballHandler.castMaximum(
						serverPlayer, multiplier, chargeMultiplier);
				} else if (CloverExplodingFireballHandler.isTimed(magicType, spellIndex)) {
					CloverExplodingFireballHandler.castTimed(
							serverPlayer, multiplier, chargeMultiplier, chargeTicks);
				} else if (CloverExplodingFireballHandler.isVanishingScattershot(
						magicType, spellIndex)) {
					CloverExplodingFireballHandler.castVanishingScattershot(
							serverPlayer, multiplier, chargeMultiplier);
				}
				if (CloverExplodingFireballHandler.isVanishing(magicType, spellIndex))
					CloverExplodingFireballHandler.castVanishing(
							serverPlayer, multiplier, chargeMultiplier);
				if (CloverExplosiveReheatingHandler.matches(magicType, spellIndex)) {
					if (altOutput)
						CloverExplosiveReheatingHandler.cookHands(serverPlayer);
					else
						CloverExplosiveReheatingHandler.cast(
							serverPlayer, multiplier, chargeMultiplier);
				}
				if (CloverExplodingFireballHandler.isPrison(magicType, spellIndex))
					CloverExplodingFireballHandler.castPrison(
						serverPlayer, multiplier, chargeMultiplier);
				if (CloverExplodingFireballHandler.isBuckshot(magicType, spellIndex))
					CloverExplodingFireballHandler.castBuckshot(
							serverPlayer, multiplier, chargeMultiplier);
				if (CloverExplodingFireballHandler.matches(magicType, spellIndex))
					CloverExplodingFireballHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (CloverSeaDragonHandler.isWaterball(magicType, spellIndex)) {
					if (altOutput)
						CloverSeaDragonHandler.castWaterballVolley(
							serverPlayer, multiplier, chargeMultiplier);
					else
						CloverSeaDragonHandler.castWaterball(
							serverPlayer, multiplier, chargeMultiplier);
				}
				if (CloverSeaNestHandler.matches(magicType, spellIndex))
					CloverSeaNestHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (CloverSeaDragonHandler.matches(magicType, spellIndex)
						|| CloverSeaDragonHandler.isPointBlank(magicType, spellIndex))
					CloverSeaDragonHandler.cast(serverPlayer, multiplier, chargeMultiplier,
							CloverSeaDragonHandler.isPointBlank(magicType, spellIndex));
				if (CloverMagicData.isSylphBreath(magicType, spellIndex))
					CloverSylphBreathServerHandler.cast(serverPlayer, multiplier);
				if (CloverMagicData.isHushedDance(magicType, spellIndex))
					CloverHushedDanceServerHandler.cast(serverPlayer);
				if (liableTarget != null)
					CloverLiableTempestServerHandler.cast(serverPlayer, liableTarget);
				if (windArk)
					CloverHeavenlyWindArkServerHandler.cast(serverPlayer);
				if (CloverMagicData.isValkyrieSpear(magicType, spellIndex))
					CloverValkyrieSpearServerHandler.cast(serverPlayer);
				if (CloverMagicData.isSpiritOfZephyr(magicType, spellIndex))
					CloverSpiritOfZephyrServerHandler.cast(serverPlayer,
							CloverMagicData.isSaintSpiritOfZephyr(magicType, spellIndex));
				if (lightSwordsJudgementMagic)
					CloverLightSwordsJudgementServerHandler.release(serverPlayer, multiplier);
				if (heavenSplittingMagic)
					CloverLightSpellServerHandler.castHeavenSplittingFlash(serverPlayer, multiplier);
				if (lightShaftMagic)
					CloverLightSpellServerHandler.castLightShaftOfDivinePunishment(serverPlayer, multiplier);
				if (arrowsJudgmentMagic)
					CloverLightSpellServerHandler.castArrowsOfJudgment(serverPlayer, multiplier);
				if (healingRayMagic)
					CloverLightSpellServerHandler.castHealingRay(serverPlayer, altOutput,
							(float) outputMultiplier);
				if (brightWhipMagic)
					CloverLightSpellServerHandler.castBrightJudgmentWhip(serverPlayer, multiplier);
				if (flashOfLightMagic)
					CloverFlashOfLightServerHandler.cast(serverPlayer);
				if (thunderclapMagic)
					CloverThunderclapCrumblingOrbServerHandler.cast(serverPlayer, multiplier, altOutput);
				if (thunderFiendCast)
					CloverThunderFiendServerHandler.activate(serverPlayer, multiplier);
				if (keraunosCast)
					CloverKeraunosServerHandler.release(serverPlayer, multiplier);
				if (thunderGodBootsMagic)
					CloverThunderGodBootsServerHandler.toggle(serverPlayer);
				if (thunderGodGlovesMagic)
					CloverThunderGodGlovesServerHandler.toggle(serverPlayer);
				if (chronoStasisCast)
						CloverChronoStasisServerHandler.cast(serverPlayer, chargeMultiplier, altOutput);
					if (chronoStasisGrigoraCast)
						CloverChronoStasisGrigoraServerHandler.cast(serverPlayer, altOutput);
					if (chronoAnastasisCast)
						CloverChronoAnastasisServerHandler.cast(serverPlayer, chargeMultiplier);
					if (chronoProjectileCast)
						CloverChronoProjectileServerHandler.cast(serverPlayer, multiplier, chargeMultiplier, altOutput);
					if (timeReversalCast)
						CloverTimeReversalServerHandler.cast(serverPlayer, altOutput, chargeMultiplier);
				if (calidusBrachiumCast)
					CloverCalidusBrachiumServerHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (calidusBrachiumBarrageCast)
					CloverCalidusBrachiumServerHandler.startBarrage(serverPlayer, multiplier, chargeMultiplier);
				if (CloverMagicData.isExercitus(magicType, spellIndex))
					CloverExercitusServerHandler.cast(serverPlayer,
							CloverDarkDamage.strength(
									serverPlayer, magicType, spellIndex, chargeMultiplier));
				if (CloverMagicData.requiresHellfire(magicType, spellIndex))
					CloverHellfireSpellServerHandler.cast(serverPlayer, spellIndex == 4, multiplier, chargeMultiplier);
				if (calidusBrachiumPurgatoryCast)
					CloverCalidusPurgatoryServerHandler.cast(serverPlayer, multiplier, chargeMultiplier);
				if (crescentKamaitachi) {
					LightlessSlashEntity slash = IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(
							serverPlayer.serverLevel(), BlockPos.containing(serverPlayer.position()),
							MobSpawnType.MOB_SUMMONED);
					if (slash != null) {
						// The crescent slash is spawned at the player's block. Black Crescent
						// carries 12 base damage times dark strength and the plain crescent 5, so
						// a strength of 2.0 gives 24 or 10.
						float baseDamage = CloverBlackCrescentHandler.matches(magicType, spellIndex)
								? 12.0F : 5.0F;
						CloverDarkDamage.markSpell(slash, baseDamage
								* CloverDarkDamage.strength(serverPlayer, magicType, spellIndex, chargeMultiplier));
					}
					// Star infusion is consumed and black wind enabled only when the Black
					// Crescent slash actually spawned.
					if (slash != null && CloverBlackCrescentHandler.matches(magicType, spellIndex)) {
						CloverStarInfusion.consume(serverPlayer, 40.0F);
						slash.enableBlackWind();
					}
				}
				// These spells swing the main hand here. Other spells that swing do so in their
				// own branch below.
				if (blackBlade || lightlessSlash || lightlessStorm || infiniteSlash
						|| infiniteSlashEquinox || blackSlash || swiftWhiteHawk || windBladesShower
						|| crescentKamaitachi || tornadoFang || galeWhiteBow || windTrident
						|| windArk || lightSwordsJudgementMagic || heavenSplittingMagic
						|| lightShaftMagic || arrowsJudgmentMagic || healingRayMagic
						|| brightWhipMagic || flashOfLightMagic || thunderclapMagic
						|| thunderGodBootsMagic || thunderGodGlovesMagic
						|| thunderFiendCast || keraunosCast
						|| chronoStasisCast || chronoStasisGrigoraCast
						|| chronoAnastasisCast || chronoProjectileCast || timeReversalCast)
					serverPlayer.swing(InteractionHand.MAIN_HAND, true);
				// Exactly one branch of this chain runs. Every spawn context and per-cast modifier
				// opened above is closed in the finally block, even when a spell routine throws,
				// so none of them stays set after this cast. The final fallback runs the generic
				// spell procedure for any spell not claimed earlier.
				try {
						if (CloverStarArts.matches(magicType, spellIndex))
							CloverStarArts.cast(serverPlayer, spellIndex, multiplier);
						else if (CloverTemporalBuffs.matches(magicType, spellIndex))
							CloverTemporalBuffs.cast(serverPlayer, spellIndex, altOutput);
						else if (CloverLuciusTimeSpells.matches(magicType, spellIndex)) {
							CloverLuciusTimeSpells.cast(
									serverPlayer, spellIndex, multiplier, chargeMultiplier);
							serverPlayer.swing(InteractionHand.MAIN_HAND, true);
						} else if ("lightning".equals(CloverMagicData.magicId(magicType))
								&& "Thunder Arrow".equals(CloverMagicData.spellName(magicType, spellIndex))) {
							CloverThunderArrow.cast(serverPlayer, multiplier, spellSpeed);
							serverPlayer.swing(InteractionHand.MAIN_HAND, true);
						} else if (CloverMagicData.isSeveringBlades(magicType, spellIndex)) {
							CloverSeveringBlades.summon(serverPlayer);
						} else if (CloverMagicData.isSeveringRush(magicType, spellIndex)) {
							CloverSeveringRush.cast(serverPlayer, multiplier);
						} else if (CloverMagicData.isSpinningSlash(magicType, spellIndex)) {
							CloverSpinningSlash.cast(serverPlayer, multiplier);
						} else if (CloverMagicData.isFinalSlash(magicType, spellIndex)) {
							DimensionSlashEntity.prepareFinalSlash(serverPlayer, multiplier, spellSpeed);
							// Final Slash damage is 36 times dark strength, applied to the
							// dimension slash spawned inside the wrapper.
							CloverDarkDamage.withProjectileDamage(
									IxnetixModEntities.DIMENSION_SLASH.get(), 36.0F
											* CloverDarkDamage.strength(
													serverPlayer, magicType, spellIndex, chargeMultiplier),
									false,
									() -> IxnetixModEntities.DIMENSION_SLASH.get().spawn(
											serverPlayer.serverLevel(), BlockPos.containing(serverPlayer.position()),
											MobSpawnType.MOB_SUMMONED));
							serverPlayer.swing(InteractionHand.MAIN_HAND, true);
							sendSpellScreenShake(serverPlayer.serverLevel(), serverPlayer.position(), 96.0F, 0, 1.0F, 10);
						} else if (CloverMagicData.isDeathScythe(magicType, spellIndex)) {
							LightlessSlashEntity.prepareDeathScythe(serverPlayer, multiplier, spellSpeed, chargeMultiplier);
							// Death Scythe damage is 10 times dark strength, applied to the
							// lightless slash spawned inside the wrapper.
							CloverDarkDamage.withProjectileDamage(
									IxnetixModEntities.LIGHTLESS_SLASH.get(), 10.0F
											* CloverDarkDamage.strength(
													serverPlayer, magicType, spellIndex, chargeMultiplier),
									false,
									() -> IxnetixModEntities.LIGHTLESS_SLASH.get().spawn(
											serverPlayer.serverLevel(), BlockPos.containing(serverPlayer.position()),
											MobSpawnType.MOB_SUMMONED));
							serverPlayer.swing(InteractionHand.MAIN_HAND, true);
						} else if (CloverMagicData.isLunaticSlash(magicType, spellIndex)) {
							CloverLunaticSlashHandler.cast(serverPlayer, multiplier, spellSpeed, chargeMultiplier);
						} else if (blackSlash || infiniteSlashEquinox || infiniteSlash) {
							// Base slash damage is 4 for a burst shot, 8 for Black Slash, 24 for
							// Infinite Slash and 36 for its Equinox form, each times anti-magic
							// strength. With a strength of 1.5, Black Slash deals 12.
							float slashDamage = blackSlash ? (blackSlashBurst ? 4.0F : 8.0F)
									: (infiniteSlash ? 24.0F : 36.0F);
							EntityType<? extends Monster> darkProjectile =
									blackSlash ? IxnetixModEntities.LIGHTLESS_SLASH.get()
											: IxnetixModEntities.DIMENSION_SLASH.get();
							CloverDarkDamage.withProjectileDamage(
									darkProjectile, slashDamage * antiMagicMultiplier, true,
									() -> UseSpellProcedureProcedure.execute(
											serverPlayer.level(), serverPlayer.getX(), serverPlayer.getY(),
											serverPlayer.getZ(), serverPlayer));
						} else if (antiMagicMultiplier > 0.0F && "Black Hurricane".equals(CloverMagicData.spellName(magicType, spellIndex))) {
							CloverBlackHurricaneServerHandler.cast(serverPlayer, antiMagicMultiplier);
						} else if (dimensionSlash || deathThrust || lightlessSlash || lightlessStorm || blackBlade) {
							EntityType<? extends Monster> projectile =
									dimensionSlash ? IxnetixModEntities.DIMENSION_SLASH.get()
											: (deathThrust ? IxnetixModEntities.DEATH_THRUST.get()
											: (blackBlade ? IxnetixModEntities.BLACK_BLADE.get()
											: IxnetixModEntities.LIGHTLESS_SLASH.get()));
							CloverDarkDamage.useProjectileProcedure(
									serverPlayer, spellIndex, chargeMultiplier, projectile);
						} else if (!CloverMineralSpells.matches(magicType, spellIndex)) {
							UseSpellProcedureProcedure.execute(serverPlayer.level(), serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer);
						}
				} finally {
					// Each clear mirrors a prepare or begin call made earlier in this branch.
					// Final Slash and Death Scythe prepare their contexts inside the try, which is
					// why they are listed here as well.
					if (dimensionSlash || infiniteSlashEquinox || infiniteSlash
							|| CloverMagicData.isFinalSlash(magicType, spellIndex))
						DimensionSlashEntity.clearSpawnContext();
					if (deathThrust)
						DeathThrustEntity.clearSpawnContext();
					if (blackBlade)
						BlackBladeEntity.clearSpawnContext();
					if (lightlessSlash || lightlessStorm || blackSlash || crescentKamaitachi
							|| CloverMagicData.isDeathScythe(magicType, spellIndex))
						LightlessSlashEntity.clearSpawnContext();
					if (blackHole)
						CloverBlackHoleServerHandler.clearSpawnContext();
					// These two are cleared unconditionally because beginCast was called for every
					// cast that reaches this branch, including the NONE placement.
					CloverManaMethodProjectileModifiers.clearCast();
					CloverManaZoneProjectilePlacement.clearCast();
				}
				// A Black Slash burst queues three more shots, the first six game ticks from now.
				// The projectile modifiers and zone placement are kept in the record because their
				// per-cast contexts were already cleared above. Burst damage is 4 times anti-magic
				// strength, so a strength of 1.5 gives each queued shot 6.0.
				if (blackSlashBurst)
					BLACK_SLASH_BURSTS.put(serverPlayer.getUUID(), new BlackSlashBurst(3,
							serverPlayer.serverLevel().getGameTime() + 6L, multiplier, spellSpeed,
							projectileMethod, zonePlacement, 4.0F * antiMagicMultiplier));
					// A pull item requested by the spell procedure replaces the table reward for
					// this cast.
					ItemStack spellGrimoirePull = CloverSpellProcedureContext.consumeGrimoirePullItem()
							.orElse(ItemStack.EMPTY);
					boolean scriptRequestedGrimoirePull = !spellGrimoirePull.isEmpty();
					if (scriptRequestedGrimoirePull)
						grimoireReward = spellGrimoirePull;
					// The grimoire is looked up again only if a reward appeared and none was found
					// before the payment.
					if (!grimoireReward.isEmpty() && grimoire.isEmpty())
						grimoire = findOwnedGrimoire(serverPlayer);
					// Cooldown steps, in this order: the alt-aware base, replaced by the
					// procedure's cooldown unless the spell has custom balance, then progression
					// scaling, then the mana method adjustment, then the mana zone adjustment.
					cooldownTicks = CloverMagicData.baseSpellCooldownTicks(magicType,
							spellIndex, altOutput);
					if (!CloverMagicData.hasCustomSpellBalance(magicType, spellIndex)) {
						int scriptedCooldownTicks = procedureCooldownTicks(serverPlayer);
						if (scriptedCooldownTicks >= 0)
							cooldownTicks = scriptedCooldownTicks;
					}
					cooldownTicks = CloverProgressionData.spellCooldownTicks(serverPlayer, cooldownTicks);
					cooldownTicks = CloverSkillCooldownServerHandler
							.manaMethodSpellCooldownTicks(serverPlayer, cooldownTicks, manaMethodRune);
					cooldownTicks = CloverSkillCooldownServerHandler
							.manaZoneSpellCooldownTicks(serverPlayer, cooldownTicks);
					// With a delay, the scaled cooldown is stored under the deferred key and the
					// visible cooldown covers delay plus cooldown. Without one, any deferred value
					// left by an earlier cast of this spell is removed, so it cannot be applied
					// later.
					if (projectileCooldownDelay > 0) {
						serverPlayer.getPersistentData().putInt(
								deferredCooldownKey(magicType, spellIndex), cooldownTicks);
						setSpellCooldown(serverPlayer, magicType, spellIndex, projectileCooldownDelay + cooldownTicks);
					} else {
						serverPlayer.getPersistentData().remove(deferredCooldownKey(magicType, spellIndex));
						setSpellCooldown(serverPlayer, magicType, spellIndex, cooldownTicks);
					}
					// Reward delivery order: an equip from the Union Sword Ring wins. Otherwise a
					// matching sword already held is removed as a toggle. Otherwise, without a
					// grimoire, the sword is summoned with an animation, falling back to handing
					// over a copy. With a grimoire it is pulled with an animation, falling back to
					// a plain pull.
					if (!grimoireReward.isEmpty()) {
					boolean equippedFromRing = CloverUnionSwordRing
							.equipSwordForSpell(serverPlayer, grimoireReward.getItem());
					if (!equippedFromRing) {
						boolean toggledOffExistingSword =
								CloverAntiMagicSwordThrowHandler.removeMatchingSwordFromInventory(
										serverPlayer, grimoireReward.getItem());
						if (!toggledOffExistingSword) {
							if (grimoire.isEmpty()) {
								if (!startAnimatedSwordSummon(serverPlayer, grimoireReward, "demonslayer"))
									givePulledItem(serverPlayer, grimoireReward.copy());
							} else if (scriptRequestedGrimoirePull) {
								if (!startAnimatedGrimoirePull(
										serverPlayer, grimoire.get(), grimoireReward, "demonslayer")) {
									startGrimoirePull(serverPlayer, grimoire.get(), grimoireReward);
								}
							} else if (!startSpellSpecificGrimoirePull(
									serverPlayer, magicType, spellIndex, grimoire.get(), grimoireReward)) {
								startGrimoirePull(serverPlayer, grimoire.get(), grimoireReward);
							}
						}
					}
				}
				// The spell name is shown above the hotbar, because the message is sent as an
				// overlay.
				recordSuccessfulCast(serverPlayer, magicType, spellIndex, spentMana);
				serverPlayer.displayClientMessage(
						Component.literal("Spell: " + CloverMagicData.spellName(magicType, spellIndex)),
						true);
					syncSpellCooldowns(serverPlayer);
		}
	}

}
