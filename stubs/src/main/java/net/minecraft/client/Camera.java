// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: at the camera entity's eyes, looking along its rotation (yaw 0 looks toward +z, left is +x). */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private Entity entity;
    private boolean detached;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        if (entity == null) return;
        setRotation(mirrored ? entity.getYRot() + 180.0F : entity.getYRot(), mirrored ? -entity.getXRot() : entity.getXRot());
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            float scale = entity instanceof LivingEntity living ? living.getScale() : 1.0F;
            float distance = NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(this, mirrored, scale, 4.0F * scale)).getDistance();
            // Backs straight off along the view by the event's distance, where the game shortens
            // that distance when blocks are in the way, so here a detached view can sit inside
            // walls.
            setPosition(position.subtract(forwards.x() * distance, forwards.y() * distance, forwards.z() * distance));
        }
    }

    /** Turns the view to those angles (ViewportEvent.ComputeCameraAngles' result). */
    public void setAnglesInternal(float yRot, float xRot) { setRotation(yRot, xRot); }

    protected void setPosition(Vec3 position) { this.position = position; }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
        rotation.transform(0.0F, 0.0F, 1.0F, forwards);
        rotation.transform(0.0F, 1.0F, 0.0F, up);
        rotation.transform(1.0F, 0.0F, 0.0F, left);
    }

    public Vec3 getPosition() { return position; }
    public BlockPos getBlockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public Quaternionf rotation() { return rotation; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    /**
     * Always NONE here, unlike the game, which reports the fluid or powder snow the camera is in.
     */
    public FogType getFluidInCamera() { return FogType.NONE; }
}
