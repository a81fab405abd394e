/*
 * Puts a temporary summoned sword into the main hand of a player or a Patry entity, fires a thrust
 * of light from the hand, and awards damage XP when the sword lands a hit. The sword's custom data
 * holds an owner UUID and an expiry game tick, and `isSummoned` checks both. A player summon
 * should run `prepare` first, then `summon`, which moves the held item aside before `equip` builds
 * the sword. `onDamage` uses `isStrike` to spot hits made with a live sword, then reads the stored
 * Patry flag to choose which spell earns the XP.
 */
package net.ixnetix.network;

import net.ixnetix.entity.PatryEntity;
import net.ixnetix.init.CloverGravityItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverLemielLightSword {
	/**
	 * Spell index within `light_lemiel` that this class handles; it is also the visual id passed
	 * to `windup` and to the thrust's `Blast`.
	 */
	public static final int SPELL = 2;
	/**
	 * Game ticks added to the current game time to form the Expires stamp: at the standard 20
	 * ticks per second, 240 gives a 12-second sword.
	 */
	public static final int LIFETIME = 240;
	private static final double THRUST_RANGE = 13.0;
	private static final float THRUST_DAMAGE = 25.0F;
	/**
	 * Gold dust colour as RGB floats, with a particle scale of 0.95.
	 */
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.73F, 0.22F), 0.95F);

	private CloverLemielLightSword() {
	}

	public static boolean matches(int magicType, int spell) {
		return spell == SPELL && "light_lemiel".equals(CloverMagicData.magicId(magicType));
	}

	/**
	 * Matches by spell name under plain "light" magic rather than by index, so it does not depend
	 * on where "Judgment Blade" sits in the spell list.
	 */
	public static boolean judgmentBlade(int magicType, int spell) {
		return "light".equals(CloverMagicData.magicId(magicType))
				&& "Judgment Blade".equals(CloverMagicData.spellName(magicType, spell));
	}

	/**
	 * A stack counts only if it is the Lemiel sword item, its Owner matches the given entity, and
	 * the game time is strictly before Expires. A tag with no Expires reads as 0, so it fails the
	 * check, and an expired sword stops counting without being removed.
	 */
	public static boolean isSummoned(LivingEntity owner, ItemStack stack) {
		if (!stack.is(CloverGravityItems.LEMIEL_LIGHT_SWORD.get()))
			return false;
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,
				net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
		return tag.hasUUID("Owner") && owner.getUUID().equals(tag.getUUID("Owner"))
				&& tag.getLong("Expires") > owner.level().getGameTime();
	}

	/**
	 * Counts only player-attack damage dealt while the hand chosen by `attackHand` holds a live
	 * sword that the attacker owns.
	 */
	static boolean isStrike(DamageSource source, ServerPlayer owner) {
		if (!source.is(DamageTypeTags.IS_PLAYER_ATTACK))
			return false;
		var base = CloverCombatServerHandler.attackHand(owner);
		return isSummoned(owner, owner.getItemInHand(base));
	}

	/**
	 * Blocks a second summon while any live sword owned by the player sits anywhere in the
	 * inventory; expired ones do not block. If the main hand is occupied, a free slot is required
	 * because `summon` moves the held item there. `getFreeSlot` returns -1 when the inventory is
	 * full.
	 */
	public static boolean prepare(ServerPlayer player, boolean feedback) {
		var inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++)
			if (isSummoned(player, inv.getItem(i))) {
				if (feedback)
					player.displayClientMessage(Component.literal("Light Sword is already summoned"), true);
				return false;
			}
		if (!player.getMainHandItem().isEmpty() && inv.getFreeSlot() < 0) {
			if (feedback)
				player.displayClientMessage(
						Component.literal("Make one inventory slot free for your held item"), true);
			return false;
		}
		return true;
	}

	/**
	 * Raises the casting-hand point by 0.39 times the caster's scale, so a scale of 1 lifts it
	 * 0.39 blocks.
	 */
	public static Vec3 thrustHand(LivingEntity caster, Vec3 eye, Vec3 look, float yaw) {
		return CloverLampOfAvior.castingHand(caster, eye, look, yaw)
				.add(0.0, 0.39 * caster.getScale(), 0.0);
	}

	public static void windup(LivingEntity caster, int held, double items) {
		CloverLampOfAvior.windup(caster, held, items, SPELL);
	}

	public static void thrust(LivingEntity caster, float stage, double items) {
		windup(caster, 0, 1.0);
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 eye = caster.getEyePosition(), look = caster.getLookAngle();
		Vec3 hand = thrustHand(caster, eye, look, caster.getYRot());
		// The eye-to-hand ray is clipped against the world, then the hit point is pulled 1.5% back
		// toward the eye so the thrust does not start inside a block.
		Vec3 mouth = CloverLampOfAvior.clip(level, caster, eye, hand).getLocation().lerp(eye, 0.015);
		float radius = CloverLampOfAvior.scale(items);
		// For example, a radius of 1.5 from `scale(items)` gives a range of 13 × 1.5 = 19.5.
		double range = THRUST_RANGE * radius;
		Vec3 aim = CloverLampOfAvior.aimPoint(level, caster, range);
		Vec3 direction = aim.subtract(mouth);
		// The dot product is taken before normalising. If the aim point lies behind or beside the
		// look direction, the thrust falls back to the plain look vector.
		if (direction.dot(look) <= 0.1)
			direction = look;
		else
			direction = direction.normalize();
		level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F,
				1.42F);
		level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F,
				1.65F);
		// Damage grows linearly with stage: stage 0.8 deals 25 × 0.8 = 20.
		CloverLampOfAvior.discharge(level, caster, mouth, direction,
				new CloverLampOfAvior.Blast(range, radius, THRUST_DAMAGE * stage, SPELL), true);
	}

	/**
	 * Requires `prepare` to have returned true; otherwise `getFreeSlot` may return -1 for a
	 * non-empty hand. The held item is stored before `equip` overwrites the main hand, and
	 * `broadcastChanges` pushes the changed slots to the client.
	 */
	static void summon(ServerPlayer player, float charge, boolean patry) {
		ItemStack held = player.getMainHandItem();
		var inv = player.getInventory();
		if (!held.isEmpty())
			inv.setItem(inv.getFreeSlot(), held);
		equip(player, charge, patry);
		inv.setChanged();
		player.containerMenu.broadcastChanges();
	}

	public static boolean summonForPatry(PatryEntity patry) {
		int type = CloverMagicData.findMagicType("light");
		int spell = CloverMagicData.findSpell(type, "Judgment Blade");
		// Because of short-circuiting, mana is spent only when the hand is already empty. The cost
		// is the base cost of light's "Judgment Blade".
		if (!patry.getMainHandItem().isEmpty()
				|| !patry.spendMana(CloverMagicData.baseSpellManaCost(type, spell)))
			return false;
		equip(patry, 1.0F, true);
		return true;
	}

	private static void equip(LivingEntity owner, float charge, boolean patry) {
		ServerLevel level = (ServerLevel) owner.level();
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Owner", owner.getUUID());
		// Only the owner's UUID and the expiry tick are written; `isSummoned` rechecks both on
		// every use.
		tag.putLong("Expires", level.getGameTime() + LIFETIME);
		ItemStack sword = new ItemStack(CloverGravityItems.LEMIEL_LIGHT_SWORD.get());
		if (patry) {
			// `onDamage` reads this flag to credit XP to light/Judgment Blade instead of
			// `light_lemiel`/`SPELL`.
			tag.putBoolean("Patry", true);
			sword.set(DataComponents.ITEM_NAME, Component.literal("Judgment Blade"));
		}
		sword.set(DataComponents.CUSTOM_DATA,
				net.minecraft.world.item.component.CustomData.of(tag));
		// Removing both durability components means the sword never wears out during its lifetime.
		sword.remove(DataComponents.MAX_DAMAGE);
		sword.remove(DataComponents.DAMAGE);
		// Attack damage bonus is 8 × charge − 3: charge 1 gives 5, and charge 0.5 gives 1. Attack
		// speed is −2.1.
		sword.set(DataComponents.ATTRIBUTE_MODIFIERS,
				SwordItem.createAttributes(Tiers.IRON, 8.0F * charge - 3.0F, -2.1F));
		owner.setItemInHand(InteractionHand.MAIN_HAND, sword);
		// Spark burst appears 0.65 blocks ahead of the eye and 0.32 blocks below it.
		Vec3 center = owner.getEyePosition().add(owner.getLookAngle().scale(0.65))
				.add(0.0, -0.32, 0.0);
		sparks(level, center, 22, 0.24, 0.35);
		level.playSound(null, owner.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.65F,
				1.75F);
	}

	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		// Ignores damage from non-player sources, hits whose final damage is zero, and hits not
		// made with the attacker's own live sword.
		if (!(event.getSource().getEntity() instanceof ServerPlayer player)
				|| event.getNewDamage() <= 0.0F || !isStrike(event.getSource(), player))
			return;
		LivingEntity target = event.getEntity();
		// Sparks are placed 18% of the way from the target's centre toward the attacker's eye, so
		// they show on the near side.
		Vec3 impact = target.getBoundingBox().getCenter().lerp(player.getEyePosition(), 0.18);
		sparks(player.serverLevel(), impact, 14, 0.34, 0.2);
		player.serverLevel().playSound(null, target.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
				SoundSource.PLAYERS, 0.65F, 1.8F);
		ItemStack held = player.getItemInHand(CloverCombatServerHandler.attackHand(player));
		CompoundTag tag = held.getOrDefault(DataComponents.CUSTOM_DATA,
				net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
		boolean patry = tag.getBoolean("Patry");
		int type = CloverMagicData.findMagicType(patry ? "light" : "light_lemiel");
		// XP equals the final damage after reductions, as reported by the Post event.
		CloverSpellProgressionData.addDamageXp(player, type,
				patry ? CloverMagicData.findSpell(type, "Judgment Blade") : SPELL, event.getNewDamage());
	}

	public static void dissipate(ServerPlayer player) {
		Vec3 center = player.getEyePosition().add(player.getLookAngle().scale(0.55)).add(0.0, -0.33, 0.0);
		sparks(player.serverLevel(), center, 12, 0.2, 0.32);
	}

	/**
	 * Dust particles have zero speed; electric sparks use count / 3 with integer division (22 → 7,
	 * 14 → 4, 12 → 4) and a speed of 0.07.
	 */
	private static void sparks(ServerLevel level, Vec3 center, int count, double spread, double vertical) {
		level.sendParticles(GOLD, center.x, center.y, center.z, count, spread, vertical, spread, 0.0);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, count / 3,
				spread, vertical, spread, 0.07);
	}
}
