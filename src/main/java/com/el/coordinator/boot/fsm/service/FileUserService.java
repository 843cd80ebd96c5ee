package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.file.api.FileUser;

/**
 * 获取登录用户信息
 */
@Deprecated(forRemoval = true)
public interface FileUserService {

    /**
     * 获取当前登录用户，实现该接口应该处理当前用户为空的情况。
     * 不返回 null，可返回一个 expression 对象
     *
     * @return FileUser
     */
    FileUser currentUser();
}
