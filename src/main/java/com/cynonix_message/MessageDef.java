package com.cynonix_message;

import java.util.Arrays;

import ntil.hikari.SIPEvent;

/**
 * Texts of the SIP platform events (SIPEvent.WM_USER + code) that M15Viewer logs.
 */
public class MessageDef {
	private static final int[] CODES = {3, 4, 17, 52, 55, 57,
			18, 20, 21, 23, 24, 35, 37, 54, 56, 201};
	private static final String[] MESSAGES = {"Predicting Transmission Mode", "Transmission Mode",
			"Call Ringing", "Video Start", "Audio Start", "Call Connected",
			"Call Timeout", "Call Rejected", "Camera Busy", "Camera Offline", "Network Error",
			"Call Terminated", "SIP_OPTIONS_AAA_FAIL", "Video Lost", "Connection Lost", "Server Unreachable"};
	/** Codes from this index on end the call (M15Viewer stops the video for them). */
	private static final int END = 6;

	public String NOW_MESSAGE = "";
	public String[] endStatus = Arrays.copyOfRange(MESSAGES, END, MESSAGES.length);
	private int tmode;

	/**
	 * "" for an event that has no message.
	 */
	public String GetMessage(int event) {
		for (int i = 0; i < CODES.length; i++) {
			if (event == SIPEvent.WM_USER + CODES[i])
				return MESSAGES[i];
		}
		return "";
	}

	public void SetTMODE(int mode) {
		tmode = mode;
	}

	public int GetTMODE() {
		return tmode;
	}
}
