// Stand-in for the javax.comm API (not served by any registry): the port registry. On first use
// it loads the driver named by "driver" in the classpath resource /javax.comm.properties and
// calls its initialize(), which registers the ports through addPortName.
package javax.comm;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;
    public static final int PORT_PARALLEL = 2;

    private static final Map<String, CommPortIdentifier> ports = new LinkedHashMap<String, CommPortIdentifier>();
    private static boolean loaded = false;

    private final String name;
    private final int type;
    private final CommDriver driver;
    private String owner;

    private CommPortIdentifier(String name, int type, CommDriver driver) {
        this.name = name;
        this.type = type;
        this.driver = driver;
    }

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try (InputStream in = CommPortIdentifier.class.getResourceAsStream("/javax.comm.properties")) {
            if (in == null) {
                throw new IllegalStateException("javax.comm.properties not found on the classpath");
            }
            Properties props = new Properties();
            props.load(in);
            CommDriver d = (CommDriver) Class.forName(props.getProperty("driver").trim()).getDeclaredConstructor().newInstance();
            d.initialize();
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the javax.comm driver", e);
        }
    }

    public static synchronized void addPortName(String portName, int portType, CommDriver driver) {
        ports.put(portName, new CommPortIdentifier(portName, portType, driver));
    }

    public static synchronized CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        load();
        CommPortIdentifier id = ports.get(portName);
        if (id == null) {
            throw new NoSuchPortException(portName);
        }
        return id;
    }

    static synchronized void released(String portName) {
        CommPortIdentifier id = ports.get(portName);
        if (id != null) {
            id.owner = null;
        }
    }

    /**
     * The timeout is ignored: a port that is already owned fails at once with PortInUseException,
     * whereas javax.comm waits up to timeout milliseconds for the owner to release it.
     */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        synchronized (CommPortIdentifier.class) {
            if (owner != null) {
                throw new PortInUseException(name + " is owned by " + owner);
            }
            CommPort port = driver.getCommPort(name, type);
            if (port == null) {
                throw new PortInUseException(name + " cannot be opened");
            }
            owner = appName;
            return port;
        }
    }
}
