/*
 * Loads a cloak model once from a JSON resource and draws it or its bounds on demand. The private
 * constructor reads every quad with its four vertices of position plus texture coordinates and its
 * face normal, and sorts it into one of three parts by its cube index. get() keeps a single lazily
 * built instance until invalidate() drops it, so the next get() rereads the resource. render and
 * renderPart emit the stored quads into a vertex consumer, and bounds measures them under a given
 * matrix.
 */
package net.ixnetix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CloverCloakMesh {

	/**
	 * Shared instance; it stays null after a failed load, so each later get() retries the read.
	 */
	private static CloverCloakMesh cached;

	/**
	 * Each vertex row holds x, y, z, u, v; part is 0, 1 or 2 and is what renderPart filters on.
	 */
	private record Quad(int part, float[][] vertices, float[] normal) {}

	private final List<Quad> quads = new ArrayList<>();

	public static CloverCloakMesh get() {
		if (cached == null) {
			cached = new CloverCloakMesh();
		}
		return cached;
	}

	public static void invalidate() {
		cached = null;
	}

	private CloverCloakMesh() {
		ResourceLocation mesh = ResourceLocation.parse("ixnetix:models/armor/cloak.mesh.json");
		try (InputStreamReader reader = new InputStreamReader(Minecraft.getInstance().getResourceManager().open(mesh), StandardCharsets.UTF_8)) {
			// Any missing key, wrong type or short array throws here or below and lands in the
			// catch as an IllegalStateException.
			JsonArray quads = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("quads");
			for (JsonElement value : quads) {
				JsonObject quad = value.getAsJsonObject();
				float[][] vertices = new float[4][5];
				float[] normal = new float[3];
				for (int vertex = 0; vertex < 4; vertex++) {
					for (int part = 0; part < 5; part++) {
						vertices[vertex][part] = quad.getAsJsonArray("vertices").get(vertex).getAsJsonArray().get(part).getAsFloat();
					}
				}
				for (int value2 = 0; value2 < 3; value2++) {
					normal[value2] = quad.getAsJsonArray("normal").get(value2).getAsFloat();
				}
				int cube = quad.get("cube").getAsInt();
				// Cube indices 0 to 2 give part 0, 3 to 6 give part 1, and 7 or more give part 2;
				// for example cube 5 becomes part 1.
				this.quads.add(new Quad(cube < 3 ? 0 : cube < 7 ? 1 : 2, vertices, normal));
			}
		} catch (Exception error) {
			throw new IllegalStateException("Unable to load native squad cloak mesh", error);
		}
	}

	public void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
		// A part of -1 turns off the filter in renderPart, so every quad is drawn.
		renderPart(pose, out, light, overlay, color, -1);
	}

	public void renderPart(PoseStack pose, VertexConsumer out, int light, int overlay, int color, int part) {
		PoseStack.Pose transform = pose.last();
		for (Quad quad : this.quads) {
			// Any negative part draws all quads, while a non-negative part that matches no quad
			// draws nothing.
			if (part >= 0 && quad.part != part) {
				continue;
			}
			for (float[] vertex : quad.vertices) {
				// All four vertices of a quad share its one stored normal, which goes through the
				// same pose as the positions.
				out.addVertex(transform, vertex[0], vertex[1], vertex[2]).setColor(color).setUv(vertex[3], vertex[4]).setOverlay(overlay).setLight(light).setNormal(transform, quad.normal[0], quad.normal[1], quad.normal[2]);
			}
		}
	}

	/**
	 * With no quads the result stays min at positive infinity and max at negative infinity, so
	 * callers see an inverted box.
	 */
	public Vector3f[] bounds(Matrix4f transform) {
		Vector3f min = new Vector3f(Float.POSITIVE_INFINITY), max = new Vector3f(Float.NEGATIVE_INFINITY);
		for (Quad quad : quads) {
			for (float[] vertex : quad.vertices) {
				Vector3f point = transform.transformPosition(new Vector3f(vertex[0], vertex[1], vertex[2]));
				min.min(point);
				max.max(point);
			}
		}
		return new Vector3f[] {min, max};
	}
}
