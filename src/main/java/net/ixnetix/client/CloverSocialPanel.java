/*
 * Draws a client-side party, duel and titles panel from a JSON snapshot the server pushes, and
 * turns clicks into action/value pairs sent back over the network. sync replaces the shared static
 * state, and render and titles read it while drawing. Both views clear and rebuild the list of
 * clickable rectangles as they draw, so click only sees buttons from whichever view was drawn
 * last. The titles view also records hover rectangles for tooltips and the bounds that
 * scrollTitles checks. Key and character input reach the party chat box only while it is focused.
 */
package net.ixnetix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ixnetix.network.CloverSocialPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CloverSocialPanel {
    /**
     * Shared by every panel instance and replaced as a whole by sync; while it is an empty object,
     * every lookup falls back to "", false or an empty array.
     */
    public static JsonObject state = new JsonObject();
    /**
     * Rebuilt on every draw; click tests these in insertion order and acts on the first hit.
     */
    private final List<Control> controls = new ArrayList<>(); private int playerPage;
    private int memberPage;
    private int titlePage;
    private int titleFilter;
    private final List<TitleHover> titleHovers = new ArrayList<>();
    /**
     * Set only by titles(); until then all four are zero, so scrollTitles rejects any non-negative
     * mouse position.
     */
    private int titleX, titleY, titleWidth, titleBottom;
    private record TitleHover(int x,int y,int w,int h,String challenge) {}
    // Filter 0 shows all titles, 1 only locked ones, 2 only unlocked ones.
    private JsonArray filteredTitles() {
        // A missing "titles" key yields an empty result; each entry is assumed to be a JSON
        // object.
        JsonArray source = array("titles"); JsonArray out = new JsonArray();
        for (JsonElement element : source) { JsonObject entry=element.getAsJsonObject(); boolean unlocked=flag(entry,"unlocked");
            if (titleFilter==0 || (titleFilter==1&&!unlocked) || (titleFilter==2&&unlocked)) out.add(entry);
        } return out; }

    /**
     * Uses half-open rectangles from the last titles draw, wraps the help text at 220 pixels, and
     * shows only the first match.
     */
    public void titleTooltip(GuiGraphics g, Font f, int x, int y) {
        for (TitleHover h : titleHovers) {
            if (x>=h.x&&x<h.x+h.w&&y>=h.y&&y<h.y+h.h) {
                g.renderTooltip(f, f.split(Component.literal(h.challenge),220),x,y); break;
            }
        }
    }
    /**
     * Number of title rows that fit, never below 1; scrollTitleRows uses it to bound the first
     * visible index.
     */
    private int titleVisible = 1;
    public void clearControls(){controls.clear();}
    private String selected="", selectedMember="";
    /**
     * Keeps insertion order so the comma-joined challenge value lists opponents in the order they
     * were picked; click caps it at three.
     */
    private final Set<String> duelSelected=new LinkedHashSet<>();
    private EditBox chat;
    private static final int INK=0xFF38271C,GOLD=0xFF865D19;
    private record Control(int x,int y,int w,int h,String action,String value){}

    /**
     * Malformed JSON or a non-object root is ignored and the previous state is kept.
     */
    public static void sync(String json){try{state=JsonParser.parseString(json).getAsJsonObject();}catch(RuntimeException ignored){}}
    /**
     * Dropped silently when there is no server connection.
     */
    public static void send(String action,String value){if(Minecraft.getInstance().getConnection()!=null)PacketDistributor.sendToServer(new CloverSocialPayload.Action(action,value));}
    private static String str(JsonObject object,String key){return object.has(key)?object.get(key).getAsString():"";}
    private static boolean flag(JsonObject object,String key){return object.has(key)&&object.get(key).getAsBoolean();}
    private static JsonArray array(String key){return state.has(key)?state.getAsJsonArray(key):new JsonArray();}
    private void text(GuiGraphics g,Font f,String value,int x,int y,int width){g.drawString(f,f.plainSubstrByWidth(value,Math.max(1,width)),x,y,INK,false);}
    /**
     * Each button is 17 pixels tall and is also registered as a clickable control at the same
     * rectangle.
     */
    private void button(GuiGraphics g,Font f,int x,int y,int width,String label,String action,String value){g.fill(x,y,x+width,y+17,0xFF694726);g.drawString(f,f.plainSubstrByWidth(label,width-8),x+4,y+5,0xFFFFE2A3,false);controls.add(new Control(x,y,width,17,action,value));}

    public void render(GuiGraphics g,Font f,int left,int top,int center,int right,int bottom,int mouseX,int mouseY){
        // The left column holds party content and the right column, starting 18 pixels past
        // center, holds duel content.
        controls.clear(); int width=center-left-32,row=top+46,rx=center+18,rw=right-rx-18;
        boolean party=!str(state,"party").isEmpty(),leader=flag(state,"leader");
        text(g,f,party?"Party members (any squad)":"Play together across squads",left+18,row,width);
        // Pages hold three members; with 7 members the last page is (7-1)/3 = 2, and with none the
        // page is clamped to 0.
        JsonArray members=array("members"); memberPage=Math.clamp(memberPage,0,Math.max(0,(members.size()-1)/3));
        int mr=row+17;
        for(int i=memberPage*3;i<Math.min(members.size(),memberPage*3+3);i++){
            JsonObject m=members.get(i).getAsJsonObject();String id=str(m,"id");
            button(g,f,left+18,mr,width,(id.equals(selectedMember)?"> ":"")+str(m,"name")+(flag(m,"leader")?" *":""),"select_member",id);
            text(g,f,flag(m,"online")?str(m,"health")+"/"+str(m,"maxHealth")+" HP | "+str(m,"x")+", "+str(m,"y")+", "+str(m,"z"):"Offline",left+18,mr+19,width); mr+=33; }
        // Leave is offered to any member; Disband, Make leader and Kick only to the leader, and
        // the last two only once a member is selected.
        int action=row+118; if(!party)button(g,f,left+18,row+20,width,"Create party","create",""); else{ if(members.size()>3)button(g,f,left+18,row+101,width,"More members","members_next",""); button(g,f,left+18,action,width/2-3,"Leave","leave","");if(leader)button(g,f,left+18+width/2+2,action,width/2-2,"Disband","disband",""); if(leader&&!selectedMember.isEmpty()){button(g,f,left+18,action+20,width/2-3,"Make leader","leader",selectedMember);button(g,f,left+18+width/2+2,action+20,width/2-2,"Kick","kick",selectedMember);} }
        // An invite object with a name shows accept/decline, and its token is passed back on
        // accept; otherwise the invite preference is shown.
        JsonObject invite=state.has("invite")?state.getAsJsonObject("invite"):new JsonObject(); if(invite.has("name")){text(g,f,"Invite: "+str(invite,"name")+" ("+str(invite,"seconds")+"s)",left+18,row+160,width);button(g,f,left+18,row+172,width/2-3,"Accept","accept_party",str(invite,"token"));button(g,f,left+18+width/2+2,row+172,width/2-2,"Decline","decline_party","");}else text(g,f,"Party invites: "+(flag(state,"invites")?"On":"Off"),left+18,row+160,width);
        // The chat box is created on first need and repositioned every frame, because the panel
        // bounds can change between frames; it only appears in a party on panels at least 300
        // pixels tall.
        if(party&&bottom-top>=300){if(chat==null){chat=new EditBox(f,left+18,bottom-61,Math.max(30,width-47),18,Component.literal("Party message"));chat.setMaxLength(160);chat.setHint(Component.literal("Party message"));}chat.setX(left+18);chat.setY(bottom-61);chat.setWidth(Math.max(30,width-47));chat.render(g,mouseX,mouseY,0);button(g,f,left+18+width-43,bottom-61,43,"Send","send_chat","");}
        text(g,f,"Select opponents ("+duelSelected.size()+"/3)",rx,row,rw); JsonArray players=array("players"); playerPage=Math.clamp(playerPage,0,Math.max(0,(players.size()-1)/3));
        // Within a page, row offset is (i%3)*20, so index 4 draws as the second row of page 1.
        for(int i=playerPage*3;i<Math.min(players.size(),playerPage*3+3);i++){JsonObject p=players.get(i).getAsJsonObject();button(g,f,rx,row+17+(i%3)*20,rw,(duelSelected.contains(str(p,"id"))?"[x] ":"[ ] ")+str(p,"name"),"select",str(p,"id"));}
        if(players.isEmpty())text(g,f,"No other players online",rx,row+20,rw); if(players.size()>3)button(g,f,rx,row+78,rw,"Next players","players_next","");
        // Inviting needs leader status; duel buttons need at least one ticked opponent.
        if(!selected.isEmpty()){if(leader)button(g,f,rx,row+99,rw,"Invite to party","invite",selected);if(!duelSelected.isEmpty()){button(g,f,rx,row+120,rw/2-3,"Normal duel","challenge",String.join(",",duelSelected));button(g,f,rx+rw/2+2,row+120,rw/2-2,"Equalized","challenge_equal",String.join(",",duelSelected));}}
        JsonObject challenge=state.has("challenge")?state.getAsJsonObject("challenge"):new JsonObject();
        // A pending challenge takes precedence over a lobby, which takes precedence over an active
        // duel.
        if(challenge.has("name")){text(g,f,"Duel: "+str(challenge,"name")+" ("+str(challenge,"seconds")+"s)",rx,row+145,rw);text(g,f,str(state,"lobby"),rx,row+158,rw);if(!flag(state,"lobbyAccepted"))button(g,f,rx,row+173,rw/2-3,"Review / accept","accept_duel",str(challenge,"token"));button(g,f,rx+rw/2+2,row+173,rw/2-2,"Decline","decline_duel","");}
        else if(!str(state,"lobby").isEmpty()){text(g,f,str(state,"lobby"),rx,row+150,rw);button(g,f,rx,row+173,rw,"Cancel duel lobby","cancel_duel","");}
        else if(!str(state,"duel").isEmpty()){text(g,f,"Dueling "+str(state,"duel"),rx,row+150,rw);button(g,f,rx,row+173,rw,"Forfeit duel","forfeit","");} else text(g,f,"2-4 players; 32 blocks; 15s out of combat.",rx,row+150,rw);
        if(bottom-top>=300){button(g,f,rx,bottom-61,rw,"Party invitations: "+(flag(state,"invites")?"On":"Off"),"invite_toggle","");button(g,f,rx,bottom-39,rw,"Duel requests: "+(flag(state,"duels")?"On":"Off"),"duel_toggle","");}
    }

    /**
     * Separate view from render; drawing it replaces the controls render registered.
     */
    public void titles(GuiGraphics g,Font f,int x,int y,int width,int height){
        controls.clear();titleHovers.clear();text(g,f,"Titles",x,y,width);text(g,f,"Equipped: "+(str(state,"title").isEmpty()?"None":str(state,"title")),x,y+15,width);
        // titlePage is the first visible index, not a page number; with 10 titles and 4 visible
        // rows it is clamped to 0..6, and each row takes 36 pixels.
        int row=y+31;button(g,f,x,row,width,"Remove title","title","");row+=22;button(g,f,x,row,width,"Show: "+new String[]{"All","Locked","Unlocked"}[titleFilter],"title_filter","");row+=22;JsonArray titles=filteredTitles();titleX=x;titleY=row;titleWidth=width;titleBottom=y+height-115;titleVisible=Math.max(1,(titleBottom-titleY)/36);titlePage=Math.clamp(titlePage,0,Math.max(0,titles.size()-titleVisible));
        // Only unlocked titles become clickable controls, but every row, locked or not, gets a
        // tooltip rectangle.
        for(int i=titlePage;i<Math.min(titles.size(),titlePage+titleVisible);i++){JsonObject t=titles.get(i).getAsJsonObject();boolean unlocked=flag(t,"unlocked");String label=str(t,"name");g.fill(x,row,x+width-9,row+28,0x4038271C);g.drawString(f,f.plainSubstrByWidth(label,width-17),x+4,row+9,unlocked?0xFF16812C:0xFFBE2424,false);if(unlocked)controls.add(new Control(x,row,width-9,28,"title",label));titleHovers.add(new TitleHover(x,row,width-9,28,str(t,"help")));row+=36;}
        // Scrollbar track and thumb when not all titles fit
        if(titles.size()>titleVisible){int tr=Math.max(10,titleBottom-titleY),th=Math.max(8,tr*titleVisible/titles.size()),to=titleY+(tr-th)*titlePage/Math.max(1,titles.size()-titleVisible);g.fill(x+width-5,titleY,x+width-2,titleBottom,0x60422D18);g.fill(x+width-5,to,x+width-2,to+th,0xFF87642C);} int footer=y+height-105; button(g,f,x,footer,23,"^","titles_up","");button(g,f,x+27,footer,23,"v","titles_down","");text(g,f,(titles.isEmpty()?0:titlePage+1)+"-"+Math.min(titles.size(),titlePage+titleVisible)+" / "+titles.size()+" | Scroll",x+55,footer+5,width-55);button(g,f,x,footer+25,width,"Show title in chat: "+(flag(state,"chatTitle")?"On":"Off"),"chat_title","");button(g,f,x,footer+47,width,"Show title above head: "+(flag(state,"nameTitle")?"On":"Off"),"name_title","");
    }

    /**
     * Wheel delta is inverted and reduced to its sign, so any upward scroll moves exactly one row
     * toward the top; returns true whenever the pointer is over the list, even at a limit.
     */
    public boolean scrollTitles(double mouseX,double mouseY,double delta){if(mouseX<titleX||mouseX>=titleX+titleWidth||mouseY<titleY||mouseY>=titleBottom)return false;scrollTitleRows(-(int)Math.signum(delta));return true;}
    /**
     * Re-filters the list so the bound reflects the current state and filter.
     */
    private void scrollTitleRows(int rows){titlePage=Math.clamp(titlePage+rows,0,Math.max(0,filteredTitles().size()-titleVisible));}
    /**
     * Handles only the left button. Paging wraps: 7 players give (7+2)/3 = 3 pages, so Next on
     * page 2 returns to 0. Selecting a player untoggles them if already ticked, otherwise ticks
     * them while fewer than three are ticked, and always records them as selected. Listed
     * consequential actions open a confirmation screen that restores the previous screen before
     * sending. A click that hits no control unfocuses the chat and lets it reclaim focus if the
     * click lands inside it.
     */
    public boolean click(double mouseX,double mouseY,int button){if(button!=0)return false;for(Control c:controls)if(mouseX>=c.x&&mouseX<c.x+c.w&&mouseY>=c.y&&mouseY<c.y+c.h){switch(c.action){case"select"->{selected=c.value;if(!duelSelected.remove(c.value)&&duelSelected.size()<3)duelSelected.add(c.value);}case"select_member"->selectedMember=c.value;case"players_next"->playerPage=(playerPage+1)%Math.max(1,(array("players").size()+2)/3);case"title_filter"->{titleFilter=(titleFilter+1)%3;titlePage=0;}case"titles_up"->scrollTitleRows(-1);case"titles_down"->scrollTitleRows(1);case"members_next"->memberPage=(memberPage+1)%Math.max(1,(array("members").size()+2)/3);case"send_chat"->submit();case"leave","kick","disband","leader","forfeit","accept_duel","challenge","challenge_equal","cancel_duel"->{Minecraft mc=Minecraft.getInstance();Screen parent=mc.screen;String prompt=c.action.equals("challenge")||c.action.equals("challenge_equal")?"Invite selected players to a "+(c.action.equals("challenge_equal")?"equalized":"normal")+" free-for-all? Everyone must accept. Last player standing wins.":c.action.equals("accept_duel")?"Players: "+str(state.getAsJsonObject("challenge"),"roster")+". "+(flag(state.getAsJsonObject("challenge"),"equalized")?"Equalized stats. ":"Normal stats. ")+"Last player standing wins. Nonlethal duel. 3-second countdown, 48-block arena, 5 seconds to return, 5-minute limit. No outside combat or terrain changes in the arena. Health and mana are restored afterward. Accept these rules?":"Confirm "+c.action.replace('_',' ')+"?";mc.setScreen(new ConfirmScreen(confirmed->{mc.setScreen(parent);if(confirmed)send(c.action,c.value);},Component.literal("Confirm action"),Component.literal(prompt)));}default->send(c.action,c.value);}return true;}if(chat!=null){chat.setFocused(false);return chat.mouseClicked(mouseX,mouseY,button);}return false;}
    /**
     * Blank messages are not sent; the box is cleared after sending.
     */
    private void submit(){if(chat!=null&&!chat.getValue().isBlank()){send("chat",chat.getValue());chat.setValue("");}}
    // 257/335: Enter and keypad Enter, 256: Escape
    public boolean key(int key,int scan,int modifiers){if(chat==null||!chat.isFocused())return false;if(key==257||key==335)submit();else if(key==256)chat.setFocused(false);else chat.keyPressed(key,scan,modifiers);return true;}
    /**
     * Returns false while the chat box is absent or unfocused, so the caller can handle the
     * character itself.
     */
    public boolean typed(char character,int modifiers){return chat!=null&&chat.isFocused()&&chat.charTyped(character,modifiers);}
}
