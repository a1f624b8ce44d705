/*
 * Spanned text whose spans can be attached over a range with flags, or removed.
 */
package com.obvitix.updater.backup.provider;

public interface Spannable extends Spanned {

	public void setSpan(Object what, int start, int end, int flags);

	public void removeSpan(Object what);
}
