package com.el.coordinator.file.vo;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的上传结果，内容同文件信息。
 */
public class StartFileUploadVO extends FileUploadInfoVO {
}
