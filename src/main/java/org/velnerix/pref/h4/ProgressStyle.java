/*
 * ProgressStyleFragment reads and saves one of these four values through Prefs.
 */
package org.velnerix.pref.h4;

/**
 * How reading progress is shown: a dot on a line, the page number, the percent read, or nothing.
 */
public enum ProgressStyle {
    DOT_ON_LINE,
    PAGE_NUMBER,
    PERCENT_READ,
    NONE
}
