/*
 * Integer codes for single, config and delete clicks on a row.
 */
package ntil.hikari;

public class RowEvent {
	static final int SINGLE_CLICK = 0;
	static final int CONFIG_CLICK = 1;
	static final int DELETE_CLICK = 2;

}
