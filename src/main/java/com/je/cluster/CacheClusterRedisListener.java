/*
 * Receives cluster messages published over Redis, decodes each body into a map with the Redis
 * template's value serializer, and dispatches on its type field. Cache-sync messages from other
 * nodes of the same project evict or clear local Ehcache entries; service-invoke messages call a
 * named Spring bean method by reflection. Undecodable bodies are logged and dropped, while any
 * failure during dispatch, including an unknown type, is rethrown as a PlatformException.
 */
package com.je.cluster;

import com.je.cache.service.EhcacheManager;
import com.je.core.exception.PlatformException;
import com.je.core.exception.PlatformExceptionEnum;
import com.je.core.util.ReflectionUtils;
import com.je.core.util.SpringContextHolder;
import com.uncode.session.data.SerializeUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

public class CacheClusterRedisListener implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(CacheClusterRedisListener.class);

    private RedisSerializer<Map<String, Object>> jsonRedisSerializer;
    /**
     * Also supplies the value serializer for incoming bodies, so it must be set before the first
     * message arrives; only the cache-sync path falls back to the Spring context when it is null.
     */
    private RedisTemplate<String, Object> redisTemplate;

    public void setJsonRedisSerializer(RedisSerializer<Map<String, Object>> jsonRedisSerializer) {
        this.jsonRedisSerializer = jsonRedisSerializer;
    }

    public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        RedisSerializer<?> serializer = redisTemplate.getValueSerializer();
        Map<String, Object> resultObj = null;
        try {
            resultObj = (Map<String, Object>) serializer.deserialize(message.getBody());
        }catch (SerializationException ex){
            logger.error("redis消息反序列化实体时异常,该异常先不做处理:{}",ex.getMessage());
            return;
        }
        try {
            if (ClusterMessageEnum.SEND_MESSAGE.getCode().equals(resultObj.get("type"))) {
                //广播Dwr消息
                doDwrMessage(resultObj);
            }  else if(ClusterMessageEnum.RE_LOGIN.getCode().equals(resultObj.get("type"))){
                //账号重复登录，通知原登录账号/账号下线
                doReLoginMessage(resultObj);
            }else if(ClusterMessageEnum.SERVICE_INVOKE.getCode().equals(resultObj.get("type"))){
                //远程方法调用
                doServieInvoke(resultObj);
            }else if(ClusterMessageEnum.DEFAULT_CAHCE_SYNC.getCode().equals(resultObj.get("type"))){
                //只处理同一项目中其他节点发出的消息
                if (!ClusterBooter.getClusterIndex().equals(resultObj.get("index"))&&ClusterBooter.getClusterProject().equals(resultObj.get("project"))) {
                    doClusterCacheSync(resultObj);
                }else{
                    logger.debug("receive cluster cache message,but message send by this index server or not equal project,will not operation");
                }
            }else {
                // Caught just below and wrapped again, so callers see the generic sync error with
                // this one as the cause.
                throw new PlatformException("----------------不支持的集群消息类型----------------", PlatformExceptionEnum.JE_CORE_CACHE_ERROR);
            }
        }catch (Exception ex){
            throw new PlatformException("----------------缓存同步消息出错----------------",PlatformExceptionEnum.JE_CORE_CACHE_ERROR,ex);
        }
    }

    private void doDwrMessage(Map<String, Object> messageObj) {

    }

    private void doReLoginMessage(Map<String, Object> messageObj) {

    }

    /**
     * serviceName names a Spring bean and methodName its method; args, when present, is a
     * serialized Object[] passed positionally, otherwise the no-argument form is invoked. A
     * missing name becomes the string "null" through String.valueOf.
     */
    private void doServieInvoke(Map<String, Object> messageObj) throws Exception{
        String serviceName = String.valueOf(messageObj.get("serviceName"));
        String methodName = String.valueOf(messageObj.get("methodName"));
        byte[] argBytes = null;
        Object[] args = null;
        if(messageObj.containsKey("args")&&messageObj.get("args")!=null){
            argBytes = (byte[]) messageObj.get("args");
        }
        if(argBytes!=null){
            args = (Object[]) SerializeUtil.unserialize(argBytes);
        }
        Object service = SpringContextHolder.getBean(serviceName);
        if(args==null){
            ReflectionUtils.getInstance().invokeMethod(service,methodName);
        }else{
            ReflectionUtils.getInstance().invokeMethod(service,methodName,args);
        }

    }

    private void doClusterCacheSync(Map<String, Object> messageObj) {
        // Falls back to the template from the Spring context when the setter was not called.
        if(redisTemplate==null){
            redisTemplate = (RedisTemplate) SpringContextHolder.getBean(RedisTemplate.class);
        }
        // Operations map to local evictions: _cacheRemove drops one key, _cacheRemoveAll clears
        // the cache, _cacheRemoveKeys hands the key field to clearKeysWithFlush, and
        // _cacheRemovePattern uses removePattern; _removeAll is refused and any other value is
        // ignored.
        if (messageObj.get("operation").equals("_cacheRemove")) {
            logger.debug("cluster " + messageObj.get("cacheName") + " key " + messageObj.get("key") + " begin remove operation");
            EhcacheManager.removeCacheWithNoCluster(String.valueOf(messageObj.get("cacheName")), String.valueOf(messageObj.get("key")));
        } else if (messageObj.get("operation").equals("_cacheRemoveAll")) {
            logger.debug("cluster " + messageObj.get("cacheName") + " begin removeAll operation");
            EhcacheManager.clearAllDiskCacheWithNoCluster(String.valueOf(messageObj.get("cacheName")));
        } else if(messageObj.get("operation").equals("_cacheRemoveKeys")){
            logger.debug("cluster " + messageObj.get("cacheName") + " begin removeAll operation");
            EhcacheManager.clearKeysWithFlush(String.valueOf(messageObj.get("cacheName")), String.valueOf(messageObj.get("key")));
        } else if(messageObj.get("operation").equals("_cacheRemovePattern")){
            logger.debug("cluster " + messageObj.get("cacheName") + " begin pattern remove operation");
            EhcacheManager.removeLikeCache(String.valueOf(messageObj.get("cacheName")), String.valueOf(messageObj.get("removePattern")));
        } else if(messageObj.get("operation").equals("_removeAll")){
            throw new PlatformException(String.format("this message type not supported", messageObj.get("operation")), PlatformExceptionEnum.JE_CORE_CACHE_ERROR);
        }
    }

}
