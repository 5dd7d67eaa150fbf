/*
 * Pairs each log severity with a number, higher meaning more severe, with NONE above ERROR, and
 * lets callers map a number back to its constant through the shared Companion instance.
 */
package com.velsavio.oneringandroid.logger;

public enum LogLevel {
    NONE(10),
    ERROR(6),
    WARN(5),
    INFO(4),
    DEBUG(3),
    VERBOSE(2);

    public static final Companion Companion = new Companion();

    public final int level;

    LogLevel(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return this.level;
    }

    public static final class Companion {
        public Companion() {
        }

        // Returns the log level with the given numeric value, or null if none matches.
        public final LogLevel getByValue(int level) {
            LogLevel logLevel;
            LogLevel[] values = LogLevel.values();
            int index = 0;
            // Scans values() in declaration order and stops at the first equal level; as all six
            // numbers differ, 5 yields WARN while 7 or 1 falls through to null.
            while (true) {
                if (index >= values.length) {
                    logLevel = null;
                    break;
                }
                logLevel = values[index];
                if (logLevel.getLevel() == level) {
                    break;
                }
                index++;
            }
            return logLevel;
        }
    }
}
