package gpu;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GPU driver: a GL10 whose glGetString answers the renderer and
 * vendor given to it. It draws nothing; the start and the tests hand it to StubView's
 * renderer as the device's GL thread would.
 */
public final class StandInGpu {

	private StandInGpu() {
	}

	public static GL10 gl(String renderer, String vendor) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					if (!method.getName().equals("glGetString")) {
						throw new UnsupportedOperationException(method.getName());
					}
					int name = (Integer) args[0];
					return name == GL10.GL_RENDERER ? renderer : name == GL10.GL_VENDOR ? vendor : null;
				});
	}
}
