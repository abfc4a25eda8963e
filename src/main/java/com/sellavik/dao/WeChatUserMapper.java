/*
 * Repository bean with only the generic tk.mybatis CRUD queries for WeChatUser.
 */
package com.sellavik.dao;

import com.sellavik.entities.WeChatUser;

import org.springframework.stereotype.Repository;

import tk.mybatis.mapper.common.Mapper;

@Repository
public interface WeChatUserMapper extends Mapper<WeChatUser> {
}
