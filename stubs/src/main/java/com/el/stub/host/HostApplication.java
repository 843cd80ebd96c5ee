package com.el.stub.host;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.config.ElFsmConfigurationCustomizer;
import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.validator.Validatable;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.core.common.jpa.vo.PagingVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 替身（stubs/）：代替嵌入本 starter 的应用。配置文件 application.yml；
 * 提供不追加任何内容的 ElFsmConfigurationCustomizer，以及示例模板 demo_import 的 DataImport（导入的行保存在内存 ROWS 中）
 * 和 demo_export 的 DataExport（按 city 筛选 ROWS，逐页导出，页码从 0 开始）。
 */
@SpringBootApplication
public class HostApplication {

    /** 已导入的行 */
    public static final List<DemoRow> ROWS = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) {
        SpringApplication.run(HostApplication.class, args);
    }

    @Bean
    public ElFsmConfigurationCustomizer<Object> elFsmConfigurationCustomizer() {
        return new ElFsmConfigurationCustomizer<>() {
            @Override
            public List<Validatable<Object>> getValidators() {
                return null;
            }

            @Override
            public List<ChildProcessor<Object>> getChildProcessors() {
                return null;
            }
        };
    }

    @Bean
    public DemoImport demoImport() {
        return new DemoImport();
    }

    @Bean
    public DemoExport demoExport() {
        return new DemoExport();
    }

    @Data
    public static class DemoRow implements Serializable {
        private String name;
        private Integer age;
        private String city;
    }

    @Data
    public static class DemoQuery implements Serializable {
        private String city;
    }

    /**
     * 导入：名称为空的行导入失败；每批模拟 50ms 的处理
     */
    public static class DemoImport implements DataImport<DemoRow> {

        @Override
        public String getTmplCode() {
            return "demo_import";
        }

        @Override
        public ImportResultRespVO.SyncResult execute(List<DemoRow> dataList, int index) {
            ThreadUtil.sleep(50);
            List<String> failRecords = new ArrayList<>();
            for (int i = 0; i < dataList.size(); i++) {
                if (StrUtil.isBlank(dataList.get(i).getName())) {
                    failRecords.add("第" + (index + i) + "行：名称为空");
                } else {
                    ROWS.add(dataList.get(i));
                }
            }
            return ImportResultRespVO.SyncResult.builder().total(dataList.size())
                    .numSuccess(dataList.size() - failRecords.size()).failRecords(failRecords).build();
        }
    }

    /**
     * 导出：每页 80 条，每页模拟 50ms 的查询
     */
    public static class DemoExport implements DataExport<DemoRow, DemoQuery> {

        @Override
        public String getTmplCode() {
            return "demo_export";
        }

        @Override
        public PagingVO<DemoRow> execute(DemoQuery queryParams, int page, int size) {
            ThreadUtil.sleep(50);
            List<DemoRow> matched;
            synchronized (ROWS) {
                matched = ROWS.stream().filter(row -> queryParams == null || StrUtil.isBlank(queryParams.getCity())
                        || queryParams.getCity().equals(row.getCity())).collect(Collectors.toList());
            }
            return new PagingVO<>(matched.size(), matched.subList(Math.min(page * size, matched.size()),
                    Math.min((page + 1) * size, matched.size())));
        }

        @Override
        public Integer pageSize() {
            return 80;
        }
    }
}
