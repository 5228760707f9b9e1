/*
 * Writes each line of a message as its own Android log entry with the same priority and tag.
 */
package nl.zalleren.activitycoach.androidlib.log;

import android.util.Log;

import eu.woolplatform.utils.log.AbstractLogDelegate;

public class AndroidLogDelegate extends AbstractLogDelegate {
	@Override
	public int printTaggedMessage(int priority, String tag, String message) {
		// A CRLF pair counts as one break, so "a\r\nb" gives two entries.
		String[] lines = message.split("\r\n|\r|\n");
		for (String line : lines) {
			Log.println(priority, tag, line);
		}
		return 0;
	}
}
