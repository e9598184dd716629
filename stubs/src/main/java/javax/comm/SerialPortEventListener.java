// Stand-in for the javax.comm API (not served by any registry).
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

    void serialEvent(SerialPortEvent ev);
}
