/*
 * Radial wheel for choosing and triggering a transformation, built on CloverWheelScreen's
 * index-based hooks. Each hook converts a wheel index to a form id through visibleForms, which
 * lists compatible unlocked magic forms first and then unlocked Devil Union forms 101 to 103.
 * Union forms (non-zero formAspect) take their names, cooldowns and active state from the twin
 * contract and bond caches, while magic forms use CloverTransformationClientState. Hovering a
 * magic form also stores it as the client's selection, and confirming sends one use packet for the
 * hovered form.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverTransformationUsePayload;
import net.ixnetix.ritual.CloverTwinContracts;
import net.ixnetix.transformation.CloverTransformationData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverTransformationWheelScreen extends CloverWheelScreen {
    /**
     * Form id under the cursor or keyboard focus, -1 when nothing is hovered; it may be a union id
     * as well as a magic form.
     */
    private int hoveredTransformation = -1;
    /**
     * Set on the first apply attempt so a screen sends at most one use packet.
     */
    private boolean applied;
    private CycleButton<Boolean> replayAnimations;

    public CloverTransformationWheelScreen() {
        super(Component.literal("Black Clover Transformation Wheel"), 72);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // One key applies the hovered form and closes the screen; the other opens the Nacht form
        // screen and is handled only when shadow magic is unlocked.
        if (key == 257 && hoveredTransformation >= 0) {
            applyHoveredTransformation();
            onClose();
            return true;
        }
        if (key == 258 && hasShadow()) {
            minecraft.setScreen(new CloverNachtFormScreen());
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    private static boolean hasShadow() {
        return CloverMagicClientState.isUnlocked(CloverMagicData.findMagicType("shadow"));
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y, float partial) {
        super.render(graphics, x, y, partial);
        if (hasShadow()) {
            // The hint is drawn after the wheel and pushed forward on z so it sits on top of it.
            graphics.pose().pushPose(); graphics.pose().translate(0f, 0f, 600f);
            graphics.drawCenteredString(font, "Tab - Devil Unions   |   Enter - Use form", width / 2, 8, 0xFFB9A3EA);
                graphics.pose().popPose();
        }
    }

    @Override
    protected void init() {
        super.init();
        // Opens on the stored selection, or on index 0 if that form is not listed; if this lands
        // on a union form, nothing starts hovered.
        hoveredTransformation = transformationAtMagicIndex(selectedIndex());
        if (CloverTwinContracts.formAspect(hoveredTransformation) != 0) {
            hoveredTransformation = -1;
        }
        // The toggle writes straight to client settings, and its value is sent with each use
        // packet.
        replayAnimations = addRenderableWidget(CycleButton.onOffBuilder(CloverClientSettings.replayTransformationAnimations())
            .create(width - 158, 22, 152, 20, Component.literal("Replay Animations"),
                (button, enabled) -> CloverClientSettings.setReplayTransformationAnimations(enabled)));
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The toggle gets the click first so presses on it are not taken as wheel picks.
        if (replayAnimations != null && replayAnimations.mouseClicked(x, y, button)) {
            setFocused(replayAnimations);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    protected int optionCount() {
        return visibleForms().size();
    }

    @Override
    protected int selectedIndex() {
        if (hoveredTransformation < 0) {
            // indexOf returns -1 for a form not in the list, which Math.max turns into index 0.
            return Math.max(0, visibleForms().indexOf(CloverTransformationClientState.selectedTransformation()));
        }
        return Math.max(0, visibleForms().indexOf(hoveredTransformation));
    }

    @Override
    protected void setSelectedIndex(int index) {
        int transformation = transformationAtMagicIndex(index);
        if (transformation < 0) {
            return;
        }
        hoveredTransformation = transformation;
        // Only magic forms become the stored selection; unions are just hovered.
        if (CloverTwinContracts.formAspect(transformation) == 0) {
            CloverTransformationClientState.setSelectedTransformation(transformation);
        }
    }

    @Override
    protected void clearHoveredSelection() {
        hoveredTransformation = -1;
    }

    @Override
    protected boolean hasSelectedIndex() {
        return hoveredTransformation >= 0;
    }

    @Override
    protected String optionName(int index) {
        return formName(transformationAtMagicIndex(index));
    }

    @Override
    protected String optionShortName(int index) {
        int t = transformationAtMagicIndex(index);
        // Aspects 1 and 2 show the contract name, 3 shows Twin, and 0 shows the form's short name
        // or LOCK.
        return switch (CloverTwinContracts.formAspect(t)) {
            case 1, 2 -> CloverTwinContracts.contractName(t);
            case 3 -> "Twin";
            default -> isUnlocked(t) ? CloverTransformationData.transformationShortName(t) : "LOCK";
        };
    }

    @Override
    protected int cooldownTicks(int index) {
        int t = transformationAtMagicIndex(index);
        // All union forms share the twin cooldown from the bond cache.
        if (CloverTwinContracts.formAspect(t) != 0) {
            return CloverBondClientState.twinCooldownTicks();
        }
        return isUnlocked(t) ? CloverTransformationClientState.cooldownTicks(t) : 0;
    }

    @Override
    protected int cooldownMaxTicks(int index) {
        int t = transformationAtMagicIndex(index);
        if (CloverTwinContracts.formAspect(t) != 0) {
            // Union forms use a fixed maximum of 3600 ticks.
            return 3600;
        }
        // Kept at least 1 even when the data gives 0.
        return Math.max(1, CloverTransformationData.cooldownTicks(transformationAtMagicIndex(index)));
    }

    @Override
    protected boolean isActive(int index) {
        return formActive(transformationAtMagicIndex(index));
    }

    @Override
    protected boolean isLocked(int index) {
        int transformation = transformationAtMagicIndex(index);
        return transformation < 0 || !isUnlocked(transformation);
    }

    @Override
    protected String centerName() {
        if (optionCount() <= 0) {
            return "No Transformations Unlocked";
        }
        if (hoveredTransformation < 0) {
            return "None";
        }
        String name = formName(hoveredTransformation);
        if (!isUnlocked(hoveredTransformation)) {
            return "Locked";
        }
        if (formActive(hoveredTransformation)) {
            return name + " - Active";
        }
        // selectedIndex maps the hovered form back to its index, so the same cooldown lookup
        // serves magic and union forms.
        int cooldown = cooldownTicks(selectedIndex());
        return cooldown > 0 ? name + " - Cooldown " + CloverSkillClientState.format(cooldown) : name;
    }

    @Override
    protected String centerSubtitle() {
        if (hoveredTransformation < 0) {
            return "Transformation";
        }
        if (!isUnlocked(hoveredTransformation)) {
            return formName(hoveredTransformation);
        }
        int aspect = CloverTwinContracts.formAspect(hoveredTransformation);
        if (aspect != 0) {
            // Union cost is a share of max mana: 15% for aspect 3, otherwise 10%.
            return (aspect == 3 ? "15%" : "10%") + " max mana";
        }
        return "Cost: " + CloverTransformationData.antiMagicCost(hoveredTransformation)
                + " " + CloverTransformationData.resourceName(hoveredTransformation);
    }

    void applyHoveredTransformation() {
        if (applied) {
            return;
        }
        // The flag is set before the checks, so even a rejected attempt (nothing hovered, locked,
        // or no connection) uses up this screen's single send.
        applied = true;
        if (hoveredTransformation < 0 || !isUnlocked(hoveredTransformation) || Minecraft.getInstance().getConnection() == null) {
            return;
        }
        PacketDistributor.sendToServer(new CloverTransformationUsePayload(hoveredTransformation, CloverClientSettings.replayTransformationAnimations()));
    }

    /**
     * An index outside the list gives -1, which isLocked treats as locked.
     */
    private static int transformationAtMagicIndex(int index) {
        List<Integer> forms = visibleForms();
        return index >= 0 && index < forms.size() ? forms.get(index) : -1;
    }

    /** Magic-compatible unlocked forms, then unlocked Devil Unions after them. */
    private static List<Integer> visibleForms() {
        List<Integer> forms = new ArrayList<>();
        for (int transformation = 0; transformation < CloverTransformationData.transformationCount(); transformation++) {
            if (matchesMagic(transformation) && isUnlocked(transformation)) {
                forms.add(transformation);
            }
        }
        // Union ids 101 to 103 are appended after every magic form, so they take the last wheel
        // slots.
        for (int form = 101; form <= 103; form++) {
            if (isUnlocked(form)) {
                forms.add(form);
            }
        }
        return forms;
    }

    /** Display name that resolves magic forms from data and Devil Unions from their own contract. */
    static String formName(int form) {
        int aspect = CloverTwinContracts.formAspect(form);
        if (aspect == 0) {
            return CloverTransformationData.transformationName(form);
        }
        // Aspect 3 uses the bare contract name; other aspects append " Devil Union".
        return CloverTwinContracts.contractName(form) + (aspect == 3 ? "" : " Devil Union");
    }

    /** Active state for any form, whether a magic form or a Devil Union. */
    static boolean formActive(int form) {
        int aspect = CloverTwinContracts.formAspect(form);
        LocalPlayer player = Minecraft.getInstance().player;
        // Magic forms compare with the synced active id; unions are active when the local player's
        // twin union layer reports the same aspect, and never without a player.
        return aspect == 0
            ? form >= 0 && form == CloverTransformationClientState.activeTransformation()
            : player != null && CloverTwinUnionLayer.aspect(player) == aspect;
    }

    private static boolean matchesMagic(int transformation) {
        // Spirit dive forms are gated by their own unlock bit rather than by a magic type.
        return CloverTransformationData.isSpiritDive(transformation)
            ? CloverMagicClientState.isTransformationUnlocked(transformation)
            : CloverMagicClientState.isUnlocked(CloverTransformationData.requiredMagicType(transformation));
    }

    private static boolean isUnlocked(int transformation) {
        // A union counts as unlocked when the bond cache holds a union form for it.
        if (CloverTwinContracts.formAspect(transformation) != 0) {
            return CloverBondClientState.unionForm(transformation) != null;
        }
        return CloverMagicClientState.isTransformationUnlocked(transformation);
    }
}
