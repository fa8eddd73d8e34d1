package com.norvevia.c2c;

/**
 * Information the library attaches to an event (see C2CHandle.callback_C2CObject).
 */
public class C2CExtraInfo {
}
