/*
 * Mutable holder for one cell read from an HTML table, keeping its text, bold flag, optional
 * image, grid position and merge spans for use when a Word table is built.
 */
package com.je.report.vo;

import com.lowagie.text.Image;

/**
 * 从 HTML 表格读出的一个单元格，用于生成 Word 表格
 */
public class CellInfo {

    /** 单元格文本 */
    private String content;
    /** 是否粗体（表头 TH） */
    private boolean isBold;
    /** 单元格中的图片 */
    private Image image;
    /** 所在位置（行序） */
    private int column;
    /** 所在位置（列序） */
    private int row;
    /** 合并列数 */
    private int colspan = 1;
    /** 合并行数 */
    private int rowspan = 1;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getIsBold() {
        return isBold;
    }

    public void setIsBold(boolean isBold) {
        this.isBold = isBold;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Position fields start at 0 until the reader sets them.
     */
    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Spans start at 1, so a cell without colspan or rowspan needs no setter call; values above 1
     * mean merged cells.
     */
    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public int getRowspan() {
        return rowspan;
    }

    public void setRowspan(int rowspan) {
        this.rowspan = rowspan;
    }
}
