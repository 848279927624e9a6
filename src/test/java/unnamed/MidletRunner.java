package unnamed;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class the way the host runs the MIDlet: the game and test classes are loaded by
 * MicroEmulator's MIDletClassLoader, which redirects Class.getResourceAsStream to the MIDlet's
 * resources, on the windowless device of MidpTestSupport.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	/**
	 * One loader for every class run this way, so they all share one copy of the game's statics,
	 * such as MidletTest's and WorldTest's canvas.
	 */
	static MIDletClassLoader loader;

	public MidletRunner(Class testClass) throws Exception {
		super(load(testClass));
	}

	static synchronized Class load(Class testClass) throws Exception {
		MidpTestSupport.setUpDevice();
		if (loader == null) {
			MIDletClassLoader.instrumentMIDletClasses = true;
			loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
				// Only the game's and the tests' own classes are the MIDlet's; the rest is the host's.
				public boolean classLoadByParent(String name) {
					return !name.startsWith("unnamed.") && !name.startsWith("com.fenroto.");
				}
			};
			// Two levels up from unnamed/MidletRunner.class is the test classes root. The game's
			// "classes" directory next to it is added first.
			File classes = new File(MidletRunner.class.getResource("MidletRunner.class").toURI()).getParentFile().getParentFile();
			loader.addURL(new File(classes.getParentFile(), "classes").toURI().toURL());
			loader.addURL(classes.toURI().toURL());
			MIDletResourceLoader.classLoader = loader;
		}
		// JUnit runs the copy loaded by the MIDlet loader, not the one the host loaded.
		return loader.loadClass(testClass.getName());
	}
}
