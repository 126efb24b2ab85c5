/*
 * Maps the command strings "deleteRow" and "insertRows" to constants that also carry a label,
 * which getName loads through the bridge on each call. getExecCmdEnum scans the constants for an
 * exact, case-sensitive match and returns null when none matches, including for a null argument.
 */
package kd.tmc.fpm.spread.widget;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AskExecuteCmdEnum {
	
	DELETEROWS("deleteRow",new MultiLangEnumBridge("删除行","AskExecuteCmdEnum_0","tmc-fpm-common")),
	INSERTROWS("insertRows",new MultiLangEnumBridge("添加行","AskExecuteCmdEnum_1","tmc-fpm-common"));
	
	private String cmd;					// 命令
	private MultiLangEnumBridge name;	// 命令名称
	
	AskExecuteCmdEnum(String cmd, MultiLangEnumBridge name) {
		this.cmd = cmd;
		this.name = name;
	}

	public String getCmd() {
		return cmd;
	}

	public String getName() {
		return name.loadKDString();
	}
	
	public static AskExecuteCmdEnum getExecCmdEnum(String cmd) {
		AskExecuteCmdEnum[] values = AskExecuteCmdEnum.values();
		for (AskExecuteCmdEnum value : values) {
			if (value.getCmd().equals(cmd)) {
				return value;
			}
		}
		
		return null;
	}
}
