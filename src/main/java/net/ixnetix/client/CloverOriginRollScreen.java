/*
 * Plays a timed visual reveal of an origin result that arrives already decided. A race reel spins
 * first. For race index 0 a human class reel follows, and for race index 4 a pair of heritage
 * reels follows. A magic reel comes last, and each reel spins from a random start and eases onto
 * the given result. A tick counter, capped once confirmation becomes available, is the only clock:
 * progress helpers turn it into per-reel fractions, and tick() refreshes the button labels and
 * enabled states from it. Confirm or Skip sends the final values in a confirm payload and closes
 * the screen, while Reroll sends an empty request and leaves the screen open.
 */
package net.ixnetix.client;

import java.util.concurrent.ThreadLocalRandom;

import net.ixnetix.init.CloverMagicChances;
import net.ixnetix.magic.CloverMagicData;
import net.ixnetix.network.CloverOriginRollConfirmPayload;
import net.ixnetix.network.CloverOriginRollRerollPayload;
import net.ixnetix.race.CloverRaceData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverOriginRollScreen extends Screen {
    /**
     * Timeline constants are in client ticks. The race spins for 100 ticks, the secondary reel
     * starts straight after and takes 60, magic waits 20 more and spins for 100, and Confirm
     * unlocks 20 ticks after magic lands.
     */
    private static final int RACE_ROLL_TICKS = 100;
    private static final int HUMAN_CLASS_START_DELAY_TICKS = 0;
    private static final int HUMAN_CLASS_ROLL_TICKS = 60;
    private static final int MAGIC_START_DELAY_TICKS = 20;
    private static final int MAGIC_ROLL_TICKS = 100;
    private static final int CONFIRM_DELAY_TICKS = 20;
    /**
     * These sizes apply to the regular layout. compactLayout() swaps in 58 for panel height and 12
     * for line spacing, and panelWidth() further bounds the width.
     */
    private static final int MAX_PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 86;
    private static final int LINE_HEIGHT = 18;
    /**
     * Kind tags passed to rollName and drawChancePanel; they choose which name list an index is
     * looked up in.
     */
    private static final int ROLL_RACE = 0;
    private static final int ROLL_MAGIC = 1;
    private static final int ROLL_HUMAN_CLASS = 2;

    /**
     * The final* fields hold the outcome shown when the reels stop and the exact values sent on
     * confirm. A value of -1 marks a slot that does not apply to the race.
     */
    private final int finalRaceIndex;
    private final int finalMagicType;
    private final int finalSecondMagicType;
    /**
     * Positions of the final magic types within the playable origin magic list, which is the list
     * the magic reels cycle through.
     */
    private final int finalMagicRollIndex;
    private final int finalSecondMagicRollIndex;
    private final int finalHumanClassIndex;
    private final int finalHybridRaceOne;
    private final int finalHybridRaceTwo;
    private final int finalHybridHumanClassIndex;
    /**
     * Only gates and labels the Reroll button; it is not changed locally when a reroll is
     * requested.
     */
    private final int rerollsRemaining;
    /**
     * Random reel start points, chosen once per screen in the constructor. They stay fixed across
     * frames and across re-runs of init().
     */
    private final int raceStartIndex;
    private final int magicStartIndex;
    private final int secondMagicStartIndex;
    private final int humanClassStartIndex;
    private final int hybridRaceOneStartIndex;
    private final int hybridRaceTwoStartIndex;
    /**
     * When set, the magic stage has no spin: the result shows as soon as that stage begins.
     */
    private final boolean magicLocked;
    /**
     * Animation clock, advanced in tick() and capped at confirmReadyTicks(); every stage check
     * compares against it.
     */
    private int ticksOpen;
    private Button rerollButton;
    private Button confirmButton;
    private Button skipButton;
    /**
     * Preformatted percentage strings, each indexed like its reel list. chances holds primary
     * magic, raceChances holds races, statusChances holds human classes, and secondaryChances
     * holds the second hybrid magic column.
     */
    private final String[] chances;
    private final String[] raceChances;
    private final String[] statusChances;
    private final String[] secondaryChances;

    /**
     * Convenience form with magic unlocked; the second magic, hybrid races and hybrid human class
     * are passed as -1.
     */
    public CloverOriginRollScreen(int finalRaceIndex, int finalMagicType, int finalHumanClassIndex, int rerollsRemaining) {
        this(finalRaceIndex, finalMagicType, -1, finalHumanClassIndex, -1, -1, -1, rerollsRemaining, false);
    }

    /**
     * Same as the four-argument form, but lets the caller lock the magic.
     */
    public CloverOriginRollScreen(int finalRaceIndex, int finalMagicType, int finalHumanClassIndex,
            int rerollsRemaining, boolean magicLocked) {
        this(finalRaceIndex, finalMagicType, -1, finalHumanClassIndex, -1, -1, -1, rerollsRemaining, magicLocked);
    }

    /**
     * Passes empty weight arrays, which gives empty chance lists. sidebarWidth() then returns 0
     * because both race and primary chances are empty, so no chance panel appears.
     */
    public CloverOriginRollScreen(int finalRaceIndex, int finalMagicType, int finalSecondMagicType, int finalHumanClassIndex,
            int finalHybridRaceOne, int finalHybridRaceTwo, int finalHybridHumanClassIndex,
            int rerollsRemaining, boolean magicLocked) {
        this(finalRaceIndex, finalMagicType, finalSecondMagicType, finalHumanClassIndex, finalHybridRaceOne, finalHybridRaceTwo,
                finalHybridHumanClassIndex, rerollsRemaining, magicLocked, new int[0], new int[0], new int[0], new int[0]);
    }

    /**
     * Sums the weights once and formats each weight against that total. For example, weights {1,
     * 3} give percent(1, 4) and percent(3, 4); an empty array gives an empty result.
     */
    private static String[] percentages(int[] weights) {
        int total = java.util.Arrays.stream(weights).sum();
        return java.util.Arrays.stream(weights).mapToObj(w -> CloverMagicChances.percent(w, total)).toArray(String[]::new);
    }

    public CloverOriginRollScreen(int finalRaceIndex, int finalMagicType, int finalSecondMagicType, int finalHumanClassIndex,
            int finalHybridRaceOne, int finalHybridRaceTwo, int finalHybridHumanClassIndex,
            int rerollsRemaining, boolean magicLocked, int[] weights, int[] races, int[] statuses, int[] secondary) {
        super(Component.literal("Black Clover Origin Roll"));
        // Clamping keeps the race index inside the race list, so an out-of-range value lands on
        // the nearest end. The magic type may stay at -1, which drawMagicRoller shows as a
        // no-magic notice.
        this.finalRaceIndex = Mth.clamp(finalRaceIndex, 0, CloverRaceData.raceCount() - 1);
        this.finalMagicType = Mth.clamp(finalMagicType, -1, CloverMagicData.magicTypeCount() - 1);
        // A second magic exists only for race 4, and there it is clamped to at least 0.
        this.finalSecondMagicType = this.finalRaceIndex == 4
                ? Mth.clamp(finalSecondMagicType, 0, CloverMagicData.magicTypeCount() - 1)
                : -1;
        this.finalMagicRollIndex = CloverMagicData.playableOriginIndexOf(this.finalMagicType);
        this.finalSecondMagicRollIndex = CloverMagicData.playableOriginIndexOf(this.finalSecondMagicType);
        // Sub-results are kept only when they match the race. The human class needs race 0, and
        // the heritages need race 4 plus a valid base race. The hybrid human class also needs base
        // race 0 among the two heritages; anything else becomes -1.
        this.finalHumanClassIndex = this.finalRaceIndex == 0 && CloverRaceData.isValidHumanClass(finalHumanClassIndex)
                ? finalHumanClassIndex : -1;
        this.finalHybridRaceOne = this.finalRaceIndex == 4 && CloverRaceData.isValidBaseRace(finalHybridRaceOne)
                ? finalHybridRaceOne : -1;
        this.finalHybridRaceTwo = this.finalRaceIndex == 4 && CloverRaceData.isValidBaseRace(finalHybridRaceTwo)
                ? finalHybridRaceTwo : -1;
        this.finalHybridHumanClassIndex = this.finalRaceIndex == 4
                && CloverRaceData.hybridContains(this.finalHybridRaceOne, this.finalHybridRaceTwo, 0)
                && CloverRaceData.isValidHumanClass(finalHybridHumanClassIndex) ? finalHybridHumanClassIndex : -1;
        // Negative reroll counts are treated as none.
        this.rerollsRemaining = Math.max(0, rerollsRemaining);
        this.magicLocked = magicLocked;
        this.chances = percentages(weights);
        this.raceChances = percentages(races);
        this.statusChances = percentages(statuses);
        this.secondaryChances = percentages(secondary);
        // Starts are drawn from the full list sizes, so a reel can begin on any entry. A locked
        // magic reel starts on its final entry instead, and its second column falls back to 0 when
        // that roll index is negative.
        this.raceStartIndex = ThreadLocalRandom.current().nextInt(CloverRaceData.raceCount());
        this.magicStartIndex = this.magicLocked ? finalMagicRollIndex : ThreadLocalRandom.current().nextInt(CloverMagicData.playableOriginMagicTypeCount());
        this.secondMagicStartIndex = this.magicLocked ? Math.max(0, finalSecondMagicRollIndex)
                : ThreadLocalRandom.current().nextInt(CloverMagicData.playableOriginMagicTypeCount());
        this.humanClassStartIndex = ThreadLocalRandom.current().nextInt(CloverRaceData.humanClassCount());
        this.hybridRaceOneStartIndex = ThreadLocalRandom.current().nextInt(CloverRaceData.baseRaceCount());
        this.hybridRaceTwoStartIndex = ThreadLocalRandom.current().nextInt(CloverRaceData.baseRaceCount());
    }

    @Override
    protected void init() {
        // Replaces the given size with half the window's pixel size, ignoring GUI scale, and
        // localScale() maps this space back. For example, a 1920x1080 window at GUI scale 3 gives
        // 960x540 units drawn at scale 2/3, which covers the 640x360 GUI area.
        this.width = (int) Math.ceil(this.minecraft.getWindow().getWidth() / 2.0);
        this.height = (int) Math.ceil(this.minecraft.getWindow().getHeight() / 2.0);
        // Compact mode puts the three buttons in one bottom row, with widths clamped to 82–112.
        // For example, width 400 gives (400-48)/3 = 117, clamped to 112, so the row starts at 24,
        // Confirm sits at 144 and Skip at 264. Otherwise the buttons stack centred and 136 wide,
        // with Reroll 26 above Confirm and Skip 26 below.
        int buttonWidth = compactLayout() ? Mth.clamp((this.width - 48) / 3, 82, 112) : 136;
        // In the regular layout the stack sits below the reels, lower when a secondary reel adds a
        // panel, but never closer than 58 units to the bottom.
        int buttonY = compactLayout()
                ? this.height - 28
                : Math.min(this.height - 58, this.height / 2 + (hasSecondaryRaceRoll() ? 168 : 142));
        int gap = compactLayout() ? 8 : 0;
        int rowLeft = this.width / 2 - (buttonWidth * 3 + gap * 2) / 2;
        int rerollX = compactLayout() ? rowLeft : this.width / 2 - buttonWidth / 2;
        int confirmX = compactLayout() ? rowLeft + buttonWidth + gap : this.width / 2 - buttonWidth / 2;
        int skipX = compactLayout() ? rowLeft + (buttonWidth + gap) * 2 : this.width / 2 - buttonWidth / 2;

        this.rerollButton = Button.builder(rerollMessage(), button -> this.reroll())
                .bounds(rerollX, compactLayout() ? buttonY : buttonY - 26, buttonWidth, 22)
                .build();
        // States are set from the current clock here because init() can run again after a resize,
        // and tick() keeps them current afterwards.
        this.rerollButton.active = this.canReroll();
        this.addRenderableWidget(this.rerollButton);

        this.confirmButton = Button.builder(confirmMessage(), button -> this.confirm())
                .bounds(confirmX, buttonY, buttonWidth, 22)
                .build();
        this.confirmButton.active = isFinished();
        this.addRenderableWidget(this.confirmButton);

        // Skip has no enabled-state logic and is usable at any time.
        this.skipButton = Button.builder(Component.literal("Skip"), button -> this.skip())
                .bounds(skipX, compactLayout() ? buttonY : buttonY + 26, buttonWidth, 22)
                .build();
        this.addRenderableWidget(this.skipButton);
    }

    /**
     * Converts this screen's unit space to GUI space: half the window pixel width times 2/guiScale
     * equals the GUI-scaled width.
     */
    private double localScale() {
        return 2.0 / this.minecraft.getWindow().getGuiScale();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Incoming coordinates are in GUI space. Dividing by the scale puts them in the space of
        // the button bounds set in init(), so clicks land on the drawn buttons.
        double scale = localScale();
        return super.mouseClicked(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double scale = localScale();
        return super.mouseReleased(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        double scale = localScale();
        super.mouseMoved(mouseX / scale, mouseY / scale);
    }

    @Override
    public void tick() {
        // The clock stops at the confirm-ready tick. From then on every progress fraction stays at
        // 1 and the backdrop light pattern freezes.
        if (this.ticksOpen < confirmReadyTicks()) {
            this.ticksOpen++;
        }

        // These guards cover the case where init() has not created the buttons yet.
        if (this.confirmButton != null) {
            this.confirmButton.active = isFinished();
            this.confirmButton.setMessage(confirmMessage());
        }
        if (this.rerollButton != null) {
            this.rerollButton.active = canReroll();
            this.rerollButton.setMessage(rerollMessage());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The outer pose scales both the custom drawing and the buttons drawn by super.render. The
        // mouse position is converted the same way so hover checks line up.
        graphics.pose().pushPose();
        float scale = (float) localScale();
        graphics.pose().scale(scale, scale, 1.0F);
        mouseX = (int) (mouseX / scale);
        mouseY = (int) (mouseY / scale);
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        float raceProgress = raceProgress(partialTick);
        float humanClassProgress = humanClassProgress(partialTick);
        float magicProgress = magicProgress(partialTick);
        float totalProgress = totalProgress(partialTick);
        int magicStart = magicStartTicks();

        // The inner push/pop keeps the custom drawing's pose changes away from super.render.
        graphics.pose().pushPose();
        drawBackdrop(graphics, totalProgress);

        // There are three layouts: compact for short windows, a taller one when race 0 or 4 adds a
        // second reel, and a two-panel one otherwise.
        if (compactLayout()) {
            drawCompactRolls(graphics, centerX, raceProgress, humanClassProgress, magicProgress, totalProgress, magicStart);
        } else if (hasSecondaryRaceRoll()) {
            drawTitle(graphics, centerX, titleY(centerY, raceProgress), totalProgress);
            // Once the race lands, the race panel moves up 50 units to make room for the secondary
            // reel. Until then, the magic placeholder sits where that reel will appear.
            boolean raceChosen = raceProgress >= 1.0F;
            int raceY = raceChosen ? centerY - 142 : centerY - 92;
            drawRoller(graphics, "Your race is", centerX, raceY, CloverRaceData.raceCount(), raceStartIndex, finalRaceIndex, 11, ROLL_RACE, raceProgress, raceChosen);
            if (raceChosen) {
                drawSecondaryRaceRoller(graphics, centerX, centerY - 46, humanClassProgress);
                if (this.ticksOpen < magicStart) {
                    drawWaitingRoller(graphics, magicTitle(), waitingMagicText(), centerX, centerY + 50);
                } else {
                    drawMagicRoller(graphics, centerX, centerY + 50, magicProgress);
                }
            } else {
                drawWaitingRoller(graphics, magicTitle(), waitingMagicText(), centerX, centerY + 18);
            }
        } else {
            drawTitle(graphics, centerX, titleY(centerY, raceProgress), totalProgress);
            drawRoller(graphics, "Your race is", centerX, centerY - 92, CloverRaceData.raceCount(), raceStartIndex, finalRaceIndex, 11, ROLL_RACE, raceProgress, raceProgress >= 1.0F);
            if (this.ticksOpen < magicStart) {
                drawWaitingRoller(graphics, magicTitle(), magicLocked ? CloverMagicData.magicName(finalMagicType) : "Waiting...", centerX, centerY + 18);
            } else {
                drawMagicRoller(graphics, centerX, centerY + 18, magicProgress);
            }
        }
        // One chance panel is shown per stage. Race odds show while the race spins and, for any
        // race other than 0, until magic starts. Human status odds show between landing and magic
        // start for race 0. Primary magic odds show from magic start onward, unless magic is
        // locked, in which case no panel is drawn.
        if (raceProgress < 1.0F || (this.ticksOpen < magicStart && finalRaceIndex != 0)) {
            drawChancePanel(graphics, "Race chances", ROLL_RACE, raceChances);
        } else if (this.ticksOpen < magicStart) {
            drawChancePanel(graphics, "Human status chances", ROLL_HUMAN_CLASS, statusChances);
        } else if (!magicLocked) {
            drawChancePanel(graphics, "Primary magic chances", ROLL_MAGIC, chances);
        }
        graphics.pose().popPose();

        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
    }

    private void drawCompactRolls(GuiGraphics graphics, int centerX, float raceProgress, float humanClassProgress,
            float magicProgress, float totalProgress, int magicStart) {
        // Compact panels stack from y 38 with 6 units between them, so with a 58-unit panel height
        // they sit at 38, 102 and 166.
        int titleY = 8;
        int firstY = titleY + 30;
        int gap = 6;
        int secondY = firstY + panelHeight() + gap;
        int thirdY = secondY + panelHeight() + gap;

        drawTitle(graphics, centerX, titleY, totalProgress);
        if (hasSecondaryRaceRoll()) {
            boolean raceChosen = raceProgress >= 1.0F;
            drawRoller(graphics, "Your race is", centerX, firstY, CloverRaceData.raceCount(), raceStartIndex, finalRaceIndex, 11, ROLL_RACE, raceProgress, raceChosen);
            if (raceChosen) {
                drawSecondaryRaceRoller(graphics, centerX, secondY, humanClassProgress);
                if (this.ticksOpen < magicStart) {
                    drawWaitingRoller(graphics, magicTitle(), waitingMagicText(), centerX, thirdY);
                } else {
                    drawMagicRoller(graphics, centerX, thirdY, magicProgress);
                }
            } else {
                drawWaitingRoller(graphics, magicTitle(), waitingMagicText(), centerX, secondY);
            }
            return;
        }

        // With only two panels, both shift down by 14 units, a quarter of the compact panel height
        // rounded down.
        int offset = panelHeight() / 2;
        drawRoller(graphics, "Your race is", centerX, firstY + offset / 2, CloverRaceData.raceCount(), raceStartIndex, finalRaceIndex, 11, ROLL_RACE, raceProgress, raceProgress >= 1.0F);
        if (this.ticksOpen < magicStart) {
            drawWaitingRoller(graphics, magicTitle(), waitingMagicText(), centerX, secondY + offset / 2);
        } else {
            drawMagicRoller(graphics, centerX, secondY + offset / 2, magicProgress);
        }
    }

    /**
     * Left empty so the default screen background is not drawn; drawBackdrop() paints its own
     * backdrop inside the scaled pose instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private void drawBackdrop(GuiGraphics graphics, float progress) {
        graphics.fill(0, 0, this.width, this.height, 0xE4000000);
        // The edge bars pulse by varying only the green channel, between 45 and 135, because sin
        // stays within -1 to 1.
        int pulse = 90 + (int) (Math.sin((this.ticksOpen + progress) * 0.45F) * 45.0);
        int blue = 0x70100000 | (pulse << 8) | 0xFF;
        int gold = 0x90FFC842;
        graphics.fill(0, 0, this.width, 2, blue);
        graphics.fill(0, this.height - 2, this.width, this.height, blue);
        graphics.fill(0, 8, this.width, 9, 0x55FFC842);
        graphics.fill(0, this.height - 9, this.width, this.height - 8, 0x55FFC842);
        // Twenty-eight light blocks run along the top, mirrored along the bottom. Every fourth one
        // is gold, and the pattern shifts one block every 3 ticks until the clock stops.
        for (int i = 0; i < 28; i++) {
            int x = i * this.width / 28;
            int lightColor = (i + this.ticksOpen / 3) % 4 == 0 ? gold : 0x552B8FFF;
            graphics.fill(x, 13, x + 8, 17, lightColor);
            graphics.fill(this.width - x - 8, this.height - 17, this.width - x, this.height - 13, lightColor);
        }
    }

    /**
     * After a race 0 or 4 result lands, the title moves higher so the extra panel fits. Both
     * positions have a minimum so the title stays on screen.
     */
    private int titleY(int centerY, float raceProgress) {
        if (hasSecondaryRaceRoll() && raceProgress >= 1.0F) {
            return Math.max(10, centerY - 180);
        }
        return Math.max(18, centerY - 148);
    }

    private void drawTitle(GuiGraphics graphics, int centerX, int titleY, float progress) {
        graphics.drawCenteredString(this.font, "GRIMOIRE AWAKENING", centerX + 1, titleY + 1, 0xDD000000);
        graphics.drawCenteredString(this.font, "GRIMOIRE AWAKENING", centerX, titleY, 0xFFFFD45A);
        int barWidth = 220;
        // The 220-unit bar fills in proportion to overall progress, so 0.5 fills 110 units, and it
        // turns gold once Confirm is available.
        int filled = (int) (barWidth * progress);
        graphics.fill(centerX - barWidth / 2, titleY + 18, centerX + barWidth / 2, titleY + 21, 0xAA07111E);
        graphics.fill(centerX - barWidth / 2, titleY + 18, centerX - barWidth / 2 + filled, titleY + 21, isFinished() ? 0xFFFFD45A : 0xFF3AA7FF);
    }

    /**
     * Splits the continuous reel position from rollingPosition() into a base entry and a fraction.
     * Neighbouring entries are drawn shifted up by that fraction times the line spacing, so names
     * scroll through the centre band.
     */
    private void drawRoller(GuiGraphics graphics, String title, int centerX, int topY, int count, int startIndex, int finalIndex,
                            int rounds, int rollKind, float progress, boolean chosen) {
        int panelWidth = panelWidth();
        int left = centerX - panelWidth / 2;
        int right = centerX + panelWidth / 2;
        int panelHeight = panelHeight();
        int bottom = topY + panelHeight;
        int titleY = topY + (compactLayout() ? 5 : 8);
        int lineCenterY = topY + (compactLayout() ? panelHeight - 23 : 50);
        int bandHalfHeight = compactLayout() ? 10 : 12;
        int borderColor = chosen ? 0xFFFFD45A : 0xFF3AA7FF;

        graphics.fill(left, topY, right, bottom, 0xB807101B);
        graphics.fill(left, topY, right, topY + 2, borderColor);
        graphics.fill(left, bottom - 2, right, bottom, borderColor);
        graphics.fill(left, lineCenterY - bandHalfHeight, right, lineCenterY + bandHalfHeight, chosen ? 0x38FFD45A : 0x333AA7FF);
        graphics.drawCenteredString(this.font, title, centerX, titleY, 0xFF86DFFF);

        // For example, position 12.5 in a list of 11 gives base 12 and offset 0.5. Row 0 then
        // shows entry floorMod(12, 11) = 1, drawn half a line above the band centre.
        double position = rollingPosition(count, startIndex, finalIndex, rounds, progress);
        int baseIndex = Mth.floor(position);
        float offset = (float) (position - baseIndex);
        // Once chosen, the reel snaps to the final entry with no partial scroll.
        if (chosen) {
            offset = 0.0F;
        }

        // A chosen reel draws only the centre row. A spinning reel draws two neighbours on each
        // side, or one in compact mode.
        int firstRow = chosen ? 0 : compactLayout() ? -1 : -2;
        int lastRow = chosen ? 0 : compactLayout() ? 1 : 2;
        for (int row = firstRow; row <= lastRow; row++) {
            // floorMod wraps any row position back into the list, so the reel loops endlessly.
            int index = Math.floorMod(baseIndex + row, count);
            String name = rollName(rollKind, index);
            int textY = lineCenterY + row * lineHeight() - (int)(offset * lineHeight()) - 4;
            // Rows that would overlap the title or the bottom border are skipped rather than
            // clipped.
            if (textY < topY + 22 || textY > bottom - 12) {
                continue;
            }
            // The centre row is bright only while it is nearly aligned, so a name passing through
            // the band lights up briefly.
            int color = row == 0 && offset < 0.35F ? 0xFFFFFFFF : 0xFF8FA8BF;
            drawCenteredCrispString(graphics, name, centerX, textY, panelWidth - 24, color);
        }

        // Corner marks in the border colour frame the selection band.
        graphics.fill(left + 10, lineCenterY - bandHalfHeight - 2, left + 34, lineCenterY - bandHalfHeight, borderColor);
        graphics.fill(right - 34, lineCenterY - bandHalfHeight - 2, right - 10, lineCenterY - bandHalfHeight, borderColor);
        graphics.fill(left + 10, lineCenterY + bandHalfHeight, left + 34, lineCenterY + bandHalfHeight + 2, borderColor);
        graphics.fill(right - 34, lineCenterY + bandHalfHeight, right - 10, lineCenterY + bandHalfHeight + 2, borderColor);
    }

    /**
     * Callers reach this only for race 0 or 4. Race 4 gets a dual heritage reel over the base
     * races with 10 rounds; race 0 gets a human class reel with 8 rounds.
     */
    private void drawSecondaryRaceRoller(GuiGraphics graphics, int centerX, int topY, float progress) {
        if (hasHybridRoll()) {
            drawDualRoller(graphics, "Your two heritages are", centerX, topY, CloverRaceData.baseRaceCount(), hybridRaceOneStartIndex, finalHybridRaceOne,
                    hybridRaceTwoStartIndex, finalHybridRaceTwo, 10, ROLL_RACE, progress, progress >= 1.0F);
            return;
        }
        drawRoller(graphics, "Your human status is", centerX, topY, CloverRaceData.humanClassCount(), humanClassStartIndex, finalHumanClassIndex, 8, ROLL_HUMAN_CLASS, progress, progress >= 1.0F);
    }

    private void drawMagicRoller(GuiGraphics graphics, int centerX, int topY, float progress) {
        // A negative magic type, which the constructor allows, replaces the reel with a notice
        // that no starting magic is available.
        if (finalMagicType < 0) {
            graphics.drawCenteredString(this.font, "All starting magics are claimed", centerX, topY + 14, 0xFFFFD45A);
            graphics.drawCenteredString(this.font, "Continue without magic until a slot opens", centerX, topY + 34, 0xFFFFFFFF);
            return;
        }
        if (hasHybridRoll()) {
            // Hybrids spin both magic columns at once using playable list indices. With 18 rounds,
            // the magic reels make the longest spins on this screen.
            drawDualRoller(graphics, magicTitle(), centerX, topY, CloverMagicData.playableOriginMagicTypeCount(), magicStartIndex,
                    finalMagicRollIndex, secondMagicStartIndex, finalSecondMagicRollIndex, 18, ROLL_MAGIC, progress, progress >= 1.0F);
            return;
        }
        drawRoller(graphics, magicTitle(), centerX, topY, CloverMagicData.playableOriginMagicTypeCount(), magicStartIndex, finalMagicRollIndex, 18, ROLL_MAGIC, progress, progress >= 1.0F);
    }

    /**
     * Uses the same panel as drawRoller, plus a divider and two columns. Both columns share one
     * progress value, so they land together.
     */
    private void drawDualRoller(GuiGraphics graphics, String title, int centerX, int topY, int count,
                                int firstStartIndex, int firstFinalIndex, int secondStartIndex, int secondFinalIndex,
                                int rounds, int rollKind, float progress, boolean chosen) {
        int width = panelWidth();
        int left = centerX - width / 2;
        int right = centerX + width / 2;
        int height = panelHeight();
        int bottom = topY + height;
        int lineCenterY = topY + (compactLayout() ? height - 23 : 50);
        int bandHalfHeight = compactLayout() ? 10 : 12;
        int borderColor = chosen ? 0xFFFFD45A : 0xFF3AA7FF;

        graphics.fill(left, topY, right, bottom, 0xB807101B);
        graphics.fill(left, topY, right, topY + 2, borderColor);
        graphics.fill(left, bottom - 2, right, bottom, borderColor);
        graphics.fill(left, lineCenterY - bandHalfHeight, right, lineCenterY + bandHalfHeight, chosen ? 0x38FFD45A : 0x333AA7FF);
        graphics.fill(centerX - 1, topY + 23, centerX + 1, bottom - 6, 0x553AA7FF);
        graphics.drawCenteredString(this.font, title, centerX, topY + (compactLayout() ? 5 : 8), 0xFF86DFFF);

        drawDualColumn(graphics, left, centerX, lineCenterY, topY, bottom, count, firstStartIndex, firstFinalIndex, rounds, rollKind, progress, chosen, 0);
        // The second column covers two more full rounds in the same time, so it spins faster and
        // out of step with the first.
        drawDualColumn(graphics, centerX, right, lineCenterY, topY, bottom, count, secondStartIndex, secondFinalIndex, rounds + 2, rollKind, progress, chosen, 1);
    }

    private void drawDualColumn(GuiGraphics graphics, int left, int right, int lineCenterY, int topY, int bottom,
                                int count, int startIndex, int finalIndex, int rounds, int rollKind, float progress,
                                boolean chosen, int side) {
        double position = rollingPosition(count, startIndex, finalIndex, rounds, progress);
        int baseIndex = Mth.floor(position);
        // Uses the same scrolling math as drawRoller, with each column centred in its half and
        // names fitted to the half width minus 14.
        float offset = chosen ? 0.0F : (float) (position - baseIndex);
        int firstRow = chosen ? 0 : compactLayout() ? -1 : -2;
        int lastRow = chosen ? 0 : compactLayout() ? 1 : 2;
        int columnCenter = (left + right) / 2;
        for (int row = firstRow; row <= lastRow; row++) {
            int index = Math.floorMod(baseIndex + row, count);
            // The last argument is true for a stopped reel. It is also true for the row whose
            // unwrapped position equals the landing point, start + rounds*count + final offset, so
            // the landing entry shows its final name before the reel stops.
            String name = dualRollName(rollKind, index, position, row, side, chosen || (baseIndex + row == startIndex + rounds * count + Math.floorMod(finalIndex - startIndex, count)));
            int textY = lineCenterY + row * lineHeight() - (int)(offset * lineHeight()) - 4;
            if (textY < topY + 22 || textY > bottom - 12) {
                continue;
            }
            int color = row == 0 && offset < 0.35F ? 0xFFFFFFFF : 0xFF8FA8BF;
            drawCenteredCrispString(graphics, name, columnCenter, textY, right - left - 14, color);
        }
    }

    /**
     * Magic columns name the playable magic at the index. Heritage columns name base races, except
     * entry 0, which is named through humanRaceName with a class index.
     */
    private String dualRollName(int rollKind, int index, double position, int row, int side, boolean chosen) {
        if (rollKind == ROLL_MAGIC) {
            return CloverMagicData.magicName(CloverMagicData.playableOriginMagicTypeAt(index));
        }
        if (index != 0) {
            return CloverRaceData.raceName(index);
        }
        // For a landed entry 0 the class is the final hybrid human class. Otherwise the class
        // index cycles with reel position and row, shifted by 2 in the second column so the two
        // columns differ.
        int humanClass = chosen ? finalHybridHumanClassIndex : Math.floorMod((int) Math.floor(position) + row + side * 2, CloverRaceData.humanClassCount());
        return CloverRaceData.humanRaceName(humanClass);
    }

    /**
     * Maps a reel index to display text for each kind. Magic indices go through the playable
     * origin list, not raw magic type numbers.
     */
    private String rollName(int rollKind, int index) {
        if (rollKind == ROLL_MAGIC) {
            return CloverMagicData.magicName(CloverMagicData.playableOriginMagicTypeAt(index));
        }
        if (rollKind == ROLL_HUMAN_CLASS) {
            return CloverRaceData.humanClassName(index);
        }
        return CloverRaceData.raceName(index);
    }

    private void drawChancePanel(GuiGraphics graphics, String heading, int kind, String[] chances) {
        int available = sidebarWidth();
        // Nothing is drawn when the sidebar has no room or the chance list is empty.
        if (available <= 6 || chances.length == 0) return;
        // The two-column hybrid layout is used only for magic, and only when the second-magic
        // chance list matches the primary one in length.
        boolean dual = kind == ROLL_MAGIC && secondaryChances.length == chances.length;
        int infoWidth = dual ? 230 : 170, firstRow = dual ? 32 : 20, infoHeight = firstRow + 2 + chances.length * 11;
        // The panel is scaled down, never up, to fit within the sidebar width less 6 and the
        // screen height less 60. For example, a 120-wide sidebar and a 170-wide panel give 114/170
        // ≈ 0.67.
        float scale = Math.min(1.0F, Math.min((available - 6.0F) / infoWidth, (height - 60.0F) / infoHeight));

        graphics.pose().pushPose();
        // The panel is anchored inside the sidebar at the right edge and centred vertically, with
        // its top no higher than 20 units.
        graphics.pose().translate(this.width - available + 2, Math.max(20.0F, (height - infoHeight * scale) / 2.0F), 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.fill(0, 0, infoWidth, infoHeight, 0xC807101B);
        graphics.drawCenteredString(this.font, dual ? "Hybrid magic chances" : heading, infoWidth / 2, 5, 0xFFFFD45A);
        if (dual) { graphics.drawString(this.font, "First", 153, 18, 0xFFB9D7ED); graphics.drawString(this.font, "Second", 193, 18, 0xFFB9D7ED); }
        for (int i = 0; i < chances.length; i++) {
            int y = firstRow + 11 * i;
            // Row names come from rollName with the same index, so each chance array must be
            // ordered like its reel list.
            String name = rollName(kind, i);
            String chance = chances[i];
            graphics.drawString(this.font, name, 3, y, 0xFFFFFFFF);
            int right = dual ? 179 : infoWidth - 4;
            graphics.drawString(this.font, chance, right - this.font.width(chance), y, 0xFFFFD45A);
            if (dual) { String second = secondaryChances[i]; graphics.drawString(this.font, second, infoWidth - 4 - this.font.width(second), y, 0xFFFFD45A); }
        }
        graphics.pose().popPose();
    }

    private int sidebarWidth() {
        // The sidebar gets half the width left beside the minimum panel width and margins, capped
        // at 180, and is 0 when there are no race or primary magic chances. For example, width 500
        // in the regular layout gives (500-220-32)/2 = 124.
        return raceChances.length == 0 && chances.length == 0 ? 0 : Math.min(180, Math.max(0, (this.width - (compactLayout() ? 180 : 220) - (compactLayout() ? 24 : 32)) / 2));
    }

    /**
     * A dimmer placeholder panel with static text, shown for a reel whose stage has not started.
     */
    private void drawWaitingRoller(GuiGraphics graphics, String title, String text, int centerX, int topY) {
        int panelWidth = panelWidth();
        int left = centerX - panelWidth / 2;
        int right = centerX + panelWidth / 2;
        int panelHeight = panelHeight();
        int bottom = topY + panelHeight;
        int lineCenterY = topY + (compactLayout() ? panelHeight - 23 : 50);
        int bandHalfHeight = compactLayout() ? 10 : 12;
        graphics.fill(left, topY, right, bottom, 0xA807101B);
        graphics.fill(left, topY, right, topY + 2, 0xFF315A7A);
        graphics.fill(left, bottom - 2, right, bottom, 0xFF315A7A);
        graphics.fill(left, lineCenterY - bandHalfHeight, right, lineCenterY + bandHalfHeight, 0x222B8FFF);
        graphics.drawCenteredString(this.font, title, centerX, topY + (compactLayout() ? 5 : 8), 0xFF6FAFD2);
        drawCenteredCrispString(graphics, text, centerX, lineCenterY - 4, panelWidth - 24, 0xFF8FA8BF);
    }

    /**
     * After trimming the text to maxWidth, draws it twice, first one unit down and right in dark,
     * to give a drop shadow.
     */
    private void drawCenteredCrispString(GuiGraphics graphics, String text, int centerX, int y, int maxWidth, int color) {
        String fitted = fitText(text, maxWidth);
        graphics.drawCenteredString(this.font, fitted, centerX + 1, y + 1, 0xDD000000);
        graphics.drawCenteredString(this.font, fitted, centerX, y, color);
    }

    /**
     * Trims one character at a time until the text plus "..." fits. If not even one character
     * fits, only "..." is returned.
     */
    private String fitText(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixWidth = this.font.width(suffix);
        String fitted = text;
        while (!fitted.isEmpty() && this.font.width(fitted) + suffixWidth > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }

    /**
     * Returns an unbounded reel position covering rounds full loops plus the forward distance from
     * start to final, eased. For example, count 5, start 3, final 1 and 11 rounds give offset
     * floorMod(-2, 5) = 3 and 58 steps, ending at 61, which wraps to 1. At progress 1 the final
     * index is returned directly, which is the same entry.
     */
    private double rollingPosition(int count, int startIndex, int finalIndex, int rounds, float progress) {
        if (progress >= 1.0F) return finalIndex;
        int finalOffset = Math.floorMod(finalIndex - startIndex, count);
        double totalSteps = rounds * count + finalOffset;
        return startIndex + totalSteps * easeOut(progress);
    }

    private float raceProgress(float partialTick) {
        // Runs from 0 when the screen opens to 1 at tick 100; partialTick smooths the motion
        // between ticks.
        return Mth.clamp((this.ticksOpen + partialTick) / RACE_ROLL_TICKS, 0.0F, 1.0F);
    }

    private float magicProgress(float partialTick) {
        // A locked magic reel jumps straight to 1 at its start tick instead of spinning.
        if (magicLocked && this.ticksOpen + partialTick >= magicStartTicks()) {
            return 1.0F;
        }
        return Mth.clamp((this.ticksOpen + partialTick - magicStartTicks()) / MAGIC_ROLL_TICKS, 0.0F, 1.0F);
    }

    private float humanClassProgress(float partialTick) {
        // The raw value is negative until the race lands and is clamped to 0; it reaches 1 sixty
        // ticks later.
        return Mth.clamp((this.ticksOpen + partialTick - humanClassStartTicks()) / HUMAN_CLASS_ROLL_TICKS, 0.0F, 1.0F);
    }

    private float totalProgress(float partialTick) {
        // Drives the title bar and the backdrop pulse, reaching 1 when Confirm unlocks.
        return Mth.clamp((this.ticksOpen + partialTick) / confirmReadyTicks(), 0.0F, 1.0F);
    }

    /**
     * Quartic ease-out, 1-(1-p)^4. At p = 0.5 a reel has already covered 93.75% of its distance,
     * so it slows sharply near the end.
     */
    private static double easeOut(float progress) {
        double inverse = 1.0 - progress;
        return 1.0 - inverse * inverse * inverse * inverse;
    }

    private boolean isFinished() {
        return this.ticksOpen >= confirmReadyTicks();
    }

    /**
     * Reroll becomes available as soon as the magic result shows, before the confirm delay ends.
     */
    private boolean canReroll() {
        return this.rerollsRemaining > 0 && this.ticksOpen >= magicDoneTicks();
    }

    private Component rerollMessage() {
        if (this.rerollsRemaining <= 0) {
            return Component.literal("No Rerolls");
        }
        if (this.ticksOpen < magicDoneTicks()) {
            return Component.literal("Reroll Soon");
        }
        return Component.literal("Reroll (" + this.rerollsRemaining + ")");
    }

    /**
     * Labels follow the stage order. The countdown rounds up to whole seconds, so 21 ticks left
     * gives (21+19)/20 = 2, while 20 ticks gives 1.
     */
    private Component confirmMessage() {
        if (isFinished()) {
            return Component.literal("Confirm");
        }
        if (this.ticksOpen < RACE_ROLL_TICKS) {
            return Component.literal("Race Rolling");
        }
        if (hasSecondaryRaceRoll() && this.ticksOpen < humanClassStartTicks()) {
            return Component.literal(hasHybridRoll() ? "Heritage Soon" : "Class Soon");
        }
        if (hasSecondaryRaceRoll() && this.ticksOpen < humanClassDoneTicks()) {
            return Component.literal(hasHybridRoll() ? "Heritage Rolling" : "Class Rolling");
        }
        if (this.ticksOpen < magicStartTicks()) {
            return Component.literal(magicLocked ? "Magic Chosen" : "Magic Soon");
        }
        if (this.ticksOpen < magicDoneTicks()) {
            return Component.literal("Magic Rolling");
        }
        int seconds = Math.max(1, (confirmReadyTicks() - this.ticksOpen + 19) / 20);
        return Component.literal("Confirm in " + seconds);
    }

    /**
     * Race index 0 gets a human class reel; race index 4 gets two heritage reels and a second
     * magic. Together these checks drive layout and timing.
     */
    private boolean hasHumanClassRoll() {
        return finalRaceIndex == 0;
    }

    private boolean hasHybridRoll() {
        return finalRaceIndex == 4;
    }

    private boolean hasSecondaryRaceRoll() {
        return hasHumanClassRoll() || hasHybridRoll();
    }

    private int humanClassStartTicks() {
        return RACE_ROLL_TICKS + HUMAN_CLASS_START_DELAY_TICKS;
    }

    private int humanClassDoneTicks() {
        return humanClassStartTicks() + HUMAN_CLASS_ROLL_TICKS;
    }

    /**
     * With a secondary reel, magic starts at 100+60+20 = 180, lands at 280 (180 when locked) and
     * Confirm unlocks 20 ticks later. Without one, magic starts at 120, lands at 220 and Confirm
     * unlocks at 240.
     */
    private int magicStartTicks() {
        return hasSecondaryRaceRoll()
                ? humanClassDoneTicks() + MAGIC_START_DELAY_TICKS
                : RACE_ROLL_TICKS + MAGIC_START_DELAY_TICKS;
    }

    private int magicDoneTicks() {
        return magicStartTicks() + (magicLocked ? 0 : MAGIC_ROLL_TICKS);
    }

    private int confirmReadyTicks() {
        return magicDoneTicks() + CONFIRM_DELAY_TICKS;
    }

    /**
     * Panels take the width left after both sidebars and margins, kept between the minimum (180
     * compact, 220 regular) and 360.
     */
    private int panelWidth() {
        return Math.max(compactLayout() ? 180 : 220,
                Math.min(MAX_PANEL_WIDTH, this.width - 2 * sidebarWidth() - (compactLayout() ? 24 : 32)));
    }

    private int panelHeight() {
        return compactLayout() ? 58 : PANEL_HEIGHT;
    }

    private int lineHeight() {
        return compactLayout() ? 12 : LINE_HEIGHT;
    }

    /**
     * Because init() sets height to half the pixel height rounded up, compact mode applies to
     * windows at most 638 pixels tall.
     */
    private boolean compactLayout() {
        return this.height < 320;
    }

    private String magicTitle() {
        // Locked magic is worded as a choice rather than a roll, and hybrids use the plural.
        if (hasHybridRoll()) {
            return magicLocked ? "Your chosen attributes are" : "Your magic attributes are";
        }
        return magicLocked ? "Your chosen magic is" : "Your magic attribute is";
    }

    private String waitingMagicText() {
        // While waiting, a locked magic already names its result (both results for hybrids); an
        // unlocked one shows a generic placeholder.
        if (!magicLocked) {
            return "Waiting...";
        }
        if (hasHybridRoll()) {
            return CloverMagicData.magicName(finalMagicType) + " / " + CloverMagicData.magicName(finalSecondMagicType);
        }
        return CloverMagicData.magicName(finalMagicType);
    }

    private void confirm() {
        // Ignored until the clock reaches the confirm-ready tick; Enter also routes here.
        if (!isFinished()) {
            return;
        }
        sendConfirm();
    }

    private void skip() {
        // Sends the same final values immediately, bypassing the wait.
        sendConfirm();
    }

    private void sendConfirm() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a server connection nothing is sent, but the screen still closes.
        if (minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new CloverOriginRollConfirmPayload(finalRaceIndex, finalMagicType, finalSecondMagicType, finalHumanClassIndex, finalHybridRaceOne, finalHybridRaceTwo, finalHybridHumanClassIndex));
        }
        minecraft.setScreen(null);
    }

    private void reroll() {
        // Requests a reroll from the server without closing the screen. The disabled
        // "Rerolling..." state set here is replaced on the next tick(), which resets the button
        // from canReroll() and rerollMessage().
        if (!canReroll()) {
            return;
        }
        if (this.rerollButton != null) {
            this.rerollButton.active = false;
            this.rerollButton.setMessage(Component.literal("Rerolling..."));
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new CloverOriginRollRerollPayload());
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are GLFW's Enter and keypad Enter. They are consumed even when confirm()
        // does nothing yet.
        if (keyCode == 257 || keyCode == 335) {
            confirm();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind this screen.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape cannot close the screen; within this screen, only sendConfirm(), through Confirm,
        // Skip or Enter, closes it.
        return false;
    }

}
