/*
 * A grimoire book whose magic type, four-leaf flag, glow flag and three scale factors are stored
 * in the stack's custom data, with custom model data kept in step with the magic type. Using it
 * without sneaking opens a client screen through reflection. Sneak-using it on the server turns it
 * into a GrimoireEntity near the player that copies every stored property, and the stack is used
 * up only if that spawn succeeds. Each static setter copies the custom tag, changes it and writes
 * it back, and each getter falls back when a key is missing: type 0, glow on, scale 1.
 */
package net.ixnetix.item;

import java.util.List;

import net.ixnetix.entity.GrimoireEntity;
import net.ixnetix.init.IxnetixModEntities;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverGrimoireSlotHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GrimoireItem extends Item {

    private static final String MAGIC_TYPE_KEY = "ixnetix_magic_type";
    private static final String FOUR_LEAF_KEY = "ixnetix_four_leaf";
    private static final String FOUR_LEAF_GLOW_KEY = "ixnetix_four_leaf_glow";
    private static final String SCALE_X_KEY = "ixnetix_scale_x";
    private static final String SCALE_Y_KEY = "ixnetix_scale_y";
    private static final String SCALE_Z_KEY = "ixnetix_scale_z";

    /**
     * Bounds shared by clampScale and randomScale, so every scale that is stored or read falls
     * within 0.75 to 1.25.
     */
    public static final float MIN_SCALE = 0.75f;
    public static final float MAX_SCALE = 1.25f;

    public GrimoireItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    /**
     * The work is split by side: the client opens the screen only when the player is not sneaking,
     * and the server spawns the entity only when the player is sneaking.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            if (!player.isShiftKeyDown()) {
                openClientGrimoireScreen(magicType(stack));
            }
            return InteractionResultHolder.sidedSuccess(stack, true);
        }
        if (player.isShiftKeyDown()) {
            spawnEntityForm(level, player, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, false);
    }

    /**
     * Mirrors use() for clicks on a block, so clicking a block behaves the same as clicking air.
     * With no player, the base behaviour applies.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return super.useOn(context);
        }
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        if (!player.isShiftKeyDown()) {
            if (level.isClientSide()) {
                openClientGrimoireScreen(magicType(stack));
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        if (!level.isClientSide()) {
            spawnEntityForm(level, player, stack);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Built as literal text rather than a translation key, with the "Four-Leaf " prefix added only
     * when isFourLeaf holds.
     */
    @Override
    public Component getName(ItemStack stack) {
        return Component.literal((isFourLeaf(stack) ? "Four-Leaf " : "")
                + CloverMagicData.magicName(magicType(stack)) + " Grimoire");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Magic: " + CloverMagicData.magicName(magicType(stack))).withStyle(ChatFormatting.GRAY));
        if (isFourLeaf(stack)) {
            tooltip.add(Component.literal("Four-Leaf: +100% luck").withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * && binds tighter than ||, so the item glows when it is four-leaf with glow enabled, or
     * whenever the base item would glow.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return isFourLeaf(stack) && fourLeafGlowEnabled(stack) || super.isFoil(stack);
    }

    /**
     * The overloads chain down with defaults of not four-leaf, glow enabled and scale 1 on all
     * axes.
     */
    public static ItemStack createForMagicType(int magicType) {
        return createForMagicType(magicType, false);
    }

    public static ItemStack createForMagicType(int magicType, boolean fourLeaf) {
        return createForMagicType(magicType, fourLeaf, 1f, 1f, 1f);
    }

    public static ItemStack createForMagicType(int magicType, boolean fourLeaf, float scaleX, float scaleY, float scaleZ) {
        return createForMagicType(magicType, fourLeaf, true, scaleX, scaleY, scaleZ);
    }

    /**
     * setMagicType has to run first because setFourLeaf checks the stored type; the four-leaf flag
     * is also filtered by allowsFourLeaf here.
     */
    public static ItemStack createForMagicType(int magicType, boolean fourLeaf, boolean fourLeafGlow, float scaleX, float scaleY, float scaleZ) {
        ItemStack stack = new ItemStack(IxnetixModItems.GRIMOIRE.get());
        setMagicType(stack, magicType);
        setFourLeaf(stack, fourLeaf && allowsFourLeaf(magicType));
        setFourLeafGlow(stack, fourLeafGlow);
        setScale(stack, scaleX, scaleY, scaleZ);
        return stack;
    }

    /**
     * A missing or out-of-range stored type reads as 0. For example, if magicTypeCount() were 4, a
     * stored 4 or -1 would both give 0.
     */
    public static int magicType(ItemStack stack) {
        CompoundTag tag = customTag(stack);
        int type = tag.contains(MAGIC_TYPE_KEY) ? tag.getInt(MAGIC_TYPE_KEY) : 0;
        return type >= 0 && type < CloverMagicData.magicTypeCount() ? type : 0;
    }

    /**
     * An out-of-range type is ignored silently, leaving the existing tag and model data as they
     * were. A valid type updates both the tag and the custom model data.
     */
    public static void setMagicType(ItemStack stack, int magicType) {
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            return;
        }
        CompoundTag tag = customTag(stack);
        tag.putInt(MAGIC_TYPE_KEY, magicType);
        saveCustomTag(stack, tag);
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(CloverMagicData.magicModelData(magicType)));
    }

    /**
     * After loading, the model data is derived again from the stored type, so it follows
     * magicModelData. Stacks without the key are left alone.
     */
    @Override
    public void verifyComponentsAfterLoad(ItemStack stack) {
        super.verifyComponentsAfterLoad(stack);
        if (customTag(stack).contains(MAGIC_TYPE_KEY)) {
            int modelData = CloverMagicData.magicModelData(magicType(stack));
            stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(modelData));
        }
    }

    /**
     * Requires both a type that allows four-leaf and the stored flag, so a stored true still reads
     * as false for an anti_magic type.
     */
    public static boolean isFourLeaf(ItemStack stack) {
        return allowsFourLeaf(magicType(stack)) && customTag(stack).getBoolean(FOUR_LEAF_KEY);
    }

    public static void setFourLeaf(ItemStack stack, boolean fourLeaf) {
        CompoundTag tag = customTag(stack);
        tag.putBoolean(FOUR_LEAF_KEY, fourLeaf && allowsFourLeaf(magicType(stack)));
        saveCustomTag(stack, tag);
    }

    private static boolean allowsFourLeaf(int magicType) {
        return !"anti_magic".equals(CloverMagicData.magicId(magicType));
    }

    /**
     * A missing key counts as enabled, so stacks that never set the flag glow by default.
     */
    public static boolean fourLeafGlowEnabled(ItemStack stack) {
        CompoundTag tag = customTag(stack);
        return !tag.contains(FOUR_LEAF_GLOW_KEY) || tag.getBoolean(FOUR_LEAF_GLOW_KEY);
    }

    public static void setFourLeafGlow(ItemStack stack, boolean enabled) {
        CompoundTag tag = customTag(stack);
        tag.putBoolean(FOUR_LEAF_GLOW_KEY, enabled);
        saveCustomTag(stack, tag);
    }

    /**
     * Maps a uniform value from 0 to 1 onto the scale range; for example, 0.5 gives 1.0.
     */
    public static float randomScale(RandomSource random) {
        return Mth.lerp(random.nextFloat(), MIN_SCALE, MAX_SCALE);
    }

    public static float scaleX(ItemStack stack) {
        return scale(stack, SCALE_X_KEY);
    }

    public static float scaleY(ItemStack stack) {
        return scale(stack, SCALE_Y_KEY);
    }

    public static float scaleZ(ItemStack stack) {
        return scale(stack, SCALE_Z_KEY);
    }

    public static void setScale(ItemStack stack, float scaleX, float scaleY, float scaleZ) {
        CompoundTag tag = customTag(stack);
        tag.putFloat(SCALE_X_KEY, clampScale(scaleX));
        tag.putFloat(SCALE_Y_KEY, clampScale(scaleY));
        tag.putFloat(SCALE_Z_KEY, clampScale(scaleZ));
        saveCustomTag(stack, tag);
    }

    /**
     * Non-finite input such as NaN or infinity becomes 1 before clamping; a finite 2.0 clamps to
     * 1.25.
     */
    public static float clampScale(float scale) {
        return Mth.clamp(Float.isFinite(scale) ? scale : 1f, MIN_SCALE, MAX_SCALE);
    }

    /**
     * All properties are read from the stack before it may shrink. The stack is consumed, and the
     * slot handler notified, only when addFreshEntity accepts the entity.
     */
    private static void spawnEntityForm(Level level, Player player, ItemStack stack) {
        int magicType = magicType(stack);
        Vec3 target = GrimoireEntity.targetPosition(player);
        GrimoireEntity grimoire = new GrimoireEntity(IxnetixModEntities.GRIMOIRE.get(), level);
        grimoire.setMagicType(magicType);
        grimoire.setFourLeaf(isFourLeaf(stack));
        grimoire.setFourLeafGlow(fourLeafGlowEnabled(stack));
        grimoire.setGrimoireScale(scaleX(stack), scaleY(stack), scaleZ(stack));
        grimoire.setOwner(player);
        grimoire.moveTo(target.x, target.y, target.z, GrimoireEntity.yawTowardOwner(player, target), 0f);
        if (level.addFreshEntity(grimoire)) {
            stack.shrink(1);
            if (player instanceof ServerPlayer serverPlayer) {
                CloverGrimoireSlotHandler.markEntityForm(serverPlayer);
            }
            player.displayClientMessage(Component.literal("Grimoire: Entity Form"), true);
        }
    }

    /**
     * Looked up by name so this class holds no direct link to the client class. Any lookup or
     * invoke failure is caught, and the call then does nothing.
     */
    private static void openClientGrimoireScreen(int magicType) {
        try {
            Class<?> opener = Class.forName("net.ixnetix.client.CloverGrimoireScreenOpener");
            opener.getMethod("open", int.class).invoke(null, magicType);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Dedicated server or missing optional client classes.
        }
    }

    /**
     * Returns a copy, so a change made to it stays only until it is passed to saveCustomTag.
     */
    private static CompoundTag customTag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Values are clamped on read as well, so an out-of-range value written some other way still
     * comes back within bounds.
     */
    private static float scale(ItemStack stack, String key) {
        CompoundTag tag = customTag(stack);
        return tag.contains(key) ? clampScale(tag.getFloat(key)) : 1f;
    }

    private static void saveCustomTag(ItemStack stack, CompoundTag tag) {
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }
}
