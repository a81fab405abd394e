/*
 * Drives charge-and-release spellcasting for a possessed LivingEntity, using either BanditEntity
 * handlers or the boss kit. input takes the button state and the selected slot each call. A press
 * either casts at once or starts a charge, holding raises the output multiplier while mana covers
 * it, and releasing commits the cast. commit pays the mana and runs the native cast inside
 * CloverPossessedOutput.call, so the cast's damage scales by the chosen multiplier; it refunds the
 * mana if the cast reports failure.
 */
package net.ixnetix.network;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.BanditEntity;
import net.ixnetix.entity.CloverPossessedBossKit;
import net.ixnetix.magic.CloverLivingMana;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.magic.CloverMobManaData;
import net.ixnetix.progression.CloverProgressionData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Spell charging and casting input for a possessed body. */
public final class CloverPossessedCasting {
	private final LivingEntity body; private final CloverPossessedBossKit kit;
	/**
	 * slot is the selected spell and held is the button state from the previous input. ticks is
	 * the charge length (at most 40), output is the current multiplier, and committedOutput is the
	 * multiplier of the last successful cast.
	 */
	private int slot=0,ticks; private boolean held,charging; private float output=1f,committedOutput=1f;
	public CloverPossessedCasting(LivingEntity body,CloverPossessedBossKit kit){this.body=body;this.kit=kit;}
	public static int maximum(LivingEntity b){return b instanceof ServerPlayer p?CloverProgressionData.maxMana(p):b instanceof AstaEntity?Math.max(1,b.getPersistentData().contains("ixnetix_anti_magic_max")?b.getPersistentData().getInt("ixnetix_anti_magic_max"):6000):b instanceof Mob m?CloverMobManaData.maxMana(m):0;}
	public static int mana(LivingEntity b){return b instanceof ServerPlayer p?CloverMagicServerHandler.getCurrentMana(p):CloverLivingMana.current(b,maximum(b));}
	/**
	 * Non-players never go below 0.75, the multiplier a charge starts at.
	 */
	public static double cap(LivingEntity b){return b instanceof Player p?CloverProgressionData.manaOutputMultiplier(p):Math.max(.75,CloverSoulChainStats.value(b,"output",b.getPersistentData().contains("ixnetix_mana_output")?b.getPersistentData().getDouble("ixnetix_mana_output"):1));}
	private CloverPuppetSpellInfo nativeInfo(int s){return body instanceof BanditEntity b?CloverBanditServerHandler.possessedSpellInfo(b,s):kit.info(s);}
	/**
	 * Maps the slot's spell name to a {magic, spell} pair by scanning every spell of every magic,
	 * and returns null when the name is not in the catalog.
	 */
	private int[] catalog(int s){String name=body instanceof BanditEntity b?CloverBanditServerHandler.possessedSpellName(b,s):kit.name(s);for(int m=0;m<CloverMagicData.magicTypeCount();m++)for(int i=0;i<CloverMagicData.spellCount(m);i++)if(CloverMagicData.spellName(m,i).equals(name))return new int[]{m,i};return null;}
	/**
	 * A native cost above zero wins; otherwise the catalog base cost is used, or 10 when the spell
	 * is not in the catalog.
	 */
	private int cost(int s){int nativeCost=nativeInfo(s).cost();int[] c=catalog(s);return nativeCost>0?nativeCost:c==null?10:CloverMagicData.baseSpellManaCost(c[0],c[1]);}
	private boolean chargeable(int s){int[] c=catalog(s);return c==null||CloverMagicData.supportsSpellCharging(c[0],c[1]);}
	/**
	 * Switching slots drops any charge and records the button state, so a press carried over does
	 * not fire the new slot.
	 */
	public void input(boolean down,int selected,LivingEntity target){if(selected!=slot){cancel();slot=selected;held=down;return;}
		if(down&&!held){CloverPuppetSpellInfo info=nativeInfo(slot);if(info.cooldown()==0&&info.remaining()==0&&mana(body)>=cost(slot)){if(chargeable(slot)){charging=true;ticks=1;output=.75f;}else commit(target,1f);}}
		else if(down&&charging){int next=Math.min(40,ticks+1);double proposed=CloverProgressionData.spellChargeMultiplierForTicks(cap(body),next,40);int total=cost(slot)+(int)Math.ceil(Math.max(0,proposed-1)*cost(slot));if(mana(body)>=total){ticks=next;output=(float)proposed;}if(mana(body)<cost(slot))cancel();}
		else if(!down&&held&&charging){charging=false;commit(target,output);ticks=0;}held=down;}
	/**
	 * The base is paid here only when the native spell reports cost 0. For example, base 100 at
	 * multiplier 1.5 pays 150 when the native cost is 0, while a native cost of 80 at 1.5 pays
	 * just the extra 40.
	 */
	private void commit(LivingEntity target,float multiplier){int base=cost(slot),extra=(int)Math.ceil(Math.max(0,multiplier-1)*base),ownCost=nativeInfo(slot).cost(),payment=extra+(ownCost==0?base:0);if(nativeInfo(slot).cooldown()>0||nativeInfo(slot).remaining()>0||mana(body)<base+extra)return;CloverLivingMana.set(body,mana(body)-payment);float previous=output;output=multiplier;boolean ok=CloverPossessedOutput.call(body,multiplier,()->body instanceof BanditEntity b?CloverBanditServerHandler.castPossessed(b,target,slot):kit.cast(slot,target));if(!ok){CloverLivingMana.set(body,mana(body)+payment);output=previous;}else committedOutput=multiplier;}
	/**
	 * The kit's tick runs with the last committed multiplier as the active output.
	 */
	public void tick(){CloverPossessedOutput.call(body,committedOutput,()->{kit.tick();return true;});}
	public boolean charging(){return charging;} public int ticks(){return ticks;} public double output(){return output;}
	public CloverPuppetSpellInfo info(int selected){CloverPuppetSpellInfo i=nativeInfo(selected);return new CloverPuppetSpellInfo(cost(selected),i.cooldown(),i.cast(),i.remaining());}
	public void cancel(){charging=false;ticks=0;held=false;}
}
