/*
 * WeChat callback endpoints under "wx". api receives encrypted messages for authorized accounts:
 * it decrypts them with the third-party token, key and appid from Const, drops repeats by sender
 * and MsgId in Redis, and hands the rest to WXCoreService before encrypting the reply. auth does
 * the same for plaintext messages and echoes server verification strings. author receives
 * component_verify_ticket pushes and stores them in Const and Redis, where CacheServer reads them.
 * redirect keeps the authorization code in Const. All of this relies on CacheServer.initConstData
 * having filled the Const fields first.
 */
package com.sellavik.controller;

import com.sellavik.annotation.LogPrint;
import com.sellavik.component.RedisServer;
import com.sellavik.model.pojo.WXParam;
import com.sellavik.service.WXCoreService;
import com.sellavik.util.Const;
import com.sellavik.util.MessageUtil;
import com.sellavik.util.wxplat.WXBizMsgCrypt;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("wx")
public class WXCoreController {

    private static final Logger log = LoggerFactory.getLogger(WXCoreController.class);

    @Autowired
    private WXCoreService wxCoreService;

    @Autowired
    private RedisServer redisServer;

    @RequestMapping("api")
    @LogPrint(description = "wechat消息响应")
    public void api(WXParam wxParam, HttpServletRequest request, HttpServletResponse response) {
        String respXml = "";
        PrintWriter out = null;
        try {
            // 设置响应编码
            response.setHeader("Content-Type", "application/json;charset=utf-8");
            out = response.getWriter();
            Map<String, String> databody = MessageUtil.parseXml(request);
            // Built per request from the Const values loaded at startup, so those must be set
            // before any callback arrives.
            WXBizMsgCrypt wxBizMsgCrypt = new WXBizMsgCrypt(Const.third_party_token, Const.third_party_key, Const.third_party_app_id);
            // The outer XML carries the ciphertext in its Encrypt element, and the decrypted text
            // is XML again.
            String decryptedXml = wxBizMsgCrypt.decrypt(databody.get("Encrypt"));
            Map<String, String> data = MessageUtil.parseXml(decryptedXml);
            log.info("<-----  api wx request:{} wxParam:{} ----->", data.toString(), wxParam);
            // Only messages with both MsgId and FromUserName are deduplicated, under a key such as
            // "oUser|1001". A repeat within the 18-unit Redis lifetime gets an empty reply.
            if (StringUtils.isNotBlank(data.get("MsgId")) && StringUtils.isNotBlank(data.get("FromUserName"))) {
                if (redisServer.exists(data.get("FromUserName") + "|" + data.get("MsgId"))) {
                    out.write("");
                    log.info("<----- message distinct  fromUserName:{} msgid:{} ----->", data.get("FromUserName"), data.get("MsgId"));
                    return;
                } else {
                    redisServer.set(data.get("FromUserName") + "|" + data.get("MsgId"), "1", 18L);
                }
            }
            // Only requests with an appid query parameter are processed. Otherwise respXml stays
            // "" and an empty body is written.
            if (StringUtils.isNotBlank(wxParam.getAppid())) {
                respXml = wxCoreService.processDecryptRequest(data);
                log.info("<----- api wx response:{} ----->", respXml);
                if (StringUtils.isNotBlank(respXml)) {
                    // The reply is encrypted with the timestamp and nonce of the incoming request.
                    respXml = wxBizMsgCrypt.encryptMsg(respXml, wxParam.getTimestamp(), wxParam.getNonce());
                }
            }
            out.write(respXml);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    @RequestMapping("auth")
    public void auth(WXParam wxParam, HttpServletRequest request, HttpServletResponse response) {
        String respXml = "";
        PrintWriter out = null;
        try {
            // 设置响应编码
            response.setHeader("Content-Type", "application/json;charset=utf-8");
            out = response.getWriter();
            // 服务器校验
            if (StringUtils.isNotBlank(wxParam.getEchostr())) {
                out.write(wxParam.getEchostr());
                return;
            }
            Map<String, String> data = MessageUtil.parseXml(request);
            log.info(" \r\n------  api wx param :{} ", data.toString());
            if (StringUtils.isNotBlank(data.get("MsgId")) && StringUtils.isNotBlank(data.get("FromUserName"))) {
                if (redisServer.exists(data.get("FromUserName") + "|" + data.get("MsgId"))) {
                    // 处理重复消息，返回空串给微信服务器
                    out.write("");
                    log.info("\r\n========消息去重  FromUserName:{} msgid:{}", data.get("FromUserName"), data.get("MsgId"));
                    return;
                } else {
                    // The duplicate window here is 6 units, shorter than the 18 used in api.
                    redisServer.set(data.get("FromUserName") + "|" + data.get("MsgId"), "1", 6L);
                }
            }
            log.info("\r\n-------  wxParam:{} ", wxParam);
            respXml = wxCoreService.processDecryptRequest(data);
            log.info("\r\n====== respXml:{} ", respXml);
            // Unlike api, the reply is written in plain text without encryption.
            out.write(respXml);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    @RequestMapping("author")
    @ResponseBody
    public Object author(WXParam wxParam, HttpServletRequest request, HttpServletResponse response) {
        try {
            Map<String, String> databody = MessageUtil.parseXml(request);
            WXBizMsgCrypt wxBizMsgCrypt = new WXBizMsgCrypt(Const.third_party_token, Const.third_party_key, Const.third_party_app_id);
            String decryptInfo = wxBizMsgCrypt.decrypt(databody.get("Encrypt"));
            Map<String, String> data = MessageUtil.parseXml(decryptInfo);
            // Only pushes without an appid are handled. A component_verify_ticket push is stored
            // for 20 * 60 = 1200 seconds under the key that CacheServer.init reads at startup.
            if (StringUtils.isBlank(wxParam.getAppid())) {
                if ("component_verify_ticket".equals(data.get("InfoType"))) {
                    Const.component_verify_ticket = data.get("ComponentVerifyTicket");
                    redisServer.set(Const.component_verify_ticket_key, Const.component_verify_ticket, 20 * 60L);
                }
                log.info("<----- component verify  ticket :{} ----->", data.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "success" is returned even when decryption or parsing failed.
        return "success";
    }

    @RequestMapping("redirect")
    @ResponseBody
    public Object redirect(String expires_in, String auth_code) {
        // A blank auth_code keeps the previous value, and expires_in is not used.
        if (StringUtils.isNotBlank(auth_code)) {
            Const.auth_code = auth_code;
        }
        return "success";
    }

}
