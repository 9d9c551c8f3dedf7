package com.teltemex.android.token.log.impl;

import com.teltemex.android.token.log.Logger;

/**
 * Default sink of {@link Log}: forwards each level to android.util.Log, with the module as the tag.
 */
public class ReleaseLogger implements Logger {

	@Override
	public void verbose(String module, String message) {
		android.util.Log.v(module, message);
	}

	@Override
	public void info(String module, String message) {
		android.util.Log.i(module, message);
	}

	@Override
	public void debug(String module, String message) {
		android.util.Log.d(module, message);
	}

	@Override
	public void warning(String module, String message) {
		android.util.Log.w(module, message);
	}

	@Override
	public void error(String module, String message) {
		android.util.Log.e(module, message);
	}
}
