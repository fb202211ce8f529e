// Stand-in for the host SDK core's error: a code and a message.
package games.my.mrgs;

public class MRGSError {
    private final int code;
    private final String message;

    public MRGSError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MRGSError(" + code + ", " + message + ")";
    }
}
