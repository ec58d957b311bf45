/*
 * Callback that receives a task label and a message for each status update.
 */
package com.dallator.pdfreactor.gui;

public interface StatusListener {

    void onStatus(String task, String message);
    
}
