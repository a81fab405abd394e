/*
 * Runs the relic ritual on a devil binding altar. begin checks the player, the altar slots, the
 * difficulty and the surrounding House Faust structure, then stores a ritual tag in the altar's
 * persistent data, and tick advances the ritual each game tick from that tag alone. The ritual is
 * cancelled as soon as its owner, offerings or conditions stop matching. Otherwise particles
 * channel from age 55, and at age 150 the owner is passed to CloverTwinTrials.enter and the
 * offered relics go back to them. The tag stays, marked Released, until the age passes 185.
 */
package net.ixnetix.ritual;

import net.ixnetix.block.entity.DevilBindingAltarBlockEntity;
import net.ixnetix.init.CloverDevilRelicItems;
import net.ixnetix.worldgen.CloverFaustHouse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Altar ritual that channels the offered relics and then sends their owner into the devil trial. */
public final class CloverTwinRitual {
    /**
     * Aspect bits combine as masks (3 means both) and also serve as the altar slot index of the
     * matching relic.
     */
    public static final int FROST = 1;
    public static final int CINDER = 2;
    private static final String STATE = "ixnetix_twin_ritual";
    /**
     * Ages in ticks after Start: at RELEASE_TICK the trial is entered, and past FINISH_TICK the
     * stored state is dropped.
     */
    private static final int RELEASE_TICK = 150;
    private static final int FINISH_TICK = 185;
    private static final DustParticleOptions ICE = new DustParticleOptions(new Vector3f(.30F, .74F, 1F), .95F);
    private static final DustParticleOptions FIRE = new DustParticleOptions(new Vector3f(.92F, .035F, .42F), 1.15F);
    private static final DustParticleOptions COAL = new DustParticleOptions(new Vector3f(.09F, .01F, .13F), 1.42F);

    private CloverTwinRitual() {
    }

    public static int slot(ItemStack stack) {
        if (stack.is((Item) CloverDevilRelicItems.FROSTHORN.get())) return FROST;
        if (stack.is((Item) CloverDevilRelicItems.CINDERCLAW.get())) return CINDER;
        // Any other stack, including an empty one, gives -1.
        return -1;
    }

    public static CompoundTag state(DevilBindingAltarBlockEntity altar) {
        // If the tag is missing, an empty compound is returned.
        return altar.getPersistentData().getCompound(STATE);
    }

    public static boolean active(DevilBindingAltarBlockEntity altar) {
        return altar.getPersistentData().contains(STATE);
    }

    /**
     * Slot 1 must hold the frost relic and slot 2 the cinder relic; a relic in the wrong slot
     * counts for nothing. For example, both in their correct slots give 1 | 2 = 3.
     */
    private static int offerings(DevilBindingAltarBlockEntity altar) {
        return (slot(altar.getItem(1)) == FROST ? FROST : 0)
                | (slot(altar.getItem(2)) == CINDER ? CINDER : 0);
    }

    public static boolean begin(DevilBindingAltarBlockEntity altar, ServerPlayer player) {
        // Slot 0 must be empty, and tick checks the same rule on every step.
        if (!(altar.getLevel() instanceof ServerLevel level) || player.level() != level || !player.isAlive()
                || player.isSpectator() || !altar.stillValid(player) || active(altar) || !altar.getItem(0).isEmpty()) return false;
        CompoundTag old = altar.getPersistentData();
        // A ritual_start time in the altar's data blocks a new ritual for 240 ticks after it.
        if (old.contains("ritual_start")
                && level.getGameTime() - old.getLong("ritual_start") <= 240L) return false;
        int aspects = offerings(altar);
        if (aspects == 0) return false;
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            feedback(player, "peaceful");
            return false;
        }
        StructureStart structure = CloverFaustHouse.at(level, altar.getBlockPos());
        if (!structure.isValid()) {
            feedback(player, "faust_required");
            return false;
        }
        BlockPos center = CloverFaustHouse.ritualCenter(structure);
        // Refused while CloverTwinTrials reports this center unavailable.
        if (!CloverTwinTrials.available(player, center)) {
            feedback(player, "already_present");
            return false;
        }

        CompoundTag ritual = new CompoundTag();
        ritual.putInt("Aspects", aspects);
        ritual.putLong("Start", level.getGameTime());
        // The center is packed into a long so that tick can rebuild it with BlockPos.of.
        ritual.putLong("Center", center.asLong());
        ritual.putFloat("Radius", 14F);
        ritual.putUUID("Owner", player.getUUID());
        // active() tests for this key, so storing it is what starts the ritual.
        old.put(STATE, ritual);
        altar.setChanged();
        level.playSound(null, center, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.2F, 0.64F);
        return true;
    }

    public static void tick(DevilBindingAltarBlockEntity altar, ServerLevel level) {
        if (!active(altar)) return;
        CompoundTag ritual = state(altar);
        long age = level.getGameTime() - ritual.getLong("Start");
        // A negative age or an age past FINISH_TICK drops the state, and this is also how a
        // released ritual ends.
        if (age < 0 || age > FINISH_TICK) {
            clear(altar);
            return;
        }
        // Once released, the ritual only waits for the age limit and makes no further checks.
        if (ritual.getBoolean("Released")) return;

        BlockPos center = BlockPos.of(ritual.getLong("Center"));
        Player player = ritual.hasUUID("Owner") ? level.getPlayerByUUID(ritual.getUUID("Owner")) : null;
        int aspects = ritual.getInt("Aspects");
        // The ritual is cancelled and the relics stay in the altar if the owner is offline, dead
        // or spectating, or more than 48 blocks from the center. It is also cancelled if the
        // offerings changed, slot 0 holds an item, or the difficulty is Peaceful.
        if (!(player instanceof ServerPlayer owner) || !owner.isAlive() || owner.isSpectator()
                || owner.distanceToSqr(Vec3.atCenterOf(center)) > 48D * 48D
                || offerings(altar) != aspects || !altar.getItem(0).isEmpty()
                || level.getDifficulty() == Difficulty.PEACEFUL) {
            clear(altar);
            return;
        }

        if (age >= RELEASE_TICK) {
            StructureStart house = CloverFaustHouse.at(level, altar.getBlockPos());
            // The structure is checked again at release, and the ritual fails if its stored center
            // no longer matches the house's ritual center.
            if (!house.isValid() || !center.equals(CloverFaustHouse.ritualCenter(house))) {
                feedback(owner, "faust_required");
                clear(altar);
                return;
            }
            if (!CloverTwinTrials.enter(owner, center, aspects)) {
                feedback(owner, "no_space");
                clear(altar);
                return;
            }
            // Released is set before the slots are emptied; later ticks return at the Released
            // check, so the empty slots never reach the offerings test that would otherwise cancel
            // the ritual.
            ritual.putBoolean("Released", true);
            for (int aspect : new int[]{FROST, CINDER}) {
                if ((aspects & aspect) != 0) {
                    // The aspect is used as the slot index; a relic that does not fit in the
                    // owner's inventory is dropped by the owner.
                    ItemStack relic = altar.removeItemNoUpdate(aspect);
                    if (!relic.isEmpty() && !owner.getInventory().add(relic)) owner.drop(relic, false);
                }
            }
            altar.setChanged();
            return;
        }

        // Particles are sent every third tick from age 55 until release.
        if (age >= 55L && age % 3L == 0L) channel(level, Vec3.atBottomCenterOf(center), age, aspects);
    }

    private static void channel(ServerLevel level, Vec3 center, long age, int aspects) {
        // Progress runs from 0 at age 55 toward 1 at age 150, shrinking the ring radius from 4.5
        // toward 0.8 while the particles rise.
        double progress = (age - 55D) / 95D;
        for (int i = 0; i < 20; i++) {
            // 20 points spaced PI/10 apart make one full circle, which turns 0.15 radians per tick
            // of age.
            double angle = i * Math.PI / 10D + age * .15D;
            double radius = 4.5D - progress * 3.7D;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            // Frost alone is all ice and cinder alone is all fire; with both aspects, even points
            // are ice and odd points are fire.
            boolean ice = aspects == FROST || aspects == (FROST | CINDER) && i % 2 == 0;
            level.sendParticles(ice ? ICE : FIRE, x, center.y + .5D + progress * (i % 5) * .54D, z,
                    1, .055D, .05D, .055D, 0D);
            if (i % 5 == 0) {
                level.sendParticles(ice ? ParticleTypes.SNOWFLAKE : COAL, x, center.y + .62D + progress * 1.6D,
                        z, 2, .14D, .30D, .14D, .025D);
            }
        }
    }

    /**
     * Plays a sound and sends a burst of particles at the mob, plus a ring of 28 particle points
     * at radius 1.8 stacked over six heights.
     */
    static void emerge(ServerLevel level, Mob mob, boolean ice) {
        Vec3 at = mob.position();
        level.playSound(null, at.x, at.y, at.z, ice ? SoundEvents.GLASS_BREAK : SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE, 2.4F, ice ? .61F : .45F);
        level.sendParticles(ice ? ParticleTypes.SNOWFLAKE : ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.7D, at.z,
                42, .65D, .95D, .65D, .075D);
        for (int i = 0; i < 28; i++) {
            double angle = i * Math.PI / 14D;
            level.sendParticles(ice ? ICE : FIRE, at.x + Math.cos(angle) * 1.8D,
                    at.y + .3D + (i % 6) * .45D, at.z + Math.sin(angle) * 1.8D, 3, .13D, .20D, .13D, .04D);
        }
    }

    /**
     * Any unrecognised key, no_space included, gets the clear-space text.
     */
    private static void feedback(ServerPlayer player, String key) {
        String fallback = switch (key) {
            case "peaceful" -> "This ritual requires a difficulty above Peaceful.";
            case "faust_required" -> "Use the Devil Binding Altar in the House Faust basement.";
            case "already_present" -> "A devil called by this offering is already nearby.";
            default -> "The ritual needs a clear space around the altar.";
        };
        // Passing true shows the message on the action bar; the translation key is
        // message.ixnetix.devil_binding followed by the key, with the English text as fallback.
        player.displayClientMessage(Component.translatableWithFallback("message.ixnetix.devil_binding." + key, fallback), true);
    }

    private static void clear(DevilBindingAltarBlockEntity altar) {
        // Removing the key makes active() return false.
        altar.getPersistentData().remove(STATE);
        altar.setChanged();
    }
}
