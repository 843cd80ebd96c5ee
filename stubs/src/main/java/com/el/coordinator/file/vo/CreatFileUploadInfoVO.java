package com.el.coordinator.file.vo;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的上传凭证。
 */
@Data
public class CreatFileUploadInfoVO {

    private String fileCode;
    private String fileToKen;
}
