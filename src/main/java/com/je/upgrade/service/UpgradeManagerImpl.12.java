package com.je.upgrade.service;
import com.je.core.constants.doc.JEFileType;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.facade.extjs.JsonBuilder;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.StringUtil;
import com.je.core.util.TreeUtil;
import com.je.core.util.bean.DynaBean;
import com.je.dd.vo.DicInfoVo;
import com.je.document.service.JeFileManager;
import com.je.document.util.JeFileUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upgradeManager")
public class UpgradeManagerImpl implements UpgradeManager {
	@Autowired
	private PCDynaServiceTemplate serviceTemplate;
	@Autowired
	private PCServiceTemplate pcServiceTemplate;
	@Autowired
	private JeFileManager jeFileManager;
	private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

	@Override
	public void upgradeApi(String upgradePath, DynaBean upgrade, StringBuffer upgradeContext) {
		// The whole accumulated log is sent each time, not only the new line.
		upgradeContext.append("开始升级API...<br/>");
		sendUpgradeContext(upgradeContext.toString());
		//清空API
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JEJAVAAPIFUNC ");
		// ROOT rows are kept in the three tree tables so the imported nodes have a root to attach
		// to; the method and help tables have no such row and are emptied completely.
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JEJAVAAPI WHERE SY_NODETYPE!='ROOT'");
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JEAPI WHERE SY_NODETYPE!='ROOT'");
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JEAPPAPI WHERE SY_NODETYPE!='ROOT'");
		pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_HELPMSG ");
		
		//读取JAVA文件
		String javaStr=jeFileManager.readTxt(upgradePath+"/javas.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> javas=jsonBuilder.toJsonArray(javaStr);
		for(HashMap javaItem:javas) {
			DynaBean targerJava=new DynaBean("JE_CORE_JEJAVAAPI",true);
			targerJava.setBeanValues(javaItem);
			// This is set after setBeanValues, so a $TABLE_CODE$ value coming from the JSON is
			// overwritten.
			targerJava.set("$TABLE_CODE$", "JE_CORE_JEJAVAAPI");
			serviceTemplate.insert(targerJava);
		}
		
		//读取JS文件
		String javascriptStr=jeFileManager.readTxt(upgradePath+"/javascripts.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> javascripts=jsonBuilder.toJsonArray(javascriptStr);
		for(HashMap javascript:javascripts) {
			DynaBean targerJavascript=new DynaBean("JE_CORE_JEAPI",true);
			targerJavascript.setBeanValues(javascript);
			targerJavascript.set("$TABLE_CODE$", "JE_CORE_JEAPI");
			serviceTemplate.insert(targerJavascript);
		}
		
		//APPS文件
		String appStr=jeFileManager.readTxt(upgradePath+"/apps.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> apps=jsonBuilder.toJsonArray(appStr);
		for(HashMap app:apps) {
			DynaBean targerApp=new DynaBean("JE_CORE_JEAPPAPI",true);
			targerApp.setBeanValues(app);
			targerApp.set("$TABLE_CODE$", "JE_CORE_JEAPPAPI");
			serviceTemplate.insert(targerApp);
		}
		
		//方法文件
		String methodStr=jeFileManager.readTxt(upgradePath+"/methods.json", "UTF-8", "", JEFileType.PLATFORM);
		List<HashMap> methods=jsonBuilder.toJsonArray(methodStr);
		for(HashMap method:methods) {
			DynaBean targerMethod=new DynaBean("JE_CORE_JEJAVAAPIFUNC",true);
			targerMethod.setBeanValues(method);
			targerMethod.set("$TABLE_CODE$", "JE_CORE_JEJAVAAPIFUNC");
			serviceTemplate.insert(targerMethod);
		}
		
		//HELP文件
		String helpStr=jeFileManager.readTxt(upgradePath+"/helps.json", "UTF-8", "", JEFileType.PLATFORM);
		// An empty helps.json is skipped, which leaves the help table empty after the upgrade.
		if(StringUtil.isNotEmpty(helpStr)){
			List<HashMap> helps=jsonBuilder.toJsonArray(helpStr);
			for(HashMap help:helps) {
				DynaBean targerMethod=new DynaBean("JE_CORE_HELPMSG",true);
				targerMethod.setBeanValues(help);
				targerMethod.set("$TABLE_CODE$", "JE_CORE_HELPMSG");
				serviceTemplate.insert(targerMethod);
			}
		}
		upgradeContext.append("API升级完毕...<br/>");
		sendUpgradeContext(upgradeContext.toString());
	}

	@Override
	public JSONTreeNode getFiles(DicInfoVo dicInfoVo) {
		Map<String,String> params=dicInfoVo.getParams();
		String baseType=params.get("baseType");
		String basePath="";
		String jeFileType=JEFileType.PLATFORM;
		// This default is used when baseType matches no branch; basePath then stays "".
		String replacePath=jeFileManager.readFile("", JEFileType.PLATFORM).getPath();
		if("java".equals(baseType)) {
			jeFileType=JEFileType.JEJAVACLASS;
			basePath="/com/";
			replacePath=jeFileManager.readFile("", jeFileType).getPath();
		}else if("js".equals(baseType)) {
			// basePath is still "" here, so this gives "/PRO".
			basePath=basePath+"/PRO";
			jeFileType=JEFileType.PLATFORM;
			replacePath=jeFileManager.readFile(basePath, JEFileType.PLATFORM).getPath();
		}else if("config".equals(baseType)) {
			basePath="/public/pro/";
			jeFileType=JEFileType.JEJAVACLASS;
			replacePath=jeFileManager.readFile("/public/pro", JEFileType.JEJAVACLASS).getPath();
		}else if("jar".equals(baseType)) {
			basePath="/WEB-INF/lib/";
			replacePath=jeFileManager.readFile("/WEB-INF/lib/", JEFileType.PLATFORM).getPath();
		}else if("resource".equals(baseType)){
			jeFileType=JEFileType.PLATFORM;
			basePath="/JE/resource/";
			replacePath=jeFileManager.readFile(basePath, jeFileType).getPath();
		}
		JSONTreeNode rootNode=null;
		// When the folder is missing, an empty root is built instead, with the dictionary's id
		// suffix so its id stays distinct.
		if(jeFileManager.existsFile(basePath, jeFileType)) {
			rootNode= JeFileUtil.getFilesTree(basePath, jeFileType, replacePath,dicInfoVo);
		}else {
			rootNode=TreeUtil.buildRootNode();
			rootNode.setId(rootNode.getId()+dicInfoVo.getIdSuffix());
			rootNode.setNodeInfo(dicInfoVo.getFieldCode());
		}
		// Both branches get the same text and parent, so the tree looks the same to callers
		// whether or not the folder exists.
		rootNode.setText(dicInfoVo.getFieldName());
		rootNode.setParent("ROOT");
		return rootNode;
	}
}
