/*
 * Keeps one authorization row in the database and copies its non-blank fields into static Const
 * fields. findAuthInfo reads the first row from selectAll, and edit uses that row to choose
 * between insert and update, so the table is treated as holding a single record.
 */
package com.sellavik.service.impl;

import com.sellavik.dao.AuthorizationInfoMapper;
import com.sellavik.entities.AuthorizationInfo;
import com.sellavik.service.AuthorizationInfoService;
import com.sellavik.util.Const;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationInfoServiceImpl implements AuthorizationInfoService {
    private static final Logger log = LoggerFactory.getLogger(AuthorizationInfoServiceImpl.class);

    @Autowired
    private AuthorizationInfoMapper authorizationInfoMapper;

    @Override
    public AuthorizationInfo findAuthInfo() {

        List<AuthorizationInfo> list = authorizationInfoMapper.selectAll();
        // An empty table yields null, which edit reads as "no row yet"; with several rows only the
        // first is used.
        if (list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    @Override
    public int edit(AuthorizationInfo authorizationInfo) {
        log.info("===");
        AuthorizationInfo info = findAuthInfo();

        // Const fields are set before the database write and only for non-blank values, so a blank
        // never clears them, and they change even if the write then fails.
        if (StringUtils.isNotBlank(authorizationInfo.getAppId())){
            Const.third_party_app_id = authorizationInfo.getAppId();
        }

        if(StringUtils.isNotBlank(authorizationInfo.getAuthorizerAppId())){
            Const.authorizer_appid = authorizationInfo.getAuthorizerAppId();
        }

        if(StringUtils.isNotBlank(authorizationInfo.getAuthorizerRefreshToken())){
            Const.authorizer_refresh_token = authorizationInfo.getAuthorizerRefreshToken();
        }

        int flag;
        // A first save inserts with the fixed id "single"; later saves reuse the stored id and
        // update selectively. The mapper's result is returned unchanged.
        if (info == null) {
            authorizationInfo.setId("single");
            flag = authorizationInfoMapper.insert(authorizationInfo);
        } else {
            authorizationInfo.setId(info.getId());
            flag = authorizationInfoMapper.updateByPrimaryKeySelective(authorizationInfo);
        }

        return flag;
    }
}
