/*
 * Replaces the baked models of four sword items with wrappers that pick an alternate appearance
 * each time the item is resolved for rendering. The wrappers choose it from item custom data,
 * server-synced per-player states, timed local effects and the holder's armour or entity state.
 * Models are registered and baked first, then wrapped in ModifyBakingResult, and
 * AstaSwordOverrides.resolve picks the variant per render. For the dweller item, a copied colour
 * drawn from CloverDemonDwellerCopyHandler adds a second render pass that recolours only the
 * bright texels and makes them emissive. The static maps are filled by the start and set methods
 * and read while resolving models.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixnetix.entity.AstaEntity;
import net.ixnetix.entity.AstaSpadeRaidEntity;
import net.ixnetix.entity.AstaWitchForestEntity;
import net.ixnetix.init.IxnetixModItems;
import net.ixnetix.network.CloverDemonDwellerCopyHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.QuadTransformers;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverAstaSwordItemModelEvents {
    /**
     * Custom-data key holding a VisualVariant code; a missing key reads as 0, which maps to NONE.
     */
    private static final String VISUAL_VARIANT_KEY = "ixnetix_asta_sword_visual_variant";
    /**
     * Custom-data boolean that makes the stored variant final, even when it is NONE, and also
     * suppresses the wave frames in resolve.
     */
    private static final String VISUAL_VARIANT_LOCKED_KEY = "ixnetix_asta_sword_visual_variant_locked";
    private static final ModelResourceLocation DEMON_SLAYER_BLACK = standalone("item/demon_slayer_black");
    private static final ModelResourceLocation DEMON_DWELLER_BLACK = standalone("item/demon_dweller_black");
    private static final ModelResourceLocation DEMON_DESTROYER_BLACK = standalone("item/demon_destroyer_black");
    private static final ModelResourceLocation DEMON_DESTROYER_UNION = standalone("item/demon_destroyer_union");
    private static final ModelResourceLocation DEMON_SLASHER_BLACK = standalone("item/demon_slasher_black");
    private static final ModelResourceLocation DEMON_SLASHER_RED = standalone("item/demon_slasher_red");
    /**
     * Default length of a locally started infinite-slash visual; the long overload stores it as a
     * wall-clock expiry.
     */
    private static final long INFINITE_SLASH_VISUAL_MILLIS = 5_000L;
    /**
     * Entity UUID to the System.currentTimeMillis value at which the red slasher look ends;
     * isInfiniteSlashActive drops entries once they have expired.
     */
    private static final Map<UUID, Long> INFINITE_SLASH_VISUAL_UNTIL = new HashMap<>();
    /**
     * Entity UUID to one of the SWORD_VISUAL_* values; while an entry exists, it takes precedence
     * over the armour checks in variantFor.
     */
    private static final Map<UUID, Integer> SERVER_SWORD_VISUAL_STATES = new HashMap<>();
    /**
     * Ints per vertex in the block vertex format: position takes three ints, then colour at index
     * 3, U and V at 4 and 5, then lightmap and normal.
     */
    private static final int BLOCK_VERTEX_SIZE = 8;
    /**
     * Synced state values; they form a separate scale from VisualVariant codes, which is why
     * serverVariant translates between them.
     */
    public static final int SWORD_VISUAL_NONE = 0;
    public static final int SWORD_VISUAL_BLACK_FORM = 1;
    public static final int SWORD_VISUAL_DEVIL_UNION = 2;

    private CloverAstaSwordItemModelEvents() {
    }

    /**
     * The variant models are not referenced by any item, so they must be requested here, or they
     * would not be baked and the lookups in onModifyBakingResult would find nothing.
     */
    @SubscribeEvent
    public static void onRegisterAdditional(ModelEvent.RegisterAdditional event) {
        event.register(DEMON_SLAYER_BLACK);
        event.register(DEMON_DWELLER_BLACK);
        event.register(DEMON_DESTROYER_BLACK);
        event.register(DEMON_DESTROYER_UNION);
        event.register(DEMON_SLASHER_BLACK);
        event.register(DEMON_SLASHER_RED);
    }

    /**
     * Runs after baking, so the variant models can be captured once and shared by every wrapper.
     */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        VariantModels variants = new VariantModels(
                event.getModels().get(DEMON_SLAYER_BLACK),
                event.getModels().get(DEMON_DWELLER_BLACK),
                event.getModels().get(DEMON_DESTROYER_BLACK),
                event.getModels().get(DEMON_DESTROYER_UNION),
                event.getModels().get(DEMON_SLASHER_BLACK),
                event.getModels().get(DEMON_SLASHER_RED));
        // setValue replaces values without changing the map's structure, so the map can be edited
        // during iteration; the instanceof check keeps a model from being wrapped twice.
        for (Map.Entry<ModelResourceLocation, BakedModel> entry : event.getModels().entrySet()) {
            if (isAstaSwordBaseModel(entry.getKey()) && !(entry.getValue() instanceof AstaSwordBakedModel)) {
                entry.setValue(new AstaSwordBakedModel(entry.getValue(), variants, isDemonDwellerBaseModel(entry.getKey())));
            }
        }
    }

    /**
     * Applies the copied colour to tint index 0 of the dweller item only.
     */
    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> {
            int copiedColor = CloverDemonDwellerCopyHandler.copiedItemColor(stack);
            // A negative copied colour means none is set; returning -1 leaves the quad untinted,
            // while a valid colour such as 0x3366CC becomes 0xFF3366CC with full alpha.
            return tintIndex == 0 && copiedColor >= 0 ? 0xFF000000 | copiedColor : -1;
        }, IxnetixModItems.DEMON_DWELLER.get());
    }

    /**
     * A stamped copy is returned so the chosen variant survives in places that resolve the stack
     * without an entity, because forced variants outrank all entity-based checks; NONE returns the
     * same instance unchanged.
     */
    public static ItemStack visualStack(ItemStack stack, @Nullable LivingEntity entity) {
        VisualVariant variant = variantFor(stack, entity);
        if (variant == VisualVariant.NONE) {
            return stack;
        }
        ItemStack copy = stack.copy();
        setForcedVariant(copy, variant);
        return copy;
    }

    /**
     * Always stamps BLACK_FORM; the item-type check happens later, in blackFormModel.
     */
    public static ItemStack blackVisualStack(ItemStack stack) {
        ItemStack copy = stack.copy();
        setForcedVariant(copy, VisualVariant.BLACK_FORM);
        return copy;
    }

    /**
     * Does nothing when no local player exists.
     */
    public static void startLocalInfiniteSlashVisual() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            startInfiniteSlashVisual(minecraft.player.getUUID(), INFINITE_SLASH_VISUAL_MILLIS);
        }
    }

    /**
     * Converts ticks at 50 ms each, with at least one tick: 100 ticks gives 5000 ms.
     */
    public static void startInfiniteSlashVisual(UUID playerId, int durationTicks) {
        startInfiniteSlashVisual(playerId, Math.max(1L, durationTicks) * 50L);
    }

    /**
     * A null id is ignored; durations below 1 ms are raised to 1, and a new call replaces any
     * earlier expiry.
     */
    public static void startInfiniteSlashVisual(UUID playerId, long durationMillis) {
        if (playerId == null) {
            return;
        }
        INFINITE_SLASH_VISUAL_UNTIL.put(playerId, System.currentTimeMillis() + Math.max(1L, durationMillis));
    }

    public static void setServerSwordVisualState(UUID playerId, int state) {
        if (playerId == null) {
            return;
        }
        SERVER_SWORD_VISUAL_STATES.put(playerId, state);
    }

    /**
     * Matches both the bare item id and the "item/" form in the mod namespace; only the id is
     * compared, so every variant of those locations is wrapped.
     */
    private static boolean isAstaSwordBaseModel(ModelResourceLocation model) {
        if (!"ixnetix".equals(model.id().getNamespace())) {
            return false;
        }
        String path = model.id().getPath();
        return "demon_slayer".equals(path) || "item/demon_slayer".equals(path)
                || "demon_dweller".equals(path) || "item/demon_dweller".equals(path)
                || "demon_destroyer".equals(path) || "item/demon_destroyer".equals(path)
                || "demon_slasher".equals(path) || "item/demon_slasher".equals(path);
    }

    private static boolean isDemonDwellerBaseModel(ModelResourceLocation model) {
        if (!"ixnetix".equals(model.id().getNamespace())) {
            return false;
        }
        String path = model.id().getPath();
        return "demon_dweller".equals(path) || "item/demon_dweller".equals(path);
    }

    /**
     * Returns null when no variant applies, when the item does not match the variant, or when the
     * variant model was missing from the baked map.
     */
    private static BakedModel variantModel(ItemStack stack, @Nullable LivingEntity entity, VariantModels variants) {
        return switch (variantFor(stack, entity)) {
            case NONE -> null;
            case BLACK_FORM -> blackFormModel(stack, variants);
            case DEMON_DESTROYER_UNION -> stack.is(IxnetixModItems.DEMON_DESTROYER.get()) ? variants.demonDestroyerUnion() : null;
            case DEMON_SLASHER_RED -> stack.is(IxnetixModItems.DEMON_SLASHER.get()) ? variants.demonSlasherRed() : null;
        };
    }

    private static BakedModel blackFormModel(ItemStack stack, VariantModels variants) {
        if (stack.is(IxnetixModItems.DEMON_SLAYER.get())) {
            return variants.demonSlayerBlack();
        }
        if (stack.is(IxnetixModItems.DEMON_DWELLER.get())) {
            return variants.demonDwellerBlack();
        }
        if (stack.is(IxnetixModItems.DEMON_DESTROYER.get())) {
            return variants.demonDestroyerBlack();
        }
        if (stack.is(IxnetixModItems.DEMON_SLASHER.get())) {
            return variants.demonSlasherBlack();
        }
        return null;
    }

    /**
     * The checks run in order of precedence: copy or wind state, the slash timer, the stamped
     * variant, server state, devil-union gear, then black or berserk gear. An earlier hit hides
     * every later rule.
     */
    private static VisualVariant variantFor(ItemStack stack, @Nullable LivingEntity entity) {
        // The copy handler's flag on the stack, or an AstaEntity whose wind is ready holding the
        // dweller, forces the black form before any other rule.
        if (CloverDemonDwellerCopyHandler.yunoVisual(stack) || entity instanceof AstaEntity asta
                && asta.windReady() && stack.is(IxnetixModItems.DEMON_DWELLER.get())) {
            return VisualVariant.BLACK_FORM;
        }
        if (stack.is(IxnetixModItems.DEMON_SLASHER.get()) && isInfiniteSlashActive(entity)) {
            return VisualVariant.DEMON_SLASHER_RED;
        }
        // With the lock set, even a stored NONE is returned, which disables the server and armour
        // rules for that stack.
        VisualVariant forced = forcedVariant(stack);
        if (hasForcedVariantLock(stack) || forced != VisualVariant.NONE) {
            return forced;
        }
        // A non-null answer is final, even NONE, so a synced player never falls back to the armour
        // checks below.
        VisualVariant serverVariant = serverVariant(stack, entity);
        if (serverVariant != null) {
            return serverVariant;
        }
        if (isDevilUnion(entity)) {
            if (stack.is(IxnetixModItems.DEMON_DESTROYER.get())) {
                return VisualVariant.DEMON_DESTROYER_UNION;
            }
            if (isAstaSword(stack)) {
                return VisualVariant.BLACK_FORM;
            }
        }
        if (isBlackFormOrBerserk(entity) && isAstaSword(stack)) {
            return VisualVariant.BLACK_FORM;
        }
        return VisualVariant.NONE;
    }

    /**
     * Null means nothing has been synced for this entity. NONE means a state exists but gives no
     * variant for this item; for example, state 2 on a non-sword stack ends at NONE.
     */
    private static @Nullable VisualVariant serverVariant(ItemStack stack, @Nullable LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        Integer state = SERVER_SWORD_VISUAL_STATES.get(entity.getUUID());
        if (state == null) {
            return null;
        }
        if (state == SWORD_VISUAL_DEVIL_UNION) {
            if (stack.is(IxnetixModItems.DEMON_DESTROYER.get())) {
                return VisualVariant.DEMON_DESTROYER_UNION;
            }
            if (isAstaSword(stack)) {
                return VisualVariant.BLACK_FORM;
            }
        }
        if (state == SWORD_VISUAL_BLACK_FORM && isAstaSword(stack)) {
            return VisualVariant.BLACK_FORM;
        }
        return VisualVariant.NONE;
    }

    private static boolean isAstaSword(ItemStack stack) {
        return stack.is(IxnetixModItems.DEMON_SLAYER.get())
                || stack.is(IxnetixModItems.DEMON_DWELLER.get())
                || stack.is(IxnetixModItems.DEMON_DESTROYER.get())
                || stack.is(IxnetixModItems.DEMON_SLASHER.get());
    }

    /**
     * The entity must be non-null, since its UUID is read before any check.
     */
    static boolean hasBlackSwordForm(LivingEntity entity) {
        Integer synced = SERVER_SWORD_VISUAL_STATES.get(entity.getUUID());
        // For players with a synced state, any non-zero state counts; other entities use the local
        // armour and entity checks.
        if (entity instanceof Player && synced != null) {
            return synced != SWORD_VISUAL_NONE;
        }
        return isBlackFormOrBerserk(entity) || isDevilUnion(entity);
    }

    /**
     * A witch-forest entity in black form, or any single black-form or berserk armour piece in the
     * listed slots, is enough.
     */
    private static boolean isBlackFormOrBerserk(@Nullable LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        return entity instanceof AstaWitchForestEntity witch && witch.isBlackForm()
                || entity.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.BLACK_FORM_HELMET.get())
                || entity.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.BLACK_FORM_CHESTPLATE.get())
                || entity.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.BERSERK_FORM_HELMET.get())
                || entity.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.BERSERK_FORM_CHESTPLATE.get())
                || entity.getItemBySlot(EquipmentSlot.LEGS).is(IxnetixModItems.BERSERK_FORM_LEGGINGS.get());
    }

    /**
     * A spade-raid entity in devil union, or any single devil-union armour piece, is enough.
     */
    private static boolean isDevilUnion(@Nullable LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        return entity instanceof AstaSpadeRaidEntity asta && asta.isDevilUnion()
                || entity.getItemBySlot(EquipmentSlot.HEAD).is(IxnetixModItems.ASTA_DEVIL_UNION_HELMET.get())
                || entity.getItemBySlot(EquipmentSlot.CHEST).is(IxnetixModItems.ASTA_DEVIL_UNION_CHESTPLATE.get())
                || entity.getItemBySlot(EquipmentSlot.LEGS).is(IxnetixModItems.ASTA_DEVIL_UNION_LEGGINGS.get());
    }

    /**
     * Expiry is checked lazily on read, and expired entries are removed at that point, so the map
     * only shrinks through this method.
     */
    public static boolean isInfiniteSlashActive(@Nullable LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        UUID entityId = entity.getUUID();
        Long until = INFINITE_SLASH_VISUAL_UNTIL.get(entityId);
        if (until == null) {
            return false;
        }
        if (until <= System.currentTimeMillis()) {
            INFINITE_SLASH_VISUAL_UNTIL.remove(entityId);
            return false;
        }
        return true;
    }

    /**
     * Reads a copy of the custom data tag; unknown or missing codes resolve to NONE through
     * byCode.
     */
    private static VisualVariant forcedVariant(ItemStack stack) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        int variant = customData.copyTag().getInt(VISUAL_VARIANT_KEY);
        return VisualVariant.byCode(variant);
    }

    private static boolean hasForcedVariantLock(ItemStack stack) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return customData.copyTag().getBoolean(VISUAL_VARIANT_LOCKED_KEY);
    }

    /**
     * Edits a copy of the tag and writes it back as a new component, so other stacks sharing the
     * old component are not affected.
     */
    private static void setForcedVariant(ItemStack stack, VisualVariant variant) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        tag.putInt(VISUAL_VARIANT_KEY, variant.code());
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
    }

    private static ModelResourceLocation standalone(String path) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("ixnetix", path));
    }

    private record VariantModels(BakedModel demonSlayerBlack, BakedModel demonDwellerBlack,
            BakedModel demonDestroyerBlack, BakedModel demonDestroyerUnion, BakedModel demonSlasherBlack,
            BakedModel demonSlasherRed) {
    }

    /**
     * The codes are persisted in item custom data, so changing a number changes how existing
     * stacks render.
     */
    private enum VisualVariant {
        NONE(0),
        BLACK_FORM(1),
        DEMON_DESTROYER_UNION(2),
        DEMON_SLASHER_RED(3);

        private final int code;

        VisualVariant(int code) {
            this.code = code;
        }

        private int code() {
            return code;
        }

        /**
         * Linear scan over four values; any code with no match, including negatives, falls back to
         * NONE.
         */
        private static VisualVariant byCode(int code) {
            for (VisualVariant variant : values()) {
                if (variant.code == code) {
                    return variant;
                }
            }
            return NONE;
        }
    }

    /**
     * Wraps a base sword model so that its overrides, transforms and render passes keep routing
     * through the variant logic. tintDemonDweller is true only for the dweller item and enables
     * the copied-colour quads.
     */
    private static final class AstaSwordBakedModel extends BakedModelWrapper<BakedModel> {
        private final VariantModels variants;
        private final ItemOverrides overrides;
        private final boolean tintDemonDweller;
        private final @Nullable BakedModel demonDwellerColorSource;
        private final Map<Integer, BakedModel> copiedColorPasses = new HashMap<>();
        private final Map<Integer, Map<BakedQuad, BakedQuad>> copiedColorQuads = new HashMap<>();

        /**
         * For the dweller item, the unwrapped base model becomes the colour source, so overlays on
         * variant wrappers still take their bright texels from the base geometry.
         */
        private AstaSwordBakedModel(BakedModel originalModel, VariantModels variants, boolean tintDemonDweller) {
            this(originalModel, variants, tintDemonDweller,
                    tintDemonDweller ? originalModel : null);
        }

        private AstaSwordBakedModel(BakedModel originalModel, VariantModels variants, boolean tintDemonDweller,
                @Nullable BakedModel demonDwellerColorSource) {
            super(originalModel);
            this.variants = variants;
            this.tintDemonDweller = tintDemonDweller;
            this.demonDwellerColorSource = demonDwellerColorSource;
            this.overrides = new AstaSwordOverrides(this, originalModel, variants);
        }

        @Override
        public ItemOverrides getOverrides() {
            return overrides;
        }

        /**
         * Transforms may return a different model for some display contexts; rewrapping it keeps
         * the render passes and overrides in place.
         */
        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {
            BakedModel transformed = originalModel.applyTransform(transformType, poseStack, applyLeftHandTransform);
            // The unchanged model means no new wrapper is needed, which avoids allocating one on
            // every render.
            if (transformed == originalModel) {
                return this;
            }
            if (transformed instanceof AstaSwordBakedModel) {
                return transformed;
            }
            return new AstaSwordBakedModel(transformed, variants, tintDemonDweller, demonDwellerColorSource);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return super.getQuads(state, side, random);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                ModelData modelData, @Nullable RenderType renderType) {
            return super.getQuads(state, side, random, modelData, renderType);
        }

        /**
         * For the dweller item, with a copied colour set, there are two passes: this model, then a
         * recoloured overlay cached per colour value. Without a colour only this model is used,
         * and any passes of the wrapped model are skipped.
         */
        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            if (stack.is(IxnetixModItems.DEMON_DWELLER.get())) {
                int copiedColor = CloverDemonDwellerCopyHandler.copiedItemColor(stack);
                if (copiedColor >= 0) {
                    return List.of(this, copiedColorPasses.computeIfAbsent(copiedColor,
                            color -> new CopiedColorPassModel(this,
                                    demonDwellerColorSource == null ? originalModel : demonDwellerColorSource, color)));
                }
                return List.of(this);
            }
            return super.getRenderPasses(stack, fabulous);
        }

        /**
         * Returns nothing unless this wrapper tints the dweller, so overlays built from
         * non-dweller wrappers draw no quads.
         */
        private List<BakedQuad> copiedColorQuads(List<BakedQuad> quads, int color) {
            if (!tintDemonDweller || quads.isEmpty()) {
                return List.of();
            }
            // Cached per colour and then per quad instance, keyed by identity, so each source quad
            // is recoloured only once for each colour.
            Map<BakedQuad, BakedQuad> cache = copiedColorQuads.computeIfAbsent(color,
                    ignored -> new IdentityHashMap<>());
            return quads.stream()
                    .filter(AstaSwordBakedModel::samplesBrightDemonDwellerTexture)
                    .map(quad -> cache.computeIfAbsent(quad, key -> copiedColorQuad(key, color)))
                    .toList();
        }

        /**
         * Clones the vertex data, writes the colour into each of the four vertices, and drops the
         * tint index to -1 so the item colour handler does not tint it again.
         */
        private static BakedQuad copiedColorQuad(BakedQuad quad, int color) {
            int[] vertices = quad.getVertices().clone();
            int red = color >> 16 & 0xFF;
            int green = color >> 8 & 0xFF;
            int blue = color & 0xFF;
            // Vertex colors are stored as ABGR
            int packedAbgr = 0xFF000000 | (blue << 16) | (green << 8) | red;
            // For example, colour 0x3366CC gives red 0x33, green 0x66 and blue 0xCC, packed as
            // 0xFFCC6633.
            for (int vertex = 0; vertex < 4; vertex++) {
                vertices[vertex * BLOCK_VERTEX_SIZE + 3] = packedAbgr;
            }
            BakedQuad colored = new BakedQuad(vertices, -1, quad.getDirection(), quad.getSprite(), quad.isShade(),
                    quad.hasAmbientOcclusion());
            // Maximum emissivity lets the overlay render at full brightness regardless of
            // lighting.
            return QuadTransformers.settingMaxEmissivity().process(colored);
        }

        /**
         * Samples one texel at the quad's centre UV and reports whether it is opaque and bright;
         * the whole quad is kept or dropped on that single sample.
         */
        private static boolean samplesBrightDemonDwellerTexture(BakedQuad quad) {
            int[] vertices = quad.getVertices();
            float u = 0.0F;
            float v = 0.0F;
            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * BLOCK_VERTEX_SIZE;
                u += Float.intBitsToFloat(vertices[offset + 4]);
                v += Float.intBitsToFloat(vertices[offset + 5]);
            }
            // Averaging the four corner UVs gives the centre of the quad in atlas coordinates.
            u *= 0.25F;
            v *= 0.25F;
            int width = quad.getSprite().contents().width();
            int height = quad.getSprite().contents().height();
            // The sprite-relative offset is scaled to pixels and clamped into the sprite. With
            // width 16, an offset of 0.5 gives column 8, and an offset of 1.0 would be clamped to
            // 15.
            int pixelX = Mth.clamp(Mth.floor(quad.getSprite().getUOffset(u) * width), 0, width - 1);
            int pixelY = Mth.clamp(Mth.floor(quad.getSprite().getVOffset(v) * height), 0, height - 1);
            int pixel = quad.getSprite().getPixelRGBA(0, pixelX, pixelY);
            // The low byte is read as red and bits 16 to 23 as blue, matching the ABGR order of
            // the sprite's pixel data.
            int alpha = pixel >>> 24;
            int red = pixel & 0xFF;
            int green = pixel >> 8 & 0xFF;
            int blue = pixel >> 16 & 0xFF;
            // A channel sum of 480 or more counts as bright, for example an average of 160 per
            // channel; fully transparent texels never pass.
            return alpha > 0 && red + green + blue >= 480;
        }
    }

    /**
     * The overlay pass: it keeps the colour source's other behaviour but replaces its quads with
     * the owner's recoloured bright subset.
     */
    private static final class CopiedColorPassModel extends BakedModelWrapper<BakedModel> {
        private final AstaSwordBakedModel owner;
        private final BakedModel colorSource;
        private final int color;

        private CopiedColorPassModel(AstaSwordBakedModel owner, BakedModel colorSource, int color) {
            super(colorSource);
            this.owner = owner;
            this.colorSource = colorSource;
            this.color = color;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            // Filtering and caching are delegated to the owner, so every overlay for a colour
            // shares one cache.
            return owner.copiedColorQuads(colorSource.getQuads(state, side, random), color);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                ModelData modelData, @Nullable RenderType renderType) {
            return owner.copiedColorQuads(colorSource.getQuads(state, side, random, modelData, renderType), color);
        }
    }

    /**
     * Picks the model per render; wave frames come first, then variant models, then the base
     * model's own overrides, and finally the owner.
     */
    private static final class AstaSwordOverrides extends ItemOverrides {
        private final AstaSwordBakedModel owner;
        private final BakedModel originalModel;
        private final VariantModels variants;
        /**
         * One wave frame is cached per step, with the step used as the index, so
         * CloverBlackSwordWave.step must return a value below 30.
         */
        private final BakedModel[] entryFrames = new BakedModel[30];
        /**
         * Variant models for the dweller are wrapped once per model instance, so they keep the
         * tint and render passes.
         */
        private final Map<BakedModel, BakedModel> wrappedDemonDwellerVariants = new IdentityHashMap<>();

        private AstaSwordOverrides(AstaSwordBakedModel owner, BakedModel originalModel, VariantModels variants) {
            this.owner = owner;
            this.originalModel = originalModel;
            this.variants = variants;
        }

        @Override
        public BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                @Nullable LivingEntity entity, int seed) {
            BakedModel variant = variantModel(stack, entity, variants);
            int step = CloverBlackSwordWave.step(entity);
            // A wave frame is used only when the wave reports a step of 0 or more, the chosen
            // model is the union model or this item's black model, and the stack is not locked.
            if (step >= 0 && variant != null && !hasForcedVariantLock(stack)
                    && (variant == variants.demonDestroyerUnion()
                    || variant == blackFormModel(stack, variants))) {
                if (entryFrames[step] == null) {
                    entryFrames[step] = new CloverBlackSwordWave(originalModel, blackFormModel(stack, variants), step);
                }
                return entryFrames[step];
            }
            // Only the dweller's variants are wrapped; other items return the variant model as it
            // is.
            if (variant != null) {
                return owner.tintDemonDweller
                        ? wrappedDemonDwellerVariants.computeIfAbsent(variant,
                                key -> new AstaSwordBakedModel(key, variants, true, owner.demonDwellerColorSource))
                        : variant;
            }
            // With no variant, the base model's own overrides decide, and any different result is
            // wrapped so this logic still applies to it.
            BakedModel resolved = originalModel.getOverrides().resolve(originalModel, stack, level, entity, seed);
            if (resolved != null && resolved != originalModel) {
                return resolved instanceof AstaSwordBakedModel
                        ? resolved
                        : new AstaSwordBakedModel(resolved, variants, owner.tintDemonDweller,
                                owner.demonDwellerColorSource);
            }
            // Returning the owner rather than originalModel keeps the render passes and transform
            // handling on the base model.
            return owner;
        }
    }
}
