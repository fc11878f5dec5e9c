package com.ibm.jgroups;

import org.jgroups.logging.CustomLogFactory;
import org.jgroups.logging.Log;

/**
 * JGroupsCustomLoggerFactory hands JGroups logs that write through Node.getJGroupsLog(), the file
 * logs/jgroups-<node>.log at jgroupsLogLevel.
 */

public class JGroupsCustomLoggerFactory implements CustomLogFactory {

	public Log getLog(Class<?> clazz) {
		return getLog(clazz.getSimpleName());
	}

	public Log getLog(String category) {
		return new JGroupsLog(category);
	}

	/**
	 * Maps JGroups' levels onto the Logger's: fatal and error to ERROR, warn to WARN, info to INFO.
	 * The Logger has no level below INFO, so debug and trace are dropped.
	 */
	private static class JGroupsLog implements Log {

		private String category = null;

		public JGroupsLog(String category) {
			this.category = category;
		}

		private String prefix(String msg) {
			return category + ": " + msg;
		}

		public boolean isFatalEnabled() {
			return isErrorEnabled();
		}

		public boolean isErrorEnabled() {
			return Node.getJGroupsLog().isLogged(Logger.ERROR);
		}

		public boolean isWarnEnabled() {
			return Node.getJGroupsLog().isLogged(Logger.WARN);
		}

		public boolean isInfoEnabled() {
			return Node.getJGroupsLog().isLogged(Logger.INFO);
		}

		public boolean isDebugEnabled() {
			return false;
		}

		public boolean isTraceEnabled() {
			return false;
		}

		public void fatal(String msg) {
			error(msg);
		}

		public void fatal(String format, Object... args) {
			error(format, args);
		}

		public void fatal(String msg, Throwable throwable) {
			error(msg, throwable);
		}

		public void error(String msg) {
			Node.getJGroupsLog().logError(prefix(msg));
		}

		public void error(String format, Object... args) {
			error(String.format(format, args));
		}

		public void error(String msg, Throwable throwable) {
			Node.getJGroupsLog().logException(prefix(msg), throwable);
		}

		public void warn(String msg) {
			Node.getJGroupsLog().logWarn(prefix(msg));
		}

		public void warn(String format, Object... args) {
			warn(String.format(format, args));
		}

		public void warn(String msg, Throwable throwable) {
			warn(msg + ": " + throwable);
		}

		public void info(String msg) {
			Node.getJGroupsLog().logInfo(prefix(msg));
		}

		public void info(String format, Object... args) {
			info(String.format(format, args));
		}

		public void debug(String msg) {
		}

		public void debug(String format, Object... args) {
		}

		public void debug(String msg, Throwable throwable) {
		}

		public void trace(Object msg) {
		}

		public void trace(String msg) {
		}

		public void trace(String format, Object... args) {
		}

		public void trace(String msg, Throwable throwable) {
		}

		/**
		 * The level comes from jgroupsLogLevel in the properties file, so a protocol's level is not taken.
		 */
		public void setLevel(String level) {
		}

		public String getLevel() {
			return Node.getJGroupsLog().getLogLevelName();
		}
	}
}
