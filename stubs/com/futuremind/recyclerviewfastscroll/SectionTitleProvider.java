package com.futuremind.recyclerviewfastscroll;

/**
 * Stand-in for the FutureMind fast-scroll library (com.futuremind.recyclerfastscroll:fastscroll),
 * which is not served from Maven Central: an adapter that gives the bubble's text per position.
 */
public interface SectionTitleProvider {

    String getSectionTitle(int position);
}
