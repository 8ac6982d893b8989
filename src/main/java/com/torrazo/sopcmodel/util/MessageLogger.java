package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A logger that keeps every message it receives.
 */
public class MessageLogger implements IMessageLogger
{
    private final List<IMessage> messages = new ArrayList<IMessage>();

    public static MessageLogger create()
    {
        return new MessageLogger();
    }

    @Override
    public void receiveMessage(IMessage message)
    {
        messages.add(message);
    }

    /**
     * @return The messages received so far, in order
     */
    public List<IMessage> getMessages()
    {
        return new ArrayList<IMessage>(messages);
    }
}
