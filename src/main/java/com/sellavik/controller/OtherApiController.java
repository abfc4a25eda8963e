/*
 * REST endpoints under "restApi" for ucc. sendMessage turns a ucc message into a WeChat
 * customer-service message map with touser, msgtype and a type-specific payload, then passes it to
 * OtherApiService.sendCustomerMessage. finishDialogue forwards a context id. The recipient openId
 * is looked up in Redis under Const.ucc_context_id plus the ucc context id. Images are first
 * uploaded from the local save directory as WeChat media.
 */
package com.sellavik.controller;

import com.alibaba.fastjson.JSONObject;
import com.sellavik.annotation.LogPrint;
import com.sellavik.component.RedisServer;
import com.sellavik.model.pojo.MenuInfo;
import com.sellavik.model.pojo.UCCParam;
import com.sellavik.model.resp.ServerResponse;
import com.sellavik.service.OtherApiService;
import com.sellavik.util.Const;
import com.sellavik.util.HttpClientUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("restApi")
public class OtherApiController {

    private static final Logger log = LoggerFactory.getLogger(OtherApiController.class);

    @Autowired
    private OtherApiService otherApiService;

    @Autowired
    private RedisServer redisServer;

    @Value("${file.save.path}")
    private String fileSavePath;

    @Value("${wx.tencent.uploadFile}")
    private String uploadFile;

    /**
     * Lifetime passed to RedisServer.set for the "sms_" marker written by sendSMS messages.
     */
    @Value("${redis.smsKey.liveTime}")
    private int sms_key_live_time;

    @PostMapping("sendMessage")
    @LogPrint(description = "ucc推送消息")
    public Object sendMessage(UCCParam uccParam) {
        log.info("<----- ucc push message  uccparam:{} ----->", uccParam);
        // body holds the payload for whichever branch runs; the text and image branches put it
        // under their own key in map.
        Map map = new HashMap<>();
        Map body = new HashMap<>();
        // The lookup result is used as touser without a blank check.
        String openId = redisServer.get(Const.ucc_context_id + uccParam.getContext_id());
        if ("text".equals(uccParam.getMsg_type())) {
            map.put("touser", openId);
            map.put("msgtype", uccParam.getMsg_type());
            body.put("content", uccParam.getMsg());
            map.put("text", body);
        } else if ("sendSMS".equals(uccParam.getMsg_type())) {
            // Besides being sent as plain text, a sendSMS message leaves the marker "sms_" plus
            // openId in Redis for the configured lifetime.
            redisServer.set("sms_" + openId, "sms", sms_key_live_time);
            map.put("touser", openId);
            map.put("msgtype", "text");
            body.put("content", uccParam.getMsg());
            map.put("text", body);
        } else if ("image".equals(uccParam.getMsg_type())) {
            try {
                String url = uccParam.getUrl();
                if (StringUtils.isNotBlank(url)) {
                    String result = "";
                    // Example: url ".../view?screenShotSrc=shots/a.png" gives
                    // "screenShotSrc=shots/a.png" after substring and "shots/a.png" after replace.
                    // The file read is then fileSavePath + "/shots/a.png". Without the marker,
                    // result stays "" and the image is sent with no media_id.
                    if (url.contains("screenShotSrc=")) {
                        String realUrl = url.substring(url.indexOf("screenShotSrc=")).replace("screenShotSrc=", "");
                        // Checked before any upload, so a path such as "../x" that resolves
                        // outside the save directory is rejected.
                        if (!isWithinSavePath(realUrl)) {
                            return ServerResponse.createByErrorMessage("上传微信素材失败,url:" + uccParam.getUrl());
                        }
                        // The upload URL gets the current WeChat access token and the message type
                        // ("image") in its placeholders.
                        result = HttpClientUtil.uploadFile(uploadFile.replace("@ACCESS_TOKEN@", Const.wechat_access_token).replace("@TYPE@", uccParam.getMsg_type()), fileSavePath + "/" + realUrl);
                    }
                    log.info("<----- upload wx file result:{} ----->", result);
                    // The result is parsed only when it is non-blank and does not occur within
                    // HttpClientUtil.ERROR_RESPONSE.
                    if (StringUtils.isNotBlank(result) && (HttpClientUtil.ERROR_RESPONSE.indexOf(result)<0)) {
                        JSONObject jsonObject = JSONObject.parseObject(result);
                        String mediaId = jsonObject.getString("media_id");
                        if (StringUtils.isBlank(mediaId)) {
                            return ServerResponse.createByErrorMessage("上传微信素材失败,url:" + uccParam.getUrl());
                        }
                        body.put("media_id", mediaId);
                    }
                }
            } catch (Exception e) {
                log.info(e.getMessage(), e);
                return ServerResponse.createByError();
            }
            map.put("touser", openId);
            map.put("msgtype", uccParam.getMsg_type());
            map.put("image", body);
        } else if ("satisfication".equals(uccParam.getMsg_type())) {
            // The msg text becomes a clickable menu; see parseSatisficationInfo for the layout.
            map.put("touser", openId);
            map.put("msgtype", "msgmenu");
            MenuInfo info = parseSatisficationInfo(uccParam.getMsg());
            map.put("msgmenu", info);
        }
        // An unrecognized msg_type reaches here with an empty map, and it is still passed to the
        // service.
        otherApiService.sendCustomerMessage(map);
        return ServerResponse.createBySuccess();
    }

    @PostMapping("finishDialogue")
    public Object finishDialogue(String contextId) {
        otherApiService.finishDialogue(contextId);
        return ServerResponse.createBySuccess();
    }

    /**
     * Both paths are made absolute and normalized. With fileSavePath "/data", "a/b.png" gives
     * true, "../etc/x" resolves to "/etc/x" and gives false, and "" or "." equals the base and
     * gives false. A relative fileSavePath resolves against the working directory.
     */
    private boolean isWithinSavePath(String relative) {
        Path base = Paths.get(fileSavePath + "/").toAbsolutePath().normalize();
        Path target = Paths.get(fileSavePath + "/" + relative).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Splits on CRLF. The first line becomes the head and each later line becomes an item with ids
     * counting from 1. Example: "Rate us\r\nGood\r\nBad" gives head "Rate us" and items {id 1,
     * Good}, {id 2, Bad}. The tail is always "", split drops trailing empty lines, and a null msg
     * throws.
     */
    private MenuInfo parseSatisficationInfo(String msg) {
        MenuInfo info = new MenuInfo();
        String[] msgs = msg.split("\r\n");
        List list = new ArrayList<>();
        if (msgs != null && msgs.length > 0) {
            for (int i = 0; i < msgs.length; i++) {
                if (i == 0) {
                    info.setHead_content(msgs[i]);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", i + "");
                    map.put("content", msgs[i]);
                    list.add(map);
                }
            }
            info.setList(list);
        }
        info.setTail_content("");
        return info;
    }

}
