/*
 * Base class for the message managers. Subclasses report through isActive whether they run, and
 * pass each finished message to sendMessage, which forwards it to Log4xManager's client.
 */
package com.ai.aif.log4x.message.manager;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.Message;

public abstract class MessageManager {

    public abstract boolean isActive();

    /**
     * Hands the message to the client, which writes it out.
     */
    protected void sendMessage(Message message) {
        Log4xManager.client().send(message);
    }
}
