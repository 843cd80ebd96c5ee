package com.el.coordinator.file.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的文件信息。
 */
@Data
public class FileUploadInfoVO {

    private String fileCode;
    private String originalName;
    private Long fileSize;
    private String suffix;
    private String mimeType;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime created;
    private String downloadPath;
    private String fileDirectoryPath;
    private String url;
    private String filePath;
    private String attribute1;
    private String attribute2;
    private String attribute3;
    private String attribute4;
    private String attribute5;
}
