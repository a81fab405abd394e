/*
 * Draws the Anti-Magic skill tree as a pannable, zoomable canvas of node boxes with a detail panel
 * on the right, and turns clicks into packets sent to the server. Node layout is kept in tree
 * units in POS and is mapped to the screen through panX, panY and zoom, which x, y, hit and the
 * render pose all share, so every view change updates these fields together. Unlock ranks, skill
 * points and the arm bargain status are read from client-side state classes every frame. Buying or
 * bargaining only sends a packet, and the display changes once that state is updated. The view is
 * positioned on the first init only and kept across later re-inits.
 */
package net.ixnetix.client;

import java.util.List;

import net.ixnetix.network.CloverLiebeBondAction;
import net.ixnetix.network.CloverProgressionUpgradePayload;
import net.ixnetix.network.GrimoireMenuMessage;
import net.ixnetix.progression.CloverAntiMagicTree;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public class CloverAntiMagicTreeScreen extends Screen {

    /**
     * Node ids grouped per branch tab; branch() scans these, so node 0, which is in no group,
     * gives -1 and is coloured separately.
     */
    private static final int[][] BRANCHES = {{1, 2, 3, 4, 5}, {6, 7, 8, 9, 10}, {11, 12, 13, 14}, {15, 16, 17, 32, 18}, {19, 20, 21, 22, 23, 24, 25, 27, 26, 28, 29, 30, 31}};
    private static final String[] BRANCH_NAMES = {"Slayer", "Dweller", "Destroyer", "Slasher", "Control"};
    private static final int[] BRANCH_COLORS = {0xe07878, 0x77bce0, 0xc297e5, 0xe6c16b, 0x82c9ac};
    private int branch(int node) { for (int b=0;b<BRANCHES.length;b++) for (int id:BRANCHES[b]) if (id==node) return b; return -1; }

    /**
     * Node box size in tree units, used both for drawing and for hit testing.
     */
    private static final int W = 140;
    private static final int H = 42;
    /**
     * Top-left corner in tree units of each node, indexed by node id: 33 x,y pairs for ids 0 to
     * 32, with id 32 placed in the Slasher column.
     */
    private static final int[][] POS = {
        {750,0},
        {0,120},{-80,270},{-80,370},{80,270},{80,370},
        {330,120},{250,270},{410,270},{410,370},{410,470},
        {660,120},{660,270},{580,370},{740,370},
        {990,120},{910,270},{1070,270},{990,470},
        {1640,120},{1200,270},{1200,370},{1200,470},{1420,270},{1420,370},{1640,270},{1640,470},{1860,270},{1780,370},{1940,370},{2180,270},{2180,370},{990,370}};
    private final int magic;
    private int selected;
    private int hovered = -1;
    /**
     * lastNode and lastClick detect double clicks; lastNode is reset to -1 whenever the view
     * moves, so a double click cannot span a pan, zoom or tab switch.
     */
    private int lastNode = -1;
    private int detailScroll;
    private long lastClick;
    private double panX, panY, zoom = 0.65;
    private double pressX, pressY;
    /**
     * positioned guards the first-time focus; dragging and moved tell a plain click apart from a
     * pan.
     */
    private boolean positioned, dragging, moved;

    public CloverAntiMagicTreeScreen(int magic) {
        super(Component.literal("Anti-Magic"));
        this.magic = magic;
    }

    @Override protected void init() {
        // init also runs after a resize and when the ConfirmScreen hands back to this screen, so
        // the flag keeps the user's current view instead of refocusing on the Control branch each
        // time; the menu message is still sent on every init.
        if (!positioned) { focus(4); positioned = true; }
        PacketDistributor.sendToServer(new GrimoireMenuMessage(0, 0));
    }

    /**
     * Left edge of the detail panel, which takes a third of the width capped at 230 pixels; e.g.
     * width 900 gives 670.
     */
    private int panel() { return width - Math.min(230, width / 3); }

    private int x(int id) { return (int) Math.round(panX + POS[id][0] * zoom); }
    private int y(int id) { return (int) Math.round(panY + POS[id][1] * zoom); }

    /**
     * Screen rectangle of the tree viewport, matching the scissor in render; clicks and wheel
     * events outside it are not canvas input.
     */
    private boolean canvas(double mx, double my) {
        return mx >= 7 && mx < panel() - 4 && my >= 86 && my < height - 34;
    }

    /**
     * Fits the whole tree width, tree x from -80 to 2320 (2400 units), into the canvas and puts
     * tree x -80 at screen x 15; e.g. panel 515 gives zoom 0.2 and panX 31.
     */
    private void overview() {
        zoom = Math.clamp((panel() - 35) / 2400.0, 0.16, 0.75);
        panX = 15 + 80 * zoom;
        panY = 105;
    }

    /**
     * Centres one branch's horizontal extent using the smaller of a width fit and a 410-unit
     * height fit, clamped to 0.65..1.25. E.g. branch 0 spans 300 units; with panel 500 and height
     * 400 the fits are 1.53 and 0.63, so zoom becomes 0.65 and panX 250 - 70*0.65 = 204.5.
     */
    private void focus(int branch) {
        // horizontal extent of the branch in tree coordinates
        int minX = branch == 4 ? 1200 : branch == 0 ? -80 : branch == 1 ? 250 : branch == 2 ? 580 : 910;
        int maxX = branch == 4 ? 2320 : branch == 0 ? 220 : branch == 1 ? 550 : branch == 2 ? 880 : 1210;
        zoom = Math.clamp(Math.min((double) (panel() - 40) / (maxX - minX),
                (height - 140) / 410.0), 0.65, 1.25);
        panX = panel() / 2.0 - (minX + maxX) * 0.5 * zoom;
        // Keeps tree y 110 at screen y 105 at any zoom.
        panY = 105 - 110 * zoom;
    }

    /**
     * Rank for tree 4 from the client progression state; render treats above 0 as unlocked, 0 as
     * available and anything else as locked.
     */
    private int state(int id) { return CloverProgressionClientState.skillNodeRank(4, id); }

    /**
     * Inverts the view transform into tree units and returns the first node whose box holds the
     * point, or -1 outside the canvas or between boxes.
     */
    private int hit(double mx, double my) {
        if (!canvas(mx, my)) return -1;
        double tx = (mx - panX) / zoom;
        double ty = (my - panY) / zoom;
        for (int i = 0; i < POS.length; i++) {
            if (tx >= POS[i][0] && tx < POS[i][0] + W && ty >= POS[i][1] && ty < POS[i][1] + H) return i;
        }
        return -1;
    }

    /**
     * Draws a 2-unit elbow in tree units: down from the parent's bottom centre to a lane at most
     * 24 units below it (halfway for smaller gaps), across, then down to the child's top centre;
     * it must run inside the pose transform.
     */
    private void edge(GuiGraphics g, int parent, int child, int color) {
        int ax = POS[parent][0] + W / 2, ay = POS[parent][1] + H;
        int bx = POS[child][0] + W / 2, by = POS[child][1];
        int lane = ay + Math.min(24, (by - ay) / 2);
        g.fill(ax, ay, ax+2, lane+2, color);
        g.fill(Math.min(ax,bx), lane, Math.max(ax,bx)+2, lane+2, color);
        g.fill(bx, lane, bx+2, by, color);
    }

    /**
     * Only a rank-0 node with a positive cost the player can afford is buyable; cost-0 nodes show
     * "Obtain sword" and are never bought here.
     */
    private boolean canBuy() {
        CloverAntiMagicTree.Node n = CloverAntiMagicTree.NODES[selected];
        return state(selected) == 0 && n.cost() > 0 && CloverProgressionClientState.skillPoints() >= n.cost();
    }

    /**
     * The root node's action button switches to the arm bargain once the bond state reports any
     * status above 0.
     */
    private boolean armAction() { return selected == 0 && CloverBondClientState.armBargainStatus() > 0; }

    /**
     * Only status 1 opens the confirmation; the callback reopens this screen before sending, and
     * declining sends nothing.
     */
    private void bargain() {
        if (CloverBondClientState.armBargainStatus() != 1) return;
        minecraft.setScreen(new ConfirmScreen(confirmed -> {
                    minecraft.setScreen(this);
                    if (confirmed) {
                        PacketDistributor.sendToServer(new CloverLiebeBondAction(4));
                    }
                },
                Component.literal("Make the Devil Arm bargain?"),
                Component.literal("Your arm stays changed in this world while you have Anti-Magic. No item is equipped. "
                        + "Unlock one Devil Arm power boost, lasting up to three minutes. Ending it consumes the use and removes it from the transformation menu. "
                        + "Unavailable after bonding with Liebe. Stronger than Berserk Mode, weaker than Devil Union. Drains 9 Anti-Magic per second.")));
    }

    private void buy() {
        // The packet carries tree id 4 and the selected node; canBuy is checked again so the
        // button and double click share one gate.
        if (canBuy()) PacketDistributor.sendToServer(new CloverProgressionUpgradePayload(2, 4, selected));
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0,0,width,height,0xff090b12); g.fill(0,0,width,53,0xff171019); g.fill(0,51,width,53,0xffa63149);
        g.drawString(font,"ANTI-MAGIC",16,12,0xfff1e8,true); g.drawString(font,"Swords. Control. Union.",16,30,0xba939d,false);
        g.drawString(font,"Level "+CloverProgressionClientState.level()+"  |  "+CloverProgressionClientState.skillPoints()+" skill points",
                Math.max(180,width-225),20,0xffd09b,false);
        // Hover is recomputed each frame from the current view, so it follows panning and zooming
        // with no extra events.
        hovered = hit(mx,my);
        // Six equal tabs across the canvas, five branches plus Overview; mouseClicked maps clicks
        // to tabs with this same width.
        int tabWidth = (panel() - 20) / 6;
        for (int i = 0; i < 6; i++) {
            int tabX = 10 + i * tabWidth;
            int color = i == 5 ? 0xcccccc : BRANCH_COLORS[i];
            g.fill(tabX, 60, tabX + tabWidth - 3, 80, 0xff20232d);
            g.drawCenteredString(font, i == 5 ? "Overview" : BRANCH_NAMES[i], tabX + (tabWidth-3)/2, 66, color);
        }
        g.enableScissor(7,86,panel()-4,height-34);
        // Everything up to popPose is drawn in tree units and clipped to the canvas rectangle by
        // the scissor.
        g.pose().pushPose(); g.pose().translate(panX, panY, 0); g.pose().scale((float) zoom, (float) zoom, 1);
        String[] headings = {"SWORD HANDLING","RECOVERY","EFFICIENCY","BLACK FORMS","LIEBE / UNION"};
        int[] headingX = {1200,1420,1640,1860,2180};
        // Headings over the Control branch columns, offset by 70 to centre them on a 140-wide
        // node.
        for (int i = 0; i < headings.length; i++) g.drawCenteredString(font, headings[i], headingX[i] + 70, 245, 0x82c9ac);
        for (int i = 1; i < CloverAntiMagicTree.NODES.length; i++) {
            // Node 30 is joined to node 19 here instead of its recorded parent, and the detail
            // panel skips its Requires line to match.
            int p = i == 30 ? 19 : CloverAntiMagicTree.NODES[i].parent();
            // Edges are drawn before boxes so the boxes cover the line ends.
            edge(g,p,i,0xff000000 | BRANCH_COLORS[Math.max(0,branch(i))]);
        }
        for (int i = 0; i < CloverAntiMagicTree.NODES.length; i++) {
            int nx = POS[i][0], ny = POS[i][1], rank = state(i);
            boolean selectedOrHovered = i == selected || i == hovered;
            int c = i == 0 ? 0xe6b5bd : BRANCH_COLORS[branch(i)];
            // Two-unit border, highlighted when selected or hovered; the inner fill below marks
            // unlocked nodes.
            g.fill(nx-2,ny-2,nx+W+2,ny+H+2,selectedOrHovered ? 0xffffd4b5 : 0xff000000 | c);
            g.fill(nx,ny,nx+W,ny+H,rank > 0 ? 0xff302431 : 0xff161923);
            // Names wrap to the box width and only the first two rows are drawn.
            List<FormattedCharSequence> lines = font.split(Component.literal(CloverAntiMagicTree.NODES[i].name().replace("Demon-","Demon ")), W-10);
            for (int row = 0; row < Math.min(2,lines.size()); row++) {
                g.drawString(font,lines.get(row),nx+5,ny+5+row*10,rank > 0 ? 0xfff0df : rank == 0 ? 0xe5cbd1 : 0xadb0bc,false);
            }
            // Order matters: unlocked wins, then any cost-0 node reads "Obtain sword" whatever its
            // rank.
            String status = rank > 0 ? "Unlocked" : CloverAntiMagicTree.NODES[i].cost() == 0 ? "Obtain sword" : rank == 0 ? CloverAntiMagicTree.NODES[i].cost()+" SP" : "Locked";
            g.drawString(font,status,nx+5,ny+30,rank > 0 ? 0xa9d8bb : rank == 0 ? 0xffc693 : 0x858b9f,false);
        }
        g.pose().popPose(); g.disableScissor();
        // Detail text starts at y 72 and moves up by detailScroll; each text call returns the y
        // below its last line.
        int detailX = panel()+10, detailW = width - detailX - 13, y = 72 - detailScroll;
        g.enableScissor(detailX,64,width-12,height-90);
        g.fill(panel(),60,panel()+1,height-34,0xff38313c);
        CloverAntiMagicTree.Node n = CloverAntiMagicTree.NODES[selected];
        y = text(g,n.name(),detailX,y,detailW,0xfff0df)+12;
        y = text(g,n.description(),detailX,y,detailW,0xc5bcc8)+16;
        y = text(g,state(selected) > 0 ? "UNLOCKED" : n.cost() == 0 ? "FOUNDATION" : "COST: "+n.cost()+" SKILL POINT"+(n.cost()>1?"S":""),detailX,y,detailW,0xe9ad91)+12;
        y = text(g,CloverAntiMagicTree.requirementText(selected),detailX,y,detailW,0xac9eae)+10;
        if (n.parent() >= 0 && selected != 30) {
            y = text(g,"Requires: "+CloverAntiMagicTree.NODES[n.parent()].name(),detailX,y,detailW,0xac9eae)+6;
        }
        if (n.extra() >= 0) y = text(g,"Also: "+CloverAntiMagicTree.NODES[n.extra()].name(),detailX,y,detailW,0xac9eae)+6;
        if (n.sword() >= 0) text(g,"Train this sword by landing hits. Owning its discovered spell also counts as obtaining it.",detailX,y+8,detailW,0x777d90);
        // canAct drives the button colour and label: status 1 for the arm bargain, otherwise
        // canBuy.
        boolean arm = armAction(), canAct = arm ? CloverBondClientState.armBargainStatus() == 1 : canBuy();
        if (selected == 0) text(g,"Requires level 25 and Black Form unlocked. Before binding, Liebe may offer an arm bargain when an enemy leaves you below 25% health. The changed arm stays while you have Anti-Magic.",detailX,y+8,detailW,0xac9eae);
        g.disableScissor();
        g.fill(detailX,height-83,width-13,height-57,canAct ? 0xff973850 : 0xff292531);
        g.drawCenteredString(font,arm ? (canAct ? "Devil Arm bargain" : CloverBondClientState.armBargainStatus() == 2 ? "Arm bargain sealed" : "Await a combat bargain") : state(selected) > 0 ? "Unlocked" : canBuy() ? "Unlock ability" : "Requirements not met",(detailX+width-13)/2,height-74,canAct ? 0xffffff : 0x9c929f);
        g.fill(0,height-32,width,height,0xff171019); g.drawString(font,"Drag to pan | Wheel to zoom | Double-click to unlock",12,height-21,0xaa9fac,false); g.drawString(font,"[ Back ]",width-66,height-21,0xe6b5bd,false);
    }

    /**
     * Wraps to at least 30 pixels and advances 11 pixels per line, returning the y after the last
     * line.
     */
    private int text(GuiGraphics g,String value,int x,int y,int width,int color) {
        for (FormattedCharSequence line : font.split(Component.literal(value),Math.max(30,width))) { g.drawString(font,line,x,y,color,false); y += 11; }
        return y;
    }

    @Override public boolean mouseClicked(double mx,double my,int button) {
        // Any left click on the bottom-right footer area where the Back label sits closes the
        // screen.
        if (button == 0 && my > height - 32 && mx > width - 80) { onClose(); return true; }
        if (button == 0 && my >= 60 && my < 80 && mx >= 10 && mx < panel()-10) {
            // Integer division by the tab width; clicks in the leftover pixels past the sixth tab
            // can give 6, which falls to overview like 5.
            int tab = (int) (mx - 10) / ((panel() - 20) / 6);
            if (tab < 5) focus(tab); else overview();
            lastNode = -1;
            return true;
        }
        // Same rectangle as the action button drawn in render.
        if (button == 0 && mx > panel() && my >= height - 83 && my < height - 57) { if (armAction()) bargain(); else buy(); return true; }
        // A press with any of the three buttons on the canvas starts a possible drag; selection
        // waits for release, so a pan never selects a node.
        if ((button == 0 || button == 1 || button == 2) && canvas(mx,my)) { dragging = true; moved = false; pressX = mx; pressY = my; return true; }
        return super.mouseClicked(mx,my,button);
    }

    @Override public boolean mouseDragged(double mx,double my,int button,double dx,double dy) {
        // Panning starts once the pointer is more than 3 pixels from the press point; smaller
        // jitter still counts as a click.
        if (dragging) { if (Math.hypot(mx-pressX,my-pressY) > 3) moved = true; if (moved) { panX += dx; panY += dy; lastNode = -1; } return true; }
        return super.mouseDragged(mx,my,button,dx,dy);
    }

    @Override public boolean mouseReleased(double mx,double my,int button) {
        if (dragging) {
            dragging = false;
            if (!moved && button == 0) {
                int hit = hit(mx,my);
                // Selecting a different node resets the detail scroll; a second left click on the
                // same node within 300 ms tries to buy it.
                if (hit >= 0) { if (selected != hit) detailScroll = 0; selected = hit; long now = System.currentTimeMillis(); if (lastNode == hit && now - lastClick < 300) buy(); lastClick = now; lastNode = hit; }
            }
            return true;
        }
        return super.mouseReleased(mx,my,button);
    }

    @Override public boolean mouseScrolled(double mx,double my,double horizontal,double vertical) {
        // Over the detail panel the wheel scrolls text by 20 pixels per notch, limited to 0..500.
        if (mx > panel()) { detailScroll = Math.clamp(detailScroll - (int) (vertical * 20), 0, 500); return true; }
        if (!canvas(mx,my)) return false;
        // Zooms by 1.15 per notch about the cursor, keeping the tree point under it fixed; e.g.
        // zoom 1, panX 0, cursor x 100, one notch up: next 1.15, wx 100, panX 100 - 115 = -15, so
        // tree x 100 stays at screen x 100.
        double next = Math.clamp(zoom * Math.pow(1.15,vertical),0.16,1.8); double wx = (mx-panX)/zoom, wy = (my-panY)/zoom;
        panX = mx - wx * next; panY = my - wy * next; zoom = next; lastNode = -1; return true;
    }

    /**
     * Closing opens the skill tree hub for the same magic value rather than the previous screen.
     */
    @Override public void onClose() { minecraft.setScreen(new CloverSkillTreeHubScreen(magic)); }
    @Override public boolean isPauseScreen() { return false; }
}
