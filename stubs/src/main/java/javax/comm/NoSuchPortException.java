// Stand-in for the javax.comm API (not served by any registry).
package javax.comm;

public class NoSuchPortException extends Exception {

    public NoSuchPortException() {
    }

    public NoSuchPortException(String message) {
        super(message);
    }
}
