package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * Sends formatted messages to a logger.
 */
public final class MessageUtils
{
    private MessageUtils()
    {
    }

    /**
     * Send a Debug message. The format is a String or a message enum whose toString() is the format.
     */
    public static void debugF(IMessageLogger logger, Object source, EMessageID id, Object format, Object... args)
    {
        send(logger, EMessageLevel.Debug, id, format, args);
    }

    /**
     * Send an Error message. The format is a String or a message enum whose toString() is the format.
     */
    public static void errorF(IMessageLogger logger, Object source, EMessageID id, Object format, Object... args)
    {
        send(logger, EMessageLevel.Error, id, format, args);
    }

    private static void send(IMessageLogger logger, EMessageLevel level, EMessageID id, Object format,
            Object[] args)
    {
        if (logger == null) {
            return;
        }
        Message message = Message.create(id);
        message.setLevel(level);
        message.setProblemDescription(String.format(format.toString(), args));
        logger.receiveMessage(message);
    }
}
