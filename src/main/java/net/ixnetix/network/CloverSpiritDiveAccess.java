/*
 * Decides whether a server player may enter or stay in a spirit dive form and use the spirit_wind
 * magic, based on their spirit bond, spirit dive armour and creative mode. The active form index
 * is read from the "ixnetix_active_transformation" persistent value minus one. The death handler
 * and tick end the form once these checks fail, and tick also resyncs magic state when the active
 * magic is no longer usable.
 */
package net.ixnetix.network;

import net.ixnetix.init.CloverSpiritDiveItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.progression.CloverSpiritData;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "ixnetix")
public final class CloverSpiritDiveAccess {
    /**
     * Only server players whose stored value gives a spirit dive form are affected; the form is
     * ended quietly with no extra effect flag.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (!(e.getEntity() instanceof ServerPlayer p) || !CloverTransformationData.isSpiritDive(p.getPersistentData().getInt("ixnetix_active_transformation") - 1)) return; CloverTransformationServerHandler.endTransformation(p, p.getPersistentData().getInt("ixnetix_active_transformation") - 1, " ended", false); }
    public static int magic() { return CloverMagicData.findMagicType("spirit_wind"); }
    public static boolean owns(ServerPlayer p) { return CloverMagicData.isUnlocked(CloverMagicServerHandler.getUnlockedMagicMask(p), magic()); }
    public static boolean unlocked(ServerPlayer p, int form) {
        // A null player or a form index that is not a spirit dive form is rejected before the
        // spirit ledger is read.
        if (p == null || !CloverTransformationData.isSpiritDive(form)) return false;
        CloverSpiritData ledger = CloverSpiritData.get(p.server);
        CloverSpiritData.Spirit spirit = ledger.spirit(p.getUUID());
        if (spirit == CloverSpiritData.Spirit.LEVIATHAN) return false;
        // Creative players need only a bound spirit or ownership of the magic, and may only take
        // form 13.
        if (p.isCreative()) return (spirit != null || owns(p)) && form == 13;
        // Survival players must pick exactly the form their bond allows: for example, 60 percent
        // gives 12, so form 7 is refused, and below 25 percent gives -1, so every form fails.
        return spirit != null && form == formForBond(ledger.bondPercent(p.getUUID()));
    }
    // Spirit dive form allowed by the given bond percentage, or -1 if none.
    public static int formForBond(int percent) { return percent >= 100 ? 13 : percent >= 50 ? 12 : percent >= 25 ? 7 : -1; }
    /**
     * Both the helmet and the chestplate must be the spirit dive items; the other slots are not
     * checked.
     */
    public static boolean equipped(Player p) { return p.getItemBySlot(EquipmentSlot.HEAD).is((Item) CloverSpiritDiveItems.HELMET.get()) && p.getItemBySlot(EquipmentSlot.CHEST).is((Item) CloverSpiritDiveItems.CHESTPLATE.get()); }
    public static boolean active(Player p) { return p != null && CloverTransformationData.isSpiritDive(p.getPersistentData().getInt("ixnetix_active_transformation") - 1) && equipped(p); }
    /**
     * Any magic other than spirit_wind passes. For spirit_wind, since && binds tighter than ||, a
     * copy or creative mode is enough; otherwise the player must own it, be in an equipped dive
     * and be bound to Sylph.
     */
    public static boolean canUse(ServerPlayer p, int magic) { return magic != magic() || CloverCopyMagic.copied(p, magic) || p.isCreative() || owns(p) && active(p) && CloverSpiritData.get(p.server).spirit(p.getUUID()) == CloverSpiritData.Spirit.SYLPH; }
    /**
     * The form ends when it is no longer unlocked for the current bond or the armour is removed;
     * the magic check then runs on every call.
     */
    public static void tick(ServerPlayer p) { if (CloverTransformationData.isSpiritDive(p.getPersistentData().getInt("ixnetix_active_transformation") - 1) && (!unlocked(p, p.getPersistentData().getInt("ixnetix_active_transformation") - 1) || !equipped(p))) CloverTransformationServerHandler.endTransformation(p, p.getPersistentData().getInt("ixnetix_active_transformation") - 1, " ended", false); if (!canUse(p, CloverMagicServerHandler.getActiveMagicType(p))) CloverMagicServerHandler.syncState(p); }
}
