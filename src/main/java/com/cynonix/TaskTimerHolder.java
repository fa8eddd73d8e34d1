package com.cynonix;

/**
 * Holds a viewer's timer task; HDViewer only declares a field of this type.
 */
public class TaskTimerHolder {
}
