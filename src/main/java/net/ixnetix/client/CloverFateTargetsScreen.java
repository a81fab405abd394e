/*
 * Menu for choosing whom Rouge protects, built from a server payload that it only reads. Each
 * button sends an Action packet with a code and an id: 0 toggles one target, 1 protect me, 2
 * clear, 3 refresh, 4 squad, 5 party. The screen changes nothing locally. A new payload passed to
 * open() replaces the screen, carrying over the search text and page. init() lays out widgets for
 * the current query and page and is rerun whenever either changes.
 */
package net.ixnetix.client;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.ixnetix.network.CloverFateTargets;
import net.ixnetix.network.CloverFateTargetsPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverFateTargetsScreen extends Screen {
    /**
     * Read-only snapshot, so a toggle shows only after a new payload arrives through open().
     */
    private final CloverFateTargetsPayload state;
    private String query = "";
    private int page; private EditBox search;
    public CloverFateTargetsScreen(CloverFateTargetsPayload state) { super(Component.literal("Rouge's Protection")); this.state = state; }
    /**
     * Copying query and page from the screen being replaced keeps the user's place when fresh
     * state arrives.
     */
    public static void open(CloverFateTargetsPayload state) { var mc=Minecraft.getInstance(); var next=new CloverFateTargetsScreen(state); if (mc.screen instanceof CloverFateTargetsScreen old) { next.query=old.query; next.page=old.page; } mc.setScreen(next); }
    private void send(int action, UUID id) { PacketDistributor.sendToServer(new CloverFateTargetsPayload.Action(action, id)); }
    /**
     * Case-insensitive substring match using Locale.ROOT; an empty query keeps every target.
     */
    private List<CloverFateTargets.Target> filtered() { return state.targets().stream().filter(t -> t.name().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList(); }
    private int panelWidth() { return Math.min(380, width - 16); }
    private int panelHeight() { return Math.min(285, height - 12); }
    /**
     * Rows fill the height left after 164 pixels of other content, at 24 pixels each, clamped to
     * 1..6; a full 285-high panel gives 121/24 = 5 rows.
     */
    private int rowsPerPage() { return Math.max(1, Math.min(6, (panelHeight() - 164) / 24)); }
    @Override protected void init() {
        // w leaves a 10-pixel margin each side of the panel, and half splits it into two columns
        // with a 10-pixel gap.
        int w=panelWidth()-20, x=(width-w)/2, y=(height-panelHeight())/2, half=(w-10)/2;
        addRenderableWidget(Button.builder(Component.literal("Protect me: " + (state.self()?"ON":"OFF")), b -> send(1,new UUID(0,0))).bounds(x,y+40,half,20).build());
        addRenderableWidget(Button.builder(Component.literal("Refresh nearby"), b -> send(3,new UUID(0,0))).bounds(x+half+10,y+40,w-half-10,20).build());
        addRenderableWidget(Button.builder(Component.literal("My squad: " + (state.squad()?"ON":"OFF")), b -> send(4,new UUID(0,0))).bounds(x,y+63,half,20).build());
        addRenderableWidget(Button.builder(Component.literal("My party: " + (state.party()?"ON":"OFF")), b -> send(5,new UUID(0,0))).bounds(x+half+10,y+63,w-half-10,20).build());
        // Each keystroke resets to page 0 and rebuilds all widgets, which replaces this EditBox.
        // Focus and cursor are copied onto the new box so typing carries on, with the cursor
        // clamped to the text length.
        search=new EditBox(font,x,y+90,w,20,Component.literal("Search targets")); search.setMaxLength(96); search.setHint(Component.literal("Search nearby or saved targets")); search.setValue(query); search.setResponder(s -> { query=s; page=0; boolean wasFocused=search.isFocused(); int cursor=search.getCursorPosition(); rebuildWidgets(); if (wasFocused) setFocused(search); search.setCursorPosition(Math.min(cursor,query.length())); }); addRenderableWidget(search);
        // Pages round up, so 11 matches at 5 per page give 3; page is clamped because a shorter
        // filtered list or a smaller window can leave it past the end.
        var rows=filtered(); int rowsPerPage=rowsPerPage(), pages=Math.max(1,(rows.size()+rowsPerPage-1)/rowsPerPage); page=Math.clamp(page,0,pages-1);
        int start=page*rowsPerPage;
        // Names are cut to w-115 pixels so the [ON]/[OFF] prefix and the distance suffix still
        // fit. The tooltip adds the first 8 characters of the id, which tells same-named targets
        // apart.
        for (int row=0; row<rowsPerPage && start+row<rows.size(); ++row) { var t=rows.get(start+row); String label=(t.selected()?"[ON] ":"[OFF] ")+font.plainSubstrByWidth(t.name(),w-115)+(t.nearby()?" ("+t.distance()+"m)":" (away)"); Button button=addRenderableWidget(Button.builder(Component.literal(label), b -> send(0,t.id())).bounds(x,y+117+row*24,w,20).build()); button.setTooltip(Tooltip.create(Component.literal((t.selected()?"Click to stop protecting":"Click to protect")+". "+t.name()+" | "+t.id().toString().substring(0,8)+(t.nearby()?"":" | Selection stays saved while away"))));} 
        // The arrow buttons step the page and rebuild; disabling them at each end keeps page in
        // range.
        int footer=y+panelHeight()-43; Button prev=addRenderableWidget(Button.builder(Component.literal("<"), b -> { page--; rebuildWidgets(); }).bounds(x,footer,30,20).build()); prev.active=page>0;
        Button next=addRenderableWidget(Button.builder(Component.literal(">"), b -> { page++; rebuildWidgets(); }).bounds(x+34,footer,30,20).build()); next.active=page+1<pages;
        // Clear and Done share the width to the right of the two arrows, with an 8-pixel gap.
        int tail=w-72, sideW=(tail-8)/2; addRenderableWidget(Button.builder(Component.literal("Clear targets"),b->send(2,new UUID(0,0))).bounds(x+72,footer,sideW,20).build()); addRenderableWidget(Button.builder(Component.literal("Done"),b->onClose()).bounds(x+72+sideW+8,footer,tail-sideW-8,20).build());
    }
    /**
     * The dimming and panel are drawn before super.render so the widgets sit on top. The count is
     * the payload's selected targets against a fixed 16.
     */
    @Override public void render(GuiGraphics g,int mx,int my,float partial) { int w=panelWidth(), h=panelHeight(), x=(width-w)/2, y=(height-h)/2; g.fill(0,0,width,height,0xB010111A); g.fill(x,y,x+w,y+h,0xF0131520); g.fill(x,y,x+w,y+2,0xFFE44370); g.drawCenteredString(font,title,width/2,y+10,0xFFFFA6BE); long selected=state.targets().stream().filter(CloverFateTargets.Target::selected).count(); g.drawCenteredString(font,"Choose who Rouge protects | " + selected + "/16 targets",width/2,y+24,0xFFE4D5DE); if (filtered().isEmpty()) g.drawCenteredString(font,"No matching targets nearby or saved",width/2,y+143,0xFFB8B2C0); g.drawCenteredString(font,"Saved immediately. No mana cost.",width/2,y+h-15,0xFFB8B2C0); super.render(g,mx,my,partial); }
    /**
     * Left empty because render already dims the screen itself.
     */
    @Override public void renderBackground(GuiGraphics g,int mx,int my,float partial) {}
    /**
     * The game keeps running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
