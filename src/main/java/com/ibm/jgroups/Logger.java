package com.ibm.jgroups;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Logger writes lines with the time and their level to the file <directory>/<name>.log.
 */

public class Logger {

	public static final int INFO = 0;
	public static final int WARN = 1;
	public static final int ERROR = 2;

	// Level names as the properties file and the logLevel argument give them, indexed by level
	private static final String[] LEVEL_NAMES = { "INFO", "WARN", "ERROR" };

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	// When set, every line written also goes to standard output.
	public boolean echoToConsole = false;

	private File file = null;
	private PrintWriter writer = null;
	private int logLevel = INFO;

	public Logger(String directory, String name) {
		file = new File(directory, name + ".log");
	}

	/**
	 * Maps a level name, in any letter case, to its level. Any other name gives INFO.
	 * @param levelName
	 * @return the level for setLogLevel
	 */
	public static int getLogLevel(String levelName) {
		for (int level = ERROR; level > INFO; level--) {
			if (LEVEL_NAMES[level].equalsIgnoreCase(levelName)) {
				return level;
			}
		}
		return INFO;
	}

	/**
	 * logInfo, logWarn, logError and logException write only at or above this level.
	 * @param level
	 */
	public void setLogLevel(int level) {
		logLevel = level;
	}

	/**
	 * @return the name of the level set
	 */
	public String getLogLevelName() {
		return LEVEL_NAMES[logLevel];
	}

	/**
	 * @param level
	 * @return whether lines of this level are written
	 */
	public boolean isLogged(int level) {
		return level >= logLevel;
	}

	/**
	 * Opens the file for appending, making its directory when it is missing.
	 */
	public synchronized void open() {
		try {
			file.getParentFile().mkdirs();
			writer = new PrintWriter(new FileWriter(file, true));
		} catch (IOException e) {
			System.err.println("Logger: Unable to open " + file + ": " + e);
		}
	}

	public synchronized void close() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	/**
	 * Writes the message whatever the level set.
	 */
	public void log(String msg) {
		write("LOG", msg, null);
	}

	public void logInfo(String msg) {
		write(INFO, msg, null);
	}

	public void logWarn(String msg) {
		write(WARN, msg, null);
	}

	public void logError(String msg) {
		write(ERROR, msg, null);
	}

	/**
	 * Writes the message at ERROR with the stack trace of t.
	 */
	public void logException(String msg, Throwable t) {
		write(ERROR, msg, t);
	}

	private void write(int level, String msg, Throwable t) {
		if (isLogged(level)) {
			write(LEVEL_NAMES[level], msg, t);
		}
	}

	private synchronized void write(String levelName, String msg, Throwable t) {
		StringWriter line = new StringWriter();
		line.append(LocalDateTime.now().format(TIME_FORMAT)).append(" [").append(levelName).append("] ").append(msg)
			.append(System.lineSeparator());
		if (t != null) {
			t.printStackTrace(new PrintWriter(line));
		}
		// A closed or unopened file drops the line; the console echo still gets it.
		if (writer != null) {
			writer.print(line);
			writer.flush();
		}
		if (echoToConsole) {
			System.out.print(line);
		}
	}
}
