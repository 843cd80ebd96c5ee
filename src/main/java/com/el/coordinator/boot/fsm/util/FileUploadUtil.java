/*
 * Turns an incoming Spring Resource into the UploadFileParam that validators and handlers read.
 * Suffix, MIME type and file type all come from the file name, not from the content. Shared date
 * formats back a Jackson mapper, and a polling helper repeats a call until a condition holds or
 * time runs out. The class has only static members and a private constructor.
 */
package com.el.coordinator.boot.fsm.util;

import cn.hutool.core.date.format.FastDateFormat;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ObjectUtil;

import com.el.coordinator.boot.fsm.common.FileTypeEnum;
import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.IOException;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.core.io.Resource;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.util.unit.DataSize;

/**
 * 文件上传工具
 */
public class FileUploadUtil {

    public static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final FastDateFormat SDF_DATE = FastDateFormat.getInstance("yyyy-MM-dd");

    private FileUploadUtil() {
    }

    /**
     * 由资源及上传参数生成上传文件参数
     */
    public static UploadFileParam<?> resource2UploadFileParam(Resource resource, Map<String, String[]> uploadParam) throws IOException {
        String filename = resource.getFilename();
        UploadFileParam<Object> fileParam = new UploadFileParam<>();
        fileParam.setUploadFile(resource);
        fileParam.setOriginalName(filename);
        // The suffix is whatever follows the last dot of the name, with its case kept. For
        // example, report.PDF gives PDF, which is why BlockSuffixValidator compares ignoring case.
        fileParam.setSuffix(FileUtil.extName(filename));
        // A name with no known MIME type gets the generic binary type, so mimeType is never null
        // here and obtainFileType then returns OTHER.
        fileParam.setMimeType(ObjectUtil.defaultIfNull(FileUtil.getMimeType(filename), "application/octet-stream"));
        fileParam.setFileType(obtainFileType(fileParam.getMimeType()));
        // contentLength throws IOException when the size cannot be determined, and this method
        // passes it on.
        fileParam.setFileSize(DataSize.ofBytes(resource.contentLength()));
        fileParam.setUploadParam(uploadParam);
        return fileParam;
    }

    /**
     * 由 MIME 类型确定文件类型
     */
    public static FileTypeEnum obtainFileType(String mimeType) {
        // Only the part before the first slash decides, and the match is case-sensitive. image/png
        // gives IMAGE and text/csv gives TEXT, while IMAGE/PNG, a null type (mapped to the empty
        // string) or any other prefix gives OTHER.
        String type = mimeType == null ? "" : mimeType.split("/")[0];
        switch (type) {
            case "image":
                return FileTypeEnum.IMAGE;
            case "video":
                return FileTypeEnum.VIDEO;
            case "audio":
                return FileTypeEnum.AUDIO;
            case "text":
                return FileTypeEnum.TEXT;
            default:
                return FileTypeEnum.OTHER;
        }
    }

    /**
     * 忽略未知属性，日期时间格式为 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd
     */
    public static ObjectMapper createObjectMapper() {
        // Unknown JSON properties are skipped instead of failing. LocalDateTime and LocalDate use
        // the two formats above for both writing and reading.
        return Jackson2ObjectMapperBuilder.json().failOnUnknownProperties(false)
                .serializers(new LocalDateTimeSerializer(FORMATTER_DATETIME), new LocalDateSerializer(FORMATTER_DATE))
                .deserializers(new LocalDateTimeDeserializer(FORMATTER_DATETIME), new LocalDateDeserializer(FORMATTER_DATE))
                .build();
    }

    /**
     * 重复调用 supplier，直到结果满足 predicate 或超过 duration，返回最后一次的结果
     */
    public static <R> R retry(Supplier<R> supplier, Predicate<R> predicate, Duration duration) {
        // The supplier runs at least once, even with a zero duration. Between attempts the thread
        // sleeps 200 ms, so a one-second duration allows about six calls. The deadline is checked
        // only before sleeping, so the last call may finish after it.
        long deadline = System.currentTimeMillis() + duration.toMillis();
        R result = supplier.get();
        while (!predicate.test(result) && System.currentTimeMillis() < deadline) {
            ThreadUtil.sleep(200);
            result = supplier.get();
        }
        // The last result comes back whether or not it passed the predicate, so callers must test
        // it again.
        return result;
    }
}
