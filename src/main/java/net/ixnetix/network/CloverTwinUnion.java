/*
 * Tracks one server-side Devil Union form per player UUID, with aspect 1 for ice, 2 for fire and 3
 * for both. toggle opens a form after a chain of gates and a mana payment, and input takes spell
 * presses, paying for them and starting each slot's cooldown. tick drains mana every second, fires
 * wound-up spells and ends the form when it expires, and defend spends a short body state to
 * cancel one hit. All state lives in the static ACTIVE map, and end removes the entry, clears the
 * ice and fire helpers, restarts the shared cooldown and sends the appearance payload to clients.
 */
package net.ixnetix.network;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.init.IxnetixModMobEffects;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverPhoenixWings;
import net.ixnetix.progression.CloverProgressionData;
import net.ixnetix.ritual.CloverTwinContracts;
import net.ixnetix.ritual.LiebePowerLock;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/** Server-side state for Lilith/Naamah's separate and combined Devil Unions. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverTwinUnion {
	public static final String ICE_ID = "union_lilith";
	public static final String FIRE_ID = "union_naamah";
	public static final String TWINS_ID = "union_twins";
	/**
	 * Union cooldown in ticks: 3600 / 20 = 180 seconds of overworld game time.
	 */
	public static final int COOLDOWN = 3600;

	/**
	 * Percent of max mana per spell slot, indexed by spell % 4 so slots 4–7 reuse 0–3; for
	 * example, max 250 at slot 2 costs ceil(250 * 9 / 100) = ceil(22.5) = 23.
	 */
	private static final int[] COSTS = { 3, 5, 9, 6 };
	/**
	 * Per-slot cooldown in ticks, using the same spell % 4 indexing as COSTS.
	 */
	private static final int[] COOLDOWNS = { 40, 180, 240, 360 };
	/**
	 * Written only through server-side calls and emptied when the server stops; a missing entry
	 * means no union is active.
	 */
	private static final Map<UUID, Form> ACTIVE = new HashMap<>();
	/**
	 * Used for the ice wing of the aura, while FIRE colours the fire wing.
	 */
	private static final DustParticleOptions ICE =
			new DustParticleOptions(new Vector3f(0.28F, 0.80F, 1.00F), 0.85F);
	private static final DustParticleOptions FIRE =
			new DustParticleOptions(new Vector3f(1.00F, 0.05F, 0.43F), 0.95F);

	private CloverTwinUnion() {
	}

	/**
	 * True when the magic index maps to any of the three union ids.
	 */
	public static boolean temporaryMagic(int magic) {
		String id = CloverMagicData.magicId(magic);
		return ICE_ID.equals(id) || FIRE_ID.equals(id) || TWINS_ID.equals(id);
	}

	public static int aspect(Player player) {
		// Client-side players always read as aspect 0 because only server players are looked up in
		// ACTIVE.
		Form form = player instanceof ServerPlayer ? ACTIVE.get(player.getUUID()) : null;
		return form == null ? 0 : form.aspect;
	}

	public static boolean active(Player player) {
		return aspect(player) != 0;
	}

	/**
	 * Maps the current aspect to its union magic index, or -1 when no form is active.
	 */
	public static int magic(Player player) {
		return switch (aspect(player)) {
			case 1 -> CloverMagicData.findMagicType(ICE_ID);
			case 2 -> CloverMagicData.findMagicType(FIRE_ID);
			case 3 -> CloverMagicData.findMagicType(TWINS_ID);
			default -> -1;
		};
	}

	/**
	 * Slots outside 0–7 cost nothing.
	 */
	public static int cost(int maxMana, int spell) {
		return spell >= 0 && spell < 8 ? (int) Math.ceil(maxMana * COSTS[spell % 4] / 100.0D) : 0;
	}

	public static int cooldown(int spell) {
		return spell >= 0 && spell < 8 ? COOLDOWNS[spell % 4] : 0;
	}

	/**
	 * Slots 2 and 6 wait 12 ticks before casting; every other slot casts at once.
	 */
	public static int windup(int spell) {
		return spell % 4 == 2 ? 12 : 0;
	}

	/**
	 * Aspect 1 is always ice and aspect 2 never is; the combined aspect 3 uses ice for slots 0–3
	 * and fire for slots 4–7.
	 */
	private static boolean ice(Form form, int spell) {
		return form.aspect == 1 || form.aspect == 3 && spell < 4;
	}

	/**
	 * Returns the ticks until the slot is ready again, or 0 when there is no form, the magic is
	 * not the union's own, or the slot is out of range.
	 */
	public static int remaining(ServerPlayer player, int magic, int spell) {
		Form form = ACTIVE.get(player.getUUID());
		if (form == null || magic != magic(player) || spell < 0
				|| spell >= CloverMagicData.spellCount(magic))
			return 0;
		return (int) Math.max(0L, form.ready[spell] - time(player));
	}

	/**
	 * The overworld clock is the one time base for every stored timestamp here.
	 */
	private static long time(ServerPlayer player) {
		return player.server.overworld().getGameTime();
	}

	public static int cooldownRemaining(ServerPlayer player) {
		// Clamped so a stale or far-future stamp always reports between 0 and COOLDOWN.
		return Math.clamp(CloverTwinContracts.readyAt(player) - time(player), 0, COOLDOWN);
	}

	/**
	 * An active union always counts; otherwise the selected magic must be non-empty and must not
	 * be one of the two excluded ids.
	 */
	private static boolean manaUser(ServerPlayer player) {
		String magic = CloverMagicData.magicId(CloverMagicServerHandler.getActiveMagicType(player));
		return active(player) || !magic.isEmpty()
				&& !magic.equals("anti_magic")
				&& !magic.equals("copied_swords");
	}

	/**
	 * True while any other transformation-like state is on; tick also ends the union as soon as
	 * this turns true.
	 */
	private static boolean anotherForm(ServerPlayer player) {
		return CloverTransformationServerHandler.activeTransformationId(player) >= 0
				|| CloverNachtDevilHandler.mask(player) != 0
				|| CloverPhoenixWings.active(player)
				|| CloverValkyrieHandler.active(player)
				|| CloverMermaidHandler.active(player)
				|| CloverGravityHandler.flightActive(player);
	}

	public static void toggle(ServerPlayer player, int aspect) {
		if (CloverElfReincarnation.occupiesTransformationSlot(player, true))
			return;
		if (!player.isAlive() || player.isSpectator()
				|| !CloverTwinContracts.canActivate(player, aspect))
			return;
		// Choosing the aspect that is already active turns it off, which also restarts the
		// cooldown through end.
		if (aspect(player) == aspect) {
			end(player, true);
			return;
		}
		if (active(player)) {
			note(player, "End your current Union first.");
			return;
		}
		if (CloverRestraintGate.blocked(player) || LiebePowerLock.active(player))
			return;
		if (!manaUser(player)) {
			note(player, "Select a mana-based magic to enter this Union.");
			return;
		}
		if (anotherForm(player)) {
			note(player, "End your current form first.");
			return;
		}
		if (sealed(player)) {
			note(player, "Your devil magic is sealed.");
			return;
		}
		long now = time(player);
		long ready = CloverTwinContracts.readyAt(player);
		if (ready > now) {
			// Seconds are rounded up: 21 ticks left gives (21 + 19) / 20 = 2.
			note(player, "Devil Union cooldown: " + (ready - now + 19L) / 20L + "s");
			return;
		}
		// Entry costs 15% of max mana for the combined aspect and 10% otherwise, so max 300 costs
		// 45 or 30; a failed payment leaves no form.
		if (!CloverMagicServerHandler.trySpendMana(player,
				(int) Math.ceil(CloverProgressionData.maxMana(player) * (aspect == 3 ? 0.15D : 0.10D)),
				"Devil Union"))
			return;
		// Any half-charged spell from the previous magic is dropped before the union magic takes
		// over.
		CloverMagicServerHandler.cancelActiveSpellCharge(player);
		ACTIVE.put(player.getUUID(), new Form(player, aspect, now));
		appearance(player, aspect);
		// The cooldown is stamped at activation, and end stamps it again from the end time.
		CloverTwinContracts.cooldown(player, now + COOLDOWN);
		CloverTransformationServerHandler.updateDevilUnionFlight(player);
		CloverMagicServerHandler.syncState(player);
		CloverMagicServerHandler.syncSpellCooldowns(player);
		CloverSpiritServerHandler.sync(player);
		player.serverLevel().playSound(null, player.blockPosition(),
				SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.3F, 0.62F);
	}

	/**
	 * While a form exists every input is reported as handled; without one, only inputs naming a
	 * union magic are. Only action 0 does any work, and nothing is accepted while a wind-up is
	 * pending.
	 */
	public static boolean input(ServerPlayer player, int action, int magic, int spell) {
		Form form = ACTIVE.get(player.getUUID());
		if (form == null)
			return temporaryMagic(magic);
		if (action == 3)
			return true;
		if (magic != magic(player) || spell < 0 || spell >= CloverMagicData.spellCount(magic)
				|| sealed(player) || form.pending >= 0)
			return true;
		if (action == 0) {
			if (form.ready[spell] > time(player))
				return true;
			int amount = cost(CloverProgressionData.maxMana(player), spell);
			if (!CloverMagicServerHandler.trySpendMana(player, amount,
					CloverMagicData.spellName(magic, spell)))
				return true;
			// The slot's cooldown starts on the press, even when the cast itself is delayed.
			form.ready[spell] = time(player) + cooldown(spell);
			if (windup(spell) == 0)
				cast(player, form, spell);
			else {
				// tick casts the stored slot once game time reaches releaseAt.
				form.pending = spell;
				form.releaseAt = time(player) + windup(spell);
				Vec3 start = player.getEyePosition();
				if (ice(form, spell))
					form.ice.visual(2, start, start.add(0.0D, 1.20D, 0.0D), 0.55F, 12);
				else
					form.fire.visual(1, start, start.add(player.getLookAngle().scale(1.60D)),
							0.48F, 12);
				player.serverLevel().playSound(null, player.blockPosition(),
						SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.25F, 0.56F);
			}
			CloverMagicServerHandler.syncSpellCooldowns(player);
		}
		return true;
	}

	/**
	 * Slot % 4 picks the effect: 0 is a three-shot spread, 1 a grasp or shackle, 2 an eruption or
	 * torrent, and 3 a short defensive body state.
	 */
	private static void cast(ServerPlayer player, Form form, int spell) {
		Vec3 from = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		boolean ice = ice(form, spell);
		// Ice swings the right arm and fire the left, so a left-handed player casts ice with the
		// off hand.
		boolean mainArm = ice == (player.getMainArm() == HumanoidArm.RIGHT);
		player.swing(mainArm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
		// The damage multiplier is read with the full slot index, before it is reduced modulo 4
		// below.
		float output = CloverMagicServerHandler.castDamageMultiplier(
				player, magic(player), spell, CloverProgressionData.manaOutputMultiplier(player));
		spell %= 4;
		if (spell == 3) {
			// The ice body lasts 34 ticks and the fire body 18; defend reads and consumes it.
			form.bodyAspect = ice ? 1 : 2;
			form.bodyUntil = time(player) + (ice ? 34 : 18);
			player.serverLevel().playSound(null, player.blockPosition(),
					ice ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.FIRECHARGE_USE,
					SoundSource.PLAYERS, 1.1F, ice ? 0.82F : 0.52F);
			return;
		}
		player.serverLevel().playSound(null, player.blockPosition(),
				ice ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.BLAZE_SHOOT,
				SoundSource.PLAYERS, spell == 2 ? 1.8F : 1.04F, spell == 2 ? 0.59F : 0.87F);
		if (ice) {
			if (spell == 0) {
				// One budget map is shared by all three needles of this cast and passed to each
				// call.
				Map<UUID, Float> budget = new HashMap<>();
				// Three needles, angled -0.088, 0 and +0.088 radians of yaw.
				for (int i = -1; i <= 1; ++i)
					form.ice.unionNeedle(from, look.yRot(0.088F * i), 5.0F * output, budget);
			} else {
				// The ray stops at the first block collider, reaching at most 16 blocks for the
				// grasp or 19 for the eruption.
				Vec3 end = aim(player, from, look, spell == 1 ? 16.0D : 19.0D);
				LivingEntity target = aimedEnemy(player, from, end);
				// The grasp needs a target and otherwise only draws a line, while the eruption
				// lands on the target or at the ray's end.
				if (spell == 1) {
					if (target != null)
						form.ice.grasp(target, from, end, 7.0F * output);
					else
						form.ice.visual(1, from, end, 0.20F, 9);
				} else
					form.ice.unionEruption(target == null ? end : target.position(), 49.0F * output);
			}
		} else if (spell == 0) {
			Map<UUID, Float> budget = new HashMap<>();
			for (int i = -1; i <= 1; ++i)
				form.fire.unionBolt(from, look.yRot(0.070F * i), 5.0F * output, budget);
		} else if (spell == 1)
			form.fire.unionShackle(from, look, 7.0F * output);
		else
			form.fire.unionTorrent(from, look, 49.0F * output);
	}

	/**
	 * Returns the block hit point, or the full-range endpoint when the ray hits nothing.
	 */
	private static Vec3 aim(ServerPlayer player, Vec3 from, Vec3 look, double distance) {
		return player.level().clip(new ClipContext(from, from.add(look.scale(distance)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
	}

	/**
	 * Picks the nearest living, non-friendly enemy whose slightly inflated box crosses the
	 * segment, skipping the caster, armor stands and spell entities; returns null when none
	 * qualifies.
	 */
	private static LivingEntity aimedEnemy(ServerPlayer player, Vec3 from, Vec3 end) {
		return player.serverLevel().getEntitiesOfClass(LivingEntity.class,
				new AABB(from, end).inflate(1.20D),
				mob -> mob != player && mob.isAlive()
						&& !CloverBlackCrescentHandler.friendly(player, mob)
						&& !(mob instanceof ArmorStand)
						&& !CloverManaSenseServerHandler.isSpellEntity(mob)
						&& mob.getBoundingBox().inflate(0.12D).clip(from, end).isPresent())
				.stream()
				.min(Comparator.comparingDouble(player::distanceToSqr))
				.orElse(null);
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		Form form = ACTIVE.get(player.getUUID());
		if (form == null)
			return;
		long now = time(player);
		// Ticks left in the form, which depend on mastery through durationTicks.
		long remaining = durationTicks(player, form.aspect) - (now - form.start);
		if (!player.isAlive() || player.isSpectator() || remaining <= 0L
				|| anotherForm(player) || player.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)) {
			end(player, true);
			return;
		}
		// Once every 20 ticks the form drains 0.9% of max mana for the combined aspect or 0.6%
		// otherwise, carrying the fraction forward; at max 250 and aspect 1 that is 1.5, paying 1
		// and then 2.
		if ((now - form.start) % 20L == 0L) {
			double exact = CloverProgressionData.maxMana(player) * (form.aspect == 3 ? 0.009D : 0.006D)
					+ form.drainRemainder;
			int drain = (int) Math.floor(exact);
			form.drainRemainder = exact - drain;
			// Failing to pay the drain ends the form at once.
			if (!CloverMagicServerHandler.trySpendMana(player, drain, "Devil Union", false)) {
				end(player, true);
				return;
			}
			// Every 200 ticks the remaining time is shown, rounded up to whole seconds.
			if ((now - form.start) % 200L == 0L)
				note(player, "Devil Union: " + (remaining + 19L) / 20L + "s");
		}
		// Becoming sealed cancels a wound-up spell whose mana and cooldown were already spent.
		if (form.pending >= 0 && sealed(player))
			form.pending = -1;
		if (form.pending >= 0 && form.releaseAt <= now) {
			int spell = form.pending;
			form.pending = -1;
			cast(player, form, spell);
		}
		// Aspect bits: bit 1 runs the ice helper and bit 2 the fire helper, so aspect 3 runs both.
		if ((form.aspect & 1) != 0)
			form.ice.tick();
		if ((form.aspect & 2) != 0)
			form.fire.tick();
		// The aura is sent every third tick and adds body particles while the body state lasts.
		if (player.tickCount % 3 == 0)
			aura(player, form, now < form.bodyUntil);
	}

	/**
	 * The combined aspect counts as union tier 3 and either single aspect as tier 2, scaled by
	 * mastery value 4.
	 */
	private static int durationTicks(ServerPlayer player, int aspect) {
		int mastery = CloverProgressionData.masteryValue(player, 4);
		int equivalentUnion = aspect == 3 ? 3 : 2;
		return CloverTransformationData.durationTicks(equivalentUnion, mastery);
	}

	private static boolean sealed(ServerPlayer p) {
		return p.hasEffect(IxnetixModMobEffects.ANTI_MAGIC)
				|| CloverRestraintGate.blocked(p);
	}

	/**
	 * Draws five rising, sine-bobbed points per wing behind the player, the -1 wing in ice and the
	 * +1 wing in fire, each shown only if the aspect has that bit.
	 */
	private static void aura(ServerPlayer player, Form form, boolean body) {
		Vec3 at = player.getBoundingBox().getCenter();
		Vec3 back = player.getLookAngle().multiply(-1.0D, 0.0D, -1.0D).normalize();
		Vec3 side = back.cross(new Vec3(0.0D, 1.0D, 0.0D));
		for (int wing : new int[] { -1, 1 }) {
			boolean ice = wing < 0;
			if ((form.aspect & (ice ? 1 : 2)) == 0)
				continue;
			for (int i = 0; i < 5; ++i) {
				Vec3 point = at.add(back.scale(0.27D + i * 0.09D))
						.add(side.scale(wing * (0.28D + i * 0.19D)))
						.add(0.0D, 0.15D + i * 0.13D
								+ Math.sin(player.tickCount * 0.17D + i * 0.43D) * 0.19D, 0.0D);
				player.serverLevel().sendParticles(ice ? ICE : FIRE,
						point.x, point.y, point.z, 1, 0.04D, 0.04D, 0.04D, 0.0D);
			}
		}
		if (body)
			player.serverLevel().sendParticles(
					form.bodyAspect == 1 ? ParticleTypes.SNOWFLAKE : ParticleTypes.LARGE_SMOKE,
					at.x, at.y, at.z, 7, 0.41D, 0.62D, 0.41D, 0.025D);
	}

	/**
	 * Runs at high priority and ignores damage tagged to bypass invulnerability.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void defend(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return;
		Form form = ACTIVE.get(player.getUUID());
		if (form == null || form.bodyUntil <= time(player) || event.isCanceled())
			return;
		DamageSource source = event.getSource();
		// Anti-magic, Asta attackers and shared-cast attackers strip the body state without
		// blocking the hit.
		if ("anti_magic".equals(CloverSlashAdaptation.sourceAttribute(source))
				|| source.getEntity() instanceof AstaEntity
				|| source.getEntity() instanceof LivingEntity attacker
						&& CloverSharedCast.shared(attacker)) {
			form.bodyUntil = 0L;
			return;
		}
		// Melee means a living attacker striking directly, not through scaled spell damage or
		// star-infused magic.
		boolean melee = source.getEntity() instanceof LivingEntity
				&& source.getDirectEntity() == source.getEntity()
				&& !CloverScaledSpellDamage.applyingDamage()
				&& !CloverStarInfusion.magic(source);
		// The fire body lets non-melee hits through and stays up; the ice body blocks any hit that
		// reaches here.
		if (form.bodyAspect == 2 && !melee)
			return;
		form.bodyUntil = 0L;
		event.setCanceled(true);
		Vec3 at = player.getBoundingBox().getCenter();
		if (form.bodyAspect == 1) {
			for (int i = 0; i < 7; ++i) {
				double angle = i * Math.PI * 2.0D / 7.0D;
				Vec3 rim = at.add(Math.cos(angle) * 0.48D, -0.58D, Math.sin(angle) * 0.48D);
				form.ice.visual(1, rim, rim.add(Math.cos(angle) * 0.55D, 1.52D, Math.sin(angle) * 0.55D),
						0.18F, 12);
			}
		} else
			form.fire.visual(3, at, at.add(0.0D, 1.50D, 0.0D), 1.35F, 14);
		player.serverLevel().playSound(null, player.blockPosition(),
				form.bodyAspect == 1 ? SoundEvents.GLASS_BREAK : SoundEvents.FIRECHARGE_USE,
				SoundSource.PLAYERS, 1.2F, 0.74F);
		// The fire body dodges 0.73 blocks sideways of the look direction, tries the other side if
		// blocked, and skips the move if both are blocked; hurtMarked sends the new velocity to
		// the client.
		if (form.bodyAspect == 2) {
			Vec3 side = player.getLookAngle().cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize().scale(0.73D);
			if (!player.level().noCollision(player, player.getBoundingBox().move(side)))
				side = side.reverse();
			if (player.level().noCollision(player, player.getBoundingBox().move(side))) {
				player.setDeltaMovement(side.add(0.0D, 0.10D, 0.0D));
				player.hurtMarked = true;
			}
		}
		aura(player, form, true);
	}

	/**
	 * Removing the entry first makes repeated calls no-ops; death and logout pass false so no sync
	 * packets are sent.
	 */
	public static void end(ServerPlayer player, boolean sync) {
		Form form = ACTIVE.remove(player.getUUID());
		if (form == null)
			return;
		appearance(player, 0);
		form.ice.clear();
		form.fire.clear();
		CloverPoweredFlight.stop(player);
		CloverTransformationServerHandler.updateDevilUnionFlight(player);
		// The cooldown restarts from the end time, overwriting the stamp made at activation.
		CloverTwinContracts.cooldown(player, time(player) + COOLDOWN);
		if (sync) {
			CloverMagicServerHandler.syncState(player);
			CloverMagicServerHandler.syncSpellCooldowns(player);
			CloverSpiritServerHandler.sync(player);
		}
	}

	private static void note(ServerPlayer p, String text) {
		p.displayClientMessage(Component.literal(text), true);
	}

	private static void appearance(ServerPlayer player, int aspect) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new CloverTwinUnionAppearancePayload(player.getUUID(), aspect));
	}

	/**
	 * Sends a newly tracked player's current aspect, 0 when none, so viewers who arrive late draw
	 * the right form.
	 */
	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer viewer
				&& event.getTarget() instanceof ServerPlayer target)
			PacketDistributor.sendToPlayer(viewer,
					new CloverTwinUnionAppearancePayload(target.getUUID(), aspect(target)));
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent e) {
		if (e.getEntity() instanceof ServerPlayer p)
			end(p, false);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p)
			end(p, false);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
		if (e.getEntity() instanceof ServerPlayer p)
			end(p, true);
	}

	/**
	 * Drops every form without running end, so no cooldowns or appearance packets follow.
	 */
	@SubscribeEvent
	public static void stop(ServerStoppedEvent e) {
		ACTIVE.clear();
	}

	/**
	 * Holds per-activation state; a new instance is made on each toggle, so slot cooldowns reset
	 * between unions.
	 */
	private static final class Form {
		final int aspect;
		final long start;
		final CloverDemonIce ice;
		final CloverDemonFire fire;
		/**
		 * Game time at which each of the eight slots becomes ready again.
		 */
		final long[] ready = new long[8];
		/**
		 * The slot waiting on its wind-up, or -1 when none.
		 */
		int pending = -1;
		long releaseAt;
		long bodyUntil;
		/**
		 * 1 for the ice body and 2 for the fire body, set by cast for slot 3.
		 */
		int bodyAspect;
		/**
		 * The fraction of drain not yet paid, so small per-second drains add up exactly.
		 */
		double drainRemainder;

		Form(ServerPlayer player, int aspect, long now) {
			this.aspect = aspect;
			this.start = now;
			this.ice = new CloverDemonIce(player);
			this.fire = new CloverDemonFire(player);
		}
	}
}
