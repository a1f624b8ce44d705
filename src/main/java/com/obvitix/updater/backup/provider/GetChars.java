/*
 * Character sequence that can bulk-copy a range of its chars into an array.
 */
package com.obvitix.updater.backup.provider;

public interface GetChars extends CharSequence {

	public void getChars(int start, int end, char dest[], int destoff);
}
