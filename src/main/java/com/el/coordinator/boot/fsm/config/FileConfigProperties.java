/*
 * Binds the settings under the el.fsm prefix: which storage is used, where local and remote
 * storage live, the worker pool sizing, and the chunk, size and suffix limits applied to uploads.
 */
package com.el.coordinator.boot.fsm.config;

import com.el.coordinator.boot.fsm.common.StorageEnum;

import java.time.Duration;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.unit.DataSize;

/**
 * 文件服务配置
 */
@Data
@ConfigurationProperties(prefix = "el.fsm")
public class FileConfigProperties {

    /** 存储方式 */
    private StorageEnum storageType;
    /**
     * The nested groups start as non-null instances, so callers get their defaults even when no
     * el.fsm.local, remote or thread keys are set.
     */
    private StorageLocal local = new StorageLocal();
    private StorageRemote remote = new StorageRemote();
    /**
     * Inside this class, the name Thread refers to the nested settings class below, not
     * java.lang.Thread.
     */
    private Thread thread = new Thread();
    /** 分片上传时文件的最小值 */
    private DataSize chunkMin = DataSize.ofMegabytes(5);
    /** 单个分片的最大值 */
    private DataSize chunkMax = DataSize.ofMegabytes(20);
    /** 上传文件的最大值 */
    private DataSize fileSizeMax = DataSize.ofMegabytes(10);
    /** 不允许上传的文件后缀 */
    private List<String> blockSuffix = List.of("exe", "bat", "cmd", "sh", "jsp");

    @Data
    public static class StorageLocal {
        /** 文件存储的目录 */
        private String path;
    }

    @Data
    public static class StorageRemote {
        /** 文件服务器地址 */
        private String serverUrl;
        /** 项目标识 */
        private String projectFlag;
        private Duration serverConnectTimeout = Duration.ofSeconds(10);
        private Duration serverReadTimeout = Duration.ofSeconds(60);
    }

    @Data
    public static class Thread {
        private int coreThread = 4;
        private int maxThread = 8;
        private int queueSize = 256;
    }
}
