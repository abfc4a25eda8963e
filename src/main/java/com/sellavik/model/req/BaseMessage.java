/*
 * Lombok data holder for a message's recipient, sender, creation time, type and numeric id.
 */
package com.sellavik.model.req;

import lombok.Data;

@Data
public class BaseMessage {
    private String ToUserName;
    private String FromUserName;
    private long CreateTime;
    private String MsgType;
    private long MsgId;
}
