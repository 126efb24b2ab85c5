/*
 * Lists right-click menu entries for a sheet, each pairing a label with a camel-case key returned
 * by getNumber. Labels are resolved through ResManager.loadKDString once during enum
 * initialization and then stored, so getName performs no lookup. Blank lines and trailing comments
 * group the constants: clipboard and paste, insert and delete, filter and sort, comments, hide and
 * show, then a few extra items.
 */
package kd.tmc.fpm.spread.widget;

import kd.bos.dataentity.resource.ResManager;

public enum ContextMenuItemsEnum {

    COPY(ResManager.loadKDString("复制", "ContextMenuItemsEnum_0", "tmc-fpm-spread", new Object[0]), "copy"),
    CUT(ResManager.loadKDString("剪切", "ContextMenuItemsEnum_1", "tmc-fpm-spread", new Object[0]), "cut"),
    /**
     * PASTEOPTIONS is followed by six specific paste entries, each with its own key.
     */
    PASTEOPTIONS(ResManager.loadKDString("粘贴选项", "ContextMenuItemsEnum_2", "tmc-fpm-spread", new Object[0]), "pasteOptions"),

    /**
     * Each paste key names what is carried over: everything, formula, values, formatting, or a
     * pair of these.
     */
    PASTEALL(ResManager.loadKDString("全部粘贴", "ContextMenuItemsEnum_3", "tmc-fpm-spread", new Object[0]), "pasteAll"),
    PASTEFORMULA(ResManager.loadKDString("公式", "ContextMenuItemsEnum_4", "tmc-fpm-spread", new Object[0]), "pasteFormula"),
    PASTEVALUES(ResManager.loadKDString("值", "ContextMenuItemsEnum_5", "tmc-fpm-spread", new Object[0]), "pasteValues"),
    PASTEFORMATTING(ResManager.loadKDString("格式", "ContextMenuItemsEnum_6", "tmc-fpm-spread", new Object[0]), "pasteFormatting"),
    PASTEVALUESFORMATTING(ResManager.loadKDString("值&格式", "ContextMenuItemsEnum_7", "tmc-fpm-spread", new Object[0]), "pasteValuesFormatting"),
    PASTEFORMULAFORMATTING(ResManager.loadKDString("公式&格式", "ContextMenuItemsEnum_8", "tmc-fpm-spread", new Object[0]), "pasteFormulaFormatting"),
    CLEARCONTENTS(ResManager.loadKDString("清除", "ContextMenuItemsEnum_9", "tmc-fpm-spread", new Object[0]), "clearContents"),
    /**
     * The key "insertRows" is the same string used as the cmd of AskExecuteCmdEnum.INSERTROWS.
     */
    INSERTROWS(ResManager.loadKDString("插入行", "ContextMenuItemsEnum_10", "tmc-fpm-spread", new Object[0]), "insertRows"),
    INSERTCOLUMNS(ResManager.loadKDString("插入列", "ContextMenuItemsEnum_11", "tmc-fpm-spread", new Object[0]), "insertColumns"),//插入行列
      DELETEROWS(ResManager.loadKDString("删除行", "ContextMenuItemsEnum_12", "tmc-fpm-spread", new Object[0]), "deleteRows"),
      DELETECOLUMNS(ResManager.loadKDString("删除列", "ContextMenuItemsEnum_13", "tmc-fpm-spread", new Object[0]), "deleteColumns"),
      INSERTSHEET(ResManager.loadKDString("插入表", "ContextMenuItemsEnum_14", "tmc-fpm-spread", new Object[0]), "insertSheet"),
      DELETESHEET(ResManager.loadKDString("删除表", "ContextMenuItemsEnum_15", "tmc-fpm-spread", new Object[0]), "deleteSheet"),//插入删除表格

      FILTER(ResManager.loadKDString("过滤", "ContextMenuItemsEnum_16", "tmc-fpm-spread", new Object[0]), "filter"),//过滤
      SORT(ResManager.loadKDString("排序", "ContextMenuItemsEnum_17", "tmc-fpm-spread", new Object[0]), "sort"),
      SLICERSORTASCEND(ResManager.loadKDString("从A到Z", "ContextMenuItemsEnum_18", "tmc-fpm-spread", new Object[0]), "slicerSortAscend"),
      SLICERSORTDESCEND(ResManager.loadKDString("从Z到A", "ContextMenuItemsEnum_19", "tmc-fpm-spread", new Object[0]), "slicerSortDescend"),

      INSERTCOMMENT(ResManager.loadKDString("插入批注", "ContextMenuItemsEnum_20", "tmc-fpm-spread", new Object[0]), "insertComment"),
      EDITCOMMENT(ResManager.loadKDString("编辑批注", "ContextMenuItemsEnum_21", "tmc-fpm-spread", new Object[0]), "editComment"),
      DELETECOMMENT(ResManager.loadKDString("删除批注", "ContextMenuItemsEnum_22", "tmc-fpm-spread", new Object[0]), "deleteComment"),
      TOGGLECOMMENT(ResManager.loadKDString("显示/隐藏 批注","ContextMenuItemsEnum_23", "tmc-fpm-spread", new Object[0]), "toggleComment"),
        // 批注

      HIDEROWS(ResManager.loadKDString("隐藏行", "ContextMenuItemsEnum_24", "tmc-fpm-spread", new Object[0]), "hideRows"),
      UNHIDEROWS(ResManager.loadKDString("显示行", "ContextMenuItemsEnum_25", "tmc-fpm-spread", new Object[0]), "unhideRows"),
      HIDECOLUMNS(ResManager.loadKDString("隐藏列", "ContextMenuItemsEnum_26", "tmc-fpm-spread", new Object[0]), "hideColumns"),
      UNHIDECOLUMNS(ResManager.loadKDString("显示列", "ContextMenuItemsEnum_27", "tmc-fpm-spread", new Object[0]), "unhideColumns"),
      HIDESHEET(ResManager.loadKDString("隐藏表", "ContextMenuItemsEnum_28", "tmc-fpm-spread", new Object[0]), "hideSheet"),
      UNHIDESHEET(ResManager.loadKDString("显示表", "ContextMenuItemsEnum_29", "tmc-fpm-spread", new Object[0]), "unhideSheet"),//显示隐藏表
      REMOVESLICER(ResManager.loadKDString("移除", "ContextMenuItemsEnum_30", "tmc-fpm-spread", new Object[0]), "removeSlicer"),
      /**
       * The many-rows and many-columns keys are spelled differently, "insertRowMany" versus
       * "insertColMany", so keys cannot be built from constant names.
       */
      INSERTROWMANY(ResManager.loadKDString("插入多行", "ContextMenuItemsEnum_31", "tmc-fpm-spread", new Object[0]), "insertRowMany"), // 插入多行
      INSERTCOLUMNMANY(ResManager.loadKDString("插入多列", "ContextMenuItemsEnum_32", "tmc-fpm-spread", new Object[0]), "insertColMany"),
      /**
       * The trailing comma before the lone semicolon is legal Java and lets an entry be appended
       * without editing this line.
       */
      RICHTEXT(ResManager.loadKDString("富文本", "ContextMenuItemsEnum_33", "tmc-fpm-spread", new Object[0]), "richText"),
      ;
  /**
   * Label text, fixed once the enum is initialized.
   */
  private String name;
  /**
   * Key returned by getNumber; despite its name it holds text, not a numeric value.
   */
  private String number;
  
  /**
   * Stores both arguments as given, without checking either for null.
   */
  private ContextMenuItemsEnum(String name, String number) {
	  this.name = name;
	  this.number = number;
  }
  
  public String getName() {
	  return name;
  }
  
  public String getNumber() {
	  return number;
  }

}
