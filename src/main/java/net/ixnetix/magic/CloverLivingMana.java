/*
 * Reads and writes the current mana of a living entity through one interface. current and set
 * check the same four character types in the same order, then the bandit profile, then the
 * entity's persistent "ixnetix_mana" tag.
 */
package net.ixnetix.magic;

import net.ixnetix.entity.MagnaSwingEntity;
import net.ixnetix.entity.MereoleonaEntity;
import net.ixnetix.entity.NoelleSilvaEntity;
import net.ixnetix.entity.YunoGrinberryallEntity;
import net.ixnetix.network.CloverBanditServerHandler;
import net.minecraft.world.entity.LivingEntity;

public final class CloverLivingMana {
    public static int current(LivingEntity entity, int maximum) {
        int mana;
        if (entity instanceof YunoGrinberryallEntity yuno) mana = yuno.currentMana();
        else if (entity instanceof NoelleSilvaEntity noelle) mana = noelle.currentMana();
        else if (entity instanceof MagnaSwingEntity magna) mana = magna.currentMana();
        else if (entity instanceof MereoleonaEntity mereoleona) mana = mereoleona.currentMana();
        else {
            CloverBanditServerHandler.ManaSenseProfile bandit = CloverBanditServerHandler.manaSenseProfile(entity);
            // An entity with neither a bandit profile nor the tag counts as full and reports
            // maximum.
            mana = bandit != null ? bandit.mana()
                    : entity.getPersistentData().contains("ixnetix_mana")
                    ? entity.getPersistentData().getInt("ixnetix_mana") : maximum;
        }
        // The clamp also covers typed sources; a stored 150 with maximum 100 reads as 100.
        return Math.clamp(mana, 0, maximum);
    }

    public static void set(LivingEntity entity, int mana) {
        // Only negatives are clamped here, and the upper bound is applied when reading. The tag
        // below is written for every entity before any type-specific setter runs.
        mana = Math.max(0, mana);
        entity.getPersistentData().putInt("ixnetix_mana", mana);
        if (entity instanceof YunoGrinberryallEntity yuno) yuno.setCurrentMana(mana);
        else if (entity instanceof NoelleSilvaEntity noelle) noelle.setCurrentMana(mana);
        else if (entity instanceof MagnaSwingEntity magna) magna.setCurrentMana(mana);
        else if (entity instanceof MereoleonaEntity mereoleona) mereoleona.setCurrentMana(mana);
        else if (CloverBanditServerHandler.manaSenseProfile(entity) != null) {
            // current reads bandits through their profile, not through either tag.
            entity.getPersistentData().putDouble("ixnetix_bandit_mana", mana);
        }
    }

    private CloverLivingMana() {}
}
