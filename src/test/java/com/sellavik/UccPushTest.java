/*
 * Pushes messages the way UCC does, as forms to /restApi/sendMessage and /restApi/finishDialogue,
 * and checks what reaches the follower's inbox or Redis. Before each test a fresh follower says
 * hello, which opens a dialogue, and its context id is read back from Redis so push can address
 * it. The last two tests let a WeChat or UCC token expire and check that the service gets a new
 * one and completes the call.
 */
package com.sellavik;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellavik.util.Const;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UccPushTest extends RelayTest {

    /**
     * JUnit makes a new instance per test, so every test has a new follower.
     */
    final String openId = newOpenId();
    String contextId;

    @BeforeEach
    void openDialogue() {
        authorize();
        say(openId, "\"type\":\"text\",\"content\":\"hello\"");
        contextId = redis.get("wx_open_id" + openId);
    }

    JSONObject push(String msgType, String field, String value) {
        // Sends context_id and msg_type plus one message field, such as msg or url.
        return post("/restApi/sendMessage", "context_id", contextId, "msg_type", msgType, field, value);
    }

    @Test
    void agentTextReachesFollower() {
        assertThat(push("text", "msg", "Agent Kim here").getIntValue("status")).isZero();

        assertThat(inbox(openId).getJSONObject(0).getJSONObject("text").getString("content")).isEqualTo("Agent Kim here");
    }

    @Test
    void sendSmsSetsFlagAndSendsText() {
        push("sendSMS", "msg", "Please leave a message");

        // sendSMS leaves the flag key sms_ plus openId in Redis and still sends the text.
        assertThat(redis.exists("sms_" + openId)).isTrue();
        assertThat(inbox(openId).getJSONObject(0).getJSONObject("text").getString("content")).isEqualTo("Please leave a message");
    }

    @Test
    void imageUnderSavePathIsUploadedAndSentPathLeavingItIsRefused() throws Exception {
        Files.createDirectories(Paths.get("target/files"));
        Files.write(Paths.get("target/files/agent-shot.png"), "screen shot".getBytes());

        assertThat(push("image", "url", "http://ucc/shot?screenShotSrc=agent-shot.png").getIntValue("status")).isZero();
        // The first push names the file written under target/files above; the second name climbs
        // out of that directory and gets status 1, so only one image reaches the inbox.
        assertThat(push("image", "url", "http://ucc/shot?screenShotSrc=../../pom.xml").getIntValue("status")).isEqualTo(1);

        JSONArray inbox = inbox(openId);
        assertThat(inbox).hasSize(1);
        assertThat(inbox.getJSONObject(0).getJSONObject("image").getString("media_id")).isNotBlank();
    }

    @Test
    void satisfactionBecomesMenuWithOneCharacterIds() {
        push("satisfication", "msg", "Please rate us\r\n1 Satisfied\r\n2 Unsatisfied");

        JSONObject menu = inbox(openId).getJSONObject(0).getJSONObject("msgmenu");
        assertThat(menu.getString("head_content")).isEqualTo("Please rate us");
        // The first line becomes the head and each further line an item whose id is its first
        // character, so 2 Unsatisfied gets id 2.
        assertThat(menu.getJSONArray("list").getJSONObject(1)).containsEntry("id", "2").containsEntry("content", "2 Unsatisfied");
    }

    @Test
    void finishDialogueRemovesBothMappings() {
        post("/restApi/finishDialogue", "contextId", contextId);

        assertThat(redis.exists("wx_open_id" + openId)).isFalse();
        assertThat(redis.exists("ucc_context_id" + contextId)).isFalse();
    }

    @Test
    void expiredWechatTokenIsRefreshedAndMessageResent() throws Exception {
        // The token is issued with a one-second lifetime; the lifetime is then reset for later
        // tokens, and the 1.5-second wait lets this one expire.
        setTokenLifetime("wechat", 1);
        cacheServer.cacheWxAccessToken();
        setTokenLifetime("wechat", 7200);
        String expired = Const.wechat_access_token;
        Thread.sleep(1500);

        push("text", "msg", "still there?");

        // The push must have fetched a new token and still delivered the text.
        assertThat(Const.wechat_access_token).isNotEqualTo(expired);
        assertThat(inbox(openId).getJSONObject(0).getJSONObject("text").getString("content")).isEqualTo("still there?");
    }

    @Test
    void expiredUccTokenIsRefreshedAndFormResentWithIt() throws Exception {
        String newcomer = newOpenId();
        expireUccToken();
        // A new follower's first message must get through with an expired UCC token.
        assertThat(say(newcomer, "\"type\":\"text\",\"content\":\"refund\"")).contains("Refunds reach your account");

        expireUccToken();
        assertThat(say(openId, "\"type\":\"text\",\"content\":\"invoice\"")).contains("Invoices are sent");
        // The existing follower keeps its context id across the token renewal.
        assertThat(redis.get("wx_open_id" + openId)).isEqualTo(contextId);
    }

    private void expireUccToken() throws InterruptedException {
        setTokenLifetime("ucc", 1);
        cacheServer.cacheUccAccessToken();
        setTokenLifetime("ucc", 7200);
        Thread.sleep(1500);
    }
}
