/*
 * Runs the platform startup sequence when the web context starts. It clears the table cache, sets
 * the DAO database type from the JDBC dialect, loads system configuration, fills the session
 * filter URL lists and reports startup details. Configuration is loaded before loadFilter and the
 * run-mode checks, which read system variables through WebUtils. JE_CORE_SERVERRUN, taken from the
 * cluster value when clustered, chooses what else starts: any value but PRO loads timed tasks, and
 * any value but TASK loads file types, dictionaries, warnings and configured startup bean methods.
 * Shutdown does nothing.
 */
package com.je.core.listener;

import cn.hutool.core.util.XmlUtil;

import com.je.cache.service.config.JepfCacheManager;
import com.je.cache.service.table.TableCacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.constants.doc.JEFileType;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.core.filter.SessionFilter;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.util.DateUtils;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.PropUtils;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.DynaBean;
import com.je.dd.service.DictionaryManager;
import com.je.document.service.FileTypeManager;
import com.je.document.util.JeFileUtil;
import com.je.services.JEServices;
import com.je.task.service.TimedTaskManager;
import com.je.upgrade.service.UpgradeManager;
import com.je.wf.message.WfMessageManager;

import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SysContextListener implements ServletContextListener {

	/**
	 * The steps run one after another, and an uncaught exception from any of them skips every
	 * later step. Only failures inside doStartLog's try block and individual startup-bean calls
	 * are caught.
	 */
	public void contextInitialized(ServletContextEvent arg0) {
		/**
		 * 先清理缓存对象
		 */
		TableCacheManager.clearAllCache();
		/**
		 * 加载当前数据库类型
		 */
		loadDBType();
		/**
		 * 加载系统配置
		 */
		SysConfigManager sysConfigManager = (SysConfigManager) SpringContextHolder.getBean("sysConfigManager");
		sysConfigManager.doLoadJepfConfig();
		sysConfigManager.doLoadSysConfigVariables();
		sysConfigManager.doLoadUserConfigVariables();
		sysConfigManager.doLoadSysDocVariables();
		sysConfigManager.initJepfVersion();
		/**
		 * 加载Filter
		 */
		loadFilter();
		/**
		 * 系统服务启动
		 */
		doStartLog();
		/**
		 * 验证运行环境
		 */
		String serverRun = WebUtils.getSysVar("JE_CORE_SERVERRUN");
		// In a cluster the cluster-level value replaces the local one.
		if (WebUtils.isCluster()) {
			serverRun = WebUtils.getClusterVar("JE_CORE_SERVERRUN");
		}
		// PRO and TASK work as exclusive modes: PRO skips timed tasks, TASK skips the preloads,
		// and any other value, including none, runs both.
		if (!"PRO".equals(serverRun)) {
			//定时任务加载
			TimedTaskManager timedTaskManager = (TimedTaskManager) SpringContextHolder.getBean("timedTaskManager");
			timedTaskManager.doLoadTaskJob();
			System.out.println("定时任务已启动....");
		}

		if (!"TASK".equals(serverRun)) {
			//加载文件类型
			FileTypeManager fileTypeManager = (FileTypeManager) SpringContextHolder.getBean("fileTypeManager");
			fileTypeManager.doLoadFileType();
			//加载数据字典
			DictionaryManager dictionaryManager = (DictionaryManager) SpringContextHolder.getBean("dictionaryManager");
			// The item list is preloaded only when JE_SYS_PRODICTIONARY is exactly 1; the
			// dictionary info load below always runs.
			if ("1".equals(WebUtils.getSysVar("JE_SYS_PRODICTIONARY"))) {
				dictionaryManager.doProAllListDicItem();
			}
			dictionaryManager.doProAllDicInfo();
			//加载警告
			WfMessageManager wfMessageManager = (WfMessageManager) SpringContextHolder.getBean("wfMessageManager");
			wfMessageManager.doLoadWarn();
			//加载预启动类 JE_SYS_STARTUP
			String startUpStr= WebUtils.getSysVar("JE_SYS_STARTUP");
			if(StringUtil.isNotEmpty(startUpStr)){
				JSONArray startUpObj= JSONArray.fromObject(startUpStr);
				for(int i=0;i<startUpObj.size();i++){
					JSONObject vals= startUpObj.getJSONObject(i);
					String key=vals.getString("key");
					// An entry missing either its bean name or its method name is skipped.
					if(StringUtil.isEmpty(key)){
						continue;
					}
					String val=vals.getString("value");
					if(StringUtil.isEmpty(val)){
						continue;
					}
					Object bean=SpringContextHolder.getBean(key);
					if(bean!=null){
						// Each call is guarded on its own, so one failing method does not stop
						// later entries.
						try {
							ReflectionUtils.getInstance().invokeMethod(bean, val);
						} catch (Exception e) {
							System.out.println("系统启动执行类("+key+")的方法("+val+")出错。");
							e.printStackTrace();
						}
					}
				}
			}
			System.out.println("应用预加载已启动....");
		}
		// This runs in every run mode, after the mode-specific loads.
		UpgradeManager upgradeManager = (UpgradeManager) SpringContextHolder.getBean("upgradeManager");
		upgradeManager.doCallUpgradeBean();
	}

	/**
	 * Matching is a lowercase substring test, so a dialect containing MySQL in any case gives
	 * MYSQL. Anything naming none of the three databases falls back to ORACLE.
	 */
	private void loadDBType() {
		String dbName = PropUtils.getJdbc("jdbc.dialect");
		dbName = dbName.toLowerCase();
		if (dbName.indexOf("oracle") >= 0) {
			PCDaoTemplateImpl.DBNAME = "ORACLE";
		} else if (dbName.indexOf("sqlserver") >= 0) {
			PCDaoTemplateImpl.DBNAME = "SQLSERVER";
		} else if (dbName.indexOf("mysql") >= 0) {
			PCDaoTemplateImpl.DBNAME = "MYSQL";
		} else {
			PCDaoTemplateImpl.DBNAME = "ORACLE";
		}
	}

	public void contextDestroyed(ServletContextEvent arg0) {

	}

	public void doStartLog() {
		PCDynaServiceTemplate serviceTemplate = (PCDynaServiceTemplate) SpringContextHolder.getBean("PCDynaServiceTemplate");
		String startTime = DateUtils.formatDateTime(new Date());
		String title = WebUtils.getSysVar("JE_SYS_TITLE");
		String bqxx = WebUtils.getSysVar("JE_SYS_COPYRIGHT");
		String czxt = System.getProperty("os.name");
		String javaBb = System.getProperty("java.version");
		Long tableNum = serviceTemplate.selectCount("JE_CORE_RESOURCETABLE", " AND RESOURCETABLE_TYPE!='MODULE'");
		tableNum = tableNum - 123;
		Long processNum = serviceTemplate.selectCount("JE_CORE_PROCESSINFO", "  AND PROCESSINFO_LASTVERSION='none' ");
		Long deptNum = serviceTemplate.selectCount("JE_CORE_DEPARTMENT", " AND NODETYPE!='ROOT'");
		Long yhNum = serviceTemplate.selectCount("JE_CORE_ENDUSER", " ");
		// Only the first root-level department returned supplies the company name; with none it
		// stays empty.
		List<DynaBean> depts = serviceTemplate.selectList("JE_CORE_DEPARTMENT", " AND PARENT='ROOT'");
		String yhCompany = "";
		if (depts.size() > 0) {
			yhCompany = depts.get(0).getStr("DEPTNAME");
		}
		// The location fields keep this default unless the lookup response parses as JSON with a
		// country key.
		String country = "未知";
		String province = "未知";
		String city = "未知";
		try {
			String cityInfo = "";
			String netFlag = WebUtils.getSysVar("JE_SYS_INTERNET");

			// A missing JE_SYS_INTERNET value is not "0", so both the lookup and the report run
			// unless it is set to 0.
			if (!"0".equals(netFlag)) {
				cityInfo = JavaAjaxUtil.sendPostCatch("http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json", "", null);
			}
			if (StringUtil.isNotEmpty(cityInfo)) {
				try {
					JSONObject objs = JSONObject.fromObject(cityInfo);
					if (objs.containsKey("country")) {
						country = objs.getString("country");
						province = objs.getString("province");
						city = objs.getString("city");
					}
				} catch (Exception e) {

				}
			}
			String serviceUrl = "http://www.vendor.example/services/JEServices";
			// The service model comes from the JEServices interface and the WSDL address, and the
			// proxy created from it sends each call to serviceUrl.
			Service serviceModel = new ObjectServiceFactory().create(JEServices.class, null, serviceUrl + "?wsdl", null);
			XFireProxyFactory serviceFactory = new XFireProxyFactory();
			JEServices JEServices = (com.je.services.JEServices) serviceFactory.create(serviceModel, serviceUrl);
			String jepfVersion = WebUtils.getSysVar("JE_JEPF_VERSION");
			if (!"0".equals(netFlag)) {
				JEServices.doStartLogInfo(startTime, title, bqxx, czxt, javaBb, tableNum, processNum, deptNum, yhNum, yhCompany, country, province, city, getMacAddress(), jepfVersion, "JEPLUS");
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Reads two license entries from a properties file in the platform file store and caches them
	 * under the same keys. It exits the JVM with status 0 when the file is absent or either entry
	 * is empty.
	 */
	public void loadCopyright() {
		String configPath = "/JE/data/config/license.properties";
		JeFileUtil jeFileUtil = JeFileUtil.getInstance();
		if (jeFileUtil.existsFile(configPath, JEFileType.PLATFORM)) {
			Properties properties = new Properties();
			try {
				InputStream inputStream = jeFileUtil.readFileIo(configPath, JEFileType.PLATFORM);
				properties.load(inputStream);
				inputStream.close();
				String gs = properties.getProperty("JE_LICENSE_COMPANY");
				String gsAll = properties.getProperty("JE_LICENSE_COMPANYALL");
				if (StringUtil.isEmpty(gsAll) || StringUtil.isEmpty(gs)) {
					System.out.println("请按照格式填写license.properties文件内容，服务将停止...");
					System.exit(0);
					return;
				}
				JepfCacheManager.putCache("JE_LICENSE_COMPANY", gs);
				JepfCacheManager.putCache("JE_LICENSE_COMPANYALL", gsAll);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			System.out.println("版权文件不存在，服务将停止...");
			System.exit(0);
		}

	}

	/**
	 * 获取本机已启用网卡的MAC地址大写十六进制表示
	 *
	 * @return 返回MAC地址大写十六进制表示如32-4B-4E-52-44-53，获取失败返回空字符串
	 */
	public static String getMacAddress() {

		// Returns the first interface, in enumeration order, that is up and has a six-byte
		// hardware address; all other interfaces are passed over.
		try {
			Enumeration<NetworkInterface> ni = NetworkInterface.getNetworkInterfaces();
			NetworkInterface netI;
			byte[] bytes;
			while (ni.hasMoreElements()) {
				netI = ni.nextElement();
				bytes = netI.getHardwareAddress();
				if (netI.isUp() && netI != null && bytes != null && bytes.length == 6) {
					StringBuffer sb = new StringBuffer();
					for (byte b : bytes) {
						// Each byte is split into high and low nibbles, so it always gives two
						// digits: 0x0B gives 0 and b, then B after upper-casing. The masks with
						// 240 and 15 drop the sign extension of negative bytes.
						sb.append(Integer.toHexString((b & 240) >> 4));
						sb.append(Integer.toHexString(b & 15));
						sb.append("-");
					}

					// Removes the trailing dash left by the loop.
					sb.deleteCharAt(sb.length() - 1);
					return sb.toString().toUpperCase();
				}
			}
		} catch (Exception e) {
		}
		// Reached when no interface qualifies or the enumeration throws.
		return "";
	}

	/**
	 * Adds trimmed, non-blank url elements of security-url.xml to SessionFilter's static
	 * noFilters, and tokenUrl elements to tokenFilters. Enabled entries from the JE_SYS_URLPATTERN
	 * JSON array then go to noFilters as well. Nothing is cleared first, so entries add to
	 * whatever the collections already hold.
	 */
	private void loadFilter() {
		Document docResult = XmlUtil.readXML(JeFileUtil.getInstance()
				.readFile("/security-url.xml", JEFileType.JEJAVACLASS));
		Element root = docResult.getDocumentElement();
		List<Element> urls = XmlUtil.getElements(root, "url");
		for (Element url : urls) {
			String urlValue = url.getTextContent();
			if (StringUtil.isNotEmpty(urlValue)) {
				urlValue = urlValue.trim();
				SessionFilter.noFilters.add(urlValue);
			}
		}
		List<Element> tokenUrls = XmlUtil.getElements(root, "tokenUrl");
		for (Element url : tokenUrls) {
			String urlValue = url.getTextContent();
			if (StringUtil.isNotEmpty(urlValue)) {
				urlValue = urlValue.trim();
				SessionFilter.tokenFilters.add(urlValue);
			}
		}
		String diyConfigStr = WebUtils.getSysVar("JE_SYS_URLPATTERN");
		if (StringUtil.isNotEmpty(diyConfigStr)) {
			JSONArray arrays = JSONArray.fromObject(diyConfigStr);
			for (int i = 0; i < arrays.size(); i++) {
				JSONObject obj = arrays.getJSONObject(i);
				// Only entries whose enabled field is the string 1 are added;
				// {"enabled":"1","url":" /a/b "} adds /a/b.
				if ("1".equals(obj.getString("enabled"))) {
					String url = obj.getString("url");
					if (StringUtil.isNotEmpty(url)) {
						url = url.trim();
						SessionFilter.noFilters.add(url);
					}
				}
			}
		}
	}

}
