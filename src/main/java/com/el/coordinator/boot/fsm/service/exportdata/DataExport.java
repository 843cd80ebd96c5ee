package com.el.coordinator.boot.fsm.service.exportdata;

import com.el.coordinator.core.common.jpa.vo.PagingVO;

import java.io.Serializable;

/**
 * 数据导出，通过实现此接口提供服务，服务的调用通过导出模板指定，即
 * 在导出模板的 exportHandler 字段指定 {@link #getTmplCode()} 返回的值。
 *
 * @param <T> 可导出的字段类型, 导出的数据对应的类型
 * @param <E> 可接受的查询条件类型，jsonParams 的 JavaBean
 */
@Deprecated(forRemoval = true)
public interface DataExport<T extends Serializable, E extends Serializable> {

    /**
     * 数据导出类型，对应 导出数据模板的 exportHandlerCode 字段。
     *
     * @return 数据导出类型
     */
    String getTmplCode();

    /**
     * 执行数据导出， queryParams 查询的过滤条件存储在数据导出表的jsonParams。
     * 经过统一预处理，queryParams 对象为 execute 方法泛型E的对象，即若 <br/>
     * {@code public class UserDataExport implements DataExport<DtoData, DtoParams> }，则 queryParams 为 {@code DtoParams} 的对象
     *
     * @param queryParams 查询参数，jsonParams反射生成的JavaBean
     * @param page        当前页码，第一页从0开始。由程序自动递增
     * @param size        每页查询的条数，由启动配置件确定
     * @return 导出数据集，一般为 jpa 的分页对象
     */
    PagingVO<T> execute(E queryParams, int page, int size);

    /**
     * <strong>可重写</strong><br/>
     * 指定导出文件的名称，不含文件类型，如 test， 若返回 test 最终结果返回为 test.xlsx
     *
     * @return 指定的导出文件名称前缀，导出的文件为 {@code $exportFileName().$filesuffix}
     */
    default String exportFileName() {
        // Both defaults return null, so an implementation only has to provide getTmplCode and
        // execute. A null value here means the method was not overridden.
        return null;
    }

    /**
     * <strong>可重写</strong><br/>
     * 查询多条数据时，可指定分页查询每页条数
     *
     * @return 若返回null，则使用系统默认值
     */
    default Integer pageSize() {
        return null;
    }

}
