package com.el.coordinator.boot.fsm.config;

import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.validator.Validatable;

import java.util.List;

/**
 * 应用对文件服务的定制：追加文件校验和子文件处理
 */
public interface ElFsmConfigurationCustomizer<T> {

    /**
     * 应用的文件校验
     */
    List<Validatable<T>> getValidators();

    /**
     * 应用的子文件处理
     */
    List<ChildProcessor<T>> getChildProcessors();
}
