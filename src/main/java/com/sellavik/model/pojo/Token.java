/*
 * Carries one access token string; Lombok generates its accessors.
 */
package com.sellavik.model.pojo;

import lombok.Data;

@Data
public class Token {
    private String accessToken;
}
