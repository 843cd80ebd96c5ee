/*
 * Wraps an upload parameter with the parent link for child files and five free attributes for
 * storage. SimpleFileHandler sets only fileParam.
 */
package com.el.coordinator.boot.fsm.model.dto;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

import lombok.Data;

/**
 * 存储用的上传对象
 */
@Data
public class FileUploadDTO<T> {

    private UploadFileParam<T> fileParam;
    /** 父文件编码，上传子文件时必填 */
    private String parentFileCode;
    /** 子文件标识 */
    private String childFlag;
    private String attribute1;
    private String attribute2;
    private String attribute3;
    private String attribute4;
    private String attribute5;
}
