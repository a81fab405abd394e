/*
 * Shows a travelling merchant's trade offers, built entirely from JSON the server sends in
 * CloverMerchantPayload. receive either closes the screen, opens a new one, or replaces the data
 * of the open screen when the entity id matches, then rebuilds the widgets. init creates the
 * Buy/Sell tab buttons, one trade button per offer on the current page, paging buttons and Done.
 * render draws the matching rows with the same page slicing, so each drawn row lines up with its
 * button. While open, the screen asks the server for fresh data every 20 ticks, and it reports
 * closing with special row codes.
 */
package net.ixnetix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.ixnetix.merchant.CloverMerchantPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverMerchantScreen extends Screen {
    /**
     * Replaced wholesale on each update. The keys read are entity, offers, wallet, budget, name,
     * message and the optional blackMarket.
     */
    private JsonObject data;
    private int page, ticks;
    /**
     * False shows offers whose buys flag is false (the player buys); true shows offers the
     * merchant buys from the player.
     */
    private boolean wanted;
    /**
     * Kept across updates until a packet carries a non-empty message, so the last notice stays on
     * screen.
     */
    private String message = "";

    public CloverMerchantScreen(String json) {
        super(Component.literal("Travelling Merchant"));
        data = JsonParser.parseString(json).getAsJsonObject();
    }

    public static void receive(CloverMerchantPayload packet) {
        Minecraft mc = Minecraft.getInstance();
        if (packet.close()) {
            if (mc.screen instanceof CloverMerchantScreen) mc.setScreen(null);
        } else if (packet.open()) {
            mc.setScreen(new CloverMerchantScreen(packet.json()));
        } else if (mc.screen instanceof CloverMerchantScreen screen) {
            JsonObject incoming = JsonParser.parseString(packet.json()).getAsJsonObject();
            // Ignores updates meant for a different merchant entity.
            if (incoming.get("entity").getAsInt() != screen.data.get("entity").getAsInt()) return;
            screen.data = incoming;
            if (!incoming.get("message").getAsString().isEmpty()) screen.message = incoming.get("message").getAsString();
            // Rebuilding recreates the trade buttons so that price, stock and active state reflect
            // the new data.
            screen.rebuildWidgets();
        }
    }

    private int panelWidth() { return Math.min(410, width - 16); }

    private int panelHeight() { return Math.min(275, height - 12); }

    private int x() { return (width - panelWidth()) / 2; }

    private int y() { return (height - panelHeight()) / 2; }

    private List<JsonObject> offers() {
        return data.getAsJsonArray("offers").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(r -> r.get("buys").getAsBoolean() == wanted).toList();
    }

    /**
     * Rows per page fill the space between the header and the footer at 31px each; the full 275
     * height gives (275 - 119) / 31 = 5, and never fewer than 1.
     */
    private int rows() { return Math.max(1, (panelHeight() - 119) / 31); }

    @Override protected void init() {
        int x = x(), y = y(), w = panelWidth();
        // Brackets mark the active tab. Switching tabs resets to the first page because the offer
        // list changes.
        addRenderableWidget(Button.builder(Component.literal(wanted ? "Buy items" : "[ Buy items ]"), b -> {
            wanted = false; page = 0; rebuildWidgets();
        }).bounds(x + 10, y + 42, (w - 24) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.literal(wanted ? "[ Sell items ]" : "Sell items"), b -> {
            wanted = true; page = 0; rebuildWidgets();
        }).bounds(x + 14 + (w - 24) / 2, y + 42, (w - 24) / 2, 20).build());
        List<JsonObject> offers = offers();
        // Keeps page in range after the < or > buttons or after a data change. With 12 offers and
        // 5 rows the last page index is (12 - 1) / 5 = 2.
        page = Math.clamp(page, 0, Math.max(0, (offers.size() - 1) / rows()));
        for (int i = page * rows(); i < Math.min(offers.size(), (page + 1) * rows()); i++) {
            JsonObject row = offers.get(i);
            int yy = y + 69 + i % rows() * 31;
            int price = row.get("price").getAsInt();
            Button button = Button.builder(Component.literal((wanted ? "Sell " : "Buy ") + price + " Yul"),
                    b -> send(row.get("row").getAsInt())).bounds(x + w - 116, yy + 1, 106, 21).build();
            // Needs stock, and either the merchant's budget (when selling) or the player's wallet
            // (when buying) must cover the price.
            button.active = row.get("stock").getAsInt() > 0 && (wanted ? data.get("budget").getAsInt()
                    : data.get("wallet").getAsInt()) >= price;
            addRenderableWidget(button);
        }
        int bottom = y + panelHeight() - 27;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> { page--; rebuildWidgets(); })
                .bounds(x + 10, bottom, 24, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> { page++; rebuildWidgets(); })
                .bounds(x + 38, bottom, 24, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(x + w - 80, bottom, 70, 20).build());
    }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        int x = x(), y = y(), w = panelWidth(), h = panelHeight();
        g.fill(0, 0, width, height, 0xAA000000);
        g.fill(x, y, x + w, y + h, data.has("blackMarket") && data.get("blackMarket").getAsBoolean() ? 0xFF211525 : 0xFF251E17);
        g.renderOutline(x, y, w, h, 0xFFC7A467);
        g.drawString(font, font.plainSubstrByWidth(data.get("name").getAsString(), w - 20), x + 10, y + 10, 0xFFFFD487);
        g.drawString(font, "Your Yul: " + data.get("wallet").getAsInt() + " | Buying budget: " + data.get("budget").getAsInt(), x + 10, y + 26, 0xFFF0DFC0);
        List<JsonObject> offers = offers();
        for (int i = page * rows(); i < Math.min(offers.size(), (page + 1) * rows()); i++) {
            JsonObject row = offers.get(i);
            int yy = y + 69 + i % rows() * 31;
            ItemStack stack = previewStack(row);
            g.renderItem(stack, x + 10, yy + 2);
            g.renderItemDecorations(font, stack, x + 10, yy + 2);
            g.drawString(font, font.plainSubstrByWidth(row.get("name").getAsString(), w - 157), x + 32, yy + 2, 0xFFF3E8D1);
            // A non-empty special text replaces the x-count label.
            g.drawString(font, (row.has("special") && !row.get("special").getAsString().isEmpty()
                    ? row.get("special").getAsString() + " | " : "x" + row.get("count").getAsInt() + " | ")
                    + row.get("stock").getAsInt() + " left", x + 32, yy + 14, 0xFFC3AC85);
            // The tooltip area stops short of the trade button column.
            if (mx >= x + 10 && mx < x + w - 120 && my >= yy && my < yy + 23) g.renderTooltip(font, stack, mx, my);
        }
        g.drawString(font, font.plainSubstrByWidth(message.isEmpty() ? (wanted ? "This merchant buys only the listed items."
                : "Hover items for exact stats. Stock is shared.") : message, w - 20), x + 10, y + h - 42, 0xFFE8C775);
        g.drawString(font, "Page " + (page + 1), x + 70, y + h - 20, 0xFFBFAE91);
        super.render(g, mx, my, partial);
    }

    // Prefers the full serialized stack; falls back to a plain item of the listed count.
    private ItemStack previewStack(JsonObject row) {
        // Parsing needs the level's registries; a malformed tag is swallowed and falls through to
        // the plain item.
        if (row.has("stack") && minecraft.level != null) {
            try { return ItemStack.parseOptional(minecraft.level.registryAccess(), TagParser.parseTag(row.get("stack").getAsString())); }
            catch (CommandSyntaxException ignored) {}
        }
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                row.get("item").getAsString())), row.get("count").getAsInt());
    }

    // Row -1 requests a refresh, -2 tells the server the screen closed.
    private void send(int row) {
        if (minecraft.getConnection() != null) PacketDistributor.sendToServer(new CloverMerchantPayload.Action(
                data.get("entity").getAsInt(), row));
    }

    @Override public void tick() {
        // Polls about once a second; replies come back through receive and refresh the open
        // screen.
        if (++ticks % 20 == 0) send(-1);
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Both onClose and removed report the close, so the server hears about it however the screen
     * goes away.
     */
    @Override public void onClose() { send(-2); super.onClose(); }

    @Override public void removed() { send(-2); super.removed(); }
}
