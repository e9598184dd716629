// Stand-in for the javax.comm API (not served by any registry).
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

    public UnsupportedCommOperationException() {
    }

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
