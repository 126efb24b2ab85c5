/*
 * Parses spreadsheet references such as "B3" or "A1:C5" into a rectangle of zero-based column (x)
 * and row (y) bounds, with both ends inclusive. It also turns that rectangle back into references,
 * per-cell keys, row numbers and column labels. The String constructor splits on the colon; for
 * each corner, getColAxisIndex finds where the letters end, pos2X reads the letters and pos2Y
 * reads the digits. The four int fields are the only state. Two sets of accessors (getXStart and
 * getX_start, and so on) read and write the same fields, and nothing keeps a start at or below its
 * end.
 */
package kd.tmc.fpm.spread.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public final class RangeModel {
	private int x_start = 0;

	public void setXStart(int xStart) {
		this.x_start = xStart;
	}

	public int getXStart() {
		return this.x_start;
	}

	private int x_end = 0;

	public void setXEnd(int xEnd) {
		this.x_end = xEnd;
	}

	public int getXEnd() {
		return this.x_end;
	}

	private int y_start = 0;

	public void setYStart(int yStart) {
		this.y_start = yStart;
	}

	public int getYStart() {
		return this.y_start;
	}

	private int y_end = 0;
	/**
	 * Character code of '0', subtracted from each digit in pos2Y to get its numeric value.
	 */
	private final static int ZeroCharValue = (int) '0';

	public void setYEnd(int yEnd) {
		this.y_end = yEnd;
	}

	public int getYEnd() {
		return this.y_end;
	}

	/**
	 * Returns the index where the row digits begin inside start..end. If the span has at least two
	 * chars and its second char is not a letter, it returns start+1 at once. Otherwise the scan
	 * starts at start+2, so "AB12" gives 2. Throws KDBizException when no non-letter follows.
	 */
	private static int getColAxisIndex(String pos, int start, int end) {

		if ((end - start) > 1 && Character.isLetter(pos.charAt(start)) && !Character.isLetter(pos.charAt(start + 1))) {
			return start + 1;
		}
		for (int index = start + 2; index < end; index++) {
			if (!Character.isLetter(pos.charAt(index))) {
				return index;
			}
		}

		throw new KDBizException(ResManager.loadKDString("表格区域坐标无效!", "RangeModel_0", "tmc-fpm-spread", new Object[0]) + pos);
	}

	/**
	 * Reads the letters as bijective base 26, where A or a is 1 and Z is 26, and the initial -1
	 * makes the result zero-based. So "A" gives 0 and "AB" gives 1*26+2-1 = 27. The compound
	 * assignment casts the double from Math.pow back to int.
	 */
	private static int pos2X(String pos, int start, int colAxisIndex) {
		int count = -1;
		for (int i = start; i < colAxisIndex; i++) {
			int c = (int) pos.charAt(i);
			if (c >= 'a' && c <= 'z') {
				count += (c - 96) * Math.pow(26, (colAxisIndex - 1 - i));
			} else {
				count += (c - 64) * Math.pow(26, (colAxisIndex - 1 - i));
			}
		}
		return count;
	}

	/**
	 * Reads the digits right to left, scaling each by a growing power of ten, then subtracts one
	 * to make the row zero-based: "12" gives 11. Any non-digit, a sign included, raises
	 * IllegalArgumentException.
	 */
	private static int pos2Y(String pos, int colAxisIndex, int end) {
		int result = 0;
		int j = 1;
		for (int i = end - 1; i >= colAxisIndex; i--) {
			int c = (int) pos.charAt(i);
			if (c >= '0' && c <= '9') {
				result += (c - ZeroCharValue) * j;
				j *= 10;
			} else {
				throw new IllegalArgumentException(ResManager.loadKDString("表格坐标无效!", "RangeModel_1", "tmc-fpm-spread", new Object[0]) + pos);
			}
		}
		return result - 1;
	}

	/**
	 * A colon at index 0 leaves no start corner and is rejected. With no colon the area is one
	 * cell, so both ends take the same coordinates. Example: "A1:C5" gives x 0..2 and y 0..4.
	 */
	public RangeModel(String area) {
		Objects.requireNonNull(area);
		int endIndex = area.indexOf(':');
		int colAxisIndex;
		if (endIndex < 0) {
			colAxisIndex = getColAxisIndex(area, 0, area.length());
			this.x_start = pos2X(area, 0, colAxisIndex);
			this.x_end = this.x_start;
			this.y_start = pos2Y(area, colAxisIndex, area.length());
			this.y_end = this.y_start;
		} else if (endIndex > 0) {
			colAxisIndex = getColAxisIndex(area, 0, endIndex);
			this.x_start = pos2X(area, 0, colAxisIndex);
			this.y_start = pos2Y(area, colAxisIndex, endIndex);
			// The end corner is parsed from just after the colon, so an input such as "A1:" fails
			// inside getColAxisIndex.
			colAxisIndex = getColAxisIndex(area, endIndex + 1, area.length());
			this.x_end = pos2X(area, endIndex + 1, colAxisIndex);
			this.y_end = pos2Y(area, colAxisIndex, area.length());
		} else {
			throw new IllegalArgumentException(ResManager.loadKDString("表格区域坐标无效!", "RangeModel_0", "tmc-fpm-spread", new Object[0]) + area);
		}
	}

	public RangeModel(int x_start, int x_end, int y_start, int y_end) {
		this.x_start = x_start;
		this.x_end = x_end;
		this.y_start = y_start;
		this.y_end = y_end;
	}

	/**
	 * True when this rectangle lies wholly inside range with edges included, so a range equal to
	 * this one counts as inside.
	 */
	public boolean checkIsInArea(RangeModel range) {
		if (this.x_start < range.x_start || this.y_start < range.y_start || this.x_end > range.x_end || this.y_end > range.y_end) {
			return false;
		}
		return true;
	}

	public boolean isRowInArea(int idx) {
		if (this.y_start <= idx && this.y_end >= idx) {
			return true;
		}
		return false;
	}

	public boolean isColInArea(int idx) {
		if (this.x_start <= idx && this.x_end >= idx) {
			return true;
		}
		return false;
	}

	/**
	 * Subtracts rowOffset from both x (column) values and colOffset from both y (row) values, then
	 * formats through ExcelUtils.xy2Pos. A single cell yields one reference with no colon.
	 */
	public String getLeft_UpOne(int rowOffset, int colOffset) {
		if (this.x_start == this.x_end && this.y_start == this.y_end) {
			return ExcelUtils.xy2Pos(this.x_start - rowOffset, this.y_start - colOffset);
		}
		return ExcelUtils.xy2Pos(this.x_start - rowOffset, this.y_start - colOffset) + ":"
				+ ExcelUtils.xy2Pos(this.x_end - rowOffset, this.y_end - colOffset);
	}

	/**
	 * Builds one "x_y" key per cell: x 0..1 with y 2..2 gives {"0_2","1_2"}. An inverted range
	 * gives an empty set.
	 */
	public Set<String> getCombination() {
		Set<String> set = new HashSet<String>();

		for (int i = x_start; i <= x_end; i++) {

			for (int j = y_start; j <= y_end; j++) {
				set.add(i + "_" + j);
			}
		}
		return set;
	}

	/**
	 * Returns one-based row numbers as strings, so y 0..2 gives "1","2","3". Math.max keeps the
	 * initial capacity from going negative when y_end < y_start, because ArrayList rejects a
	 * negative capacity.
	 */
	public java.util.Collection<String> spiltToRow() {
		java.util.Collection<String> collection = new ArrayList<String>(Math.max(0, y_end - y_start + 1));
		for (int i = y_start; i <= y_end; i++) {
			collection.add(String.valueOf(i + 1));
		}
		return collection;
	}

	/**
	 * Same shape as spiltToRow, but each zero-based column index is formatted by
	 * ExcelUtils.int2pos.
	 */
	public java.util.Collection<String> spiltToCol() {
		java.util.Collection<String> collection = new ArrayList<String>(Math.max(0, x_end - x_start + 1));
		for (int i = x_start; i <= x_end; i++) {
			collection.add(ExcelUtils.int2pos(i));
		}
		return collection;
	}

	/**
	 * Combines the same four bounds that equals compares, so equal ranges hash alike.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + x_start;
		result = 31 * result + x_end;
		result = 31 * result + y_start;
		result = 31 * result + y_end;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RangeModel) {
			RangeModel other = (RangeModel) obj;
			return other.x_start == this.x_start && other.x_end == this.x_end && other.y_start == this.y_start
					&& other.y_end == this.y_end;
		}
		return false;
	}

	@Override
	public String toString() {
		// A single cell prints as one reference; otherwise the start and end references are joined
		// by a colon.
		String a = ExcelUtils.xy2Pos(x_start, y_start), b = ExcelUtils.xy2Pos(x_end, y_end);
		if (a.equals(b))
			return a;
		return ExcelUtils.xy2Pos(x_start, y_start) + ":" + ExcelUtils.xy2Pos(x_end, y_end);
	}

	public int getX_start() {
		return x_start;
	}

	public int getX_end() {
		return x_end;
	}

	public int getY_start() {
		return y_start;
	}

	public int getY_end() {
		return y_end;
	}

	public void setX_start(int x_start) {
		this.x_start = x_start;
	}

	public void setX_end(int x_end) {
		this.x_end = x_end;
	}

	public void setY_start(int y_start) {
		this.y_start = y_start;
	}

	public void setY_end(int y_end) {
		this.y_end = y_end;
	}

}
