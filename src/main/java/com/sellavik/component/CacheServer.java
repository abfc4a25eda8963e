/*
 * Copies app ids, secrets, AES keys and tokens from configuration into static fields of Const at
 * startup, then fetches and caches the access tokens that the controllers read from Const. The
 * start order is run, then init, then initConstData, then the stored verify ticket and
 * authorization, then the WeChat tokens and finally the ucc token. The WeChat chain is gated at
 * each step: no verify ticket means no component token, and no component token or refresh token
 * means no authorizer token. The refresh method repeats the ucc and WeChat fetches every two
 * hours, and the controllers trigger single steps on demand.
 */
package com.sellavik.component;

import com.alibaba.fastjson.JSONObject;
import com.sellavik.entities.AuthorizationInfo;
import com.sellavik.model.pojo.Token;
import com.sellavik.service.AuthorizationInfoService;
import com.sellavik.service.impl.AuthorizationInfoServiceImpl;
import com.sellavik.util.AccessTokenUtil;
import com.sellavik.util.Const;
import com.sellavik.util.SpringUtil;

import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Order 1 makes this runner start before ApplicationRunners with a higher order value.
 */
@Component
@Order(value = 1)
public class CacheServer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(CacheServer.class);

    @Value("${ucc.api.url}")
    private String uccApiUrl;

    @Value("${wx.tencent.apiAuthToken}")
    private String apiAuthTokenUrl;

    @Value("${wx.tencent.componentAccessToken}")
    private String componentAccessTokenUrl;

    @Value("${wx.tencent.preAuthCode}")
    private String preAuthCodeUrl;

    @Value("${wx.tencent.authorizationInfo}")
    private String authorizationInfoUrl;

    @Value("${wx.tencent.wechatAccessToken}")
    private String wechatAccessTokenUrl;

    /**
     * A SpEL map literal read from the property. initConstData reads the keys "ucc", "wechat" and
     * "thirdParty", and a missing key leaves the matching Const field null.
     */
    @Value("#{${appid.params}}")
    private Map<String,String> appidParams;

    @Value("#{${secret.params}}")
    private Map<String,String> secretParams;

    @Value("#{${key.params}}")
    private Map<String,String> keyParams;

    @Value("#{${token.params}}")
    private Map<String,String> tokenParams;

    @Autowired
    private RedisServer redisServer;

    @Override
    public void run(ApplicationArguments args) {
        init();
    }

    public void init() {
        initConstData();
        // Fetched from the application context by its implementation class when init runs, not
        // injected as a field.
        AuthorizationInfoService authorizationInfoService = SpringUtil.getBean(AuthorizationInfoServiceImpl.class);
        // The ticket is written to Redis by WXCoreController.author with a 1200-second lifetime.
        // When this yields a blank value, cacheComponentAccessToken fetches nothing.
        Const.component_verify_ticket = redisServer.get(Const.component_verify_ticket_key);
        AuthorizationInfo authInfo = authorizationInfoService.findAuthInfo();
        // With no stored authorization the refresh token stays unset, so cacheWxAccessToken skips
        // the authorizer token request.
        if (authInfo != null) {
            Const.authorizer_refresh_token = authInfo.getAuthorizerRefreshToken();
            Const.authorizer_appid = authInfo.getAuthorizerAppId();
        }
        cacheWxAccessToken();
        cacheUccAccessToken();
    }

    private void initConstData() {
        Const.ucc_app_id = appidParams.get("ucc");
        Const.wechat_app_id = appidParams.get("wechat");
        Const.third_party_app_id = appidParams.get("thirdParty");

        Const.ucc_app_secret = secretParams.get("ucc");
        Const.wechat_app_secret = secretParams.get("wechat");
        Const.third_party_app_secret = secretParams.get("thirdParty");

        Const.wechat_key = keyParams.get("wechat");
        Const.third_party_key = keyParams.get("thirdParty");

        Const.wechat_token = tokenParams.get("wechat");
        Const.third_party_token = tokenParams.get("thirdParty");

    }

    public void cacheUccAccessToken() {
        log.info("=========refresh ucc  access token======");
        // The endpoint is the configured ucc base URL plus "/getToken". A null result keeps the
        // previous ucc_access_token.
        Token uccToken = AccessTokenUtil.getUccToken(this.uccApiUrl + "/getToken");
        if (uccToken != null) {
            Const.ucc_access_token = uccToken.getAccessToken();
        }
    }

    public void cacheWxAccessToken() {
        cacheComponentAccessToken();
        // The refresh token comes from the database in init or from getAuthInfo, and the component
        // token comes from cacheComponentAccessToken just above.
        if (StringUtils.isNotBlank(Const.authorizer_refresh_token) && StringUtils.isNotBlank(Const.component_access_token)) {
            log.info("========= refresh wx auth  token======");
            // Only the @COMPONENT_ACCESS_TOKEN@ placeholder of the configured URL is filled here.
            String result = AccessTokenUtil.getWXToken(this.apiAuthTokenUrl.replace("@COMPONENT_ACCESS_TOKEN@", Const.component_access_token));
            log.info("\r\n========= refresh wx auth token result:{} ======",result);
            JSONObject resultJson = JSONObject.parseObject(result);
            // An error response without the field keeps the old token. cacheWechatAccessToken also
            // writes wechat_access_token, so the last successful writer wins.
            if (StringUtils.isNotBlank(resultJson.getString("authorizer_access_token"))) {
                Const.wechat_access_token = resultJson.getString("authorizer_access_token");
            }
        }
    }

    public void cacheComponentAccessToken() {
        if (StringUtils.isNotBlank(Const.component_verify_ticket)) {
            log.info("========= refresh component_access_token ======");
            String result = AccessTokenUtil.getComponentAccessToken(this.componentAccessTokenUrl);
            log.info("\r\n========= refresh component_access_token result:{} ======",result);
            JSONObject resultJson = JSONObject.parseObject(result);
            // Assigned without a blank check, so a response lacking the field sets the token to
            // null and later authorizer refreshes are skipped until a fetch succeeds.
            Const.component_access_token = resultJson.getString("component_access_token");
        }
    }

    /**
     * Needs Const.component_access_token already set, because String.replace throws
     * NullPointerException on a null replacement. getComponentLoginPage fetches the component
     * token first for this reason.
     */
    public void preAuthCode() {
        String result = AccessTokenUtil.getPreAuthCode(this.preAuthCodeUrl.replace("@COMPONENT_ACCESS_TOKEN@", Const.component_access_token));
        JSONObject resultJson = JSONObject.parseObject(result);
        Const.pre_auth_code = resultJson.getString("pre_auth_code");
    }

    /**
     * The authorizer appid and refresh token are kept only in Const here. After a restart, init
     * takes them from the stored AuthorizationInfo instead.
     */
    public void getAuthInfo() {
        String result = AccessTokenUtil.getAuthorizationInfo(this.authorizationInfoUrl.replace("@COMPONENT_ACCESS_TOKEN@", Const.component_access_token));
        log.info(" 获取 authinfo={}", result);
        JSONObject resultJson = JSONObject.parseObject(result);
        JSONObject authInfo = resultJson.getJSONObject("authorization_info");
        Const.authorizer_appid = authInfo.getString("authorizer_appid");
        Const.authorizer_refresh_token = authInfo.getString("authorizer_refresh_token");
    }

    public void cacheWechatAccessToken() {
        log.info("=========refresh wechat  access token======");
        // Fills @APPID@ and @APPSECRET@ from the "wechat" entries loaded by initConstData.
        String result = AccessTokenUtil.getWechatAccessToken(this.wechatAccessTokenUrl.replace("@APPID@", Const.wechat_app_id).replace("@APPSECRET@", Const.wechat_app_secret));
        JSONObject resultJson = JSONObject.parseObject(result);
        if (StringUtils.isNotBlank(resultJson.getString("access_token"))) {
            Const.wechat_access_token = resultJson.getString("access_token");
        }
    }

    @PreDestroy
    public void destroy() {

    }

    /**
     * The cron fields are second 0, minute 0 and every second hour from midnight, so it runs at
     * 00:00, 02:00, 04:00 and so on. The verify ticket is not reread from Redis here; the value
     * WXCoreController.author last put in Const is used.
     */
    @Scheduled(cron = "0 0 0/2 * * ?")
    public void refresh() {
        cacheUccAccessToken();
        cacheWxAccessToken();
    }

}
