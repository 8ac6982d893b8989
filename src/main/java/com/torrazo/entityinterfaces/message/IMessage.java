package com.torrazo.entityinterfaces.message;

/**
 * One message: a level and a text.
 */
public interface IMessage
{
    EMessageLevel getLevel();

    String getProblemDescription();
}
