/*
 * Renders a QR code into an image file with zxing. createQRCode checks content and path, has
 * encode build a bit matrix from the entity's error level, version and size, paints each module in
 * the parsed colors, optionally overlays a centered logo, then writes the file through ImageIO.
 * Bad colors fall back to black and white, while bad content, logo or format end in an exception.
 */
package com.je.core.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * 生成二维码图片（zxing）
 */
public class QRCodeUtil {

    /**
     * 按参数生成二维码图片文件，上级目录不存在时创建
     *
     * @param entity 二维码参数
     */
    public static void createQRCode(QRCodeEntity entity) {
        if (StringUtil.isEmpty(entity.getContent())) {
            throw new IllegalArgumentException("二维码内容不能为空");
        }
        if (StringUtil.isEmpty(entity.getQrcodePath())) {
            throw new IllegalArgumentException("二维码图片路径不能为空");
        }
        // The image takes the matrix size, which already includes the one-module quiet zone set in
        // encode.
        BitMatrix matrix = encode(entity);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int foreground = parseColor(entity.getqColor(), Color.BLACK).getRGB();
        int background = parseColor(entity.getbColor(), Color.WHITE).getRGB();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? foreground : background);
            }
        }
        // The logo is drawn only when the flag is on and a path is set; a set flag with a blank
        // path just skips it.
        if (entity.isLogoFlag() && StringUtil.isNotEmpty(entity.getLogoPath())) {
            drawLogo(image, entity.getLogoPath());
        }
        File file = new File(entity.getQrcodePath());
        // getParentFile is null for a bare file name, which is then written relative to the
        // working directory.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        String format = StringUtil.getDefaultValue(entity.getFormat(), "png");
        try {
            // ImageIO.write returns false rather than throwing when it has no writer for the
            // format name.
            if (!ImageIO.write(image, format, file)) {
                throw new IllegalArgumentException("不支持的图片格式：" + format);
            }
        } catch (IOException e) {
            throw new IllegalStateException("写入二维码图片[" + entity.getQrcodePath() + "]失败", e);
        }
    }

    /**
     * 编码：指定的版本容纳不下内容时按内容自动选择版本
     */
    private static BitMatrix encode(QRCodeEntity entity) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection(entity.getQrcodeErrorCorrect()));
        // The margin hint counts modules, so the code gets a one-module border instead of zxing's
        // default.
        hints.put(EncodeHintType.MARGIN, 1);
        QRCodeWriter writer = new QRCodeWriter();
        if (entity.getVersion() >= 1 && entity.getVersion() <= 40) {
            // The fixed version goes into a copy so the fallback call below encodes with the same
            // hints minus the version.
            Map<EncodeHintType, Object> versionHints = new EnumMap<EncodeHintType, Object>(hints);
            versionHints.put(EncodeHintType.QR_VERSION, entity.getVersion());
            try {
                return writer.encode(entity.getContent(), BarcodeFormat.QR_CODE, entity.getWidth(), entity.getHeight(), versionHints);
            } catch (WriterException e) {
                // 指定版本容纳不下内容，改为自动选择版本
            }
        }
        // Reached when no valid version is set or the fixed version failed; a WriterException here
        // is wrapped in IllegalStateException.
        try {
            return writer.encode(entity.getContent(), BarcodeFormat.QR_CODE, entity.getWidth(), entity.getHeight(), hints);
        } catch (WriterException e) {
            throw new IllegalStateException("生成二维码失败：" + e.getMessage(), e);
        }
    }

    private static ErrorCorrectionLevel errorCorrection(char level) {
        switch (Character.toUpperCase(level)) {
            case 'L':
                return ErrorCorrectionLevel.L;
            case 'Q':
                return ErrorCorrectionLevel.Q;
            case 'H':
                return ErrorCorrectionLevel.H;
            default:
                return ErrorCorrectionLevel.M;
        }
    }

    /**
     * 颜色：#RRGGBB、RRGGBB 或 r,g,b
     */
    private static Color parseColor(String color, Color defaultColor) {
        if (StringUtil.isEmpty(color)) {
            return defaultColor;
        }
        String value = color.trim();
        try {
            if (value.contains(",")) {
                // Strips rgb, rgba and parentheses in any case, so "rgb(255, 0, 0)" yields 255, 0,
                // 0; a fourth alpha part is ignored, and fewer than three parts throws
                // ArrayIndexOutOfBoundsException, caught below.
                String[] rgb = value.replaceAll("(?i)rgba?|\\(|\\)", "").split(",");
                return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
            }
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            // Parses the rest as hex, so "#FF0000" becomes 0xFF0000, pure red.
            return new Color(Integer.parseInt(value, 16));
        } catch (RuntimeException e) {
            // Any parse or range failure, such as a component above 255, falls back to the default
            // color.
            return defaultColor;
        }
    }

    /**
     * 在中间画 LOGO（二维码宽度的 1/5，白色边框）
     */
    private static void drawLogo(BufferedImage image, String logoPath) {
        BufferedImage logo;
        try {
            logo = ImageIO.read(new File(logoPath));
        } catch (IOException e) {
            throw new IllegalStateException("读取LOGO图片[" + logoPath + "]失败", e);
        }
        if (logo == null) {
            throw new IllegalArgumentException("LOGO文件[" + logoPath + "]不是图片");
        }
        // The logo is one fifth of the shorter side and centered: on a 200 by 200 image it is 40
        // pixels square at 80, 80.
        int size = Math.min(image.getWidth(), image.getHeight()) / 5;
        int x = (image.getWidth() - size) / 2;
        int y = (image.getHeight() - size) / 2;
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(logo, x, y, size, size, null);
            g.setStroke(new BasicStroke(2));
            g.setColor(Color.WHITE);
            // The 2-pixel white frame is drawn after the logo so it covers the logo's edges;
            // dispose in finally frees the graphics even on failure.
            g.drawRect(x, y, size, size);
        } finally {
            g.dispose();
        }
    }

}
