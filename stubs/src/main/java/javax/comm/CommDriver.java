// Stand-in for the javax.comm API (not served by any registry): the driver interface that
// CommPortIdentifier loads and calls.
package javax.comm;

public interface CommDriver {

    void initialize();

    CommPort getCommPort(String portName, int portType);
}
