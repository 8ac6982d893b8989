package com.torrazo.entityinterfaces.message;

/**
 * Severity of a message, most severe first.
 */
public enum EMessageLevel
{
    Error,
    Warning,
    Info,
    Debug,
    ;
}
