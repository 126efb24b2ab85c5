/*
 * Style attributes of one cell under short field names, with the two alignments kept as the
 * integer index of an alignment enum. Boolean fields start null, meaning unset: isL turns null
 * into false, while isWw, isStf and getEp hand null back to the caller.
 */
package kd.tmc.fpm.spread.widget.style;

import java.util.List;

/**
 * 单元格的样式信息
 */
public class CellStyleInfo {
    // border line style
    private List<String> bls;
    // border line color
    private List<String> blc;
    // back ground color
    private String bkc;
    // font color
    private String frc;
    // font manner
    private String fm;
    // vertical align
    private int va;
    // horizontal align
    private int ha;
    /**
     * Null until set; isL reports null as false.
     */
    private Boolean l = null;
    // wrap word
    private Boolean ww = null;
    // 字符转 数字
    private Boolean stf = null;
    private Integer ti;
    // formula
    private String f;
    // 自定义样式标记
    private Boolean ep = null;


    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    /**
     * Without setVa this is 0, the same index TOP carries.
     */
    public int getVa() {
        return va;
    }

    /**
     * Only the enum's index is kept, so getVa returns an int; a null argument throws
     * NullPointerException.
     */
    public void setVa(VerticalAlignEnum va) {
        this.va = va.getIndex();
    }

    public int getHa() {
        return ha;
    }

    /**
     * Stores the index alone; LEFT shares index 0 with the unset default, and null throws
     * NullPointerException.
     */
    public void setHa(HorizontalAlignEnum ha) {
        this.ha = ha.getIndex();
    }

    public Boolean isL() {
        if (l == null) {
            return false;
        }
        return l;
    }

    public void setL(Boolean l) {
        this.l = l;
    }

    /**
     * May return null when setWw was never called, unlike isL.
     */
    public Boolean isWw() {
        return ww;
    }

    public void setWw(Boolean ww) {
        this.ww = ww;
    }

    public Boolean isStf() {
        return stf;
    }

    public void setStf(Boolean stf) {
        this.stf = stf;
    }

    public Integer getTi() {
        return ti;
    }

    public void setTi(Integer ti) {
        this.ti = ti;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public Boolean getEp() {
        return ep;
    }

    public void setEp(Boolean ep) {
        this.ep = ep;
    }
}
