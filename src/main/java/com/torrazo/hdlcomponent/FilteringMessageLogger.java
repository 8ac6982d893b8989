/*
 * Wraps another IMessageLogger and forwards each received message unless its level is one of the
 * excluded levels. Excluded messages are not dropped: they are held in this object so a caller can
 * read them later through getExcludedMessages.
 */
package com.torrazo.hdlcomponent;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilteringMessageLogger implements IMessageLogger
{
    private List<EMessageLevel> excludedLevels;
    private IMessageLogger logger;
    private ArrayList<IMessage> excludedMessages;

    public FilteringMessageLogger(EMessageLevel excludedLevel, IMessageLogger logger)
    {
        this(new EMessageLevel[] { excludedLevel }, logger);
    }

    public FilteringMessageLogger(EMessageLevel[] excludedLevels, IMessageLogger logger)
    {
        // Arrays.asList gives a fixed-size list backed by the caller's array, so later changes to
        // that array change which levels are filtered.
        this.excludedLevels = Arrays.asList(excludedLevels);
        this.logger = logger;
        excludedMessages = new ArrayList<IMessage>();
    }

    @Override
    public void receiveMessage(IMessage message)
    {
        if (!excludedLevels.contains(message.getLevel())) {
            logger.receiveMessage(message);
        } else {
            excludedMessages.add(message);
        }
    }

    public List<IMessage> getExcludedMessages() {
        // A copy is returned, so callers cannot change the stored excluded messages.
        return new ArrayList<IMessage>(excludedMessages);
    }

}
