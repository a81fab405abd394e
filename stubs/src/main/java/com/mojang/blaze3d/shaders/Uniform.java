// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;
import org.joml.Matrix4f;

/** A shader uniform: the values set are kept (nothing is uploaded). */
public class Uniform {
    private final String name;
    private float[] values = new float[0];

    public Uniform(String name) { this.name = name; }

    public String getName() { return name; }
    public float[] getFloatBuffer() { return Arrays.copyOf(values, values.length); }

    public void set(float x) { values = new float[] {x}; }
    public void set(float x, float y) { values = new float[] {x, y}; }
    public void set(float x, float y, float z) { values = new float[] {x, y, z}; }
    public void set(float x, float y, float z, float w) { values = new float[] {x, y, z, w}; }
    public void set(int x) { values = new float[] {x}; }
    public void set(Matrix4f matrix) { values = matrix.get(new float[16]); }
    public void upload() {}
}
