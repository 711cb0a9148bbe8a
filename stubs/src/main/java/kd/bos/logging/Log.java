// Stand-in for the host platform's logger: "{}" placeholders, a trailing Throwable's stack printed.
package kd.bos.logging;

import java.time.LocalDateTime;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private void write(String level, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int used = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && used < args.length) {
            sb.append(format, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + sb);
        if (args.length > used && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
