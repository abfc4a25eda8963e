/*
 * Reads and saves the stored third-party authorization record.
 */
package com.sellavik.service;

import com.sellavik.entities.AuthorizationInfo;

public interface AuthorizationInfoService {

    AuthorizationInfo findAuthInfo();

    int edit(AuthorizationInfo authorizationInfo);
}
