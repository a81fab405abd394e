/*
 * Shows the squad offers as a sliding carousel of cards from a payload that carries the score, the
 * magic name, the four-leaf flag, per-squad member counts and an eligibility bitmask. Bit i of the
 * mask unlocks squad i. The arrow buttons call startSlide. It moves selected at once but keeps
 * anchor on the old card, and tick advances a 12-tick animation. Render blends positions and
 * accent colour between anchor and selected. At the end of the animation the two agree again. The
 * join button only works once the animation is done and the selected bit is set. It sends the
 * choice to the server and closes the screen.
 */
package net.ixnetix.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.ixnetix.network.CloverEntranceExamSquadChoicePayload;
import net.ixnetix.network.CloverEntranceExamSquadPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverEntranceExamSquadScreen extends Screen {
    /**
     * Length of one slide in client ticks. animationTicks equal to this value means the carousel
     * is idle.
     */
    private static final int ANIMATION_TICKS = 12;
    /**
     * NAMES, CAPTAINS, TEXTURES and COLORS are parallel arrays indexed by squad number, which is
     * also the bit position in eligibleMask. All four hold nine entries, and NAMES.length drives
     * wrapping and card counts.
     */
    private static final String[] NAMES = {
            "Golden Dawn", "Silver Eagles", "Black Bulls", "Blue Rose Knights", "Crimson Lion Kings",
            "Green Praying Mantises", "Coral Peacocks", "Purple Orcas", "Aqua Deer"
    };
    private static final String[] CAPTAINS = {
            "William Vangeance", "Nozel Silva", "Yami Sukehiro", "Charlotte Roselei", "Fuegoleon Vermillion",
            "Jack the Ripper", "Dorothy Unsworth", "Kaiser Granvorka", "Rill Boismortier"
    };
    private static final String[] TEXTURES = {
            "goldendawnsymbol.png", "silvereaglessymbol.png", "blackbullssymbol.png", "bluerosesymbol.png",
            "crimsonlionssymbol.png", "greenmantissymbol.png", "coralpeacockssymbol.png",
            "purpleorcassymbol.png", "aquadeersymbol.png"
    };
    private static final int[] COLORS = {
            0xFFF0CB55, 0xFFDDE7F3, 0xFFE03A43, 0xFF6CA8E6, 0xFFE95532,
            0xFF57A65A, 0xFFE897C6, 0xFF9A6BCB, 0xFF5DD4E8
    };

    private final CloverEntranceExamSquadPayload data;
    /**
     * selected is the squad the join button acts on, and anchor is the squad the carousel is drawn
     * around. direction is -1, 0 or 1 for the slide in progress.
     */
    private int selected;
    private int anchor;
    private int direction;
    private int animationTicks = ANIMATION_TICKS;

    private CloverEntranceExamSquadScreen(CloverEntranceExamSquadPayload data) {
        super(Component.literal("Choose Your Magic Knight Squad"));
        this.data = data;
        // Opens on the first unlocked squad. If none is unlocked it falls back to squad 0, which
        // then shows as locked.
        this.selected = firstEligible(data.eligibleMask());
        this.anchor = selected;
    }

    public static void open(CloverEntranceExamSquadPayload data) {
        Minecraft.getInstance().setScreen(new CloverEntranceExamSquadScreen(data));
    }

    @Override
    public void tick() {
        // Counts only while a slide is running. On the tick that reaches the limit the carousel
        // re-centres on selected and clears direction, so render stops offsetting cards.
        if (animationTicks < ANIMATION_TICKS) {
            animationTicks++;
            if (animationTicks >= ANIMATION_TICKS) {
                anchor = selected;
                direction = 0;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = Math.min(780, width - 18);
        int panelHeight = Math.min(420, height - 18);
        int left = width / 2 - panelWidth / 2;
        int top = height / 2 - panelHeight / 2;
        int right = left + panelWidth;
        int bottom = top + panelHeight;
        // Goes from 0 to 1 across a slide and is 1 when idle.
        float progress = transitionProgress(partialTick);
        // Fades the accent from the previous squad's colour to the new one. When idle, anchor
        // equals selected, so this is just that squad's colour.
        int accent = mixColor(COLORS[anchor], COLORS[selected], progress);

        graphics.fill(0, 0, width, height, 0xEA000000);
        CloverEntranceExamGuiShader.draw(graphics, left, top, right, bottom, accent);
        graphics.fill(left, top, right, top + 3, accent);
        graphics.fill(left, bottom - 3, right, bottom, accent);
        graphics.drawCenteredString(font, "MAGIC KNIGHT SQUAD OFFERS", width / 2, top + 13, 0xFFFFE49A);
        graphics.drawCenteredString(font, "Score " + data.score() + "/100  -  " + data.magicName()
                + (data.fourLeaf() ? "  -  FOUR-LEAF" : ""), width / 2, top + 29,
                data.fourLeaf() ? 0xFF8EFF73 : 0xFFDCEBFF);

        // Cards are placed relative to anchor, so sliding them by up to one slot in the slide
        // direction brings selected to the centre just as tick resets anchor and the offset to
        // zero.
        float scroll = direction == 0 ? 0.0F : direction * smooth(progress);
        // Distance in pixels between neighbouring card centres: at most 270, or 35% of the panel
        // width.
        float spacing = Math.min(270.0F, panelWidth * 0.35F);
        int cardTop = top + 55;
        int cardHeight = Math.max(150, panelHeight - 118);
        // Clips cards to the area between the header and the join button so that scaled side cards
        // cannot overlap them.
        graphics.enableScissor(left + 4, top + 47, right - 4, bottom - 40);
        for (int index = 0; index < NAMES.length; index++) {
            // Shortest signed distance around the ring of squads, in slots.
            int deltaValue = signedDelta(index, anchor);
            float delta = deltaValue;
            float pos = delta - scroll;
            float distance = Math.abs(pos);
            // Skips cards about two or more slots away. At rest only the centre card and its two
            // neighbours are drawn.
            if (distance > 1.9F) {
                continue;
            }
            float cardProgress = Math.min(1.0F, distance);
            float scale = Mth.lerp(cardProgress, 1.0F, 0.62F);
            float alpha = Mth.lerp(cardProgress, 1.0F, 0.24F);
            // Only a card within 0.42 slots of the centre gets the detailed layout. During a slide
            // the detail switches from one card to the other near the middle.
            boolean center = Math.abs(pos) < 0.42F;
            renderCard(graphics, index, width / 2 + pos * spacing,
                    cardTop + cardHeight / 2.0F, cardHeight, scale, alpha, center);
        }
        graphics.disableScissor();

        boolean eligible = (data.eligibleMask() & (1 << selected)) != 0;
        drawButton(graphics, left + 16, height / 2 - 19, 36, 38, "<", true, accent);
        drawButton(graphics, right - 52, height / 2 - 19, 36, 38, ">", true, accent);
        drawButton(graphics, width / 2 - 78, bottom - 36, 156, 23,
                eligible ? "JOIN " + NAMES[selected].toUpperCase() : "SQUAD LOCKED",
                eligible, accent);
        graphics.drawCenteredString(font, (selected + 1) + " / " + NAMES.length,
                width / 2, bottom - 10, 0xFFB8C3D8);
        // Runs after the custom drawing so any widgets from Screen end up on top.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderCard(GuiGraphics graphics, int squad, float centerX, float centerY,
                            int availableHeight, float scale, float alpha, boolean center) {
        int cardWidth = 330;
        // Cards never exceed 220 pixels in height, but shrink to fit a short panel.
        int cardHeight = Math.min(220, availableHeight);
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        int left = -cardWidth / 2;
        int top = -cardHeight / 2;
        // Background opacity peaks at 225 rather than 255, e.g. alpha 1.0 gives 225 and alpha 0.24
        // gives 54.
        int fill = Mth.clamp((int) (alpha * 225), 0, 255);
        boolean eligible = (data.eligibleMask() & (1 << squad)) != 0;
        // Joins the computed alpha with a dark blue body for unlocked squads or a dark red one for
        // locked squads.
        graphics.fill(left, top, left + cardWidth, top + cardHeight,
                (fill << 24) | (eligible ? 0x101B2E : 0x2C1003));
        graphics.fill(left, top, left + cardWidth, top + 3, withAlpha(COLORS[squad], alpha));
        graphics.fill(left, top, left + 3, top + cardHeight, withAlpha(COLORS[squad], alpha));

        ResourceLocation logo = ResourceLocation.fromNamespaceAndPath("ixnetix",
                "textures/screens/" + TEXTURES[squad]);
        int logoSize = Math.min(120, cardHeight - 42);
        // The centred card moves its logo to the left to leave room for the text column, and side
        // cards centre it.
        int logoX = center ? left + 20 : -logoSize / 2;
        int logoY = top + 27;
        // The tint fades the logo with the card. It is reset right after, or every later draw
        // would inherit the reduced alpha.
        graphics.setColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.blit(logo, logoX, logoY, 0.0F, 0.0F, logoSize, logoSize, logoSize, logoSize);
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        graphics.drawCenteredString(font, NAMES[squad], 0, top + 10, withAlpha(COLORS[squad], alpha));
        if (center) {
            int textX = left + 158;
            graphics.drawString(font, "Captain", textX, top + 37, withAlpha(0xA8B4C8, alpha), false);
            graphics.drawString(font, CAPTAINS[squad], textX, top + 50, withAlpha(0xFFFFFF, alpha), false);
            graphics.drawString(font, "Members", textX, top + 77, withAlpha(0xA8B4C8, alpha), false);
            // Guards against a member count array shorter than the squad list, so missing entries
            // show 0.
            int count = squad < data.memberCounts().length ? data.memberCounts()[squad] : 0;
            graphics.drawString(font, Integer.toString(count), textX, top + 90, withAlpha(0xFFFFFF, alpha), false);
            graphics.drawString(font, eligible ? "OFFER RECEIVED" : "LOCKED",
                    textX, top + 122, withAlpha(eligible ? 0x75F08C : 0xFF7272, alpha), false);
            if (!eligible) {
                graphics.drawString(font, "Score or affinity too low",
                        textX, top + 136, withAlpha(0xDDA4A4, alpha), false);
            }
        } else {
            // Side cards get an extra translucent black layer so they read as inactive behind the
            // centre card.
            graphics.fill(left, top, left + cardWidth, top + cardHeight, 0x66000000);
        }
        graphics.pose().popPose();
    }

    private void drawButton(GuiGraphics graphics, int x, int y, int width, int height,
                            String label, boolean enabled, int accent) {
        graphics.fill(x, y, x + width, y + height, enabled ? 0xE01A2842 : 0xB032171A);
        graphics.fill(x, y, x + width, y + 2, enabled ? accent : 0xFF744247);
        graphics.drawCenteredString(font, label, x + width / 2, y + (height - 8) / 2,
                enabled ? 0xFFFFFFFF : 0xFF987A7D);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks drive the buttons, and other buttons go to the default handling.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Recomputes the same layout as render. The hit boxes below must stay in step with the
        // drawn buttons there.
        int panelWidth = Math.min(780, width - 18);
        int panelHeight = Math.min(420, height - 18);
        int left = width / 2 - panelWidth / 2;
        int top = height / 2 - panelHeight / 2;
        int right = left + panelWidth;
        int bottom = top + panelHeight;

        if (inside(mouseX, mouseY, left + 16, height / 2 - 19, 36, 38)) {
            startSlide(-1);
            return true;
        }
        if (inside(mouseX, mouseY, right - 52, height / 2 - 19, 36, 38)) {
            startSlide(1);
            return true;
        }
        // Requires a finished slide so the choice sent is the card actually shown in the centre,
        // and requires the selected squad's bit, so a locked squad cannot be sent.
        if (inside(mouseX, mouseY, width / 2 - 78, bottom - 36, 156, 23)
                && animationTicks >= ANIMATION_TICKS && (data.eligibleMask() & (1 << selected)) != 0) {
            PacketDistributor.sendToServer(new CloverEntranceExamSquadChoicePayload(selected));
            // Closes only after the packet is queued, so the choice is sent even though this
            // screen then goes away.
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void startSlide(int step) {
        // Clicks during a running slide are ignored instead of queued or chained.
        if (animationTicks < ANIMATION_TICKS) {
            return;
        }
        anchor = selected;
        direction = step;
        // Wraps around both ends, e.g. selected 0 with step -1 becomes 8, and 8 with step 1
        // becomes 0.
        selected = Math.floorMod(selected + step, NAMES.length);
        animationTicks = 0;
    }

    private float transitionProgress(float partialTick) {
        // Adds the partial tick for smooth motion between ticks, e.g. 6 ticks plus 0.5 gives 6.5 /
        // 12, about 0.54.
        return direction == 0 ? 1.0F : Mth.clamp((animationTicks + partialTick) / ANIMATION_TICKS, 0.0F, 1.0F);
    }

    /**
     * Smoothstep: eases in and out, keeps 0 at 0, 0.5 at 0.5 and 1 at 1.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Gives a value from -4 to 4 for nine squads. E.g. index 8 with anchor 0 has forward 8, which
     * is above 4, so it becomes -1. Index 4 stays +4 because the comparison is strict.
     */
    private static int signedDelta(int index, int anchor) {
        int forward = Math.floorMod(index - anchor, NAMES.length);
        return forward > NAMES.length / 2 ? forward - NAMES.length : forward;
    }

    /**
     * Blends each RGB channel separately along the smoothstep curve and always returns a fully
     * opaque colour. The alpha bytes of both inputs are ignored.
     */
    private static int mixColor(int from, int to, float value) {
        float amount = smooth(Mth.clamp(value, 0.0F, 1.0F));
        int red = Mth.floor(Mth.lerp(amount, from >> 16 & 255, to >> 16 & 255));
        int green = Mth.floor(Mth.lerp(amount, from >> 8 & 255, to >> 8 & 255));
        int blue = Mth.floor(Mth.lerp(amount, from & 255, to & 255));
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /**
     * Replaces any existing alpha byte with one scaled from 0 to 1, e.g. 0.24 becomes 61.
     */
    private static int withAlpha(int color, float alpha) {
        return Mth.clamp((int) (alpha * 255), 0, 255) << 24 | color & 0xFFFFFF;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape is consumed so the offer screen cannot be dismissed without choosing.
        if (key == InputConstants.KEY_ESCAPE) {
            return true;
        }
        // Every key except Escape keeps the default Screen behaviour.
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so the super.render call at the end of render does not paint the default
     * background over the panel drawn there.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private static int firstEligible(int mask) {
        for (int index = 0; index < NAMES.length; index++) {
            if ((mask & (1 << index)) != 0) {
                return index;
            }
        }
        return 0;
    }

    /**
     * The right and bottom edges are exclusive, matching the fill rectangles of the drawn buttons.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
