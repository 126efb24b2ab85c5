/*
 * Four plain display states with no fields or methods of their own.
 */
package kd.tmc.fpm.spread.widget;

public enum DisplayTypeEnum {
	
	NORMAR, WARNING, ERROR, MUSTRECORD

}
