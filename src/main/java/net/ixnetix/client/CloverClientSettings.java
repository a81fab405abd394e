/*
 * Keeps the client's display preferences in static fields and persists them to a properties file
 * in the game directory. Every public accessor first calls load, which reads the file only once
 * per session. Most setters then call save, which rewrites the whole file from the current fields.
 * The preview variants change values in memory without writing, so a screen can adjust live and
 * later persist with saveNow or a set call. Spell cycling combines the stored or default order
 * with the unlock state from CloverMagicClientState and the hidden-spell set.
 */
package net.ixnetix.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.ixnetix.IxnetixMod;
import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CloverClientSettings {
    private static final String FILE_NAME = "ixnetix-client-settings.properties";
    private static final String SHOW_GRIMOIRE_OPENING_KEY = "showGrimoireOpeningAnimation";
    private static final String ARMOR_VISIBLE_PREFIX = "armor.visible.";
    private static final String COSMETIC_ARMOR_PREFIX = "cosmetic.armor.";
    private static final String SPELL_HIDDEN_PREFIX = "spell.hidden.";
    private static final String SPELL_ORDER_PREFIX = "spell.order.";
    /**
     * Number of armor slots stored in the file; load and save loop over this count, while the
     * public slot checks use the array lengths, which are also four.
     */
    private static final int ARMOR_SLOT_COUNT = 4;
    /**
     * Spell names matched exactly against CloverMagicData.spellName; a name with no match is
     * skipped when the default order is built.
     */
    private static final String[] DARK_DEFAULT_SPELL_ORDER = {
        "Dark Cloaked Lightless Slash",
        "Dark Cloaked Black Blade",
        "Dark Cloaked Black Blade Blunt Slash",
        "Dark Cloaked Lightless Blunt Strike",
        "Black Hole",
        "Black Cocoon",
        "Dark Cloaked Lightless Blade Storm",
        "Dark Binding",
        "Dark Cloaked Dimension Slash",
        "Dark Cloaked Dimension Slash: Equinox",
        "Black Moon",
        "Dark Cloaked Iai Slash",
        "Death Thrust",
        "Dark Cloaked Deep Black Blade"
    };
    private static final String[] TIME_DEFAULT_SPELL_ORDER = {
        "Chrono Projectile",
        "Chrono Stasis",
        "Time Reversal",
        "Chrono Stasis Grigora",
        "Chrono Anastasis"
    };
    /**
     * Holds only elements the player has moved; an absent key means position falls back to the
     * caller's default coordinates.
     */
    private static final Map<HudElement, HudPosition> HUD_POSITIONS = new EnumMap<>(HudElement.class);
    /**
     * Holds only elements with a custom scale; scale returns 1.0 for any element missing here.
     */
    private static final Map<HudElement, Float> HUD_SCALES = new EnumMap<>(HudElement.class);
    private static final float MIN_HUD_SCALE = 0.5F;
    private static final float MAX_HUD_SCALE = 3.0F;
    /**
     * Per-player cosmetic stacks and visibility received from the server, kept in memory only;
     * save never writes these two maps.
     */
    private static final Map<UUID, ItemStack[]> COSMETIC_ARMOR_BY_PLAYER = new HashMap<>();
    private static final Map<UUID, boolean[]> ARMOR_VISIBLE_BY_PLAYER = new HashMap<>();
    /**
     * Entries have the form "magicType.spell", for example "2.5", built by spellHiddenKey; they
     * are keyed by index, not by spell key.
     */
    private static final Set<String> HIDDEN_SPELLS = new HashSet<>();
    /**
     * Custom cycle orders only, keyed by magic type; types without an entry use defaultSpellOrder.
     */
    private static final Map<Integer, int[]> SPELL_ORDERS = new HashMap<>();
    /**
     * Local player's settings, indexed by armor slot 0 to 3; both arrays are persisted by save.
     */
    private static final boolean[] ARMOR_VISIBLE = {true, true, true, true};
    private static final ItemStack[] COSMETIC_ARMOR = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    /**
     * Set once the first load call has run, whether or not the file existed or parsed.
     */
    private static boolean loaded;
    private static boolean showGrimoireOpeningAnimation = false;
    private static boolean showTrackedQuests = true;
    private static boolean replayTransformationAnimations = false;

    public static boolean showTrackedQuests() {
        load();
        return showTrackedQuests;
    }

    public static void setShowTrackedQuests(boolean value) {
        load();
        showTrackedQuests = value;
        save();
    }

    public static boolean replayTransformationAnimations() {
        load();
        return replayTransformationAnimations;
    }

    public static void setReplayTransformationAnimations(boolean value) {
        load();
        replayTransformationAnimations = value;
        save();
    }

    private static int grimoireGuiScalePercent = 100;
    private static int spellMenuScalePercent = 100;

    public static int spellMenuScalePercent() {
        load();
        return spellMenuScalePercent;
    }

    public static void setSpellMenuScalePercent(int value) {
        load();
        // Clamps to 50..150, so 175 is stored as 150 and 20 as 50.
        spellMenuScalePercent = Math.max(50, Math.min(150, value));
        save();
    }

    private static int skillMenuScalePercent = 100;

    public static int skillMenuScalePercent() {
        load();
        return skillMenuScalePercent;
    }

    public static void setSkillMenuScalePercent(int value) {
        load();
        skillMenuScalePercent = Math.max(50, Math.min(150, value));
        save();
    }

    public static int grimoireGuiScalePercent() {
        load();
        return grimoireGuiScalePercent;
    }

    public static void setGrimoireGuiScalePercent(int value) {
        // Shares the 50..200 clamp in the preview method, then persists the result.
        previewGrimoireGuiScalePercent(value);
        save();
    }

    public static void previewGrimoireGuiScalePercent(int value) {
        load();
        // The grimoire scale allows up to 200, unlike the 150 cap on the spell and skill menus;
        // this method does not save.
        grimoireGuiScalePercent = Math.max(50, Math.min(200, value));
    }
    private CloverClientSettings() {
    }

    public static boolean showGrimoireOpeningAnimation() {
        load();
        return showGrimoireOpeningAnimation;
    }

    public static void setShowGrimoireOpeningAnimation(boolean value) {
        load();
        showGrimoireOpeningAnimation = value;
        save();
    }

    public static HudPosition position(HudElement element, int defaultX, int defaultY) {
        load();
        HudPosition custom = HUD_POSITIONS.get(element);
        // Returns a fresh position built from the defaults when none is stored, so no entry is
        // added to the map.
        return custom == null ? new HudPosition(defaultX, defaultY) : custom;
    }

    public static void setPosition(HudElement element, int x, int y) {
        load();
        HUD_POSITIONS.put(element, new HudPosition(x, y));
        save();
    }

    public static void previewPosition(HudElement element, int x, int y) {
        // Updates memory only; the value reaches the file on the next save, such as saveNow or any
        // setter.
        load();
        HUD_POSITIONS.put(element, new HudPosition(x, y));
    }

    public static float scale(HudElement element) {
        load();
        return HUD_SCALES.getOrDefault(element, 1.0F);
    }

    public static void setScale(HudElement element, float value) {
        load();
        HUD_SCALES.put(element, clampScale(value));
        save();
    }

    public static void previewScale(HudElement element, float value) {
        load();
        HUD_SCALES.put(element, clampScale(value));
    }

    /**
     * Writes whatever previewed positions, scales or grimoire scale are currently in memory.
     */
    public static void saveNow() {
        load();
        save();
    }

    /**
     * Removes both the position and the scale, so the element returns to its default coordinates
     * and scale 1.0.
     */
    public static void resetPosition(HudElement element) {
        load();
        HUD_POSITIONS.remove(element);
        HUD_SCALES.remove(element);
        save();
    }

    public static void resetHudPositions() {
        load();
        HUD_POSITIONS.clear();
        HUD_SCALES.clear();
        save();
    }

    public static boolean hasCustomPosition(HudElement element) {
        load();
        return HUD_POSITIONS.containsKey(element);
    }

    public static boolean armorVisible(int slot) {
        load();
        // Out-of-range slots report hidden here, while the per-player overload below reports them
        // visible.
        return slot >= 0 && slot < ARMOR_VISIBLE.length && ARMOR_VISIBLE[slot];
    }

    public static boolean armorVisible(UUID playerId, int slot) {
        load();
        if (slot < 0 || slot >= ARMOR_VISIBLE.length) {
            return true;
        }
        boolean[] visible = ARMOR_VISIBLE_BY_PLAYER.get(playerId);
        // A player with no data from the server is treated as showing every slot.
        return visible == null || visible[slot];
    }

    public static void toggleArmorVisible(int slot) {
        load();
        if (slot < 0 || slot >= ARMOR_VISIBLE.length) {
            return;
        }

        ARMOR_VISIBLE[slot] = !ARMOR_VISIBLE[slot];
        save();
    }

    public static ItemStack cosmeticArmor(int slot) {
        load();
        if (slot < 0 || slot >= COSMETIC_ARMOR.length) {
            return ItemStack.EMPTY;
        }
        // Returns a copy so callers cannot change the stored stack.
        return COSMETIC_ARMOR[slot].copy();
    }

    public static ItemStack cosmeticArmor(UUID playerId, int slot) {
        load();
        if (slot < 0 || slot >= COSMETIC_ARMOR.length) {
            return ItemStack.EMPTY;
        }
        ItemStack[] stacks = COSMETIC_ARMOR_BY_PLAYER.get(playerId);
        // Unknown players and missing slots yield the empty stack; found stacks are copied before
        // return.
        return stacks != null && slot < stacks.length ? stacks[slot].copy() : ItemStack.EMPTY;
    }

    public static void setCosmeticArmor(int slot, ItemStack stack) {
        load();
        if (slot < 0 || slot >= COSMETIC_ARMOR.length) {
            return;
        }
        setCosmeticArmorLocal(slot, stack);
        save();
    }

    /**
     * Slots beyond the given array, or a null array, are cleared; the new values are not written
     * to the file.
     */
    public static void updateCosmeticArmorFromServer(ItemStack[] stacks) {
        load();
        for (int i = 0; i < COSMETIC_ARMOR.length; i++) {
            setCosmeticArmorLocal(i, stacks != null && i < stacks.length ? stacks[i] : ItemStack.EMPTY);
        }
    }

    public static void updateCosmeticArmorFromServerIds(String[] itemIds) {
        load();
        for (int i = 0; i < COSMETIC_ARMOR.length; i++) {
            // Each id goes through itemStackFromId, so null, blank, unknown or unparsable ids
            // clear that slot.
            setCosmeticArmorLocal(i, itemStackFromId(itemIds != null && i < itemIds.length ? itemIds[i] : null));
        }
    }

    public static void updateCosmeticArmorFromServer(UUID playerId, String[] itemIds, boolean[] visibleSlots) {
        load();
        if (playerId == null) {
            return;
        }
        // Fresh arrays are stored per player, so later changes to the caller's arrays do not
        // affect them.
        ItemStack[] stacks = new ItemStack[COSMETIC_ARMOR.length];
        boolean[] visible = new boolean[ARMOR_VISIBLE.length];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = itemStackFromId(itemIds != null && i < itemIds.length ? itemIds[i] : null);
        }
        for (int i = 0; i < visible.length; i++) {
            // Slots missing from the received array default to visible.
            visible[i] = visibleSlots == null || i >= visibleSlots.length || visibleSlots[i];
        }
        COSMETIC_ARMOR_BY_PLAYER.put(playerId, stacks);
        ARMOR_VISIBLE_BY_PLAYER.put(playerId, visible);
        Minecraft minecraft = Minecraft.getInstance();
        // Only when the update concerns the local player is it mirrored into the persisted local
        // arrays and saved.
        if (minecraft.player != null && playerId.equals(minecraft.player.getUUID())) {
            for (int i = 0; i < stacks.length; i++) setCosmeticArmorLocal(i, stacks[i]);
            System.arraycopy(visible, 0, ARMOR_VISIBLE, 0, Math.min(visible.length, ARMOR_VISIBLE.length));
            save();
        }
    }

    private static void setCosmeticArmorLocal(int slot, ItemStack stack) {
        // Stores a copy with count forced to 1, so a stack of 16 is kept as a single item; null or
        // empty clears the slot.
        if (stack != null && !stack.isEmpty()) {
            ItemStack copy = stack.copy();
            copy.setCount(1);
            COSMETIC_ARMOR[slot] = copy;
        } else {
            COSMETIC_ARMOR[slot] = ItemStack.EMPTY;
        }
    }

    public static void clearCosmeticArmor(int slot) {
        // Delegates to setCosmeticArmor, which range-checks the slot and saves.
        setCosmeticArmor(slot, ItemStack.EMPTY);
    }

    public static boolean spellHidden(int magicType, int spell) {
        load();
        // Invalid type or spell indexes always report not hidden.
        return validSpell(magicType, spell) && HIDDEN_SPELLS.contains(spellHiddenKey(magicType, spell));
    }

    /**
     * Every spell in the cycle order, hidden and locked ones included; order indices run from 0 to
     * this count.
     */
    public static int listedSpellCount(int magicType) {
        load();
        return spellOrder(magicType).length;
    }

    /**
     * A copy of the cycle order, so the caller may keep or change it.
     */
    public static int[] listedSpellOrder(int magicType) {
        load();
        return spellOrder(magicType).clone();
    }

    public static int visibleSpellCount(int magicType) {
        load();
        int[] order = spellOrder(magicType);
        int visible = 0;
        for (int spell : order) {
            // Counts spells that are both unlocked and not hidden; hidden or locked spells still
            // occupy order positions but do not count here.
            if (CloverMagicClientState.isSpellUnlocked(magicType, spell) && !spellHidden(magicType, spell)) {
                visible++;
            }
        }
        return visible;
    }

    /**
     * Returns the spell at the given position among visible spells only. For example, with order
     * [4, 0, 2] and spell 0 hidden, index 1 gives spell 2; an index past the end gives -1.
     */
    public static int visibleSpellAt(int magicType, int visibleIndex) {
        load();
        int[] order = spellOrder(magicType);
        int visible = 0;
        for (int spell : order) {
            if (!CloverMagicClientState.isSpellUnlocked(magicType, spell) || spellHidden(magicType, spell)) {
                continue;
            }
            if (visible == visibleIndex) {
                return spell;
            }
            visible++;
        }
        return -1;
    }

    /**
     * Inverse of visibleSpellAt: with order [4, 0, 2] and spell 0 hidden, spell 2 gives 1; a
     * hidden, locked or absent spell gives -1.
     */
    public static int visibleIndexOf(int magicType, int spell) {
        load();
        int[] order = spellOrder(magicType);
        int visible = 0;
        for (int orderedSpell : order) {
            if (!CloverMagicClientState.isSpellUnlocked(magicType, orderedSpell) || spellHidden(magicType, orderedSpell)) {
                continue;
            }
            if (orderedSpell == spell) {
                return visible;
            }
            visible++;
        }
        return -1;
    }

    /**
     * Walks the cycle order from the current spell's position in the given direction, wrapping
     * around, and returns the first unlocked, unhidden spell, or -1 if none is visible.
     */
    public static int nextVisibleSpell(int magicType, int currentSpell, int direction) {
        load();
        int[] order = spellOrder(magicType);
        int count = order.length;
        if (count <= 0 || visibleSpellCount(magicType) <= 0) {
            return -1;
        }
        int step = direction < 0 ? -1 : 1;
        int currentOrderIndex = cycleIndexOf(magicType, currentSpell);
        // If the current spell is not in the order, the start is chosen so the first candidate is
        // the first entry going forward or the last going backward: with 5 entries, step +1 starts
        // at -1 and tries index 0, step -1 starts at 0 and tries index 4.
        int start = currentOrderIndex >= 0 ? currentOrderIndex : (step > 0 ? -1 : 0);
        // The loop covers count positions, so the current spell itself is checked last and is
        // returned when it is the only visible one.
        for (int i = 1; i <= count; i++) {
            int spell = order[Math.floorMod(start + step * i, count)];
            if (CloverMagicClientState.isSpellUnlocked(magicType, spell) && !spellHidden(magicType, spell)) {
                return spell;
            }
        }
        return -1;
    }

    public static int cycleSpellAt(int magicType, int orderIndex) {
        load();
        int[] order = spellOrder(magicType);
        return orderIndex >= 0 && orderIndex < order.length ? order[orderIndex] : -1;
    }

    public static int cycleIndexOf(int magicType, int spell) {
        load();
        int[] order = spellOrder(magicType);
        for (int index = 0; index < order.length; index++) {
            if (order[index] == spell) {
                return index;
            }
        }
        return -1;
    }

    public static boolean moveSpell(int magicType, int fromOrderIndex, int toOrderIndex) {
        load();
        // Works on a clone so the default or stored array is not changed in place before the new
        // order is put into the map.
        int[] order = spellOrder(magicType).clone();
        if (fromOrderIndex < 0 || fromOrderIndex >= order.length || toOrderIndex < 0 || toOrderIndex >= order.length || fromOrderIndex == toOrderIndex) {
            return false;
        }
        int movedSpell = order[fromOrderIndex];
        if (fromOrderIndex < toOrderIndex) {
            // Moving forward shifts the spells between the two indexes one step left: [a, b, c, d]
            // moving 0 to 2 becomes [b, c, c, d], then [b, c, a, d] after the moved spell is
            // placed.
            System.arraycopy(order, fromOrderIndex + 1, order, fromOrderIndex, toOrderIndex - fromOrderIndex);
        } else {
            // Moving backward shifts them one step right: [a, b, c, d] moving 3 to 1 becomes [a,
            // b, b, c], then [a, d, b, c].
            System.arraycopy(order, toOrderIndex, order, toOrderIndex + 1, fromOrderIndex - toOrderIndex);
        }
        order[toOrderIndex] = movedSpell;
        // The order is saved from spellOrder's result, so for fire_mereoleona the stored array
        // omits the transformation slots.
        SPELL_ORDERS.put(magicType, order);
        save();
        return true;
    }

    public static boolean toggleSpellHidden(int magicType, int spell) {
        load();
        if (!validSpell(magicType, spell)) {
            return false;
        }
        // Toggling goes through setSpellHidden, so it also refuses to hide the last visible spell.
        return setSpellHidden(magicType, spell, !spellHidden(magicType, spell));
    }

    public static boolean setSpellHidden(int magicType, int spell, boolean hidden) {
        load();
        if (!validSpell(magicType, spell)) {
            return false;
        }
        String key = spellHiddenKey(magicType, spell);
        if (hidden) {
            // Refuses to hide a spell when at most one visible spell remains, so the cycle keeps
            // something selectable; re-hiding an already hidden spell is allowed.
            if (!HIDDEN_SPELLS.contains(key) && visibleSpellCount(magicType) <= 1) {
                return false;
            }
            HIDDEN_SPELLS.add(key);
        } else {
            HIDDEN_SPELLS.remove(key);
        }
        save();
        return true;
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a missing or unreadable file is not retried on later
        // calls and the in-memory defaults stay in use.
        loaded = true;

        Path path = settingsPath();
        if (!Files.isRegularFile(path)) {
            return;
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path)) {
            properties.load(reader);
            showGrimoireOpeningAnimation = Boolean.parseBoolean(properties.getProperty(
                SHOW_GRIMOIRE_OPENING_KEY,
                "false"
            ));
            showTrackedQuests = Boolean.parseBoolean(properties.getProperty("showTrackedQuests", "true"));
            replayTransformationAnimations = Boolean.parseBoolean(properties.getProperty("replayTransformationAnimations", "false"));
            // This inner catch covers only the three percentage values; a bad one sets the
            // grimoire scale to 100 and loading continues.
            try {
                grimoireGuiScalePercent = Math.max(50, Math.min(200, Integer.parseInt(properties.getProperty("grimoireGuiScalePercent", "100"))));
                skillMenuScalePercent = Math.max(50, Math.min(150, Integer.parseInt(properties.getProperty("skillMenuScalePercent", "100"))));
                spellMenuScalePercent = Math.max(50, Math.min(150, Integer.parseInt(properties.getProperty("spellMenuScalePercent", "100"))));
            } catch (NumberFormatException ignored) {
                grimoireGuiScalePercent = 100;
            }
            for (HudElement element : HudElement.values()) {
                String prefix = "hud." + element.id + ".";
                String xValue = properties.getProperty(prefix + "x");
                String yValue = properties.getProperty(prefix + "y");
                // A position is restored only when both coordinates are present; a non-numeric
                // value throws NumberFormatException into the outer catch.
                if (xValue != null && yValue != null) {
                    HUD_POSITIONS.put(
                        element,
                        new HudPosition(Integer.parseInt(xValue), Integer.parseInt(yValue))
                    );
                }
                String scaleValue = properties.getProperty(prefix + "scale");
                if (scaleValue != null) {
                    // Stored scales are clamped again, so a hand-edited value of 10 loads as 3.0.
                    HUD_SCALES.put(element, clampScale(Float.parseFloat(scaleValue)));
                }
            }
            for (int i = 0; i < ARMOR_SLOT_COUNT; i++) {
                ARMOR_VISIBLE[i] = Boolean.parseBoolean(properties.getProperty(ARMOR_VISIBLE_PREFIX + i, "true"));
                COSMETIC_ARMOR[i] = itemStackFromId(properties.getProperty(COSMETIC_ARMOR_PREFIX + i));
            }
            HIDDEN_SPELLS.clear();
            SPELL_ORDERS.clear();
            // Hidden and order entries are found by prefix, since their keys depend on magic types
            // and spells known only at run time.
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(SPELL_HIDDEN_PREFIX) && Boolean.parseBoolean(properties.getProperty(key, "false"))) {
                    HIDDEN_SPELLS.add(key.substring(SPELL_HIDDEN_PREFIX.length()));
                }
                if (key.startsWith(SPELL_ORDER_PREFIX)) {
                    int magicType = CloverMagicData.findMagicType(key.substring(SPELL_ORDER_PREFIX.length()));
                    // Keys whose magic id does not resolve are passed on and yield an empty order
                    // when findMagicType returns a negative type; empty orders are not stored.
                    int[] order = parseSpellOrder(magicType, properties.getProperty(key));
                    if (order.length > 0) {
                        SPELL_ORDERS.put(magicType, order);
                    }
                }
            }
        } catch (IOException | NumberFormatException exception) {
            IxnetixMod.LOGGER.warn("Failed to load Black Clover client settings", exception);
            HUD_POSITIONS.clear();
            HUD_SCALES.clear();
            HIDDEN_SPELLS.clear();
            SPELL_ORDERS.clear();
            showGrimoireOpeningAnimation = false;
            for (int i = 0; i < ARMOR_SLOT_COUNT; i++) {
                ARMOR_VISIBLE[i] = true;
                COSMETIC_ARMOR[i] = ItemStack.EMPTY;
            }
        }
    }

    private static void save() {
        // Builds the file from scratch each time, so entries removed from memory, such as reset
        // HUD elements or unhidden spells, disappear from the file.
        Properties properties = new Properties();
        properties.setProperty(SHOW_GRIMOIRE_OPENING_KEY, Boolean.toString(showGrimoireOpeningAnimation));
        properties.setProperty("showTrackedQuests", Boolean.toString(showTrackedQuests));
        properties.setProperty("replayTransformationAnimations", Boolean.toString(replayTransformationAnimations));
        properties.setProperty("grimoireGuiScalePercent", Integer.toString(grimoireGuiScalePercent));
        properties.setProperty("skillMenuScalePercent", Integer.toString(skillMenuScalePercent));
        properties.setProperty("spellMenuScalePercent", Integer.toString(spellMenuScalePercent));
        for (Map.Entry<HudElement, HudPosition> entry : HUD_POSITIONS.entrySet()) {
            String prefix = "hud." + entry.getKey().id + ".";
            properties.setProperty(prefix + "x", Integer.toString(entry.getValue().x()));
            properties.setProperty(prefix + "y", Integer.toString(entry.getValue().y()));
        }
        for (Map.Entry<HudElement, Float> entry : HUD_SCALES.entrySet()) {
            // The scale is clamped once more on the way out, keeping the file inside 0.5..3.0.
            properties.setProperty("hud." + entry.getKey().id + ".scale", Float.toString(clampScale(entry.getValue())));
        }
        for (int i = 0; i < ARMOR_SLOT_COUNT; i++) {
            properties.setProperty(ARMOR_VISIBLE_PREFIX + i, Boolean.toString(ARMOR_VISIBLE[i]));
            // Empty slots are left out, and load turns a missing key into an empty stack.
            if (!COSMETIC_ARMOR[i].isEmpty()) {
                properties.setProperty(
                    COSMETIC_ARMOR_PREFIX + i,
                    BuiltInRegistries.ITEM.getKey(COSMETIC_ARMOR[i].getItem()).toString()
                );
            }
        }
        for (String key : HIDDEN_SPELLS) {
            properties.setProperty(SPELL_HIDDEN_PREFIX + key, "true");
        }
        // Orders are written with magic ids and spell keys rather than indexes, and
        // parseSpellOrder matches them back by key.
        for (Map.Entry<Integer, int[]> entry : SPELL_ORDERS.entrySet()) {
            properties.setProperty(
                SPELL_ORDER_PREFIX + CloverMagicData.magicId(entry.getKey()),
                serializeSpellOrder(entry.getKey(), entry.getValue())
            );
        }

        Path path = settingsPath();
        try {
            // Creates the game directory if needed; a failed write is logged and the in-memory
            // settings stay as they are.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                properties.store(writer, "Black Clover client settings");
            }
        } catch (IOException exception) {
            IxnetixMod.LOGGER.warn("Failed to save Black Clover client settings", exception);
        }
    }

    private static Path settingsPath() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve(FILE_NAME);
    }

    private static float clampScale(float value) {
        // NaN or infinite input falls back to 1.0; otherwise the value is clamped, so 4.2 becomes
        // 3.0 and 0.1 becomes 0.5.
        if (!Float.isFinite(value)) {
            return 1.0F;
        }
        return Math.max(MIN_HUD_SCALE, Math.min(MAX_HUD_SCALE, value));
    }

    private static ItemStack itemStackFromId(String id) {
        if (id == null || id.isBlank()) {
            return ItemStack.EMPTY;
        }
        try {
            // A registry lookup that yields air is treated as no item, as are parse failures
            // caught below.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException exception) {
            return ItemStack.EMPTY;
        }
    }

    private static boolean validSpell(int magicType, int spell) {
        // Checks the type against magicTypeCount and the spell against that type's spellCount;
        // every hidden-state method relies on this range check.
        return magicType >= 0 && magicType < CloverMagicData.magicTypeCount() && spell >= 0 && spell < CloverMagicData.spellCount(magicType);
    }

    private static String spellHiddenKey(int magicType, int spell) {
        return magicType + "." + spell;
    }

    /**
     * Out-of-range magic types yield an empty order, which makes count, lookup and cycling methods
     * return 0 or -1.
     */
    private static int[] spellOrder(int magicType) {
        if (magicType < 0 || magicType >= CloverMagicData.magicTypeCount()) {
            return new int[0];
        }
        int[] customOrder = SPELL_ORDERS.get(magicType);
        int[] order = customOrder == null ? defaultSpellOrder(magicType) : customOrder;
        // For fire_mereoleona the transformation slots are filtered out of whichever order
        // applies, so they never appear in the cycle or in its indexes.
        if (!"fire_mereoleona".equals(CloverMagicData.magicId(magicType))) {
            return order;
        }
        return Arrays.stream(order)
            .filter(spell -> !CloverMagicData.isTransformationSpellSlot(magicType, spell))
            .toArray();
    }

    /**
     * Lists named spells first for the dark and time_julius types, in their array order, then
     * fills in every remaining spell index in ascending order, so each spell appears exactly once.
     */
    private static int[] defaultSpellOrder(int magicType) {
        int count = CloverMagicData.spellCount(magicType);
        int[] order = new int[count];
        boolean[] included = new boolean[count];
        int cursor = 0;
        if ("dark".equals(CloverMagicData.magicId(magicType))) {
            for (String spellName : DARK_DEFAULT_SPELL_ORDER) {
                int spell = findSpellByName(magicType, spellName);
                // The included array keeps a duplicate name from filling a second position.
                if (spell >= 0 && !included[spell]) {
                    order[cursor++] = spell;
                    included[spell] = true;
                }
            }
        }
        if ("time_julius".equals(CloverMagicData.magicId(magicType))) {
            for (String spellName : TIME_DEFAULT_SPELL_ORDER) {
                int spell = findSpellByName(magicType, spellName);
                if (spell >= 0 && !included[spell]) {
                    order[cursor++] = spell;
                    included[spell] = true;
                }
            }
        }
        for (int spell = 0; spell < count; spell++) {
            if (!included[spell]) {
                order[cursor++] = spell;
            }
        }
        return order;
    }

    /**
     * Rebuilds a full order from a comma-separated list of spell keys. Unknown and repeated keys
     * are dropped, and spells not mentioned are appended in default order: with a default of [0,
     * 1, 2, 3], keys for 3, 1, an unknown key and 3 again give [3, 1, 0, 2].
     */
    private static int[] parseSpellOrder(int magicType, String serialized) {
        // A negative magic type or a blank value gives an empty array, which load then skips.
        if (magicType < 0 || serialized == null || serialized.isBlank()) {
            return new int[0];
        }

        int count = CloverMagicData.spellCount(magicType);
        int[] order = new int[count];
        boolean[] included = new boolean[count];
        int cursor = 0;

        for (String spellKey : serialized.split(",")) {
            int spell = findSpellByKey(magicType, spellKey.trim());
            if (spell >= 0 && !included[spell]) {
                order[cursor++] = spell;
                included[spell] = true;
            }
        }
        for (int spell : defaultSpellOrder(magicType)) {
            if (!included[spell]) {
                order[cursor++] = spell;
            }
        }

        return order;
    }

    private static String serializeSpellOrder(int magicType, int[] order) {
        StringBuilder serialized = new StringBuilder();
        for (int spell : order) {
            // Invalid indexes are skipped, so they are not written to the file.
            if (!validSpell(magicType, spell)) {
                continue;
            }
            if (!serialized.isEmpty()) {
                serialized.append(',');
            }
            serialized.append(CloverMagicData.spellKey(magicType, spell));
        }
        return serialized.toString();
    }

    /**
     * Linear search by display name; returns -1 when no spell of the type has that name.
     */
    private static int findSpellByName(int magicType, String spellName) {
        for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
            if (spellName.equals(CloverMagicData.spellName(magicType, spell))) {
                return spell;
            }
        }
        return -1;
    }

    /**
     * Linear search by spell key, the form used in the saved order; returns -1 when nothing
     * matches.
     */
    private static int findSpellByKey(int magicType, String spellKey) {
        for (int spell = 0; spell < CloverMagicData.spellCount(magicType); spell++) {
            if (spellKey.equals(CloverMagicData.spellKey(magicType, spell))) {
                return spell;
            }
        }
        return -1;
    }

    public record HudPosition(int x, int y) {
    }

    /**
     * The id forms the property keys "hud.<id>.x", "hud.<id>.y" and "hud.<id>.scale", so changing
     * it makes saved positions for that element unreadable; the label is the display name.
     */
    public enum HudElement {
        MANA("mana", "Mana Bar"),
        MANA_NUMBER("manaNumber", "Mana Number"),
        DASH("dash", "Dash"),
        MAGIC("magic", "Magic"),
        TRANSFORMATION_TIMER("transformationTimer", "Transformation Timer"),
        SKILL("skill", "Skill"),
        MANA_METHOD("manaMethod", "Mana Method"),
        SPELL("spell", "Spell"),
        GRIMOIRE_SLOT("grimoireSlot", "Grimoire Slot"),
        MISSION("mission", "Current Mission"),
        PARTY("party", "Party");

        private final String id;
        private final String label;

        HudElement(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String label() {
            return label;
        }
    }
}
