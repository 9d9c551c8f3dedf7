/*
 * Declares a logging sink with five severity levels, each taking a module tag and a message text.
 */
package com.teltemex.android.token.log;

public interface Logger {
	public void verbose(String module, String message);

    public void info(String module, String message);

    public void debug(String module, String message);

	public void warning(String module, String message);

	public void error(String module, String message);
}
