/*
 * Drives the WeChat relay end to end: each test posts a follower message through say, or raw XML
 * to /wx/auth, then checks the synchronous reply, the wechat_user table, redis keys and the UCC
 * dialogue. Two redis keys link a follower to a dialogue: wx_open_id plus the open id holds the
 * context id, and ucc_context_id plus that context id leads back to the open id. Replies that
 * arrive later are read with awaitInbox instead of from the response. authorize runs before every
 * test.
 */
package com.sellavik;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

class WeChatPushTest extends RelayTest {

    /**
     * JUnit builds a new instance per test method by default, so each test gets its own follower
     * id and redis keys; only the first test uses a fixed id.
     */
    final String openId = newOpenId();

    @BeforeEach
    void setUp() {
        authorize();
    }

    @Test
    void textOpensDialogueStoresFollowerAndRepliesWithUccAnswer() {
        // The fixed id may survive earlier runs, so both the row and the mapping are removed to
        // force first contact, where the nickname is looked up and stored.
        jdbc.update("DELETE FROM wechat_user WHERE id = ?", "o_follower_dave");
        redis.delete("wx_open_id" + "o_follower_dave");

        String reply = say("o_follower_dave", "\"type\":\"text\",\"content\":\"how long is delivery?\"");

        assertThat(reply).contains("<ToUserName><![CDATA[o_follower_dave]]>", "Orders are delivered within 3 days.");
        assertThat(jdbc.queryForObject("SELECT nickname FROM wechat_user WHERE id = ?", String.class, "o_follower_dave")).isEqualTo("Dave");
        JSONObject dialogue = dialogue("o_follower_dave");
        assertThat(dialogue.getString("visitor_info")).contains("\"visitor_name\":\"Dave\"");
        // Follows the key pair both ways: open id to context id, then context id back to the same
        // open id.
        assertThat(redis.get("ucc_context_id" + redis.get("wx_open_id" + "o_follower_dave"))).isEqualTo("o_follower_dave");
    }

    @Test
    void repeatedMsgIdIsDropped() {
        String first = say(openId, "\"type\":\"text\",\"content\":\"refund\",\"msgid\":\"424242\"");
        // Same msgid twice: the second call gets an empty reply and adds nothing, so the dialogue
        // holds one message.
        String second = say(openId, "\"type\":\"text\",\"content\":\"refund\",\"msgid\":\"424242\"");

        assertThat(first).contains("Refunds reach your account");
        assertThat(second).isEmpty();
        assertThat(dialogue(openId).getJSONArray("messages")).hasSize(1);
    }

    @Test
    void mediaIsDownloadedAndItsPathSentToUcc() throws Exception {
        Files.deleteIfExists(Paths.get("target/files/photo.jpg"));

        // Media gets no direct reply; the file is saved under target/files and the url sent to UCC
        // ends with the media id.
        assertThat(say(openId, "\"type\":\"image\",\"media_id\":\"photo.jpg\"")).isEmpty();

        assertThat(Paths.get("target/files/photo.jpg")).hasContent("stand-in photo bytes");
        JSONObject sent = dialogue(openId).getJSONArray("messages").getJSONObject(0);
        assertThat(sent.getString("msg_type")).isEqualTo("image");
        assertThat(sent.getJSONObject("image").getString("url")).endsWith("photo.jpg");

        // The video becomes message index 1, so messages keep their arrival order.
        say(openId, "\"type\":\"video\",\"media_id\":\"clip.mp4\"");
        assertThat(dialogue(openId).getJSONArray("messages").getJSONObject(1).getJSONObject("video").getString("url"))
                .endsWith("clip.mp4");
    }

    @Test
    void unsupportedTypeGetsNotSupportedReply() {
        assertThat(say(openId, "\"type\":\"link\"")).contains("暂不支持链接消息");
    }

    @Test
    void satisfactionClickScoresAndEndsDialogueARepeatGetsUccMessage() {
        say(openId, "\"type\":\"text\",\"content\":\"hello\"");
        String contextId = redis.get("wx_open_id" + openId);

        // A menu click with bizmsgmenuid 1 is taken as a score; it ends the dialogue by removing
        // both keys.
        assertThat(say(openId, "\"type\":\"text\",\"content\":\"1 good\",\"bizmsgmenuid\":\"1\"")).isEmpty();
        assertThat(redis.exists("wx_open_id" + openId)).isFalse();
        assertThat(redis.exists("ucc_context_id" + contextId)).isFalse();

        // Restoring the old mapping for 60 seconds makes a second click reach the already-scored
        // dialogue, which answers with a UCC message.
        redis.set("wx_open_id" + openId, contextId, 60);
        assertThat(say(openId, "\"type\":\"text\",\"content\":\"2 bad\",\"bizmsgmenuid\":\"2\"")).contains("already been rated");
    }

    @Test
    void commonQuestionClickSendsAnswerAndMenuWithTwoCharacterIds() throws Exception {
        // Id 11 has two characters; the answer and a follow-up menu arrive later, menu ids are
        // strings such as 10, and the entry after it repeats the question text.
        assertThat(say(openId, "\"type\":\"text\",\"content\":\"invoice\",\"bizmsgmenuid\":\"11\"")).isEmpty();

        JSONArray inbox = awaitInbox(openId, 2);
        assertThat(inbox.getJSONObject(0).getJSONObject("text").getString("content")).startsWith("Invoices are sent");
        JSONArray menu = inbox.getJSONObject(1).getJSONObject("msgmenu").getJSONArray("list");
        assertThat(menu.getJSONObject(0).getString("id")).isEqualTo("10");
        assertThat(menu.getJSONObject(1).getString("content")).isEqualTo("invoice");
    }

    @Test
    void textWhileSmsFlagIsSetIsLeftMessageAndClearsFlag() {
        // While the sms_ flag is set, text goes to the dialogue's sms list and the flag is
        // consumed, so the next text is handled normally.
        redis.set("sms_" + openId, "sms", 60);

        assertThat(say(openId, "\"type\":\"text\",\"content\":\"call me back\"")).isEmpty();

        assertThat(dialogue(openId).getJSONArray("sms")).containsExactly("call me back");
        assertThat(redis.exists("sms_" + openId)).isFalse();
    }

    @Test
    void customerServiceClickOpensDialogueAndShowsCommonQuestions() throws Exception {
        assertThat(say(openId, "\"type\":\"event\",\"event\":\"CLICK\",\"event_key\":\"V1001_TODAY_MUSIC\"")).isEmpty();

        JSONArray inbox = awaitInbox(openId, 2);
        assertThat(inbox.getJSONObject(0).getJSONObject("text").getString("content")).startsWith("Hello, how can we help?");
        assertThat(inbox.getJSONObject(1).getString("msgtype")).isEqualTo("msgmenu");
        assertThat(dialogue(openId)).isNotNull();
    }

    @Test
    void authAnswersEchostrAndPlainMessagesInPlainXml() {
        // The GET check returns echostr unchanged.
        assertThat(rest.getForObject("/wx/auth?echostr=check123", String.class)).isEqualTo("check123");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        // Plain XML with a text/xml content type takes the same path as say and is answered in
        // XML.
        String xml = "<xml><ToUserName>gh_x</ToUserName><FromUserName>" + openId + "</FromUserName><CreateTime>1</CreateTime>"
                + "<MsgType>text</MsgType><Content>refund please</Content><MsgId>99</MsgId></xml>";
        assertThat(rest.postForObject("/wx/auth", new HttpEntity<>(xml, headers), String.class))
                .startsWith("<xml>").contains("Refunds reach your account");
    }

    @Test
    void unknownContextOpensNewDialogueAndResendsTheMessage() {
        // A context id unknown to UCC makes the relay open a new dialogue, store its id and
        // resend, so exactly one message is recorded.
        redis.set("wx_open_id" + openId, "gone", 60);

        assertThat(say(openId, "\"type\":\"text\",\"content\":\"refund?\"")).contains("Refunds reach your account");

        assertThat(redis.get("wx_open_id" + openId)).isNotEqualTo("gone");
        assertThat(dialogue(openId).getJSONArray("messages")).hasSize(1);
    }
}
