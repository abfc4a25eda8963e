/*
 * Passes WeChat user records straight to WeChatUserMapper: insert, primary-key lookup and update
 * by primary key, with no checks or caching of its own.
 */
package com.sellavik.service.impl;

import com.sellavik.dao.WeChatUserMapper;
import com.sellavik.entities.WeChatUser;
import com.sellavik.service.WeChatUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WeChatUserServiceImpl implements WeChatUserService {
    @Autowired
    private WeChatUserMapper weChatUserMapper;

    @Override
    public void insert(WeChatUser weChatUser) {
        weChatUserMapper.insert(weChatUser);
    }

    @Override
    public WeChatUser selectOne(String openId) {
        // openId is the primary key, matching the id that WXCoreServiceImpl.getUserInfo sets when
        // inserting.
        return weChatUserMapper.selectByPrimaryKey(openId);
    }

    @Override
    public void update(WeChatUser weChatUser) {
        weChatUserMapper.updateByPrimaryKey(weChatUser);
    }
}
