package com.el.coordinator.file.enums;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的上传文件属性。
 */
public enum FsmUploadAttributeEnum {
    ACTIVITY
}
