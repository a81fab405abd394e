/*
 * Times a temporary awakened state kept in the player's persistent data. awaken writes an expiry
 * game time and two side flags, then applies armor, damage and speed boosts. The per-player tick
 * reapplies the boosts while the state lasts and clears the keys and boosts once it expires or the
 * player dies. When the source magic is beast, awaken switches the player to the demon beast
 * magic, and expiry switches back to beast only if that magic is still selected.
 */
package net.ixnetix.network;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpellProgressionData;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverEvilEye {
	private static final String UNTIL = "ixnetix_evil_eye_until";
	public static final ResourceLocation MARK = ResourceLocation.parse("ixnetix:evil_eye");
	public static final int MYTHICAL = CloverMagicData.findMagicType("demon_beast");
	private static final String COPY_EYE = "ixnetix_copy_evil_eye";

	public static boolean active(ServerPlayer p) { return p != null && p.getPersistentData().getLong(UNTIL) > p.level().getGameTime(); }
	public static boolean copyEyeActive(ServerPlayer player) { return active(player) && player.getPersistentData().getBoolean(COPY_EYE); }
/**
 * All three boosts share the MARK id, so adding is skipped when a modifier with that id is already
 * present and removal takes it off by id; an attribute the player lacks is ignored.
 */
private static void modifier(ServerPlayer p, Holder<Attribute> key, double amount, AttributeModifier.Operation operation, boolean on) { AttributeInstance a=p.getAttribute(key); if(a==null) return; if(!on) a.removeModifier(MARK); else if(!a.hasModifier(MARK)) a.addTransientModifier(new AttributeModifier(MARK, amount, operation)); }
	private static void stats(ServerPlayer p, boolean on) {
		modifier(p, Attributes.ARMOR, 8D, AttributeModifier.Operation.ADD_VALUE, on);
		modifier(p, Attributes.ATTACK_DAMAGE, 0.60D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, on);
		modifier(p, Attributes.MOVEMENT_SPEED, 0.20D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, on);
	}
public static boolean grantsBeastSpells(ServerPlayer p){return active(p)&&!p.getPersistentData().getBoolean("evil_eye_other_attribute");}
	public static void awaken(ServerPlayer p, int magicType) {
		boolean beast = "beast".equals(CloverMagicData.magicId(magicType));
		p.getPersistentData().putBoolean("evil_eye_other_attribute", !beast);
		p.getPersistentData().putBoolean(COPY_EYE, "copy".equals(CloverMagicData.magicId(magicType)));
		int mastery = CloverSpellProgressionData.level(p, magicType, CloverMagicData.findSpell(magicType, "Evil Eye"));
		// The 2400-tick base grows 3% per mastery level above 1: at mastery 5, 2400 × 1.12 = 2688
		// ticks.
		int duration = Math.round(2400F * (1F + 0.03F * (mastery - 1)));
		p.getPersistentData().putLong(UNTIL, p.level().getGameTime() + duration);
		stats(p, true);
		if (beast) CloverMagicServerHandler.selectMagic(p, MYTHICAL);
	}

	@SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
		// Players who never awakened have no UNTIL key and skip all work here.
		if (!(event.getEntity() instanceof ServerPlayer p) || !p.getPersistentData().contains(UNTIL)) return;
		// Calling stats every tick adds nothing when the modifiers are already present, because
		// modifier checks hasModifier first.
		if (active(p) && p.isAlive()) { stats(p, true); return; }
		p.getPersistentData().remove(UNTIL);
		p.getPersistentData().remove(COPY_EYE);
		stats(p, false);
		// The flag is read before it is removed on the next line; reversing the order would always
		// make beast true.
		boolean beast = !p.getPersistentData().getBoolean("evil_eye_other_attribute");
		p.getPersistentData().remove("evil_eye_other_attribute");
if(beast&&CloverMagicServerHandler.getActiveMagicType(p)==MYTHICAL)CloverMagicServerHandler.selectMagic(p, CloverMagicData.findMagicType("beast"));
		CloverMagicServerHandler.syncState(p);
	}
}
