/*
 * Stores, looks up by openId and updates WeChat user records.
 */
package com.sellavik.service;

import com.sellavik.entities.WeChatUser;

public interface WeChatUserService {
    void insert(WeChatUser weChatUser);

    WeChatUser selectOne(String openId);

    void update(WeChatUser weChatUser);
}
