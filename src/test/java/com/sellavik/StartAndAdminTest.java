/*
 * Covers startup and the admin side. Startup tests check that CacheServer.run reloads settings,
 * the verify ticket, the stored authorization and both tokens, and that a failing UCC token call
 * does not stop it. Admin tests cover masking of the app secret in logs, the dashboard and
 * authorization pages, inserting and updating the single authorization row, the full component
 * authorization, ticket storage and the login interceptor. Tests change static Const fields and
 * the authorization_info table that other tests also read, and several put the row back through
 * /authorization/edit.
 */
package com.sellavik;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellavik.component.LoginHandlerInterceptor;
import com.sellavik.util.Const;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.ServletRequestPathUtils;

@ExtendWith(OutputCaptureExtension.class)
class StartAndAdminTest extends RelayTest {

    @Autowired
    ScheduledTaskHolder scheduledTasks;

    @Autowired
    RequestMappingHandlerMapping handlerMapping;

    @Test
    void startLoadsSettingsTicketAndAuthorizationAndCachesTokens() throws Exception {
        authorize();
        // Stores the current refresh token in the table so run can load it back after Const is
        // cleared below.
        post("/authorization/edit", "authorizerAppId", AUTHORIZER, "authorizerRefreshToken", Const.authorizer_refresh_token);
        String refreshToken = Const.authorizer_refresh_token;
        // Chained assignment sets all three to null; run must fill each in again, as the asserts
        // below check.
        Const.third_party_app_id = Const.component_verify_ticket = Const.authorizer_refresh_token = null;
        Const.wechat_access_token = Const.ucc_access_token = null;

        cacheServer.run(null);

        assertThat(Const.third_party_app_id).isEqualTo("wxstubcomponent1");
        // The ticket must match the value under the Redis key relay_component_verify_ticket.
        assertThat(Const.component_verify_ticket).isEqualTo(redis.get("relay_component_verify_ticket")).isNotBlank();
        assertThat(Const.authorizer_refresh_token).isEqualTo(refreshToken);
        assertThat(Const.wechat_access_token).isNotBlank();
        assertThat(Const.ucc_access_token).isNotBlank();
        // A task whose description ends in CacheServer.refresh shows that scheduling is on.
        assertThat(scheduledTasks.getScheduledTasks()).anyMatch(task -> task.toString().endsWith("CacheServer.refresh"));
    }

    @Test
    void uccTokenCallThatFailsLeavesTheTokenAndStartGoesOn() throws Exception {
        String token = Const.ucc_access_token;
        ReflectionTestUtils.setField(cacheServer, "uccApiUrl", "http://127.0.0.1:9/ucc");
        try {
            cacheServer.run(null);
        } finally {
            ReflectionTestUtils.setField(cacheServer, "uccApiUrl", STAND_IN + "ucc");
        }
        // The failure left the old token in place, and run returned without throwing.
        assertThat(Const.ucc_access_token).isEqualTo(token);
    }

    @Test
    void officialAccountTokenIsCachedAndAcceptedAndItsSecretNotLogged(CapturedOutput output) {
        Const.wechat_access_token = null;
        cacheServer.cacheWechatAccessToken();
        // The log line is present, but the official account secret from the stub properties is
        // not.
        assertThat(output).contains("getWechatAccessToken param").doesNotContain("stub_official_secret");
        // The server at STAND_IN must accept the newly cached token for a known follower.
        String info = rest.getForObject(STAND_IN + "cgi-bin/user/info?openid=o_follower_alice&access_token=" + Const.wechat_access_token, String.class);
        assertThat(JSON.parseObject(info).getString("nickname")).isEqualTo("Alice");
    }

    @Test
    void dashboardLinksToAuthorizationPage() {
        assertThat(rest.getForObject("/", String.class)).contains("href=\"/authorization/info\"");
    }

    @Test
    void infoPageShowsStoredAuthorizationOrEmptyForm(CapturedOutput output) {
        authorize();
        jdbc.update("DELETE FROM authorization_info");
        // With the table empty the page renders an empty appId field, and the request writes this
        // text to the log.
        assertThat(rest.getForObject("/authorization/info", String.class)).contains("name=\"appId\" value=\"\"");
        assertThat(output).contains("获取授权信息");

        post("/authorization/edit", "authorizerAppId", AUTHORIZER, "authorizerRefreshToken", Const.authorizer_refresh_token);
        // After an edit the page shows the stored refresh token.
        assertThat(rest.getForObject("/authorization/info", String.class)).contains("value=\"" + Const.authorizer_refresh_token + "\"");
    }

    @Test
    void firstEditInsertsTheRowLaterEditsUpdateItAndKeepTheAuthCode() {
        authorize();
        jdbc.update("DELETE FROM authorization_info");
        String refreshToken = Const.authorizer_refresh_token;
        // Set beforehand to check that edits leave the auth code alone.
        Const.auth_code = "authcode@@@kept";
        // The first edit, made with the table empty, inserts the row; its stale token is then
        // overwritten by the second edit.
        assertThat(post("/authorization/edit", "authorizerAppId", AUTHORIZER, "authorizerRefreshToken", "stale")
                .getIntValue("status")).isZero();
        assertThat(post("/authorization/edit", "appId", "wxstubcomponent1", "authorizerRefreshToken", refreshToken)
                .getIntValue("status")).isZero();

        // Both edits hit one row with id single, which now holds the app id and refresh token of
        // the second edit.
        assertThat(jdbc.queryForList("SELECT id, app_id, authorizer_refresh_token FROM authorization_info")).singleElement()
                .satisfies(row -> assertThat(row).containsEntry("id", "single").containsEntry("app_id", "wxstubcomponent1")
                        .containsEntry("authorizer_refresh_token", refreshToken));
        assertThat(Const.auth_code).isEqualTo("authcode@@@kept");
    }

    @Test
    void componentAuthorizationGivesAnAuthorizerToken() {
        // each step, from the verify ticket push to refreshAuthAccessToken, is asserted in authorize()
        authorize();
        String info = rest.getForObject(STAND_IN + "cgi-bin/user/info?openid=o_follower_bob&access_token=" + Const.wechat_access_token, String.class);
        // The authorizer token must work for a user info call on another follower.
        assertThat(JSON.parseObject(info).getIntValue("subscribe")).isEqualTo(1);
    }

    @Test
    void verifyTicketPushIsKeptInConstAndRedis() {
        JSONObject answer = pushTicket();
        String ticket = answer.getString("ticket");
        assertThat(answer.getString("answer")).isEqualTo("success");
        // The pushed ticket must be the same in Redis, in Const and in the server's answer.
        assertThat(redis.get("relay_component_verify_ticket")).isEqualTo(ticket).isEqualTo(Const.component_verify_ticket);
    }

    @Test
    void everyRequestPassesTheLoginInterceptor() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/restApi/sendMessage");
        // Caches the parsed request path, which the handler mapping reads when matching path
        // patterns.
        ServletRequestPathUtils.parseAndCache(request);
        // LoginHandlerInterceptor must be in the handler chain of an ordinary endpoint, since
        // WebConfig registers it for every path.
        assertThat(handlerMapping.getHandler(request).getInterceptorList())
                .hasAtLeastOneElementOfType(LoginHandlerInterceptor.class);
    }
}
