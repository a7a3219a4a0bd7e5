package com.je.report.resources;

import com.fusioncharts.exporter.beans.ExportBean;

import javax.servlet.http.HttpServletResponse;

/**
 * Subclasses turn an export bean into an intermediate object, then write that object to the HTTP
 * response.
 */
public abstract class FCExporter_Format
{
       //virtual functions must be implemented at the sub class
       public abstract Object exportProcessor(ExportBean exportBean);
       public abstract String exportOutput(Object exportObject,HttpServletResponse response);
}
