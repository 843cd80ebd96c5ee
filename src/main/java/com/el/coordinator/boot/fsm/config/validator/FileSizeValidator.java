/*
 * Rejects an upload larger than the configured maximum file size, returning the message, or null
 * when the size is within the limit.
 */
package com.el.coordinator.boot.fsm.config.validator;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;

/**
 * 校验文件大小
 */
public class FileSizeValidator<T> implements Validatable<T> {

    private final FileConfigProperties fileConfigProperties;

    public FileSizeValidator(FileConfigProperties fileConfigProperties) {
        this.fileConfigProperties = fileConfigProperties;
    }

    @Override
    public String validate(UploadFileParam<T> uploadFileParam) {
        // A file of exactly the maximum size passes, because only a strictly greater size fails.
        // The message truncates via toMegabytes, so a 1536 KB limit shows as 1MB.
        if (uploadFileParam.getFileSize().compareTo(fileConfigProperties.getFileSizeMax()) > 0) {
            return "文件大小不能超过" + fileConfigProperties.getFileSizeMax().toMegabytes() + "MB";
        }
        return null;
    }
}
