/*
 * Describes a stored file. Its fields mirror FileObjRespVO one for one, which SimpleFileHandler
 * relies on when it copies by name.
 */
package com.el.coordinator.boot.fsm.model.dto;

import com.el.coordinator.boot.fsm.common.FileTypeEnum;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 存储的文件信息
 */
@Data
public class FileObjDTO<T> {

    private String fileCode;
    private String originalName;
    /**
     * A plain Long here, whereas UploadFileParam holds a DataSize.
     */
    private Long fileSize;
    private String suffix;
    private String mimeType;
    private FileTypeEnum fileType;
    private LocalDateTime uploadTime;
    private String downloadPath;
    private String bucketName;
    private String url;
    private String filePath;
    private String attribute1;
    private String attribute2;
    private String attribute3;
    private String attribute4;
    private String attribute5;
}
