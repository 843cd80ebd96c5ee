package com.el.coordinator.file.parameter;

import com.el.coordinator.file.enums.FsmUploadAttributeEnum;
import com.el.coordinator.file.enums.FsmUploadTypeEnum;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的上传申请参数。
 */
@Data
public class CreatFileUploadInfoParam<T> {

    private String tenant;
    private String project;
    private String business;
    private FsmUploadAttributeEnum attribute;
    private FsmUploadTypeEnum type;
    private String uploaderCode;
    private String originalFilename;
    private Long size;
    private String mimeType;
    private String parentFileCode;
    private String childFlag;
    private String attribute1;
    private String attribute2;
    private String attribute3;
    private String attribute4;
    private String attribute5;
}
