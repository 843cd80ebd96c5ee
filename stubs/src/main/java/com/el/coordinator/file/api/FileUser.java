package com.el.coordinator.file.api;

import lombok.Data;

/**
 * 替身（stubs/）：代替厂商类库 el-fsm-api 的当前用户。
 */
@Data
public class FileUser {

    private Long userId;
    private String userName;
}
