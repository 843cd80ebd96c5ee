package com.el.coordinator.boot.fsm.config.validator;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

/**
 * 上传文件的校验
 */
public interface Validatable<T> {

    /**
     * 校验文件
     *
     * @return 不通过时的提示，通过时返回 null
     */
    String validate(UploadFileParam<T> uploadFileParam);
}
