/*
 * Indexes DataExport beans by template code once, at construction. Callers can then ask isSupport
 * and fetch a ServiceMetaData that holds the export service and its two generic type arguments. A
 * null or empty list leaves the index empty, and a repeated template code makes construction fail.
 * The map is filled only in the constructor and only read afterwards.
 */
package com.el.coordinator.boot.fsm.support;

import cn.hutool.core.collection.CollUtil;

import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.core.common.exception.BusinessException;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataExportServiceFactory {

    private final Map<String, ServiceMetaData> dataExportMap = new HashMap<>(64);

    public DataExportServiceFactory(List<DataExport<?, ?>> dataExportList) {
        init(dataExportList);
    }

    /**
     * 是否支持指定的数据导出（即是否存在对应的数据导出接口）
     *
     * @param tmplCode 模板标识
     * @return true：支持 / false：不支持
     */
    public boolean isSupport(String tmplCode) {
        return dataExportMap.containsKey(tmplCode);
    }

    /**
     * 获取指定的数据导出对应的数据导出接口
     *
     * @param tmplCode 模板标识
     * @return 对应的数据导出接口
     */
    public ServiceMetaData getDataExportService(String tmplCode) {
        return dataExportMap.get(tmplCode);
    }

    private void init(List<DataExport<?, ?>> dataExportList) {
        if (CollUtil.isEmpty(dataExportList)) {
            return;
        }

        for (DataExport<?, ?> dataExport : dataExportList) {
            // Checking before put keeps a second bean from silently replacing the first; the
            // exception stops construction of the whole factory.
            if (dataExportMap.containsKey(dataExport.getTmplCode())) {
                throw new BusinessException("存在重复的数据导出服务：" + dataExport.getTmplCode());
            }
            dataExportMap.put(dataExport.getTmplCode(), new ServiceMetaData(dataExport));
        }
    }

    @Data
    public static class ServiceMetaData {
        private final DataExport<Serializable, Serializable> dataExport;
        private final Class<? extends Serializable> dataType;
        private final Class<? extends Serializable> paramType;

        public ServiceMetaData(DataExport<?, ?> dataExport) {
            this.dataExport = (DataExport<Serializable, Serializable>) dataExport;

            // Type arguments are read from the first interface the concrete class itself declares.
            // A class declared as implementing DataExport<A, B> gets dataType A and paramType B.
            // If that interface is not parameterized with classes, a cast fails here.
            final Type[] arguments = ((ParameterizedType) dataExport.getClass().getGenericInterfaces()[0]).getActualTypeArguments();
            dataType = (Class<? extends Serializable>) arguments[0];
            paramType = (Class<? extends Serializable>) arguments[1];
        }
    }
}
