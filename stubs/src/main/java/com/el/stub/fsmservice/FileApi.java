package com.el.stub.fsmservice;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.FileUtil;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.StartFileUploadVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 替身（stubs/）：el-fsm-service 的文件接口，如 stubs 中的 FsmApiRequest 所调用；文件存于内存。
 * 上传先申请凭证（fileCode + token），上传时校验；分片按 partNumber 顺序合并。
 */
@RestController
@RequestMapping("/coordinator/el-fsm-service/api/file")
public class FileApi {

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final Map<Long, ChunkUpload> chunkUploads = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    @PostMapping("/apply")
    public ApiResult<CreatFileUploadInfoVO> apply(@RequestBody CreatFileUploadInfoParam<?> param) {
        CreatFileUploadInfoVO ticket = new CreatFileUploadInfoVO();
        ticket.setFileCode(String.valueOf(ids.incrementAndGet()));
        ticket.setFileToKen(UUID.randomUUID().toString());
        tickets.put(ticket.getFileCode(), new Ticket(ticket.getFileToKen(), param));
        return ApiResult.ok(ticket);
    }

    @PostMapping("/upload")
    public ApiResult<StartFileUploadVO> upload(MultipartFile file, @RequestParam String fileCode, @RequestParam String fileToKen) throws IOException {
        Ticket ticket = tickets.get(fileCode);
        if (ticket == null || !ticket.token().equals(fileToKen)) {
            return ApiResult.fail("上传凭证无效");
        }
        tickets.remove(fileCode);
        return ApiResult.ok(store(fileCode, file.getOriginalFilename(), file.getBytes(), ticket.param()));
    }

    @PostMapping("/chunk/apply")
    public ApiResult<Long> applyChunk(@RequestBody CreatFileUploadInfoParam<?> param) {
        long uploadId = ids.incrementAndGet();
        chunkUploads.put(uploadId, new ChunkUpload(param, new ConcurrentSkipListMap<>()));
        return ApiResult.ok(uploadId);
    }

    @PostMapping("/chunk")
    public ApiResult<StartFileUploadVO> uploadChunk(@RequestParam(required = false) MultipartFile file, FileChunkSaveVO saveVO) throws IOException {
        ChunkUpload chunkUpload = chunkUploads.get(saveVO.getUploadId());
        if (chunkUpload == null) {
            return ApiResult.fail("分片上传不存在");
        }
        if (!Boolean.TRUE.equals(saveVO.getMerge())) {
            chunkUpload.parts().put(saveVO.getPartNumber(), file.getBytes());
            return ApiResult.ok();
        }
        chunkUploads.remove(saveVO.getUploadId());
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        for (byte[] part : chunkUpload.parts().values()) {
            merged.write(part);
        }
        return ApiResult.ok(store(String.valueOf(ids.incrementAndGet()), chunkUpload.param().getOriginalFilename(),
                merged.toByteArray(), chunkUpload.param()));
    }

    /**
     * childFlag 为 DEFAULT 时下载文件本身，否则下载该标识的子文件
     */
    @GetMapping("/{fileCode}/download")
    public ResponseEntity<byte[]> download(@PathVariable String fileCode, @RequestParam(defaultValue = "DEFAULT") String childFlag) {
        StoredFile file = "DEFAULT".equals(childFlag) ? files.get(fileCode) : files.values().stream()
                .filter(f -> fileCode.equals(f.parentFileCode()) && childFlag.equals(f.childFlag())).findFirst().orElse(null);
        if (file == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(file.info().getMimeType()))
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                        .filename(file.info().getOriginalName(), StandardCharsets.UTF_8).build().toString())
                .body(file.bytes());
    }

    @DeleteMapping("/{fileCode}")
    public ApiResult<String> delete(@PathVariable String fileCode) {
        files.remove(fileCode);
        files.values().removeIf(f -> fileCode.equals(f.parentFileCode()));
        return ApiResult.ok(fileCode);
    }

    @GetMapping("/exists")
    public ApiResult<Boolean> exists(@RequestParam List<String> fileCodes) {
        return ApiResult.ok(files.keySet().containsAll(fileCodes));
    }

    @GetMapping("/{fileCode}")
    public ApiResult<FileUploadInfoVO> findOne(@PathVariable String fileCode) {
        StoredFile file = files.get(fileCode);
        return file == null ? ApiResult.fail("文件不存在") : ApiResult.ok(file.info());
    }

    @PostMapping("/search")
    public ApiResult<PagingVO<FileUploadInfoVO>> search(@RequestBody FileUploadInfoQueryParam<?> queryParam) {
        List<FileUploadInfoVO> found = queryParam.getFileCode().stream().map(files::get).filter(f -> f != null)
                .limit(queryParam.getSize()).map(StoredFile::info).collect(Collectors.toList());
        return ApiResult.ok(new PagingVO<>(found.size(), found));
    }

    private StartFileUploadVO store(String fileCode, String name, byte[] bytes, CreatFileUploadInfoParam<?> param) {
        StartFileUploadVO info = BeanUtil.copyProperties(param, StartFileUploadVO.class);
        info.setFileCode(fileCode);
        info.setOriginalName(name);
        info.setFileSize((long) bytes.length);
        info.setSuffix(FileUtil.extName(name));
        info.setMimeType(MediaTypeFactory.getMediaType(name).orElse(MediaType.APPLICATION_OCTET_STREAM).toString());
        info.setCreated(LocalDateTime.now());
        info.setDownloadPath("/coordinator/el-fsm-service/api/file/" + fileCode + "/download");
        files.put(fileCode, new StoredFile(info, bytes, param.getParentFileCode(), param.getChildFlag()));
        return info;
    }

    private record Ticket(String token, CreatFileUploadInfoParam<?> param) {
    }

    private record ChunkUpload(CreatFileUploadInfoParam<?> param, Map<Integer, byte[]> parts) {
    }

    private record StoredFile(StartFileUploadVO info, byte[] bytes, String parentFileCode, String childFlag) {
    }
}
