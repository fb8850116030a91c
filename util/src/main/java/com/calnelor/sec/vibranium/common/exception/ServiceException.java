/*
 * Unchecked exception carrying only a message; AESHelper wraps its crypto failures in it.
 */
package com.calnelor.sec.vibranium.common.exception;

/**
 * 服务处理失败
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
