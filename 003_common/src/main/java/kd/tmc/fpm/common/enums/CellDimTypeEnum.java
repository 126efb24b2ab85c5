/*
 * Names four dimension groups a cell can carry; the constants hold no data.
 */
package kd.tmc.fpm.common.enums;

public enum CellDimTypeEnum {

	ROWDIMS,
	COLDIMS,
	DATADIMS,
	EXTDIMS
}
