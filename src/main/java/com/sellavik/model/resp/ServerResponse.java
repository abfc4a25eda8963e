/*
 * Immutable JSON reply for the service's endpoints: status 0 with msg success and optional data,
 * or status 1 with an error message and no data.
 */
package com.sellavik.model.resp;

import lombok.Getter;

@Getter
public class ServerResponse {
    private static final int SUCCESS = 0;
    private static final int ERROR = 1;

    private final int status;
    private final String msg;
    private final Object data;

    /**
     * Private, so replies come only from the factory methods below.
     */
    private ServerResponse(int status, String msg, Object data) {
        this.status = status;
        this.msg = msg;
        this.data = data;
    }

    public static ServerResponse createBySuccess() {
        return new ServerResponse(SUCCESS, "success", null);
    }

    public static ServerResponse createBySuccess(Object data) {
        return new ServerResponse(SUCCESS, "success", data);
    }

    public static ServerResponse createByError() {
        return new ServerResponse(ERROR, "error", null);
    }

    public static ServerResponse createByErrorMessage(String msg) {
        return new ServerResponse(ERROR, msg, null);
    }
}
