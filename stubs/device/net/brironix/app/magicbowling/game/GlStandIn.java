package net.brironix.app.magicbowling.game;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.0: the host has no GL. Every call is accepted and draws
 * nothing; glGenTextures hands out distinct ids, and the last arguments of each call are kept,
 * with the textures that this context holds and the ids bound that it does not hold.
 */
final class GlStandIn implements InvocationHandler {
	private int nextTexture = 1;
	/** Last arguments of each GL call, by method name */
	final Map<String, Object[]> lastCall = new HashMap<String, Object[]>();
	final Set<Integer> textures = new HashSet<Integer>();
	final Set<Integer> unknownBound = new HashSet<Integer>();

	static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new GlStandIn());
	}

	static GlStandIn of(GL10 gl) {
		return (GlStandIn) Proxy.getInvocationHandler(gl);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0]
					: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "GL10 stand-in";
		}
		lastCall.put(method.getName(), args);
		if (method.getName().equals("glGenTextures")) {
			int[] ids = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				textures.add(ids[(Integer) args[2] + i] = nextTexture++);
			}
		} else if (method.getName().equals("glDeleteTextures")) {
			for (int i = 0; i < (Integer) args[0]; i++) {
				textures.remove(((int[]) args[1])[(Integer) args[2] + i]);
			}
		} else if (method.getName().equals("glBindTexture") && (Integer) args[1] != 0
				&& !textures.contains(args[1])) {
			unknownBound.add((Integer) args[1]);
		}
		Class<?> type = method.getReturnType();
		return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
	}
}
