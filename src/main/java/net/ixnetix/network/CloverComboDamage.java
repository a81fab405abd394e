package net.ixnetix.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Caps the damage a combo deals to each victim at a budget scaled by the
 * attacker's maximum health, cumulative across every hit of the combo (see
 * {@link #limit}); once the budget is spent, further marked hits deal nothing.
 */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverComboDamage {
	/**
	 * Each instance is one combo budget. spent maps each victim's UUID to damage already dealt
	 * through sources marked by this instance.
	 */
	private final float fraction;
	private final Map<UUID, Float> spent = new HashMap<>();

	public CloverComboDamage(float fraction) {
		this.fraction = fraction;
	}

	/** A damage source that caps its instance at this combo's budget. */
	private static final class Source extends DamageSource {
		final CloverComboDamage combo;

		Source(DamageSource source, CloverComboDamage combo) {
			super(source.typeHolder(), source.getDirectEntity(), source.getEntity(), source.getSourcePosition());
			this.combo = combo;
		}
	}

	/** Marks a damage source so it shares this combo's cumulative budget. */
	public DamageSource mark(DamageSource source) {
		return new Source(source, this);
	}

	/**
	 * The budget is the fraction of the attacker's maximum health clamped to
	 * 1..100; a non-player attacking a player is further limited to the
	 * player's maximum health. Non-player victims receive double the budget.
	 */
	static float limit(LivingEntity attacker, LivingEntity victim, float fraction) {
		float scale = Math.clamp(attacker.getMaxHealth(), 1.0F, 100.0F);

		if (!(attacker instanceof Player) && victim instanceof Player) {
			scale = Math.min(scale, victim.getMaxHealth());
		}

		// Example: an attacker with 20 max health and fraction 0.5 gets 10 against a player and 20
		// against a mob. A mob attacker with 300 max health clamps to 100, then to 20 against a
		// player with 20 max health.
		return fraction * scale * (victim instanceof Player ? 1.0F : 2.0F);
	}

	/**
	 * HIGH priority runs before normal-priority listeners. The hit is only lowered, never raised.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void limitHit(LivingDamageEvent.Pre event) {
		if (!(event.getSource() instanceof Source source)
				|| !(source.getEntity() instanceof LivingEntity attacker)) {
			return;
		}

		LivingEntity victim = event.getEntity();
		float remaining = limit(attacker, victim, source.combo.fraction) - source.combo.spent.getOrDefault(victim.getUUID(), 0.0F);
		// remaining goes negative once the budget is overspent; clamping to zero makes such hits
		// deal nothing.
		event.setNewDamage(Math.min(event.getNewDamage(), Math.max(0.0F, remaining)));
	}

	@SubscribeEvent
	public static void recordHit(LivingDamageEvent.Post event) {
		// Post sees the damage actually dealt after every listener. Zero-damage hits are not
		// recorded.
		if (event.getSource() instanceof Source source && event.getNewDamage() > 0.0F) {
			source.combo.spent.merge(event.getEntity().getUUID(), event.getNewDamage(), Float::sum);
		}
	}
}
