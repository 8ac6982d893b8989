package com.torrazo.entityinterfaces.message;

/**
 * A sink for messages.
 */
public interface IMessageLogger
{
    void receiveMessage(IMessage message);
}
