/*
 * Lets the player tune a position, rotation and scale fit for each supported armor item, using a
 * searchable item list on the left, seven sliders in the middle and a live player preview on the
 * right. The item list is built once from the item registry. rebuild replaces the list buttons and
 * sliders whenever the query, scroll offset or selection changes. Slider edits go straight into
 * CloverArmorAdjustments, and the stored values are saved on mouse release, reset, close and
 * removal.
 */
package net.ixnetix.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public final class CloverArmorAdjustmentScreen extends Screen {
    private final Screen parent;
    /**
     * Every registered item as a stack, kept only if supported and sorted by display name; built
     * when the screen is constructed.
     */
    private final List<ItemStack> all=BuiltInRegistries.ITEM.stream().map(ItemStack::new).filter(CloverArmorAdjustments::supports).sorted(Comparator.comparing(s->s.getHoverName().getString())).toList();
    private List<ItemStack> filtered=List.of(); private ItemStack selected=ItemStack.EMPTY; private String query=""; private int first;
    private int left,top,panelW,panelH,listW,controlX,controlW,rows;
    private final List<AbstractWidget> dynamic=new ArrayList<>();

    /**
     * Starts with the first supported item; if there is none, selected stays empty and the sliders
     * are disabled.
     */
    public CloverArmorAdjustmentScreen(Screen parent){super(Component.literal("Armor adjustments"));this.parent=parent; if(!all.isEmpty())selected=all.getFirst();}

    @Override protected void init(){
        panelW=Math.min(620,width-16); panelH=Math.min(320,height-16); left=(width-panelW)/2; top=(height-panelH)/2;
        // Layout follows the panel size; e.g. panelH 320 gives (320-112)/24 = 8 list rows, with a
        // minimum of 3.
        listW=Math.max(110,panelW/3-24); controlX=left+listW+18; controlW=Math.min(205,Math.max(138,(panelW-listW-24)*3/5)); rows=Math.max(3,(panelH-112)/24);

        EditBox search=(EditBox)addRenderableWidget(new EditBox(font,left+8,top+28,listW,18,Component.literal("Search armor")));
        search.setHint(Component.literal("Search armor..."));
        // The box is refilled from query on re-init, and every edit sends the list back to the
        // top.
        search.setValue(query); search.setResponder(s->{query=s;first=0;rebuild();});

        addRenderableWidget(Button.builder(Component.literal("Done"),b->onClose()).bounds(left+panelW-70,top+panelH-26,62,20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset selected"),b->{CloverArmorAdjustments.set(selected,CloverArmorAdjustments.DEFAULT);CloverArmorAdjustments.save();rebuild();}).bounds(controlX,top+panelH-26,105,20).build());
        rebuild();
    }

    private void rebuild(){
        // Widgets from the last rebuild are removed first; the search box and the two buttons are
        // not in dynamic and stay.
        for(AbstractWidget w:dynamic)removeWidget(w); dynamic.clear();
        // Matches the display name case-insensitively, or the adjustment key against the
        // lowercased query.
        filtered=all.stream().filter(s->s.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))||CloverArmorAdjustments.key(s).contains(query.toLowerCase(Locale.ROOT))).toList();
        // Bounds the offset so the last page is full; e.g. 12 matches with 8 rows allow 0 to 4.
        // Wheel scrolling relies on this clamp.
        first=Math.clamp(first,0,Math.max(0,filtered.size()-rows));
        for(int i=0;i<rows&&first+i<filtered.size();i++){ItemStack stack=filtered.get(first+i);int y=top+52+i*24;
            Button b=Button.builder(Component.literal(font.plainSubstrByWidth(stack.getHoverName().getString(),listW-29)),button->{selected=stack;rebuild();}).bounds(left+8,y,listW,22).build(); dynamic.add((AbstractWidget)addRenderableWidget(b));
        }
        String[] labels={"Position X","Position Y","Position Z","Rotation X","Rotation Y","Rotation Z","Scale"}; float[]values=CloverArmorAdjustments.get(selected).values();
        int gap=Math.min(25,Math.max(16,(panelH-112)/7));
        // Ranges are position ±8, rotation ±45 and scale 0.85 to 1.15; the stored value maps to
        // 0..1, e.g. scale 1.0 becomes (1.0-0.85)/0.3 = 0.5.
        for(int i=0;i<7;i++){int index=i;float min=i<3?-8:i<6?-45:.85f,max=i<3?8:i<6?45:1.15f;
            // The instance initializer sets the label as soon as the slider is built.
            AbstractSliderButton slider=new AbstractSliderButton(controlX,top+53+i*gap,controlW,Math.min(20,gap-2),Component.empty(),(values[i]-min)/(max-min)){{updateMessage();}
                // Scale shows as a percentage, e.g. slider 0.5 maps back to 1.0 and reads 100%.
                @Override protected void updateMessage(){double v=min+value*(max-min);setMessage(Component.literal(labels[index]+": "+String.format(Locale.ROOT,index==6?"%.0f%%":index<3?"%.1f px":"%.0f deg",index==6?v*100:v)));}
                // Reads the current fit, changes only this slider's component and stores a new
                // Fit, keeping the other six values.
                @Override protected void applyValue(){float[]v=CloverArmorAdjustments.get(selected).values();v[index]=(float)(min+value*(max-min));CloverArmorAdjustments.set(selected,new CloverArmorAdjustments.Fit(v[0],v[1],v[2],v[3],v[4],v[5],v[6]));}
            };slider.active=!selected.isEmpty();dynamic.add((AbstractWidget)addRenderableWidget(slider));
        }
    }

    /**
     * Over the list column each wheel notch moves one row, and rebuild clamps the offset.
     */
    @Override public boolean mouseScrolled(double x,double y,double horizontal,double vertical){if(x>=left&&x<left+listW+16){first-=(int)Math.signum(vertical);rebuild();return true;}return super.mouseScrolled(x,y,horizontal,vertical);}
    /**
     * Saving on every release stores a finished slider drag.
     */
    @Override public boolean mouseReleased(double x,double y,int button){boolean handled=super.mouseReleased(x,y,button);CloverArmorAdjustments.save();return handled;}
    @Override public void onClose(){CloverArmorAdjustments.save();minecraft.setScreen(parent);}
    @Override public boolean isPauseScreen(){return false;}
    @Override public void removed(){CloverArmorAdjustments.save();}
    @Override public void renderBackground(GuiGraphics g,int mx,int my,float partial){}

    @Override public void render(GuiGraphics g,int mx,int my,float partial){
        g.fill(0,0,width,height,0xd010141d);
        g.fill(left,top,left+panelW,top+panelH,0xff172633);
        g.drawString(font,title,left+10,top+10,0xc7e9ff,false);
        g.drawString(font,font.plainSubstrByWidth(selected.getHoverName().getString(),panelW-listW-28),controlX,top+30,0xffffff,false);
        int px=controlX+controlW+5, pw=left+panelW-px-6; LocalPlayer p=minecraft.player;
        // The preview needs a player, an ArmorItem and a column wider than 40 pixels.
        if(p!=null&&selected.getItem() instanceof ArmorItem armor&&pw>40){
            // temporarily dress the player in only the selected piece for the preview
            EnumMap<EquipmentSlot,ItemStack>saved=new EnumMap<>(EquipmentSlot.class);
            for(EquipmentSlot slot:EquipmentSlot.values())saved.put(slot,p.getItemBySlot(slot));
            // The finally block restores every saved slot and clears previewing even if rendering
            // throws, so the player is not left unequipped.
            try{for(EquipmentSlot slot:EquipmentSlot.values())p.setItemSlot(slot,ItemStack.EMPTY);
                p.setItemSlot(armor.getEquipmentSlot(),selected);
                CloverArmorAdjustments.previewing=true;
                InventoryScreen.renderEntityInInventoryFollowsMouse(g,px,top+52,px+pw,top+panelH-52,Math.min(50,(panelH-112)/2),0.0625f,mx,my,p);
            }finally{saved.forEach(p::setItemSlot);CloverArmorAdjustments.previewing=false;}
        }
        super.render(g,mx,my,partial);
        // Item icons are drawn after the widgets so they sit on top of the list buttons.
        for(int i=0;i<rows&&first+i<filtered.size();i++)g.renderItem(filtered.get(first+i),left+11,top+55+i*24);
        // Footer range, e.g. first 0, 8 rows and 12 matches reads "1-8 / 12".
        g.drawString(font,filtered.isEmpty()?"No matching armor":first+1+"-"+Math.min(filtered.size(),first+rows)+" / "+filtered.size()+"  (scroll)",left+8,top+panelH-51,0x91a6b7,false);
        g.drawString(font,"Saved per armor type; worn + cosmetic",left+8,top+panelH-38,0x91a6b7,false);
    }
}
