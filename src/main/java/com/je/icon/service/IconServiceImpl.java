/*
 * Imports font icons from a stylesheet stored under the platform root. It checks that the file
 * exists, reads it as UTF-8, and finds icon rules with a regex. It keeps the class names that pass
 * the prefix and exclusion filters and are not yet in JE_SYS_ICON, and inserts those with create
 * info. It can also write the stylesheet out as a CSS file.
 */
package com.je.icon.service;

import com.je.cache.service.config.ConfigCacheManager;
import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 图标服务。
 * <p>
 * 导入字体图标：读取上传的字体图标样式文件（file，平台文件中的路径），其中每条 ".类名:before { content: ... }" 为一个图标；
 * 类名以 fontB 开头（fontB 为空时不限）且不在 noFont（逗号分隔）中的，作为图标记入 JE_SYS_ICON（ICON_CLS 为字体类 font 加类名，
 * ICON_NAME 为去掉前缀的类名），已有的不重复记。生成样式文件时把样式写到图标样式目录（css.icon.path）下的 "font.css"。
 */
@Component("iconService")
public class IconServiceImpl implements IconService {

    /**
     * ".icon-home::before { content: ... }" captures icon-home. In a selector list such as
     * ".a:before, .b:before {", only b matches, because the brace must directly follow the
     * selector.
     */
    private static final Pattern ICON_RULE = Pattern.compile("\\.([A-Za-z0-9_-]+)::?before\\s*\\{[^}]*content\\s*:");

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private JeFileManager jeFileManager;

    @Override
    public void fontIconCSS(Map<String, String> params, boolean cssFile) {
        String file = params.get("file");
        // An empty or missing file fails before any row is inserted.
        if (StringUtil.isEmpty(file) || !jeFileManager.existsFile(file, JEFileType.PLATFORM)) {
            throw new PlatformException("字体图标样式文件【" + file + "】不存在", PlatformExceptionEnum.JE_CORE_ERROR);
        }
        String font = StringUtil.getDefaultValue(params.get("font"), "");
        String prefix = StringUtil.getDefaultValue(params.get("fontB"), "");
        // Entries are compared exactly, without trimming, so "a, b" excludes " b" and not "b".
        Set<String> excludes = new HashSet<String>(Arrays.asList(StringUtil.getDefaultValue(params.get("noFont"), "").split(",")));
        String css = jeFileManager.readTxt(file, "UTF-8", "\n", JEFileType.PLATFORM);
        Matcher matcher = ICON_RULE.matcher(css);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!name.startsWith(prefix) || excludes.contains(name)) {
                continue;
            }
            // Example: font "iconfont" with class icon-home gives "iconfont icon-home"; with an
            // empty font it gives "icon-home". With prefix "icon-", ICON_NAME becomes "home".
            String iconCls = (font + " " + name).trim();
            if (serviceTemplate.selectCount("JE_SYS_ICON", " AND ICON_CLS=?", iconCls) > 0) {
                continue;
            }
            DynaBean icon = new DynaBean("JE_SYS_ICON", false);
            icon.set(DynaBean.KEY_PK_CODE, "JE_SYS_ICON_ID");
            icon.set("ICON_CLS", iconCls);
            icon.set("ICON_NAME", name.substring(prefix.length()));
            serviceTemplate.buildModelCreateInfo(icon);
            serviceTemplate.insert(icon);
        }
        if (cssFile) {
            // The file is named font + ".css", or "font.css" when font is empty. It is joined
            // directly to css.icon.path, overwrites any existing file, and its path is resolved
            // under the platform root.
            String cssName = StringUtil.isNotEmpty(font) ? font : "font";
            jeFileManager.createFile(ConfigCacheManager.getCacheValue("css.icon.path") + cssName + ".css", css, "UTF-8", JEFileType.PLATFORM);
        }
    }
}
