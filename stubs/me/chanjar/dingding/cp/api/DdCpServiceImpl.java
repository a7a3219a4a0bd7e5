/*
 * Stand-in for the DingTalk client library's me.chanjar.dingding.cp.api.DdCpServiceImpl, holding only
 * the members this project calls. It hands each call on to the served DingTalk SDK
 * (com.dingtalk.api, alibaba-dingtalk-service-sdk) against https://oapi.dingtalk.com (see GUIDE.md).
 */
package me.chanjar.dingding.cp.api;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.request.OapiDepartmentCreateRequest;
import com.dingtalk.api.request.OapiDepartmentDeleteRequest;
import com.dingtalk.api.request.OapiDepartmentGetRequest;
import com.dingtalk.api.request.OapiDepartmentListRequest;
import com.dingtalk.api.request.OapiDepartmentUpdateRequest;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.request.OapiUserBatchdeleteRequest;
import com.dingtalk.api.request.OapiUserCreateRequest;
import com.dingtalk.api.request.OapiUserGetRequest;
import com.dingtalk.api.request.OapiUserListbypageRequest;
import com.dingtalk.api.request.OapiUserUpdateRequest;
import com.dingtalk.api.response.OapiDepartmentCreateResponse;
import com.dingtalk.api.response.OapiDepartmentGetResponse;
import com.dingtalk.api.response.OapiDepartmentListResponse;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.dingtalk.api.response.OapiUserCreateResponse;
import com.dingtalk.api.response.OapiUserGetResponse;
import com.dingtalk.api.response.OapiUserListbypageResponse;
import com.taobao.api.ApiException;
import com.taobao.api.TaobaoRequest;
import com.taobao.api.TaobaoResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.chanjar.dingding.common.bean.result.DdError;
import me.chanjar.dingding.common.exception.DdErrorException;
import me.chanjar.weixin.cp.bean.WxCpDepart;
import me.chanjar.weixin.cp.bean.WxCpUser;

/**
 * 钉钉通讯录服务：经钉钉 SDK 调用 oapi.dingtalk.com。
 * 部门、用户以企业微信的 WxCpDepart / WxCpUser 表示：用户ID与 weiXinId 都是钉钉 userid，
 * 状态 1 为已激活、4 为未激活。
 */
public class DdCpServiceImpl implements DdCpService {

    /** 钉钉开放平台接口地址 */
    public static final String API_URL = "https://oapi.dingtalk.com";
    /** 根部门ID */
    private static final long ROOT_DEPT_ID = 1L;
    /** 分页读取用户的每页条数(接口上限100) */
    private static final long PAGE_SIZE = 100L;

    private DdCpInMemoryConfigStorage configStorage;

    @Override
    public void setWxCpConfigStorage(DdCpInMemoryConfigStorage configStorage) {
        this.configStorage = configStorage;
    }

    @Override
    public String getAccessToken() throws DdErrorException {
        if (configStorage == null) {
            throw new DdErrorException(new DdError(10098, "钉钉配置信息未配置，请配置后再试!"));
        }
        if (configStorage.isAccessTokenExpired()) {
            synchronized (configStorage) {
                if (configStorage.isAccessTokenExpired()) {
                    OapiGettokenRequest request = new OapiGettokenRequest();
                    request.setAppkey(configStorage.getCorpId());
                    request.setAppsecret(configStorage.getCorpSecret());
                    request.setTopHttpMethod("GET");
                    OapiGettokenResponse response = execute("/gettoken", request, null);
                    long expiresIn = response.getExpiresIn() == null ? 7200L : response.getExpiresIn();
                    configStorage.updateAccessToken(response.getAccessToken(), expiresIn);
                }
            }
        }
        return configStorage.getAccessToken();
    }

    @Override
    public List<WxCpDepart> departGet() throws DdErrorException {
        List<WxCpDepart> departs = new ArrayList<WxCpDepart>();
        OapiDepartmentGetRequest rootRequest = new OapiDepartmentGetRequest();
        rootRequest.setId(String.valueOf(ROOT_DEPT_ID));
        rootRequest.setTopHttpMethod("GET");
        OapiDepartmentGetResponse root = execute("/department/get", rootRequest, getAccessToken());
        WxCpDepart rootDepart = new WxCpDepart();
        rootDepart.setId(toInteger(root.getId() == null ? ROOT_DEPT_ID : root.getId()));
        rootDepart.setName(root.getName());
        rootDepart.setParentId(0);
        rootDepart.setOrder(toInteger(root.getOrder()));
        departs.add(rootDepart);

        OapiDepartmentListRequest request = new OapiDepartmentListRequest();
        request.setId(String.valueOf(ROOT_DEPT_ID));
        request.setFetchChild(true);
        request.setTopHttpMethod("GET");
        OapiDepartmentListResponse response = execute("/department/list", request, getAccessToken());
        if (response.getDepartment() != null) {
            for (OapiDepartmentListResponse.Department d : response.getDepartment()) {
                if (d.getId() != null && d.getId() == ROOT_DEPT_ID) {
                    continue;
                }
                WxCpDepart depart = new WxCpDepart();
                depart.setId(toInteger(d.getId()));
                depart.setName(d.getName());
                depart.setParentId(d.getParentid() == null ? 0 : toInteger(d.getParentid()));
                departs.add(depart);
            }
        }
        return departs;
    }

    @Override
    public Integer departCreate(WxCpDepart depart) throws DdErrorException {
        OapiDepartmentCreateRequest request = new OapiDepartmentCreateRequest();
        request.setName(depart.getName());
        request.setParentid(String.valueOf(depart.getParentId() == null ? ROOT_DEPT_ID : depart.getParentId()));
        if (depart.getOrder() != null) {
            request.setOrder(String.valueOf(depart.getOrder()));
        }
        OapiDepartmentCreateResponse response = execute("/department/create", request, getAccessToken());
        Integer id = toInteger(response.getId());
        depart.setId(id);
        return id;
    }

    @Override
    public void departUpdate(WxCpDepart depart) throws DdErrorException {
        OapiDepartmentUpdateRequest request = new OapiDepartmentUpdateRequest();
        request.setId(depart.getId() == null ? null : depart.getId().longValue());
        request.setName(depart.getName());
        if (depart.getParentId() != null && depart.getParentId() > 0) {
            request.setParentid(String.valueOf(depart.getParentId()));
        }
        if (depart.getOrder() != null) {
            request.setOrder(String.valueOf(depart.getOrder()));
        }
        execute("/department/update", request, getAccessToken());
    }

    @Override
    public void departDelete(Integer departId) throws DdErrorException {
        OapiDepartmentDeleteRequest request = new OapiDepartmentDeleteRequest();
        request.setId(String.valueOf(departId));
        request.setTopHttpMethod("GET");
        execute("/department/delete", request, getAccessToken());
    }

    @Override
    public List<WxCpUser> userList(String departId) throws DdErrorException {
        List<WxCpUser> users = new ArrayList<WxCpUser>();
        long offset = 0;
        while (true) {
            OapiUserListbypageRequest request = new OapiUserListbypageRequest();
            request.setDepartmentId(Long.valueOf(departId));
            request.setOffset(offset);
            request.setSize(PAGE_SIZE);
            request.setTopHttpMethod("GET");
            OapiUserListbypageResponse response = execute("/user/listbypage", request, getAccessToken());
            if (response.getUserlist() != null) {
                for (OapiUserListbypageResponse.Userlist u : response.getUserlist()) {
                    users.add(toUser(u.getUserid(), u.getName(), u.getMobile(), u.getTel(), u.getEmail(), u.getPosition(), u.getAvatar(),
                            u.getDepartment(), u.getActive()));
                }
            }
            if (!Boolean.TRUE.equals(response.getHasMore())) {
                break;
            }
            offset += PAGE_SIZE;
        }
        return users;
    }

    @Override
    public WxCpUser userGet(String userId) throws DdErrorException {
        OapiUserGetRequest request = new OapiUserGetRequest();
        request.setUserid(userId);
        request.setTopHttpMethod("GET");
        OapiUserGetResponse u = execute("/user/get", request, getAccessToken());
        return toUser(u.getUserid(), u.getName(), u.getMobile(), u.getTel(), u.getEmail(), u.getPosition(), u.getAvatar(),
                u.getDepartment(), u.getActive());
    }

    @Override
    public String userCreate(WxCpUser user) throws DdErrorException {
        OapiUserCreateRequest request = new OapiUserCreateRequest();
        request.setUserid(user.getUserId());
        request.setName(user.getName());
        request.setMobile(user.getMobile());
        request.setTel(user.getTel());
        request.setEmail(user.getEmail());
        request.setPosition(user.getPosition());
        request.setDepartment(toJsonArray(user.getDepartIds()));
        OapiUserCreateResponse response = execute("/user/create", request, getAccessToken());
        if (user.getUserId() == null) {
            user.setUserId(response.getUserid());
        }
        user.setWeiXinId(response.getUserid());
        return response.getUserid();
    }

    @Override
    public String userUpdate(WxCpUser user) throws DdErrorException {
        OapiUserUpdateRequest request = new OapiUserUpdateRequest();
        request.setUserid(user.getUserId());
        request.setName(user.getName());
        request.setMobile(user.getMobile());
        request.setTel(user.getTel());
        request.setEmail(user.getEmail());
        request.setPosition(user.getPosition());
        if (user.getDepartIds() != null) {
            List<Long> departs = new ArrayList<Long>();
            for (Integer id : user.getDepartIds()) {
                if (id != null) {
                    departs.add(id.longValue());
                }
            }
            request.setDepartment(departs);
        }
        execute("/user/update", request, getAccessToken());
        return user.getUserId() == null ? "" : user.getUserId();
    }

    @Override
    public void userDelete(String[] userIds) throws DdErrorException {
        if (userIds == null || userIds.length == 0) {
            return;
        }
        OapiUserBatchdeleteRequest request = new OapiUserBatchdeleteRequest();
        request.setUseridlist(new ArrayList<String>(Arrays.asList(userIds)));
        execute("/user/batchdelete", request, getAccessToken());
    }

    /**
     * 调用接口，接口返回错误码非0时抛出 DdErrorException
     */
    private <T extends TaobaoResponse> T execute(String path, TaobaoRequest<T> request, String accessToken) throws DdErrorException {
        T response;
        try {
            DefaultDingTalkClient client = new DefaultDingTalkClient(API_URL + path);
            response = accessToken == null ? client.execute(request) : client.execute(request, accessToken);
        } catch (ApiException e) {
            throw new DdErrorException(new DdError(-1, e.getMessage()), e);
        }
        Long errcode = readLong(response, "getErrcode");
        if (errcode != null && errcode != 0L) {
            throw new DdErrorException(new DdError(errcode.intValue(), readString(response, "getErrmsg")));
        }
        return response;
    }

    private static Long readLong(Object target, String getter) {
        Object value = invoke(target, getter);
        return value instanceof Long ? (Long) value : null;
    }

    private static String readString(Object target, String getter) {
        Object value = invoke(target, getter);
        return value == null ? null : String.valueOf(value);
    }

    private static Object invoke(Object target, String getter) {
        try {
            Method method = target.getClass().getMethod(getter);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * 钉钉用户表示为 WxCpUser：用户ID与 weiXinId 都是钉钉 userid，未激活(active 为 false)的状态为 4，其余为 1
     */
    private static WxCpUser toUser(String userId, String name, String mobile, String tel, String email, String position, String avatar,
                                   List<Long> department, Boolean active) {
        WxCpUser user = new WxCpUser();
        user.setUserId(userId);
        user.setWeiXinId(userId);
        user.setName(name);
        user.setMobile(mobile);
        user.setTel(tel);
        user.setEmail(email);
        user.setPosition(position);
        user.setAvatar(avatar);
        user.setDepartIds(toIntegers(department));
        user.setStatus(Boolean.FALSE.equals(active) ? 4 : 1);
        user.setEnable(1);
        return user;
    }

    private static Integer toInteger(Long value) {
        return value == null ? null : value.intValue();
    }

    private static Integer[] toIntegers(List<Long> values) {
        if (values == null) {
            return new Integer[0];
        }
        Integer[] ids = new Integer[values.size()];
        for (int i = 0; i < values.size(); i++) {
            ids[i] = toInteger(values.get(i));
        }
        return ids;
    }

    private static String toJsonArray(Integer[] ids) {
        StringBuilder sb = new StringBuilder("[");
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(ids[i]);
            }
        }
        return sb.append(']').toString();
    }
}
