/*
 * Base for the integration tests: it boots the whole service on its configured port with
 * properties from stubs/stub.properties. It talks both to the service and to the server at
 * STAND_IN, which answers the service's WeChat and UCC calls and records what they receive.
 * authorize runs the component authorization once per JVM, and because the service keeps tokens in
 * static Const fields, every later test sees the same tokens. Helpers send follower messages, read
 * the inbox and UCC dialogues, change token lifetimes and post forms.
 */
package com.sellavik;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellavik.component.CacheServer;
import com.sellavik.component.RedisServer;
import com.sellavik.util.Const;

import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The service as it is joined, against MariaDB, Redis and the WeChat/UCC stand-ins that
 * run.sh starts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestPropertySource(locations = "file:stubs/stub.properties")
abstract class RelayTest {
    static final String STAND_IN = "http://127.0.0.1:18081/";
    static final String STUB = STAND_IN + "stub/";
    static final String AUTHORIZER = "wxstubauthorizer";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    RedisServer redis;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    CacheServer cacheServer;

    /**
     * Static, so it outlives test instances and covers every subclass run in the same JVM.
     */
    private static boolean authorized;

    /**
     * Runs the administrator's component authorization, once for all tests.
     */
    void authorize() {
        if (authorized) {
            return;
        }
        // Steps follow the authorization order: ticket, component token, pre-auth code, login
        // page, redirect, auth info, then authorizer token refresh; each step asserts its effect
        // on Const.
        String ticket = pushTicket().getString("ticket");
        assertThat(Const.component_verify_ticket).isEqualTo(ticket);
        assertThat(status("/authorization/componentAccessToken")).isZero();
        assertThat(status("/authorization/preAuthCode")).isZero();
        String page = JSON.parseObject(rest.getForObject("/authorization/getComponentLoginPage", String.class)).getString("data");
        assertThat(page).contains("pre_auth_code=" + Const.pre_auth_code, "redirect_uri=http://localhost:8080/wx/redirect");
        // Replays the login page's query string on the server at STAND_IN, which answers with a
        // 302 to the redirect URI; following it reaches the service's /wx/redirect, which must
        // answer success.
        ResponseEntity<String> login = rest.getForEntity(STAND_IN + "cgi-bin/componentloginpage?" + page.split("\\?")[1], String.class);
        assertThat(login.getStatusCodeValue()).isEqualTo(302);
        assertThat(rest.getForObject(login.getHeaders().getLocation(), String.class)).isEqualTo("success");
        assertThat(status("/authorization/getAuthInfo")).isZero();
        assertThat(Const.authorizer_appid).isEqualTo(AUTHORIZER);
        String oldToken = Const.wechat_access_token;
        assertThat(status("/authorization/refreshAuthAccessToken")).isZero();
        assertThat(Const.wechat_access_token).isNotBlank().isNotEqualTo(oldToken);
        authorized = true;
    }

    /**
     * A verify ticket push through the stand-in. Its own timed push can land just after this one
     * when the service has just come up, so an overtaken push is made again, twice at most.
     */
    JSONObject pushTicket() {
        JSONObject answer = null;
        // At most three posts; the loop stops as soon as the returned ticket matches
        // Const.component_verify_ticket, and answer is null only before the first post.
        for (int i = 0; i < 3 && (answer == null || !answer.getString("ticket").equals(Const.component_verify_ticket)); i++) {
            answer = JSON.parseObject(rest.postForObject(STUB + "wechat/ticket", "", String.class));
        }
        return answer;
    }

    int status(String path) {
        return JSON.parseObject(rest.getForObject(path, String.class)).getIntValue("status");
    }

    static String newOpenId() {
        // Eight hex characters of a random UUID, such as o_test_1b4e28ba, so each test has its own
        // follower.
        return "o_test_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * A follower's message through the WeChat stand-in; the decrypted passive reply.
     */
    String say(String openId, String fields) {
        // fields must be ready-made JSON members, such as "type":"text","content":"hi"; a null
        // reply becomes an empty string.
        String reply = rest.postForObject(STUB + "wechat/message", "{\"openid\":\"" + openId + "\"," + fields + "}", String.class);
        return Objects.toString(reply, "");
    }

    JSONArray inbox(String openId) {
        return JSON.parseArray(rest.getForObject(STUB + "wechat/inbox?openid=" + openId, String.class));
    }

    JSONArray awaitInbox(String openId, int size) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, and returns the inbox even if it is
        // still short, so callers must assert its size.
        for (int i = 0; i < 50 && inbox(openId).size() < size; i++) {
            Thread.sleep(100);
        }
        return inbox(openId);
    }

    /**
     * UCC's record of the follower's live dialogue.
     */
    JSONObject dialogue(String openId) {
        // The service's Redis key wx_open_id plus openId holds the UCC context id of the
        // follower's dialogue.
        String contextId = redis.get("wx_open_id" + openId);
        return JSON.parseObject(rest.getForObject(STUB + "ucc/dialogues", String.class)).getJSONObject(contextId);
    }

    void setTokenLifetime(String kind, int seconds) {
        // For example wechat and 1 posts {"wechat_token_lifetime":1}.
        rest.postForObject(STUB + "settings", "{\"" + kind + "_token_lifetime\":" + seconds + "}", String.class);
    }

    JSONObject post(String path, String... keyValues) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // keyValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        return JSON.parseObject(rest.postForObject(path, form, String.class));
    }
}
