package com.calnelor.sec.vibranium.common.exception;

/**
 * 参数不合法: 消息为参数名与说明相连, 如 "Encrypt text" + " is invalid"
 */
public class ParamInvalidException extends RuntimeException {

    /**
     * param and message are joined with no separator, so message has to start with the space.
     */
    public ParamInvalidException(String param, String message) {
        super(param + message);
    }
}
