/*
 * Admin endpoints under "authorization" for the WeChat third-party authorization flow. They show
 * and edit the stored AuthorizationInfo and trigger single CacheServer steps that fill shared
 * fields of Const. The usual order is: build the login page URL (component token, then pre-auth
 * code), let the account authorize, with WXCoreController.redirect storing the auth code, then
 * call getAuthInfo and refreshAuthAccessToken. Each step reads what the previous one left in
 * Const.
 */
package com.sellavik.controller;

import com.sellavik.annotation.LogPrint;
import com.sellavik.component.CacheServer;
import com.sellavik.entities.AuthorizationInfo;
import com.sellavik.model.resp.ServerResponse;
import com.sellavik.service.AuthorizationInfoService;
import com.sellavik.util.Const;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("authorization")
public class AuthorizationInfoController {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationInfoController.class);

    @Autowired
    private AuthorizationInfoService authorizationInfoService;

    @Autowired
    private CacheServer cacheServer;

    @Value("${api.component.RedirectUri}")
    private String componentRedirectUri;

    @GetMapping("info")
    @LogPrint(description = "获取授权信息")
    public String info(Model model) {
        // When nothing is stored, the view is rendered without the authInfo attribute.
        AuthorizationInfo authorizationInfo = authorizationInfoService.findAuthInfo();
        if (authorizationInfo != null) {
            model.addAttribute("authInfo", authorizationInfo);
        }
        return "auth/info";
    }

    @PostMapping("edit")
    @ResponseBody
    @LogPrint(description = "修改授权信息")
    public ServerResponse edit(AuthorizationInfo info) {
        int flag = authorizationInfoService.edit(info);
        // A return value of 0 from the service is treated as an update failure and reported as an
        // error message.
        if (flag == 0) {
            return ServerResponse.createByErrorMessage("编辑失败");
        }
        return ServerResponse.createBySuccess();
    }

    @RequestMapping("componentAccessToken")
    @ResponseBody
    @LogPrint(description = "获取令牌")
    public ServerResponse componentAccessToken() {
        cacheServer.cacheComponentAccessToken();
        return ServerResponse.createBySuccess();
    }

    @RequestMapping("preAuthCode")
    @ResponseBody
    @LogPrint(description = "获取预授权码")
    public ServerResponse preAuthCode() {
        cacheServer.preAuthCode();
        return ServerResponse.createBySuccess();
    }

    @RequestMapping("getComponentLoginPage")
    @ResponseBody
    @LogPrint(description = "获取授权页面")
    public ServerResponse getComponentLoginPage(Model model) {
        // The two handlers are called directly, so the component token and the pre-auth code are
        // fetched again right before the URL is built. Their ServerResponse results are discarded.
        componentAccessToken();
        preAuthCode();
        // The URL is returned as response data for the caller to open. It uses the pre-auth code
        // just stored in Const and the configured redirect URI.
        String url="https://mp.weixin.qq.com/cgi-bin/componentloginpage?component_appid=" + Const.third_party_app_id + "&pre_auth_code=" + Const.pre_auth_code + "&redirect_uri=" + componentRedirectUri + "&auth_type=1";
        return ServerResponse.createBySuccess(url);
    }

    @RequestMapping("getAuthInfo")
    @ResponseBody
    @LogPrint(description = "获取授权信息")
    public ServerResponse getAuthInfo() {
        cacheServer.getAuthInfo();
        return ServerResponse.createBySuccess();
    }

    @RequestMapping("refreshAuthAccessToken")
    @ResponseBody
    @LogPrint(description = "刷新接口调用令牌")
    public ServerResponse freshAuthAccessToken() {
        // Requests the authorizer token again, but only when a refresh token and a component token
        // are already present.
        cacheServer.cacheWxAccessToken();
        return ServerResponse.createBySuccess();
    }

}
