/*
 * Static facade that forwards each log call to one shared Logger, which starts as a ReleaseLogger
 * until setLogger swaps it.
 */
package com.teltemex.android.token.log.impl;

import com.teltemex.android.token.log.Logger;

public class Log {

	private static Logger mLogger = new ReleaseLogger(); 
	
	/**
	 * Affects every later call process-wide; a null logger makes each subsequent call throw
	 * NullPointerException.
	 */
	public static void setLogger(Logger logger) {
		mLogger = logger;
	}
	
	public static void verbose(String module, String message) {
		mLogger.verbose(module, message);
	}

    public static void info(String module, String message) {
        mLogger.info(module, message);
    }

    public static void debug(String module, String message) {
		mLogger.debug(module, message);
	}

	public static void warning(String module, String message) {
		mLogger.warning(module, message);
	}

	public static void error(String module, String message) {
		mLogger.error(module, message);
	}
	
}
