/*
 * Lists toolbar features of the sheet widget, each pairing a display label with a PascalCase key
 * returned by getNumber. Most labels are localized through ResManager.loadKDString once, at enum
 * initialization. getValuesNoMerge returns every constant except MERGECELLS, in declaration order.
 */
package kd.tmc.fpm.spread.widget;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public enum ToolBarItemsEnum {

    FONTSTYLE(ResManager.loadKDString("字体样式", "ToolBarItemsEnum_0", "tmc-fpm-spread", new Object[0]), "FontStyle"),
    FONTDECORATION(ResManager.loadKDString("加粗、斜体、下划线", "ToolBarItemsEnum_1", "tmc-fpm-spread", new Object[0]), "FontDecoration"),
    FOREANDBACKCOLOR(ResManager.loadKDString("前后背景色", "ToolBarItemsEnum_2", "tmc-fpm-spread", new Object[0]), "ForeAndBackColor"),
    CELLSBORDER(ResManager.loadKDString("设置边框", "ToolBarItemsEnum_3", "tmc-fpm-spread", new Object[0]), "CellsBorder"),
    CLEARCELLS(ResManager.loadKDString("清除单元格", "ToolBarItemsEnum_4", "tmc-fpm-spread", new Object[0]), "ClearCells"),
    /**
     * The key here is "CellFormat", not "CellsFormat", so keys cannot be derived from constant
     * names.
     */
    CELLSFORMAT(ResManager.loadKDString("单元格格式", "ToolBarItemsEnum_5", "tmc-fpm-spread", new Object[0]), "CellFormat"),
    WORDWRAP(ResManager.loadKDString("自动换行", "ToolBarItemsEnum_6", "tmc-fpm-spread", new Object[0]), "WordWrap"),
    TEXTALIGN(ResManager.loadKDString("文本对齐", "ToolBarItemsEnum_7", "tmc-fpm-spread", new Object[0]), "TextAlign"),
    TEXTINDENT(ResManager.loadKDString("文本缩进", "ToolBarItemsEnum_8", "tmc-fpm-spread", new Object[0]), "TextIndent"),
    LOCKCELLS(ResManager.loadKDString("锁定单元格", "ToolBarItemsEnum_9", "tmc-fpm-spread", new Object[0]), "LockCells"),
    MERGECELLS(ResManager.loadKDString("合并单元格", "ToolBarItemsEnum_10", "tmc-fpm-spread", new Object[0]), "MergeCells"),
    INSERTROWANDCOL(ResManager.loadKDString("插入和删除行列", "ToolBarItemsEnum_11", "tmc-fpm-spread", new Object[0]), "InsertRowAndCol"),
    FROZENSHEETS(ResManager.loadKDString("冻结窗体", "ToolBarItemsEnum_12", "tmc-fpm-spread", new Object[0]), "FrozenSheets"),
    UPLOADFILE(ResManager.loadKDString("导入", "ToolBarItemsEnum_13", "tmc-fpm-spread", new Object[0]), "UploadFile"),
    SWITCHVIEW(ResManager.loadKDString("切换视图", "ToolBarItemsEnum_14", "tmc-fpm-spread", new Object[0]), "SwitchView"),
    PRINT(ResManager.loadKDString("打印", "ToolBarItemsEnum_15", "tmc-fpm-spread", new Object[0]), "Print"),
    SORTANDFILTER(ResManager.loadKDString("筛选", "ToolBarItemsEnum_16", "tmc-fpm-spread", new Object[0]), "SortAndFilter"),
    SETTING(ResManager.loadKDString("设置", "ToolBarItemsEnum_17", "tmc-fpm-spread", new Object[0]), "Setting"),
    VERTICALALIGN(ResManager.loadKDString("对齐方式", "ToolBarItemsEnum_18", "tmc-fpm-spread", new Object[0]), "VerticalAlign"),
    /**
     * EXPORTFILE passes a plain literal label instead of a ResManager lookup, so getName returns
     * that text unchanged.
     */
    EXPORTFILE("导出", "ExportFile")
    ;
	
  /**
   * Label text stored at initialization.
   */
  private String name;
  
  /**
   * Key returned by getNumber; it holds text, not a number.
   */
  private String number;
  
  private ToolBarItemsEnum(String name, String number) {
	  this.name = name;
	  this.number = number;
  }
  
  public String getName() {
	  return name;
  }
  
  /**
   * Sizes the list at one less than the constant count because exactly one constant, MERGECELLS,
   * is skipped: with 20 constants the list holds 19. Each call builds a new list, so a caller can
   * change it without affecting other callers.
   */
  public static List<ToolBarItemsEnum> getValuesNoMerge(){	  
	  List<ToolBarItemsEnum> values = new ArrayList<ToolBarItemsEnum>(ToolBarItemsEnum.values().length - 1);
	  for(ToolBarItemsEnum toolBarItemsEnum : ToolBarItemsEnum.values()) {
		  if(toolBarItemsEnum != MERGECELLS) {
			  values.add(toolBarItemsEnum);
		  }
	  }
	  return values;
  }
  
  public String getNumber() {
	  return number;
  }

}
