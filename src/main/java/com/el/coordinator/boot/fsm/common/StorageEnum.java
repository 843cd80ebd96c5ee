package com.el.coordinator.boot.fsm.common;

/**
 * 文件存储方式
 */
public enum StorageEnum {
    /** 本地磁盘 */
    LOCAL,
    /** 远程文件服务器 el-fsm-service */
    REMOTE,
    /** 应用自定义的 FileStorageService */
    CUSTOMIZE
}
