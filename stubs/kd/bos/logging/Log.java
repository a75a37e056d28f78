/*
 * Stand-in for the host platform's logger: writes to stderr, fills {} placeholders in order and
 * prints the stack of a trailing Throwable.
 */
package kd.bos.logging;

import java.io.PrintStream;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable e) {
        write("WARN", String.valueOf(e), e);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    /**
     * Gives a fixed true in this stub, unlike a real logger, where the answer follows the
     * configured log level.
     */
    public boolean isInfoEnabled() {
        return true;
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        String text = String.valueOf(msg);
        int argIndex = 0;
        int from = 0;
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            sb.append(text, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        PrintStream err = System.err;
        err.println(sb);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace(err);
        }
    }
}
