// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** A count of an item with data components: the item's defaults, overlaid by this stack's own changes. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /**
     * This stub sends a stack over the network as its NBT save form, with an empty compound for an
     * empty stack, unlike Minecraft, which writes the count and then the item and its component
     * patch in binary.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), buf.readNbt()));
    private static final Object REMOVED = new Object();

    private final Item item;
    private int count;
    /** Changes to the item's default components; REMOVED marks a removed default. */
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, n);
        copy.patch.putAll(patch);
        return copy;
    }

    /** A copy as another item, keeping this stack's component changes. */
    public ItemStack transmuteCopy(ItemLike other) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(other, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || getDamageValue() == 0);
    }

    public int getMaxStackSize() {
        // Any stack with max_damage gets 1 here and any other takes the item's value, unlike
        // Minecraft, which reads the max_stack_size component.
        return has(DataComponents.MAX_DAMAGE) ? 1 : getItem().getMaxStackSize();
    }

    // Data components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Object v = patch.containsKey(type) ? patch.get(type) : item.defaultComponents().get(type);
        return v == REMOVED ? null : (T) v;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) get((DataComponentType<?>) type);
        if (this == EMPTY) return old;
        if (value == null) {
            remove((DataComponentType<?>) type);
            return old;
        }
        if (Objects.equals(value, item.defaultComponents().get(type))) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = (T) get((DataComponentType<?>) type);
        if (this == EMPTY) return old;
        if (item.defaultComponents().containsKey(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> f) {
        return set(type, f.apply(getOrDefault(type, fallback)));
    }

    // Names and look

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public boolean hasFoil() {
        // This stub asks only the item, unlike Minecraft, which lets the
        // enchantment_glint_override component decide first when the stack has one.
        return getItem().isFoil(this);
    }

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public int getEnchantmentValue() {
        return getItem().getEnchantmentValue();
    }

    // Using over time (held right-click)

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    // Durability

    public boolean isDamageableItem() {
        // This stub ignores the unbreakable component, which in Minecraft makes a stack not
        // damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public int getDamageValue() {
        // Negative damage reads as 0 here, but unlike Minecraft the value is not also capped at
        // the maximum damage, and setDamageValue below clamps the same way.
        return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /**
     * Unlike Minecraft, this stub does not let enchantments such as Unbreaking lower the amount,
     * does not spare players with infinite materials, and does not tell the entity that its item
     * broke.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || entity.level().isClientSide()) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    /** The stack's attribute modifiers: its component's, plus those ItemAttributeModifierEvent's listeners add. */
    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers modifiers = getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        if (isEmpty()) return modifiers;
        ItemAttributeModifierEvent event = NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(this));
        for (ItemAttributeModifierEvent.ModifierEntry e : event.getModifiers()) modifiers = modifiers.withModifierAdded(e.attribute(), e.modifier(), e.slot());
        return modifiers;
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        ItemAttributeModifiers modifiers = getAttributeModifiers();
        for (ItemAttributeModifiers.Entry e : modifiers.modifiers()) {
            if (e.slot().test(slot)) action.accept(e.attribute(), e.modifier());
        }
    }

    // Use

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) { return getItem().interactLivingEntity(this, player, target, hand); }

    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) { getItem().mineBlock(this, level, state, pos, player); }

    public boolean canPerformAction(ItemAbility ability) { return !isEmpty() && getItem().canPerformAction(this, ability); }

    /** The tooltip: the name, the item's own lines (and its id when advanced), then ItemTooltipEvent's changes. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Minecraft's tooltip also shows lines such as enchantments and attribute modifiers and,
        // when advanced, durability and the component count; this stub gives none of them.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        if (!isEmpty()) {
            getItem().appendHoverText(this, context, lines, flag);
            if (flag.isAdvanced()) lines.add(Component.literal(String.valueOf(BuiltInRegistries.ITEM.getKey(getItem()))));
        }
        return NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag, context)).getToolTip();
    }

    // Comparison

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // Saving

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = prefix instanceof CompoundTag c ? c : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            String key = componentKey(e.getKey());
            if (key == null) continue;
            if (e.getValue() == REMOVED) components.put("!" + key, new CompoundTag());
            else {
                Tag value = encode(e.getKey(), e.getValue(), registries);
                if (value != null) components.put(key, value);
            }
        }
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        CompoundTag components = c.getCompound("components");
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = componentType(removed ? key.substring(1) : key);
            if (type == null) continue;
            if (removed) stack.remove(type);
            else {
                Object value = decode(type, components.get(key), registries);
                if (value != null) stack.patch.put(type, value);
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag == null || tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static String componentKey(DataComponentType<?> type) {
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        return id == null ? null : id.toString();
    }

    private static DataComponentType<?> componentType(String key) {
        ResourceLocation id = ResourceLocation.tryParse(key);
        return id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
    }

    /**
     * Only the value types listed here are saved and any other component is left out; numbers,
     * booleans and names are wrapped in a compound under value, whereas Minecraft saves every
     * component with its own codec and these three as a bare number, boolean or JSON string.
     */
    private static Tag encode(DataComponentType<?> type, Object value, HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        if (value instanceof CustomData d) return d.copyTag();
        if (value instanceof CustomModelData d) t.putInt("value", d.value());
        else if (value instanceof Integer i) t.putInt("value", i);
        else if (value instanceof Boolean b) t.putBoolean("value", b);
        else if (value instanceof Component c) t.putString("value", Component.Serializer.toJson(c, registries));
        else if (value instanceof ItemAttributeModifiers m) {
            ListTag list = new ListTag();
            for (ItemAttributeModifiers.Entry e : m.modifiers()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("type", e.attribute().getRegisteredName());
                entry.putString("id", e.modifier().id().toString());
                entry.putDouble("amount", e.modifier().amount());
                entry.putString("operation", e.modifier().operation().name());
                entry.putString("slot", e.slot().name());
                list.add(entry);
            }
            t.put("modifiers", list);
            t.putBoolean("show_in_tooltip", m.showInTooltip());
        } else if (value instanceof ItemEnchantments e) {
            CompoundTag levels = new CompoundTag();
            for (Holder<Enchantment> enchantment : e.keySet()) levels.putInt(enchantment.getRegisteredName(), e.getLevel(enchantment));
            t.put("levels", levels);
        } else if (value instanceof ItemContainerContents c) t.put("items", saveAll(c.stream().toList(), registries));
        else if (value instanceof BundleContents b) t.put("items", saveAll(b.itemCopyStream().toList(), registries));
        else return null;
        return t;
    }

    /**
     * Only these component types load; any other type, and any tag that is not a compound, gives
     * null, and parse then drops that component.
     */
    private static Object decode(DataComponentType<?> type, Tag tag, HolderLookup.Provider registries) {
        if (!(tag instanceof CompoundTag t)) return null;
        if (type == DataComponents.CUSTOM_DATA) return CustomData.of(t);
        if (type == DataComponents.CUSTOM_MODEL_DATA) return new CustomModelData(t.getInt("value"));
        if (type == DataComponents.DAMAGE || type == DataComponents.MAX_DAMAGE) return t.getInt("value");
        if (type == DataComponents.ENCHANTMENT_GLINT_OVERRIDE) return t.getBoolean("value");
        if (type == DataComponents.ITEM_NAME || type == DataComponents.CUSTOM_NAME) return Component.Serializer.fromJson(t.getString("value"), registries);
        if (type == DataComponents.ATTRIBUTE_MODIFIERS) {
            List<ItemAttributeModifiers.Entry> entries = new ArrayList<>();
            ListTag list = t.getList("modifiers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                Optional<? extends Holder<Attribute>> attribute = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(e.getString("type")));
                if (attribute.isEmpty()) continue;
                AttributeModifier modifier = new AttributeModifier(ResourceLocation.parse(e.getString("id")), e.getDouble("amount"),
                        AttributeModifier.Operation.valueOf(e.getString("operation")));
                entries.add(new ItemAttributeModifiers.Entry(attribute.get(), modifier, EquipmentSlotGroup.valueOf(e.getString("slot"))));
            }
            return new ItemAttributeModifiers(entries, t.getBoolean("show_in_tooltip"));
        }
        if (type == DataComponents.ENCHANTMENTS || type == DataComponents.STORED_ENCHANTMENTS) {
            ItemEnchantments.Mutable e = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            CompoundTag levels = t.getCompound("levels");
            HolderGetter<Enchantment> lookup = registries.lookupOrThrow(Registries.ENCHANTMENT);
            for (String id : levels.getAllKeys()) {
                ResourceLocation location = ResourceLocation.tryParse(id);
                if (location == null) continue;
                lookup.get(ResourceKey.create(Registries.ENCHANTMENT, location)).ifPresent(h -> e.set(h, levels.getInt(id)));
            }
            return e.toImmutable();
        }
        if (type == DataComponents.CONTAINER) return ItemContainerContents.fromItems(loadAll(t.getList("items", Tag.TAG_COMPOUND), registries));
        if (type == DataComponents.BUNDLE_CONTENTS) return new BundleContents(loadAll(t.getList("items", Tag.TAG_COMPOUND), registries));
        return null;
    }

    private static ListTag saveAll(List<ItemStack> stacks, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack s : stacks) list.add(s.saveOptional(registries));
        return list;
    }

    private static List<ItemStack> loadAll(ListTag list, HolderLookup.Provider registries) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) stacks.add(parseOptional(registries, list.getCompound(i)));
        return stacks;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
