package com.sellavik.util;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Class-level Lombok annotations skip static fields, so every field here is read and written
 * directly.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class Const {
	public static final String wx_open_id = "wx_open_id"; //map参数 
	public static final String ucc_context_id = "ucc_context_id"; //map参数
	public static final String component_verify_ticket_key = "relay_component_verify_ticket";//component_verify_ticket存储key
	
	//*** UCC
	public static String ucc_app_id; 
	public static String ucc_app_secret;
	public static String third_party_token; //第三放平台token 
	//*** 微信第三方
	public static String third_party_key;  //key
	public static String third_party_app_id; //第三放平台 app_id 
	public static String third_party_app_secret; //第三放平台 app_secret
	//*** 微信公众号
	public static String wechat_token;  //token
	public static String wechat_key;  //key 
	public static String wechat_app_id; //公众号的app_id
	public static String wechat_app_secret; //公众号的 app_secret
	//***** 系统相关
	public volatile static String component_verify_ticket; //全局变量
	public volatile static String component_access_token; //第三方平台token
	public volatile static String pre_auth_code; //预授权码
	public volatile static String auth_code; //授权码
	public volatile static String authorizer_appid ; //授权方appid
	public volatile static String authorizer_refresh_token; //授权方refresh_token
	public volatile static String ucc_access_token; //全局变量 UCC access_token
	public volatile static String wechat_access_token; //全局变量 微信公众号服务 access_token
}
