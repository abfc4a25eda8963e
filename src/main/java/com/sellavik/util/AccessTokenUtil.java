/*
 * Builds token and authorization requests for the WeChat third-party platform, the WeChat official
 * account and a UCC service, filling each request from static fields in Const. Every method reads
 * those fields when it is called, so they must be set first, and nothing here writes back to
 * Const. Only getUccToken parses its reply; the other methods return the raw response string for
 * the caller to parse. getWXToken and freshAuthAccessToken send the same three fields.
 */
package com.sellavik.util;

import com.alibaba.fastjson.JSONObject;
import com.sellavik.model.pojo.Token;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessTokenUtil {
	private final static Logger log = LoggerFactory.getLogger(AccessTokenUtil.class);
	

	
	/**
	 * 获取微信第三方的token
	 * @param tokenUrl 请求url 
	 */
	public static String getWXToken(String tokenUrl) {
		JSONObject object = new JSONObject();
		object.put("component_appid", Const.third_party_app_id);
		object.put("authorizer_appid", Const.authorizer_appid);
		object.put("authorizer_refresh_token", Const.authorizer_refresh_token);
		// The JSON body is posted as UTF-8, and the raw reply is returned whether or not it holds
		// an error.
		String result = HttpClientUtil.doJsonPost(tokenUrl,object,"utf-8"); 
		// 响应中含有令牌，只记录长度
		log.info(" 获取 refreshAuthinfo length={}",result == null ? 0 : result.length());
		return result;
	}
	
	/**
	 * 获取 UCC 的 token
	 * @param tokenUrl
	 */
	public static Token getUccToken(String tokenUrl) {
		// Null is the failure result, so callers must check for it before reading the token.
		Token token = null;
		Map<String,String> map = new HashMap<String,String>();
		map.put("app_id", Const.ucc_app_id);
		map.put("app_secret", Const.ucc_app_secret);
		String jsonStr = HttpClientUccUtil.doGet(tokenUrl, map, "utf-8");
		// 响应中含有令牌，只记录长度
		log.info("\r\n-----  getUccAccessToken Response length:{} ",jsonStr == null ? 0 : jsonStr.length());
		// A reply that is not a valid JSON object becomes an empty object, so getString returns
		// null and the error branch logs it instead of a parse exception.
		JSONObject jsonObject = JSONObject.isValidObject(jsonStr) ? JSONObject.parseObject(jsonStr) : new JSONObject();
		// Success means error_code is exactly the string "ok"; any other value, or no value, leads
		// to the error branch.
		if("ok".equals(jsonObject.getString("error_code"))) {
			token = new Token();
			JSONObject jsonData = jsonObject.getJSONObject("data");
			// Only the access token is copied from the data object into Token.
			token.setAccessToken(jsonData.getString("accesss_token"));
		}else {
			log.error("获取token失败 errcode:{} errmsg:{}",jsonObject.getString("error_code"),jsonObject.getString("error_msg"));
		}
		return token;
	}
	
	/**
	 * 获取 第三方平台 component_access_token
	 * @param tokenUrl
	 */
	public static String getComponentAccessToken(String tokenUrl) {
		JSONObject param = new JSONObject();
		param.put("component_appid",Const.third_party_app_id);
		param.put("component_appsecret",Const.third_party_app_secret);
		// The verify ticket is volatile in Const and is read at call time, so the latest stored
		// ticket is sent.
		param.put("component_verify_ticket",Const.component_verify_ticket);
		return HttpClientUtil.doJsonPost(tokenUrl,param,"utf-8");
	}
	/**
	 * 获取 预授权码 pre_auth_code
	 * @param tokenUrl
	 */
	public static String getPreAuthCode(String tokenUrl) {
		JSONObject param = new JSONObject();
		param.put("component_appid",Const.third_party_app_id);
		return HttpClientUtil.doJsonPost(tokenUrl,param,"utf-8");
	}
	/**
	 * 使用授权码换取公众号或小程序的接口调用凭据和授权信息
	 * 每次请求都需要填写当时返回的auth_code值return_url?auth_code =auth_code
	 * @param tokenUrl 包含 component_access_token
	 */
	public static String getAuthorizationInfo(String tokenUrl) {
		JSONObject object = new JSONObject();
		object.put("component_appid", Const.third_party_app_id);
		// The stored authorization code is read at call time, so it must be in Const before this
		// call.
		object.put("authorization_code", Const.auth_code);
		return HttpClientUtil.doJsonPost(tokenUrl,object,"utf-8");
	}
	/**
	 * 通过刷新授权码 刷新 刷新令牌 authorizer_access_token
	 * @param tokenUrl 包含 component_access_token
	 */
	public static String freshAuthAccessToken(String tokenUrl) {
		JSONObject object = new JSONObject();
		object.put("component_appid", Const.third_party_app_id);
		object.put("authorizer_appid", Const.authorizer_appid);
		object.put("authorizer_refresh_token", Const.authorizer_refresh_token);
		return HttpClientUtil.doJsonPost(tokenUrl,object,"utf-8");
	}
	/**
	 * 获取微信的token
	 */
	public static String getWxAccessToken(String tokenUrl) {
		// Plain GET with no logging, unlike getWechatAccessToken, which sends the same kind of
		// request.
		return HttpClientUtil.doGet(tokenUrl,"utf-8");
	}
	/**
	 * 获取微信公众号服务的token
	 */
	public static String getWechatAccessToken(String tokenUrl) {
		
		// The URL is logged only after passing through withoutSecret, not as it stands.
		log.info("\r\n-----  getWechatAccessToken param:{} ",HttpClientUtil.withoutSecret(tokenUrl));
		String jsonStr = HttpClientUtil.doGet(tokenUrl,"utf-8");
		// 响应中含有令牌，只记录长度
		log.info("\r\n-----  getWechatAccessToken result length:{} ",jsonStr == null ? 0 : jsonStr.length());
		return jsonStr;
	}
}
