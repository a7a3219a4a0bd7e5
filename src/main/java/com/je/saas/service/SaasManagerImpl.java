/*
 * Runs tenant lifecycle work over DynaBean tables: register inserts a JE_SAAS_YH row and passes it
 * to initCompany, which creates the company record, cloned YWCJ rows, two departments, the first
 * user and default products, and clearCompany removes that data. Product installs clone SYS roles
 * into tenant YH roles, copy CP role permissions onto them, record the CPYH link through
 * syncCpYhInfo and copy dictionaries and seed rows, while uninstallCp and doClearCpPerm undo the
 * permission part. Other methods handle verification codes, QQ and WX logins, usage, expiry and
 * user-limit figures and order totals. State lives in tables reached through serviceTemplate and
 * pcServiceTemplate, plus a per-tenant cache in getSaasPermInfo.
 */
package com.je.saas.service;

import com.je.cache.service.saas.SaasPermInfoCacheManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.ArrayUtils;
import com.je.core.util.DBSqlUtils;
import com.je.core.util.DateUtils;
import com.je.core.util.JEUUID;
import com.je.core.util.JavaAjaxUtil;
import com.je.core.util.LinkUtils;
import com.je.core.util.MathExtend;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.WebUtils;
import com.je.core.util.bean.BeanUtils;
import com.je.core.util.bean.DynaBean;
import com.je.message.service.DwrManager;
import com.je.message.service.EmailManager;
import com.je.message.service.NoteManager;
import com.je.message.util.PushMsgHttpUtil;
import com.je.phone.vo.DsInfoVo;
import com.je.rbac.model.EndUser;
import com.je.rbac.node.RolePermNode;
import com.je.rbac.service.DepartmentManager;
import com.je.rbac.service.PermissionManager;
import com.je.rbac.service.RoleManager;
import com.je.rbac.service.SentryManager;
import com.je.rbac.service.UserManager;
import com.je.saas.vo.SaasPermInfo;
import com.je.shoppingmall.service.AccountService;
import com.je.shoppingmall.service.ProductService;
import com.je.staticize.service.StaticizeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.providers.encoding.Md5PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Spring bean named saasManager with no fields of its own beyond injected collaborators, so calls
 * from different threads share only the database rows and the SaasPermInfoCacheManager cache.
 */
@Component("saasManager")
public class SaasManagerImpl implements SaasManager {

    /**
     * Bean-level access used for DynaBean insert, update, select and count, plus buildCode for
     * generated codes and buildModelCreateInfo for creator and organisation fields.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    /**
     * Raw SQL access; every statement built by string concatenation in this class goes through
     * executeSql or queryMapBySql here, and a few calls pass bound parameters as an Object array.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @Autowired
    private SentryManager sentryManager;

    @Autowired
    private RoleManager roleManager;

    @Autowired
    private PermissionManager permissionManager;

    @Autowired
    private DepartmentManager departmentManager;

    @Autowired
    private StaticizeManager staticizeManager;

    @Autowired
    private NoteManager noteManager;

    @Autowired
    private EmailManager emailManager;

    @Autowired
    private DwrManager dwrManager;

    @Autowired
    private UserManager userManager;

    /**
     * Used by initCompany to install default products and the person product, and by setupCp and
     * uninstallCp for the MENUP product type.
     */
    @Autowired
    ProductService productService;
    /**
     * Only called once per tenant, from initCompany, after the default products are installed and
     * before the person product is set up.
     */
    @Autowired
    AccountService accountService;

    /**
     * Builds and inserts the JE_SAAS_YH row, then delegates to initCompany and returns its result,
     * the first user bean, or null when no ROOT department exists; in that case the JE_SAAS_YH row
     * stays saved with YH_INIT "0". Because net.sf.json's getString throws when a key is absent,
     * params must carry email, type, companyname, username, tradeCode, tradeName and companyemail.
     */
    @Override
    public DynaBean register(JSONObject params) {
        //的到当前年月份
        String nowYear = (new Date().getYear() + 1900) + "";
        // The month is the one-based number without zero padding, so March yields "3"; doSaveOrder
        // stores ORDER_Y_CODE the same way and operationOne compares against that form.
        String nowMonth = (new Date().getMonth() + 1) + "";

        //基础注册信息
        String email = params.getString("email");
        String type = params.getString("type");
        String companyname = params.getString("companyname");
        String username = params.getString("username");
        String tradeCode = params.getString("tradeCode");
        String tradeName = params.getString("tradeName");
        String companyemail = params.getString("companyemail");
        DynaBean yhInfo = new DynaBean("JE_SAAS_YH",true);
        yhInfo.set("YH_GSMC",companyname);
        yhInfo.set("YH_GSJC",companyname);
        // The code is generated while the bean holds only YH_GSMC and YH_GSJC, before any other
        // field is set.
        yhInfo.set("YH_GSBM",serviceTemplate.buildCode("YH_GSBM","JE_SAAS_YH",yhInfo));
        yhInfo.set("YH_LXR",username);
        // YH_LXDH and YH_LXYX get defaults first; the type branch below only overwrites one of
        // them, so for QQ, WX and DT the email parameter still ends up in YH_LXDH.
        yhInfo.set("YH_LXDH",email);
        yhInfo.set("YH_LXYX",companyemail);

        // For EMAIL the login address goes to YH_LXYX, replacing companyemail, while YH_LXDH keeps
        // the same address from the default above.
        if("PHONE".equals(type)){
            yhInfo.set("YH_LXDH",email);
        }else if("EMAIL".equals(type)){
            yhInfo.set("YH_LXYX",email);
        }else if("QQ".equals(type)){
        }else if("WX".equals(type)){
        }else if("DT".equals(type)){
        }

        yhInfo.set("YH_XFHY_NAME",tradeName);
        yhInfo.set("YH_XFHY_CODE",tradeCode);
        yhInfo.set("YH_GSXZ_CODE","SQ");
        yhInfo.set("YH_GSXZ_NAME","私企");
        yhInfo.set("YH_XXLY_CODE","WZLT");
        yhInfo.set("YH_XXLY_NAME","网站论坛");
        yhInfo.set("YH_DXPZQY","0");
        yhInfo.set("YH_GM","10");
        // YH_INIT "0" marks the tenant as not yet built; initCompany sets it to "1" and
        // clearCompany acts only on tenants carrying "1".
        yhInfo.set("YH_INIT","0");
        yhInfo.set("SY_STATUS","1");
        yhInfo.set("YH_KPXX_CODE","pp");
        yhInfo.set("YH_KPXX_NAME","增值税普通发票");
        yhInfo.set("SY_CREATETIME",DateUtils.formatDateTime(new Date()));
        yhInfo.set("YH_ZCRQ",DateUtils.formatDate(new Date()));
        yhInfo.set("YH_N_CODE",nowYear);
        yhInfo.set("YH_Y_CODE",nowMonth);
        yhInfo.set("YH_ZHXZ_CODE","01");
        yhInfo.set("YH_ZHXZ_NAME","普通租户");
        yhInfo.set("YH_DXSYH_CODE","0");
        // The returned bean carries the generated JE_SAAS_YH_ID that initCompany copies into every
        // row it creates.
        yhInfo = serviceTemplate.insert(yhInfo);

        return initCompany(yhInfo,params);
    }

    /**
     * Creates, in order, the JDGSINFO company row, tenant copies of the system YWCJ rows each with
     * a ROOT JDGSINFO node, a company department under the global ROOT department, a child
     * department, the first user, an optional JE_CORE_AT row and a role link, then marks the
     * tenant initialised and installs products. If the ROOT department is missing it returns null
     * after the company row has already been inserted. The user bean is returned.
     */
    @Override
    public DynaBean initCompany(DynaBean khInfo,JSONObject params) {
        // The user id is fixed up front because both departments record it as CREATEUSERID before
        // the user row itself is inserted.
        String userId = JEUUID.uuid();
        String userName = khInfo.getStr("YH_LXR");
        String userCode = khInfo.getStr("YH_LXDH");
        // A non-empty email parameter replaces the contact phone as the user code; QQ and WX later
        // replace it again from params.
        if(params.containsKey("email") && StringUtil.isNotEmpty(params.getString("email"))){
            userCode = params.getString("email");
        }
        String type = "";
        if(params.containsKey("type")){
            type = params.getString("type");
        }
        //创建行业云信息
        DynaBean company = new DynaBean("JE_CORE_JDGSINFO",false);
        company.set("$PK_CODE$","JE_CORE_JDGSINFO_ID");
        company.set("JE_CORE_JDGSINFO_ID",JEUUID.uuid());
        company.set("JDGSINFO_TYPE_CODE","SAAS ");
        company.set("JDGSINFO_TYPE_NAME","行业云");
        company.set("JDGSINFO_YECJTYPE_CODE","GS");
        company.set("JDGSINFO_YECJTYPE_NAME","公司级");
        company.set("JDGSINFO_GSMC",khInfo.getStr("YH_GSMC"));
        company.set("JDGSINFO_GSDM",khInfo.getStr("YH_GSBM"));
        company.set("JDGSINFO_GSID",khInfo.getStr("JE_SAAS_YH_ID"));
        // buildModelCreateInfo fills the audit fields first, so the SY_JTGSID, SY_JTGSMC, SY_ZHID
        // and SY_ZHMC values set after it win; SY_JTGSID points at this row's own id.
        serviceTemplate.buildModelCreateInfo(company);
        company.set("SY_JTGSMC",khInfo.getStr("YH_GSMC"));
        company.set("SY_JTGSID",company.getStr("JE_CORE_JDGSINFO_ID"));
        company.set("SY_ZHID",khInfo.getStr("JE_SAAS_YH_ID"));
        company.set("SY_ZHMC",khInfo.getStr("YH_GSMC"));
        company = serviceTemplate.insert(company);

        // The tenant department tree hangs under the single global department whose DEPTID is
        // 'ROOT'; without it no department can be placed, so the method stops.
        DynaBean deptRoot = serviceTemplate.selectOne("JE_CORE_DEPARTMENT"," AND DEPTID='ROOT'");
        if(deptRoot == null){
            return null;
        }else if(!"ROOT".equals(deptRoot.getStr("NODETYPE"))){
            deptRoot.set("NODETYPE","ROOT");
            serviceTemplate.update(deptRoot);
        }
        //克隆出租户自己的业务茶几
        List<DynaBean> ywcjs = serviceTemplate.selectList("JE_CORE_YWCJ"," AND SY_NODETYPE!='ROOT' AND YWCJ_BASEID='SYSTEM'");
        // Each selected system YWCJ row is turned into a tenant copy by rewriting its fields and
        // inserting it again under a new id.
        for(DynaBean ywcj:ywcjs){
            String uuid = JEUUID.uuid();
            ywcj.set("YWCJ_BASEID",ywcj.getStr("JE_CORE_YWCJ_ID"));
            ywcj.set("SY_JTGSMC",khInfo.getStr("YH_GSMC"));
            ywcj.set("SY_JTGSID",company.getStr("JE_CORE_JDGSINFO_ID"));
            ywcj.set("SY_ZHID",khInfo.getStr("JE_SAAS_YH_ID"));
            ywcj.set("SY_ZHMC",khInfo.getStr("YH_GSMC"));
            ywcj.set("JE_CORE_YWCJ_ID",uuid);
            ywcj = serviceTemplate.insert(ywcj);

            //创建根节点数据
            String childUuid = JEUUID.uuid();
            // Each copied YWCJ gets its own JDGSINFO tree root: layer 0, no parent, SY_PATH "/"
            // plus its id.
            DynaBean bean = new DynaBean("JE_CORE_JDGSINFO",true);
            bean.set("JE_CORE_YWCJ_ID",ywcj.getStr("JE_CORE_YWCJ_ID"));
            bean.set("SY_NODETYPE","ROOT");
            bean.set("SY_LAYER",0);
            bean.set("JDGSINFO_TYPE_CODE","SHOW");
            bean.set("JDGSINFO_TYPE_NAME","业务展示");
            bean.set("JDGSINFO_GSMC",ywcj.getStr("YWCJ_MC"));
            bean.set("JDGSINFO_GSDM",ywcj.getStr("YWCJ_BM"));
            bean.set("SY_PARENT",null);
            bean.set("SY_PATH","/"+childUuid);
            bean.set("SY_ORDERINDEX",1);
            // preFillUp left-pads to six characters, so "1" becomes "000001", the first sibling
            // slot in tree order.
            bean.set("SY_TREEORDERINDEX", StringUtil.preFillUp("1",6,'0'));
            bean.set("JE_CORE_JDGSINFO_ID",childUuid);
            serviceTemplate.buildModelCreateInfo(bean);
            serviceTemplate.insert(bean);
        }

        //创建公司部门
        DynaBean rootDept = new DynaBean("JE_CORE_DEPARTMENT", true);
        // DEPTID is generated here so PATH can end with it before the row is saved.
        String rootDeptId = JEUUID.uuid();
        rootDept.set("DEPTNAME", khInfo.getStr("YH_GSMC"));
        rootDept.set("DEPTCODE", khInfo.getStr("YH_GSBM"));
        rootDept.set("DEPTID", rootDeptId);
        rootDept.set("PARENTNAME", deptRoot.getStr("DEPTNAME"));
        rootDept.set("PARENTCODE", deptRoot.getStr("DEPTCODE"));
        rootDept.set("PARENT", deptRoot.getStr("DEPTID"));
        rootDept.set("JTGSID",company.getStr("JE_CORE_JDGSINFO_ID"));
        rootDept.set("JTGSMC",company.getStr("JDGSINFO_GSMC"));
        rootDept.set("ZHID",khInfo.getStr("JE_SAAS_YH_ID"));
        rootDept.set("ZHMC",khInfo.getStr("YH_GSMC"));
        rootDept.set("RANKCODE","GS");
        rootDept.set("RANKNAME","公司");
        rootDept.set("STATUS", "1");
        rootDept.set("PATH", deptRoot.getStr("PATH") + "/" + rootDeptId);
        rootDept.set("NODETYPE", "GENERAL");
        rootDept.set("ORDERINDEX", 1);
        // Tree order appends a six-digit slot to the parent's value; a parent holding "000001"
        // gives "000001000001".
        rootDept.set("TREEORDERINDEX", deptRoot.getStr("TREEORDERINDEX")+StringUtil.preFillUp("1",Integer.valueOf(6),'0'));
        rootDept.set("LAYER", "1");
        rootDept.set("PARENTPATH", deptRoot.getStr("PATH"));
        rootDept.set("CREATEUSER", userCode);
        rootDept.set("CREATEUSERNAME", userName);
        rootDept.set("CREATEUSERID", userId);
        rootDept.set("CREATETIME", DateUtils.formatDateTime(new Date()));
        rootDept.set("CREATEORG", khInfo.getStr("YH_GSBM"));
        rootDept.set("CREATEORGNAME", khInfo.getStr("YH_GSMC"));
        // departmentManager.doSave is used instead of a plain insert, and its returned bean
        // supplies the PATH, TREEORDERINDEX and DEPTID that the child department below builds on.
        rootDept = departmentManager.doSave(rootDept);

        //创建总经办层级
        DynaBean zjgDept = new DynaBean("JE_CORE_DEPARTMENT", true);
        // The second department is a LEAF at layer 2 under the company department, with the fixed
        // code "0101" in every tenant.
        String rzjgDeptId = JEUUID.uuid();
        zjgDept.set("DEPTNAME", "总经办");
        zjgDept.set("DEPTCODE", "0101");
        zjgDept.set("DEPTID", rzjgDeptId);
        zjgDept.set("PARENTNAME", rootDept.getStr("DEPTNAME"));
        zjgDept.set("PARENTCODE", rootDept.getStr("DEPTCODE"));
        zjgDept.set("PARENT", rootDept.getStr("DEPTID"));
        zjgDept.set("JTGSID",company.getStr("JE_CORE_JDGSINFO_ID"));
        zjgDept.set("JTGSMC",company.getStr("JDGSINFO_GSMC"));
        zjgDept.set("ZHID",khInfo.getStr("JE_SAAS_YH_ID"));
        zjgDept.set("ZHMC",khInfo.getStr("YH_GSMC"));
        zjgDept.set("RANKCODE","BM");
        zjgDept.set("RANKNAME","部门");
        zjgDept.set("STATUS", "1");
        zjgDept.set("PATH", rootDept.getStr("PATH")+ "/" + rzjgDeptId);
        zjgDept.set("NODETYPE", "LEAF");
        zjgDept.set("ORDERINDEX", 1);
        zjgDept.set("TREEORDERINDEX", rootDept.getStr("TREEORDERINDEX")+StringUtil.preFillUp("1",Integer.valueOf(6),'0'));
        zjgDept.set("LAYER", "2");
        zjgDept.set("PARENTPATH", rootDept.getStr("PATH"));
        zjgDept.set("CREATEUSER", userCode);
        zjgDept.set("CREATEUSERNAME", userName);
        zjgDept.set("CREATEUSERID", userId);
        zjgDept.set("CREATETIME", DateUtils.formatDateTime(new Date()));
        zjgDept.set("CREATEORG", khInfo.getStr("YH_GSBM"));
        zjgDept.set("CREATEORGNAME", khInfo.getStr("YH_GSMC"));
        zjgDept = departmentManager.doSave(zjgDept);

        // Gender defaults to MAN; only the QQ and WX branches read a sex parameter, where "女"
        // gives WOMAN.
        String sex = "MAN";
        //QQ和微信注册时，用户编码取自参数userCode
        if("WX".equals(type)){
            // For WX and QQ the user code comes from params userCode, discarding the email-based
            // value chosen earlier.
            userCode =params.getString("userCode");
            if("女".equals(params.getString("sex"))){
                sex = "WOMAN";
            }
        }else if("QQ".equals(type)){
            userCode =params.getString("userCode");
            if("女".equals(params.getString("sex"))){
                sex = "WOMAN";
            }
        }


        // When no user code is left, one is generated through buildCode against JE_CORE_QUERYUSER
        // with an empty JE_CORE_ENDUSER bean.
        if(StringUtil.isEmpty(userCode)){
            userCode = serviceTemplate.buildCode("USERCODE","JE_CORE_QUERYUSER",new DynaBean("JE_CORE_ENDUSER",true));
        }
        //创建第一个用户信息
        DynaBean user = new DynaBean("JE_CORE_ENDUSER", true);
        // The user belongs to the child department (DEPTID) while GSBMID points at the company
        // department, and DEPTORDERINDEX copies the child's tree order.
        user.set("USERID", userId);
        user.set("USERNAME", userName);
        user.set("USERCODE", userCode);
        user.set("BACKUSERCODE", userCode);
        user.set("DEPTNAME", zjgDept.getStr("DEPTNAME"));
        user.set("DEPTID", zjgDept.getStr("DEPTID"));
        user.set("DEPTCODE", zjgDept.getStr("DEPTCODE"));
        user.set("ISSYSUSER", "1");
        user.set("ISMANAGER", "0");
        user.set("EXPIRYDATE", "YJ");
        user.set("EXECUTIVENAME", "总经理（总裁）");
        user.set("EXECUTIVECODE", "ZJL");
        user.set("GENDER", sex);
        user.set("NATION","HZ");
        user.set("MARRIED", "0");
        user.set("SHADOW", "0");
        user.set("VALID", "1");
        user.set("DEGREE", "BK");
        user.set("ORDERINDEX", 1);
        user.set("ICONCLS", "jeicon jeicon-khgl-pc");
        user.set("GSBMID", rootDeptId);
        user.set("JTGSDM", khInfo.getStr("YH_GSBM"));
        user.set("JTGSMC", khInfo.getStr("YH_GSMC"));
        user.set("JTGSID", zjgDept.getStr("JTGSID"));
        user.set("DEPTORDERINDEX", zjgDept.getStr("TREEORDERINDEX"));
        user.set("STATUS", "1");

        //如果添加了公司邮箱 就默认为公司邮箱

        if(params.containsKey("companyemail") && StringUtil.isNotEmpty(params.getString("companyemail"))){
            user.set("OTHEREMAIL",params.getString("companyemail"));
        }

        // The password is the params value when the key exists, else the JE_SYS_PASSWORD system
        // variable, else a built-in fallback, and is stored MD5-encoded with a null salt.
        Md5PasswordEncoder md5 = new Md5PasswordEncoder();
        //默认密码
        String password = StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_PASSWORD"), "123456");

        if(params.containsKey("password")){
            password = params.getString("password");
        }
        String defaulePassWord = md5.encodePassword(password,null);
        user.set("PASSWORD",defaulePassWord);

        user.set("PHONE", khInfo.getStr("YH_LXDH"));
        user.set("COMPANYEMAIL", khInfo.getStr("YH_LXYX"));
        user.set("CREATEUSER", userCode);
        user.set("CREATEUSERNAME", userName);
        user.set("CREATEUSERID", userId);
        user.set("CREATETIME", DateUtils.formatDateTime(new Date()));
        user.set("CREATEORG", khInfo.getStr("YH_GSBM"));
        user.set("CREATEORGNAME", khInfo.getStr("YH_GSMC"));
        user.set("ZHID",khInfo.getStr("JE_SAAS_YH_ID"));
        user.set("ZHMC",khInfo.getStr("YH_GSMC"));
        // The inserted bean's USERID, USERNAME, JTGSID, ZHID and DEPTID feed the JE_CORE_AT row
        // and the tenant's admin fields below.
        user = serviceTemplate.insert(user);
        //如果类型是电话或者邮箱的化，认证的信息必填
        if(params.containsKey("type") && params.containsKey("email")){
            //认证信息
            DynaBean rzInfo = new DynaBean("JE_CORE_AT",true);
            // A JE_CORE_AT row is written only when params contains both type and email keys,
            // whatever the type value; its fields depend on the type branch below.
            rzInfo.set("USERID",user.getStr("USERID"));
            rzInfo.set("USERNAME",user.getStr("USERNAME"));
            rzInfo.set("SY_JTGSMC",user.getStr("JTGSMC"));
            rzInfo.set("SY_JTGSID",user.getStr("JTGSID"));
            rzInfo.set("SY_ZHMC",user.getStr("ZHMC"));
            rzInfo.set("SY_ZHID",user.getStr("ZHID"));


            // For PHONE and EMAIL the email parameter holds the verified phone or address; QQ, WX
            // and DT instead store the unionid parameter and copy the tenant phone.
            String email = params.getString("email");
            if("PHONE".equals(type)){
                rzInfo.set("AT_PHONE",email);
                rzInfo.set("AT_PHONE_T",DateUtils.formatDateTime(new Date()));
                rzInfo.set("AT_RZFS_CODE","PHONE");
                rzInfo.set("AT_RZFS_NAME","手机");
            }else if("EMAIL".equals(type)){
                rzInfo.set("AT_EMAIL",email);
                rzInfo.set("AT_EMAIL_T",DateUtils.formatDateTime(new Date()));
                rzInfo.set("AT_RZFS_CODE","EMAIL");
                rzInfo.set("AT_RZFS_NAME","邮箱");
            }else if("QQ".equals(type)){
                // The unionid stored in AT_QQ_OPENID is the value getDsfLoginInfos later searches
                // for when checking whether a QQ account is already bound.
                String unionid = params.getString("unionid");
                rzInfo.set("AT_QQ_NAME",userName);
                rzInfo.set("AT_QQ_OPENID",unionid);
                rzInfo.set("AT_QQ_T",DateUtils.formatDateTime(new Date()));
                rzInfo.set("AT_RZFS_CODE","QQ");
                rzInfo.set("AT_RZFS_NAME","QQ");
                rzInfo.set("AT_PHONE",khInfo.getStr("YH_LXDH"));
                rzInfo.set("AT_PHONE_T",DateUtils.formatDateTime(new Date()));
            }else if("WX".equals(type)){
                String unionid = params.getString("unionid");
                rzInfo.set("AT_WX_NAME",userName);
                rzInfo.set("AT_WX_OPENID",unionid);
                rzInfo.set("AT_WX_T",DateUtils.formatDateTime(new Date()));
                rzInfo.set("AT_RZFS_CODE","WX");
                rzInfo.set("AT_RZFS_NAME","微信");
                rzInfo.set("AT_PHONE",khInfo.getStr("YH_LXDH"));
                rzInfo.set("AT_PHONE_T",DateUtils.formatDateTime(new Date()));
            }else if("DT".equals(type)){
                String unionid = params.getString("unionid");
                rzInfo.set("AT_WX_NAME",userName);
                rzInfo.set("AT_WX_OPENID",unionid);
                rzInfo.set("AT_WX_T",DateUtils.formatDateTime(new Date()));
                rzInfo.set("AT_RZFS_CODE","WX");
                rzInfo.set("AT_RZFS_NAME","微信");
                rzInfo.set("AT_PHONE",khInfo.getStr("YH_LXDH"));
                rzInfo.set("AT_PHONE_T",DateUtils.formatDateTime(new Date()));
            }
            rzInfo.set("companyCode", rootDept.getStr("rootDeptId"));
            serviceTemplate.insert(rzInfo);
        }


        //查询出角色，关联出用户角色表
        DynaBean role = serviceTemplate.selectOne("JE_CORE_ROLE"," and DEPTID='"+rootDeptId+"' AND ROLETYPE='DEPT'");
        // If a DEPT-type role for the company department exists at this point, the new user is
        // linked to it; otherwise no role link is made.
        if(role != null){
            pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) values('"+userId+"','"+role.getStr("ROLEID")+"')");
        }
        // Setting YH_INIT to "1" and the YH_GLY fields records the first user as tenant admin;
        // doAddCpYhRoles, doSyncGlyRole, doUpdateCpyhPerm and getSaasPermInfo read YH_GLYID from
        // here.
        khInfo.set("SY_JTGSID",rootDept.getStr("JTGSID"));
        khInfo.set("SY_JTGSMC",khInfo.getStr("YH_GSMC"));
        khInfo.set("YH_INIT","1");
        khInfo.set("YH_GLYID",user.getStr("USERID"));
        khInfo.set("YH_GLYNAME",user.getStr("USERNAME"));
        khInfo.set("YH_GLYBMID",user.getStr("DEPTID"));

        // Registrations without a phone fall back to the user code, so YH_LXDH is filled before
        // the update.
        if(StringUtil.isEmpty(khInfo.getStr("YH_LXDH"))){
            //没有联系电话时（如QQ和微信注册），使用用户编码作为联系电话
                khInfo.set("YH_LXDH",user.getStr("USERCODE"));
        }
        // The tenant row is saved before products are installed so productService sees YH_INIT "1"
        // and the admin fields.
        khInfo = serviceTemplate.update(khInfo);

        //安装默认产品
        boolean isInitPersonProduct = true;
        // Every product flagged CP_DEFAULT '1' is installed with its CP_KSYTS day count, using 0
        // when unset, and the default limit numbers.
        List<DynaBean> cps = serviceTemplate.selectList("JE_SAAS_CP", " AND CP_DEFAULT='1'");
        for (DynaBean cp:cps) {
            productService.setupProduct(cp.getStr("JE_SAAS_CP_ID"),khInfo.getStr("JE_SAAS_YH_ID"),cp.getInt("CP_KSYTS",0),productService.getDefaultLimitNumbers());
            // If the person-extend product is among the defaults it was installed by the loop, so
            // initPersonProduct is skipped to avoid a second setup.
            if(cp.getStr("JE_SAAS_CP_ID").equals(productService.getPersonExtendProduct().getStr("JE_SAAS_CP_ID"))){
                isInitPersonProduct = false;
            }
        }

        //初始化账户信息
        accountService.initAccount(khInfo);

        // The account is initialised before initPersonProduct runs, so that step sees the tenant's
        // account row.
        if(isInitPersonProduct){
            productService.initPersonProduct(khInfo);
        }

        // A failed group creation is only printed; registration still succeeds and returns the
        // user.
        try {

            PushMsgHttpUtil.createGroup(khInfo.getStr("JE_SAAS_YH_ID"),userId);
        }catch (Exception e){
            e.printStackTrace();

        }

        return user;
    }

    /**
     * Reverses initCompany for one tenant: runs each installed product's cleanup SQL, deletes
     * CPYHZY and CPYH rows, removes sentries, departments and roles through their managers,
     * deletes JDGSINFO, YWCJ and JE_PAY_ACCOUNT rows, then resets the tenant flags.
     */
    @Override
    public void clearCompany(DynaBean khInfo) {
        // Tenants not marked initialised are left untouched, so calling this twice is harmless.
        if(!"1".equals(khInfo.getStr("YH_INIT"))){
            return;
        }
        // The SYSTEM tenant only has its flag reset; none of its data is deleted.
        if("SYSTEM".equalsIgnoreCase(khInfo.getStr("JE_SAAS_YH_ID"))){
            khInfo.set("YH_INIT","0");
            serviceTemplate.update(khInfo);
            return;
        }
        //执行已安装产品的业务清理SQL
        List<DynaBean> cpyhs = serviceTemplate.selectList("JE_SAAS_CPYH"," AND JE_SAAS_YH_ID='"+khInfo.getStr("JE_SAAS_YH_ID")+"'");
        // Cleanup SQL must run while the CPYH rows still exist, because those rows are how the
        // installed products are found; they are deleted afterwards.
        for(DynaBean cpyh:cpyhs){
            DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP",cpyh.getStr("JE_SAAS_CP_ID"));
            String ywqlSql = cp.getStr("CP_YWQLSQL","");
            if(StringUtil.isNotEmpty(ywqlSql)){
                Map keys = new HashMap();
                keys.put("@ZH_ID@",khInfo.getStr("JE_SAAS_YH_ID"));
                // CP_YWQLSQL is split on ';' into statements; the empty piece after a trailing ';'
                // is skipped, and a ';' inside a quoted literal would split that statement too.
                String[] sqls = ywqlSql.split(";");
                for(String sql:sqls){
                    if(StringUtil.isNotEmpty(sql)){
                        // Each @ZH_ID@ placeholder becomes the tenant id, so "DELETE FROM T WHERE
                        // SY_ZHID='@ZH_ID@'" targets only this tenant's rows.
                        sql = StringUtil.parseKeyWord(sql,keys.entrySet());
                        pcServiceTemplate.executeSql(sql);
                    }
                }
            }
        }
        String yhId = khInfo.getStr("JE_SAAS_YH_ID");
        pcServiceTemplate.executeSql(" DELETE FROM JE_SAAS_CPYHZY WHERE CPYHZY_ZHID='"+yhId+"'");
        pcServiceTemplate.executeSql(" DELETE FROM JE_SAAS_CPYH WHERE JE_SAAS_YH_ID='"+yhId+"'");
        //清理岗位
        List<DynaBean> setrys = serviceTemplate.selectList("JE_CORE_SENTRY"," AND ZHID='"+yhId+"'");
        // Ids are joined with commas; the isNotEmpty guard skips the remove call when the tenant
        // has no rows of that kind.
        String sentryIds = StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(setrys,"SENTRYID"),",");
        if(StringUtil.isNotEmpty(sentryIds)){
            sentryManager.doRemove(sentryIds,true);
        }
        //清理部门
        List<DynaBean> depts = serviceTemplate.selectList("JE_CORE_DEPARTMENT"," AND ZHID='"+yhId+"'");
        String deptIds = StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(depts,"DEPTID"),",");
        if(StringUtil.isNotEmpty(deptIds)){
            departmentManager.doRemove(deptIds,true,true);
        }
        //清理角色
        List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ZHID='"+yhId+"'");
        String roleIds = StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(roles,"ROLEID"),",");
        if(StringUtil.isNotEmpty(roleIds)){
            roleManager.doRemove(roleIds,true);
        }
        //清理级代信息
        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_JDGSINFO WHERE SY_ZHID='"+yhId+"'");

        //清理业务茶几
        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_YWCJ WHERE SY_ZHID='"+yhId+"'");

        //清理账户信息
        pcServiceTemplate.executeSql(" DELETE FROM JE_PAY_ACCOUNT WHERE JE_SAAS_YH_ID='"+yhId+"'");

        // Clearing SY_JTGSID and SY_JTGSMC along with YH_INIT leaves the tenant row ready for a
        // later initCompany.
        khInfo.set("YH_INIT","0");
        khInfo.set("SY_JTGSID","");
        khInfo.set("SY_JTGSMC","");
        serviceTemplate.update(khInfo);
    }

    /**
     * Installs product cpId for tenant khId. MENUP products only set up the person product when no
     * tenant-product link exists. Otherwise roles are cloned on first install or permissions are
     * regranted on reinstall, the CPYH link is synced, and on a first link dictionaries and seed
     * rows from CP_INIT_JTGSID are copied with primary and foreign keys remapped.
     */
    @Deprecated
    public void setupCp(String cpId,String khId,JSONObject params) {
        DynaBean kh = serviceTemplate.selectOneByPk("JE_SAAS_YH",khId);
        DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP",cpId);

        String productPayType = cp.getStr("CP_CPTYPE_CODE");
        if(productPayType.equals("MENUP")){
            //获得当前产品和租户之间的关联
            DynaBean tenantAndProduct = productService.getTenantAndProduct(cp.getPkValue(), kh.getPkValue());
            // The person product is only initialised when no tenant-product link exists; the
            // method returns either way, skipping role and CPYH handling.
            if(tenantAndProduct==null){
                //1、查询出个性化的父功能与子功能，插入到租户里面
                productService.initPersonProduct(kh);
            }
            return;
        }


        // Only a CPYH row in state '1' counts as installed; rows in other states fall into the
        // first-install branch.
        long count = serviceTemplate.selectCount("JE_SAAS_CPYH"," AND JE_SAAS_CP_ID='"+cpId+"' and JE_SAAS_YH_ID='"+khId+"' AND CPYH_AZZT_CODE='1'");
        if(count <= 0){
            //1、判断是不是订单业务，如果是则保存订单
            boolean orderFlag = params.getBoolean("ORDER");
            // The ORDER flag decides whether an offline order row is written; orderCallback passes
            // false because its order row already exists.
            if(orderFlag){
                doSaveOrder(cp,kh,params);
            }

            //1、查出来基础角色，挨个插入到系统里面去
            List<DynaBean> baseRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='SYS' AND ROLEID IN (SELECT BASEROLEID FROM JE_CORE_ROLE WHERE ROLERANK='CP' AND CPID='"+cpId+"') AND ROLEID NOT IN (SELECT BASEROLEID FROM JE_CORE_ROLE WHERE ROLERANK='YH' AND ZHID='"+khId+"')");
            //只有基础角色，和产品的示例角色之间有关系
            List<DynaBean> cpRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='CP' AND CPID='"+cpId+"'");
            // Base roles are SYS roles behind this product's CP roles that the tenant has not
            // already cloned, so reinstalling does not duplicate YH roles.
            doAddCpYhRoles(cp,kh,baseRoles,cpRoles);
        }else{
            //按产品的示例角色给租户角色授权
            List<DynaBean> cpRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='CP' AND CPID='"+cpId+"'");
            // On an existing install, tenant YH roles are matched to CP roles through BASEROLEID
            // and only the permission copy is repeated.
            List<DynaBean> yhRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='YH' AND ZHID='"+khId+"' AND BASEROLEID IN ("+ StringUtil.buildArrayToString(ArrayUtils.getBeanFieldArray(cpRoles,"BASEROLEID"))+")");
            doAddCpRolePerm(cp,kh,cpRoles,yhRoles);
        }

        //同步中间表信息
        DynaBean cpYh = syncCpYhInfo(kh,cp,"1",params);
        // SETUP_INIT "1" means syncCpYhInfo found an existing CPYH row, so dictionaries and seed
        // data were copied before and are skipped.
        if("1".equals(cpYh.getStr("SETUP_INIT","0"))){
            //已经安装过直接跳过了
            return;
        }


        //初始化字典
        String dicIds = cp.getStr("CP_DIC_ID","");
        // Dictionary ids are comma-separated; deleteHaveDic is false so the tenant's existing
        // dictionary items stay.
        if (StringUtil.isNotEmpty(dicIds)){
            impCpyhDicInfo(cpYh, dicIds,"", false);
        }
        //插入预置数据
        String initJtgsId = cp.getStr("CP_INIT_JTGSID");
        // Seed rows are copied from the tenant whose id is in CP_INIT_JTGSID (used as the SY_ZHID
        // filter below), and only from tables listed in CP_INIT_TABLECODE; both settings must be
        // present.
        String initTableCodes = cp.getStr("CP_INIT_TABLECODE");
        BeanUtils beanUtils = BeanUtils.getInstance();
        if(StringUtil.isNotEmpty(initTableCodes) && StringUtil.isNotEmpty(initJtgsId)){
            //外键解决思路，通过父子关系有序的去执行
            //0、查询出所有的表
            List<String> haveTableCodes = new ArrayList<String>();
            // resultTables and haveTableCodes stay parallel: index i of haveTableCodes holds the
            // parent table codes of the table at index i.
            List<DynaBean> resultTables = new ArrayList<DynaBean>();
            List<DynaBean> tables = serviceTemplate.selectList("JE_CORE_RESOURCETABLE"," AND RESOURCETABLE_TABLECODE IN ("+StringUtil.buildArrayToString(initTableCodes.split(","))+")");
            // A table is placed before the first already-placed table that lists it as a parent,
            // else appended. Example: the query returns C (parents "P") then P; C is appended,
            // then P matches index 0 and is inserted there, giving P, C.
            for(DynaBean table:tables){
                Boolean flag = false;
                Integer addIndex = 0;
                for(int i=0;i<haveTableCodes.size();i++){
                    String parentTableCodes = haveTableCodes.get(i);
                    if(StringUtil.isEmpty(parentTableCodes)){
                        continue;
                    }
                    for(String parentTableCode:parentTableCodes.split(",")){
                        if(table.getStr("RESOURCETABLE_TABLECODE").equals(parentTableCode)){
                            //当前表是已排序表的父表，需放到该表之前
                            flag = true;
                            break;
                        }
                    }
                    if(flag){
                        addIndex = i;
                        break;
                    }
                }
                // Inserting at addIndex shifts the later entries right in both lists, which keeps
                // them aligned.
                if(flag){
                    resultTables.add(addIndex,table);
                    haveTableCodes.add(addIndex,table.getStr("RESOURCETABLE_PARENTTABLECODES"));
                }else{
                    resultTables.add(table);
                    haveTableCodes.add(table.getStr("RESOURCETABLE_PARENTTABLECODES"));
                }
            }
            // Maps each processed table code to its inserted rows, whose __OLDPK__ lets later
            // child tables remap foreign keys.
            Map<String,List<DynaBean>> dataInfos = new HashMap<String, List<DynaBean>>();
            for(DynaBean table:resultTables){
                String tableCode = table.getStr("RESOURCETABLE_TABLECODE");
                DynaBean resourceTable = beanUtils.getResourceTable(tableCode);
                String pkCode = beanUtils.getPKeyFieldNames(resourceTable);
                String orderSql = "";
                // These audit and ownership fields are overwritten from the tenant bean on every
                // copied row.
                String[] fields = new String[]{"SY_CREATEUSERID", "SY_CREATEUSER", "SY_CREATEUSERNAME", "SY_CREATEORGID", "SY_CREATEORG", "SY_CREATEORGNAME", "SY_JTGSID", "SY_JTGSMC", "SY_ZHID", "SY_ZHMC",};
                // Tree tables are read ordered by SY_LAYER so parent rows are inserted before
                // their children; VIEW tables are skipped entirely.
                if("TREE".equals(resourceTable.getStr("RESOURCETABLE_TYPE"))){
                    orderSql = " ORDER BY SY_LAYER";
                }else if("VIEW".equals(resourceTable.getStr("RESOURCETABLE_TYPE"))){
                    continue;
                }
                // $TABLEKEYS$ holds the resource table's key definitions, scanned below for
                // Foreign entries.
                List<DynaBean> keys = (List<DynaBean>) resourceTable.get("$TABLEKEYS$");
                List<DynaBean> datas = serviceTemplate.selectList(tableCode," AND SY_ZHID='"+initJtgsId+"'"+orderSql);
                List<DynaBean> results = new ArrayList<DynaBean>();
                for(DynaBean data:datas){
                    // Each copied row gets a fresh primary key and remembers the source key in
                    // __OLDPK__ for foreign-key remapping.
                    String pkValue = data.getStr(pkCode);
                    String newPk = JEUUID.uuid();
                    data.set(pkCode,newPk);
                    data.set("__OLDPK__",pkValue);
                    for(String field:fields){
                        data.set(field,kh.getStr(field));
                    }
                    // SY_ZHID is set after the field copy so it carries khId rather than the
                    // tenant bean's own SY_ZHID value.
                    data.set("SY_ZHID",khId);
                    data.set("SY_ZHMC",kh.getStr("KH_GSMC"));
                    data.set("SY_CREATETIME",DateUtils.formatDateTime(new Date()));

                    //更新外键
                    for(DynaBean key:keys){
                        // Only foreign keys that point at the linked table's primary key are
                        // remapped; keys on other columns keep the source value.
                        if("Foreign".equals(key.getStr("TABLEKEY_TYPE"))){
                            String fieldCode = key.getStr("TABLEKEY_COLUMNCODE");
                            String linkTable = key.getStr("TABLEKEY_LINKTABLE");
                            String linkField = key.getStr("TABLEKEY_LINECOLUMNCODE");
                            String linkPkCode = beanUtils.getPKeyFieldNames(linkTable);
                            // Rows of a table enter dataInfos only after the whole table is
                            // copied, so this lookup sees tables handled earlier in resultTables;
                            // a linked table that was not copied leaves the value unchanged.
                            if(linkPkCode.equals(linkField)){
                                //说明关联的是主键，此时更新一下数据
                                List<DynaBean> beans = dataInfos.get(linkTable);
                                String oldPkValue = data.getStr(fieldCode);
                                if(beans != null){
                                    for(DynaBean bean:beans){
                                        if(oldPkValue.equals(bean.getStr("__OLDPK__"))){
                                            data.set(fieldCode,bean.getStr(linkField));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    DynaBean inserted = serviceTemplate.insert(data);
                    results.add(inserted);
                }
                // The stored list holds the beans returned by insert, which still carry the new
                // key under pkCode and the old one under __OLDPK__.
                dataInfos.put(tableCode,results);
            }
        }
    }

    /**
     * Uninstalls product cpId for tenant khId. MENUP products delegate to uninstallPersonProduct;
     * otherwise each tenant YH role whose BASEROLEID matches one of the product's CP roles loses
     * that product's permissions, and the CPYH link is set to status "0".
     */
    @Deprecated
    public void uninstallCp(String cpId,String khId) {
        DynaBean kh = serviceTemplate.selectOneByPk("JE_SAAS_YH",khId);
        DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP",cpId);

        String productPayType = cp.getStr("CP_CPTYPE_CODE");
        if(productPayType.equals("MENUP")){
            String tenantId = khId;
            DynaBean tenantModel = serviceTemplate.selectOneByPk("JE_SAAS_YH", tenantId);
            productService.uninstallPersonProduct(tenantModel);
            return;
        }

        //1、获得产品的实例角色
        //2、查询该租户的所有角色，按基础角色比对
        List<DynaBean> cpRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='CP' AND CPID='"+cpId+"'");
        List<DynaBean> yhRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='YH' AND ZHID='"+kh.getStr("JE_SAAS_YH_ID")+"'");
        // Tenant roles without a BASEROLEID were not cloned from a base role and are never
        // touched.
        for(DynaBean yhRole:yhRoles){
            String baseRoleId = yhRole.getStr("BASEROLEID");
            if(StringUtil.isNotEmpty(baseRoleId)){
                for(DynaBean cpRole:cpRoles){
                    if(baseRoleId.equals(cpRole.getStr("BASEROLEID"))){
                        //清除租户角色中该产品的权限
                        doClearCpPerm(yhRole,cpRole);
                    }
                }
            }
        }
        //同步中间表信息
        JSONObject params = new JSONObject();
        // TYPE "01" (timed) is used when CP_SFLX_CODE is "1", otherwise "02"; with status "0"
        // syncCpYhInfo leaves the existing dates alone.
        params.put("TYPE","1".equals(cp.getStr("CP_SFLX_CODE",""))?"01":"02");
        params.put("DAYTYPE","DAY");
        params.put("DAYS",cp.getInt("CP_KSYTS",0));
        params.put("MONEY",0);
        params.put("ORDER",false);
        // The MONEY and ORDER entries are placed in params but not read by syncCpYhInfo.
        syncCpYhInfo(kh,cp,"0",params);
    }

    /**
     * Creates or updates the JE_SAAS_CPYH link between tenant yh and product cp. It first adds any
     * free message count the product grants, then computes the new expiry. An existing row is
     * extended or reset and returned with SETUP_INIT "1"; a new row is inserted, gets copies of
     * the product's CP, FUNC and APP resource rows, and is returned with SETUP_INIT "0". params
     * must contain TYPE, DAYTYPE and DAYS.
     */
    public DynaBean syncCpYhInfo(DynaBean yh,DynaBean cp,String status,JSONObject params) {
        DynaBean cpYh = serviceTemplate.selectOne("JE_SAAS_CPYH"," AND JE_SAAS_CP_ID='"+cp.getStr("JE_SAAS_CP_ID")+"' AND JE_SAAS_YH_ID='"+yh.getStr("JE_SAAS_YH_ID")+"'");
        String type = params.getString("TYPE");
        String timeType = params.getString("DAYTYPE");
        // DAYS is read as an int and interpreted in the unit given by DAYTYPE: DAY, MONTH or YEAR.
        int days = params.getInt("DAYS");

        Date nowDate = new Date();
        Date endDate = new Date();

        //处理赠送短信条数
        int dxts = cp.getInt("CP_ZSDXS",0);
        // CP_ZSDXS is added to both YH_DXZTS and YH_SYDXTS and YH_DXGLYTX is reset to "0"; the
        // amount depends on the period type below.
        if(dxts > 0){
            if("DAY".equals(timeType)){
                // A DAY period grants the count once, and only for more than 25 days.
                if(days > 25){
                    yh.set("YH_DXZTS",yh.getInt("YH_DXZTS",0)+dxts);
                    yh.set("YH_SYDXTS",yh.getInt("YH_SYDXTS",0)+dxts);
                    yh.set("YH_DXGLYTX","0");
                    yh = serviceTemplate.update(yh);
                }
            }else if("MONTH".equals(timeType)){
                // A MONTH period grants the count per month: 100 per month over 3 months adds 300.
                yh.set("YH_DXZTS", yh.getInt("YH_DXZTS",0)+(dxts*days));
                yh.set("YH_SYDXTS", yh.getInt("YH_SYDXTS",0)+(dxts*days));
                yh.set("YH_DXGLYTX","0");
                yh = serviceTemplate.update(yh);
            }else if("YEAR".equals(timeType)){
                // A YEAR period grants twelve months' worth per year: 100 per month over 2 years
                // adds 2400.
                yh.set("YH_DXZTS", yh.getInt("YH_DXZTS",0)+(dxts*days*12));
                yh.set("YH_SYDXTS", yh.getInt("YH_SYDXTS",0)+(dxts*days*12));
                yh.set("YH_DXGLYTX","0");
                yh = serviceTemplate.update(yh);
            }
        }
        if("DAY".equals(timeType)){
            // java.util.Date normalises overflowing fields, so adding days past the month end
            // rolls into the following month.
            endDate.setDate(endDate.getDate()+days);
        }else if("MONTH".equals(timeType)){
            endDate.setMonth(endDate.getMonth()+days);
        }else if("YEAR".equals(timeType)){
            endDate.setYear(endDate.getYear()+days);
        }

        int ycts = 0;
        if(params.containsKey("YCTS")){
            ycts = params.getInt("YCTS");
        }
        // YCTS extra days are added on top of the period; DAY with DAYS 30 and YCTS 5 ends 35 days
        // from now.
        endDate.setDate(endDate.getDate()+ycts);

        // dates is the span reported by DateUtils.daysBetweenDate between now and the new end
        // date, stored as CPYH_SYTS.
        int dates = DateUtils.daysBetweenDate(nowDate,endDate);
        if(cpYh != null){
            if("1".equals(status)){
                String oldAzrq = cpYh.getStr("CPYH_AZSJ","");
                String oldDqrq = cpYh.getStr("CPYH_DQSJ","");
                // When the row already has install and expiry dates, the period extends the old
                // expiry rather than starting from now, and YCTS is not applied.
                if(StringUtil.isNotEmpty(oldAzrq) && StringUtil.isNotEmpty(oldDqrq)){
                    Date oldDate = DateUtils.getDate(oldAzrq,"yyyy-MM-dd");
                    Date oldEndDate = DateUtils.getDate(oldDqrq,"yyyy-MM-dd");
                    if("DAY".equals(timeType)) {
                        oldEndDate.setDate(oldEndDate.getDate() + days);
                    }else if("MONTH".equals(timeType)){
                        oldEndDate.setMonth(oldEndDate.getMonth()+days);
                    }else if("YEAR".equals(timeType)){
                        oldEndDate.setYear(oldEndDate.getYear()+days);
                    }
                    // The remaining-days figure is measured from the old install date to the
                    // extended expiry, not from today.
                    int oldDates = DateUtils.daysBetweenDate(oldDate,oldEndDate);
                    // Type "02" means no expiry: the expiry date is cleared, remaining days set to
                    // 0 and the install date reset to today.
                    if("02".equals(type)){
                        cpYh.set("CPYH_DQSJ","");
                        cpYh.set("CPYH_AZSJ",DateUtils.formatDate(nowDate));
                        cpYh.set("CPYH_SYTS",0);
                    }else{
                        cpYh.set("CPYH_DQSJ",DateUtils.formatDate(oldEndDate));
                        cpYh.set("CPYH_SYTS",oldDates);
                    }
                }else{
                    if("02".equals(type)){
                        cpYh.set("CPYH_AZSJ",DateUtils.formatDate(nowDate));
                        cpYh.set("CPYH_DQSJ","");
                        cpYh.set("CPYH_SYTS",0);
                    }else{
                        cpYh.set("CPYH_AZSJ",DateUtils.formatDate(nowDate));
                        cpYh.set("CPYH_DQSJ",DateUtils.formatDate(endDate));
                        cpYh.set("CPYH_SYTS",dates);
                    }
                }
            }
            // Status fields are rewritten on every call for an existing row, including status "0"
            // from uninstallCp, which skips the date logic.
            cpYh.set("CPYH_AZZT_CODE",status);
            cpYh.set("CPYH_AZZT_NAME","1".equals(status)?"已安装":"未安装");
            cpYh = serviceTemplate.update(cpYh);
            // SETUP_INIT is set after the update, so it lives only on the returned bean and tells
            // setupCp that the link existed.
            cpYh.set("SETUP_INIT","1");
            return cpYh;
        }
        // The new link copies the tenant's name, code, contact and company fields and is created
        // with buildModelCreateInfo before SY_JTGSID and SY_JTGSMC are overridden from the tenant.
        cpYh = new DynaBean("JE_SAAS_CPYH",true);
        cpYh.set("CPYH_CPDM",cp.getStr("CP_DM"));
        cpYh.set("CPYH_CPMC",cp.getStr("CP_MC"));
        cpYh.set("JE_SAAS_CP_ID",cp.getStr("JE_SAAS_CP_ID"));
        cpYh.set("CPYH_ZHMC",yh.getStr("YH_GSMC"));
        cpYh.set("CPYH_ZHBM",yh.getStr("YH_GSBM"));
        cpYh.set("CPYH_LXR",yh.getStr("YH_LXR"));
        cpYh.set("CPYH_LXDH",yh.getStr("YH_LXDH"));
        cpYh.set("JE_SAAS_YH_ID",yh.getStr("JE_SAAS_YH_ID"));
        cpYh.set("CPYH_AZZT_CODE",status);
        cpYh.set("CPYH_AZZT_NAME","1".equals(status)?"已安装":"未安装");
        serviceTemplate.buildModelCreateInfo(cpYh);
        cpYh.set("SY_JTGSID",yh.getStr("SY_JTGSID"));
        cpYh.set("SY_JTGSMC",yh.getStr("SY_JTGSMC"));
        // The install date is today; expiry and dates are written only for status "1", with "02"
        // (never expires) leaving expiry blank.
        cpYh.set("CPYH_AZSJ",DateUtils.formatDate(nowDate,"yyyy-MM-dd"));
        if("1".equals(status)){
            cpYh.set("CPYH_DQLX_CODE",type);
            cpYh.set("CPYH_DQLX_NAME","02".equals(type)?"永不过期":"定时到期");
            if("02".equals(type)){
                cpYh.set("CPYH_DQSJ","");
                cpYh.set("CPYH_SYTS",0);
            }else{
                cpYh.set("CPYH_DQSJ",DateUtils.formatDate(endDate));
                cpYh.set("CPYH_SYTS",dates);
            }
        }
        cpYh = serviceTemplate.insert(cpYh);

        //插入权限
        String yhSql = " INSERT INTO JE_SAAS_CPYHZY(JE_SAAS_CPYHZY_ID,CPYHZY_TYPE,CPYHZY_ZYID,CPYHZY_ZHID,CPYHZY_CPID) SELECT "+ DBSqlUtils.getPcDBMethodManager().getGenerateUUID()+",'YH',CPYHZY_ZYID,'"+yh.getStr("JE_SAAS_YH_ID")+"',CPYHZY_CPID FROM JE_SAAS_CPYHZY WHERE CPYHZY_CPID='"+cp.getStr("JE_SAAS_CP_ID")+"' AND CPYHZY_TYPE='CP'";
        // Each statement copies the product's resource rows of one type (CP, FUNC, APP) into
        // tenant rows typed YH, YHFUNC and YHAPP; the database UUID expression in the select list
        // gives each copied row its own key.
        String yhFuncSql = " INSERT INTO JE_SAAS_CPYHZY(JE_SAAS_CPYHZY_ID,CPYHZY_TYPE,CPYHZY_ZYID,CPYHZY_ZHID,CPYHZY_CPID) SELECT "+DBSqlUtils.getPcDBMethodManager().getGenerateUUID()+",'YHFUNC',CPYHZY_ZYID,'"+yh.getStr("JE_SAAS_YH_ID")+"',CPYHZY_CPID FROM JE_SAAS_CPYHZY WHERE CPYHZY_CPID='"+cp.getStr("JE_SAAS_CP_ID")+"' AND CPYHZY_TYPE='FUNC'";
        String yhAppSql = " INSERT INTO JE_SAAS_CPYHZY(JE_SAAS_CPYHZY_ID,CPYHZY_TYPE,CPYHZY_ZYID,CPYHZY_ZHID,CPYHZY_CPID) SELECT "+DBSqlUtils.getPcDBMethodManager().getGenerateUUID()+",'YHAPP',CPYHZY_ZYID,'"+yh.getStr("JE_SAAS_YH_ID")+"',CPYHZY_CPID FROM JE_SAAS_CPYHZY WHERE CPYHZY_CPID='"+cp.getStr("JE_SAAS_CP_ID")+"' AND CPYHZY_TYPE='APP'";
        pcServiceTemplate.executeSql(yhSql);
        pcServiceTemplate.executeSql(yhFuncSql);
        pcServiceTemplate.executeSql(yhAppSql);

        // SETUP_INIT "0" tells setupCp this was a new link, so dictionaries and seed rows still
        // need copying.
        cpYh.set("SETUP_INIT","0");
        return cpYh;
    }

    /**
     * Clones the given SYS roles into CP roles of product cpInfo, rewires the clone tree to point
     * at clones instead of base roles, fixes node types, then clones the same roles into every
     * tenant that has the product through doAddCpYhRoles.
     */
    @Override
    public void doAddCpRole(DynaBean cpInfo, String roleIds) {
        //1、查询出基础角色，并且在实例角色中，挨着增加，记录下新老ID
        List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLEID IN ("+StringUtil.buildArrayToString(roleIds.split(","))+") AND ROLERANK='SYS' AND ROLETYPE='ROLE' ORDER BY LAYER");
        // After insertion this maps each base role id to its CP clone id across all of the
        // product's CP roles, not only the newly added ones.
        Map<String,String> roleIdInfos = new HashMap<String, String>();
        // Roles are read ordered by LAYER, so parents are cloned before their children; each clone
        // keeps the source id in BASEROLEID.
        for(DynaBean role:roles){
            String roleName = role.getStr("ROLENAME");
            String oldId = role.getStr("ROLEID");
            String newId = JEUUID.uuid();
            role.set("ROLEID",newId);
            role.set("BASEROLENAME",roleName);
            role.set("BASEROLEID",oldId);
            role.set("DEVELOP","0");
            role.set("SAAS","0");
            role.set("ROLERANK","CP");
            role.set("CPNAME",cpInfo.getStr("CP_MC"));
            role.set("CPID",cpInfo.getStr("JE_SAAS_CP_ID"));
            // ROLECODE is generated after the other fields are set on the bean about to be
            // inserted.
            role.set("ROLECODE",serviceTemplate.buildCode("ROLECODE","JE_CORE_ROLE",role));
            role.set("CREATETIME",DateUtils.formatDateTime(new Date()));
            role = serviceTemplate.insert(role);
        }
        List<DynaBean> cpRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLETYPE='ROLE' AND CPID='"+cpInfo.getStr("JE_SAAS_CP_ID")+"' AND ROLERANK='CP'");
        for(DynaBean cpRole:cpRoles){
            roleIdInfos.put(cpRole.getStr("BASEROLEID"),cpRole.getStr("ROLEID"));
        }
        // The clones were inserted with their base roles' PARENT, PATH and PARENTPATH, so every
        // base id in those columns is replaced with its clone id, limited to this product's CP
        // roles.
        for(String oldId:roleIdInfos.keySet()){
            //给树形结构先刷数据
            String newId = roleIdInfos.get(oldId);
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_ROLE SET PARENT='"+newId+"' WHERE PARENT='"+oldId+"' AND CPID='"+cpInfo.getStr("JE_SAAS_CP_ID")+"' AND ROLERANK='CP'");
            // replace swaps every occurrence of the old id, so a PATH "/a/b" with b cloned as b2
            // becomes "/a/b2", and a's own map entry handles a.
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_ROLE SET PATH=replace(PATH,'"+oldId+"','"+newId+"') WHERE PATH LIKE '%"+oldId+"%' AND CPID='"+cpInfo.getStr("JE_SAAS_CP_ID")+"' AND ROLERANK='CP'");
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_ROLE SET PARENTPATH=replace(PARENTPATH,'"+oldId+"','"+newId+"') WHERE PARENTPATH LIKE '%"+oldId+"%' AND CPID='"+cpInfo.getStr("JE_SAAS_CP_ID")+"' AND ROLERANK='CP'");
        }
        //开始更新树状结构信息
        for(String oldId:roleIdInfos.keySet()){
            String newId = roleIdInfos.get(oldId);
            // Once references point at clones, each clone's NODETYPE is recalculated from whether
            // it now has children.
            syncTreeParent("JE_CORE_ROLE","PARENT",newId,"NODETYPE");
        }
        //获得当前产品下面的所有用户，进行克隆新增等操作
        List<DynaBean> cpyhs = serviceTemplate.selectList("JE_SAAS_CPYH",WebUtils.getCpYhWhere()+" AND JE_SAAS_CP_ID='"+cpInfo.getStr("JE_SAAS_CP_ID")+"'");
        // Each tenant link selected with the getCpYhWhere filter gets the newly added roles as YH
        // roles, with permissions copied from the matching CP clones.
        for(DynaBean cpyh:cpyhs){
            String yhId = cpyh.getStr("JE_SAAS_YH_ID");
            DynaBean yh = serviceTemplate.selectOneByPk("JE_SAAS_YH", yhId);
            List<DynaBean> baseRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='SYS' AND ROLEID IN ("+StringUtil.buildArrayToString(roleIds.split(","))+")");
            List<DynaBean> userCpRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLETYPE='ROLE' AND CPID='"+cpInfo.getStr("JE_SAAS_CP_ID")+"' AND ROLERANK='CP' AND BASEROLEID IN ("+StringUtil.buildArrayToString(roleIds.split(","))+")");
            doAddCpYhRoles(cpInfo,yh,baseRoles,userCpRoles);
        }
    }

    /**
     * Creates one tenant YH role per base role, rewrites the tenant's role tree from base ids to
     * YH ids, links the tenant admin to the roles named in CP_ADMINROLE_ID, refreshes the admin's
     * cached role lists, then copies each CP role's permissions onto the matching YH role.
     */
    @Override
    public void doAddCpYhRoles(DynaBean cp,DynaBean kh,List<DynaBean> baseRoles,List<DynaBean> cpRoles) {
        // An empty CP_ADMINROLE_ID splits to a single empty string.
        String[] adminRoleIds = cp.getStr("CP_ADMINROLE_ID","").split(",");
        Map<String,String> roleIdInfos = new HashMap<String, String>();
        // New roles copy the base role's PARENT, PATH and PARENTPATH, which still hold base ids
        // until the rewrite loop below.
        for(DynaBean baseRole:baseRoles){
            DynaBean role = new DynaBean("JE_CORE_ROLE",true);
            String roleId = JEUUID.uuid();
            role.set("ROLENAME",baseRole.getStr("ROLENAME"));
            // ROLECODE is generated when the bean holds only ROLENAME.
            role.set("ROLECODE",serviceTemplate.buildCode("ROLECODE","JE_CORE_ROLE",role));
            role.set("ROLEID",roleId);
            role.set("BASEROLEID",baseRole.getStr("ROLEID"));
            role.set("BASEROLENAME",baseRole.getStr("ROLENAME"));
            role.set("DEVELOP","0");
            role.set("SAAS","0");
            role.set("STATUS","1");
            role.set("ROLERANK","YH");
            role.set("JTGSMC",kh.getStr("SY_JTGSMC"));
            role.set("JTGSID",kh.getStr("SY_JTGSID"));
            role.set("ZHMC",kh.getStr("KH_GSMC"));
            role.set("ZHID",kh.getStr("JE_SAAS_YH_ID"));
            role.set("ROLETYPE","ROLE");
            role.set("PATH",baseRole.getStr("PATH"));
            role.set("PARENTPATH",baseRole.getStr("PARENTPATH"));
            role.set("PARENT",baseRole.getStr("PARENT"));
            role.set("LAYER",baseRole.getStr("LAYER"));
            role.set("NODETYPE",baseRole.getStr("NODETYPE"));
            role.set("TREEORDERINDEX",baseRole.getStr("TREEORDERINDEX"));
            role.set("NODETYPE",baseRole.getStr("NODETYPE"));
            role.set("ICONCLS",baseRole.getStr("ICONCLS"));
            role.set("ORDERINDEX",baseRole.getStr("ORDERINDEX"));
            role.set("CREATEUSER",kh.getStr("SY_CREATEUSER"));
            role.set("CREATEUSERNAME",kh.getStr("SY_CREATEUSERNAME"));
            role.set("CREATEUSERID",kh.getStr("SY_CREATEUSERID"));
            role.set("CREATEORG",kh.getStr("SY_CREATEORG"));
            role.set("CREATEORGNAME",kh.getStr("SY_CREATEORGNAME"));
            role.set("CREATETIME",DateUtils.formatDateTime(new Date()));
            serviceTemplate.insert(role);
        }
        // The map covers all of the tenant's YH roles, so roles cloned by earlier installs also
        // have their references rewritten.
        List<DynaBean> allYhRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLETYPE='ROLE' AND ROLERANK='YH' AND ZHID='"+kh.getStr("JE_SAAS_YH_ID")+"'");
        for(DynaBean r:allYhRoles){
            String baseRoleId = r.getStr("BASEROLEID");
            if(StringUtil.isNotEmpty(baseRoleId)){
                roleIdInfos.put(baseRoleId,r.getStr("ROLEID"));
            }
        }
        //维护树状结构的数据
        for(String oldId:roleIdInfos.keySet()){
            //给树形结构先刷数据
            String newId = roleIdInfos.get(oldId);
            // Rewrites are limited to YH roles of this tenant, so other tenants' copies of the
            // same base roles are untouched.
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_ROLE SET PARENT='"+newId+"' WHERE PARENT='"+oldId+"' AND ROLERANK='YH' AND ZHID='"+kh.getStr("JE_SAAS_YH_ID")+"'");
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_ROLE SET PATH=replace(PATH,'"+oldId+"','"+newId+"') WHERE PATH LIKE '%"+oldId+"%' AND ROLERANK='YH' AND ZHID='"+kh.getStr("JE_SAAS_YH_ID")+"'");
            pcServiceTemplate.executeSql(" UPDATE JE_CORE_ROLE SET PARENTPATH=replace(PARENTPATH,'"+oldId+"','"+newId+"') WHERE PARENTPATH LIKE '%"+oldId+"%' AND ROLERANK='YH' AND ZHID='"+kh.getStr("JE_SAAS_YH_ID")+"'");
        }
        //开始更新树状结构信息
        for(String oldId:roleIdInfos.keySet()){
            String newId = roleIdInfos.get(oldId);
            syncTreeParent("JE_CORE_ROLE","PARENT",newId,"NODETYPE");
        }

        //关联租户的管理员账户
        List<DynaBean> yhRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLETYPE='ROLE' AND ROLERANK='YH' AND ZHID='"+kh.getStr("JE_SAAS_YH_ID")+"'");
        // This loop runs over all tenant YH roles, not only the ones just created, so admin links
        // are added for earlier roles too.
        for(DynaBean yhRole:yhRoles){
            String baseRoleId = yhRole.getStr("BASEROLEID");
            if(StringUtil.isNotEmpty(baseRoleId)){
                roleIdInfos.put(baseRoleId,yhRole.getStr("ROLEID"));
            }

            String adminId = kh.getStr("YH_GLYID","");
            if(StringUtil.isNotEmpty(adminId)){
                //找出AdminRoleId
                if(ArrayUtils.contains(adminRoleIds,baseRoleId)){
                    // The NOT IN guard keeps the role-user link unique, so repeated installs do
                    // not add the same admin link again.
                    pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) SELECT '"+adminId+"',ROLEID FROM JE_CORE_ROLE WHERE ROLEID='"+yhRole.getStr("ROLEID")+"' AND ROLEID NOT IN (SELECT ROLEID FROM JE_CORE_ROLE_USER "+
                            "WHERE ROLEID='"+yhRole.getStr("ROLEID")+"' AND USERID='"+adminId+"')");
                }
                // The admin user is re-read and its ROLEIDS, ROLECODES and ROLENAMES rebuilt from
                // JE_CORE_ROLE_USER once per tenant role in the loop.
                DynaBean adminUser = serviceTemplate.selectOneByPk("JE_CORE_ENDUSER",adminId);
                if(adminUser != null){
                    //调整用户关联的角色信息
                    List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLETYPE='ROLE' AND ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE_USER WHERE USERID='"+adminId+"')");
                    adminUser.set("ROLEIDS",StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(roles,"ROLEID"),","));
                    adminUser.set("ROLECODES",StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(roles,"ROLECODE"),","));
                    adminUser.set("ROLENAMES",StringUtil.buildSplitString(ArrayUtils.getBeanFieldArray(roles,"ROLENAME"),","));
                    serviceTemplate.update(adminUser);
                }
            }

        }
        // roleIdInfos now maps each base id to the tenant's YH role id, which is how a CP role
        // finds its tenant counterpart.
        for(DynaBean cpRole:cpRoles){
            String baseRoleId = cpRole.getStr("BASEROLEID");
            String roleId = roleIdInfos.get(baseRoleId);
            // Enabled SELF and EXTEND permissions of the CP role are copied as EXTEND onto the
            // tenant role, skipping any PERID the tenant role already has.
            pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) SELECT '"+roleId+"',PERID,'"+"EXTEND"+"',ENABLED FROM JE_CORE_ROLE_PERM WHERE ROLEID='"+cpRole.getStr("ROLEID")+"' AND ENABLED='1' AND TYPE IN ('"+"SELF"+"','"+"EXTEND"+"') AND PERID NOT IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID='"+roleId+"')");
            // The static data of users in the tenant role is cleared so their next access reflects
            // the new permissions.
            staticizeManager.clearUserStatize(" AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='"+roleId+"')",false);
        }
    }

    /**
     * Removes product cpInfo's CP clones of the given base role ids through roleManager with the
     * second argument false.
     */
    @Override
    public void doRemoveCpRole(DynaBean cpInfo, String roleIds) {
        //获得所有克隆出来的角色，挨个删除
        List<DynaBean> cpRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND BASEROLEID IN ("+StringUtil.buildArrayToString(roleIds.split(","))+") AND ROLERANK='CP' AND CPID='"+cpInfo.getStr("JE_SAAS_CP_ID")+"'");
        List<String> ids = new ArrayList<String>();
        for(DynaBean r:cpRoles){
            ids.add(r.getStr("ROLEID"));
        }
        // Ids are gathered from the CP clones matching both the base ids and this product.
        roleManager.doRemove(StringUtil.buildSplitString(ArrayUtils.getArray(ids),","),false);
    }

    /**
     * Only CP-rank roles are handled: the role's base id is dropped from the product's CP_ROLE_ID
     * and CP_ROLE_NAME lists, then the role is removed with the second argument true.
     */
    public void doRemoveCpRole(DynaBean role) {
        if("CP".equals(role.getStr("ROLERANK"))){
            DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP",role.getStr("CPID"));
            if(cp != null){
                //定义基础角色ID组
                String[] roleIds = cp.getStr("CP_ROLE_ID","").split(",");
                // The two settings are parallel comma lists; CP_ROLE_NAME must have at least as
                // many entries as CP_ROLE_ID.
                String[] roleNames = cp.getStr("CP_ROLE_NAME","").split(",");
                List<String> roleIdList = new ArrayList<String>();
                List<String> roleNameList = new ArrayList<String>();
                // Names are kept or dropped with their id at the same index, so the lists stay
                // aligned.
                for(int i=0;i<roleIds.length;i++){
                    String roleId = roleIds[i];
                    String roleName = roleNames[i];
                    if(!role.getStr("BASEROLEID").equals(roleId)){
                        roleIdList.add(roleId);
                        roleNameList.add(roleName);
                    }
                }
                cp.set("CP_ROLE_ID",StringUtil.buildSplitString(ArrayUtils.getArray(roleIdList),","));
                cp.set("CP_ROLE_NAME",StringUtil.buildSplitString(ArrayUtils.getArray(roleNameList),","));
                serviceTemplate.update(cp);
            }
            roleManager.doRemove(role.getStr("ROLEID"),true);
        }
    }

    /**
     * Removes from tenant role yhRole the permissions that CP role cpRole grants, keeping any that
     * a CP clone of the same base role grants in another product installed for the tenant.
     */
    @Override
    public void doClearCpPerm(DynaBean yhRole,DynaBean cpRole) {
        //1、找出不是要删除的PERID的集合
        String cpId = cpRole.getStr("CPID");
        String khId = yhRole.getStr("ZHID");
        // Collects PERIDs held by CP clones of the same base role in the tenant's other installed
        // products (getCpYhWhere filter, excluding cpId); these must survive.
        List<Map> notInPermInfos = pcServiceTemplate.queryMapBySql("SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE BASEROLEID='"+cpRole.getStr("BASEROLEID")+"' AND ROLERANK='CP' AND CPID IN (SELECT JE_SAAS_CP_ID FROM JE_SAAS_CPYH WHERE 1=1 "+WebUtils.getCpYhWhere()+" AND JE_SAAS_YH_ID='"+khId+"' AND JE_SAAS_CP_ID!='"+cpId+"'))");
        Set<String> notInIds = new HashSet<String>();
        for (Map val : notInPermInfos) {
            notInIds.add(val.get("PERID") + "");
        }
        //2、查询出，将要删除的PERID
        List<Map> inPermInfos = pcServiceTemplate.queryMapBySql("SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID='"+cpRole.getStr("ROLEID")+"'");
        // Candidates are the CP role's PERIDs minus the protected set, e.g. CP holds {p1,p2} and
        // another product holds {p2}, so only p1 is deleted.
        Set<String> inIds = new HashSet<String>();
        for (Map val : inPermInfos) {
            String permId = val.get("PERID") + "";
            if(!notInIds.contains(permId)){
                inIds.add(val.get("PERID") + "");
            }
        }
        //3、挨个删除
        String delSql = " DELETE FROM JE_CORE_ROLE_PERM WHERE ROLEID='"+yhRole.getStr("ROLEID")+"' AND PERID IN ("+ StringUtil.buildArrayToString(ArrayUtils.getArray(inIds))+")";
        // User static data is cleared before the delete statement runs.
        staticizeManager.clearUserStatize(" AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='"+yhRole.getStr("ROLEID")+"')",false);
        pcServiceTemplate.executeSql(delSql);
    }

    /**
     * Adds tenant copies of dictionaries listed in addDicIds and removes those in delDicIds,
     * tracking each as a YHDIC resource row for the tenant and product in cpYh. deleteHaveDic true
     * first wipes all of the tenant's dictionary items and this product's YHDIC rows.
     */
    @Override
    public void impCpyhDicInfo(DynaBean cpYh, String addDicIds,String delDicIds,Boolean deleteHaveDic) {
        if(StringUtil.isNotEmpty(addDicIds)) {
            // The item delete uses only SY_ZHID, so it removes items of every dictionary the
            // tenant holds, not only this product's.
            if(deleteHaveDic){
                pcServiceTemplate.executeSql(" DELETE FROM JE_JTGS_DICTIONARYITEM WHERE SY_ZHID='"+cpYh.getStr("JE_SAAS_YH_ID")+"'");
                pcServiceTemplate.executeSql("DELETE FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='YHDIC' AND CPYHZY_ZHID=? AND CPYHZY_CPID=?", new Object[]{cpYh.getStr("JE_SAAS_YH_ID"), cpYh.getStr("JE_SAAS_CP_ID")});
            }
            // Dictionaries already linked as YHDIC for this product and tenant are skipped, so
            // repeated calls do not copy items twice.
            List<DynaBean> dictionarys = serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID IN (" + StringUtil.buildArrayToString(addDicIds.split(",")) + ") AND JE_CORE_DICTIONARY_ID NOT IN (SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='YHDIC' AND CPYHZY_CPID='" + cpYh.getStr("JE_SAAS_CP_ID") + "' AND CPYHZY_ZHID='" + cpYh.getStr("JE_SAAS_YH_ID") + "')");
            for (DynaBean dictionary : dictionarys) {
                // The YHDIC row records that this tenant got this dictionary through this product;
                // the delete branch and doUpdateCpyhPerm remove these rows by type.
                DynaBean yhzy = new DynaBean("JE_SAAS_CPYHZY", false);
                yhzy.set("$PK_CODE$", "JE_SAAS_CPYHZY_ID");
                yhzy.set("CPYHZY_CPID", cpYh.getStr("JE_SAAS_CP_ID"));
                yhzy.set("CPYHZY_TYPE", "YHDIC");
                yhzy.set("CPYHZY_ZHID", cpYh.getStr("JE_SAAS_YH_ID"));
                yhzy.set("CPYHZY_ZYID", dictionary.getStr("JE_CORE_DICTIONARY_ID"));
                serviceTemplate.insert(yhzy);

                //插入字典项
                String fields = "DICTIONARYITEM_TREEICONCLS,DICTIONARYITEM_CLASSIFY,DICTIONARYITEM_BACKGROUNDCOLOR,DICTIONARYITEM_ITEMNAME_EN,DICTIONARYITEM_DICTIONARY_ID,DICTIONARYITEM_ICONCLS,DICTIONARYITEM_REFPHOTO,DICTIONARYITEM_FONTCOLOR,DICTIONARYITEM_ITEMCODE,DICTIONARYITEM_NODEINFOTYPE,DICTIONARYITEM_ITEMNAME,DICTIONARYITEM_NODEINFO,SY_PARENTPATH,SY_PATH,SY_TREEORDERINDEX,SY_LAYER,SY_PARENT,SY_NODETYPE,SY_AUDFLAG,SY_CREATEORG,SY_CREATEORGNAME,SY_CREATETIME,SY_CREATEUSER,SY_CREATEUSERNAME,SY_FLAG";
                // The database UUID expression in the select list gives each copied item its own
                // key while DICTIONARYITEM_DICITEM_ID keeps the source item id.
                String uuidStr = DBSqlUtils.getPcDBMethodManager().getGenerateUUID();
                // Copied items still carry the source tree columns (SY_PARENT, SY_PATH,
                // SY_PARENTPATH) holding source ids until updateDicIdInfo rewrites them.
                pcServiceTemplate.executeSql("insert into JE_JTGS_DICTIONARYITEM(JE_JTGS_DICTIONARYITEM_ID,DICTIONARYITEM_DICITEM_ID,SY_JTGSID,SY_JTGSMC,SY_ZHID,SY_ZHMC,SY_ORDERINDEX," + fields + ") select " + uuidStr + ",JE_CORE_DICTIONARYITEM_ID,'" + cpYh.getStr("SY_JTGSID") + "','" + cpYh.getStr("SY_JTGSMC") + "','" + cpYh.getStr("JE_SAAS_YH_ID") + "','" + cpYh.getStr("CPYH_ZHMC") + "',SY_ORDERINDEX," + fields + " FROM JE_CORE_DICTIONARYITEM WHERE DICTIONARYITEM_DICTIONARY_ID='" + dictionary.getStr("JE_CORE_DICTIONARY_ID") + "' ORDER BY SY_LAYER");

                //获得基础字典项，挨个更新一下树形结构
                List<DynaBean> items = serviceTemplate.selectList("JE_JTGS_DICTIONARYITEM", " AND SY_ZHID='" + cpYh.getStr("JE_SAAS_YH_ID") + "' AND DICTIONARYITEM_DICTIONARY_ID='" + dictionary.getStr("JE_CORE_DICTIONARY_ID") + "'");
                // pkVals maps each source item id to its tenant copy id; the rewrite starts from
                // the item whose SY_NODETYPE is ROOT.
                DynaBean rootItem = null;
                Map<String, String> pkVals = new HashMap<>();
                for (DynaBean item : items) {
                    String newId = item.getStr("JE_JTGS_DICTIONARYITEM_ID");
                    pkVals.put(item.getStr("DICTIONARYITEM_DICITEM_ID"), newId);
                    if ("ROOT".equals(item.getStr("SY_NODETYPE"))) {
                        rootItem = item;
                    }
                }
                List<String> updateSqls = new ArrayList<String>();
                updateDicIdInfo(rootItem, items,updateSqls,pkVals);
            }
        }
        // Removal deletes the YHDIC links for this product and tenant, then the tenant's items of
        // each listed dictionary that still exists in JE_CORE_DICTIONARY.
        if(StringUtil.isNotEmpty(delDicIds)){
            List<DynaBean> dictionarys = serviceTemplate.selectList("JE_CORE_DICTIONARY", " AND JE_CORE_DICTIONARY_ID IN (" + StringUtil.buildArrayToString(delDicIds.split(",")) + ")");
            pcServiceTemplate.executeSql("DELETE FROM JE_SAAS_CPYHZY WHERE CPYHZY_ZYID IN ("+StringUtil.buildArrayToString(delDicIds.split(","))+") AND CPYHZY_ZHID='" + cpYh.getStr("JE_SAAS_YH_ID") + "' AND CPYHZY_TYPE='YHDIC' AND CPYHZY_CPID='" + cpYh.getStr("JE_SAAS_CP_ID") + "'");
            for (DynaBean dictionary : dictionarys) {
                pcServiceTemplate.executeSql(" DELETE FROM JE_JTGS_DICTIONARYITEM WHERE DICTIONARYITEM_DICTIONARY_ID='" + dictionary.getStr("JE_CORE_DICTIONARY_ID") + "' AND SY_ZHID='" + cpYh.getStr("JE_SAAS_YH_ID") + "'");
            }
        }
    }

    /**
     * Walks the copied dictionary tree depth-first from root, replacing source ids with copy ids
     * in SY_PARENT, SY_PARENTPATH and SY_PATH and issuing one UPDATE per item.
     */
    private void updateDicIdInfo(DynaBean root, List<DynaBean> items, List<String> updateSqls,Map<String,String> pkVals){
        String oldId = root.getStr("DICTIONARYITEM_DICITEM_ID");
        String newId = root.getStr("JE_JTGS_DICTIONARYITEM_ID");
        String parent = root.getStr("SY_PARENT","");
        String parentPath = root.getStr("SY_PARENTPATH","");
        // A parent that is a copied item is swapped for its copy id; an empty parent, as on the
        // root, keeps the source parent path.
        if(StringUtil.isNotEmpty(parent) && pkVals.containsKey(parent)){
            parent = pkVals.get(parent);
            parentPath = parentPath.replace(oldId,newId);
        }
        // Example: root copy R2 with empty parent path gets "/R2"; its child C2 receives parent
        // path "/R2" and gets "/R2/C2".
        String path = parentPath+"/"+newId;
        root.set("SY_PARENT",parent);
        root.set("SY_PARENTPATH",parentPath);
        root.set("SY_PATH",path);
        pcServiceTemplate.executeSql("UPDATE JE_JTGS_DICTIONARYITEM SET SY_PATH='"+root.getStr("SY_PATH")+"',SY_PARENT='"+root.getStr("SY_PARENT")+"',SY_PARENTPATH='"+root.getStr("SY_PARENTPATH")+"' WHERE JE_JTGS_DICTIONARYITEM_ID='"+newId+"'");
        // Children are found by comparing their still-unchanged SY_PARENT with this item's source
        // id, which is why each item is rewritten only after its parent.
        for(DynaBean item:items){
            if(oldId.equals(item.getStr("SY_PARENT"))){
                // The child's parent path is set from the already rewritten path before recursing,
                // so it holds copy ids only.
                item.set("SY_PARENTPATH",root.getStr("SY_PATH"));
                updateDicIdInfo(item, items, updateSqls,pkVals);
            }
        }
    }

    /**
     * For every tenant with product cp (getCpYhWhere filter) that has an admin, links the admin to
     * the tenant YH roles cloned from addIds and unlinks those cloned from delIds; addIds and
     * delIds must be non-null arrays.
     */
    @Override
    public void doSyncGlyRole(DynaBean cp,  String[] addIds, String[] delIds) {
        List<DynaBean> cpyhs = serviceTemplate.selectList("JE_SAAS_CPYH",WebUtils.getCpYhWhere()+" AND JE_SAAS_CP_ID='"+cp.getStr("JE_SAAS_CP_ID")+"'");
        for(DynaBean cpyh:cpyhs){
            String yhId = cpyh.getStr("JE_SAAS_YH_ID");
            DynaBean yh = serviceTemplate.selectOneByPk("JE_SAAS_YH",yhId);
            String adminId = yh.getStr("YH_GLYID");
            // Tenants without YH_GLYID are skipped entirely.
            if(StringUtil.isNotEmpty(adminId)){
                if(addIds.length>0){
                    List<DynaBean> yhRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='YH' AND ZHID='"+yhId+"' AND BASEROLEID IN ("+ StringUtil.buildArrayToString(addIds)+")");
                    for(DynaBean yhRole:yhRoles){
                        // The NOT IN guard makes the link insert a no-op when the admin already
                        // has the role.
                        pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_USER(USERID,ROLEID) SELECT '"+adminId+"',ROLEID FROM JE_CORE_ROLE WHERE ROLEID='"+yhRole.getStr("ROLEID")+"' AND ROLEID NOT IN (SELECT ROLEID FROM JE_CORE_ROLE_USER "+
                                "WHERE ROLEID='"+yhRole.getStr("ROLEID")+"' AND USERID='"+adminId+"')");
                    }
                }
                if(delIds.length>0){
                    List<DynaBean> yhRoles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='YH' AND ZHID='"+yhId+"' AND BASEROLEID IN ("+ StringUtil.buildArrayToString(delIds)+")");
                    for(DynaBean yhRole:yhRoles){
                        pcServiceTemplate.executeSql(" DELETE FROM JE_CORE_ROLE_USER WHERE USERID='"+adminId+"' AND ROLEID='"+yhRole.getStr("ROLEID")+"'");
                    }
                }
                // The admin's static data is cleared once per tenant when either list is
                // non-empty.
                if(addIds.length>0 || delIds.length>0){
                    staticizeManager.clearUserStatize(" AND USERID ='"+adminId+"'",false);
                }
            }
        }
    }

    /**
     * Recalculates the node type of one tree node: no children makes it LEAF; with children, a
     * ROOT node stays ROOT, a node whose key is 'ROOT' becomes ROOT, and anything else becomes
     * GENERAL.
     */
    private void syncTreeParent(String tableCode,String parentCode,String parentId,String nodeField) {
        String pkCode = BeanUtils.getInstance().getPKeyFieldNames(tableCode);
        // Only the key and node-type columns are loaded; an unknown parentId leaves the table
        // unchanged.
        DynaBean parent = serviceTemplate.selectOneByPk(tableCode,parentId,pkCode+","+nodeField);
        if(parent != null){
            // Any row naming this node in parentCode counts as a child.
            Long count = serviceTemplate.selectCount(tableCode," AND "+parentCode+"='"+parentId+"'");
            if(count>0){
                String nodeType = parent.getStr(nodeField);
                if("ROOT".equalsIgnoreCase(nodeType)){
                    return;
                }
                String pkValue = parent.getStr(pkCode,"");
                if("ROOT".equalsIgnoreCase(pkValue)){
                    parent.set(nodeField,"ROOT");
                    serviceTemplate.update(parent);
                }else if(!"GENERAL".equalsIgnoreCase(nodeType)){
                    parent.set(nodeField,"GENERAL");
                    serviceTemplate.update(parent);
                }
            }else{
                // A node with no children becomes LEAF regardless of its earlier type.
                parent.set(nodeField,"LEAF");
                serviceTemplate.update(parent);
            }
        }
    }

    /**
     * Applies a paid product order: installs or extends the product with a timed period from the
     * order, bumps the PCODE usage count when ORDER_SYJ is set, fills the order's share fields in
     * memory (this method does not save the order bean), and notifies the ordering user.
     */
    public void orderCallback(DynaBean order){
        String khId = order.getStr("ORDER_KH_ID");
        String cpId = order.getStr("ORDER_CP_ID");
        String timeType = order.getStr("ORDER_TIMETYPE");
        int time = order.getInt("ORDER_TIME",0);
        int ycts = order.getInt("ORDER_YCTS",0);
        //先执行之前的设置产品操作
        JSONObject azParams = new JSONObject();
        // TYPE "01" makes the install timed; DAYTYPE, DAYS and YCTS come from the order fields.
        azParams.put("TYPE","01");
        azParams.put("DAYTYPE",timeType);
        azParams.put("DAYS",time);
        azParams.put("YCTS",ycts);
        azParams.put("MONEY",order.getDouble("ORDER_MONEY",0.00));
        // ORDER false stops setupCp from writing a second order row for an install that already
        // has one.
        azParams.put("ORDER",false);
        setupCp(cpId,khId,azParams);

        if(StringUtil.isNotEmpty(order.getStr("ORDER_SYJ"))){
            //1、处理优惠券
            DynaBean yhq = serviceTemplate.selectOne("JE_SAAS_PCODE"," AND PCODE_CXJ='"+order.getStr("ORDER_SYJ")+"'");
            // No PCODE row with that PCODE_CXJ value means only the install happens; nothing else
            // changes.
            if(yhq != null){
                // PCODE_YYCS is the used count that chekYhq compares against PCODE_KYCS.
                yhq.set("PCODE_YYCS",yhq.getInt("PCODE_YYCS",0)+1);
                serviceTemplate.update(yhq);
                order.set("ORDER_GSMC",yhq.getStr("PCODE_GSMC"));
                order.set("JE_SAAS_YH_ID",yhq.getStr("JE_SAAS_YH_ID"));
                order.set("ORDER_FHZT_CODE","0");
                // ORDER_FHJE is money times PCODE_TCBL percent, divided by 1.00 at scale 2: 200.00
                // with 15 gives 30.00.
                order.set("ORDER_FHJE", MathExtend.divide(MathExtend.multiply(order.getDouble("ORDER_MONEY",0.00),MathExtend.divide(yhq.getDouble("PCODE_TCBL",0.00),100.00)),1.00,2));
            }
        }
        // The refresh message goes to the order's creator; orders without SY_CREATEUSERID send
        // nothing.
        String userId = order.getStr("SY_CREATEUSERID");
        if(StringUtil.isNotEmpty(userId)){
            //通知前端刷新
            JSONObject typeInfo = new JSONObject();
            typeInfo.put("yw","cp");
            //支付方式
            typeInfo.put("type",order.getStr("ORDER_ZFFS_CODE"));
            //订单ID
            typeInfo.put("orderId",order.getStr("JE_CORE_ORDER_ID"));
            typeInfo.put("cpId",order.getStr("ORDER_CP_ID"));
            dwrManager.sendMsg(userId,"",typeInfo.toString(),"JE.sys.saas.controller.CpPermController.refreshInfo","",false);
        }
    }

    /**
     * Records a message top-up order as a JE_SAAS_DXDC row for the tenant, copying order and
     * tenant fields, then notifies the ordering user.
     */
    public void doNoteCallback(DynaBean order){
        String khId = order.getStr("ORDER_KH_ID");
        int dxts = order.getInt("ORDER_TIME",0);
        DynaBean yhInfo = serviceTemplate.selectOneByPk("JE_SAAS_YH",khId);
        DynaBean dxdc = new DynaBean("JE_SAAS_DXDC",true);
        dxdc.set("DXDC_CODE",order.getStr("ORDER_CODE"));
        dxdc.set("DXDC_KHMC",order.getStr("ORDER_KHMC"));
        // Service status "02" is written when the tenant's YH_DXSYH_CODE is "1", otherwise "01".
        dxdc.set("DXDC_FWZT_CODE","1".equals(yhInfo.getStr("YH_DXSYH_CODE"))?"02":"01");
        // For these orders ORDER_TIME holds the purchased count.
        dxdc.set("DXDC_CZTS",dxts);
        dxdc.set("DXDC_DXDCZT_CODE","01");
        dxdc.set("DXDC_CZR",order.getStr("SY_CREATEUSERNAME"));
        dxdc.set("DXDC_CZSJ",order.getStr("SY_CREATETIME"));
        dxdc.set("JE_CORE_ORDER_ID",order.getStr("JE_CORE_ORDER_ID"));
        dxdc.set("JE_SAAS_YH_ID",order.getStr("ORDER_KH_ID"));
        DynaBean kh = serviceTemplate.selectOneByPk("JE_SAAS_YH",order.getStr("ORDER_KH_ID"));
        dxdc.set("JE_SYS_NOTE_USER",kh.getStr("JE_SYS_NOTE_USER"));
        dxdc.set("JE_SYS_NOTE_PASSWORD",kh.getStr("JE_SYS_NOTE_PASSWORD"));
        // Audit fields come from the order, and SY_CREATETIME is then replaced with the current
        // time.
        String[] fields = new String[]{"SY_CREATEUSERID", "SY_CREATEUSER", "SY_CREATEUSERNAME", "SY_CREATEORGID", "SY_CREATEORG", "SY_CREATEORGNAME", "SY_JTGSID", "SY_JTGSMC", "SY_ZHID", "SY_ZHMC"};
        for(String field:fields){
            dxdc.set(field,order.getStr(field));
        }
        dxdc.set("SY_CREATETIME", DateUtils.formatDateTime(new Date()));
        serviceTemplate.insert(dxdc);

        String userId = order.getStr("SY_CREATEUSERID");
        if(StringUtil.isNotEmpty(userId)){
            //通知前端刷新
            JSONObject typeInfo = new JSONObject();
            typeInfo.put("yw","note");
            //支付方式
            typeInfo.put("type",order.getStr("ORDER_ZFFS_CODE"));
            //订单ID
            typeInfo.put("orderId",order.getStr("JE_CORE_ORDER_ID"));
            typeInfo.put("cpId",order.getStr("ORDER_CP_ID"));
            dwrManager.sendMsg(userId,"",typeInfo.toString(),"JE.sys.saas.controller.CpPermController.refreshInfo","",false);
        }
    }

    /**
     * Writes a paid offline order for product cp and tenant yh, with the amount, period type and
     * length taken from params MONEY, DAYTYPE and DAYS.
     */
    public void doSaveOrder(DynaBean cp,DynaBean yh,JSONObject params){
        //的到当前年月份
        String nowYear = (new Date().getYear() + 1900) + "";
        // Year and month codes use the same unpadded form as register, which operationOne relies
        // on when matching ORDER_N_CODE and ORDER_Y_CODE.
        String nowMonth = (new Date().getMonth() + 1) + "";

        DynaBean order = new DynaBean("JE_CORE_ORDER",true);
        // getUsername is called on the result, so a current user must be available.
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // The order code is generated against JE_SAAS_ORDER while the bean's table is
        // JE_CORE_ORDER.
        order.set("ORDER_CODE",serviceTemplate.buildCode("ORDER_CODE","JE_SAAS_ORDER",order));
        order.set("ORDER_FKZT_CODE","1");
        order.set("ORDER_FKZT_NAME","已付款");
        order.set("ORDER_ZFFS_CODE","XXZF");
        order.set("ORDER_ZFFS_NAME","线下支付");
        order.set("ORDER_CPMC",cp.getStr("CP_MC"));
        order.set("ORDER_CPBH",cp.getStr("CP_DM"));
        order.set("ORDER_CP_ID",cp.getStr("JE_SAAS_CP_ID"));
        order.set("ORDER_MONEY",params.getDouble("MONEY"));
        order.set("ORDER_KHMC",yh.getStr("YH_GSMC"));
        order.set("ORDER_KH_ID",yh.getStr("JE_SAAS_YH_ID"));
        String userName = currentUser.getUsername();
        // GUEST as the collecting user is recorded under the system label instead.
        if("GUEST".equals(userName)){
            userName = "系统";
        }
        order.set("ORDER_SKR",userName);
        order.set("ORDER_TIMETYPE",params.getString("DAYTYPE"));
        order.set("ORDER_TIME",params.getString("DAYS"));
        order.set("ORDER_FKSJ",DateUtils.formatDateTime(new Date()));
        order.set("ORDER_XDRQ",DateUtils.formatDate(new Date()));
        order.set("ORDER_N_CODE",nowYear);
        order.set("ORDER_Y_CODE",nowMonth);
        // A zero or negative amount changes the payment state from "1" to "2".
        if(params.getDouble("MONEY")<=0){
            order.set("ORDER_FKZT_CODE","2");
            order.set("ORDER_FKZT_NAME","无须付");
        }
        serviceTemplate.buildModelCreateInfo(order);
        // When buildModelCreateInfo leaves no creator id, the tenant's own creator and ownership
        // fields are used.
        if(StringUtil.isEmpty(order.getStr("SY_CREATEUSERID",""))){
            order.set("SY_CREATEUSER",yh.getStr("SY_CREATEUSER"));
            order.set("SY_CREATEUSERNAME",yh.getStr("SY_CREATEUSERNAME"));
            order.set("SY_CREATEUSERID",yh.getStr("SY_CREATEUSERID"));
            order.set("SY_CREATEORG",yh.getStr("SY_CREATEORG"));
            order.set("SY_CREATEORGID",yh.getStr("SY_CREATEORGID"));
            order.set("SY_CREATEORGNAME",yh.getStr("SY_CREATEORGNAME"));
            order.set("SY_JTGSID",yh.getStr("SY_JTGSID"));
            order.set("SY_JTGSMC",yh.getStr("SY_JTGSMC"));
            order.set("SY_ZHID",yh.getStr("JE_SAAS_YH_ID"));
            order.set("SY_ZHMC",yh.getStr("YH_GSMC"));
        }
        serviceTemplate.insert(order);
    }

    /**
     * Adds or removes per-tenant resource grants for product cpId. Added entries are
     * "module#type#code" strings, e.g. "M1#BUTTON#b1" gives module M1, type BUTTON, code b1; each
     * becomes a CPYHZY row and, when the product names admin roles, a SELF permission on the
     * tenant's matching YH roles. Deleted entries are plain codes removed from every tenant YH
     * role unless another installed product also grants them.
     */
    @Override
    public void doUpdateCpyhPerm(String addPermIds, String delPermIds,String cpId,String yhId,String permType) {
        // The CPYHZY type defaults to YH; a non-empty permType replaces it for the added rows.
        String yhPermType = "YH";
        if(StringUtil.isNotEmpty(permType)){
            yhPermType = permType;
        }
        if(StringUtil.isNotEmpty(addPermIds)){
            for (String addId : addPermIds.split(",")) {
                // Index 2 is read, so each added entry needs at least three '#'-separated parts.
                String[] permArray = addId.split("#");
                String permCode = permArray[2];
                DynaBean permData=new DynaBean("JE_SAAS_CPYHZY",false);
                permData.set("$PK_CODE$","JE_SAAS_CPYHZY_ID");
                permData.set("CPYHZY_TYPE",yhPermType);
                permData.set("CPYHZY_ZYID",permCode);
                permData.set("CPYHZY_CPID",cpId);
                permData.set("CPYHZY_ZHID",yhId);
                serviceTemplate.insert(permData);
            }
            //把权限授予租户的管理员账户
            DynaBean cp = serviceTemplate.selectOneByPk("JE_SAAS_CP",cpId);
            // Only when the product lists admin base roles are the added permissions pushed onto
            // tenant roles; otherwise only CPYHZY rows are written.
            String adminIds = cp.getStr("CP_ADMINROLE_ID","");
            if(StringUtil.isNotEmpty(adminIds)){
                DynaBean yhInfo = serviceTemplate.selectOneByPk("JE_SAAS_YH",yhId);
                if(yhInfo != null){
                    List<DynaBean> permissions = new ArrayList<DynaBean>();
                    // Target roles are the tenant's YH clones of the admin base roles.
                    List<DynaBean> roles = serviceTemplate.selectList("JE_CORE_ROLE"," AND ROLERANK='YH' AND ZHID='"+yhId+"' AND BASEROLEID IN ("+StringUtil.buildArrayToString(adminIds.split(","))+")");
                    for (String addId : addPermIds.split(",")) {
                        String[] permArray = addId.split("#");
                        String moduleCode = permArray[0];
                        String permsType = permArray[1];
                        String permCode = permArray[2];
                        // Permissions are looked up by type and code; a missing one is created,
                        // with FUNCID from the button row for BUTTON, the function relation for
                        // SUB_FUNC, and empty otherwise.
                        DynaBean permission = serviceTemplate.selectOne("JE_CORE_PERMISSION", " and PERMTYPE='" + permsType + "' and PERMCODE='" + permCode + "'");
                        if (permission == null) {
                            permission = new DynaBean("JE_CORE_PERMISSION", false);
                            permission.set("$PK_CODE$", "PERID");
                            permission.set("PERMCODE", permCode);
                            permission.set("PERMTYPE", permsType);
                            permission.set("MODULE", moduleCode);
                            if ("BUTTON".equalsIgnoreCase(permsType)) {
                                DynaBean button = serviceTemplate.selectOneByPk("JE_CORE_RESOURCEBUTTON", permCode);
                                if (button != null) {
                                    permission.set("FUNCID", button.getStr("RESOURCEBUTTON_FUNCINFO_ID"));
                                }
                            } else if ("SUB_FUNC".equalsIgnoreCase(permsType)) {
                                DynaBean funRelation = serviceTemplate.selectOneByPk("JE_CORE_FUNCRELATION", permCode);
                                if (funRelation != null) {
                                    permission.set("FUNCID", funRelation.getStr("FUNCRELATION_FUNCINFO_ID"));
                                }
                            }else {
                                permission.set("FUNCID","");
                            }
                            permission = serviceTemplate.insert(permission);
                        }
                        permissions.add(permission);
                    }
                    for(DynaBean role:roles){
                        // Each role's permission tree is built and the collected permissions are
                        // applied through updatePerm as SELF.
                        RolePermNode rootNode = permissionManager.buildRolePermTree(role.getStr("ROLEID"));
                        rootNode.updatePerm("", permissions, false,"SELF");
                    }

                }
            }
        }

        if(StringUtil.isNotEmpty(delPermIds)){
            //删除租户所有角色中的这些权限
            DynaBean yhInfo = serviceTemplate.selectOneByPk("JE_SAAS_YH",yhId);
            if(yhInfo != null){
                // The exclusion keeps permissions whose codes are also granted to this tenant
                // through another installed product (getCpYhWhere filter).
                String excludeSql = "AND PERID NOT IN (SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMCODE IN (SELECT CPYHZY_ZYID FROM JE_SAAS_CPYHZY WHERE CPYHZY_CPID IN (SELECT JE_SAAS_CP_ID FROM JE_SAAS_CPYH WHERE 1=1 "+WebUtils.getCpYhWhere()+" AND JE_SAAS_YH_ID='"+yhId+"' and JE_SAAS_CP_ID!='"+cpId+"') AND CPYHZY_ZHID='"+yhId+"'))";
                // The delete covers every YH role of the tenant; the CPYHZY cleanup after it
                // removes YH, YHFUNC and YHDIC rows for these codes across all of the tenant's
                // products.
                pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_PERM WHERE ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLERANK='YH' AND ZHID='"+yhId+"') AND PERID IN (SELECT PERID FROM JE_CORE_PERMISSION WHERE PERMCODE IN ("+StringUtil.buildArrayToString(delPermIds.split(","))+")) "+excludeSql);
            }
            //1、挨个删除租户权限中，去掉他的权限信息
            pcServiceTemplate.executeSql(" DELETE FROM JE_SAAS_CPYHZY WHERE CPYHZY_ZYID IN ("+StringUtil.buildArrayToString(delPermIds.split(","))+") AND CPYHZY_ZHID='"+yhId+"' AND CPYHZY_TYPE IN ('YH','YHFUNC','YHDIC')");
        }

        // All users holding any tenant YH role have their static data cleared after any change.
        if(StringUtil.isNotEmpty(addPermIds) || StringUtil.isNotEmpty(delPermIds)){
            //刷新租户用户的静态化信息
            staticizeManager.clearUserStatize(" AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE 1=1 AND ROLERANK='YH' AND ZHID='"+yhId+"'))",false);
        }
    }

    /**
     * Recomputes status and remaining days for installed, timed links: expired ones get status "2"
     * and 0 days, the rest get the days left until expiry.
     */
    public void checkCpYh(){
        Date now = new Date();
        // Times are cleared so the comparison is by calendar day.
        now = DateUtils.clearTime(now);
        // Only rows in state '1' are read, so a link once marked expired is not revisited here.
        List<DynaBean> cpyhs = serviceTemplate.selectList("JE_SAAS_CPYH"," AND CPYH_AZZT_CODE='1' AND CPYH_DQLX_CODE='01'");
        for(DynaBean cpyh:cpyhs){
            String dqsjStr = cpyh.getStr("CPYH_DQSJ");
            if(StringUtil.isNotEmpty(dqsjStr)){
                Date dqsj = DateUtils.getDate(dqsjStr,"yyyy-MM-dd");
                // On the expiry day itself both dates are equal, so the link stays installed.
                if(now.getTime()>dqsj.getTime()){
                    cpyh.set("CPYH_AZZT_CODE","2");
                    cpyh.set("CPYH_AZZT_NAME","已过期");
                    cpyh.set("CPYH_SYTS",0);
                }else{
                    cpyh.set("CPYH_AZZT_CODE","1");
                    cpyh.set("CPYH_AZZT_NAME","已安装");
                    cpyh.set("CPYH_SYTS", DateUtils.daysBetweenDate(now,dqsj));
                }
                serviceTemplate.update(cpyh);
            }
        }
    }

    /**
     * Refreshes per-tenant counters on each initialised tenant with one UPDATE built from
     * correlated subqueries.
     */
    public void usageStatistics(){
        // Only tenants with YH_INIT '1' are refreshed; others keep their last figures.
        List<DynaBean> JE_SAAS_YH = serviceTemplate.selectList("JE_SAAS_YH"," and YH_INIT = '1' ");
        String SY_ZHID = "";
        for(DynaBean dynaBean : JE_SAAS_YH){
            SY_ZHID = dynaBean.getStr("JE_SAAS_YH_ID");

            // Departments count when active with a non-empty PARENT; users count when not shadow
            // and active; YH_SJSYS counts distinct login codes and YH_ZFWRC all logins; YH_ZJFED
            // sums paid orders and is NULL when there are none.
            StringBuilder updateSql = new StringBuilder("update JE_SAAS_YH set ");

            //统计部门数
            updateSql.append(" YH_BMS = (SELECT COUNT(*) FROM JE_CORE_DEPARTMENT WHERE STATUS='1' and PARENT !=''  AND ZHID = '" + SY_ZHID + "') ,");
            //统计员工数
            updateSql.append(" YH_YGS = (SELECT COUNT(*) FROM JE_CORE_ENDUSER WHERE SHADOW = '0' AND STATUS = '1'  AND ZHID = '" + SY_ZHID + "') ,");
            //实际使用数
            updateSql.append(" YH_SJSYS = (SELECT COUNT(*) FROM (SELECT LOGINLOG_DLR_CODE FROM JE_SYS_LOGINLOG WHERE SY_ZHID = '" + SY_ZHID + "' GROUP BY LOGINLOG_DLR_CODE) as t) ,");
            //总访问人次
            updateSql.append(" YH_ZFWRC = (SELECT COUNT(*) FROM JE_SYS_LOGINLOG WHERE SY_ZHID = '" + SY_ZHID + "' ) ,");
            //安装产品个数
            updateSql.append(" YH_AZCPGS = (SELECT COUNT(*) FROM JE_SAAS_CPYH WHERE JE_SAAS_YH_ID = '" + SY_ZHID + "' ) ,");
            //有效付费产品个数
            updateSql.append(" YH_ZYSFCPS = (SELECT COUNT(*) FROM JE_SAAS_CPYH WHERE JE_SAAS_YH_ID = '" + SY_ZHID + "' and CPYH_DQLX_CODE = '01' and CPYH_SYTS > 0) ,");
            //总计付款额度
            updateSql.append(" YH_ZJFED = (SELECT SUM(ORDER_MONEY) FROM JE_CORE_ORDER WHERE SY_ZHID = '" + SY_ZHID + "' and ORDER_FKZT_CODE = '1')");


            updateSql.append(" where JE_SAAS_YH_ID = '" + SY_ZHID + "' ");

           // The statement ends with a WHERE on the tenant id, so each execution touches one row.
           pcServiceTemplate.executeSql(updateSql.toString());
        }
    }

    /**
     * Sends a six-digit code to account zh by email or SMS according to type, for action cz (ZC,
     * LOGIN, RZ or ZH), stores it through saveRandomNum and returns it; unknown type or cz values
     * return a code without sending or storing anything.
     */
    @Override
    public String sendSbm(String zh,String cz,String type) {
        // The code is generated before the branches, so every call returns one.
        String sbm = getRandomNum();
        String sysName = StringUtil.getDefaultValue(WebUtils.getSysVar("JE_SYS_SYSTEM"),"");

        // Email subjects and bodies vary by action; ZH sends a reset link carrying the code,
        // account and type instead of the bare code.
        if("EMAIL".equals(type)){
            if("ZC".equals(cz)){
                //注册验证码邮件
                String htmlStr = "您的验证码是：" + sbm;
				emailManager.send(zh, sysName + "用户注册验证邮箱通过", "HTML", htmlStr);
                saveRandomNum(zh,sbm,"ZC",type);
            }else if("LOGIN".equals(cz)){
                //登录验证码邮件
                String htmlStr = "您的验证码是：" + sbm;
				emailManager.send(zh, sysName + "用户登录验证邮箱通过", "HTML", htmlStr);
                saveRandomNum(zh,sbm,"LOGIN",type);
            }else if("RZ".equals(cz)){
                //认证验证码邮件
                String htmlStr = "您的验证码是：" + sbm;
				emailManager.send(zh, sysName + "用户认证验证邮箱通过", "HTML", htmlStr);
                saveRandomNum(zh,sbm,"RZ",type);
            }else if("ZH".equals(cz)){
                //找回密码链接邮件
                String htmlStr = " 找回密码，点击下列链接："+LinkUtils.getLocalAddress()+"/saas/resetPassword.action?code="+sbm+"&email="+zh+"&type="+type;
                // The reset link uses the local address from LinkUtils with the code, account and
                // type as query parameters.
                emailManager.send(zh,sysName+"用户重置登录密码", "HTML", htmlStr);
                saveRandomNum(zh,sbm,"ZH",type);
            }
        }else if("PHONE".equals(type)){
            // The SMS text for ZC is set here; the other actions replace it with the verification
            // wording.
            String context = "验证码"+sbm+"，您正在注册成为"+sysName+"用户，感谢您的支持!";
            if("ZC".equals(cz)){
                noteManager.send(zh,context);
                saveRandomNum(zh,sbm,"ZC",type);
            }else if("LOGIN".equals(cz)){
                context = "验证码"+sbm+"，您正在进行"+sysName+"身份验证，感谢您的支持!";
                noteManager.send(zh,context);
                saveRandomNum(zh,sbm,"LOGIN",type);
            }else if("RZ".equals(cz)){
                context = "验证码"+sbm+"，您正在进行"+sysName+"身份验证，感谢您的支持!";
                noteManager.send(zh,context);
                saveRandomNum(zh,sbm,"RZ",type);
            }else if("ZH".equals(cz)){
                context = "验证码"+sbm+"，您正在进行"+sysName+"身份验证，感谢您的支持!";
                noteManager.send(zh,context);
                saveRandomNum(zh,sbm,"ZH",type);
            }
        }
        // The code is returned to the caller in addition to being stored.
        return sbm;
    }

    /**
     * Exchanges a QQ or WX login code for the account's unionid and nickname and checks whether
     * another user already has it bound. rzResult is RZSB by default, ZHYCZ when another user
     * holds the id, RZCG when the nickname was fetched; unionid is empty when none was obtained.
     */
    @Override
    public JSONObject getDsfLoginInfos(DynaBean dsfStateBean, String dsfCode,String userId) {
        String unionId = "";
        JSONObject returnObj = new JSONObject();
        String state = dsfStateBean.getStr("STATE");
        String loginType = dsfStateBean.getStr("TYPE");
        //默认认证失败
        String rzResult = "RZSB";
        // QQ settings come from system variables QQ_LOGIN_APPID, QQ_LOGIN_APPKEY and
        // QQ_LOGIN_APPURL; the redirect uses the configured host with the security check path.
        if("QQ".equals(loginType)){
            String qqAppId = WebUtils.getSysVar("QQ_LOGIN_APPID");
            String qqAppKey = WebUtils.getSysVar("QQ_LOGIN_APPKEY");
            String qqUrl = WebUtils.getSysVar("QQ_LOGIN_APPURL");
            //1、通过code，获得token信息
            String responseStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/token", "code="+dsfCode+"&grant_type=authorization_code&client_id="+qqAppId+"&client_secret="+qqAppKey+"&redirect_uri=http%3a%2f%2f"+qqUrl+"%2fj_spring_security_check&state="+state, null);
            // The token reply is parsed as '&'-separated key=value pairs, e.g.
            // "access_token=A&expires_in=N" gives two entries.
            Map<String,String> tokenParams = new HashMap<String, String>();
            if(StringUtil.isNotEmpty(responseStr)){
                for(String paramStr:responseStr.split("&")){
                    if(StringUtil.isNotEmpty(paramStr)){
                        paramStr = paramStr.replaceAll("\n","");
                        String[] paramArray = paramStr.split("=");
                        // Pieces without exactly one '=' are skipped.
                        if(paramArray.length!=2){
                            continue;
                        }
                        tokenParams.put(paramArray[0],paramArray[1]);
                    }
                }
            }
            //如果token存在，继续执行下一步  获得user_openid 需使用基础用户授权的OpenId
            if(tokenParams.containsKey("access_token")){
                // Without an access_token the QQ path ends with the default failure result.
                String openIdStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/me?", "access_token="+tokenParams.get("access_token")+"&unionid=1", null);
                if(StringUtil.isNotEmpty(openIdStr)){
                    if(openIdStr.indexOf("callback(") != -1){
                        // The reply is wrapped as callback( ... ); the text between "callback("
                        // (nine characters) and the last ")" is trimmed and parsed, so "callback(
                        // {"openid":"X"} );" yields {"openid":"X"}.
                        openIdStr = openIdStr.substring(openIdStr.indexOf("callback(")+9,openIdStr.lastIndexOf(")")).trim();
                        JSONObject openIdParams = JSONObject.fromObject(openIdStr);
                        // When the reply carries error 100048 the call is repeated without the
                        // unionid parameter.
                        if(openIdParams.containsKey("error") && "100048".equals(openIdParams.get("error")+"")){
                            //再次调用接口获得unionid
                            openIdStr = JavaAjaxUtil.sendPost("https://graph.qq.com/oauth2.0/me?", "access_token="+tokenParams.get("access_token")+"", null);
                            if(StringUtil.isNotEmpty(openIdStr)){
                                if(openIdStr.indexOf("callback(") != -1){
                                    openIdStr = openIdStr.substring(openIdStr.indexOf("callback(")+9,openIdStr.lastIndexOf(")")).trim();
                                    openIdParams = JSONObject.fromObject(openIdStr);
                                    // A reply key spelled unioid is copied under unionid so the
                                    // check below finds it.
                                    if(openIdParams.containsKey("unioid")){
                                        openIdParams.put("unionid",openIdParams.get("unioid"));
                                    }
                                }
                            }
                        }
                        // Without a unionid nothing more happens and the result stays RZSB.
                        if(openIdParams.containsKey("unionid")){
                            unionId = openIdParams.getString("unionid");
                            String oldOpenId = openIdParams.getString("openid");
                            // AT_QQ_OPENID holds the unionid that initCompany stored for QQ
                            // registrations; the current user's own row is excluded.
                            long count = serviceTemplate.selectCount("JE_CORE_AT"," AND USERID!='"+userId+"' AND AT_QQ_OPENID='"+unionId+"'");
                            if(count>0){
                                //当前已存在
                                rzResult = "ZHYCZ";
                            }else{
                                //拿着Token和openid获取用户信息
                                String resObjStr = JavaAjaxUtil.sendGet("https://graph.qq.com/user/get_user_info", "access_token="+tokenParams.get("access_token")+"&format=json&oauth_consumer_key="+qqAppId+"&openid="+oldOpenId);
                                // User info is fetched with the plain openid, not the unionid, and
                                // the nickname is returned on success.
                                JSONObject userInfo = JSONObject.fromObject(resObjStr);
                                String username_zh = userInfo.getString("nickname");
                                returnObj.put("nickname",username_zh);
                                rzResult = "RZCG";
                            }
                        }
                    }
                }

            }
        }else if("WX".equals(loginType)){
            String wxAppId = WebUtils.getSysVar("WX_LOGIN_APPID");
            String wxAppSecret = WebUtils.getSysVar("WX_LOGIN_APPSECRET");
            // WX settings come from WX_LOGIN_APPID and WX_LOGIN_APPSECRET; the token reply is
            // parsed as JSON.
            String responseStr = JavaAjaxUtil.sendPost("https://api.weixin.qq.com/sns/oauth2/access_token", "code="+dsfCode+"&grant_type=authorization_code&appid="+wxAppId+"&secret="+wxAppSecret, null);
            // An empty JSON object stands in for a blank reply so the containsKey check below
            // fails.
            JSONObject tokenParams = new JSONObject();
            if(StringUtil.isNotEmpty(responseStr)){
                tokenParams = JSONObject.fromObject(responseStr);
            }
            if(tokenParams.containsKey("access_token")){
                //1、获得openid
                String openId = tokenParams.getString("openid");
                String access_token = tokenParams.getString("access_token");
                //2、调用用户信息接口 获得用户信息
                String resObjStr = JavaAjaxUtil.sendPost("https://api.weixin.qq.com/sns/userinfo", "access_token="+access_token+"&openid="+openId, null);
                // The user info reply must carry unionid; without it the result stays RZSB.
                JSONObject userInfo = JSONObject.fromObject(resObjStr);
                if(userInfo.containsKey("unionid")){
                    unionId = userInfo.getString("unionid");
                    //判断ID是否存在
                    Long count = serviceTemplate.selectCount("JE_CORE_AT"," AND USERID!='"+userId+"' AND AT_WX_OPENID='"+unionId+"'");
                    // AT_WX_OPENID also holds DT registrations, so those count as bound accounts
                    // here.
                    if(count>0){
                        //当前已存在
                        rzResult = "ZHYCZ";
                    }else{
                        String username_zh = userInfo.getString("nickname");
                        returnObj.put("nickname",username_zh);
                        rzResult = "RZCG";
                    }
                }
            }
        }
        // unionid and rzResult are always present in the result; nickname only on success.
        returnObj.put("unionid",unionId);
        returnObj.put("rzResult",rzResult);
        return returnObj;
    }

    /**
     * Marks earlier codes for the same account, type and action as status '0', then stores the new
     * one with status '1' and an expiry three minutes after creation.
     */
    private void saveRandomNum(String email,String sbm,String cz,String type){
        // Invalidating first means at most one active code per account, type and action after each
        // call.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_RANDOMNUM SET SY_STATUS='0' WHERE  RANDOMNUM_ZH=? AND RANDOMNUM_TYPE=? AND RANDOMNUM_CZ=?", new Object[]{email, type, cz});
        DynaBean randomNum = new DynaBean("JE_CORE_RANDOMNUM",false);
        randomNum.set("$PK_CODE$","JE_CORE_RANDOMNUM_ID");
        randomNum.set("RANDOMNUM_ZH",email);
        randomNum.set("RANDOMNUM_YZM",sbm);
        randomNum.set("SY_STATUS","1");
        Date now = new Date();
        randomNum.set("SY_CREATETIME",DateUtils.formatDateTime(now));
        // setMinutes normalises overflow, so a code created at minute 58 expires at minute 1 of
        // the next hour.
        now.setMinutes(now.getMinutes()+3);
        randomNum.set("RANDOMNUM_SXSJ",DateUtils.formatDateTime(now));
        randomNum.set("RANDOMNUM_CZ",cz);
        randomNum.set("RANDOMNUM_TYPE",type);
        serviceTemplate.insert(randomNum);
    }

    /**
     * Builds a six-character string of decimal digits from SecureRandom; leading zeros stay, as in
     * "004821".
     */
    private String getRandomNum(){
        String base = "0123456789";
        SecureRandom random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Checks whether a PCODE row can be used by tenant yhId for product cpId; returns "" when it
     * passes, otherwise the message for the first failed check: date range, usage count, product,
     * then prior orders.
     */
    @Override
    public String chekYhq(DynaBean yhq,String cpId,String yhId) {
        String j_code = yhq.getStr("PCODE_CXJ");
        Date startDate = DateUtils.getDate(yhq.getStr("PCODE_STARTSJ"), "yyyy-MM-dd");
        Date endDate = DateUtils.getDate(yhq.getStr("PCODE_ENDSJ"), "yyyy-MM-dd");
        Date nowDate = new Date();
        nowDate = DateUtils.clearTime(nowDate);
        // Both bounds are inclusive days: today at midnight passes when it equals the start or the
        // end date.
        if(!(nowDate.getTime()<=endDate.getTime() && nowDate.getTime()>=startDate.getTime())){
            return "您输入的优惠券已过期";
        }
        int kycs = yhq.getInt("PCODE_KYCS",0);
        int yycs = yhq.getInt("PCODE_YYCS",0);
        // Used count at or above the allowed count fails, so a PCODE_KYCS of 0 always fails.
        if(yycs>=kycs){
            return "您输入的优惠券使用次数超限";
        }
        String yhqCpId = yhq.getStr("JE_SAAS_CP_ID","");
        // A row without JE_SAAS_CP_ID compares as "" and matches no product.
        if(!yhqCpId.equals(cpId)){
            return "该优惠券不适用于本产品";
        }
        String sycl = yhq.getStr("PCODE_SYCL_CODE");
        // Values "1" and "2" both reject when the tenant already has an order for this product
        // with the same code, differing only in message; other values skip the order check.
        if("1".equals(sycl)){
            long count = serviceTemplate.selectCount("JE_CORE_ORDER"," AND ORDER_SYJ='"+j_code+"' AND ORDER_CP_ID='"+cpId+"' AND ORDER_KH_ID='"+yhId+"'");
            if(count>0){
                return "您已使用过该优惠券";
            }
        }else if("2".equals(sycl)){
            long count = serviceTemplate.selectCount("JE_CORE_ORDER"," AND ORDER_SYJ='"+j_code+"' AND ORDER_CP_ID='"+cpId+"' AND ORDER_KH_ID='"+yhId+"'");
            if(count>0){
                return "您优惠券仅初次购买时使用";
            }
        }
        return "";
    }

    /**
     * Copies each CP role's permissions onto the tenant YH role with the same BASEROLEID; CP roles
     * without a matching tenant role are skipped.
     */
    @Override
    public void doAddCpRolePerm(DynaBean cp, DynaBean yh, List<DynaBean> cpRoles, List<DynaBean> yhRoles) {
        // When two tenant roles share a base id the later one in the list wins.
        Map<String,DynaBean> yhRoleInfos = new HashMap<String, DynaBean>();
        for (DynaBean yhRole:yhRoles) {
            yhRoleInfos.put(yhRole.getStr("BASEROLEID"),yhRole);
        }
        for(DynaBean cpRole:cpRoles){
            String baseRoleId = cpRole.getStr("BASEROLEID");
            DynaBean yhRole = yhRoleInfos.get(baseRoleId);
            if(yhRole != null){
                String roleId = yhRole.getStr("ROLEID");
                // Enabled SELF and EXTEND permissions are copied as EXTEND, skipping PERIDs the
                // tenant role already has, and the role's users then have their static data
                // cleared.
                pcServiceTemplate.executeSql(" INSERT INTO JE_CORE_ROLE_PERM(ROLEID,PERID,TYPE,ENABLED) SELECT '"+roleId+"',PERID,'"+"EXTEND"+"',ENABLED FROM JE_CORE_ROLE_PERM WHERE ROLEID='"+cpRole.getStr("ROLEID")+"' AND ENABLED='1' AND TYPE IN ('"+"SELF"+"','"+"EXTEND"+"') AND PERID NOT IN (SELECT PERID FROM JE_CORE_ROLE_PERM WHERE ROLEID='"+roleId+"')");
                staticizeManager.clearUserStatize(" AND USERID IN (SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID='"+roleId+"')",false);
            }

        }
    }

    @Override
    public HashMap getAuthDT(String tmpAuthCode) {
        return null;
    }

    //计算签名
    private String getUrlEncodeSignature(String stringToSign, String appSecret){
        String urlEncodeSignature = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
            byte[] signatureBytes = mac.doFinal(stringToSign.getBytes("UTF-8"));
            String signature = new String(Base64.encodeBase64(signatureBytes));
            urlEncodeSignature = urlEncode(signature, "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return urlEncodeSignature;
    }

    private static String urlEncode(String value, String encoding) {
        if (value == null) {
            return "";
        }
        try {
            String encoded = URLEncoder.encode(value, encoding);
            return encoded.replace("+", "%20")
                    .replace("*", "%2A").replace("~", "%7E")
                    .replace("/", "%2F");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("FailedToEncodeUri", e);
        }
    }

    /**
     * Refreshes the tenant YHFUNC resource rows of product cpId from its CPFUNC rows, for every
     * tenant linked to the product when yhIds is "all" (in any case) or for the comma-separated
     * tenant ids otherwise.
     */
    @Override
    public void doSyncYhFunc(String cpId, String yhIds) {
        // The "all" filter takes every tenant with a CPYH row for the product, whatever its
        // install state.
        String zhSql = " AND JE_SAAS_YH_ID IN (SELECT JE_SAAS_YH_ID FROM JE_SAAS_CPYH WHERE 1=1 " +
                " AND JE_SAAS_CP_ID='"+cpId+"')";
        if(!"all".equalsIgnoreCase(yhIds)){
            zhSql = " AND JE_SAAS_YH_ID IN ("+StringUtil.buildArrayToString(yhIds.split(","))+")";
        }
        // The CPFUNC resource ids decide which YHFUNC rows are deleted before the fresh copy.
        List<DynaBean> cpZys = serviceTemplate.selectList("JE_SAAS_CPYHZY", " AND CPYHZY_TYPE='CPFUNC' AND CPYHZY_CPID='" + cpId + "'");
        String[] zyIds = new String[cpZys.size()];
        for(int i=0;i<cpZys.size();i++){
            zyIds[i] = cpZys.get(i).getStr("CPYHZY_ZYID");
        }
        List<DynaBean> yhs = serviceTemplate.selectList("JE_SAAS_YH",zhSql,"JE_SAAS_YH_ID");
        for(DynaBean yh:yhs){
            String zhId = yh.getStr("JE_SAAS_YH_ID");
            pcServiceTemplate.executeSql("DELETE FROM JE_SAAS_CPYHZY WHERE CPYHZY_ZYID IN ("+ StringUtil.buildArrayToString(zyIds)+") AND CPYHZY_TYPE='YHFUNC' AND CPYHZY_CPID='"+cpId+"' AND CPYHZY_ZHID='"+zhId+"'");
            // All CPFUNC rows are copied again with an empty CPYHZY_APKID, after the delete above
            // removes the previous copies of the same ids.
            pcServiceTemplate.executeSql("INSERT INTO JE_SAAS_CPYHZY(JE_SAAS_CPYHZY_ID,CPYHZY_TYPE,CPYHZY_ZYID,CPYHZY_ZHID,CPYHZY_CPID,CPYHZY_APKID) select "+DBSqlUtils.getPcDBMethodManager().getGenerateUUID()+",'YHFUNC',CPYHZY_ZYID,'"+zhId+"','"+cpId+"','' FROM JE_SAAS_CPYHZY WHERE CPYHZY_TYPE='CPFUNC' AND CPYHZY_CPID='"+cpId+"' ");
        }
    }

    /**
     * Returns true when the number of tenants created today has reached the JE_CORE_REGISTERNUM
     * system variable; a limit of 50 with 50 created today gives true.
     */
    @Override
    public boolean isLimitRegister() {
        // to_days compares calendar days of creation time and now in the database.
        long countResult = serviceTemplate.selectCount("JE_SAAS_YH"," AND to_days(sy_createtime) = to_days(now()) ");
        String limitNumbersStr =  WebUtils.getSysVar("JE_CORE_REGISTERNUM");
        int limitNumbers = 0;
        // An empty variable leaves the limit at 0, so any count including 0 reports the limit
        // reached; a non-numeric value makes parseInt throw.
        if (StringUtil.isNotEmpty(limitNumbersStr)){
            limitNumbers = Integer.parseInt(limitNumbersStr);
        }
        if (countResult >= limitNumbers){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns a tenant's admin, contact, installed-product and user-limit figures, from the cache
     * unless refresh is "1". On a rebuild, a SaaS deployment over its limit has its surplus users
     * marked invalid and their tokens cleared before the counts are taken, and the result is
     * cached. A blank zhId returns null.
     */
    @Override
    public SaasPermInfo getSaasPermInfo(String zhId,String refresh) {
        if(StringUtil.isEmpty(zhId)){
            return null;
        }
        SaasPermInfo saasPermInfo = null;
        // With refresh "1" the cache is not read, so the null check below forces a rebuild that
        // also replaces the cached value.
        if("1".equalsIgnoreCase(refresh)){

        }else{
            saasPermInfo = SaasPermInfoCacheManager.getCacheValue(zhId);
        }
        // Rebuilds start from empty strings so a missing tenant row still yields a usable object.
        if(saasPermInfo == null){
            saasPermInfo = new SaasPermInfo();
            DynaBean yhInfo = serviceTemplate.selectOneByPk("JE_SAAS_YH",zhId);
            saasPermInfo.setAdminDeptIds("");
            saasPermInfo.setAdminIds("");
            saasPermInfo.setAdminNames("");
            saasPermInfo.setLxrName("");
            saasPermInfo.setLxrPhone("");
            saasPermInfo.setLxrEmail("");
            saasPermInfo.setZhId(zhId);
            if(yhInfo != null){
                saasPermInfo.setAdminNames(yhInfo.getStr("YH_GLYNAME"));
                saasPermInfo.setAdminIds(yhInfo.getStr("YH_GLYID"));
                saasPermInfo.setAdminDeptIds(yhInfo.getStr("YH_GLYBMID"));
                saasPermInfo.setZhDs(yhInfo.getStr("YH_DSNAME"));
                saasPermInfo.setLxrName(yhInfo.getStr("YH_LXR"));
                saasPermInfo.setLxrPhone(yhInfo.getStr("YH_LXDH"));
                saasPermInfo.setLxrEmail(yhInfo.getStr("YH_LXYX"));
                saasPermInfo.setZhMc(yhInfo.getStr("YH_GSMC"));
            }


            // The user limit starts at 5 and is changed only by the rules below.
            Integer allUserLimit = 5;
            Integer nowUserLimit = 0;
            Integer validUserLimit = 0;
            Integer noValidUserLimit = 0;

            String zhSql = " AND ZHID='"+zhId+"'";
            // In SaaS mode the link rows in states 0, 1 and 2 are attached to the result.
            if(WebUtils.isSaas()){
                List<DynaBean> cpyhs = serviceTemplate.selectList("JE_SAAS_CPYH"," AND CPYH_AZZT_CODE IN ('0','1','2') AND JE_SAAS_YH_ID='"+zhId+"'","JE_SAAS_CPYH_ID,JE_SAAS_CP_ID,CPYH_CPMC,CPYH_CPDM,CPYH_AZZT_CODE,CPYH_LIMIT_NUMBERS");
                saasPermInfo.setSetupCps(cpyhs);
                for(DynaBean cpyh:cpyhs){
                    // A PRO_VIRTUAL_PEOPLE link sets the limit from CPYH_LIMIT_NUMBERS, 15 when
                    // unset, whatever its install state; with several such rows the last one wins.
                    if("PRO_VIRTUAL_PEOPLE".equalsIgnoreCase(cpyh.getStr("CPYH_CPDM"))){
                        allUserLimit = cpyh.getInt("CPYH_LIMIT_NUMBERS",15);
                    }
                }
                // The SYSTEM tenant is given 99999 in SaaS mode.
                if("SYSTEM".equals(zhId)){
                    allUserLimit = 99999;
                }
            }else{
                //获取字段内置的信息
                DynaBean columnBean = serviceTemplate.selectOneByPk("JE_CORE_TABLECOLUMN","92d53bf4-ecd9-43ac-be47-29fed3d8ef76","JE_CORE_TABLECOLUMN_ID,TABLECOLUMN_REMARK");
                // Otherwise the limit comes from a JSON remark on one fixed column row: "q" sets
                // it, -1 becomes 99999, and "t" equal to "0" also gives 99999.
                if(StringUtil.isNotEmpty(columnBean.getStr("TABLECOLUMN_REMARK"))){
                    JSONObject returnObj = JSONObject.fromObject(columnBean.getStr("TABLECOLUMN_REMARK"));
                    if(returnObj.containsKey("q")){
                        allUserLimit = returnObj.getInt("q");
                    }
                    if(allUserLimit == -1){
                        allUserLimit = 99999;
                    }
                    if(returnObj.containsKey("t") && "0".equalsIgnoreCase(returnObj.getString("t"))){
                        allUserLimit = 99999;
                    }
                }

            }

            //获取当前已使用的用户数
            List<DynaBean> users = serviceTemplate.selectList("JE_CORE_ENDUSER",zhSql,"USERID,USERNAME,STATUS,VALID");
            // All users with this ZHID count, whatever their STATUS or VALID value.
            nowUserLimit = users.size();
            // Only SaaS mode enforces the limit; with limit 5 and 7 users the last two users in
            // query order, indexes 6 and 5, become invalid.
            if(nowUserLimit>allUserLimit && WebUtils.isSaas()){
                //多出来的账号设为无效
                for(int i=1;i<=nowUserLimit-allUserLimit;i++){
                    // The list has no ORDER BY, so which users are cut depends on the database's
                    // row order.
                    DynaBean u = users.get(users.size()-i);
                    u.set("VALID","0");
                    serviceTemplate.update(u);
                    //强制踢出登录
                    userManager.clearUserToken(u.getStr("USERID"));
                }
            }
            // Users just marked invalid are counted from the same beans, so they land in the
            // invalid total.
            for(DynaBean user:users){
                if("1".equals(user.getStr("VALID","0"))){
                    validUserLimit++;
                }
            }
            noValidUserLimit = nowUserLimit-validUserLimit;

            saasPermInfo.setAllUserLimit(allUserLimit);
            saasPermInfo.setNowUserLimit(nowUserLimit);
            saasPermInfo.setValidUserLimit(validUserLimit);
            saasPermInfo.setNoValidUserLimit(noValidUserLimit);

            // The rebuilt object is cached under the tenant id for later calls without refresh.
            SaasPermInfoCacheManager.putCache(zhId,saasPermInfo);
        }
        return saasPermInfo;
    }

    /**
     * Copies a renamed tenant name into the tenant-name columns of departments, roles, sentries,
     * users and JDGSINFO rows, using bound parameters.
     */
    @Override
    public void doCascadeZhMc(String zhId,String zhMc){
        pcServiceTemplate.executeSql(" UPDATE JE_CORE_DEPARTMENT SET ZHMC=? where ZHID=?", new Object[]{zhMc, zhId});
        pcServiceTemplate.executeSql(" UPDATE JE_CORE_ROLE SET ZHMC=? where ZHID=?", new Object[]{zhMc, zhId});
        pcServiceTemplate.executeSql(" UPDATE JE_CORE_SENTRY SET ZHMC=? where ZHID=?", new Object[]{zhMc, zhId});
        pcServiceTemplate.executeSql(" UPDATE JE_CORE_ENDUSER SET ZHMC=? where ZHID=?", new Object[]{zhMc, zhId});
        pcServiceTemplate.executeSql(" UPDATE JE_CORE_JDGSINFO SET SY_ZHMC=? where SY_ZHID=?", new Object[]{zhMc, zhId});
    }

    public String operationTwo(DsInfoVo dsInfoVo) {
        Double BZ= 0.0;
        Double BT= 0.0;
        //本周金额
        List<Map> list = pcServiceTemplate.queryMapBySql("select sum(ORDER_MONEY) AS BZ from JE_CORE_ORDER where  " +
                "( ORDER_XDRQ >= '"+getWeekOfOne()+"' and ORDER_XDRQ <= '"+DateUtils.formatDate(new Date())+"') and ORDER_FKZT_CODE = '1'");
        // SUM returns one row even with no match, with a null value that fmSz turns into 0.
        if(list.size() == 1){
            BZ = fmSz(list.get(0).get("BZ")+"");
        }
        //本日金额
        list = pcServiceTemplate.queryMapBySql("select sum(ORDER_MONEY) AS BT from JE_CORE_ORDER where  ORDER_XDRQ = '"+DateUtils.formatDate(new Date())+"' and ORDER_FKZT_CODE = '1'");
        if(list.size() == 1){
            BT = fmSz(list.get(0).get("BT")+"");
        }
        // Builds an object-literal string with this week's (Monday to today) and today's paid
        // order totals, each formatted and single-quoted, e.g. {BZ:'01,234.50',BT:'00,000.00'}.
        return "{BZ:"+fmQb(BZ)+",BT:"+fmQb(BT)+"}";
    }

    /**
     * Sums paid orders for the year and month given as request parameters and returns them as an
     * object-literal string like operationTwo's.
     */
    public String operationOne(DsInfoVo dsInfoVo) {
        HttpServletRequest request = dsInfoVo.getRequest();
        String nowYear = request.getParameter("nowYear");
        String nowMonth = request.getParameter("nowMonth");
        Double BN = 0.0;
        Double BY = 0.0;
        List<Map> list;
        // The year total is computed only for an all-digit year parameter; otherwise it stays 0.
        if(isDigits(nowYear)){
            list = pcServiceTemplate.queryMapBySql("select sum(ORDER_MONEY) AS BN from JE_CORE_ORDER where  ORDER_N_CODE = '"+nowYear+"' " +
                    "and ORDER_FKZT_CODE = '1'");
            if(list.size() == 1){
                BN = fmSz(list.get(0).get("BN")+"");
            }
        }

        if(isDigits(nowMonth)){
            // The month is matched as text against the unpadded ORDER_Y_CODE, so "3" matches and
            // "03" does not; a valid year narrows the month to that year.
            list = pcServiceTemplate.queryMapBySql("select sum(ORDER_MONEY) AS ORDER_MONEY from JE_CORE_ORDER where  ORDER_Y_CODE = '"+nowMonth+"'" + (isDigits(nowYear) ? " and ORDER_N_CODE = '"+nowYear+"'" : "") + " and ORDER_FKZT_CODE = '1'");
            if(list.size() == 1){
                BY = fmSz(list.get(0).get("ORDER_MONEY")+"");
            }
        }
        return "{BN:"+fmQb(BN)+",BY:"+fmQb(BY)+"}";
    }

    /**
     * 判断年份或月份编码是否为纯数字
     * @param code 编码
     * @return 是否为纯数字
     */
    private boolean isDigits(String code){
        // The pattern needs at least one digit, so null and empty strings both fail.
        return code != null && code.matches("\\d+");
    }

    /**
     * 格式化金额
     * @param pi 金额
     * @return 返回格式化后的金额
     */
    private String fmQb(Double pi){
        // The pattern groups by three with at least five integer digits and two decimals: 1234.5
        // becomes '01,234.50' and 0 becomes '00,000.00'.
        return "'"+new DecimalFormat("00,000.00").format(pi)+"'";
    }

    /**
     * 将字符串转换为数值，空值按0处理
     * @param dou 数值字符串
     * @return
     */
    private Double fmSz(String dou){
        // Call sites concatenate a possibly null value with "", giving the text "null", which is
        // mapped to 0 here; other non-numeric text makes parseDouble throw.
        return Double.parseDouble(StringUtil.getDefaultValue("null".equals(dou) ? null : dou,"0")+"");
    }

    /**
     * 获取当前时间周内 周一的日期
     * @return
     */
    private String getWeekOfOne(){
        Date now=new Date();
        // getDay returns 0 for Sunday, which becomes 7 so the week runs Monday to Sunday.
        int day=now.getDay();
        if(day==0){
            day=7;
        }
        // Stepping back day minus one days lands on Monday: Wednesday (3) goes back 2 days and
        // Sunday (7) goes back 6.
        now.setDate(now.getDate()-(day-1));
        return DateUtils.formatDate(now);
    }
}
