/*
 * Declares the customer-service dialogue operations: opening a dialogue, sending visitor messages,
 * fetching common questions, ending a dialogue and pushing a WeChat customer message.
 */
package com.sellavik.service;

import java.util.Map;

public interface OtherApiService {

    String initDialogue(String access_token, String callback_url, String visitor_info, String visitor_origin);

    String initDialogue(String access_token, String callback_url, String visitor_origin);

    String sendMessage(String access_token, String context_id, String content);

    void sendCustomerMessage(Map map);

    String sendMessage(Map map);

    String getCommonProble(String contextId);

    void finishDialogue(String context_id);
}
