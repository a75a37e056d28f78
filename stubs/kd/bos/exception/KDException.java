/*
 * Stand-in for the host platform's base runtime exception: an error code whose message pattern is
 * filled with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(cause, errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(Throwable cause, ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return cause == null ? null : cause.getMessage();
        }
        String pattern = errorCode.getMessage();
        if (pattern == null) {
            return errorCode.getCode();
        }
        if (args != null && args.length > 0) {
            try {
                return String.format(pattern, args);
            } catch (RuntimeException e) {
                return pattern;
            }
        }
        if (pattern.contains("%s") && args != null && args.length == 0 && cause != null) {
            return String.format(pattern, cause.getMessage());
        }
        return pattern;
    }
}
