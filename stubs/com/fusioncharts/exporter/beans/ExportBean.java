/*
 * Stand-in for the FusionCharts exporter's com.fusioncharts.exporter.beans.ExportBean (the bean that
 * carries one chart-export request from the export servlet to a format processor). The exporter library
 * is not served anywhere; this project only names the type, as the parameter of
 * com.je.report.resources.FCExporter_Format#exportProcessor, and calls none of its members, so the
 * stand-in holds none.
 */
package com.fusioncharts.exporter.beans;

/**
 * 图表导出请求（导出设置与图表数据）的载体，交给各导出格式的处理器。
 */
public class ExportBean {
}
