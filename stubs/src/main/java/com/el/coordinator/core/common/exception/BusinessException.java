package com.el.coordinator.core.common.exception;

/**
 * 替身（stubs/）：代替厂商类库 el-coordinator-core 的业务异常。
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
