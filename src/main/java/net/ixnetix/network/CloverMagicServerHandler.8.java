package net.ixnetix.network;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverProjectileStats;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverMagicServerHandler {
	private static final TagKey<Item> DARK_WEAPONS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("ixnetix", "weapons"));
	private static final DustParticleOptions WHITE_WIND_CAST_DUST = new DustParticleOptions(new Vector3f(0.96F, 1.0F, 1.0F), 1.25F);
	private static final DustParticleOptions GOLD_LIGHT_CAST_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.9F, 0.3F), 1.3F);
	/**
	 * At most one pending cast per player UUID; a new put replaces the old one. Entries leave this
	 * map only through cancelPendingSpellCast here. This is a plain HashMap, so it relies on being
	 * used from the server thread alone.
	 */
	private static final Map<UUID, PendingSpellCast> PENDING_SPELL_CASTS = new HashMap<>();

	/**
	 * The cost and multiplier fields are stored when the charge starts. completeAt is the finish
	 * time and totalTicks is the full charge length, which is also sent to the client when the
	 * cast is cancelled. fireArray may be null when the spell uses no fire array.
	 */
	private record PendingSpellCast(int magicType, int spellIndex, int chargeTicks, int baseManaCost,
			int chargedManaCost, double outputMultiplier, long completeAt, int totalTicks, boolean alternateUse,
			CloverFireArray fireArray) {}

	/**
	 * These predicates match on the magic id and the exact spell display name. Renaming a spell in
	 * CloverMagicData silently breaks the match.
	 */
	private static boolean isChronoProjectile(int type, int spell) {
		return "time_julius".equals(CloverMagicData.magicId(type)) && "Chrono Projectile".equals(CloverMagicData.spellName(type, spell));
	}

	/**
	 * The result depends only on the mana-method state and the magic type. Every anti_magic spell
	 * is excluded, whatever its index.
	 */
	private static boolean manaMethodModeSupportsSpell(final ServerPlayer player, final int type, final int spell) {
		return CloverSkillCooldownServerHandler.isManaMethodActive(player) && !"anti_magic".equals(CloverMagicData.magicId(type));
	}

	private static boolean isIaiSlash(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Dark Cloaked Iai Slash".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBluntStrike(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Dark Cloaked Lightless Blunt Strike".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBluntSlash(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Dark Cloaked Black Blade Blunt Slash".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isDarkBinding(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Dark Binding".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBlackHole(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Black Hole".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBlackCocoon(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Black Cocoon".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBlackMoon(int type, int spell) {
		return "dark".equals(CloverMagicData.magicId(type)) && "Black Moon".equals(CloverMagicData.spellName(type, spell));
	}

	/**
	 * && binds tighter than ||, so any spell accepted by isYunoMeteorite matches here regardless
	 * of its magic id.
	 */
	private static boolean isBlackMeteorite(int type, int spell) {
		return CloverMagicData.isYunoMeteorite(type, spell)
				|| "anti_magic".equals(CloverMagicData.magicId(type)) && "Black Meteorite".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBullThrust(int type, int spell) {
		return "anti_magic".equals(CloverMagicData.magicId(type)) && "Bull Thrust".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean isBlackDivider(int type, int spell) {
		return "anti_magic".equals(CloverMagicData.magicId(type)) && "Black Divider".equals(CloverMagicData.spellName(type, spell));
	}

	private static boolean requiresHeldWeapon(int magicType, int spellIndex) {
		return CloverMagicData.requiresHeldWeapon(magicType, spellIndex);
	}

	/**
	 * The checks run in a fixed order. Conquering Eon has its own sword rule, the Death Scythe may
	 * be in either hand, and everything else checks the main hand only. Player messages go out
	 * only when notify is true, so silent polling can reuse this.
	 */
	private static boolean hasRequiredSpellWeapon(ServerPlayer player, int magicType, int spellIndex, boolean notify) {
		if (CloverConqueringEon.matches(magicType, spellIndex)) {
			return CloverConqueringEon.checkSword(player, notify);
		}
		if (CloverMagicData.requiresDeathScythe(magicType, spellIndex)) {
			final boolean held = CloverMagicData.holdsDeathScythe(player);
			if (!held && notify) {
				player.displayClientMessage(Component.literal("Hold a Death Scythe in either hand to cast this spell"), true);
			}
			return held;
		}
		if (!requiresHeldWeapon(magicType, spellIndex)) {
			return true;
		}
		final ItemStack heldStack = player.getMainHandItem();
		final String spellName = CloverMagicData.spellName(magicType, spellIndex);
		if ("anti_magic".equals(CloverMagicData.magicId(magicType))) {
			// Anti_magic spells not listed here pass with any main-hand item, including an empty
			// hand.
			final boolean validWeapon = switch (spellName) {
				case "Bull Thrust" -> heldStack.is(IxnetixModItems.DEMON_SLAYER.get())
						|| heldStack.is(IxnetixModItems.DEMON_DWELLER.get());
				case "Black Meteorite" -> heldStack.is(IxnetixModItems.DEMON_SLAYER.get());
				case "Black Divider" -> heldStack.is(IxnetixModItems.DEMON_SLAYER.get())
						|| heldStack.is(IxnetixModItems.BLACK_DIVIDER.get());
				case "Black Slash" -> heldStack.is(IxnetixModItems.DEMON_DWELLER.get());
				case "Infinite Slash", "Infinite Slash Equinox" -> heldStack.is(IxnetixModItems.DEMON_SLASHER.get());
				default -> true;
			};
			// The transformation check runs only after the weapon passes. With the wrong weapon
			// the player sees the weapon message, not the transformation one. A negative
			// transformation id means none is active.
			if (validWeapon && "Black Divider".equals(spellName)
					&& CloverTransformationServerHandler.activeTransformationId(player) < 0) {
				if (notify) {
					player.displayClientMessage(Component.literal("Black Divider requires an active Anti-Magic transformation"), true);
				}
				return false;
			}
			if (validWeapon) {
				return true;
			}
			if (notify) {
				final String requirement = switch (spellName) {
					case "Bull Thrust" -> "Demon-Slayer Sword or Demon Dweller";
					case "Black Meteorite" -> "Demon-Slayer Sword";
					case "Black Divider" -> "Demon-Slayer Sword";
					case "Black Slash" -> "Demon Dweller";
					case "Infinite Slash", "Infinite Slash Equinox" -> "Demon Slasher Katana";
					default -> "the required weapon";
				};
				player.displayClientMessage(Component.literal("Hold " + requirement + " to cast " + spellName), true);
			}
			return false;
		}
		// Outside anti_magic, any item in the ixnetix:weapons tag satisfies a weapon-requiring
		// spell.
		if (!heldStack.isEmpty() && heldStack.is(DARK_WEAPONS)) {
			return true;
		}
		if (notify) {
			player.displayClientMessage(Component.literal("Hold a weapon to cast " + CloverMagicData.spellName(magicType, spellIndex)), true);
		}
		return false;
	}

	/**
	 * The result is the weapon-based speed for the current magic type times the mana-method
	 * multiplier. For example, 1.2 × 1.5 gives 1.8.
	 */
	private static float darkProjectileSpeedMultiplier(final ServerPlayer player) {
		return (float) (CloverProjectileStats.darkWeaponSpeedMultiplier(
				player,
				activeMagicType(player)
		) * CloverSkillCooldownServerHandler.manaMethodProjectileSpeedMultiplier(player));
	}

	public static void sendSpellScreenShake(
			final ServerLevel level,
			final Vec3 position,
			final float radius,
			final int ticks,
			final float intensity,
			final int interval
	) {
		// Comparing squared distances avoids a square root. The edge is inclusive, so a player
		// exactly at radius still shakes.
		final double radiusSq = radius * radius;
		final CloverSpellScreenShakePayload payload = new CloverSpellScreenShakePayload(
				position.x,
				position.y,
				position.z,
				radius,
				ticks,
				intensity,
				interval
		);
		// Only players in this level are considered; other dimensions never receive the shake.
		for (final ServerPlayer spectator : level.players()) {
			if (spectator.distanceToSqr(position) <= radiusSq) {
				PacketDistributor.sendToPlayer(spectator, payload, new CustomPacketPayload[0]);
			}
		}
	}

	private static void spawnDimensionSlashCastParticles(final ServerPlayer player) {
		// The cast particle spawners emit only on even ticks, which halves the particle packets
		// sent while charging.
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		for (int particle = 0; particle < 6; particle++) {
			final double radius = 0.18 + player.getRandom().nextDouble() * 0.72;
			final double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
			final double x = player.getX() + Math.cos(angle) * radius;
			final double z = player.getZ() + Math.sin(angle) * radius;
			final double rise = 0.06 + player.getRandom().nextDouble() * 0.11;
			// With a count of 0, sendParticles treats the three offsets as a motion vector scaled
			// by the final speed, so each ink particle rises straight up by rise.
			level.sendParticles(ParticleTypes.SQUID_INK, x, player.getY() + 0.08, z, 0, 0.0, rise, 0.0, 1.0);
		}
	}

	private static void spawnDeathThrustCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final Vec3 look = player.getLookAngle();
		final Vec3 focus = player.getEyePosition().subtract(0.0, 0.18, 0.0).add(look.scale(1.15));
		for (int particle = 0; particle < 2; particle++) {
			final double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
			final double radius = 0.32 + player.getRandom().nextDouble() * 0.72;
			final double x = focus.x + Math.cos(angle) * radius;
			final double y = focus.y + (player.getRandom().nextDouble() - 0.5) * 1.2;
			final double z = focus.z + Math.sin(angle) * radius;
			// Velocity is 11% of the offset back toward focus, so particles drift inward. The POOF
			// below uses 7.5%.
			level.sendParticles(ParticleTypes.CLOUD, x, y, z, 0, (focus.x - x) * 0.11, (focus.y - y) * 0.11, (focus.z - z) * 0.11, 1.0);
			// Combined with the even-tick gate, this adds POOF on every fourth tick only.
			if ((player.tickCount & 3) == 0) {
				level.sendParticles(ParticleTypes.POOF, x, y, z, 0, (focus.x - x) * 0.075, (focus.y - y) * 0.075, (focus.z - z) * 0.075, 1.0);
			}
		}
	}

	private static void spawnLightlessSlashCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final Vec3 look = player.getLookAngle();
		final Vec3 focus = player.getEyePosition().subtract(0.0, 0.22, 0.0).add(look.scale(0.9));
		for (int index = 0; index < 3; index++) {
			final double spread = player.getRandom().nextDouble() * 0.42;
			final double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
			final double x = focus.x + Math.cos(angle) * spread;
			final double y = focus.y + (player.getRandom().nextDouble() - 0.5) * 0.75;
			final double z = focus.z + Math.sin(angle) * spread;
			level.sendParticles(
					ParticleTypes.SQUID_INK,
					x,
					y,
					z,
					0,
					-look.x * 0.025,
					0.015 - look.y * 0.025,
					-look.z * 0.025,
					1.0
			);
			level.sendParticles(
					ParticleTypes.SMOKE,
					x,
					y,
					z,
					0,
					-look.x * 0.04,
					0.02 - look.y * 0.04,
					-look.z * 0.04,
					1.0
			);
		}
	}

	private static void spawnWindCastParticles(final ServerPlayer player, final boolean dark) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final Vec3 look = player.getLookAngle();
		final Vec3 focus = player.getEyePosition().subtract(0.0, 0.15, 0.0).add(look.scale(0.95));
		for (int index = 0; index < 8; index++) {
			// Eight points spaced π/4 apart make one full ring, which turns 0.34 rad per tick.
			// Radius cycles 0.32, 0.50, 0.68 by index % 3. Height offsets cycle -0.33, -0.11,
			// 0.11, 0.33.
			final double angle = player.tickCount * 0.34 + index * Math.PI * 0.25;
			final double radius = 0.32 + (index % 3) * 0.18;
			final double x = focus.x + Math.cos(angle) * radius;
			final double y = focus.y + ((index % 4) - 1.5) * 0.22;
			final double z = focus.z + Math.sin(angle) * radius;
			// Particles pull toward the focus and drift slightly back against the look direction.
			final Vec3 velocity = focus.subtract(x, y, z).scale(0.055).subtract(look.scale(0.018));
			level.sendParticles(
					dark ? new DustParticleOptions(new Vector3f(0.0F, 0.0F, 0.0F), 1.25F) : WHITE_WIND_CAST_DUST,
					x,
					y,
					z,
					0,
					velocity.x,
					velocity.y,
					velocity.z,
					1.0
			);
			// Clouds go only on indices 0, 1, 4 and 5.
			if (!dark && (index & 2) == 0) {
				level.sendParticles(
						ParticleTypes.CLOUD,
						x,
						y,
						z,
						0,
						velocity.x * 0.75,
						velocity.y * 0.75,
						velocity.z * 0.75,
						1.0
				);
			}
		}
	}

	private static void spawnLightCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final Vec3 focus = player.getEyePosition().add(player.getLookAngle().scale(1.25));
		for (int index = 0; index < 3; index++) {
			// Three points sit 120° apart. Radius alternates 0.22 and 0.36 by index parity.
			final double angle = player.tickCount * 0.38 + index * Math.PI * 2.0 / 3.0;
			final double radius = 0.22 + (index & 1) * 0.14;
			final double x = focus.x + Math.cos(angle) * radius;
			final double y = focus.y + Math.sin(angle * 1.7) * 0.25;
			final double z = focus.z + Math.sin(angle) * radius;
			final Vec3 velocity = focus.subtract(x, y, z).scale(0.07);
			level.sendParticles(GOLD_LIGHT_CAST_DUST, x, y, z, 0, velocity.x, velocity.y, velocity.z, 1.0);
			if (index == 0 && (player.tickCount & 3) == 0) {
				level.sendParticles(
						ParticleTypes.END_ROD,
						x,
						y,
						z,
						0,
						velocity.x * 0.55,
						velocity.y * 0.55,
						velocity.z * 0.55,
						1.0
				);
			}
		}
	}

	private static void spawnIaiSlashCastParticles(final ServerPlayer player) {
		if ((player.tickCount & 1) != 0) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		// Look is flattened to the horizontal plane. When the player looks straight up or down it
		// collapses to near zero, so +Z is used instead to keep normalize() defined.
		Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
		if (look.lengthSqr() < 1.0E-6) {
			look = new Vec3(0.0, 0.0, 1.0);
		}
		look = look.normalize();
		// Crossing the flat look with up gives the horizontal axis to the player's right, used to
		// place the sheath point beside the body.
		final Vec3 rightHand = look.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
		final Vec3 focus = player.position()
				.add(0.0, player.getBbHeight() * 0.55, 0.0)
				.add(rightHand.scale(0.50));
		for (int index = 0; index < 3; index++) {
			final Vec3 position = focus
					.add(rightHand.scale((player.getRandom().nextDouble() - 0.5) * 0.70))
					.add(0.0, (player.getRandom().nextDouble() - 0.5) * 1.0, 0.0);
			final Vec3 velocity = focus.subtract(position).scale(0.075);
			level.sendParticles(
					index == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SMOKE,
					position.x,
					position.y,
					position.z,
					0,
					velocity.x,
					velocity.y,
					velocity.z,
					1.0
			);
		}
	}

	/**
	 * The windup cancels not guarded by cancelled run even with nothing pending, clearing state
	 * those spells track on their own. Cleanups per spell run only when the removed cast matches.
	 * windup(player, 0, …) resets a charge visual to zero progress.
	 */
	private static void cancelPendingSpellCast(ServerPlayer player, boolean syncClient) {
		CloverSalamanderClaw.cancelWindup(player);
		CloverSalamanderBreath.cancelWindup(player);
		CloverFinralFlappingHandler.cancelCharge(player);
		final PendingSpellCast cancelled = PENDING_SPELL_CASTS.remove(player.getUUID());
		if (cancelled != null && (
				CloverChimerasRoar.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverHydrasRegrowth.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverDemonPorcupinesStingers.matches(cancelled.magicType(), cancelled.spellIndex())
		)) {
			CloverDemonBeastCasting.clear(player);
		}
		CloverDemonPorcupinesStingers.cancelWindup(player);
		CloverMirrorsBrigade.cancelWindup(player);
		CloverFullReflection.cancelWindup(player);
		if (cancelled != null && (
				CloverReflectRay.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverLargeReflectRay.matches(cancelled.magicType(), cancelled.spellIndex())
		)) {
			CloverReflectRay.cancelWindup(player);
		}
		if (cancelled != null && (
				CloverReflectRefrain.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverDoubleReflectRefrain.matches(cancelled.magicType(), cancelled.spellIndex())
						|| CloverLargeReflectRefrain.matches(cancelled.magicType(), cancelled.spellIndex())
		)) {
			CloverReflectRefrain.cancelWindup(player);
		}
		if (cancelled != null && CloverMirrorsShift.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverMirrorsShift.cancelWindup(player);
		}
		if (cancelled != null && isCalidusBrachiumPunch(cancelled.magicType(), cancelled.spellIndex())) {
			CloverCalidusBrachiumServerHandler.cancelChargeVisual(player);
		}
		if (cancelled != null && isGaleWhiteBow(cancelled.magicType(), cancelled.spellIndex())) {
			CloverGaleWhiteBowServerHandler.cancelAim(player);
		}
		if (cancelled != null && isLightSwordsOfJudgement(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLightSwordsJudgementServerHandler.cancelCasting(player);
		}
		if (cancelled != null && (
				isLightShaftOfDivinePunishment(cancelled.magicType(), cancelled.spellIndex())
						|| isArrowsOfJudgment(cancelled.magicType(), cancelled.spellIndex())
						|| isBrightJudgmentWhip(cancelled.magicType(), cancelled.spellIndex())
		)) {
			CloverLightSpellServerHandler.cancelLightCasting(player);
		}
		if (cancelled != null && isKeraunos(cancelled.magicType(), cancelled.spellIndex())) {
			CloverKeraunosServerHandler.cancelCasting(player);
		}
		if (cancelled != null && CloverConqueringEon.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverConqueringEon.windup(player, 0, 1.0);
		}
		if (cancelled != null && cancelled.fireArray() != null) {
			cancelled.fireArray().windup(player, 0);
		}
		if (cancelled != null && CloverWildBurstingFlame.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverWildBurstingFlame.windup(player, 0, 1.0);
		}
		if (cancelled != null && CloverSpiralFlame.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverSpiralFlame.windup(player, 0, 1.0, cancelled.chargeTicks());
		}
		if (cancelled != null && CloverLeoRugiens.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLeoRugiens.windup(player, 0, 1.0);
		}
		if (cancelled != null && CloverLionsRay.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLampOfAvior.windup(player, 0, 1.0, 10);
		}
		if (cancelled != null && CloverSolLinea.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverSolLinea.windup(player, 0, 1.0);
		}
		if (cancelled != null && CloverLampOfAvior.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLampOfAvior.cancelWindup(player);
		}
		if (cancelled != null && CloverAviorGloria.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverAviorGloria.cancel(player);
		}
		// Lemiel's alternate use has no windup to reset.
		if (cancelled != null && !cancelled.alternateUse()
				&& CloverLemielLightSword.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverLemielLightSword.windup(player, 0, 1.0);
		}
		if (cancelled != null && CloverTravellingArrow.matches(cancelled.magicType(), cancelled.spellIndex())) {
			CloverTravellingArrow.windup(player, 0, 1.0);
		}
		CloverEquinoxServerEffects.cancel(player);
		// The false flag ends the client's cast display. The length falls back to 20 ticks when
		// nothing was pending.
		if (syncClient) {
			PacketDistributor.sendToPlayer(player, new CloverSpellCastSyncPayload(false, 0, cancelled == null ? 20 : cancelled.totalTicks()),
					new CustomPacketPayload[0]);
		}
	}

	/**
	 * Binding interrupts both a pending timed cast and any active hold-to-charge spell.
	 */
	public static void cancelPendingCastForBinding(ServerPlayer player) {
		cancelPendingSpellCast(player, true);
		cancelActiveSpellCharge(player);
	}

	/**
	 * Only stored magic bits that are also in RELEASE_MAGIC_MASK count as unlocked.
	 */
	private static long unlockedMask(ServerPlayer player) {
		return CloverMagicData.readMagicMask(player.getPersistentData()) & CloverMagicData.RELEASE_MAGIC_MASK;
	}

	/**
	 * This unions the stored unlocked magics, copied magic types, and the MYTHICAL bit while the
	 * Evil Eye grants beast spells. Non-server players always get 0. The 1L shift keeps bits at 32
	 * and above from overflowing an int.
	 */
	public static long getUnlockedMagicMask(Player player) {
		return player instanceof ServerPlayer serverPlayer
				? unlockedMask(serverPlayer)
				| CloverCopyMagic.copiedTypes(serverPlayer)
				| (CloverEvilEye.grantsBeastSpells(serverPlayer)
				? (1L << CloverEvilEye.MYTHICAL)
				: 0L)
				: 0L;
	}

	/**
	 * Only persisted unlocks count here; copied magic and Evil Eye grants do not.
	 */
	public static boolean hasUnlockedMagic(Player player) {
		return player instanceof ServerPlayer serverPlayer && unlockedMask(serverPlayer) != 0L;
	}

	/**
	 * This drains all mana to 0 and returns the amount held before, for scaling the slash. Sync
	 * runs after the write so the client sees the empty bar.
	 */
	public static int consumeFinalSlashMana(ServerPlayer player) {
		final int mana = getCurrentMana(player);
		player.getPersistentData().putInt("ixnetix_mana", 0);
		syncMana(player);
		return mana;
	}

}
