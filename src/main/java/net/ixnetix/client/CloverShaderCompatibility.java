/*
 * Looks up the Iris API singleton and its shadow-pass and shader-pack query methods by reflection
 * once, at class load. Each query returns false when the lookup failed or the call throws, and
 * otherwise reports whether the call returned Boolean.TRUE.
 */
package net.ixnetix.client;

import java.lang.reflect.Method;

public final class CloverShaderCompatibility {
	private static final Object API;
	private static final Method SHADOW_PASS;
	private static final Method SHADER_PACK;

	static {
		Object api = null;
		Method shadow = null;
		Method pack = null;
		try {
			Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			api = type.getMethod("getInstance").invoke(null);
			shadow = type.getMethod("isRenderingShadowPass");
			pack = type.getMethod("isShaderPackInUse");
		} catch (ReflectiveOperationException | LinkageError ignored) {}
		API = api;
		SHADOW_PASS = shadow;
		SHADER_PACK = pack;
	}

	public static boolean shadowPass() {
		if (SHADOW_PASS == null) return false;
		try {
			return Boolean.TRUE.equals(SHADOW_PASS.invoke(API));
		} catch (ReflectiveOperationException ignored) {
			return false;
		}
	}

	public static boolean shaderPack() {
		if (SHADER_PACK == null) return false;
		try {
			return Boolean.TRUE.equals(SHADER_PACK.invoke(API));
		} catch (ReflectiveOperationException ignored) {
			return false;
		}
	}

	private CloverShaderCompatibility() {}
}
