/*
 * Handles a parsed incoming WeChat message and sends customer-service messages.
 */
package com.sellavik.service;

import java.util.Map;

public interface WXCoreService {
    String processDecryptRequest(Map<String, String> request);

    String sendCustomerMessage(Map map);
}
