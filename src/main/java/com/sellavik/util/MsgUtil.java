/*
 * Holds mutable static reply texts; the failure text starts empty.
 */
package com.sellavik.util;

public class MsgUtil {
	public static String init_dailogue_success_msg = "如需了解更多资讯，请输入“转人工”，在线客服将为您服务！";
	public static String init_dailogue_faild_msg = "";
}
