package com.cynonix_message;

/**
 * Holder of the platform's message definitions; the callers only create it.
 */
public class MessageDefinition {
}
