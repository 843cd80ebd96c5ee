package com.el.coordinator.core.common.api;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-coordinator-core 的接口返回结果，只含调用到的成员。
 */
@Data
public class ApiResult<T> {

    private int code;
    private boolean success;
    private String msg;
    private T data;

    public static <T> ApiResult<T> ok() {
        return ok(null);
    }

    public static <T> ApiResult<T> ok(T data) {
        ApiResult<T> result = new ApiResult<>();
        result.setCode(200);
        result.setSuccess(true);
        result.setMsg("操作成功");
        result.setData(data);
        return result;
    }

    public static <T> ApiResult<T> fail(String msg) {
        ApiResult<T> result = new ApiResult<>();
        result.setCode(500);
        result.setMsg(msg);
        return result;
    }
}
