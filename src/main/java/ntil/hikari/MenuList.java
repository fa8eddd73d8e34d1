/*
 * Integer codes for the four menu entries, numbered 0 to 3.
 */
package ntil.hikari;

public interface MenuList {
	
	int PARAMS		= 0;
	int WIFISET		= 1;
	int ALMREC		= 2;
	int ABOUT		= 3;
}
