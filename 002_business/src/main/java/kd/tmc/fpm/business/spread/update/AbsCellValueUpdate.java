/*
 * Applies one edited value from a cell-value event to a fresh cell and reports whether the edit is
 * accepted. update asks the subclass check for a clear flag and an error message. It then builds a
 * one-by-one cell at the event's position with the original cell's lock and type, and either
 * clears the value or lets the subclass dealValue fill it. The style object is taken from the
 * original cell and changed in place before it is attached to the new cell.
 */
package kd.tmc.fpm.business.spread.update;

import java.util.Collections;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.VerticalAlignEnum;

/**
 * @Description 单元格更新特效抽象类，用于单元格更新校验、单元格样式更新（由各子类单独实现各自的校验和值处理）
 */
public abstract class AbsCellValueUpdate implements ICellSpecialStyle, ICellUpdate {

    private final static Log logger = LogFactory.getLog(AbsCellValueUpdate.class);
    
    /**
     * A shared check result meaning "keep the value, no error", which update records as a success.
     */
    protected final static Tuple<Boolean, String> CHECK_NOTCLEAR_MSG = Tuple.create(false, null);
    
    private CellValueEvent event;
    
    private Cell originCell;
    
    private AbsCellValueUpdate() {
    }

    public AbsCellValueUpdate(CellValueEvent event, Cell originCell) {
		super();
		this.event = event;
		this.originCell = originCell;
	}

	/**
     * @Description 单元格更新
     */
    @Override
    public CellUpdateResult update() throws Exception {
        logger.info(LoggerPrintHelper.printObjectLoggerByToString("--- 开始进行单元格更新 ---"));
        // 缺少更新事件或原单元格时不更新
        if (event == null || originCell == null) { return null; }
        CellUpdateResult cellUpdateResult = new CellUpdateResult();
        // 更新校验
        Tuple<Boolean, String> result = check(event, originCell.getCellType());
        cellUpdateResult.setClear(result.item1);
        cellUpdateResult.setErrMsg(result.item2);
        // Success depends only on the message. A result of (true, null) still counts as successful
        // while the cell is cleared, and any non-empty message fails.
        cellUpdateResult.setSuccess(EmptyUtil.isEmpty(result.item2));
        
        // 构建更新后的单元格
        Cell cell = new Cell();
        cell.setRowAndCol(event.getCell().getRow(), event.getCell().getCol());
        // Spans are reset to one whatever the original cell's spans were.
        cell.setRowSpan(1);
        cell.setColSpan(1);
        cell.setLock(originCell.isLock());
        cell.setCellType(originCell.getCellType());
        //设置单元格样式
        CellStyleInfo csi = originCell.getStyleInfo();
        //重置样式：垂直居中
        custom(csi);
        // The clear flag picks the branch, and dealValue is skipped for cleared cells. Exceptions
        // from dealValue are not caught and leave update before any result is returned.
        if (cellUpdateResult.isClear()) {
        	// 单元格清空
            cell.setDisplayValue(null);
            cell.setValue(null);
            cell.setNewValue(null);
        	error(csi);
        } else {
        	// 默认加四周边框
        	normal(cell,csi);
            // 特有属性更新
            dealValue(cell, event.getNewValue());
        }
        // 最终设置样式
        cell.setStyleInfo(csi);
        // 设置更新结果
        cellUpdateResult.setCell(cell);
        logger.info(String.format("更新结果：%s", LoggerPrintHelper.printCollectionLogger(Collections.singletonList(cellUpdateResult))));
        return cellUpdateResult;
    }
    
    @Override
    public void custom(CellStyleInfo cellStyle) {
    	// 设置垂直居中Center
    	cellStyle.setVa(VerticalAlignEnum.Center);
    }
    
    /**
     * 单元格值校验
     */
    protected abstract Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellType);
    
    /**
     * 单元格值处理
     */
    protected abstract void dealValue(Cell cell, Object newValue) throws Exception;

    /**
     * 获取单元格更新参数
     */
	public CellValueEvent getChangeEvent() {
		return event;
	}
}
