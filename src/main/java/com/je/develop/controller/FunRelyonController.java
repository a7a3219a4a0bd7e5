/*
 * Provides one endpoint that detaches a sub-function from its main/sub relation. It deletes the
 * requested relation record together with every other relation under the same main function that
 * points at the same child function code with regard MT. It loads the relation by primary key,
 * resolves the child function by id and the main function by code, gathers the matching relation
 * ids into a comma-separated string, and deletes them in one call.
 */
package com.je.develop.controller;

import com.je.core.base.AbstractDynaController;
import com.je.core.base.MethodArgument;
import com.je.core.util.bean.DynaBean;
import com.je.jms.service.JmsManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/je/develop/funRelyon")
public class FunRelyonController extends AbstractDynaController {

	@Autowired
	private JmsManager jmsManager;

	/**
	 * 子功能解除主子关系
	 * @param param
	 */
	@RequestMapping(value = "/removeRelyon", method = RequestMethod.POST,
			produces = {"application/json; charset=utf-8"})
	@ResponseBody
	public void removeRelyon(MethodArgument param) {
		HttpServletRequest request = param.getRequest();
		HttpServletResponse response = param.getResponse();
		//主键值
		String pkValue = param.getPkValue();
		// Begins with the requested relation's id; each extra match is appended after a comma,
		// giving for example "r1,r7".
		StringBuffer ids = new StringBuffer();
		//主子功能关系表记录
		DynaBean fr = serviceTemplate.selectOneByPk("JE_CORE_FUNCRELYON", pkValue);
		if(fr != null){
			//主子关系ID
			ids.append(fr.getStr("JE_CORE_FUNCRELYON_ID"));
			//主子关系对应的子功能信息
			DynaBean funInfo = serviceTemplate.selectOneByPk("JE_CORE_FUNCINFO", fr.getStr("FUNCRELYON_FUNCINFO_ID"), "JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE");
			//主子功能关系对应的主功能编码
			String funCode = fr.getStr("FUNCRELYON_FUNCCODE");
			//根据主功编码找到主功能详细信息
			DynaBean ztFunc = serviceTemplate.selectOne("JE_CORE_FUNCINFO", " and FUNCINFO_FUNCCODE='" + funCode + "'", "JE_CORE_FUNCINFO_ID");
			//主功能下所有的主子关系
			List<DynaBean> rels = serviceTemplate.selectList("JE_CORE_FUNCRELYON", " and FUNCRELYON_FUNCINFO_ID='" + ztFunc.getStr("JE_CORE_FUNCINFO_ID") + "'");
			// A relation is added only when its code equals the child function's code and its
			// regard is MT; all other relations are kept.
			for(DynaBean re : rels){
				//如果功能编码相同然后再看.是否是子功能
				if(funInfo.getStr("FUNCINFO_FUNCCODE").equals(re.getStr("FUNCRELYON_FUNCCODE")) && "MT".equals(re.getStr("FUNCRELYON_REGARD"))){
					ids.append(",");
					ids.append(re.getStr("JE_CORE_FUNCRELYON_ID"));
				}
			}
			//最后删除ids对应的子功能关系
			serviceTemplate.deleteByIds(ids.toString(), "JE_CORE_FUNCRELYON", "JE_CORE_FUNCRELYON_ID");
			//返回成功标志
			toWrite(jsonAssist.buildReturnSuccessJson4Obj("\"解除关系成功!\""), request, response);
		}else{
			// An unknown primary key deletes nothing and returns failure JSON.
			toWrite(jsonAssist.buildReturnFailureJson4Obj("\"构建失败!\""), request, response);
		}
	}
}
