/*
 * Row of table wechat_user keyed by the follower's openId, with nickname and subscribe time kept
 * as text.
 */
package com.sellavik.entities;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "wechat_user")
public class WeChatUser {
    /**
     * The openId.
     */
    @Id
    private String id;
    private String nickname;
    private String subscribeTime;
}
