package com.el.coordinator.file.parameter;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的上传参数。
 */
@Data
public class StartFileUploadParam<T> {

    private String fileCode;
    private String fileToKen;
}
