package com.el.coordinator.file.parameter;

import java.util.List;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的文件查询参数。
 */
@Data
public class FileUploadInfoQueryParam<T> {

    private List<String> fileCode;
    private int size;
}
