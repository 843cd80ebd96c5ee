/*
 * Rejects an upload whose suffix matches any entry of the configured blocked list, ignoring case.
 * It returns the message, or null to let the file pass.
 */
package com.el.coordinator.boot.fsm.config.validator;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;

/**
 * 校验不允许上传的文件类型
 */
public class BlockSuffixValidator<T> implements Validatable<T> {

    private final FileConfigProperties fileConfigProperties;

    public BlockSuffixValidator(FileConfigProperties fileConfigProperties) {
        this.fileConfigProperties = fileConfigProperties;
    }

    @Override
    public String validate(UploadFileParam<T> uploadFileParam) {
        String suffix = uploadFileParam.getSuffix();
        // For example, suffix EXE matches entry exe. A null suffix matches nothing, because
        // equalsIgnoreCase(null) is false.
        if (fileConfigProperties.getBlockSuffix().stream().anyMatch(block -> block.equalsIgnoreCase(suffix))) {
            return "不允许上传" + suffix + "类型的文件";
        }
        return null;
    }
}
