/*
 * Turns the width set by setScreenSz or setWidth into banner pixel heights, each keeping its fixed
 * design width-to-height ratio.
 */
package ntil.util;

public class BannerLayout {

	private final float TOP_BANNER_W = 640;
	private final float TOP_BANNER_H = 100;
	private final float BTM_BANNER_W = 768;
	private final float BTM_BANNER_H = 55;
	int width;
	int height;

	public BannerLayout(){

	}

	public void setScreenSz(int w, int h){

		width = w;
		height = h;
	}

	public void setWidth(int w){
		width = w;
	}

	public void setHeight(int h){
		height = h;
	}
	public int result_nav(int margin){

		return (margin * 88) / 640;
	}

	public int result_top(){

		float w = TOP_BANNER_W;
		float h = TOP_BANNER_H;

		// Example: a width of 1080 gives 1080/640=1.6875, times 100, which is 168; result_btm
		// gives 77.
		float x = width/ w;

		return (int) (x * h);
	}

	public int result_btm(){

		float w = BTM_BANNER_W;
		float h = BTM_BANNER_H;

		float x = width/ w;

		return (int) (x * h);
	}
}
