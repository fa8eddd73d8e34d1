/*
 * Decodes a GET_ALL_PARAM reply. parseAllParam cuts the body into fixed-width hexadecimal text
 * fields and stores them in static fields, and each getter decodes one of them into a number,
 * string or flag. parseAllParam must run before any getter. All callers share one set of fields,
 * so each parse replaces the previous values.
 */
package com.lanvinix;

import java.text.DecimalFormat;
import java.util.Locale;

public class ParameterParser {
	
	static String sCamName;
	static String sParams, sDateTime, sMainFw, sRemainTime, sPower, sWiFiFw;
	
	private final static int BASE = 16;
	/**
	 * Field widths in hex characters, in reply order: six parameter bytes, seven date-time bytes,
	 * four main firmware bytes, two remaining-time bytes, one power byte and four WiFi firmware
	 * bytes.
	 */
	private final static int PARAM_L = 12;
	private final static int DT_L = 14;
	private final static int M_FW_L = 8;
	private final static int REMAIN_T_L = 4;
	private final static int POWER_L = 2;
	private final static int W_FW_L = 8;
	
	/**
	 * The resolution digit values getResolution recognises; any other value maps to 0.
	 */
	private final static int D1 = 2;
	private final static int HD = 3;

	
	public static void parseAllParam(String all){
		// Skips the command name and the one separator character after it; a body shorter than the
		// fixed fields makes substring throw StringIndexOutOfBoundsException.
		String body = all.substring("TalitorCMD_GetALL_PARAM".length()+1, all.length());
		int offset = 0;
		
		sParams = body.substring(offset, offset+PARAM_L);
		offset += PARAM_L;
		sDateTime = body.substring(offset, offset+DT_L);
		offset += DT_L;
		sMainFw = body.substring(offset, offset+M_FW_L);
		offset += M_FW_L;
		sRemainTime = body.substring(offset, offset+REMAIN_T_L);
		offset += REMAIN_T_L;
		sPower = body.substring(offset, offset+POWER_L);
		offset += POWER_L;
		sWiFiFw = body.substring(offset, offset+W_FW_L);
		offset += W_FW_L;
		// The name is everything after the 48 fixed characters.
		sCamName = body.substring(offset, body.length());
	}
	
	/*
	 * @return the second hex digit of each of the six parameter bytes.
	 */
	public static String getParams(){
		// For example, "000301000001" yields 0, 3, 1, 0, 0, 1 and returns "031001".
		String frame = sParams.substring(1,2);
		String resolution = sParams.substring(3,4);
		String quality = sParams.substring(5,6);
		String pir = sParams.substring(7,8);
		String motion = sParams.substring(9,10);
		String storage = sParams.substring(11,12);
		
		return String.format(Locale.US, "%s%s%s%s%s%s", frame, resolution, quality, pir, motion, storage);
	}
	
	/*
	 *@return resolution 
	 */
	public static int getResolution(){
		// Integer.valueOf parses base 10, so a digit A–F throws NumberFormatException instead of
		// returning 0.
		String resolution = sParams.substring(3,4);
		return (Integer.valueOf(resolution) == D1) ? D1 : (Integer.valueOf(resolution) == HD) ? HD : 0;
	}
	
	public static int getFPS(){
		int fps = 0;
		String frameRate = sParams.substring(1,2);
		// Digits 0–7 map to 30 down to 1 fps; 8 or 9 return 0, and a hex letter throws.
		switch(Integer.valueOf(frameRate)){
			case 0:
				fps = 30;
				break;
			case 1:
				fps = 15;
				break;
			case 2:
				fps = 10;
				break;
			case 3:
				fps = 5;
				break;
			case 4:
				fps = 4;
				break;
			case 5:
				fps = 3;
				break;
			case 6:
				fps = 2;
				break;
			case 7:
				fps = 1;
				break;
		}
		return fps;
	}
	
	/*
	 * @return the lowest bit of the main board mode digit, "1" or "0".
	 */
	public static String getMainBoardMode(){
		// Reads the first hex digit of the last parameter byte, whose second digit getParams
		// reports; 'B' becomes 11, binary "1011", then decimal 1011, padded to "1011", and the
		// last character "1" is returned.
		String bits = String.format(Locale.US, "%04d", Integer.valueOf(Integer.toBinaryString(Integer.parseInt(sParams.substring(10,11), BASE))));
		return bits.substring(bits.length()-1, bits.length());
	}
	
	/*
	 * Year is two hex bytes with the low byte first,
	 * then month, day, hours, minutes and seconds as one hex byte each.
	 * */
	public static String getDateTime(){
		String YY = sDateTime.substring(2,4) + sDateTime.substring(0,2);
		String MM = sDateTime.substring(4,6);
		String DD = sDateTime.substring(6,8);
		String hh = sDateTime.substring(8,10);
		String mm = sDateTime.substring(10,12);
		String ss = sDateTime.substring(12,14);
		DecimalFormat formatter = new DecimalFormat("00");
		// The year is printed without padding; the other five parts always have two digits.
		return String.format(Locale.US, "%s%s%s%s%s%s", Integer.parseInt(YY, BASE), formatter.format(Integer.parseInt(MM, BASE)), formatter.format(Integer.parseInt(DD, BASE)),
															   formatter.format(Integer.parseInt(hh, BASE)), formatter.format(Integer.parseInt(mm, BASE)), formatter.format(Integer.parseInt(ss, BASE)));
	}
	
	/*
	 * Example: 01 04 8F 03 --> 1.4.143.3
	 */
	public static String getMainFW(){
		String d1 = sMainFw.substring(0, 2);
		String d2 = sMainFw.substring(2, 4);
		String d3 = sMainFw.substring(4, 6);
		String d4 = sMainFw.substring(6, 8);
		return String.format(Locale.US, "%s.%s.%s.%s", String.valueOf(Integer.parseInt(d1, BASE)), String.valueOf(Integer.parseInt(d2, BASE)),
							 String.valueOf(Integer.parseInt(d3, BASE)), String.valueOf(Integer.parseInt(d4, BASE)));
	}
	
	public static String getRemainTime(){
		String remainTime = "";
		// "FF" in the first byte means recycling. Otherwise bytes are hours and minutes, so "0A1E"
		// gives "10:30" and "7810" gives "120:16"; minutes above 60 show as 00.
		if (sRemainTime.substring(0, 2).equals("FF"))
			remainTime = "Recycling";
		else{
			int h = Integer.parseInt(sRemainTime.substring(0, 2), BASE);
	        int m = Integer.parseInt(sRemainTime.substring(2, 4), BASE);
	        if (m > 60)
	        	m = 0;
	        remainTime = (h > 99) ? String.format(Locale.US, "%03d:%02d", h, m) : String.format(Locale.US, "%02d:%02d", h, m);
		}
		return remainTime;
	}
	
	public static String getPower(){
		// Returns the second hex character of the power byte as text, undecoded.
		return sPower.substring(1, 2);
	}
	
	public static String getWifiFw(){
		// Decoded the same way as getMainFW: each byte becomes one decimal part.
		String d1 = sWiFiFw.substring(0, 2);
		String d2 = sWiFiFw.substring(2, 4);
		String d3 = sWiFiFw.substring(4, 6);
		String d4 = sWiFiFw.substring(6, 8);
		return String.format(Locale.US, "%s.%s.%s.%s", String.valueOf(Integer.parseInt(d1, BASE)), String.valueOf(Integer.parseInt(d2, BASE)),
							 String.valueOf(Integer.parseInt(d3, BASE)), String.valueOf(Integer.parseInt(d4, BASE)));
	}
	
	public static String getCamName(){
		// Whatever follows the fixed fields, possibly an empty string.
		return sCamName;
	}
}
