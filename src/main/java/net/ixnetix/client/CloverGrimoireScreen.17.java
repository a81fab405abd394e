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
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class CloverGrimoireScreen extends Screen {
    private static final String[] CODEX_CATEGORIES = {
        "Grimoires", "Entities", "Skills", "Items", "Mechanics", "World and Structures", "Mana / Magic"
    };
    private static final String[] CODEX_ITEM_GROUPS = {"Grimoires", "Weapons", "Armor", "Systems"};
    private static final String[][] CODEX_ITEM_NAMES = {
        {"Grimoire"},
        {"Demon-Slayer Sword", "Demon Dweller", "Demon-Destroyer Sword", "Demon Slasher Katana"},
        {"Black Form Helmet", "Black Form Chestplate"},
        {"Grimoire Slot", "Floating Grimoire", "3D Animator"}
    };

    private final int openedMagicType;
    private int selectedCodexCategory;
    private int selectedCodexGroup = -1;
    private int selectedCodexEntry;
    private boolean firstScaleSetup;
    private Rect grimoireScaleSlider = Rect.EMPTY;
    private boolean draggingGrimoireScale;
    private int pendingGrimoireScale = 100;
    private final List<CodexButton> codexButtons = new ArrayList<>();
    private final List<SettingsButton> settingsButtons = new ArrayList<>();

    private final CloverSocialPanel socialPanel = new CloverSocialPanel();

    private record Layout(int left, int top, int right, int bottom, int centerX) {
        private static final Layout EMPTY = new Layout(0, 0, 0, 0, 0);
    }

    private record Rect(int left, int top, int right, int bottom) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        /**
         * Left and top edges are inside the rect, while right and bottom edges are outside.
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

    private record CodexButton(Rect rect, int action, int value) {
    }

    private record SettingsButton(Rect rect, int action) {
    }

    /**
     * Matching is case-sensitive, so only lowercase names match.
     */
    private boolean isWeaponPullSpell(String name) {
        return containsAny(name, "demon-slayer", "demon-destroyer", "demon dweller", "demon slasher");
    }

    private boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }

        return false;
    }

    private void drawItemCodex(GuiGraphics graphics, Layout layout, int x, int y, int width) {
        if (selectedCodexGroup < 0) {
            drawSectionHeader(graphics, x, y, width, "Item Categories");
            graphics.drawString(font, "Choose the kind of item you want to inspect.", x + 4, y + 17, 0xFF845F2C, false);
            for (int i = 0; i < CODEX_ITEM_GROUPS.length; i++) {
                // Rows sit 34 px apart and are 28 px tall, leaving a 6 px gap between them.
                Rect rect = new Rect(x, y + 38 + i * 34, x + width, y + 66 + i * 34);
                graphics.fill(rect.left, rect.top, rect.right, rect.bottom, i % 2 == 0 ? 0x1A000000 : 0x0F000000);
                graphics.fill(rect.left, rect.top, rect.left + 3, rect.bottom, 0x99D8AA48);
                graphics.drawString(font, CODEX_ITEM_GROUPS[i], rect.left + 8, rect.top + 5, 0xFF271B11, false);
                graphics.drawString(font, CODEX_ITEM_NAMES[i].length + " entries", rect.left + 8, rect.top + 17, 0xFF6A4B2A, false);
                // Hit areas are recorded from the same rects that were just drawn, so clicks
                // always match what is on screen. Action 1 carries the group index.
                codexButtons.add(new CodexButton(rect, 1, i));
            }
            return;
        }

        // The stored indices may belong to another group, so both are clamped before indexing. For
        // example, entry 3 from Weapons becomes 1 in Armor, which has two entries.
        selectedCodexGroup = Mth.clamp(selectedCodexGroup, 0, CODEX_ITEM_GROUPS.length - 1);
        selectedCodexEntry = Mth.clamp(selectedCodexEntry, 0, CODEX_ITEM_NAMES[selectedCodexGroup].length - 1);
        Rect back = new Rect(x, y, x + 44, y + 14);
        drawSmallCodexButton(graphics, back, "Back", false);
        codexButtons.add(new CodexButton(back, 3, 0));
        drawSectionHeader(graphics, x + 50, y, width - 50, CODEX_ITEM_GROUPS[selectedCodexGroup]);

        int listY = y + 24;
        int entryWidth = 94;
        for (int i = 0; i < CODEX_ITEM_NAMES[selectedCodexGroup].length; i++) {
            // Entry buttons sit 20 px apart and are 16 px tall. Action 2 carries the entry index.
            Rect rect = new Rect(x, listY + i * 20, x + entryWidth, listY + i * 20 + 16);
            drawSmallCodexButton(graphics, rect, CODEX_ITEM_NAMES[selectedCodexGroup][i], i == selectedCodexEntry);
            codexButtons.add(new CodexButton(rect, 2, i));
        }

        drawItemDetail(graphics, x + entryWidth + 10, y + 24, width - entryWidth - 10, layout.bottom - 26, selectedCodexGroup, selectedCodexEntry);
    }

    private void drawItemDetail(GuiGraphics graphics, int x, int y, int width, int bottom, int group, int entry) {
        ItemStack stack = codexItemStack(group, entry);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, x + width - 22, y);
        }
        graphics.drawString(font, fit(CODEX_ITEM_NAMES[group][entry], width - 28), x, y + 1, 0xFF271B11, false);
        graphics.drawString(font, fit(CODEX_ITEM_SUMMARIES[group][entry], width - 4), x, y + 18, 0xFF845F2C, false);
        drawCodexArticle(graphics, x, y + 38, width, bottom, CODEX_ITEM_DETAILS[group][entry]);
    }

    private void drawTopicCodex(GuiGraphics graphics, Layout layout, int x, int y, int width) {
        String[] names = CODEX_TOPIC_NAMES[selectedCodexCategory];
        // A category without topic names shows one whole-page article and no entry list.
        if (names.length == 0) {
            drawSectionHeader(graphics, x, y, width, CODEX_CATEGORIES[selectedCodexCategory]);
            drawCodexArticle(graphics, x, y + 24, width, layout.bottom - 28, CODEX_ENTRIES[selectedCodexCategory]);
            return;
        }

        // names is non-empty here, so the upper bound is at least 0.
        selectedCodexEntry = Mth.clamp(selectedCodexEntry, 0, names.length - 1);
        drawSectionHeader(graphics, x, y, width, CODEX_CATEGORIES[selectedCodexCategory]);
        int listY = y + 24;
        int entryWidth = 95;
        for (int i = 0; i < names.length; i++) {
            Rect rect = new Rect(x, listY + i * 20, x + entryWidth, listY + i * 20 + 16);
            drawSmallCodexButton(graphics, rect, names[i], i == selectedCodexEntry);
            codexButtons.add(new CodexButton(rect, 2, i));
        }

        int detailX = x + entryWidth + 10;
        graphics.drawString(font, fit(names[selectedCodexEntry], width - entryWidth - 16), detailX, listY + 1, 0xFF271B11, false);
        graphics.drawString(font, fit(CODEX_TOPIC_SUMMARIES[selectedCodexCategory][selectedCodexEntry], width - entryWidth - 16), detailX, listY + 18, 0xFF845F2C, false);
        drawCodexArticle(graphics, detailX, listY + 38, width - entryWidth - 10, layout.bottom - 28, CODEX_TOPIC_DETAILS[selectedCodexCategory][selectedCodexEntry]);
    }

    private void drawSettings(GuiGraphics graphics, Layout layout) {
        // The left page shows the social panel titles unless first scale setup is active. In that
        // case its controls are cleared instead.
        if (!firstScaleSetup) {
            socialPanel.titles(graphics, font, layout.left + 18, layout.top + 30, layout.centerX - layout.left - 34, layout.bottom - layout.top);
        } else {
            socialPanel.clearControls();
        }

        int x = layout.centerX + 18;
        int y = layout.top + 46;
        int width = layout.right - x - 18;
        drawSectionHeader(graphics, x, y, width, "Settings");

        Rect opening = new Rect(x, y + 25, x + width, y + 49);
        Rect fourLeafGlow = new Rect(x, y + 58, x + width, y + 82);
        // The two half-width buttons split the row with a 6 px gap between them.
        Rect configure = new Rect(x, y + 91, x + width / 2 - 3, y + 115);
        Rect armorFit = new Rect(x + width / 2 + 3, y + 91, x + width, y + 115);

        drawSettingsButton(graphics, armorFit, "Armor Fit", ">");
        settingsButtons.add(new SettingsButton(armorFit, 4));

        drawSettingsButton(graphics, opening, "Show Grimoire Opening Animation", CloverClientSettings.showGrimoireOpeningAnimation() ? "On" : "Off");
        drawSettingsButton(graphics, fourLeafGlow, "4-Leaf Glow", CloverGrimoireSlotClientState.fourLeafGlow() ? "On" : "Off");
        drawSettingsButton(graphics, configure, "UI Layout", ">");
        settingsButtons.add(new SettingsButton(opening, 0));
        settingsButtons.add(new SettingsButton(fourLeafGlow, 2));
        settingsButtons.add(new SettingsButton(configure, 1));

        // This row sits below the scale label and slider, which take y + 128 to y + 163.
        Rect tracked = new Rect(x, y + 171, x + width, y + 195);
        drawSettingsButton(graphics, tracked, "Tracked Quests on HUD", CloverClientSettings.showTrackedQuests() ? "On" : "Off");
        settingsButtons.add(new SettingsButton(tracked, 3));

        // While dragging, the slider shows the pending value instead of the saved one.
        int scale = draggingGrimoireScale ? pendingGrimoireScale : CloverClientSettings.grimoireGuiScalePercent();
        graphics.drawString(font, "Grimoire Scale: " + scale + "%", x, y + 128, 0xFF271B11, false);
        // The slider's hit area is 20 px tall, much taller than the 3 px track, so it is easier to
        // grab.
        grimoireScaleSlider = new Rect(x, y + 143, x + width, y + 163);
        int trackLeft = x + 5;
        int trackRight = x + width - 5;
        int trackY = y + 153;
        // The slider covers 50 to 200 percent over the track, which is the panel width minus 5 px
        // on each side. For example, 125% gives (125 - 50) / 150 = 0.5, so the knob sits in the
        // middle of the track.
        int knob = trackLeft + Math.round((trackRight - trackLeft) * (scale - 50) / 150.0F);
        graphics.fill(trackLeft, trackY - 1, trackRight, trackY + 2, 0xFF896B42);
        graphics.fill(trackLeft, trackY - 1, knob, trackY + 2, 0xFFCA9C38);
        // The knob is a 9x11 dark block with a 5x7 gold centre.
        graphics.fill(knob - 4, trackY - 5, knob + 5, trackY + 6, 0xFF271B11);
        graphics.fill(knob - 2, trackY - 3, knob + 3, trackY + 4, 0xFFFFD45A);
    }

    private void drawSettingsButton(GuiGraphics graphics, Rect rect, String label, String value) {
        graphics.fill(rect.left, rect.top, rect.right, rect.bottom, 0x22000000);
        graphics.fill(rect.left, rect.top, rect.left + 3, rect.bottom, 0x99D8AA48);
        graphics.drawString(font, fit(label, rect.width() - font.width(value) - 24), rect.left + 8, rect.top + 8, 0xFF271B11, false);
        graphics.drawString(font, value, rect.right - font.width(value) - 8, rect.top + 8, 0xFFFFD45A, false);
    }

    private void drawManaPanel(GuiGraphics graphics, int x, int y, int width) {
        int mana = CloverMagicClientState.mana();
        int max = CloverMagicClientState.maxMana();
        // The clamp keeps the bar within 0..1 when mana is above max.
        float fill = Mth.clamp(mana / (float) max, 0.0F, 1.0F);
        graphics.drawString(font, CloverMagicClientState.resourceName(), x, y, CloverResourceBarRenderer.labelColor(), false);
        graphics.drawString(font, CloverMagicClientState.resourceText(), x + width - font.width(CloverMagicClientState.resourceText()), y, 0xFF271B11, false);
        CloverResourceBarRenderer.drawHorizontal(graphics, x, y + 12, width, 9, fill);
    }

    private void drawOpeningCover(GuiGraphics graphics, Layout layout, float open) {
        // Nothing is drawn once the book is fully open.
        if (open >= 1.0F) {
            return;
        }

        int pageTop = layout.top + 4;
        int pageBottom = layout.bottom - 4;
        int rightPageLeft = layout.centerX + 2;
        int rightPageRight = layout.right - 4;
        int pageWidth = rightPageRight - rightPageLeft;
        // Smoothstep easing for the cover turning around the hinge.
        float flip = open * open * (3.0F - 2.0F * open);
        float angle = (float) Math.PI * flip;
        float hingeX = rightPageLeft;
        // cos(angle) runs from 1 to -1, so the free edge sweeps from the right page edge, over the
        // hinge, to the mirrored spot on the left. At open = 0.5 the cover is edge-on at the
        // hinge.
        float edgeX = hingeX + pageWidth * (float) Math.cos(angle);
        // Pulling the free edge in by up to 22 px at top and bottom fakes perspective. The pull is
        // largest when the cover stands upright and zero at both ends of the turn.
        float depth = 22.0F * (float) Math.sin(angle);

        for (int sheet = 6; sheet >= 1; sheet--) {
            // Each sheet lags the open value by 0.025 per sheet index, and the 1.2 factor lets all
            // sheets finish turning before the cover does. Sheets are drawn from 6 down to 1, so
            // sheet 1 ends up on top.
            float turn = Mth.clamp(open * 1.2F - sheet * 0.025F, 0.0F, 1.0F);
            int edge = rightPageLeft + (int) (pageWidth * Math.cos(Math.PI * turn));
            int leftEdge = Math.min(rightPageLeft, edge);
            int rightEdge = Math.max(rightPageLeft, edge);
            // Adding sheet * 0x050505 lightens each deeper sheet evenly. Sheet 6 adds 0x1E to each
            // channel, reaching 0xFFD6BA8E, so no channel carries into the next.
            graphics.fill(leftEdge, pageTop + sheet, rightEdge, pageBottom - sheet, 0xFFB89C70 + sheet * 0x00050505);
        }

        float topHingeY = pageTop;
        float bottomHingeY = pageBottom;
        float topEdgeY = pageTop + depth;
        float bottomEdgeY = pageBottom - depth;

        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("ixnetix", "textures/item/" + CloverMagicData.magicTexture(grimoireMagicType()) + ".png");

        // The shadow is the same quad offset by 9 px. It is drawn first, at z 260, so the cover at
        // z 280 lands on top of it.
        drawTexturedCoverQuad(graphics, texture, hingeX + 9, topHingeY + 9, edgeX + 9, topEdgeY + 9, edgeX + 9, bottomEdgeY + 9, hingeX + 9, bottomHingeY + 9, true);

        drawTexturedCoverQuad(graphics, texture, hingeX, topHingeY, edgeX, topEdgeY, edgeX, bottomEdgeY, hingeX, bottomHingeY, false);

        graphics.fill((int) hingeX - 3, pageTop + 8, (int) hingeX + 3, pageBottom - 8, 0xAA4E321B);
    }

    private void drawTexturedCoverQuad(GuiGraphics graphics, ResourceLocation texture, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, boolean shadow) {
        // Batched GuiGraphics draws are flushed first so they render under the raw quads. Culling
        // is off because the quad's winding reverses once the free edge crosses the hinge. Blend,
        // cull and depth state are restored at the end.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        Matrix4f matrix = graphics.pose().last().pose();

        if (shadow) {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            addColoredVertex(buffer, matrix, x0, y0, 260.0F, 0x66000000);
            addColoredVertex(buffer, matrix, x1, y1, 260.0F, 0x66000000);
            addColoredVertex(buffer, matrix, x2, y2, 260.0F, 0x66000000);
            addColoredVertex(buffer, matrix, x3, y3, 260.0F, 0x66000000);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, texture);
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // The UV corners follow the same order as the position corners (hinge top, edge top,
            // edge bottom, hinge bottom), so the texture region stays upright as the cover turns.
            buffer.addVertex(matrix, x0, y0, 280.0F).setUv(0.28125F, 0.50000F).setColor(255, 255, 255, 255);
            buffer.addVertex(matrix, x1, y1, 280.0F).setUv(0.40625F, 0.50000F).setColor(255, 255, 255, 255);
            buffer.addVertex(matrix, x2, y2, 280.0F).setUv(0.40625F, 0.65625F).setColor(255, 255, 255, 255);
            buffer.addVertex(matrix, x3, y3, 280.0F).setUv(0.28125F, 0.65625F).setColor(255, 255, 255, 255);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void addColoredVertex(BufferBuilder buffer, Matrix4f matrix, float x, float y, float z, int color) {
        // Unpacks an ARGB int. For example, 0x66000000 becomes alpha 102 with black colour.
        int alpha = (color >> 24) & 0xFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        buffer.addVertex(matrix, x, y, z).setColor(red, green, blue, alpha);
    }

    private void drawTitle(GuiGraphics graphics, int centerX, int y, String title) {
        drawCentered(graphics, fit(title, 210), centerX, y, 0xFF3A2110);
    }

    private void drawSectionHeader(GuiGraphics graphics, int x, int y, int width, String title) {
        graphics.drawString(font, fit(title, width - 8), x + 4, y, 0xFF271B11, false);
        graphics.fill(x, y + 11, x + width, y + 13, 0x55845F2C);
    }

    private void drawStat(GuiGraphics graphics, int x, int y, String label, String value, int maxWidth) {
        graphics.drawString(font, label, x, y, 0xFF6A4B2A, false);
        // The value column starts 96 px right of the label and gets at least 20 px.
        String fitted = fit(value, Math.max(20, maxWidth - 96));
        graphics.drawString(font, fitted, x + 96, y, 0xFF271B11, false);
    }

    private void drawTinyStat(GuiGraphics graphics, int x, int y, int width, String label, String value) {
        String shownValue = fit(value, Math.max(30, width - 10));
        int valueWidth = font.width(shownValue);
        int valueX = x + width - valueWidth - 3;
        // The value is right-aligned 3 px from the edge. The label gets what remains, but never
        // less than 24 px.
        int labelWidth = Math.max(24, valueX - x - 9);
        graphics.drawString(font, fit(label, labelWidth), x + 3, y, 0xFF6A4B2A, false);
        graphics.drawString(font, shownValue, valueX, y, 0xFF271B11, false);
    }

    private void drawFooterNote(GuiGraphics graphics, Layout layout, String text) {
        if (!canShowFooter(layout)) {
            return;
        }

        int x = layout.centerX + 18;
        int width = layout.right - x - 22;
        List<String> lines = wrapText(text, width - 8, 2);
        // Each line takes 10 px plus 8 px of padding, so two lines make a 28 px box that ends 18
        // px above the layout bottom.
        int boxHeight = 8 + lines.size() * 10;
        int bottom = layout.bottom - 18;
        int top = bottom - boxHeight;
        graphics.fill(x, top, layout.right - 18, bottom, 0xE8D6BF84);
        graphics.fill(x, top, layout.right - 18, top + 1, 0x99A87D39);
        graphics.fill(x, bottom - 1, layout.right - 18, bottom, 0x88A87D39);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(font, lines.get(i), x + 4, top + 4 + i * 10, 0xFF6A4B2A, false);
        }
    }

    private List<String> wrapText(String text, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        // Null, blank or no allowed lines give an empty list.
        if (text == null || text.isBlank() || maxLines <= 0) {
            return lines;
        }
        // With one line allowed, the text is cut with an ellipsis instead of wrapped.
        if (maxLines == 1) {
            lines.add(fit(text, maxWidth));
            return lines;
        }

        StringBuilder line = new StringBuilder();
        String[] words = text.split(" ");
        for (String word : words) {
            String next = line.isEmpty() ? word : line + " " + word;
            // A word wider than maxWidth is never split. It sits alone on its own line, because a
            // line only breaks when it already holds text.
            if (font.width(next) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
                // Once maxLines - 1 lines are full, the current word is left in line so it can
                // become the last line.
                if (lines.size() == maxLines - 1) {
                    break;
                }
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (lines.size() < maxLines && !line.isEmpty()) {
            lines.add(line.toString());
        }

        // Pack any words left over after the line limit into the last line while they still fit.
        if (lines.size() == maxLines) {
            int consumedWords = 0;
            for (String existingLine : lines) {
                // Words are counted by splitting each line on spaces again, to find where packing
                // should resume.
                consumedWords += existingLine.split(" ").length;
            }
            if (consumedWords < words.length) {
                StringBuilder last = new StringBuilder(lines.remove(lines.size() - 1));
                for (int i = consumedWords; i < words.length; i++) {
                    String next = last + " " + words[i];
                    if (font.width(next) > maxWidth) {
                        break;
                    }
                    last.append(" ").append(words[i]);
                }
                lines.add(last.toString());
            }
        }
        return lines;
    }

    private void drawFooterLeft(GuiGraphics graphics, Layout layout, String text) {
        if (!canShowFooter(layout)) {
            return;
        }

        int x = layout.left + 18;
        int width = layout.centerX - x - 16;
        List<String> lines = wrapText(text, width - 8, 2);
        int bottom = layout.bottom - 18;
        int top = bottom - 8 - lines.size() * 10;
        graphics.fill(x, top, x + width, bottom, 0xE8D6BF84);
        graphics.fill(x, top, x + width, top + 1, 0x99A87D39);
        graphics.fill(x, bottom - 1, x + width, bottom, 0x88A87D39);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(font, lines.get(i), x + 4, top + 4 + i * 10, 0xFF6A4B2A, false);
        }
    }

    private void drawCentered(GuiGraphics graphics, String text, int centerX, int y, int color) {
        // A 1 px offset dark copy is drawn first as a drop shadow.
        graphics.drawCenteredString(font, text, centerX + 1, y + 1, 0x66000000);
        graphics.drawCenteredString(font, text, centerX, y, color);
    }

    private String fit(String text, int maxWidth) {
        if (text == null) {
            return "";
        }

        if (font.width(text) <= maxWidth) {
            return text;
        }

        String suffix = "...";
        int suffixWidth = font.width(suffix);
        String fitted = text;
        // Characters are trimmed from the end until the text plus "..." fits. If nothing fits,
        // only "..." is returned, and that may still be wider than maxWidth.
        while (!fitted.isEmpty() && font.width(fitted) + suffixWidth > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted.isEmpty() ? suffix : fitted + suffix;
    }

    private void drawScaledToFit(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return;
        }

        int textWidth = font.width(text);
        if (textWidth <= maxWidth) {
            graphics.drawString(font, text, x, y, color, false);
            return;
        }

        // The scale never drops below 0.72, so very long text can still overflow. For example, 200
        // px of text in 90 px is scaled to 0.72 and drawn 144 px wide.
        float scale = Math.max(0.72F, maxWidth / (float) textWidth);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private String fitInputTail(String text, int maxWidth) {
        if (text == null || maxWidth <= 0) {
            return "";
        }
        int start = 0;
        // Leading characters are dropped so the end of the text stays visible. An empty string
        // comes back if not even the last character fits.
        while (start < text.length() && font.width(text.substring(start)) > maxWidth) {
            start++;
        }
        return text.substring(start);
    }

    /**
     * The fallback order is the type the screen opened with, then the grimoire in the slot, then
     * the active type floored at 0.
     */
    private int grimoireMagicType() {
        if (validMagicType(openedMagicType)) {
            return openedMagicType;
        }
        if (CloverGrimoireSlotClientState.hasGrimoire()) {
            return CloverGrimoireSlotClientState.magicType();
        }
        return Math.max(0, CloverMagicClientState.activeMagicType());
    }

    private boolean isAntiMagic(int magicType) {
        return validMagicType(magicType) && "anti_magic".equals(CloverMagicData.magicId(magicType));
    }

    private boolean isDarkMagic(int magicType) {
        return validMagicType(magicType) && "dark".equals(CloverMagicData.magicId(magicType));
    }

    private boolean isYunoWindMagic(int magicType) {
        return validMagicType(magicType) && "wind_yuno".equals(CloverMagicData.magicId(magicType));
    }

}
