package com.el.coordinator.file.vo;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的分片：uploadId 为申请分片上传时的返回值。
 */
@Data
public class FileChunkSaveVO {

    private Long uploadId;
    private Integer partNumber;
    private Boolean merge;
}
