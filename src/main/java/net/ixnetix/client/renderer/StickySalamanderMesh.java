/*
 * Loads one Blockbench model into a flat array of baked vertices with smoothed normals and two
 * deformation weights, four vertices per face. draw streams that array into a quad buffer each
 * frame. All parsing happens in the constructor, so draw only offsets positions: foreleg vertices
 * move by (dx, dy, dz) scaled by reach, and tail vertices sway sideways by the square of tailFlex.
 * Both weights are picked by element name, so only elements whose names start with "Right foreleg"
 * or equal "Swept tail" deform.
 */
package net.ixnetix.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class StickySalamanderMesh {
	private final Vertex[] vertices;

	private record Vertex(float x, float y, float z, float u, float v, float nx, float ny,
	                      float nz, float reach, float tailFlex) {
	}

	StickySalamanderMesh(ResourceManager resources, String model) {
		ArrayList<Vertex> baked = new ArrayList<>();
		// Reads a Blockbench .bbmodel JSON from the ixnetix assets. An IOException becomes an
		// IllegalStateException, so a missing file fails on construction.
		try (BufferedReader reader = resources.openAsReader(ResourceLocation.fromNamespaceAndPath(
				"ixnetix", "models/custom/" + model + ".bbmodel"))) {
			JsonObject project = JsonParser.parseReader(reader).getAsJsonObject();
			JsonObject size = project.getAsJsonObject("resolution");
			for (JsonElement entry : project.getAsJsonArray("elements")) {
				JsonObject mesh = entry.getAsJsonObject();
				String name = mesh.get("name").getAsString();
				// The maps are rebuilt for each element, so vertex ids and normal smoothing are
				// shared only within one element.
				HashMap<String, Vector3f> positions = new HashMap<>();
				HashMap<String, Vector3f> normals = new HashMap<>();
				mesh.getAsJsonObject("vertices").asMap().forEach((id, point) -> {
					JsonArray a = point.getAsJsonArray();
					// Negating X and Z turns the model half a turn about Y, and dividing by 16
					// converts pixels to blocks.
					positions.put(id, new Vector3f(
							-a.get(0).getAsFloat(), a.get(1).getAsFloat(), -a.get(2).getAsFloat()).div(16.0F));
					normals.put(id, new Vector3f());
				});
				Collection<JsonElement> faces = mesh.getAsJsonObject("faces").asMap().values();
				for (JsonElement value : faces) {
					JsonArray vertices = value.getAsJsonObject().getAsJsonArray("vertices");
					Vector3f a = positions.get(vertices.get(0).getAsString());
					Vector3f b = positions.get(vertices.get(1).getAsString());
					Vector3f c = positions.get(vertices.get(2).getAsString());
					// This is the unnormalised cross product of the first three corners, so larger
					// faces weigh more in each vertex's sum.
					Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
					for (JsonElement id : vertices) {
						normals.get(id.getAsString()).add(normal);
					}
				}
				for (Vector3f normal : normals.values()) {
					// A vertex with no face, or with cancelling normals, keeps a zero normal
					// instead of getting NaN from normalising.
					if (normal.lengthSquared() > 0.0F) {
						normal.normalize();
					}
				}
				for (JsonElement value : faces) {
					JsonObject face = value.getAsJsonObject();
					JsonArray vertices = face.getAsJsonArray("vertices");
					for (int i = 0; i < 4; i++) {
						// A three-corner face repeats its last corner, so every face emits exactly
						// four vertices, as a degenerate quad.
						String id = vertices.get(Math.min(i, vertices.size() - 1)).getAsString();
						Vector3f p = positions.get(id);
						Vector3f n = normals.get(id);
						JsonArray uv = face.getAsJsonObject("uv").getAsJsonArray(id);
						float reach = 0.0F;
						float tailFlex = 0.0F;
						if (name.startsWith("Right foreleg")) {
							// The weight is a projection along a fixed direction, clamped to 0 to
							// 1 and then smoothstepped, so the offset fades in along that
							// direction.
							reach = Mth.clamp((0.65F * p.x - 0.82F * p.y + 0.50F * p.z + 0.04F) / 1.35F, 0.0F, 1.0F);
							reach = reach * reach * (3.0F - 2.0F * reach);
						}
						if (name.equals("Swept tail")) {
							// This is 0 at z = -0.8 and 1 at z = -2.6 blocks; z = -1.7 gives 0.5,
							// which draw squares to 0.25.
							tailFlex = Mth.clamp((-p.z - 0.80F) / 1.80F, 0.0F, 1.0F);
						}
						// UVs are divided by the project resolution so they fall between 0 and 1.
						baked.add(new Vertex(p.x, p.y, p.z,
								uv.get(0).getAsFloat() / size.get("width").getAsFloat(),
								uv.get(1).getAsFloat() / size.get("height").getAsFloat(),
								n.x, n.y, n.z, reach, tailFlex));
					}
				}
			}
		} catch (IOException ex) {
			throw new IllegalStateException("Could not load Sticky Salamander", ex);
		}
		this.vertices = baked.toArray(Vertex[]::new);
	}

	void draw(PoseStack.Pose pose, VertexConsumer out, int light, int alpha,
	          float age, float dx, float dy, float dz) {
		// The sway amplitude is 0.24 blocks, scaled by tailFlex squared so the tail root barely
		// moves.
		float tailSwing = Mth.sin(age * 0.14F) * 0.24F;
		for (Vertex v : vertices) {
			out.addVertex(pose.pose(),
					v.x + dx * v.reach + tailSwing * v.tailFlex * v.tailFlex,
					v.y + dy * v.reach, v.z + dz * v.reach).setColor(255, 255, 255, alpha)
					.setUv(v.u, v.v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
					.setNormal(pose, v.nx, v.ny, v.nz);
		}
	}
}
