package com.futuremind.recyclerviewfastscroll.viewprovider;

/**
 * Stand-in for the FutureMind fast-scroll library: what a scroller part (handle or bubble) does
 * when the handle is grabbed or released and when the list starts or stops scrolling.
 */
public interface ViewBehavior {

    void onHandleGrabbed();

    void onHandleReleased();

    void onScrollStarted();

    void onScrollFinished();
}
