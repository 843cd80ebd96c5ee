package com.el.coordinator.file.enums;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的上传类型。
 */
public enum FsmUploadTypeEnum {
    FILE
}
