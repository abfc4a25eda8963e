/*
 * Lombok data holder that puts head and tail text around a raw, untyped list.
 */
package com.sellavik.model.pojo;

import java.util.List;

import lombok.Data;

@Data
public class MenuInfo {
    private String head_content;
    private List list;
    private String tail_content;
}
