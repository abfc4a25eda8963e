/*
 * Wraps the UCC customer-service HTTP API, whose base URL comes from ucc.api.url, plus the WeChat
 * customer-message send. initDialogue and the map form of sendMessage post form-encoded bodies.
 * When the reply text contains sys_err_02, they ask CacheServer to recache the UCC token and post
 * once more with Const.ucc_access_token. sendCustomerMessage does the same against WeChat on
 * errcode 42001. finishDialogue removes the two Redis keys that link a context id and an openId.
 */
package com.sellavik.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.sellavik.component.CacheServer;
import com.sellavik.component.RedisServer;
import com.sellavik.service.OtherApiService;
import com.sellavik.service.WXCoreService;
import com.sellavik.util.Const;
import com.sellavik.util.HttpClientUccUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OtherApiServiceImpl implements OtherApiService {
    private static final Logger log = LoggerFactory.getLogger(OtherApiServiceImpl.class);

    @Value("${ucc.api.url}")
    private String uccApiUrl;

    @Autowired
    private WXCoreService wxCoreService;

    @Autowired
    private CacheServer cacheServer;

    @Autowired
    private RedisServer redisServer;

    /**
     * Posts a form to /initDialogue. On a sys_err_02 reply, the UCC token is recached and the call
     * is repeated once with the fresh token.
     */
    @Override
    public String initDialogue(String access_token, String callback_url, String visitor_info, String visitor_origin) {
        Map map = new HashMap();
        map.put("access_token", access_token);
        map.put("callback_url", callback_url);
        // Blank or null visitor_info is left out of the form entirely; the three-argument overload
        // relies on this by passing null.
        if (StringUtils.isNotBlank(visitor_info)) {
            map.put("visitor_info", visitor_info);
        }
        map.put("visitor_origin", visitor_origin);
        Map headerMap = new HashMap();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        // 第一次请求
        String result = HttpClientUccUtil.doPostH(uccApiUrl + "/initDialogue", map, "utf-8", headerMap);
        // 如果不是token过期 直接返回
        if (!result.contains("sys_err_02")) {
            return result;
        }
        log.info("<----- ucc_access_token expire ----->");
        // 重新获取最新的    access_token
        cacheServer.cacheUccAccessToken();
        // The retry takes the token from Const.ucc_access_token as it stands after
        // cacheUccAccessToken, replacing the one the caller passed. The second reply is returned
        // whatever it contains.
        map.put("access_token", Const.ucc_access_token);
        // 第2次请求
        return HttpClientUccUtil.doPostH(uccApiUrl + "/initDialogue", map, "utf-8", headerMap);
    }

    @Override
    public String initDialogue(String access_token, String callback_url, String visitor_origin) {
        // Opens a dialogue with no visitor_info field, going through the same single sys_err_02
        // retry.
        return this.initDialogue(access_token, callback_url, null, visitor_origin);
    }

    @Override
    public String sendMessage(String access_token, String context_id, String content) {
        Map map = new HashMap();
        map.put("access_token", access_token);
        map.put("context_id", context_id);
        map.put("content", content);
        // This form sends a GET with query parameters and has no token-expiry retry.
        return HttpClientUccUtil.doGet(uccApiUrl + "/sendMessage", map);
    }

    /**
     * Posts the caller's map as a form. When the reply contains sys_err_02, the UCC token is
     * recached and the map is posted once more with the fresh token.
     */
    @Override
    public String sendMessage(Map map) {
        // 封装头部
        Map headerMap = new HashMap();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        // 发送请求
        String result = HttpClientUccUtil.doPostH(uccApiUrl + "/sendMessage", map, "utf-8", headerMap);
        // 如果不是token过期 直接返回
        if (!result.contains("sys_err_02")) {
            return result;
        }
        log.info("<-----  ucc_access_token expire  ----->");
        // 重新获取最新的    access_token
        cacheServer.cacheUccAccessToken();
        // The retry writes the new token into the caller's own map, so the caller sees the changed
        // access_token after this returns.
        map.put("access_token", Const.ucc_access_token);
        return HttpClientUccUtil.doPostH(uccApiUrl + "/sendMessage", map, "utf-8", headerMap);
    }

    @Override
    public void sendCustomerMessage(Map map) {
        // 第一次发消息
        String customerResult = wxCoreService.sendCustomerMessage(map);
        JSONObject jsonObject = JSONObject.parseObject(customerResult);
        String errcode = jsonObject.getString("errcode");
        // 如果不是token过期 直接返回
        if (!"42001".equals(errcode)) {
            return;
        }
        log.info("<----- authorizer_access_token expire ----->");
        // 重新获取最新的  authorizer_access_token
        cacheServer.cacheWxAccessToken();
        // The second send's reply is neither checked nor returned.
        wxCoreService.sendCustomerMessage(map);
    }

    @Override
    public String getCommonProble(String contextId) {
        Map map = new HashMap();
        // Uses the cached UCC token directly and, unlike initDialogue and the map form of
        // sendMessage, does not retry on sys_err_02.
        map.put("access_token", Const.ucc_access_token);
        map.put("context_id", contextId);
        Map headerMap = new HashMap();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        return HttpClientUccUtil.doPostH(uccApiUrl + "/getCommonProble", map, "utf-8", headerMap);
    }

    @Override
    public void finishDialogue(String contextId) {
        String openId = "";
        if (StringUtils.isNotBlank(contextId)) {
            // Looks up the openId stored under the context key. When one is found, both directions
            // of the mapping are deleted, so WXCoreServiceImpl opens a new dialogue on that user's
            // next message. A blank contextId skips Redis and logs an empty openId.
            openId = redisServer.get(Const.ucc_context_id + contextId);
            if (StringUtils.isNotBlank(openId)) {
                redisServer.delete(Const.ucc_context_id + contextId);
                redisServer.delete(Const.wx_open_id + openId);
            }
        }
        log.info("<----- finishDialogue contextId:{} , openId:{} ----->", contextId, openId);
    }
}
