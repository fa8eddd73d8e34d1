/*
 * Checks ParameterParser's static decoding of one GetALL_PARAM reply string. parseAllParam takes
 * the whole reply, and each getter then returns one field from the parser's static state, so every
 * assertion reads the result of the latest parse.
 */
package com.lanvinix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParameterParserTest {

	// params 01 03 02 01 00 B1, 2026-12-17 09:05:30 (year 0x07EA low byte first), main fw 4.3.3.1,
	// 10 h 30 min left, power 03, wifi fw 1.2.0.5, then the name.
	static final String REPLY = "TalitorCMD_GetALL_PARAM:" + "0103020100B1" + "EA070C1109051E" + "04030301"
			+ "0A1E" + "03" + "01020005" + "Front door";

	@Test
	public void decodesEveryFieldOfOneReply() {
		// The fields after the colon are hex text, and the camera name is the plain text left at
		// the end.
		ParameterParser.parseAllParam(REPLY);
		assertEquals("132101", ParameterParser.getParams());
		assertEquals(3, ParameterParser.getResolution());
		assertEquals(15, ParameterParser.getFPS());
		assertEquals("1", ParameterParser.getMainBoardMode());
		assertEquals("20261217090530", ParameterParser.getDateTime());
		assertEquals("4.3.3.1", ParameterParser.getMainFW());
		assertEquals("10:30", ParameterParser.getRemainTime());
		assertEquals("3", ParameterParser.getPower());
		assertEquals("1.2.0.5", ParameterParser.getWifiFw());
		assertEquals("Front door", ParameterParser.getCamName());
	}

	@Test
	public void edgeValuesOfTheFields() {
		// D1 at 1 fps, board mode digit A (1010) gives 0, recycling storage, 120 h with minutes over 60.
		ParameterParser.parseAllParam(REPLY.replace("0103020100B1", "0702000000A0").replace("0A1E03", "FF0003"));
		assertEquals(2, ParameterParser.getResolution());
		assertEquals(1, ParameterParser.getFPS());
		assertEquals("0", ParameterParser.getMainBoardMode());
		assertEquals("Recycling", ParameterParser.getRemainTime());
		// Only the remaining-time bytes change here, so every other field keeps REPLY's values.
		ParameterParser.parseAllParam(REPLY.replace("0A1E03", "784603"));
		assertEquals("120:00", ParameterParser.getRemainTime());
		// A parameter string that the parser maps to no known frame rate or resolution yields 0
		// for both.
		ParameterParser.parseAllParam(REPLY.replace("0103020100B1", "0904020100B1"));
		assertEquals(0, ParameterParser.getFPS());
		assertEquals(0, ParameterParser.getResolution());
	}
}
