package com.el.coordinator.boot.fsm.common;

/**
 * 文件类型，由 MIME 类型确定
 */
public enum FileTypeEnum {
    /**
     * Set by FileUploadUtil.obtainFileType from the part of the MIME type before the first slash.
     */
    IMAGE,
    VIDEO,
    AUDIO,
    TEXT,
    /**
     * Fallback for a null MIME type or any top-level type not listed above.
     */
    OTHER
}
