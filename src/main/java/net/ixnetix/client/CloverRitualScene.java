/*
 * Locks the local player into a 600-tick scene when the server sends action 1: receive records the
 * player and a deadline, and active() gates three handlers. While the scene is active, movement
 * input and velocity are zeroed, and interaction keys are cancelled unless the player uses an item
 * on a sword projectile with index 3. Black bars with captions also cover the top and bottom of
 * the screen. Logout clears the state.
 */
package net.ixnetix.client;

import net.ixnetix.entity.AntiMagicSwordProjectileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "ixnetix", value = Dist.CLIENT)
public final class CloverRitualScene {
    private static LocalPlayer owner; private static long until;
    /**
     * The identity check ends the scene if the player object is replaced, for example on respawn.
     */
    public static boolean active() { Minecraft mc=Minecraft.getInstance(); return owner!=null&&owner==mc.player&&mc.level!=null&&mc.level.getGameTime()<until; }
    /**
     * Action 2 opens the bond screen and leaves the scene untouched, and any action other than 1
     * or 2 clears the owner; action 1 also closes any open container.
     */
    public static void receive(int action){Minecraft mc=Minecraft.getInstance();if(action==2){mc.setScreen(new CloverLiebeBondScreen(null));return;}owner=action==1?mc.player:null;until=mc.level==null?0:mc.level.getGameTime()+600;if(action==1&&mc.player!=null)mc.player.closeContainer();}
    /**
     * Zeroing velocity as well as input stops any momentum carried over from before the scene.
     */
    @SubscribeEvent public static void movement(MovementInputUpdateEvent e){if(!active())return;Input i=e.getInput();i.forwardImpulse=0;i.leftImpulse=0;i.jumping=false;i.shiftKeyDown=false;e.getEntity().setSprinting(false);e.getEntity().setDeltaMovement(Vec3.ZERO);}
    @SubscribeEvent public static void input(InputEvent.InteractionKeyMappingTriggered e){if(!active())return;Minecraft mc=Minecraft.getInstance();boolean catchSword=e.isUseItem()&&mc.hitResult instanceof EntityHitResult hit&&hit.getEntity() instanceof AntiMagicSwordProjectileEntity s&&s.liebeSwordIndex()==3;if(!catchSword){e.setCanceled(true);e.setSwingHand(false);}}
    /**
     * Lowest priority and a z shift of 2000 place the bars above other HUD drawing.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void hud(RenderGuiEvent.Post e){if(!active())return;GuiGraphics g=e.getGuiGraphics();int w=g.guiWidth(),h=g.guiHeight();g.pose().pushPose();g.pose().translate(0,0,2000);g.fill(0,0,w,25,0xEE080609);g.fill(0,h-28,w,h,0xEE080609);g.drawCenteredString(Minecraft.getInstance().font,"DEVIL BINDING RITUAL",w/2,8,0xE5A0A0);g.drawCenteredString(Minecraft.getInstance().font,"Look around | Right-click Demon Slasher to catch it",w/2,h-18,0xFFFFFF);g.pose().popPose();}
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e){owner=null;until=0;}
}
