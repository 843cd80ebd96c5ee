package com.el.coordinator.file.vo;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的分片上传申请。
 */
@Data
public class FileChunkReqVO {

    private String filename;
    private Long size;
    private String mimeType;
}
