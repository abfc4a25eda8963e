/*
 * Turns an incoming WeChat message map into a UCC customer-service dialogue and, when there is
 * something to say, a passive text reply. processDecryptRequest looks up the user's context id in
 * Redis under Const.wx_open_id, and initDailogue opens a dialogue when none exists. Messages are
 * then routed by MsgType to text, media or menu-click handling. UCC answers are either returned as
 * reply XML or, for common-question lists, pushed later through the customer-message endpoint.
 * Redis holds the openId-to-context and context-to-openId links that finishDialogue removes. Const
 * supplies the WeChat and UCC tokens, read at call time.
 */
package com.sellavik.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellavik.component.RedisServer;
import com.sellavik.entities.WeChatUser;
import com.sellavik.model.pojo.MenuInfo;
import com.sellavik.model.req.TextMessage;
import com.sellavik.service.OtherApiService;
import com.sellavik.service.WXCoreService;
import com.sellavik.service.WeChatUserService;
import com.sellavik.util.ClickKey;
import com.sellavik.util.Const;
import com.sellavik.util.HttpClientUtil;
import com.sellavik.util.MessageUtil;
import com.sellavik.util.MsgUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WXCoreServiceImpl implements WXCoreService {
    private static final Logger log = LoggerFactory.getLogger(WXCoreServiceImpl.class);

    @Value("${wx.tencent.sendMessage}")
    private String sendWXUrl;

    /**
     * Sent to UCC as callback_url whenever a dialogue is opened.
     */
    @Value("${ucc.api.callback}")
    private String callback;

    @Value("${wx.tencent.uploadFile}")
    private String uploadFile;

    @Value("${wx.tencent.downloadFile}")
    private String downloadFile;

    @Value("${wx.tencent.downloadVideoFile}")
    private String downloadVideoFile;

    /**
     * Directory passed to HttpClientUtil.downloadFile for media pulled from WeChat.
     */
    @Value("${file.save.path}")
    private String fileSavePath;

    @Value("${wx.tencent.getUserInfo}")
    private String getUserInfo;

    @Autowired
    private RedisServer redisServer;

    @Autowired
    private WeChatUserService weChatUserService;

    @Autowired
    private OtherApiService otherApiService;

    @Override
    public String processDecryptRequest(Map<String, String> request) {
        String respXml = null;
        String respContent = "";
        try {
            // 发送方帐号（一个OpenID）
            String fromUserName = request.get("FromUserName");
            // 开发者微信号
            String toUserName = request.get("ToUserName");
            // 消息类型
            String msgType = request.get("MsgType");

            // 回复文本消息
            TextMessage textMessage = new TextMessage();
            // The reply swaps sender and receiver: it goes back from the official account
            // (ToUserName) to the user (FromUserName).
            textMessage.setToUserName(fromUserName);
            textMessage.setFromUserName(toUserName);
            textMessage.setCreateTime(System.currentTimeMillis());
            textMessage.setMsgType("text");

            // May be null or blank when the user has no live dialogue; each processor then opens
            // one through initDailogue.
            String contextId = redisServer.get(Const.wx_open_id + fromUserName);
            // 文本消息
            if (msgType.equals("text")) {
                // Only text messages can produce an immediate reply from UCC; media messages are
                // forwarded and leave respContent empty.
                respContent = this.textMessageProcessor(request, contextId);
            } // 图片消息
            else if (msgType.equals("image")) {
                this.mediaMessageProcessor(request, contextId);
            } // 语音消息
            else if (msgType.equals("voice")) {
                this.mediaMessageProcessor(request, contextId);
            } // 视频消息
            else if (msgType.equals("video")) {
                this.mediaMessageProcessor(request, contextId);
            } // 小视频消息
            else if (msgType.equals("shortvideo")) {
                respContent = "暂不支持小视频消息！";
            } // 地理位置消息
            else if (msgType.equals("location")) {
                respContent = "暂不支持地理位置消息！";
            } // 链接消息
            else if (msgType.equals("link")) {
                respContent = "暂不支持链接消息！";
            } // 事件推送
            else if (msgType.equals("event")) {
                String eventType = request.get("Event");
                // 关注
                if (eventType.equals("subscribe")) {

                }
                // 取消关注
                else if (eventType.equals("unsubscribe")) {

                }
                // 扫描带参数二维码
                else if (eventType.equals("scan")) {

                }
                // 上报地理位置
                else if (eventType.equals("LOCATION")) {

                }
                // 自定义菜单
                else if (eventType.equals("CLICK")) {
                    // Of all the events, only a CLICK on the customer_server menu key does any
                    // work. It makes sure a dialogue exists, then fetches and pushes the
                    // common-question list asynchronously, so this request itself gets an empty
                    // reply.
                    if (ClickKey.customer_server.getKey().equals(request.get("EventKey"))) {
                        this.showCommonProble(this.initDailogue(fromUserName, contextId), fromUserName);
                    }
                }
            }

            // An empty string means "no passive reply". This covers media, events and empty UCC
            // answers; only non-blank content becomes XML.
            if (StringUtils.isBlank(respContent)) {
                return "";
            }

            // 设置文本消息的内容
            textMessage.setContent(respContent);
            // 将文本消息对象转换成xml
            respXml = MessageUtil.messageToXml(textMessage);
        } catch (Exception e) {
            // Any exception, including one from a missing MsgType or Event, is printed and null is
            // returned instead of reply XML.
            e.printStackTrace();
        }
        return respXml;
    }

    private void mediaMessageProcessor(Map<String, String> request, String contextId) {
        // Reassigning contextId only affects this call; a newly opened context is found next time
        // through the Redis keys that initDailogue writes.
        contextId = this.initDailogue(request.get("FromUserName"), contextId);
        Map contentMap = new HashMap();
        // The token is read now; if it has expired, OtherApiServiceImpl.sendMessage puts a fresh
        // one into this same map. The media send's result is discarded.
        contentMap.put("access_token", Const.ucc_access_token);
        contentMap.put("context_id", contextId);

        // 处理多媒体类型的消息
        this.handleMediaMessage(request, contentMap, request.get("MsgType"));
    }

    /**
     * Picks one of four paths for a text message and returns the passive reply text, which is
     * empty when there is none.
     */
    private String textMessageProcessor(Map<String, String> request, String contextId) {
        contextId = this.initDailogue(request.get("FromUserName"), contextId);
        String respContent = "";
        // contentMap carries access_token and context_id for every handler; each handler adds its
        // own content entry before sending.
        Map contentMap = new HashMap();
        contentMap.put("access_token", Const.ucc_access_token);
        contentMap.put("context_id", contextId);

        // bizmsgmenuid comes with a tap on a menu-message entry, and its length tells the menus
        // apart. parseCommonProbleInfo numbers questions from 10, so two-character ids are
        // question picks; one-character ids are handled as satisfaction ratings. Any other length
        // sends nothing and gets no reply.
        String bizmsgmenuid = request.get("bizmsgmenuid");

        if (StringUtils.isNotBlank(bizmsgmenuid)) {
            if (bizmsgmenuid.length() == 1) {
                // 提交满意度评价
                respContent = this.handleSetsatisficationMessage(request, contentMap, bizmsgmenuid);
            } else if (bizmsgmenuid.length() == 2) {
                // 显示常见问题
                respContent = this.handleCommonProbleMessage(request, contentMap);
            }
        } else {
            // 是否为开启留言模式
            if (redisServer.exists("sms_" + request.get("FromUserName"))) {
                this.handleOptMessage(request, contentMap);
            } else {
                // 处理普通消息
                respContent = this.handleTextMessage(request, contentMap);
            }
        }
        return respContent;
    }


    /**
     * Converts the map to JSON with fastjson, posts it to the customer-message URL with the
     * current Const.wechat_access_token, and returns the raw response. answerCommonProble calls
     * this directly, so its sends get no 42001 retry; OtherApiServiceImpl.sendCustomerMessage adds
     * that retry.
     */
    @Override
    public String sendCustomerMessage(Map map) {
        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(map);
        return HttpClientUtil.doJsonPost(sendWXUrl.replace("@ACCESS_TOKEN@", Const.wechat_access_token), jsonObject, "utf-8");
    }

    /**
     * 初始化会话
     *
     * @param openId
     * @param contextId
     * @return
     */
    private String initDailogue(String openId, String contextId) {
        // Reuses the context id from Redis and opens a new dialogue only when it is null or blank.
        if (StringUtils.isBlank(contextId)) {
            contextId = this.initDailogue(openId);
        }

        return contextId;
    }

    /**
     * Opens a UCC dialogue for openId and returns its context id. On failure it returns
     * MsgUtil.init_dailogue_faild_msg, which callers put into context_id just as they would a real
     * id.
     */
    private String initDailogue(String openId) {
        // 根据微信的openId从数据库中获取用户名称
        // 封装访客信息
        WeChatUser weChatUser = weChatUserService.selectOne(openId);
        String visitorName = "";

        // 数据库有数据直接取就是
        if (weChatUser != null) {
            visitorName = weChatUser.getNickname();
        } else {
            visitorName = this.getUserInfo(openId);
        }

        // 初始化信息
        JSONObject visitorinfo = new JSONObject();
        visitorinfo.put("visitor_id", openId);
        visitorinfo.put("visitor_name", visitorName);

        // 初始化会话
        String result = otherApiService.initDialogue(Const.ucc_access_token, callback, visitorinfo.toJSONString(), "wx");
        log.info("<----- init dailogue result:{} ----->", result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // 返回正常,并且返回的contextId不为空
        if ("ok".equals(jsonObject.getString("error_code"))) {
            JSONObject dataInfo = jsonObject.getJSONObject("data");

            if (StringUtils.isNotBlank(dataInfo.getString("context_id"))) {
                log.info("<----- init dailogue sucess ----->");
                // 保存openId和contextId的对应关系
                redisServer.set(Const.wx_open_id + openId, dataInfo.getString("context_id"), 2 * 60 * 60L);
                redisServer.set(Const.ucc_context_id + dataInfo.getString("context_id"), openId, 2 * 60 * 60L);

                return dataInfo.getString("context_id");
            }
        }
        log.error("<----- init dailogue faild ----->");

        return MsgUtil.init_dailogue_faild_msg;
    }

    /**
     * 处理文本类型的消息
     *
     * @param request
     * @param contentMap
     */
    private String handleTextMessage(Map<String, String> request, Map contentMap) {
        String respContent = "";
        // 封装消息内容,调用


        JSONObject textJson = new JSONObject();
        // The UCC content field is itself a JSON string; a user typing hi produces
        // {"msg_type":"text","text":{"content":"hi"}}.
        textJson.put("content", request.get("Content"));

        JSONObject contentJson = new JSONObject();
        contentJson.put("msg_type", "text");
        contentJson.put("text", textJson);

        contentMap.put("content", contentJson.toJSONString());
        // 调用发送消息
        String result = otherApiService.sendMessage(contentMap);
        try {
            // The reply is parsed only when HttpClientUtil.is200 accepts it; otherwise the user
            // gets no reply.
            if (HttpClientUtil.is200(result)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                if ("ok".equals(jsonObject.getString("error_code"))) {
                    JSONObject dataInfo = jsonObject.getJSONObject("data");
                    if (dataInfo != null) {
                        respContent = dataInfo.getString("content");
                    }
                } else if ("sys_err_06".equals(jsonObject.getString("error_code"))) {
                    // 如果找不到contextid，则重新初始化dailogue，用新的contextid再发送一次
                    contentMap.put("context_id", this.initDailogue(request.get("FromUserName")));
                    // The fresh dialogue also replaces both Redis links. The second reply is read
                    // without an error_code check, and a missing data object leaves the reply
                    // empty.
                    JSONObject data = JSONObject.parseObject(otherApiService.sendMessage(contentMap)).getJSONObject("data");
                    if (data != null) {
                        respContent = data.getString("content");
                    }
                } else if (StringUtils.isNotBlank(jsonObject.getString("error_msg"))) {
                    // Any other error sends UCC's error_msg text to the user as the reply.
                    respContent = jsonObject.getString("error_msg");
                }
            }

            return respContent;
        } catch (Exception e) {
            // Any parse or lookup failure ends with an empty reply rather than an exception.
            return "";
        }

    }

    /**
     * 处理多媒体消息
     *
     * @param request
     * @param contentMap
     * @param type
     */
    private void handleMediaMessage(Map<String, String> request, Map contentMap, String type) {
        // 下载微信的多媒体文件，拿到保存路径
        JSONObject textJson = new JSONObject();
        // Video uses its own download template, image and voice share downloadFile, and MediaId
        // fills @MEDIA_ID@.
        String url = ("video".equals(type) ? downloadVideoFile : downloadFile).replace("@ACCESS_TOKEN@", Const.wechat_access_token)
                .replace("@MEDIA_ID@", request.get("MediaId"));

        try {
            // 下载相对应的文件
            String filePath = HttpClientUtil.downloadFile(url, fileSavePath);
            // A blank path is only logged; the message is still forwarded with that url value.
            if (StringUtils.isBlank(filePath)) {
                log.error("<----- download wx image error:{} ----->", url);
            }
            textJson.put("url", filePath);
        } catch (IOException e) {
            // On IOException the url key is never set, but the message is still sent.
            e.printStackTrace();
        }

        JSONObject contentJson = new JSONObject();
        // The type doubles as the key; a voice message gives
        // {"msg_type":"voice","voice":{"url":"<saved path>"}}.
        contentJson.put("msg_type", type);
        contentJson.put(type, textJson);

        contentMap.put("content", contentJson.toJSONString());
        // 调用发送消息
        otherApiService.sendMessage(contentMap);
    }

    /**
     * Forwards the text with msg_type sendSMS and always returns an empty string.
     */
    private String handleOptMessage(Map<String, String> request, Map contentMap) {
        String respContent = "";
        // 封装消息内容,调用


        JSONObject textJson = new JSONObject();
        textJson.put("content", request.get("Content"));

        JSONObject contentJson = new JSONObject();
        contentJson.put("msg_type", "sendSMS");
        contentJson.put("text", textJson);

        contentMap.put("content", contentJson.toJSONString());
        // 调用发送消息
        otherApiService.sendMessage(contentMap);

        // The send reply is not checked, so the flag is cleared whatever UCC answered, and later
        // texts go back to normal handling.
        redisServer.delete("sms_" + request.get("FromUserName"));

        return respContent;
    }

    /**
     * 获取用户信息并保存数据
     *
     * @param openId
     * @return
     */
    private String getUserInfo(String openId) {
        // Fetches the WeChat profile. Only for a subscribed user (subscribe "1") does it insert a
        // WeChatUser keyed by openId and return the nickname; otherwise it stores nothing and
        // returns an empty name.
        String nickname = "";
        String result = HttpClientUtil.doGet(getUserInfo.replace("@ACCESS_TOKEN@", Const.wechat_access_token)
                .replace("@OPENID@", openId), "utf-8");
        log.info("<----- wechat user info result:{} ----->", result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        if ("1".equals(jsonObject.getString("subscribe"))) {
            try {
                // 封装数据
                WeChatUser weChatUser = new WeChatUser();
                weChatUser.setId(openId);
                weChatUser.setNickname(jsonObject.getString("nickname"));
                weChatUser.setSubscribeTime(jsonObject.getString("subscribe_time"));
                // 保存信息
                weChatUserService.insert(weChatUser);
                // The nickname is taken after the insert, so if the insert throws, the error is
                // logged and an empty name is returned.
                nickname = jsonObject.getString("nickname");
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return nickname;
    }

    /**
     * val is the one-character menu id, sent as the rating with msg_type satisfication.
     */
    private String handleSetsatisficationMessage(Map<String, String> request, Map contentMap, String val) {
        String respContent = "";
        // 封装消息内容
        // 设置键值

        JSONObject textJson = new JSONObject();
        textJson.put("content", val);

        JSONObject contentJson = new JSONObject();
        contentJson.put("msg_type", "satisfication");
        contentJson.put("text", textJson);

        contentMap.put("content", contentJson.toJSONString());

        // 调用发送消息
        String result = otherApiService.sendMessage(contentMap);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // Only error_code sys_17 produces a reply, using UCC's error_msg. The dialogue is then
        // closed whatever UCC answered, which clears the Redis links so the user's next message
        // opens a fresh one.
        if ("sys_17".equals(jsonObject.getString("error_code"))) {
            respContent = jsonObject.getString("error_msg");
        }

        // 调用结束会话
        otherApiService.finishDialogue((String) contentMap.get("context_id"));
        return respContent;

    }

    /**
     * Sends the tapped entry's text (Content) with msg_type common. UCC's answer is pushed through
     * answerCommonProble as customer messages, so the passive reply is always empty.
     */
    private String handleCommonProbleMessage(Map<String, String> request, Map contentMap) {
        String respContent = "";
        // 封装消息内容

        JSONObject textJson = new JSONObject();
        textJson.put("content", request.get("Content"));

        JSONObject contentJson = new JSONObject();
        contentJson.put("msg_type", "common");
        contentJson.put("text", textJson);

        contentMap.put("content", contentJson.toJSONString());

        // 调用发送消息
        String result = otherApiService.sendMessage(contentMap);

        this.answerCommonProble(request.get("FromUserName"), result);

        return respContent;

    }

    private void showCommonProble(String contextId, String openId) {
        // runAsync without an executor uses the common ForkJoinPool, so processDecryptRequest
        // returns its empty reply before UCC is asked.
        CompletableFuture.runAsync(() -> {

            log.info("<----- async  show  common   proble ----->");
            String result = otherApiService.getCommonProble(contextId);
            answerCommonProble(openId, result);

        });
    }

    /**
     * Does nothing unless error_code is "ok" and data exists. It then sends up to two customer
     * messages in order: the answer text if non-blank, then a menu of the listed questions if
     * commonList is present.
     */
    private void answerCommonProble(String openId, String result) {
        JSONObject jsonObject = JSONObject.parseObject(result);
        if ("ok".equals(jsonObject.getString("error_code"))) {
            JSONObject data = jsonObject.getJSONObject("data");
            if (data != null) {


                String content = data.getString("content");
                if (StringUtils.isNotBlank(content)) {
                    // 解析返回的常见问题，回复用户
                    Map map = new HashMap();
                    Map body = new HashMap();
                    map.put("touser", openId);
                    map.put("msgtype", "text");
                    body.put("content", content);
                    map.put("text", body);
                    this.sendCustomerMessage(map);
                }
                MenuInfo info = this.parseCommonProbleInfo(data);
                if (info != null) {
                    Map map = new HashMap();
                    map.put("touser", openId);
                    map.put("msgtype", "msgmenu");
                    map.put("msgmenu", info);
                    this.sendCustomerMessage(map);
                }
            }
        }
    }

    /**
     * Returns null only when commonList is absent; an empty array still yields a MenuInfo with an
     * empty list, which answerCommonProble sends.
     */
    private MenuInfo parseCommonProbleInfo(JSONObject data) {
        MenuInfo info = new MenuInfo();
        List list = new ArrayList();
        JSONArray commonList = data.getJSONArray("commonList");
        if (commonList != null) {
            for (int i = 0; i < commonList.size(); i++) {
                JSONObject commonProble = commonList.getJSONObject(i);
                Map map = new HashMap();
                // i + 10 is added as numbers before the string join, so i = 2 gives "12", not
                // "210". Starting at 10 keeps ids two characters long for up to 90 entries, the
                // length textMessageProcessor routes as a question pick.
                map.put("id", i + 10 + "");
                map.put("content", commonProble.getString("name"));
                list.add(map);
            }
            info.setList(list);
        } else {
            return null;
        }

        return info;
    }
}
