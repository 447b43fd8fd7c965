import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent Java Sound device for machines without a sound card, so that MicroEmulator's WAV
 * player (javax.sound Clip) can open and start. register() lists it as a MixerProvider service
 * beside its class on the system class path, before the game's first sound (the file is removed
 * once the device is loaded, so other tests keep their own setting). started counts the
 * clips started (in the system class loader's copy of this class).
 */
public class SilentAudio extends MixerProvider implements InvocationHandler {
	public static int started;
	private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "no sound card", "1") {
	};

	static int started() throws Exception {
		return ClassLoader.getSystemClassLoader().loadClass("SilentAudio").getField("started").getInt(null);
	}

	static File register() throws Exception {
		File dir = new File(new File(ClassLoader.getSystemResource("SilentAudio.class").toURI()).getParentFile(), "META-INF/services");
		dir.mkdirs();
		File f = new File(dir, "javax.sound.sampled.spi.MixerProvider");
		FileWriter w = new FileWriter(f);
		w.write("SilentAudio\n");
		w.close();
		return f;
	}

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class }, this);
	}

	/** Mixer and Clip: every line is supported, without a limit; all else does nothing. */
	public Object invoke(Object proxy, Method m, Object[] args) {
		String n = m.getName();
		Class r = m.getReturnType();
		if (n.equals("start")) {
			started++;
		}
		if (n.equals("getLine")) {
			return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] { Clip.class }, this);
		}
		if (n.equals("getMixerInfo")) {
			return INFO;
		}
		if (r == boolean.class) {
			return Boolean.valueOf(n.equals("isLineSupported") || n.equals("isOpen") || n.equals("equals") && proxy == args[0]);
		}
		if (r == int.class || r == long.class) {
			return n.equals("getMaxLines") ? -1 : r == int.class ? (Object) Integer.valueOf(0) : Long.valueOf(0);
		}
		return r.isArray() ? java.lang.reflect.Array.newInstance(r.getComponentType(), 0) : r == String.class ? "silent" : null;
	}
}
