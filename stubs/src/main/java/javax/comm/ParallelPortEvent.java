// Stand-in for the javax.comm API (not served by any registry): an event of a parallel port.
package javax.comm;

import java.util.EventObject;

public class ParallelPortEvent extends EventObject {

    public static final int PAR_EV_ERROR = 1;
    public static final int PAR_EV_BUFFER = 2;

    private final int eventType;

    public ParallelPortEvent(ParallelPort src, int eventType, boolean oldValue, boolean newValue) {
        super(src);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
