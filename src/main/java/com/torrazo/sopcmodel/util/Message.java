/*
 * Holds one message's level, ID and text. It is made through create with an ID and then filled by
 * setters, with the level starting at Info and the text empty.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;

/**
 * A message with a level, an ID and a text.
 */
public class Message implements IMessage
{
    private EMessageLevel level = EMessageLevel.Info;
    private EMessageID messageID;
    private String problemDescription = "";

    private Message(EMessageID messageID)
    {
        this.messageID = messageID;
    }

    public static Message create(EMessageID messageID)
    {
        return new Message(messageID);
    }

    @Override
    public EMessageLevel getLevel()
    {
        return level;
    }

    public void setLevel(EMessageLevel level)
    {
        this.level = level;
    }

    public void setMessageID(EMessageID messageID)
    {
        this.messageID = messageID;
    }

    @Override
    public String getProblemDescription()
    {
        return problemDescription;
    }

    public void setProblemDescription(String problemDescription)
    {
        this.problemDescription = problemDescription;
    }

    @Override
    public String toString()
    {
        // The ID is left out: a Warning with text "no ports" prints as "Warning: no ports", and a
        // bare message as "Info: ".
        return level + ": " + problemDescription;
    }
}
