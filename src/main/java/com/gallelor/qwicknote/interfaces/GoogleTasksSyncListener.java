package com.gallelor.qwicknote.interfaces;

/**
 * The interface Google tasks sync listener.
 */
public interface GoogleTasksSyncListener {
    /**
     * On google tasks sync completed.
     */
    void onGoogleTasksSyncCompleted();
}
