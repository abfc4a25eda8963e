/*
 * Row of table authorization_info holding the component app id, the authorizer app id and that
 * authorizer's refresh token.
 */
package com.sellavik.entities;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "authorization_info")
public class AuthorizationInfo {
    @Id
    private String id;
    private String appId;
    private String authorizerAppId;
    private String authorizerRefreshToken;
}
