package ntil.hikari;

public class SIPEvent {
	/**
	 * SEARCH_INNER_CAM works out to 65500 + 70 = 65570.
	 */
	public final static int WM_USER = 65500; 
	public final static int SEARCH_INNER_CAM = WM_USER+70;
}
