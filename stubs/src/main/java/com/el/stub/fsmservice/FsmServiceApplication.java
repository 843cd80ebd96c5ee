package com.el.stub.fsmservice;

import com.el.coordinator.boot.fsm.config.FileConfiguration;
import com.el.coordinator.file.business.dto.TmplDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * 替身（stubs/）：代替文件服务器 el-fsm-service，数据只在内存中。
 * 独立的程序，配置文件 fsm-service.yml（端口、模板），在 /coordinator/el-fsm-service 下提供模板及导入导出记录接口（TmplApi）
 * 和文件接口（FileApi）。
 */
@SpringBootApplication(exclude = {FileConfiguration.class, RedisAutoConfiguration.class})
@EnableConfigurationProperties(FsmServiceApplication.Settings.class)
public class FsmServiceApplication {

    public static void main(String[] args) {
        builder().run(args);
    }

    public static SpringApplicationBuilder builder() {
        return new SpringApplicationBuilder(FsmServiceApplication.class).properties("spring.config.name=fsm-service");
    }

    @Data
    @ConfigurationProperties("fsm-service")
    public static class Settings {
        /** 模板 */
        private List<TmplDTO> templates = new ArrayList<>();
    }
}
