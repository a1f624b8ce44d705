package com.obvitix.updater.backup.provider;

/**
 * Text with markup objects attached to ranges of it; Spannable adds the setters.
 */
public interface Spanned extends CharSequence {
}
