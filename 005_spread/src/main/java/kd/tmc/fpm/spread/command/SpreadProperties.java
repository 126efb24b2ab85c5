/*
 * Maps each command sent to a front-end spreadsheet grid, and the JSON parameter keys that command
 * takes, to fixed string names. Every command enum's constants override getKey to return the name
 * of one shared static SpreadProperty instance. Each such enum therefore reads as the command key
 * in its first constant, followed by the parameter keys that command uses. SpreadProperty pairs
 * each key with a localized description from ResManager.loadKDString, built once when that nested
 * class is first initialized. Two enums carry no key mapping at all and offer only their constant
 * identifiers.
 */
package kd.tmc.fpm.spread.command;

import kd.bos.dataentity.resource.ResManager;

/**
 * 前端表格指责枚举及指定值等属性定义
 * 
 */
public class SpreadProperties {
	
	// 更新表格内容方式参数
	public enum UpdataValueMethod {
		/**
		 * Because getKey reads SpreadProperty.updataValue.name, the command key returned is the
		 * literal updataValue, while R, C and V resolve to the single-letter keys r, c and v. The
		 * first getKey call anywhere initializes SpreadProperty. That runs every one of its static
		 * initializers in declaration order, so every loadKDString call happens at that moment and
		 * never again on later lookups.
		 */
		UPDATAVALUE { @Override public String getKey() { return SpreadProperty.updataValue.name;} },
		/**
		 * R, C and similar constants recur in many enums, but each returns the same shared
		 * SpreadProperty.r instance. Editing that one constructor literal therefore renames the
		 * start-row key for every command at once.
		 */
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		V { @Override public String getKey() { return SpreadProperty.v.name;} };
		public abstract String getKey();
	}
	
	// 插入行、列的方式参数
	public enum FieldInsertMethod {
		/**
		 * FieldInsertMethod addresses a selected range through range, r, c, rc and cc, while
		 * InsertMethod below has no location keys. Per the property descriptions, COUNT gives how
		 * many rows or columns to insert and STYLEINDEX names which row or column the inserted
		 * ones take their style from.
		 */
		FIELDINSERTROW { @Override public String getKey() { return SpreadProperty.fieldInsertRow.name;} },
		FIELDINSERTCOL { @Override public String getKey() { return SpreadProperty.fieldInsertCol.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} },
		/**
		 * INDEX and COUNT map to the generic index and count keys. SetColumnsWidthMethod and
		 * SetRowsHeightMethod reuse the same index instance, so the string index means a
		 * coordinate whichever command carries it.
		 */
		INDEX { @Override public String getKey() { return SpreadProperty.index.name;} },
		COUNT { @Override public String getKey() { return SpreadProperty.count.name;} },
		STYLEINDEX { @Override public String getKey() { return SpreadProperty.styleIndex.name;} };
		public abstract String getKey();
	}
	
	// 插入行、列的方式参数
	public enum InsertMethod {
		/**
		 * The keys differ from the constant and field names: INSERTROW returns insertRow and
		 * INSERTCOL returns insertCol, read from the fields AddRows and AddCols. This enum defines
		 * no parameter keys of its own.
		 */
		INSERTROW { @Override public String getKey() { return SpreadProperty.AddRows.name;} },
		INSERTCOL { @Override public String getKey() { return SpreadProperty.AddCols.name;} };
		public abstract String getKey();
	}
	
	// 追加行、列的方式参数
	public enum AppendMethod {
		/**
		 * APPENDROW resolves to appendRows and APPRNDCOL to appendCols. The constant spelling
		 * never feeds the key, so renaming the identifier would break Java references to it but
		 * would not change the string returned.
		 */
		APPENDROW { @Override public String getKey() { return SpreadProperty.AppendRows.name;} },
		APPRNDCOL { @Override public String getKey() { return SpreadProperty.AppendCols.name;} };
		public abstract String getKey();
	}
	
	// 删除行、列的方式参数
	public enum FieldDelMethod {
		/**
		 * Field names and key strings diverge: FIELDDELROW returns fieldDeleteRow and FIELDDELCOL
		 * returns fieldDeleteCol. The key is always the literal passed to the SpreadProperty
		 * constructor, never the field identifier. Unlike FieldInsertMethod, this enum offers no
		 * RC, CC, COUNT or STYLEINDEX keys.
		 */
		FIELDDELROW { @Override public String getKey() { return SpreadProperty.fieldDelRow.name;} },
		FIELDDELCOL { @Override public String getKey() { return SpreadProperty.fieldDelCol.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		INDEX { @Override public String getKey() { return SpreadProperty.index.name;} };
		public abstract String getKey();
	}
	
	// 删除行、列的方式参数
	public enum DelMethod {
		/**
		 * DELROW and DELCOL return deleteRow and deleteCol. These are different strings from the
		 * fieldDeleteRow and fieldDeleteCol keys of FieldDelMethod, so the two enums name separate
		 * commands.
		 */
		DELROW { @Override public String getKey() { return SpreadProperty.DelRows.name;} },
		DELCOL { @Override public String getKey() { return SpreadProperty.DelCols.name;} };
		public abstract String getKey();
	}
	
	// 设置单元格样式的方式参数
	public enum SetCellStyleMethod{
		/**
		 * Style attributes use abbreviated keys. For example, BACKCOLOR.getKey() follows
		 * SpreadProperty.backColor and returns bkc; likewise HORIZONTALALIGN returns ha,
		 * DIRECTIONALIGN va, FORMAT fm, LOCK l and TEXTDECORATION td. The location keys range, r,
		 * c, rc and cc are the same shared instances the other range commands use.
		 */
		SETCELLSTYLE { @Override public String getKey() { return SpreadProperty.setCellStyle.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} },
		STYLE { @Override public String getKey() { return SpreadProperty.style.name;} },
		BACKCOLOR { @Override public String getKey() { return SpreadProperty.backColor.name;} },
		HORIZONTALALIGN { @Override public String getKey() { return SpreadProperty.horizontalAlign.name;} },
		DIRECTIONALIGN { @Override public String getKey() { return SpreadProperty.directionAlign.name;} },
		FORMAT { @Override public String getKey() { return SpreadProperty.format.name;} },
		WW { @Override public String getKey() { return SpreadProperty.ww.name;} },
		STF { @Override public String getKey() { return SpreadProperty.stf.name;} },
		TI { @Override public String getKey() { return SpreadProperty.ti.name;} },
		/**
		 * BORDER, BORDERCOLOR and BORDERSTYLE map to bl, blc and bls. Their descriptions show bl
		 * holding a blc list and a bls list of four entries each, with line styles such as thin,
		 * thick and medium.
		 */
		BORDER { @Override public String getKey() { return SpreadProperty.border.name;} },
		BORDERCOLOR { @Override public String getKey() { return SpreadProperty.borderColor.name;} },
		BORDERSTYLE { @Override public String getKey() { return SpreadProperty.borderStyle.name;} },
		FORECOLOR { @Override public String getKey() { return SpreadProperty.foreColor.name;} },
		/**
		 * FONT returns f, the same string that SetFormulaMethod.F returns through the separate
		 * field SpreadProperty.f. Which meaning of f applies depends on the command the key
		 * accompanies.
		 */
		FONT { @Override public String getKey() { return SpreadProperty.font.name;} },
		LOCK { @Override public String getKey() { return SpreadProperty.lock.name;} },
		TEXTDECORATION { @Override public String getKey() { return SpreadProperty.textDecoration.name;} };
		public abstract String getKey();
	}
	
	// 重置单元格的方式参数
	public enum ResetCellMethod {
		/**
		 * Apart from the command key resetCell, this enum has only the location keys range, r, c,
		 * rc and cc. ClearCellsStyleMethod and SetSpanMethod use the same set.
		 */
		RESETCELL { @Override public String getKey() { return SpreadProperty.resetCell.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} };
		public abstract String getKey();
	}
	
	// 设置F7类型单元格
	public enum SetF7TypeCellMethod {
		/**
		 * SETF7TYPECELL returns setFListCell, a literal unrelated to the constant name. Per the
		 * descriptions, SELECTTYPE takes 0 for single-dimension and 1 for multi-dimension lookup,
		 * DISPLAYSTYLE returns dst where 1 means drop-down, and LOCKCLICKABLE says whether a
		 * locked cell's F7 may still open.
		 */
		SETF7TYPECELL { @Override public String getKey() { return SpreadProperty.setF7TypeCell.name;} },
		/**
		 * CELL returns the lowercase key cell from the uppercase field SpreadProperty.CELL.
		 * SetCustomFormulaCellMethod.CELL reads the same instance.
		 */
		CELL { @Override public String getKey() { return SpreadProperty.CELL.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} },
		SELECTTYPE { @Override public String getKey() { return SpreadProperty.selectType.name;} },
		LOCKCLICKABLE { @Override public String getKey() { return SpreadProperty.lockClickable.name;} },
		DISPLAYSTYLE { @Override public String getKey() { return SpreadProperty.displayStyle.name;} };
		public abstract String getKey();
	}
	
	// 设置前端Spread表格的json
	public enum SetSpreadJsonMethod {
		/**
		 * Defines only the command key setSpreadJson and no parameter keys.
		 */
		SETSPREADJSON { @Override public String getKey() { return SpreadProperty.setSpreadJson.name;} };
		public abstract String getKey();
	}
	
	// 注册spread自定义公式
	public enum RegisterCustomFormulaMethod {
		/**
		 * REGISTERCUSTOMFORMULA returns registerCustomFormula, and FORMULANAME and ARGSNUM return
		 * formulaName and argsNum. RETURENTYPE returns returnType, whose description gives 1 for a
		 * numeric result and 2 for a string.
		 */
		REGISTERCUSTOMFORMULA { @Override public String getKey() { return SpreadProperty.registerCustomFormula.name;} },
		FORMULANAME { @Override public String getKey() { return SpreadProperty.formulaName.name;} },
		ARGSNUM { @Override public String getKey() { return SpreadProperty.argsNum.name;} },
		RETURENTYPE { @Override public String getKey() { return SpreadProperty.returnType.name;} },
		DESCRIPTIONIFNO { @Override public String getKey() { return SpreadProperty.descriptionInfo.name;} },
		/**
		 * DESCRIPTION and NAME read fields named description2 and name2 because SpreadProperty
		 * already declares instance fields name and description. Java forbids a second field with
		 * the same name in one class, yet the keys these constants return are still description
		 * and name.
		 */
		DESCRIPTION { @Override public String getKey() { return SpreadProperty.description2.name;} },
		PARAMETERS { @Override public String getKey() { return SpreadProperty.parameters.name;} },
		/**
		 * The key name is also produced by SpreadProperty.tname and SpreadProperty.itemName. Three
		 * distinct instances thus return the identical string name, each with its own description.
		 */
		NAME { @Override public String getKey() { return SpreadProperty.name2.name;} };
		public abstract String getKey();
	}
	
	// 设置单元格格式为公式格式
	public enum SetCustomFormulaCellMethod {
		/**
		 * Offers a cell key or r and c coordinates, but no range, rc or cc keys. Its keys can
		 * therefore express a starting position but not a span.
		 */
		SETCUSTOMFORMULACELL { @Override public String getKey() { return SpreadProperty.setCustomFormulaCell.name;} },
		CELL { @Override public String getKey() { return SpreadProperty.CELL.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} };
		public abstract String getKey();
	}
	
	// 设置公式
	public enum SetFormulaMethod {
		/**
		 * SETFORMULA returns setFormula, along with r, c and f. This f comes from
		 * SpreadProperty.f, described as the formula, and is a separate instance from the style
		 * key f produced by SpreadProperty.font.
		 */
		SETFORMULA { @Override public String getKey() { return SpreadProperty.setFormula.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		F { @Override public String getKey() { return SpreadProperty.f.name;} };
		public abstract String getKey();
	}
	
	/**
	 * GETSPREADMETHOD returns getSpreadJson. CALLBACK and INVOKEMETHOD return callback and
	 * invokemethod, all lowercase, described as the grid component's receiving method and the
	 * plugin interface to call back. CALLBACK recurs in CallBackActionMethod,
	 * AddContextMenuItemsMethod and setHyperLinkCellMethod, and INVOKEMETHOD in
	 * CallBackActionMethod and setHyperLinkCellMethod.
	 */
	public enum GetSpreadJsonMethod {
		GETSPREADMETHOD { @Override public String getKey() { return SpreadProperty.getSpreadJson.name;} },
		CALLBACK { @Override public String getKey() { return SpreadProperty.callBack.name;} },
		INVOKEMETHOD { @Override public String getKey() { return SpreadProperty.invokeMethod.name;} };
		public abstract String getKey();
	}
	
	/**
	 * SETSELECTIONS returns setSelections, with r, c, rc and cc and no range key. rc and cc are
	 * described as the number of rows and columns spanned. A selection starting at row 2, column 3
	 * and covering 4 rows by 1 column would therefore be r=2, c=3, rc=4, cc=1.
	 */
	public enum SetSelectionsMethod {
		SETSELECTIONS { @Override public String getKey() { return SpreadProperty.setSelections.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} };
		public abstract String getKey();
	}
	
	// 设置列宽指令
	public enum SetColumnsWidthMethod{
		/**
		 * SetColumnsWidthMethod and SetRowsHeightMethod share index and num. index is described as
		 * the row or column coordinate and num as the length, so the same two keys serve for both
		 * widths and heights.
		 */
		SETCOLUMNSWIDTH { @Override public String getKey() { return SpreadProperty.setColumnsWidth.name;} },
		INDEX { @Override public String getKey() { return SpreadProperty.index.name;} },
		NUM { @Override public String getKey() { return SpreadProperty.num.name;} };
		public abstract String getKey();
	}
	
	// 设置行高指令
	public enum SetRowsHeightMethod{
		SETROWSHEIGHT { @Override public String getKey() { return SpreadProperty.setRowsHeight.name;} },
		INDEX { @Override public String getKey() { return SpreadProperty.index.name;} },
		NUM { @Override public String getKey() { return SpreadProperty.num.name;} };
		public abstract String getKey();
	}
	
	// 锁定属性与指令
	public enum LockSheetMethod{
		/**
		 * The spelling LOACKSHEET does not affect the key, which is lockSheet. UNLOACKSHEET,
		 * LOACKCELL and UNLOACKCELL likewise return unlockSheet, lockCell and unlockCell. The two
		 * sheet commands take no parameter keys.
		 */
		LOACKSHEET { @Override public String getKey() { return SpreadProperty.lockSheet.name;} };
		public abstract String getKey();
	}
	
	// 解锁属性与指令
	public enum UnLockSheetMethod{
		UNLOACKSHEET { @Override public String getKey() { return SpreadProperty.unlockSheet.name;} };
		public abstract String getKey();
	}
	
	// 锁定单元格属性与指令
	public enum LockCellMethod{
		/**
		 * Cell locking uses r, c, rc and cc with no range key. SetCellStyleMethod separately
		 * offers a LOCK key l, which carries a lock flag such as true inside a style.
		 */
		LOACKCELL { @Override public String getKey() { return SpreadProperty.lockCell.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} };
		public abstract String getKey();
	}
	
	// 解锁单元格属性与指令
	public enum UnlockCellMethod{
		UNLOACKCELL { @Override public String getKey() { return SpreadProperty.unlockCell.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} };
		public abstract String getKey();
	}
	
	// 冻结单元格属性与指令
	public enum SetFrozenSheetMethod{
		/**
		 * FROZENSHEET uses r and c plus tr and tc, described as the positions of a second row and
		 * column freeze line with default 0. flc is the freeze-line colour, with default red, and
		 * si the sheet index, with default 0.
		 */
		FROZENSHEET { @Override public String getKey() { return SpreadProperty.frozenSheet.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		TR { @Override public String getKey() { return SpreadProperty.tr.name;} },
		TC { @Override public String getKey() { return SpreadProperty.tc.name;} },
		FLC { @Override public String getKey() { return SpreadProperty.flc.name;} },
		SI { @Override public String getKey() { return SpreadProperty.si.name;} };
		public abstract String getKey();
	}
	
	// 导出excel文件
	public enum ExportExcelFileMethod{
		/**
		 * FILENAME maps to fileName, the same instance BatchExportExcelFiles.FILENAME reads.
		 */
		EXPORTEXCELFILE { @Override public String getKey() { return SpreadProperty.exportExcelFile.name;} },
		FILENAME { @Override public String getKey() { return SpreadProperty.fileName.name;} };
		public abstract String getKey();
	}
	public enum BatchExportExcelFiles{
		/**
		 * BATCHEXPORTEXCELFILES returns batchExportExcelFiles in camel case, even though the field
		 * identifier is all lowercase. DATA maps to data.
		 */
		BATCHEXPORTEXCELFILES  { @Override public String getKey() { return SpreadProperty.batchexportexcelfiles.name;} },
		FILENAME { @Override public String getKey() { return SpreadProperty.fileName.name;} },
		DATA { @Override public String getKey() { return SpreadProperty.data.name;} };
		public abstract String getKey();
	}
	
	// 锁定工具栏
	public enum LockToolbarItemsMethod {
		/**
		 * LockToolbarItemsMethod, HideContextMenuItemsMethod and ControlToolbarItems each pair the
		 * name key from SpreadProperty.tname with a flag key: isLock, isHide or isCtl
		 * respectively. The descriptions frame each flag as a yes-or-no choice.
		 */
		LOCKTOOLBARITEMS { @Override public String getKey() { return SpreadProperty.lockToolbarItems.name;} },
		NAME { @Override public String getKey() { return SpreadProperty.tname.name;} },
		ISLOCK { @Override public String getKey() { return SpreadProperty.isLock.name;} };
		public abstract String getKey();
	}
	
	// 隐藏表格右键菜单
	public enum HideContextMenuItemsMethod {
		HIDECONTEXTMENUITEMS { @Override public String getKey() { return SpreadProperty.hideContextMenuItems.name;} },
		NAME { @Override public String getKey() { return SpreadProperty.tname.name;} },
		ISHIDE { @Override public String getKey() { return SpreadProperty.isHide.name;} };
		public abstract String getKey();
	}
	
	// 设置回调函数的方式参数
	public enum CallBackActionMethod{
		/**
		 * CALLBACKACTION returns callbackAction with a lowercase b, although the constant and
		 * field spell it CallBack. Only the constructor literal decides the key.
		 */
		CALLBACKACTION { @Override public String getKey() { return SpreadProperty.callBackAction.name;} },
		CALLBACK { @Override public String getKey() { return SpreadProperty.callBack.name;} },
		INVOKEMETHOD { @Override public String getKey() { return SpreadProperty.invokeMethod.name;} };
		public abstract String getKey();
	}
	
	// 设置状态栏中间的文本
	public enum SetDisplayCenterTextMethod{
		/**
		 * SETDISPALYCENTERTEXT returns setDisplayCenterText with one text key.
		 * SetDisplayContentMethod, AddContextMenuItemsMethod and setHyperLinkCellMethod read that
		 * same text instance.
		 */
		SETDISPALYCENTERTEXT { @Override public String getKey() { return SpreadProperty.setDisplayCenterText.name;} },
		TEXT { @Override public String getKey() { return SpreadProperty.text.name;} };
		public abstract String getKey();
	}
	
	// 指示状态栏中哪些部分需要显示
	public enum SetDisplayContentMethod{
		SETDISPALYCONTENT { @Override public String getKey() { return SpreadProperty.setDisplayContent.name;} },
		TEXT { @Override public String getKey() { return SpreadProperty.text.name;} },
		/**
		 * These lowercase constants map one-to-one to status-bar keys of the same spelling. Per
		 * the descriptions, key names a status-bar area, s its style, w its width, fc its font
		 * colour and gr its layout. SetShortcutKey.KEY returns this same key instance.
		 */
		key { @Override public String getKey() { return SpreadProperty.key.name;} },
		s { @Override public String getKey() { return SpreadProperty.s.name;} },
		w { @Override public String getKey() { return SpreadProperty.w.name;} },
		fc { @Override public String getKey() { return SpreadProperty.fc.name;} },
		gr { @Override public String getKey() { return SpreadProperty.gr.name;} };
		public abstract String getKey();
	}
	
	// 关闭spread表格工具栏
	public enum CloseToolBar{
		/**
		 * Holds only the command key closeToolbar, spelled with a lowercase b unlike the field
		 * closeToolBar.
		 */
		CLOSETOOLBAR { @Override public String getKey() { return SpreadProperty.closeToolBar.name;} };
		public abstract String getKey();
	}
	
	// 自适应列宽
	public enum AutoFitColumns{
		/**
		 * AutoFitColumns takes c and si, and AutoFitRows below takes r and si. si is the shared
		 * sheet-index key with default 0, reused by SetFrozenSheetMethod, SetColumnsVisible and
		 * SetRowsVisible.
		 */
		AUTOFITCOLUMNS { @Override public String getKey() { return SpreadProperty.autoFitColumns.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		SI { @Override public String getKey() { return SpreadProperty.si.name;} };
		public abstract String getKey();
	}
	
	// 自适应行宽
	public enum AutoFitRows{
		AUTOFITROWS { @Override public String getKey() { return SpreadProperty.autoFitRows.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		SI { @Override public String getKey() { return SpreadProperty.si.name;} };
		public abstract String getKey();
	}
	
	// 设置表格剪切板,复制粘贴选项
	public enum SetWorkbookOptions{
		/**
		 * One constant bears the enum's own name. Java allows this because a type and its
		 * constants live in separate namespaces, but references must be written
		 * SetWorkbookOptions.SetWorkbookOptions. The defaultDragFillType description lists 0 copy
		 * cells, 1 fill as a series, 2 formatting only, 3 fill without formatting and 5 default.
		 */
		SetWorkbookOptions { @Override public String getKey() { return SpreadProperty.setWorkbookOptions.name;} },
		AllowCopyPasteExcelStyle { @Override public String getKey() { return SpreadProperty.allowCopyPasteExcelStyle.name;} },
		allowExtendPasteRange { @Override public String getKey() { return SpreadProperty.allowExtendPasteRange.name;} },
		defaultDragFillType { @Override public String getKey() { return SpreadProperty.defaultDragFillType.name;} },
		/**
		 * IsProtected returns isProtected, the same instance SetWorkSheetOptions.ISPROTECTED
		 * returns, so both option commands use one protection key name.
		 */
		IsProtected { @Override public String getKey() { return SpreadProperty.isProtected.name;} };
		public abstract String getKey();
	}
	public enum SetWorkSheetOptions{
		/**
		 * SETWORKSHEETOPTIONS returns setWorksheetOptions, with a lowercase s unlike the field.
		 * CLIPBOARDOPTIONS returns clipBoardOptions, whose description lists paste modes 0
		 * default, 1 values, 2 formatting and 3 formulas.
		 */
		SETWORKSHEETOPTIONS { @Override public String getKey() { return SpreadProperty.setWorkSheetOptions.name;} },
		OPTIONS { @Override public String getKey() { return SpreadProperty.options.name;} },
		CLIPBOARDOPTIONS { @Override public String getKey() { return SpreadProperty.clipBoardOptions.name;} },
		ISPROTECTED { @Override public String getKey() { return SpreadProperty.isProtected.name;} };
		public abstract String getKey();
	}
	
	// 合并单元格
	public enum SetSpanMethod {
		/**
		 * Uses range plus r, c, rc and cc, as ClearCellsStyleMethod below does. A merge covering
		 * rows 1 to 3 and columns 0 to 1 would be r=1, c=0, rc=3, cc=2.
		 */
		SETSPAN { @Override public String getKey() { return SpreadProperty.setSpan.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} };
		public abstract String getKey();
	}
	
	//清除单元格样式
	public enum ClearCellsStyleMethod {
		CLEARCELLSSTYLE { @Override public String getKey() { return SpreadProperty.clearCellsStyle.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} };
		public abstract String getKey();
	}
	
	//注册快捷键
	public enum SetShortcutKey {
		/**
		 * SETSHORTCUTKEY returns setShortcutKey and COMMANDNAME returns commandName. KEY returns
		 * the string key through SpreadProperty.key. SpreadProperty.shortkey holds the same
		 * string, described as the keyboard ASCII code. CTRL, SHIFT, ALT and META are described as
		 * whether each modifier is held.
		 */
		SETSHORTCUTKEY { @Override public String getKey() { return SpreadProperty.SetShortcutKey.name;} },
		COMMANDNAME { @Override public String getKey() { return SpreadProperty.commandName.name;} },
		KEY { @Override public String getKey() { return SpreadProperty.key.name;} },
		CTRL { @Override public String getKey() { return SpreadProperty.ctrl.name;} },
		SHIFT { @Override public String getKey() { return SpreadProperty.shift.name;} },
		ALT { @Override public String getKey() { return SpreadProperty.alt.name;} },
		META { @Override public String getKey() { return SpreadProperty.meta.name;} };
		public abstract String getKey();
	}
	
	// 同步前端指定范围内的数据
	public enum GetRangeValues {
		/**
		 * GETRANGEVALUES returns getRangeValues with the usual location keys. Its description says
		 * data in the range is synced from the front end to the back end through an updateValue
		 * command.
		 */
		GETRANGEVALUES { @Override public String getKey() { return SpreadProperty.getRangeValues.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} };
		public abstract String getKey();
	}
	
	/**
	 * SetColumnsVisible and SetRowsVisible take an integer array of indices under cols or rows, a
	 * value key holding true or false to show or hide, and si for the sheet.
	 */
	public enum SetColumnsVisible
	{
		SETCOLUMNSVISIBLE { @Override public String getKey() { return SpreadProperty.setColumnsVisible.name;} },
		COLS { @Override public String getKey() { return SpreadProperty.cols.name;} },
		VALUE { @Override public String getKey() { return SpreadProperty.value.name;} },
		SI { @Override public String getKey() { return SpreadProperty.si.name;} };
		public abstract String getKey();
	}
	
	// 显示或隐藏指定的行
	public enum SetRowsVisible
	{
		SETROWSVISIBLE { @Override public String getKey() { return SpreadProperty.setRowsVisible.name;} },
		ROWS { @Override public String getKey() { return SpreadProperty.rows.name;} },
		VALUE { @Override public String getKey() { return SpreadProperty.value.name;} },
		SI { @Override public String getKey() { return SpreadProperty.si.name;} };
		public abstract String getKey();
	}
	
	// javascript对象的属性定义
	static class SpreadProperty {
		
		/**
		 * The key string that getKey returns. Several instances may hold the same string, as with
		 * name, f and key.
		 */
		private String name;
		/**
		 * Localized text obtained from ResManager.loadKDString during static initialization.
		 * getKey never returns it; only getDescription does.
		 */
		private String description;
		
		// 更新表格内容的行列范围及内容
		private static SpreadProperty updataValue = new SpreadProperty("updataValue", ResManager.loadKDString("更新单元格内容","SpreadProperties_0","tmc-fpm-spread",new Object[0]));
		
		// 插入删除行、列的属性与指令
		private static SpreadProperty fieldInsertRow = new SpreadProperty("fieldInsertRow", ResManager.loadKDString("插入选择范围内行，选择行下移","SpreadProperties_1","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty fieldInsertCol = new SpreadProperty("fieldInsertCol", ResManager.loadKDString("插入选择范围内列，选择列右移","SpreadProperties_2","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty fieldDelRow = new SpreadProperty("fieldDeleteRow", ResManager.loadKDString("删除选择范围内行，选择行上移","SpreadProperties_3","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty fieldDelCol = new SpreadProperty("fieldDeleteCol", ResManager.loadKDString("删除选择范围内列，选择列左移","SpreadProperties_4","tmc-fpm-spread",new Object[0]));
		
		// 插入删除行、列的属性与指令
		private static SpreadProperty AddRows = new SpreadProperty("insertRow", ResManager.loadKDString("插入指定行，选择行下移","SpreadProperties_5","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty AddCols = new SpreadProperty("insertCol", ResManager.loadKDString("插入指定列，选择列右移","SpreadProperties_6","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty AppendRows = new SpreadProperty("appendRows", ResManager.loadKDString("在工作表尾部追加行","SpreadProperties_7","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty AppendCols = new SpreadProperty("appendCols", ResManager.loadKDString("在工作表尾部追加列","SpreadProperties_8","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty DelRows = new SpreadProperty("deleteRow", ResManager.loadKDString("删除选择行，选择行上移","SpreadProperties_9","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty DelCols = new SpreadProperty("deleteCol", ResManager.loadKDString("删除选择列，选择列左移","SpreadProperties_10","tmc-fpm-spread",new Object[0]));
		
		// 设置表格样式的属性和指令
		private static SpreadProperty setCellStyle = new SpreadProperty("setCellStyle", ResManager.loadKDString("设置表格样式方法","SpreadProperties_11","tmc-fpm-spread",new Object[0]));
		
		// 设置表格样式为下拉表格
		private static SpreadProperty setF7TypeCell = new SpreadProperty("setFListCell", ResManager.loadKDString("设置单元格F7格式","SpreadProperties_12","tmc-fpm-spread",new Object[0]));
		
		// 重置区域
		private static SpreadProperty resetCell = new SpreadProperty("resetCell", ResManager.loadKDString("重置单元格格式","SpreadProperties_13","tmc-fpm-spread",new Object[0]));
		
		// 设置json
		private static SpreadProperty setSpreadJson = new SpreadProperty("setSpreadJson", ResManager.loadKDString("设置初始化表格的json内容","SpreadProperties_14","tmc-fpm-spread",new Object[0]));
		
		// 注册spread自定义公式
		private static SpreadProperty registerCustomFormula = new SpreadProperty("registerCustomFormula", ResManager.loadKDString("注册spread自定义公式","SpreadProperties_15","tmc-fpm-spread",new Object[0]));
		
		// 设置单元格公式格式
		private static SpreadProperty setCustomFormulaCell = new SpreadProperty("setCustomFormulaCell", ResManager.loadKDString("设置单元格公式格式，带公式图标","SpreadProperties_16","tmc-fpm-spread",new Object[0]));
		
		// 设置公式
		private static SpreadProperty setFormula = new SpreadProperty("setFormula", ResManager.loadKDString("设置公式","SpreadProperties_17","tmc-fpm-spread",new Object[0]));
		
		// 获取前端json
		private static SpreadProperty getSpreadJson = new SpreadProperty("getSpreadJson", ResManager.loadKDString("获取前端spreadjson串","SpreadProperties_18","tmc-fpm-spread",new Object[0]));
		
		// 前段选中范围
		private static SpreadProperty setSelections = new SpreadProperty("setSelections", ResManager.loadKDString("设置前端spread选中范围","SpreadProperties_19","tmc-fpm-spread",new Object[0]));
		
		// 前端表格锁定属性与指令
		private static SpreadProperty lockSheet =  new SpreadProperty("lockSheet", ResManager.loadKDString("锁定页签","SpreadProperties_20","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty unlockSheet = new SpreadProperty("unlockSheet", ResManager.loadKDString("解锁页签","SpreadProperties_21","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty lockCell = new SpreadProperty("lockCell", ResManager.loadKDString("锁定单元格","SpreadProperties_22","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty unlockCell = new SpreadProperty("unlockCell", ResManager.loadKDString("解锁单元格","SpreadProperties_23","tmc-fpm-spread",new Object[0]));
		
		// 导出excel
		private static SpreadProperty exportExcelFile = new SpreadProperty("exportExcelFile", ResManager.loadKDString("前端spread表格导出excel文件","SpreadProperties_24","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty batchexportexcelfiles = new SpreadProperty("batchExportExcelFiles", ResManager.loadKDString("前端spread表格导出excel文件","SpreadProperties_24","tmc-fpm-spread",new Object[0]));
	
		// 锁定工具栏
		private static SpreadProperty lockToolbarItems = new SpreadProperty("lockToolbarItems",ResManager.loadKDString("锁定工具栏","SpreadProperties_25","tmc-fpm-spread",new Object[0]));
	
		// 隐藏表格右键菜单
		private static SpreadProperty hideContextMenuItems = new SpreadProperty("hideContextMenuItems",ResManager.loadKDString("隐藏表格右键菜单","SpreadProperties_26","tmc-fpm-spread",new Object[0]));
	
		// 设置回调函数
		private static SpreadProperty callBackAction = new SpreadProperty("callbackAction",ResManager.loadKDString("回调函数","SpreadProperties_27","tmc-fpm-spread",new Object[0]));
	
		// 设置行高与列宽
		private static SpreadProperty setColumnsWidth = new SpreadProperty("setColumnsWidth",ResManager.loadKDString("设置列宽","SpreadProperties_28","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty setRowsHeight = new SpreadProperty("setRowsHeight",ResManager.loadKDString("设置行高","SpreadProperties_29","tmc-fpm-spread",new Object[0]));
	
		// 设置状态栏
		private static SpreadProperty setDisplayCenterText = new SpreadProperty("setDisplayCenterText",ResManager.loadKDString("设置状态栏中间的文本","SpreadProperties_30","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty setDisplayContent = new SpreadProperty("setDisplayContent",ResManager.loadKDString("设置状态栏的文本","SpreadProperties_31","tmc-fpm-spread",new Object[0]));
	
		// 关闭spread工具栏
		private static SpreadProperty closeToolBar = new SpreadProperty("closeToolbar",ResManager.loadKDString("隐藏spread工具栏","SpreadProperties_32","tmc-fpm-spread",new Object[0]));
	
		// 自适应行宽与列宽
		private static SpreadProperty autoFitColumns = new SpreadProperty("autoFitColumns",ResManager.loadKDString("自适应列宽","SpreadProperties_33","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty autoFitRows = new SpreadProperty("autoFitRows",ResManager.loadKDString("自适应行宽","SpreadProperties_34","tmc-fpm-spread",new Object[0]));
		
		// 设置表格粘贴选择设置
		private static SpreadProperty setWorkbookOptions = new SpreadProperty("setWorkbookOptions",ResManager.loadKDString("设置表格粘贴选择设置，比如不粘贴excel的样式，值粘贴值","SpreadProperties_35","tmc-fpm-spread",new Object[0]));
		
		// 合并单元格
		private static SpreadProperty setSpan = new SpreadProperty("setSpan", ResManager.loadKDString("合并指定区域的单元格","SpreadProperties_36","tmc-fpm-spread",new Object[0]));
		
		// 清除单元格
		private static SpreadProperty clearCellsStyle = new SpreadProperty("clearCellsStyle", ResManager.loadKDString("清除单元格格式","SpreadProperties_37","tmc-fpm-spread",new Object[0]));
	
		// 注册快捷键
		private static SpreadProperty SetShortcutKey = new SpreadProperty("setShortcutKey", ResManager.loadKDString("设置spread快捷键，即注册快捷键","SpreadProperties_38","tmc-fpm-spread",new Object[0]));
		
		// 显示或隐藏指定的列
		private static SpreadProperty setColumnsVisible = new SpreadProperty("setColumnsVisible", ResManager.loadKDString("显示或隐藏指定的列","SpreadProperties_39","tmc-fpm-spread",new Object[0]));
	
		// 设置对应的工作表的参数
		private static SpreadProperty setWorkSheetOptions = new SpreadProperty("setWorksheetOptions", ResManager.loadKDString("设置对当前工作簿的保护","SpreadProperties_40","tmc-fpm-spread",new Object[0]));
		
		// 获取指定范围内的值
		private static SpreadProperty getRangeValues = new SpreadProperty("getRangeValues", ResManager.loadKDString("同步前端指定范围内数据到后端，调用updateValue指令","SpreadProperties_41","tmc-fpm-spread",new Object[0]));
		
		// 增加右键菜单项
		private static SpreadProperty addContextMenuItems = new SpreadProperty("addContextMenuItems", ResManager.loadKDString("增加右键菜单项","SpreadProperties_104","tmc-fpm-spread",new Object[0]));
		
		// 设置超链接
		private static SpreadProperty setHyperLinkCell = new SpreadProperty("setHyperLinkCell", ResManager.loadKDString("设置超链接单元格","SpreadProperties_105","tmc-fpm-spread",new Object[0]));
		
		// 表格区域定位属性
		
		// 开始行列、行列数
		private static SpreadProperty r = new SpreadProperty("r", ResManager.loadKDString("开始行号","SpreadProperties_42","tmc-fpm-spread",new Object[0]));
		/**
		 * Location keys shared by most range commands: r and c give the start row and column, and
		 * rc and cc give the number of rows and columns spanned.
		 */
		private static SpreadProperty c = new SpreadProperty("c", ResManager.loadKDString("开始列号","SpreadProperties_43","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty rc = new SpreadProperty("rc", ResManager.loadKDString("跨行数","SpreadProperties_44","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty cc = new SpreadProperty("cc", ResManager.loadKDString("跨列数","SpreadProperties_45","tmc-fpm-spread",new Object[0]));
		
		// 冻结行列
		private static SpreadProperty frozenSheet = new SpreadProperty("frozenSheet",ResManager.loadKDString("冻结行列","SpreadProperties_46","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty tr = new SpreadProperty("tr",ResManager.loadKDString("第二条行冻结线所在的位置，默认值0","SpreadProperties_47","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty tc = new SpreadProperty("tc",ResManager.loadKDString("第二条列冻结线所在的位置，默认值0","SpreadProperties_48","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty flc = new SpreadProperty("flc",ResManager.loadKDString("冻结线的颜色，默认值'red'","SpreadProperties_49","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty si = new SpreadProperty("si",ResManager.loadKDString("冻结行列，第几张表，默认值0","SpreadProperties_50","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty v = new SpreadProperty("v",ResManager.loadKDString("值","SpreadProperties_51","tmc-fpm-spread",new Object[0]));
		/**
		 * range is a key separate from r, c, rc and cc. Enums such as FieldInsertMethod expose
		 * both forms, while SetSelectionsMethod and LockCellMethod expose only the numeric four.
		 */
		private static SpreadProperty range = new SpreadProperty("range",ResManager.loadKDString("区域范围","SpreadProperties_52","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty index = new SpreadProperty("index",ResManager.loadKDString("选择行或列坐标","SpreadProperties_53","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty num = new SpreadProperty("num",ResManager.loadKDString("长度","SpreadProperties_54","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty count = new SpreadProperty("count",ResManager.loadKDString("操作数，如插入多少行或列","SpreadProperties_55","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty styleIndex = new SpreadProperty("styleIndex",ResManager.loadKDString("插入的行列继承哪行列样式","SpreadProperties_56","tmc-fpm-spread",new Object[0]));
		
		// 表格样式单元属性
		private static SpreadProperty style = new SpreadProperty("style",ResManager.loadKDString("样式","SpreadProperties_57","tmc-fpm-spread",new Object[0]));
		/**
		 * Style keys are short literals rather than the field names: backColor is bkc,
		 * horizontalAlign ha and directionAlign va. The descriptions give sample values such as a
		 * hex colour or 1.
		 */
		private static SpreadProperty backColor = new SpreadProperty("bkc",ResManager.loadKDString("背景色，如：#00ff00","SpreadProperties_58","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty horizontalAlign = new SpreadProperty("ha",ResManager.loadKDString("水平对齐方式，如：1","SpreadProperties_59","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty directionAlign = new SpreadProperty("va",ResManager.loadKDString("垂直对齐方式，如：1","SpreadProperties_60","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty border = new SpreadProperty("bl",ResManager.loadKDString("边框，如：bl{blc['','','',''],bls['','','','']}","SpreadProperties_117","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty borderColor = new SpreadProperty("blc",ResManager.loadKDString("边框颜色，如：blc{'','','',''}","SpreadProperties_118","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty borderStyle = new SpreadProperty("bls",ResManager.loadKDString("边框样式，如：bls{'thin','thick','medium',''}","SpreadProperties_119","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty foreColor = new SpreadProperty("frc",ResManager.loadKDString("前景色，如：#00ff00","SpreadProperties_120","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty font = new SpreadProperty("f",ResManager.loadKDString("字体，如：8pt,Serial","SpreadProperties_121","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty lock = new SpreadProperty("l",ResManager.loadKDString("锁定，如：true","SpreadProperties_122","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty textDecoration = new SpreadProperty("td",ResManager.loadKDString("文字下横线，如：1","SpreadProperties_122","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty format = new SpreadProperty("fm",ResManager.loadKDString("设置单元格格式，如：'0.00%'","SpreadProperties_61","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty ww = new SpreadProperty("ww",ResManager.loadKDString("设置单元格是否自动换行","SpreadProperties_62","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty stf = new SpreadProperty("stf",ResManager.loadKDString("指示内容是否收缩以适应","SpreadProperties_63","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty CELL = new SpreadProperty("cell",ResManager.loadKDString("单元格标识","SpreadProperties_64","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty selectType = new SpreadProperty("selectType",ResManager.loadKDString("F7单维度和多维度类型设置，为了支持模糊查询用，0：单维度 1：多维度","SpreadProperties_65","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty displayStyle = new SpreadProperty("dst",ResManager.loadKDString("显示风格，1为下拉","SpreadProperties_66","tmc-fpm-spread",new Object[0]));

		// 公式相关属性
		private static SpreadProperty formulaName = new SpreadProperty("formulaName",ResManager.loadKDString("注册公式名","SpreadProperties_67","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty argsNum = new SpreadProperty("argsNum", ResManager.loadKDString("公式参数个数","SpreadProperties_68","tmc-fpm-spread",new Object[0]));
		
		/**
		 * callBack and invokeMethod hold the literals callback and invokemethod, which differ in
		 * case from the Java identifiers.
		 */
		private static SpreadProperty callBack = new SpreadProperty("callback",ResManager.loadKDString("回调spread组件的接收方法","SpreadProperties_69","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty invokeMethod = new SpreadProperty("invokemethod",ResManager.loadKDString("回调插件plugin的接口","SpreadProperties_70","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty f = new SpreadProperty("f",ResManager.loadKDString("公式","SpreadProperties_71","tmc-fpm-spread",new Object[0]));
		
		private static SpreadProperty returnType = new SpreadProperty("returnType",ResManager.loadKDString("公式计算返回结果类型,1:数值 2:字符串","SpreadProperties_72","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty descriptionInfo = new SpreadProperty("descriptionInfo",ResManager.loadKDString("公式描述信息","SpreadProperties_73","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty description2 = new SpreadProperty("description",ResManager.loadKDString("公式描述","SpreadProperties_74","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty parameters = new SpreadProperty("parameters",ResManager.loadKDString("公式参数说明","SpreadProperties_75","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty name2 = new SpreadProperty("name",ResManager.loadKDString("公式参数key","SpreadProperties_76","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty fileName = new SpreadProperty("fileName",ResManager.loadKDString("文件名","SpreadProperties_77","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty tname = new SpreadProperty("name",ResManager.loadKDString("工具栏名或菜单名","SpreadProperties_78","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty isLock = new SpreadProperty("isLock",ResManager.loadKDString("锁定与否","SpreadProperties_79","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty isHide = new SpreadProperty("isHide",ResManager.loadKDString("隐藏与否","SpreadProperties_80","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty text = new SpreadProperty("text",ResManager.loadKDString("状态栏中间的文本","SpreadProperties_81","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty print = new SpreadProperty("Print",ResManager.loadKDString("打印","SpreadProperties_82","tmc-fpm-spread",new Object[0]));
		
		private static SpreadProperty controlToolbarItems = new SpreadProperty("controlToolbarItems",ResManager.loadKDString("设置需要跟后端交互的工具栏按钮","SpreadProperties_83","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty isCtl = new SpreadProperty("isCtl",ResManager.loadKDString("设置是否跟后端交互","SpreadProperties_84","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty key = new SpreadProperty("key",ResManager.loadKDString("状态栏各个区域","SpreadProperties_85","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty s = new SpreadProperty("s",ResManager.loadKDString("状态栏区域样式","SpreadProperties_86","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty w = new SpreadProperty("w",ResManager.loadKDString("状态栏区域样式宽度","SpreadProperties_87","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty fc = new SpreadProperty("fc",ResManager.loadKDString("状态栏区域样式字体颜色","SpreadProperties_88","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty gr = new SpreadProperty("gr",ResManager.loadKDString("状态栏区域样式布局","SpreadProperties_89","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty allowCopyPasteExcelStyle = new SpreadProperty("allowCopyPasteExcelStyle",ResManager.loadKDString("粘贴选项设置","SpreadProperties_90","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty commandName = new SpreadProperty("commandName",ResManager.loadKDString("快捷键命令名","SpreadProperties_91","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty shortkey = new SpreadProperty("key",ResManager.loadKDString("快捷键键盘ASCII","SpreadProperties_92","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty ctrl = new SpreadProperty("ctrl",ResManager.loadKDString("快捷键组合是否按下ctrl","SpreadProperties_93","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty shift = new SpreadProperty("shift",ResManager.loadKDString("快捷键组合是否按下shift","SpreadProperties_94","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty alt = new SpreadProperty("alt",ResManager.loadKDString("快捷键组合是否按下alt","SpreadProperties_95","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty meta = new SpreadProperty("meta",ResManager.loadKDString("快捷键组合是否按下meta","SpreadProperties_96","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty cols = new SpreadProperty("cols",ResManager.loadKDString("列的索引，整形数组","SpreadProperties_97","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty value = new SpreadProperty("value",ResManager.loadKDString("显示还是隐藏：true or false","SpreadProperties_98","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty options = new SpreadProperty("options",ResManager.loadKDString("选项","SpreadProperties_99","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty isProtected = new SpreadProperty("isProtected",ResManager.loadKDString("是否保护：true or false","SpreadProperties_100","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty clipBoardOptions = new SpreadProperty("clipBoardOptions",ResManager.loadKDString("spread的ctrlV粘贴选项：0(默认),1(值),2(格式),3(公式)","SpreadProperties_101","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty setRowsVisible = new SpreadProperty("setRowsVisible",ResManager.loadKDString("显示或隐藏指定的行","SpreadProperties_102","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty rows = new SpreadProperty("rows",ResManager.loadKDString("行的索引，整形数组","SpreadProperties_103","tmc-fpm-spread",new Object[0]));
	
		private static SpreadProperty items = new SpreadProperty("items",ResManager.loadKDString("右键菜单项内容","SpreadProperties_106","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty workArea = new SpreadProperty("workArea",ResManager.loadKDString("新增菜单项的作用区域","SpreadProperties_107","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty itemName = new SpreadProperty("name",ResManager.loadKDString("右键菜单项名称","SpreadProperties_108","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty allowExtendPasteRange = new SpreadProperty("allowExtendPasteRange",ResManager.loadKDString("指定如果粘贴范围不足以进行粘贴，是否扩展粘贴范围","SpreadProperties_109","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty defaultDragFillType = new SpreadProperty("defaultDragFillType",ResManager.loadKDString("表示拖默认的填充类型(复制单元格：0，以序列方式填充：1，仅填充格式：2，不带格式填充：3，默认：5)","SpreadProperties_109_1","tmc-fpm-spread",new Object[0]));
		
		private static SpreadProperty color = new SpreadProperty("color",ResManager.loadKDString("超链接的颜色","SpreadProperties_110","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty visitedColor = new SpreadProperty("visitedColor",ResManager.loadKDString("访问过的超链接的颜色","SpreadProperties_111","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty toolTip = new SpreadProperty("toolTip",ResManager.loadKDString("鼠标悬浮在超链接上的提示","SpreadProperties_112","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty ti = new SpreadProperty("ti",ResManager.loadKDString("缩进显示","SpreadProperties_113","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty data = new SpreadProperty("data",ResManager.loadKDString("样式","SpreadProperties_57","tmc-fpm-spread",new Object[0]));
		private static SpreadProperty lockClickable = new SpreadProperty("lockClickable",ResManager.loadKDString("允许锁定状态下的f7是否可以启动","SpreadProperties_114","tmc-fpm-spread",new Object[0]));

		
		/**
		 * Package-private constructor. Every instance is built by this class's own static
		 * initializers, which run in declaration order on first use of the class.
		 */
		SpreadProperty(String name, String description) {
			this.name = name;
			this.description = description;
		}
		/**
		 * Returns the same field that the enums read directly as SpreadProperty.x.name; both paths
		 * yield the constructor's literal.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the text captured at initialization, that is, whatever loadKDString returned
		 * then. Later calls never reload it.
		 */
		public String getDescription() {
			return description;
		}
		
	}
	
	/**
	 * Has no getKey, only identifiers. name() yields strings such as InsertRowAndCol or Print
	 * exactly as spelled, and ordinal() follows declaration order.
	 */
	public enum ToolbarItemNamesEnum{		
	      InsertRowAndCol,
	      DeleteRowAndCol,
	      LockCells,
	      UploadFile,
	      FrozenSheets,
	      SwitchView,
	      FontStyle,
	      FontDecoration,
	      ForeAndBackColor,
	      CellsBorder,
	      ClearCells,
	      CellsFormat,
	      WordWrap,
	      TextAlign,
	      TextIndent,
	      MergeCells,
	      Print;
	}
	/**
	 * Identifiers here are lowerCamelCase, for example pasteValuesFormatting, and name() returns
	 * them in that form. Like ToolbarItemNamesEnum, it has no key mapping.
	 */
	public enum ContextMenuItemNamesEnum{
		toggleComment,
		clearContents,
		filter,
		sort,
		hideRows,
		unhideRows,
		hideColumns,
		unhideColumns,
		insertComment,
		insertRows,
		insertColumns,
		deleteRows,
		deleteColumns,
		pasteOptions,
		pasteAll,
		pasteFormula,
		pasteValues,
		pasteFormatting,
		pasteValuesFormatting,
		pasteFormulaFormatting;
	}
	
	/**
	 * The enum and its first constant share the name ControlToolbarItems, which returns
	 * controlToolbarItems. NAME and ISCTL return name and isCtl.
	 */
	public enum ControlToolbarItems{
		ControlToolbarItems { @Override public String getKey() { return SpreadProperty.controlToolbarItems.name;} },
		NAME { @Override public String getKey() { return SpreadProperty.tname.name;} },
		ISCTL{ @Override public String getKey() { return SpreadProperty.isCtl.name;} };
		public abstract String getKey();
	}
	
	/**
	 * ADDCONTENTMENUITEMS returns addContextMenuItems, and ITEMS holds the menu entries. The NAME,
	 * TEXT and WORKAREA keys return name, text and workArea. NAME goes through
	 * SpreadProperty.itemName, a third instance whose key is name.
	 */
	public enum AddContextMenuItemsMethod {
		ADDCONTENTMENUITEMS { @Override public String getKey() { return SpreadProperty.addContextMenuItems.name;} },
		CALLBACK { @Override public String getKey() { return SpreadProperty.callBack.name;} },
		ITEMS { @Override public String getKey() { return SpreadProperty.items.name;} },
		NAME { @Override public String getKey() { return SpreadProperty.itemName.name;} },
		TEXT { @Override public String getKey() { return SpreadProperty.text.name;} },
		WORKAREA { @Override public String getKey() { return SpreadProperty.workArea.name;} };
		public abstract String getKey();
	}
	
	/**
	 * Combines the location keys, the callback keys and hyperlink-specific keys. VALUE reads the
	 * same SpreadProperty.value used for show or hide in SetColumnsVisible, and OPTIONS reads the
	 * options instance that SetWorkSheetOptions also uses.
	 */
	public enum setHyperLinkCellMethod {
		SETHYPERLINKCELL { @Override public String getKey() { return SpreadProperty.setHyperLinkCell.name;} },
		CALLBACK { @Override public String getKey() { return SpreadProperty.callBack.name;} },
		INVOKEMETHOD { @Override public String getKey() { return SpreadProperty.invokeMethod.name;} },
		RANGE { @Override public String getKey() { return SpreadProperty.range.name;} },
		R { @Override public String getKey() { return SpreadProperty.r.name;} },
		C { @Override public String getKey() { return SpreadProperty.c.name;} },
		RC { @Override public String getKey() { return SpreadProperty.rc.name;} },
		CC { @Override public String getKey() { return SpreadProperty.cc.name;} },
		OPTIONS { @Override public String getKey() { return SpreadProperty.options.name;} },
		TEXT { @Override public String getKey() { return SpreadProperty.text.name;} },
		VALUE { @Override public String getKey() { return SpreadProperty.value.name;} },
		/**
		 * COLOR, VISITEDCOLOR and TOOLTIP map to color, visitedColor and toolTip, described as the
		 * link colour, the visited-link colour and the tip shown on hover.
		 */
		COLOR { @Override public String getKey() { return SpreadProperty.color.name;} },
		VISITEDCOLOR { @Override public String getKey() { return SpreadProperty.visitedColor.name;} },
		TOOLTIP { @Override public String getKey() { return SpreadProperty.toolTip.name;} };
		public abstract String getKey();
	}
}
