/*
 * 平台日志工厂 LogFactory 的替身：按类名给出写到 java.util.logging 的日志。
 * Stand-in for the platform's log factory: a Log per class that writes through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    /**
     * 写到 java.util.logging 的日志。
     */
    private static final class JulLog implements Log {

        private final Logger logger;

        private JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void info(String format, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(fill(format, args));
            }
        }

        @Override
        public void warn(String message) {
            logger.warning(message);
        }

        @Override
        public void error(String message) {
            logger.severe(message);
        }

        @Override
        public void error(String message, Throwable t) {
            logger.log(Level.SEVERE, message, t);
        }

        @Override
        public void error(String format, Object... args) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(fill(format, args));
            }
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        /**
         * 把参数依次填进格式里的 {} 占位。
         */
        private static String fill(String format, Object[] args) {
            if (format == null || args == null) {
                return format;
            }
            StringBuilder text = new StringBuilder();
            int from = 0;
            int arg = 0;
            int at = format.indexOf("{}");
            while (at >= 0 && arg < args.length) {
                text.append(format, from, at).append(args[arg++]);
                from = at + 2;
                at = format.indexOf("{}", from);
            }
            return text.append(format.substring(from)).toString();
        }
    }
}
