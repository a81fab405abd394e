/*
 * Registers 60 standalone frame models, for 3 swords × 2 directions × 10 frames. It then wraps
 * each sword's inventory model so that a stack carrying an attunement timestamp shows those frames
 * for 30 ticks and afterwards falls back to the normal model. bake runs at the lowest priority,
 * after other listeners of that event, and wraps whatever model is in the map at that point.
 */
package net.ixnetix.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

@EventBusSubscriber(modid = "ixnetix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloverSwordAttunementModels {
    /**
     * These names build both the frame model paths and the sword item ids.
     */
    private static final String[] SWORDS = {"slayer", "dweller", "destroyer"};
    private static final String[] DIRECTIONS = {"restore", "darken"};
    private static final int FRAMES = 10;

    /**
     * Paths look like sword_shift/<sword>/<direction>/<index> in the ixnetix namespace.
     */
    private static ModelResourceLocation frame(String sword, String direction, int index) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("ixnetix",
                "sword_shift/" + sword + "/" + direction + "/" + index));
    }

    @SubscribeEvent
    public static void register(ModelEvent.RegisterAdditional event) {
        for (var sword : SWORDS) {
            for (var direction : DIRECTIONS) {
                for (int i = 0; i < FRAMES; i++) {
                    event.register(frame(sword, direction, i));
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bake(ModelEvent.ModifyBakingResult event) {
        for (var sword : SWORDS) {
            for (var direction : DIRECTIONS) {
                // The restore frames go on the demon_<sword>_licht item and the darken frames on
                // demon_<sword>.
                var restore = direction.equals("restore");
                var item = ResourceLocation.fromNamespaceAndPath("ixnetix",
                        "demon_" + sword + (restore ? "_licht" : ""));
                var key = new ModelResourceLocation(item, "inventory");
                var frames = new BakedModel[FRAMES];
                for (var i = 0; i < FRAMES; i++) {
                    frames[i] = event.getModels().get(frame(sword, direction, i));
                }
                // Only item models already present in the baked map are wrapped.
                event.getModels().computeIfPresent(key, (ignored, base) -> new AttunedModel(base, frames));
            }
        }
    }

    private static final class AttunedModel extends BakedModelWrapper<BakedModel> {
        private final ItemOverrides overrides;

        AttunedModel(BakedModel base, BakedModel[] frames) {
            super(base);
            overrides = new ItemOverrides() {
                @Override
                public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                    var data = stack.get(DataComponents.CUSTOM_DATA);
                    // Needs a level for game time and the attunement tick in the stack's custom
                    // data.
                    if (level != null && data != null && data.contains("ixnetix_sword_attuned_at")) {
                        // Play the transition frames for 30 ticks after attunement
                        var age = level.getGameTime() - data.copyTag().getLong("ixnetix_sword_attuned_at");
                        if (age >= 0 && age < 30L) {
                            // Maps 30 ticks onto 10 frames, three ticks each; age 14 gives 140 /
                            // 30 = frame 4 and age 29 gives frame 9.
                            return frames[(int) age * FRAMES / 30];
                        }
                    }
                    // Outside the window the base model's own overrides decide, and a null result
                    // falls back to the base model.
                    var result = base.getOverrides().resolve(base, stack, level, entity, seed);
                    return result == null ? base : result;
                }
            };
        }

        @Override
        public ItemOverrides getOverrides() {
            return overrides;
        }
    }
}
