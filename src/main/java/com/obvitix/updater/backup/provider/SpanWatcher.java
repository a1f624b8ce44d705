/*
 * Callbacks reporting spans added to, removed from or moved within a Spannable, with old and new
 * start and end offsets.
 */
package com.obvitix.updater.backup.provider;

public interface SpanWatcher extends NoCopySpan {
	public void onSpanAdded(Spannable text, Object what, int start, int end);

	public void onSpanRemoved(Spannable text, Object what, int start, int end);

	public void onSpanChanged(Spannable text, Object what, int ostart,
			int oend, int nstart, int nend);
}
