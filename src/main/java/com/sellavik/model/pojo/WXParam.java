/*
 * Lombok data holder grouping the signature, encryption type, timestamp, nonce, appid and echostr
 * parameters.
 */
package com.sellavik.model.pojo;

import lombok.Data;

@Data
public class WXParam {
    private String msg_signature;
    private String encrypt_type;
    private String timestamp;
    private String nonce;
    private String appid;
    private String echostr;
}
