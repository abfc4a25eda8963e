/*
 * Lombok data holder for a message's context id, type, chat mode, text, URL and fastjson news
 * object.
 */
package com.sellavik.model.pojo;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class UCCParam {
    private String context_id;
    private String msg_type;
    private String chat_mode;
    private String msg;
    private String url;
    private JSONObject news;
}
