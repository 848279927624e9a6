package unnamed;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Shared test setup: a windowless MicroEmulator device, so tests can create, draw into and read back
 * Images (and use Fonts), and class path resources written by a test.
 */
public class MidpTestSupport
{

    /**
     * Null until setUpDevice has run. The context below also hands it out.
     */
    private static DeviceDisplay display;

    /** The phone's screen: each repaint request paints the current displayable into it. */
    static J2SEMutableImage screenImage;
    static final DisplayComponent screen = new DisplayComponent() {
        public void addDisplayRepaintListener(DisplayRepaintListener l) { }
        public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
        public MutableImage getDisplayImage() { return screenImage; }
        public void repaintRequest(int x, int y, int w, int h) {
            // Repaints happen synchronously, into screenImage.
            Graphics2D g = (Graphics2D) screenImage.getImage().getGraphics();
            ((J2SEDeviceDisplay) display).paintDisplayable(g, x, y, w, h);
            g.dispose();
        }
    };

    /** Installs the default J2SE device once; call from @BeforeClass. Needs no AWT window. */
    public static synchronized void setUpDevice()
    {
        // Runs only once per JVM. It is synchronized because both the runner and @BeforeClass call
        // it.
        if(display != null)
            return;
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The display is made before device.init, because the context hands it out through
        // getDeviceDisplay.
        display = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        // Reads the default device descriptor from the MicroEmulator jar (screen size, fonts).
        device.init(context);
        DeviceFactory.setDevice(device);
        screenImage = new J2SEMutableImage(240, 320);
        // The host's side of the MIDlet: record stores kept in memory for the test run.
        Common common = new Common(context);
        // Record stores live only in memory: settings written during the run can be read back in
        // it, and nothing is left on disk.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(device);
    }

    /**
     * Writes data as the class path resource path (e.g. "/action/test.n") next to the test classes,
     * so Class.getResourceAsStream finds it; the file is deleted when the JVM exits.
     */
    public static String putResource(String path, byte data[])
        throws Exception
    {
        // Two levels up from unnamed/MidpTestSupport.class is the class path root.
        File root = new File(MidpTestSupport.class.getResource("MidpTestSupport.class").toURI()).getParentFile().getParentFile();
        File file = new File(root, path.substring(1));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        // The file exists only for this JVM run.
        file.deleteOnExit();
        return path;
    }

    /** Reads a field of the game's that the game keeps private. */
    public static Object field(Object owner, String name)
        throws Exception
    {
        // getDeclaredField finds only fields declared on owner's own class, not inherited ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
