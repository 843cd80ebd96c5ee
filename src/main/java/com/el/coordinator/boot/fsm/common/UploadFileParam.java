/*
 * Carries one uploaded file from the request through validation, handlers and storage: the Spring
 * resource itself, plus the name, suffix, MIME type, file type and size derived from it.
 */
package com.el.coordinator.boot.fsm.common;

import java.util.Map;

import lombok.Data;
import org.springframework.core.io.Resource;
import org.springframework.util.unit.DataSize;

/**
 * 上传的文件及其参数
 */
@Data
public class UploadFileParam<T> {

    private Resource uploadFile;
    private String originalName;
    private String suffix;
    private String mimeType;
    private FileTypeEnum fileType;
    private DataSize fileSize;
    /** 上传请求的参数 */
    private Map<String, String[]> uploadParam;
}
