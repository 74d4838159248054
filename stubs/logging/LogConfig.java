package logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the barcode capture SDK's log settings: sets java.util.logging levels by logger
 * name. Level 1 logs info, 2 (verbose) fine detail, 3 and above everything, 0 or less nothing.
 */
public final class LogConfig {
  /** Held so the configured loggers, and their levels, are not collected. */
  private static final List<Logger> CONFIGURED = new ArrayList<>();

  private LogConfig() {
  }

  public static synchronized void setLevels(Map<String, Integer> levels) {
    for (Map.Entry<String, Integer> entry : levels.entrySet()) {
      Logger logger = Logger.getLogger(entry.getKey());
      logger.setLevel(toLevel(entry.getValue()));
      if (!CONFIGURED.contains(logger)) {
        CONFIGURED.add(logger);
      }
    }
  }

  /** Turns off every logger configured so far. */
  public static synchronized void disable() {
    for (Logger logger : CONFIGURED) {
      logger.setLevel(Level.OFF);
    }
  }

  private static Level toLevel(Integer level) {
    if (level == null || level <= 0) {
      return Level.OFF;
    }
    return level == 1 ? Level.INFO : level == 2 ? Level.FINE : Level.ALL;
  }
}
