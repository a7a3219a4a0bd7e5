/*
 * Carries the settings for one QR code image into QRCodeUtil.createQRCode. Defaults give a 200 by
 * 200 png with error correction M, black on white and no logo, so content and target path are the
 * only values a caller must set.
 */
package com.je.core.util;

/**
 * 二维码的生成参数（QRCodeUtil.createQRCode 使用）
 */
public class QRCodeEntity {

    /** 二维码内容 */
    private String content;
    /** 生成的图片文件的绝对路径 */
    private String qrcodePath;
    /** 图片格式，如 png */
    private String format = "png";
    /** 图片宽度（像素） */
    private int width = 200;
    /** 图片高度（像素） */
    private int height = 200;
    /** 二维码版本（1-40，0 为按内容自动选择） */
    private int version;
    /** 纠错级别：L、M、Q、H */
    private char qrcodeErrorCorrect = 'M';
    /** 编码模式：N 数字、A 字母数字、B 字节 */
    private char qrcodeEncodeModel = 'B';
    /** 是否在中间放置 LOGO */
    private boolean logoFlag;
    /** LOGO 图片的绝对路径 */
    private String logoPath;
    /** 前景色（#RRGGBB），默认黑色 */
    private String qColor = "#000000";
    /** 背景色（#RRGGBB），默认白色 */
    private String bColor = "#FFFFFF";

    /**
     * Must not be blank; QRCodeUtil encodes it as UTF-8.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getQrcodePath() {
        return qrcodePath;
    }

    /**
     * Missing parent directories of this path are created before the image is written.
     */
    public void setQrcodePath(String qrcodePath) {
        this.qrcodePath = qrcodePath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Width and height are the size requested from the encoder; the written image takes the size
     * of the matrix it returns.
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Only 1 to 40 fixes the version; any other value, or a version too small for the content,
     * leaves the choice to the encoder.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public char getQrcodeErrorCorrect() {
        return qrcodeErrorCorrect;
    }

    /**
     * Read case-insensitively; anything but L, Q or H gives M.
     */
    public void setQrcodeErrorCorrect(char qrcodeErrorCorrect) {
        this.qrcodeErrorCorrect = qrcodeErrorCorrect;
    }

    public char getQrcodeEncodeModel() {
        return qrcodeEncodeModel;
    }

    public void setQrcodeEncodeModel(char qrcodeEncodeModel) {
        this.qrcodeEncodeModel = qrcodeEncodeModel;
    }

    public boolean isLogoFlag() {
        return logoFlag;
    }

    public void setLogoFlag(boolean logoFlag) {
        this.logoFlag = logoFlag;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getqColor() {
        return qColor;
    }

    /**
     * Parsed as #RRGGBB, RRGGBB or r,g,b; blank or unparsable values give black here and white for
     * the background color.
     */
    public void setqColor(String qColor) {
        this.qColor = qColor;
    }

    public String getbColor() {
        return bColor;
    }

    public void setbColor(String bColor) {
        this.bColor = bColor;
    }

}
