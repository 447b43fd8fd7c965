import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the real MIDlet in MicroEmulator without a window, then runs a scenario
 * class through the MIDlet's own class loader, so it shares the game's statics and resources.
 * One MIDlet per JVM: surefire forks a JVM per test class.
 */
final class Emulator {
	private static Object midlet;

	static synchronized Object run(String scenario) throws Exception {
		if (midlet == null) {
			new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "360", "640", "GloftWALL",
							"--propertiesjad", "target/classes/META-INF/MANIFEST.MF" });
				}
			}).start();
			for (int i = 0; i < 300 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
				Thread.sleep(100);
			}
			if (midlet == null) {
				throw new IllegalStateException("the MIDlet did not start");
			}
		}
		Class<?> c = midlet.getClass().getClassLoader().loadClass(scenario);
		return ((Callable<?>) c.getDeclaredConstructor().newInstance()).call();
	}
}
