/*
 * Keeps a static "current caster" scope that call sets and restores. Entities owned by that caster
 * that join a server level during the scope are tagged with the output. Incoming damage is then
 * multiplied by that tag, or by the active output when the damage is magic or scaled spell damage
 * from the caster itself.
 */
package net.ixnetix.network;

import java.util.function.BooleanSupplier;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Scales damage from spells cast by a possessed body by the output it was cast with. */
@EventBusSubscriber(modid = "ixnetix")
public final class CloverPossessedOutput {
    private static final String KEY = "ixnetix_possessed_output";
    private static LivingEntity caster; private static float output = 1f;
    public static float current(LivingEntity body){return caster==body?output:1f;}
    /**
     * Restores the previous caster and output in finally, so nested calls unwind correctly even if
     * the action throws.
     */
    public static boolean call(LivingEntity b,float value,BooleanSupplier action){LivingEntity old=caster;float prior=output;caster=b;output=value;try{return action.getAsBoolean();}finally{caster=old;output=prior;}}
    @SubscribeEvent public static void spawn(EntityJoinLevelEvent e){if(caster!=null&&!e.getLevel().isClientSide()&&e.getEntity()!=caster&&caster.getUUID().equals(CloverProjectileInteractions.owner(e.getEntity())))e.getEntity().getPersistentData().putFloat(KEY,output);}
    /**
     * A tagged direct entity takes precedence, so a projectile keeps its multiplier after the
     * scope has ended.
     */
    @SubscribeEvent public static void damage(LivingIncomingDamageEvent e){Entity direct=e.getSource().getDirectEntity();float scale=direct!=null&&direct.getPersistentData().contains(KEY)?direct.getPersistentData().getFloat(KEY):caster!=null&&e.getSource().getEntity()==caster&&(CloverScaledSpellDamage.applyingDamage()||e.getSource().is(DamageTypes.INDIRECT_MAGIC)||e.getSource().is(DamageTypes.MAGIC))?output:1f;if(scale!=1f)e.setAmount(e.getAmount()*scale);}
}
