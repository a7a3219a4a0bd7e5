/*
 * Lets Spring MVC hand controller actions a filled MethodArgument in place of separate parameters.
 * supportsParameter claims only parameters declared exactly as MethodArgument. resolveArgument
 * then builds a new object per call: it picks the DynaBean first, copies named parameters through
 * helpers that apply defaults, and builds queryInfo last so that it sees the defaulted values.
 */
package com.je.core.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

import com.je.core.entity.QueryInfo;
import com.je.core.facade.extjs.JsonAssist;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;

/**
 * 构建控制器动作的参数 {@link MethodArgument}：当前请求与响应、DynaBeanInterceptor 放在请求属性 "dynaBean" 中的
 * DynaBean，以及与 MethodArgument 字段同名的请求参数。
 * <p>
 * 没有传入时：start 为 0，limit 为 -1(不分页)；whereSql、orderSql、parentSql、excludes 为空字符串
 * (控制器直接在其后拼接条件、按逗号拆分)；布尔参数为 false("1"、"true"、"yes"、"y" 为 true)；
 * queryInfo 由 whereSql、orderSql 构成。
 */
public class MethodArgumentResolver implements HandlerMethodArgumentResolver {

    /** DynaBeanInterceptor 放置 DynaBean 的请求属性 */
    public static final String DYNABEAN_ATTRIBUTE = "dynaBean";

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Uses equals rather than isAssignableFrom, so a parameter declared as a subclass of
        // MethodArgument is not resolved here.
        return MethodArgument.class.equals(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
        MethodArgument param = new MethodArgument();
        param.setRequest(request);
        param.setResponse(response);

        // Read once and reused both for choosing the DynaBean and for the tableCode field.
        String tableCode = request.getParameter("tableCode");
        Object attribute = request.getAttribute(DYNABEAN_ATTRIBUTE);
        DynaBean dynaBean;
        // An attribute set earlier in the request wins over tableCode. The instanceof check also
        // rejects a null or wrongly typed attribute, which then falls through to the next cases.
        if (attribute instanceof DynaBean) {
            dynaBean = (DynaBean) attribute;
        } else if (StringUtil.isNotEmpty(tableCode)) {
            // Only reached when tableCode is non-empty by StringUtil.isNotEmpty. Otherwise an
            // empty bean is used, so the field is never null.
            dynaBean = new DynaBean(tableCode, true);
        } else {
            dynaBean = new DynaBean();
        }
        param.setDynaBean(dynaBean);

        param.setFuncCode(request.getParameter("funcCode"));
        param.setFuncId(request.getParameter("funcId"));
        param.setTableCode(tableCode);
        param.setPkValue(request.getParameter("pkValue"));
        param.setIds(request.getParameter("ids"));
        // str gives empty strings only for whereSql, parentSql, orderSql and excludes. The other
        // string parameters are copied as null when absent.
        param.setWhereSql(str(request, "whereSql"));
        param.setParentSql(str(request, "parentSql"));
        param.setExpandSql(request.getParameter("expandSql"));
        param.setOrderSql(str(request, "orderSql"));
        param.setUseOrderSql(request.getParameter("useOrderSql"));
        param.setSort(request.getParameter("sort"));
        // For example, start=" 20 " is trimmed and gives 20, while start=abc gives 0.
        param.setStart(integer(request, "start", 0));
        param.setLimit(integer(request, "limit", -1));
        param.setStrData(request.getParameter("strData"));
        param.setQueryColumns(request.getParameter("queryColumns"));
        param.setQueryType(request.getParameter("queryType"));
        param.setExcludes(str(request, "excludes"));
        param.setCodeGenFieldInfo(request.getParameter("codeGenFieldInfo"));
        param.setBatchFilesFields(request.getParameter("batchFilesFields"));
        param.setNode(request.getParameter("node"));
        param.setRootId(request.getParameter("rootId"));
        param.setChecked(request.getParameter("checked"));
        // Every flag goes through the same bool conversion, so they all share one set of accepted
        // spellings.
        param.setDoTree(bool(request, "doTree"));
        param.setMoreRoot(bool(request, "moreRoot"));
        param.setOnlyItem(bool(request, "onlyItem"));
        param.setCascade(bool(request, "cascade"));
        param.setRemoveAll(bool(request, "removeAll"));
        param.setColumnLazy(bool(request, "columnLazy"));
        param.setMark(bool(request, "mark"));
        param.setFuncEdit(bool(request, "funcEdit"));
        param.setInitSys(bool(request, "initSys"));
        param.setModelName(request.getParameter("modelName"));
        param.setType(request.getParameter("type"));
        param.setCode(request.getParameter("code"));
        param.setValue(request.getParameter("value"));
        param.setSql(request.getParameter("sql"));
        param.setZhId(request.getParameter("zhId"));
        param.setPath(request.getParameter("path"));
        param.setRealPath(request.getParameter("realPath"));
        param.setFileName(request.getParameter("fileName"));
        param.setContextType(request.getParameter("contextType"));
        param.setJeFileType(request.getParameter("jeFileType"));
        param.setJeFileSaveType(request.getParameter("jeFileSaveType"));

        // Built after the setters so it carries the defaulted values. For example, it gets empty
        // strings rather than null when whereSql and orderSql were not sent.
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setWhereSql(param.getWhereSql());
        queryInfo.setOrderSql(param.getOrderSql());
        param.setQueryInfo(queryInfo);
        return param;
    }

    /** 字符串参数，没有传入时为空字符串 */
    private static String str(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        // Only null becomes an empty string; a value sent as empty or blank is kept as it is.
        return value == null ? "" : value;
    }

    /** 整数参数，没有传入或不是整数时为默认值 */
    private static int integer(HttpServletRequest request, String name, int defaultValue) {
        String value = request.getParameter(name);
        // A value that is empty by StringUtil.isEmpty returns the default without any attempt to
        // parse it.
        if (StringUtil.isEmpty(value)) {
            return defaultValue;
        }
        try {
            // Trimming lets surrounding spaces through. A value outside int range, such as
            // 99999999999, throws NumberFormatException and therefore also yields the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** 布尔参数："1"、"true"、"yes"、"y" 为 true，其它(含没有传入)为 false */
    private static Boolean bool(HttpServletRequest request, String name) {
        // Delegates to the JsonAssist singleton, which decides the accepted spellings; this method
        // adds no rule of its own.
        return JsonAssist.getInstance().yesOrNo2boolean(request.getParameter(name));
    }
}
