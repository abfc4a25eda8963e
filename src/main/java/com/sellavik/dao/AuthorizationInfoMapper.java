/*
 * Repository bean whose generic CRUD queries for AuthorizationInfo all come from the tk.mybatis
 * Mapper.
 */
package com.sellavik.dao;

import com.sellavik.entities.AuthorizationInfo;

import org.springframework.stereotype.Repository;

import tk.mybatis.mapper.common.Mapper;

@Repository
public interface AuthorizationInfoMapper extends Mapper<AuthorizationInfo> {
}
