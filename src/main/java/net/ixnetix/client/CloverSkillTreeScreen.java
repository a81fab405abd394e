/*
 * Full-screen view of one skill tree: it lays out a fixed array of nodes, draws the links and
 * nodes, and shows a details panel for the selected node with an unlock button. The node array is
 * built once in the constructor from the tree type, and for the race tree from the race known at
 * that moment. Each frame, drawPanels sets the tree, back and unlock rectangles first, and hit
 * testing, node placement and clicks use them afterwards. Unlocking sends an upgrade payload to
 * the server and plays an animation at once. Each tick, the screen compares the client progression
 * state with the last-seen ranks, so unlocks confirmed later also animate.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverProgressionUpgradePayload;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

public class CloverSkillTreeScreen extends Screen {
    /**
     * One full turn in radians, used as the sweep for complete rings and as the angle step base
     * for discs and rays.
     */
    private static final double TAU = Math.PI * 2.0D;
    private static final int PANEL = 0xC8040910;
    private static final int PANEL_DARK = 0xE0020509;
    private static final int WHITE = 0xFFEAF7FF;
    private static final int MUTED = 0xFF93A4AA;
    private static final int LOCKED = 0xFF323B43;
    /**
     * Length of an unlock burst in client ticks; drawUnlockAnimation divides the remaining ticks
     * by this to get its 0..1 progress.
     */
    private static final int UNLOCK_ANIMATION_TICKS = 34;

    private final CloverSkillTreeType treeType;
    /**
     * Magic type index handed back to the hub screen on Back or Escape; it also decides whether
     * the anti-magic variant of the tree titles is shown.
     */
    private final int returnMagicType;
    /**
     * Double-click tracking: the last node clicked and the time in milliseconds of that click; -1
     * means no pending first click.
     */
    private int lastClickedNode = -1;
    private long lastNodeClick;
    /**
     * Fixed for the life of the screen, so a race change while it is open does not rebuild the
     * race tree.
     */
    private final Node[] nodes;
    /**
     * Rank of each node as seen on the previous tick, indexed like nodes; a change from zero or
     * less to positive starts an unlock animation.
     */
    private final int[] observedRanks;
    /**
     * Active bursts; triggerUnlockAnimation keeps at most one per node, and tick removes each one
     * when its count reaches zero.
     */
    private final List<UnlockAnimation> unlockAnimations = new ArrayList<>();
    /**
     * Index into nodes; it starts at 0, which every node list built here contains, so drawDetails
     * can always read nodes[selectedNode].
     */
    private int selectedNode;
    /**
     * Recomputed on every render from the mouse position; -1 when the cursor is over no node.
     */
    private int hoveredNode = -1;
    /**
     * Whole ticks since opening; with the partial tick it drives pulses, ray rotation and the slow
     * star drift.
     */
    private int ticksOpen;
    /**
     * All three rectangles start empty and are only laid out during render, so a click before the
     * first frame cannot hit Back or Unlock, because an empty half-open Rect contains no point.
     */
    private Rect backRect = Rect.ZERO;
    private Rect unlockRect = Rect.ZERO;
    private Rect treeRect = Rect.ZERO;

    /**
     * Uses whatever magic type the client state reports as active as the return target.
     */
    public CloverSkillTreeScreen(CloverSkillTreeType treeType) {
        this(treeType, CloverMagicClientState.activeMagicType());
    }

    public CloverSkillTreeScreen(CloverSkillTreeType treeType, int returnMagicType) {
        // The title is built by a static helper because the superclass call has to come before any
        // field is assigned.
        super(Component.literal(displayTitle(treeType, returnMagicType)));
        this.treeType = treeType;
        this.returnMagicType = returnMagicType;
        // Ranks are seeded with the current state so that nodes already unlocked when the screen
        // opens do not play an unlock burst on the first tick.
        this.nodes = nodesFor(treeType);
        this.observedRanks = new int[nodes.length];
        for (int i = 0; i < observedRanks.length; i++) {
            observedRanks[i] = observedRank(i);
        }
    }

    /**
     * The range check comes before the magicId lookup; an index such as -1 or one past
     * magicTypeCount counts as not anti-magic instead of reaching the lookup.
     */
    private static String displayTitle(CloverSkillTreeType treeType, int magicType) {
        boolean antiMagic = magicType >= 0 && magicType < CloverMagicData.magicTypeCount() && "anti_magic".equals(CloverMagicData.magicId(magicType));
        return treeType.displayTitle(antiMagic);
    }

    private boolean isAntiMagic() {
        return returnMagicType >= 0 && returnMagicType < CloverMagicData.magicTypeCount() && "anti_magic".equals(CloverMagicData.magicId(returnMagicType));
    }

    /**
     * The combat tree is read-only: canUnlock always fails, and clicks other than Back are
     * consumed without effect.
     */
    private boolean isDisabled() {
        return treeType == CloverSkillTreeType.COMBAT;
    }

    @Override
    public void tick() {
        ticksOpen++;
        // The count is decremented before the test, so an animation created with 34 ticks is
        // dropped on the 34th tick after it starts.
        unlockAnimations.removeIf(animation -> --animation.ticks <= 0);
        // Runs after the cleanup so that an animation started here keeps its full tick count until
        // the next tick.
        watchUnlockedNodes();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Opaque backdrop painted by this screen itself, because renderBackground is overridden to
        // draw nothing.
        graphics.fill(0, 0, width, height, 0xEE020509);
        drawStarField(graphics, partialTick);
        drawPanels(graphics);
        // Hover is computed after drawPanels has placed treeRect for this frame's size, and before
        // drawTree, which enlarges the hovered node.
        hoveredNode = nodeAt(mouseX, mouseY);
        drawTree(graphics, mouseX, mouseY, ticksOpen + partialTick);
        drawDetails(graphics);
        // Draws any widgets last; its own background pass is empty here, so it does not cover the
        // custom scene.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so the default menu background is never drawn over or under the custom backdrop
     * painted in render.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; other buttons, and left clicks on empty space, fall
        // through to the superclass.
        if (button == 0) {
            // Back is tested before the disabled check, so the read-only combat tree can still be
            // left with the mouse.
            if (backRect.contains(mouseX, mouseY)) {
                Minecraft.getInstance().setScreen(new CloverSkillTreeHubScreen(returnMagicType));
                return true;
            }
            // On the combat tree, any other left click is swallowed here so it neither selects
            // nodes nor unlocks them.
            if (isDisabled()) {
                return true;
            }
            // The unlock button acts on the node already selected, not on anything under the
            // cursor, and does nothing if canUnlock rejects it.
            if (unlockRect.contains(mouseX, mouseY)) {
                if (!canUnlock(selectedNode)) {
                    return true;
                }
                // The burst starts before the server answers; when the rank later turns positive,
                // watchUnlockedNodes finds this animation still active and does not add a second
                // one.
                triggerUnlockAnimation(selectedNode);
                PacketDistributor.sendToServer(new CloverProgressionUpgradePayload(2, treeType.treeId, selectedNode));
                return true;
            }
            // A click inside a node always selects it and is consumed, whether or not it also
            // unlocks.
            int node = nodeAt(mouseX, mouseY);
            if (node >= 0) {
                // A second click on the same node within 300 ms unlocks it directly
                long now = Util.getMillis();
                // Example: clicks on node 4 at 1000 ms and then 1250 ms are 250 ms apart, so the
                // second one counts as a double click; at 1400 ms it would not.
                boolean twice = lastClickedNode == node && now - lastNodeClick <= 300L;
                selectedNode = node;
                lastClickedNode = node;
                lastNodeClick = now;
                if (twice && canUnlock(node)) {
                    triggerUnlockAnimation(node);
                    PacketDistributor.sendToServer(new CloverProgressionUpgradePayload(2, treeType.treeId, node));
                    // Clearing the pending click stops a third quick click from being taken as
                    // another double click on the same node.
                    lastClickedNode = -1;
                }
                return true;
            }
        }
        // Falls back to default handling, which covers clicks that missed every button and node.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // In GLFW key codes, which this method receives, 256 is Escape and 259 is Backspace; both
        // return to the hub instead of closing.
        if (keyCode == 256 || keyCode == 259) {
            Minecraft.getInstance().setScreen(new CloverSkillTreeHubScreen(returnMagicType));
            return true;
        }
        // Code 71 is G in GLFW; it closes the screen outright through onClose instead of going
        // back to the hub.
        if (keyCode == 71) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void drawPanels(GuiGraphics graphics) {
        // Left panel width is a fifth of the screen clamped to 210..260; e.g. width 1000 gives
        // 200, raised to 210, and width 1500 gives 300, cut to 260.
        int leftWidth = Math.min(260, Math.max(210, width / 5));
        // Node coordinates, hit tests and the tree drawing all depend on this rectangle, so it has
        // to be set before nodeAt and drawTree run in render.
        treeRect = new Rect(leftWidth + 24, 40, width - 28, height - 44);
        backRect = new Rect(24, height - 45, 108, height - 23);
        graphics.fill(0, 0, leftWidth, height, PANEL);
        graphics.fill(leftWidth, 0, leftWidth + 2, height, alpha(treeType.color, 160));
        graphics.fill(0, 0, width, 30, PANEL_DARK);
        graphics.fill(treeRect.left, treeRect.bottom + 8, treeRect.right, treeRect.bottom + 10, alpha(treeType.color, 105));
        drawSegment(graphics, treeRect.left, 30.0F, treeRect.right, 30.0F, 2.0F, alpha(treeType.color, 150));
        graphics.drawString(font, treeType.displayTitle(isAntiMagic()), 22, 20, treeType.color, false);
        graphics.drawString(font, "Skill Points", 24, height - 82, MUTED, false);
        // The denominator is the fixed text 24, while the numerator is the client's current point
        // count.
        graphics.drawString(font, CloverProgressionClientState.skillPoints() + " / 24", 24, height - 68, WHITE, false);
        drawButton(graphics, backRect, "Back", 0xFF4C5662, WHITE);
    }

    private void drawDetails(GuiGraphics graphics) {
        Node selected = nodes[selectedNode];
        boolean unlocked = isUnlocked(selectedNode);
        boolean canUnlock = canUnlock(selectedNode);
        int x = 24;
        int y = 54;
        // The local width shadows the screen field: a fifth of the screen minus 42, clamped to
        // 174..218, so width 1000 gives 158, raised to 174.
        int width = Math.min(218, Math.max(174, this.width / 5 - 42));

        graphics.drawString(font, fit(selected.name, width), x, y, WHITE, false);
        graphics.fill(x, y + 14, x + width, y + 16, alpha(treeType.color, 130));
        boolean functionalSkillsUpgrade = isFunctionalSkillsUpgrade(selectedNode);
        // A skills-tree node counts as a future upgrade only when it is neither a branch base nor
        // an index in 1..35; such nodes show "Future Upgrade" and "Coming Later" in place of cost
        // and lock state.
        boolean futureSkillsUpgrade = treeType == CloverSkillTreeType.SKILLS && !isSkillsBaseNode(selectedNode) && !functionalSkillsUpgrade;
        String costText = treeType == CloverSkillTreeType.SKILLS && isSkillsBaseNode(selectedNode)
                ? "Base Skill"
                : futureSkillsUpgrade
                ? "Future Upgrade"
                : selected.cost + (selected.cost == 1 ? " Skill Point" : " Skill Points");
        // Future upgrades are labelled before the unlocked test, so they never show as Unlocked or
        // Locked.
        String statusText = futureSkillsUpgrade ? "Coming Later" : unlocked ? "Unlocked" : "Locked";
        graphics.drawString(font, costText, x, y + 30, 0xFFCFA585, false);
        graphics.drawString(font, statusText, x + width - font.width(statusText), y + 30, unlocked ? treeType.color : MUTED, false);
        drawWrapped(graphics, selected.description, x, y + 54, width, 0xFFDDE5E7);

        int nodeY = y + 124;
        graphics.drawString(font, "Requirement", x, nodeY, MUTED, false);
        graphics.drawString(font, fit(requirementText(selected), width), x, nodeY + 14, WHITE, false);
        graphics.drawString(font, "Tree", x, nodeY + 39, MUTED, false);
        graphics.drawString(font, treeType == CloverSkillTreeType.RACE ? CloverProgressionClientState.raceName() : treeType.displayShortTitle(isAntiMagic()), x, nodeY + 53, WHITE, false);
        graphics.drawString(font, "Rank", x, nodeY + 78, MUTED, false);
        // Ranks are shown as all or nothing: one of one when unlocked, zero of one otherwise.
        graphics.drawString(font, unlocked ? "1 / 1" : "0 / 1", x, nodeY + 92, WHITE, false);

        // The unlock button area is recomputed every frame below the detail lines, which is why
        // mouseClicked only works after one render.
        unlockRect = new Rect(x, nodeY + 116, x + width, nodeY + 138);
        String buttonText = treeType == CloverSkillTreeType.SKILLS && isSkillsBaseNode(selectedNode)
                ? (unlocked ? "Branch Unlocked" : "Unlock the Skill First")
                : futureSkillsUpgrade
                ? "Upgrades Coming Later"
                : unlocked
                ? "Unlocked"
                : canUnlock ? "Unlock" : "Requirement Missing";
        // The button background uses the tree's dark color only when canUnlock passes; an unlocked
        // node shows its text in the tree color.
        drawButton(graphics, unlockRect, buttonText, canUnlock ? treeType.darkColor : 0xFF303942, unlocked ? treeType.color : WHITE);
    }

    private void drawTree(GuiGraphics graphics, int mouseX, int mouseY, float time) {
        int centerX = (treeRect.left + treeRect.right) / 2;
        // The center sits 18 pixels below the middle, so the half rings drawn upward have room
        // under the title.
        int centerY = (treeRect.top + treeRect.bottom) / 2 + 18;
        // Half of the smaller side of the tree area; the three guide rings sit at one half, three
        // quarters, and just inside the full radius.
        int radius = Math.min(treeRect.width(), treeRect.height()) / 2;

        drawCenteredString(graphics, treeType.displayShortTitle(isAntiMagic()).toUpperCase(), centerX, treeRect.top + 8, alpha(treeType.color, 225));
        // Sweeping from -π to 0 draws only the upper half, because screen y grows downward, so
        // negative sines land above the center.
        drawAnnularSlice(graphics, centerX, centerY, radius / 2, radius / 2 + 2, -Math.PI, 0.0D, 0x556E7A82);
        drawAnnularSlice(graphics, centerX, centerY, radius * 3 / 4, radius * 3 / 4 + 2, -Math.PI, 0.0D, 0x3F6E7A82);
        drawAnnularSlice(graphics, centerX, centerY, radius - 18, radius - 16, -Math.PI, 0.0D, 0x286E7A82);

        // Links are drawn first so the node discs drawn in the next loop cover their ends.
        for (int i = 0; i < nodes.length; i++) {
            Node node = nodes[i];
            if (node.parent >= 0) {
                Point a = point(node);
                Point b = point(nodes[node.parent]);
                // A link is bright when either end is unlocked, so the edges leading out of an
                // unlocked node light up before their targets are bought.
                boolean bright = isUnlocked(i) || isUnlocked(node.parent);
                drawSegment(graphics, a.x, a.y, b.x, b.y, bright ? 4.0F : 2.0F, bright ? 0xDDEAF7FF : 0x55323B43);
                drawSegment(graphics, a.x, a.y, b.x, b.y, 1.0F, bright ? alpha(treeType.color, 160) : 0x66323B43);
            }
            if (node.extraParent >= 0) {
                Point a = point(node);
                Point b = point(nodes[node.extraParent]);
                boolean bright = isUnlocked(i) || isUnlocked(node.extraParent);
                drawSegment(graphics, a.x, a.y, b.x, b.y, bright ? 4.0F : 2.0F, bright ? 0xDDEAF7FF : 0x55323B43);
                drawSegment(graphics, a.x, a.y, b.x, b.y, 1.0F, bright ? alpha(treeType.color, 160) : 0x66323B43);
            }
        }

        // Nodes are drawn in index order, so a later node overlaps an earlier one; nodeAt scans in
        // reverse to match.
        for (int i = 0; i < nodes.length; i++) {
            drawNode(graphics, i, time);
        }
        // Bursts are drawn after all nodes so they sit on top of them.
        drawUnlockAnimations(graphics, time);

        // The skills tree shows the fixed text 6 in place of the point count, and a different
        // caption below it.
        graphics.drawCenteredString(font, treeType == CloverSkillTreeType.SKILLS ? "6" : String.valueOf(CloverProgressionClientState.skillPoints()), centerX, treeRect.bottom - 39, treeType.color);
        graphics.drawCenteredString(font, treeType == CloverSkillTreeType.SKILLS ? "LINEAR SKILL BRANCHES" : "SKILL POINTS AVAILABLE", centerX, treeRect.bottom - 25, MUTED);
        graphics.fill(centerX - 90, treeRect.bottom - 12, centerX + 90, treeRect.bottom - 9, 0xDD080B0F);
        // The accent fill is a fixed 60 of the 180 pixel track; it does not depend on the point
        // count.
        graphics.fill(centerX - 90, treeRect.bottom - 12, centerX - 30, treeRect.bottom - 9, alpha(treeType.color, 185));
    }

    private void drawUnlockAnimations(GuiGraphics graphics, float time) {
        for (UnlockAnimation animation : unlockAnimations) {
            drawUnlockAnimation(graphics, time, animation);
        }
    }

    private void drawUnlockAnimation(GuiGraphics graphics, float time, UnlockAnimation animation) {
        if (animation.node < 0 || animation.node >= nodes.length || animation.ticks <= 0) {
            return;
        }

        Point p = point(nodes[animation.node]);
        // Progress goes from 0 to 1 as ticks count down: 34 remaining gives 0, and 17 gives 0.5,
        // which yields mainAlpha 112, inner ring 45 and outer ring 85.
        float progress = 1.0F - animation.ticks / (float)UNLOCK_ANIMATION_TICKS;
        float fade = 1.0F - progress;
        // The pulse and the ray rotation use the smooth partial-tick time, while progress itself
        // only advances once per tick.
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.42F);
        int mainAlpha = Mth.clamp((int)(fade * 225.0F), 0, 255);
        // Both rings grow outward as progress rises, while every alpha below is scaled by fade so
        // the whole burst vanishes together.
        int innerRing = 23 + (int)(progress * 45.0F);
        int outerRing = 42 + (int)(progress * 86.0F);
        drawDisc(graphics, p.x, p.y, 34 + (int)(progress * 34.0F), alpha(treeType.color, (int)(fade * 58.0F)));
        drawAnnularSlice(graphics, p.x, p.y, innerRing, innerRing + 4, 0.0D, TAU, alpha(treeType.color, mainAlpha));
        drawAnnularSlice(graphics, p.x, p.y, outerRing, outerRing + 2, 0.0D, TAU, alpha(WHITE, (int)(fade * 155.0F)));
        drawAnnularSlice(graphics, p.x, p.y, 16, 20, 0.0D, TAU, alpha(WHITE, (int)((0.55F + pulse * 0.45F) * fade * 180.0F)));

        // 18 rays rotate slowly with time; every third is thicker, and even and odd rays alternate
        // between the tree color and white.
        for (int i = 0; i < 18; i++) {
            double angle = TAU * i / 18.0D + time * 0.035D;
            float inner = 24.0F + progress * 26.0F;
            float outer = 55.0F + progress * 72.0F;
            float x1 = p.x + (float)Math.cos(angle) * inner;
            float y1 = p.y + (float)Math.sin(angle) * inner;
            float x2 = p.x + (float)Math.cos(angle) * outer;
            float y2 = p.y + (float)Math.sin(angle) * outer;
            drawSegment(graphics, x1, y1, x2, y2, i % 3 == 0 ? 2.4F : 1.2F, alpha(i % 2 == 0 ? treeType.color : WHITE, (int)(fade * 160.0F)));
        }

        Node node = nodes[animation.node];
        // Root nodes have no parent, so their burst has no link flash.
        if (node.parent >= 0) {
            Point parent = point(nodes[node.parent]);
            drawSegment(graphics, parent.x, parent.y, p.x, p.y, 7.0F + progress * 5.0F, alpha(treeType.color, (int)(fade * 96.0F)));
            drawSegment(graphics, parent.x, parent.y, p.x, p.y, 2.0F, alpha(WHITE, (int)(fade * 185.0F)));
        }

        // The label rises 14 pixels over the animation while fading with the main ring.
        drawCenteredString(graphics, "UNLOCKED", p.x, p.y - 52 - (int)(progress * 14.0F), alpha(WHITE, mainAlpha));
    }

    private void drawNode(GuiGraphics graphics, int index, float time) {
        Node node = nodes[index];
        Point p = point(node);
        boolean selected = index == selectedNode;
        boolean hovered = index == hoveredNode;
        boolean unlocked = isUnlocked(index);
        // Disc radius grows with state, 24 when selected, 22 when hovered and 18 otherwise, while
        // nodeAt always tests a 26 pixel radius.
        int radius = selected ? 24 : hovered ? 22 : 18;
        int color = unlocked ? treeType.color : LOCKED;
        int fill = unlocked ? 0xFFE7EEF0 : 0xFF121820;
        // Only the selected node pulses; its outer glow swings up to 7 pixels wider at the peak of
        // the sine.
        float pulse = selected ? 0.5F + 0.5F * Mth.sin(time * 0.16F) : 0.0F;

        if (selected || hovered) {
            drawDisc(graphics, p.x, p.y, radius + 15 + (int)(pulse * 7.0F), alpha(treeType.color, selected ? 58 : 36));
        }
        drawDisc(graphics, p.x, p.y, radius, fill);
        drawAnnularSlice(graphics, p.x, p.y, radius - 1, radius + 2, 0.0D, TAU, selected ? WHITE : color);
        drawAnnularSlice(graphics, p.x, p.y, radius + 7, radius + 8, 0.0D, TAU, selected ? alpha(treeType.color, 220) : alpha(color, unlocked ? 110 : 65));
        // Initials are drawn 4 pixels above the center to roughly center the text line on the
        // disc.
        drawCenteredString(graphics, node.initials, p.x, p.y - 4, unlocked ? 0xFF0A1115 : 0xFF9BA5AC);
        if (selected || hovered) {
            drawCenteredString(graphics, fit(node.name, 86), p.x, p.y + radius + 10, WHITE);
        }
    }

    /**
     * Node x and y are fractions of the tree area; e.g. with treeRect left 234 and width 738, x
     * .50 maps to 234 + 369 = 603.
     */
    private Point point(Node node) {
        return new Point(treeRect.left + (int)(node.x * treeRect.width()), treeRect.top + (int)(node.y * treeRect.height()));
    }

    /**
     * Out-of-range indices count as locked, so the parent checks can pass -1 or any other index
     * without a bounds error.
     */
    private boolean isUnlocked(int node) {
        if (node < 0 || node >= nodes.length) {
            return false;
        }
        // For the skills tree, the static unlocked flag on each node is ignored and state comes
        // only from the skill and progression client state.
        if (treeType == CloverSkillTreeType.SKILLS) {
            if (isSkillsBaseNode(node)) {
                return CloverSkillClientState.isUnlocked(skillForSkillsNode(node));
            }
            if (isFunctionalSkillsUpgrade(node)) {
                return CloverSkillClientState.isUnlocked(skillForSkillsNode(node)) && CloverProgressionClientState.skillNodeUnlocked(3, node);
            }
            return false;
        }
        // Other trees treat a node as unlocked if it is a fixed root such as an origin node, or if
        // progression state marks it for this tree's id.
        return nodes[node].unlocked || CloverProgressionClientState.skillNodeUnlocked(treeType.treeId, node);
    }

    /**
     * Rejects the disabled combat tree, bad indices and nodes already unlocked before looking at
     * cost or parents.
     */
    private boolean canUnlock(int node) {
        if (isDisabled() || node < 0 || node >= nodes.length || isUnlocked(node)) {
            return false;
        }
        // Base skill nodes can never be bought here; an upgrade needs its branch's skill, enough
        // points, and its single parent, so each branch is bought strictly bottom to top.
        if (treeType == CloverSkillTreeType.SKILLS) {
            if (!isFunctionalSkillsUpgrade(node) || !CloverSkillClientState.isUnlocked(skillForSkillsNode(node))) {
                return false;
            }
            Node selected = nodes[node];
            return CloverProgressionClientState.skillPoints() >= selected.cost
                    && selected.parent >= 0
                    && isUnlocked(selected.parent);
        }
        // Both prerequisites must be unlocked when present; e.g. Mana Zone in the mana tree needs
        // nodes 1 and 2 unlocked and at least 2 points.
        Node selected = nodes[node];
        return CloverProgressionClientState.skillPoints() >= selected.cost
                && (selected.parent < 0 || isUnlocked(selected.parent))
                && (selected.extraParent < 0 || isUnlocked(selected.extraParent));
    }

    /**
     * Builds the text under Requirement; a few nodes get fixed wording, and the rest name their
     * parent or parents.
     */
    private String requirementText(Node selected) {
        // Index 1 and index 5 of the mana tree are matched by position through indexOf, so
        // reordering the mana node list changes which nodes get this text.
        if (treeType == CloverSkillTreeType.MANA && indexOf(selected) == 1) {
            return "Reinforcement Magic + Mereoleona's Strong Magic Region trial";
        }
        if (treeType == CloverSkillTreeType.MANA && indexOf(selected) == 5) {
            return "Mana Skin Level 3 + Mereoleona's underground hot spring trial";
        }
        // Branch bases describe how their skill is obtained elsewhere; upgrades name the node
        // below them in the branch.
        if (treeType == CloverSkillTreeType.SKILLS) {
            int node = indexOf(selected);
            if (isSkillsBaseNode(node)) {
                return skillUnlockRequirement(skillForSkillsNode(node));
            }
            if (isFunctionalSkillsUpgrade(node)) {
                return nodes[selected.parent].name;
            }
            return nodes[selected.parent].name + " (future update)";
        }
        if (selected.parent < 0) {
            return "Base node";
        }
        if (selected.extraParent >= 0) {
            return nodes[selected.parent].name + " + " + nodes[selected.extraParent].name;
        }
        return nodes[selected.parent].name;
    }

    /**
     * Catches any rank change reported by the client state, whether it answers this screen's own
     * request or an unlock made elsewhere.
     */
    private void watchUnlockedNodes() {
        for (int i = 0; i < nodes.length; i++) {
            int rank = observedRank(i);
            // Fixed root nodes are skipped because they are unlocked from the start and have
            // nothing to announce.
            if (!nodes[i].unlocked && observedRanks[i] <= 0 && rank > 0) {
                triggerUnlockAnimation(i);
            }
            // The stored rank is always refreshed, so a node whose rank drops back to zero can
            // animate again if it is unlocked later.
            observedRanks[i] = rank;
        }
    }

    /**
     * Bad indices are ignored, and a node that already has a running burst is not restarted or
     * doubled.
     */
    private void triggerUnlockAnimation(int node) {
        if (node < 0 || node >= nodes.length) {
            return;
        }
        for (UnlockAnimation animation : unlockAnimations) {
            if (animation.node == node) {
                return;
            }
        }
        unlockAnimations.add(new UnlockAnimation(node, UNLOCK_ANIMATION_TICKS));
    }

    /**
     * Returns the topmost node whose center lies within 26 pixels of the point, or -1 when none
     * does.
     */
    private int nodeAt(double mouseX, double mouseY) {
        // Scanning from the end favors nodes drawn later, which are the ones visible on top where
        // discs overlap.
        for (int i = nodes.length - 1; i >= 0; i--) {
            Point p = point(nodes[i]);
            double dx = mouseX - p.x;
            double dy = mouseY - p.y;
            // Squared distances avoid a square root; 26 is a little more than the largest drawn
            // radius of 24.
            if (dx * dx + dy * dy <= 26.0D * 26.0D) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scatters 90 one-pixel stars by spreading their indices across the screen with fixed
     * multipliers, drifting them slowly as ticks pass.
     */
    private void drawStarField(GuiGraphics graphics, float partialTick) {
        int t = ticksOpen;
        for (int i = 0; i < 90; i++) {
            // floorMod keeps coordinates inside the screen, and the max of 1 prevents a modulo by
            // zero when the width or height is zero.
            int x = Math.floorMod(i * 97 + t / 2, Math.max(1, width));
            int y = Math.floorMod(i * 53 + t / 3, Math.max(1, height));
            // Every seventh star takes a faint tree color; the rest use a fixed dim gray.
            int color = i % 7 == 0 ? alpha(treeType.color, 88) : 0x426C7982;
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * A flat filled box with a one-pixel accent line along its top edge and its label centered 7
     * pixels down.
     */
    private void drawButton(GuiGraphics graphics, Rect rect, String text, int bg, int fg) {
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, bg);
        graphics.fill(rect.left, rect.top, rect.right, rect.top + 1, alpha(treeType.color, 190));
        graphics.drawCenteredString(font, text, (rect.left + rect.right) / 2, rect.top + 7, fg);
    }

    /**
     * Greedy word wrap on single spaces with a 12 pixel line step; no line limit applies, so long
     * text keeps going downward.
     */
    private void drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        String[] words = text.split(" ");
        String line = "";
        int lineY = y;
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // A line is only broken when it already holds a word, so a single word wider than the
            // limit is drawn on its own line without being split.
            if (font.width(candidate) > width && !line.isEmpty()) {
                graphics.drawString(font, line, x, lineY, color, false);
                line = word;
                lineY += 12;
            } else {
                line = candidate;
            }
        }
        // Flushes the last line; an empty text leaves line empty, and nothing is drawn.
        if (!line.isEmpty()) {
            graphics.drawString(font, line, x, lineY, color, false);
        }
    }

    /**
     * Draws a one-pixel offset copy in translucent black first to give a drop shadow.
     */
    private void drawCenteredString(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.drawCenteredString(font, text, x + 1, y + 1, 0xAA000000);
        graphics.drawCenteredString(font, text, x, y, color);
    }

    /**
     * Trims one character at a time until the text plus "..." fits maxWidth; if no prefix fits,
     * only the ellipsis is returned.
     */
    private String fit(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixWidth = font.width(suffix);
        String fitted = text;
        // The loop stops on an empty string, so a limit narrower than the ellipsis alone cannot
        // loop forever.
        while (!fitted.isEmpty() && font.width(fitted) + suffixWidth > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }

    /**
     * Node parents and extra parents are indices into the same array, so entries must stay in the
     * order the parent numbers assume.
     */
    private static Node[] nodesFor(CloverSkillTreeType type) {
        return switch (type) {
            case MANA -> new Node[]{
                    node("Mana Flow", "MF", "Foundation of controlled mana movement. Every Mana technique grows from here.", .50F, .82F, -1, 0, true),
                    node("Mana Skin", "MS", "Unlock Mana Skin after learning Reinforcement Magic and completing Mereoleona's 30-second Strong Magic Region trial.", .28F, .39F, 3, 1, false),
                    node("Mana Sense", "SN", "Unlock Mana Sense: detect nearby visible mana signatures and their aura strength.", .50F, .63F, 0, 1, false),
                    node("Reinforcement Magic", "RF", "Unlock configurable Reinforcement Magic, the base of physical mana reinforcement.", .28F, .63F, 0, 1, false),
                    node("Mana Recovery", "RC", "Passive: your mana regeneration interval is 15% shorter.", .74F, .63F, 0, 1, false),
                    node("Mana Zone", "MZ", "Requires Mana Skin Level 3, Mana Sense, and Mereoleona's underground hot spring trial.", .28F, .17F, 1, 2, 2, false),
                    node("Mana Method", "MM", "Unlock Mana Method arrays through refined recovery and mana control.", .78F, .39F, 4, 2, false),
                    node("Mana Pressure", "MP", "Unlock Mana Pressure through Shift + Mana Sense to overwhelm weaker mana nearby.", .50F, .39F, 2, 1, false),
                    node("Leg Strength Boost", "LB", "Unlock specialized leg reinforcement separately from Mana Skin.", .10F, .39F, 3, 1, false)
            };
            case COMBAT -> new Node[]{
                    node("Footwork", "FW", "Foundation for controlled combat movement.", .50F, .76F, -1, 1, true),
                    node("Dash Mastery", "DM", "Sharper dashes with better control after landing.", .35F, .62F, 0, 1, false),
                    node("Weapon Handling", "WH", "Carry heavy weapons with less slowdown.", .50F, .56F, 0, 1, false),
                    node("Guard Break", "GB", "Heavy hits pressure blocking targets harder.", .65F, .62F, 0, 1, false),
                    node("Counter Step", "CS", "Briefly punish enemies after a clean dodge.", .24F, .46F, 1, 1, false),
                    node("Combo Flow", "CF", "Chained attacks recover faster.", .50F, .40F, 2, 1, false),
                    node("Heavy Strike", "HS", "Commit to a stronger melee impact.", .76F, .46F, 3, 1, false),
                    node("Air Step", "AS", "Kick off the air for a short aerial reset.", .38F, .27F, 5, 1, false),
                    node("Battle Rhythm", "BR", "Keep pressure after repeated clean hits.", .62F, .27F, 5, 1, false)
            };
            // Reads the race once, at construction; the returned list is kept for the life of this
            // screen.
            case RACE -> raceNodesFor(CloverProgressionClientState.raceIndex());
            // Six columns of six nodes: each column starts with a base at y .80, followed by five
            // upgrades stepping up .14 each, every upgrade parented to the index before it.
            case SKILLS -> new Node[]{
                    node("Ki Awareness", "KI", "Sense visible movement within 5 blocks. Every sensed entity glows white, and a held melee weapon slices incoming arrows.", .08F, .80F, -1, 0, false),
                    node("Expanded Awareness", "I", "Increase Ki range to 10 blocks and sense entities through walls.", .08F, .66F, 0, 1, false),
                    node("Intent Reading", "II", "Increase Ki range to 15 blocks. Passive beings glow green; hostile beings and players glow red.", .08F, .52F, 1, 1, false),
                    node("Advanced Intent", "III", "Increase Ki range to 20 blocks. Players glow blue, threats targeting you dark red, and other fights gold.", .08F, .38F, 2, 1, false),
                    node("Wide Awareness", "IV", "Increase Ki range to its maximum of 25 blocks.", .08F, .24F, 3, 1, false),
                    node("Unlock Zetten", "V", "Complete the Ki path and unlock Zetten.", .08F, .10F, 4, 1, false),
                    node("Zetten", "ZT", "Begin with a rough Zetten: 1.5x single strikes, five 1.1x hits, 5 seconds ready, and an 18-second cooldown.", .25F, .80F, -1, 0, false),
                    node("Lasting Focus", "I", "Keep Zetten ready for 7 seconds.", .25F, .66F, 6, 1, false),
                    node("Sharper Release", "II", "Reach 2.0x single strikes and five 1.2x hits.", .25F, .52F, 7, 1, false),
                    node("Rapid Focus", "III", "Reduce Zetten's cooldown from 18 to 15 seconds.", .25F, .38F, 8, 1, false),
                    node("Perfect Control", "IV", "Keep Zetten ready for 9 seconds and reach 2.25x / five 1.35x hits.", .25F, .24F, 9, 1, false),
                    node("Zetten Mastery", "V", "Restore full Zetten: 2.5x / five 1.5x hits, 10 seconds ready, and a 12-second cooldown.", .25F, .10F, 10, 1, false),
                    node("Mana Zone", "MZ", "Begin controlling ambient mana with a 20-block target-lock range at 12 mana per second.", .42F, .80F, -1, 0, false),
                    node("Expanded Domain", "I", "Increase Mana Zone target-lock range to 30 blocks.", .42F, .66F, 12, 1, false),
                    node("Mana Footing", "II", "Unlock Mana Zone air walking.", .42F, .52F, 13, 1, false),
                    node("Efficient Domain", "III", "Reduce Mana Zone drain to 10 mana per second.", .42F, .38F, 14, 1, false),
                    node("Spatial Control", "IV", "Reach a 40-block target lock and 9 mana per second.", .42F, .24F, 15, 1, false),
                    node("Mana Dominion", "V", "Restore full Mana Zone: 50-block target lock and 8 mana per second.", .42F, .10F, 16, 1, false),
                    node("Mana Skin", "MS", "Complete Mereoleona's Strong Magic Region trial, then begin with a thin layer: 2% physical and 6% magic reduction at 10 mana per second.", .58F, .80F, -1, 0, false),
                    node("Hardened Skin", "I", "Raise physical damage reduction to 5%.", .58F, .66F, 18, 1, false),
                    node("Arcane Shell", "II", "Raise magic damage reduction to 14%.", .58F, .52F, 19, 1, false),
                    node("Efficient Skin", "III", "Reduce Mana Skin drain to 8 mana per second.", .58F, .38F, 20, 1, false),
                    node("Balanced Layer", "IV", "Reach 6% physical and 18% magic reduction at 7 mana per second.", .58F, .24F, 21, 1, false),
                    node("Mana Fortress", "V", "Restore full Mana Skin: 8% physical, 22% magic, and 6 mana per second.", .58F, .10F, 22, 1, false),
                    node("Leg Strength Boost", "LS", "Begin with Speed I and Jump Boost I at 8 mana per second.", .75F, .80F, -1, 0, false),
                    node("Faster Steps", "I", "Raise movement to Speed II.", .75F, .66F, 24, 1, false),
                    node("Skybound Legs", "II", "Raise jumping to Jump Boost II.", .75F, .52F, 25, 1, false),
                    node("Efficient Reinforcement", "III", "Reduce Leg Strength drain to 6 mana per second.", .75F, .38F, 26, 1, false),
                    node("Reinforced Movement", "IV", "Reach Speed III and Jump Boost III at 5 mana per second.", .75F, .24F, 27, 1, false),
                    node("Flash Step", "V", "Restore full Leg Strength: Speed IV, Jump Boost IV, and 4 mana per second.", .75F, .10F, 28, 1, false),
                    node("Mana Method", "MM", "Begin with one rune every 15 seconds, weaker rules, and 8 mana per second.", .92F, .80F, -1, 0, false),
                    node("Faster Inscription", "I", "Create a rune every 13 seconds.", .92F, .66F, 30, 1, false),
                    node("Rune Capacity", "II", "Increase stored rune capacity from one to two.", .92F, .52F, 31, 1, false),
                    node("Efficient Method", "III", "Reduce Mana Method drain to 6 mana per second and improve mana savings.", .92F, .38F, 32, 1, false),
                    node("Stronger Arrays", "IV", "Improve projectile speed, mana savings, and cooldown savings toward their original strength.", .92F, .24F, 33, 1, false),
                    node("Mana Method Mastery", "V", "Restore full Mana Method: three runes every 10 seconds, full rule bonuses, and 5 mana per second.", .92F, .10F, 34, 1, false)
            };
        };
    }

    /**
     * Returns the rank used for change detection: for skills-tree bases it is 1 or 0 from the
     * skill state; for upgrades and other trees it comes from the progression state.
     */
    private int observedRank(int node) {
        if (treeType == CloverSkillTreeType.SKILLS) {
            if (isSkillsBaseNode(node)) {
                return CloverSkillClientState.isUnlocked(skillForSkillsNode(node)) ? 1 : 0;
            }
            return isFunctionalSkillsUpgrade(node) ? CloverProgressionClientState.skillNodeRank(3, node) : 0;
        }
        return CloverProgressionClientState.skillNodeRank(treeType.treeId, node);
    }

    /**
     * Finds the position by identity rather than equality, so two nodes with identical fields
     * still resolve to their own slots; -1 if not present.
     */
    private int indexOf(Node selected) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == selected) {
                return i;
            }
        }
        return -1;
    }

    // The skills tree is six branches of six nodes; each branch starts with its base skill
    private static boolean isSkillsBaseNode(int node) {
        return node == 0 || node == 6 || node == 12 || node == 18 || node == 24 || node == 30;
    }

    /**
     * With the 36-node skills list this is every upgrade node, 30 of them, one through five in
     * each branch.
     */
    private static boolean isFunctionalSkillsUpgrade(int node) {
        return node >= 1 && node <= 35 && !isSkillsBaseNode(node);
    }

    /**
     * Maps a skills-tree index to its skill by column of six: 0-5 give 3, 6-11 give 4, 12-17 give
     * 1, 18-23 give 0, 24-29 give 5, and 30 or higher give 2.
     */
    private static int skillForSkillsNode(int node) {
        if (node < 6) return 3;
        if (node < 12) return 4;
        if (node < 18) return 1;
        if (node < 24) return 0;
        if (node < 30) return 5;
        return 2;
    }

    /**
     * Any skill index without its own case, including 2, gets the final text.
     */
    private static String skillUnlockRequirement(int skill) {
        return switch (skill) {
            case 0 -> "Complete Mereoleona's trial, then unlock Mana Skin in the Mana Tree";
            case 1 -> "Complete Mereoleona's underground hot spring trial, then unlock Mana Zone in the Mana Tree";
            case 3 -> "Talk to Yami, then awaken Ki by surviving projectile attacks";
            case 4 -> "Complete the Ki branch";
            case 5 -> "Unlock Leg Strength Boost in the Mana Tree";
            default -> "Unlock Mana Method in the Mana Tree";
        };
    }

    /**
     * The four plain races share one layout of ten nodes with identical positions and parent
     * links; hybridRaceNodes depends on that to pair them by index.
     */
    private static Node[] raceNodesFor(int race) {
        return switch (race) {
            case 0 -> new Node[]{
                    node("Human Origin", "HO", "Unlocked by being Human. No extra bonus.", .50F, .82F, -1, 1, true),
                    node("Adaptive Footwork", "AF", "+2% movement speed.", .35F, .68F, 0, 1, false),
                    node("Study Habit", "SH", "+10% general XP.", .50F, .63F, 0, 1, false),
                    node("Mixed Training", "MT", "+12% weapon damage and +25 max mana.", .65F, .68F, 0, 1, false),
                    node("Hard Worker", "HW", "+1 Stat Point every 5 levels.", .25F, .50F, 1, 1, false),
                    node("Combat Adaptation", "CA", "+16% weapon damage.", .50F, .47F, 2, 1, false),
                    node("Fast Learner", "FL", "+1 Skill Point every 10 levels.", .75F, .50F, 3, 1, false),
                    node("Survival Footwork", "SF", "+3% movement speed.", .35F, .30F, 5, 1, false),
                    node("Limit Breaker", "LB", "Final ability: +20% general XP, +2 Stat Points every 10 levels, +50 max mana, and +20% weapon damage.", .50F, .14F, 7, 9, 1, false),
                    node("Adaptation", "AD", "+10% general XP, +25 max mana, and +12% weapon damage.", .64F, .30F, 5, 1, false)
            };
            case 1 -> new Node[]{
                    node("Elf Origin", "EO", "Unlocked by being an Elf. No extra bonus.", .50F, .82F, -1, 1, true),
                    node("Arcane Luck", "AL", "+15% luck and +15% spell practice XP.", .35F, .68F, 0, 1, false),
                    node("Mana Wellspring", "MW", "+40 max mana.", .50F, .63F, 0, 1, false),
                    node("Gentle Flow", "GF", "Mana regenerates 0.1s faster.", .65F, .68F, 0, 1, false),
                    node("Lucky Insight", "LI", "+20% luck.", .25F, .50F, 1, 1, false),
                    node("Mana Tutelage", "MT", "+70 max mana, +15% luck, mana regenerates 0.1s faster, +1 Skill Point every 10 levels.", .50F, .47F, 2, 1, false),
                    node("Spell Instinct", "SI", "+15% luck and +20% spell practice XP.", .75F, .50F, 3, 1, false),
                    node("Royal Mana", "RM", "+90 max mana.", .35F, .30F, 5, 1, false),
                    node("Apostle Arcana", "AA", "Final ability: +140 max mana, mana regenerates 0.15s faster, +20% luck, +35% spell practice XP, +4% magic resistance.", .50F, .14F, 7, 9, 1, false),
                    node("Ultimate Aptitude", "UA", "+15% luck and +15% spell practice XP. WIP: ultimate magic unlocks are not implemented yet.", .64F, .30F, 5, 1, false)
            };
            case 2 -> new Node[]{
                    node("Witch Origin", "WO", "Unlocked by being a Witch. No extra bonus.", .50F, .82F, -1, 1, true),
                    node("Curse Ward", "CW", "+4% magic resistance.", .35F, .68F, 0, 1, false),
                    node("Broom Balance", "BB", "+8% broom speed and +3% movement speed.", .50F, .63F, 0, 1, false),
                    node("Herbal Recovery", "HR", "+20% healing received.", .65F, .68F, 0, 1, false),
                    node("Hex Stitching", "HS", "+20% healing received and +4% magic resistance.", .25F, .50F, 1, 1, false),
                    node("Magic Control", "MC", "+25 Mana Control, -8% spell mana cost, and +8% broom speed.", .50F, .47F, 2, 1, false),
                    node("Broom Acceleration", "BA", "+8% broom speed.", .75F, .50F, 3, 1, false),
                    node("Broom Mastery", "BM", "+10% broom speed.", .35F, .30F, 5, 1, false),
                    node("Queen's Rite", "QR", "Final ability: +35 Mana Control, -12% spell mana cost, +12% broom speed, +35% healing, +6% magic resistance.", .50F, .14F, 7, 9, 1, false),
                    node("Ritual Control", "RC", "+20 Mana Control, -7% spell mana cost, and +9% broom speed.", .64F, .30F, 5, 1, false)
            };
            case 3 -> new Node[]{
                    node("Dwarf Origin", "DO", "+1 base ore fortune and -4% movement speed.", .50F, .82F, -1, 1, true),
                    node("Dense Body", "DB", "+2 armor and +3% physical resistance.", .35F, .68F, 0, 1, false),
                    node("Stone Stance", "SS", "+18% knockback resistance.", .50F, .63F, 0, 1, false),
                    node("Tool Grip", "TG", "+15% mining speed and +8% weapon damage.", .65F, .68F, 0, 1, false),
                    node("Mountain Guard", "MG", "+3 armor, +12% knockback resistance, and +4% physical resistance.", .25F, .50F, 1, 1, false),
                    node("Ore Sense", "OS", "+20% mining speed and +1 base ore fortune.", .50F, .47F, 2, 1, false),
                    node("Forge Hands", "FH", "+12% weapon damage.", .75F, .50F, 3, 1, false),
                    node("Deep Delver", "DD", "+20% mining speed and +1 base ore fortune.", .35F, .30F, 5, 1, false),
                    node("Mountain Core", "MC", "Final ability: +4 armor, +22% knockback resistance, +25% mining speed, +1 base ore fortune, +15% weapon damage, +6% physical resistance, and recovers 2% movement speed.", .50F, .14F, 7, 9, 1, false),
                    node("Gemcraft", "GC", "+10% mining speed, +1 base ore fortune, and +8% weapon damage.", .64F, .30F, 5, 1, false)
            };
            case 4 -> hybridRaceNodes();
            // Unknown race indices fall back to the first race's tree.
            default -> raceNodesFor(0);
        };
    }

    /**
     * Combines two race trees slot by slot: positions, parents and costs come from the first, and
     * each description joins both halves.
     */
    private static Node[] hybridRaceNodes() {
        // Clamping to 0..3 also prevents a recursive call back into the hybrid case, which would
        // never end.
        int firstRace = validHybridHeritage(CloverProgressionClientState.hybridRaceOne());
        int secondRace = validHybridHeritage(CloverProgressionClientState.hybridRaceTwo());
        Node[] first = raceNodesFor(firstRace);
        Node[] second = raceNodesFor(secondRace);
        // Sized from the first tree; the loop reads second[i] too, so both trees must have at
        // least as many nodes.
        Node[] combined = new Node[first.length];
        // The root is replaced by a combined heritage node that is always unlocked, at the first
        // tree's root position.
        combined[0] = node("Dual Heritage", "DH", "Half of both inherited race trees: " + raceName(firstRace) + " and " + raceName(secondRace) + ". Your base racial stats remain averaged.", first[0].x, first[0].y, -1, 1, true);
        // Each name and initials string is the two initials joined by a plus, e.g. AF+AL for slot
        // 1 of a human and elf pairing.
        for (int i = 1; i < combined.length; i++) {
            Node left = first[i];
            Node right = second[i];
            combined[i] = node(left.initials + "+" + right.initials, left.initials + "+" + right.initials,
                    "Half " + raceName(firstRace) + ": " + left.description + " Half " + raceName(secondRace) + ": " + right.description,
                    left.x, left.y, left.parent, left.extraParent, left.cost, false);
        }
        return combined;
    }

    /**
     * Any value outside 0..3 is treated as race 0.
     */
    private static int validHybridHeritage(int race) {
        return race >= 0 && race <= 3 ? race : 0;
    }

    private static String raceName(int race) {
        return switch (race) {
            case 1 -> "Elf";
            case 2 -> "Witch";
            case 3 -> "Dwarf";
            default -> "Human";
        };
    }

    /**
     * Short form for nodes with at most one prerequisite; extraParent is set to -1, meaning none.
     */
    private static Node node(String name, String initials, String description, float x, float y, int parent, int cost, boolean unlocked) {
        return node(name, initials, description, x, y, parent, -1, cost, unlocked);
    }

    private static Node node(String name, String initials, String description, float x, float y, int parent, int extraParent, int cost, boolean unlocked) {
        return new Node(name, initials, description, x, y, parent, extraParent, cost, unlocked);
    }

    /**
     * Replaces the top byte of an ARGB color with a clamped alpha; e.g. alpha(0xFF93A4AA, 300)
     * keeps full opacity, and a negative value gives a fully transparent color.
     */
    private static int alpha(int color, int alpha) {
        return Mth.clamp(alpha, 0, 255) << 24 | (color & 0xFFFFFF);
    }

    /**
     * Draws a ring segment between two radii and two angles as one triangle strip; blending is on
     * for alpha, and depth testing and culling are off so drawing order alone decides what shows.
     */
    private static void drawAnnularSlice(GuiGraphics graphics, int centerX, int centerY, int innerRadius, int outerRadius, double start, double end, int color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = graphics.pose().last().pose();
        double arcLength = Math.abs(end - start);
        // Segment count grows with arc length times radius with a floor of 18; a full ring of
        // radius 128 gives about 100 steps, while a radius of 20 stays at 18.
        int steps = Math.max(18, (int)(arcLength * outerRadius / 8.0D));
        // Each step adds an outer and an inner vertex, so consecutive pairs form the quads of the
        // strip, and the loop runs to steps inclusive to close the arc.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i <= steps; i++) {
            double angle = Mth.lerp(i / (double)steps, start, end);
            addPolarVertex(buffer, matrix, centerX, centerY, outerRadius, angle, color);
            addPolarVertex(buffer, matrix, centerX, centerY, innerRadius, angle, color);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * A filled circle as a triangle fan: the center vertex, then 65 rim vertices, with the last
     * repeating the first angle to close the fan.
     */
    private static void drawDisc(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = graphics.pose().last().pose();
        // Uses the same state setup and restore as the ring drawing, so callers can mix the two
        // freely.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        addVertex(buffer, matrix, centerX, centerY, 0.0F, color);
        for (int i = 0; i <= 64; i++) {
            double angle = TAU * i / 64.0D;
            addPolarVertex(buffer, matrix, centerX, centerY, radius, angle, color);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Draws a thick line as a quad offset to both sides by half the width along the line's normal.
     */
    private static void drawSegment(GuiGraphics graphics, float x1, float y1, float x2, float y2, float width, int color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = Mth.sqrt(dx * dx + dy * dy);
        // A zero-length line has no direction; returning early avoids dividing by zero below.
        if (length <= 0.0F) {
            return;
        }
        // The normal is the direction rotated a quarter turn; e.g. from (0,0) to (10,0) with width
        // 2 it is (0,1), so the quad spans y from -1 to 1.
        float nx = -dy / length * width * 0.5F;
        float ny = dx / length * width * 0.5F;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        addVertex(buffer, matrix, x1 + nx, y1 + ny, 0.0F, color);
        addVertex(buffer, matrix, x2 + nx, y2 + ny, 0.0F, color);
        addVertex(buffer, matrix, x2 - nx, y2 - ny, 0.0F, color);
        addVertex(buffer, matrix, x1 - nx, y1 - ny, 0.0F, color);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Places a vertex at the given radius and angle around the center, in screen space where
     * positive angles turn clockwise.
     */
    private static void addPolarVertex(BufferBuilder buffer, Matrix4f matrix, int centerX, int centerY, int radius, double angle, int color) {
        addVertex(buffer, matrix, centerX + (float)Math.cos(angle) * radius, centerY + (float)Math.sin(angle) * radius, 0.0F, color);
    }

    /**
     * Unpacks the ARGB int into the separate channels the vertex format expects, with the pose
     * matrix applied to the position.
     */
    private static void addVertex(BufferBuilder buffer, Matrix4f matrix, float x, float y, float z, int color) {
        int a = color >> 24 & 255;
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        buffer.addVertex(matrix, x, y, z).setColor(r, g, b, a);
    }

    /**
     * x and y are fractions of the tree area; parent and extraParent are node indices or -1; a
     * true unlocked flag marks a node that is always unlocked outside the skills tree.
     */
    private record Node(String name, String initials, String description, float x, float y, int parent, int extraParent, int cost, boolean unlocked) {
    }

    /**
     * Mutable countdown per node; tick lowers the count, and drawing reads it to derive progress.
     */
    private static final class UnlockAnimation {
        private final int node;
        private int ticks;

        private UnlockAnimation(int node, int ticks) {
            this.node = node;
            this.ticks = ticks;
        }
    }

    /**
     * Screen rectangle whose right and bottom edges are exclusive; ZERO contains no point at all.
     */
    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect ZERO = new Rect(0, 0, 0, 0);

        /**
         * The half-open test means two rectangles that share an edge never both claim the same
         * pixel.
         */
        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }
    }

    /**
     * Integer screen position produced from a node's fractional layout.
     */
    private record Point(int x, int y) {
    }
}
