package com.je.develop.service;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Excel 导入导出服务：功能数据导出，按导入配置（JE_CORE_EXCELGROUP / JE_EXCEL_GROUPTEM / JE_EXCEL_CONFIGTEMP）导入与预览。
 */
public interface ExcelManager {

    /**
     * 导出Excel
     *
     * @param title              标题
     * @param expPath            导出文件路径
     * @param funcId             功能主键
     * @param tableCode          表编码（queryType 为表查询时）
     * @param styleType          样式类型
     * @param whereSql           查询条件
     * @param orderSql           排序
     * @param queryType          查询类型：procedure 存储过程 / sql 自定义SQL / 其他为表
     * @param datasourceName     数据源名称
     * @param procedureName      存储过程名称
     * @param queryParamStr      存储过程参数名
     * @param queryParamValueStr 存储过程参数值
     * @param dbSql              自定义SQL
     */
    void exp(String title, String expPath, String funcId, String tableCode, String styleType,
             String whereSql, String orderSql, String queryType, String datasourceName, String procedureName,
             String queryParamStr, String queryParamValueStr, String dbSql);

    /**
     * 按导入配置导入Excel数据
     *
     * @param groupCode 导入配置编码
     * @param filePath  Excel 文件的绝对路径
     * @param returnObj 写入导入结果；出错时写入 "error"
     */
    void impData(String groupCode, String filePath, HttpServletRequest request, JSONObject returnObj);

    /**
     * 导入预览数据
     *
     * @param groupCode 导入配置编码
     * @param temIds    模板配置主键，逗号分隔
     * @param returnObj 写入预览数据；出错时写入 "error"
     */
    void impPreviewData(String groupCode, String temIds, HttpServletRequest request, JSONObject returnObj);

    /**
     * 读取导入模板的 sheet 信息
     *
     * @param groupId 导入配置主键
     * @param temId   模板主键
     */
    JSONArray buildSheetInfo(String groupId, String temId);
}
