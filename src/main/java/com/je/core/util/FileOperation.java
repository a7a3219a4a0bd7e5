/*
 * Edits an XML file in place from a name-to-value map. The path is resolved, the document is
 * loaded with XmlUtils, each entry changes the root element, and the file is saved back in its own
 * encoding.
 */
package com.je.core.util;

import com.je.document.util.JeFileUtil;

import java.io.File;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * XML 配置文件的修改
 */
public class FileOperation {

    /**
     * 修改 XML 文件中根节点下的信息：根节点有同名子元素时修改子元素的文本，否则设置根节点的同名属性
     *
     * @param xmlPath    XML 文件路径：绝对路径，或相对 Web 根目录的路径
     * @param updateInfo 名称 -> 新值
     */
    public static void updateXmlInfo(String xmlPath, Map<String, String> updateInfo) {
        File file = new File(xmlPath);
        if (!file.exists()) {
            // A path that does not exist as given is retried under JeFileUtil.webrootAbsPath.
            file = new File(JeFileUtil.webrootAbsPath, xmlPath);
        }
        if (!file.exists()) {
            throw new IllegalArgumentException("XML文件[" + xmlPath + "]不存在");
        }
        Document doc = XmlUtils.loadXMLFile(file.getAbsolutePath());
        Element root = doc.getRootElement();
        for (Map.Entry<String, String> entry : updateInfo.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            // Only direct children of the root are matched: under a root config with a title
            // child, key title sets that text, while key version becomes an attribute of config.
            Element element = root.element(entry.getKey());
            if (element != null) {
                element.setText(value);
            } else {
                root.addAttribute(entry.getKey(), value);
            }
        }
        // An undeclared encoding falls back to UTF-8.
        String encoding = doc.getXMLEncoding() == null ? "UTF-8" : doc.getXMLEncoding();
        XmlUtils.saveFormatXMLDocumentToFile(doc, encoding, file.getAbsolutePath());
    }

}
