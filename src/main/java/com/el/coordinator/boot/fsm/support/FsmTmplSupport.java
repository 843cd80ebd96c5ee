/*
 * Acts as a client of a remote template file service and keeps a Redis-backed limiter of per-key
 * counts. Instance methods send REST calls through one RestTemplate, and most of them go through
 * remoteFsmExchange, which turns transport failures and non-OK statuses into BusinessException.
 * Callers then unwrap the ApiResult or throw their own BusinessException. The static limiter runs
 * preloaded Lua scripts on Redis and mirrors this JVM's own net changes in LOCAL_LIMITER, so
 * shutdown can hand back only what this process took. The Redis template is static and is assigned
 * in the constructor, so limiter calls fail until an instance has been built.
 */
package com.el.coordinator.boot.fsm.support;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.file.api.FileUser;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.InputStreamResource;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

public class FsmTmplSupport {

    private static final Logger log = LoggerFactory.getLogger(FsmTmplSupport.class);

    /**
     * Every call below passes a relative path, so this template's URI handling must supply the
     * service's base address.
     */
    private final RestTemplate restTemplate;

    /**
     * Static and shared by all instances; each new instance overwrites it, so the most recently
     * constructed one wins.
     */
    private static RedisTemplate<Object, Object> redisTemplate;
    private static byte[] luaLimiterAdd = null;
    private static byte[] luaLimiterSubtract = null;
    /**
     * Volatile so that a thread calling shutdown sees a flag that another thread has already set.
     */
    private static volatile boolean destroy = false;
    /**
     * Holds the net count this JVM has added per limiter key, e.g. an add of 3 followed by a
     * subtract of 1 leaves 2.
     */
    private static final ConcurrentMap<String, AtomicLong> LOCAL_LIMITER = new ConcurrentHashMap<>();
    private static final byte[] LIMITER_BUSINESS = "{yst}:el_fsm_tmpl".getBytes(StandardCharsets.UTF_8);
    private static final String CACHE_KEY_IMPORT_RATE_PREFIX = "el_fsm_tmpl_import_";

    static {
        // If either script cannot be read, the warning is logged and that array stays null, so
        // updateLimiter throws for that direction instead of calling eval.
        try {
            luaLimiterAdd = ResourceUtil.readBytes("classpath:redis/limiter_add.lua");
            luaLimiterSubtract = ResourceUtil.readBytes("classpath:redis/limiter_subtract.lua");
        } catch (IORuntimeException e) {
            log.warn("加载限流资源文件失败", e);
        }
    }

    public FsmTmplSupport(RestTemplate restTemplate, RedisTemplate<Object, Object> redisTemplate) {
        this.restTemplate = restTemplate;
        FsmTmplSupport.redisTemplate = redisTemplate;
    }

    /**
     * Buffers the whole remote body in memory and replays it with the remote response's headers;
     * any failure, including a bad code, gives an empty 400.
     */
    public ResponseEntity<InputStreamResource> downloadByCode(String code) {
        RequestCallback requestCallback = request -> request.getHeaders().setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM, MediaType.ALL));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        AtomicReference<HttpHeaders> headers = new AtomicReference<>();
        try {
            // The callback copies headers and body while the response is open, because the stream
            // cannot be read after execute returns.
            restTemplate.execute("/api/tmpl/{code}/download", HttpMethod.GET, requestCallback, clientHttpResponse -> {
                headers.set(clientHttpResponse.getHeaders());
                IOUtils.copy(clientHttpResponse.getBody(), outputStream);
                return null;
            }, code);
        } catch (Exception e) {
            log.error("下载模板文件失败:", e);
            return ResponseEntity.badRequest().build();
        }
        return ResponseEntity.ok().headers(headers.get())
                .body(new InputStreamResource(new ByteArrayInputStream(outputStream.toByteArray())));
    }

    public TmplDTO getTmplByCode(String code) {
        // A blank or null code is looked up under the field "unknown", but the remote fallback
        // below still sends the original code.
        String cacheKey = StringUtils.hasText(code) ? code : "unknown";
        TmplDTO tmplDTO = (TmplDTO) redisTemplate.opsForHash().get("el_fsm_tmpl_cfg", cacheKey);
        if (tmplDTO != null) {
            return tmplDTO;
        }
        // Reached only on a cache miss.
        ApiResult<TmplDTO> result = remoteFsmExchange("/api/tmpl/byCode/{code}", HttpMethod.GET, null, new ParameterizedTypeReference<ApiResult<TmplDTO>>() {
        }, code);
        if (result != null && result.isSuccess()) {
            return result.getData();
        }
        log.error("查询模板【{}】信息失败：{}", code, result);
        throw new BusinessException("查询模板信息失败");
    }

    /**
     * Sends a multipart form: user fields first, then each extra param as its own part, then the
     * file, and returns the new record id from the service.
     */
    public Long saveRecord(String code, MultipartFile dataFile, FileUser currentUser, Map<String, Object> param) {
        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        if (currentUser != null) {
            postParam.add("userId", currentUser.getUserId());
            postParam.add("userName", currentUser.getUserName());
        }
        if (param != null && !param.isEmpty()) {
            // A key that matches userId or userName is appended as a second value and does not
            // replace the first.
            param.forEach(postParam::add);
        }
        if (dataFile != null) {
            postParam.add("file", dataFile.getResource());
        }

        ApiResult<Long> result = remoteFsmExchange("/api/tmpl/{code}/record", HttpMethod.POST, new HttpEntity<>(postParam), new ParameterizedTypeReference<ApiResult<Long>>() {
        }, code);
        if (result != null && result.isSuccess()) {
            return result.getData();
        }
        log.error("保存模板【{}】导入数据记录失败：{}", code, result);
        throw new BusinessException("保存导入记录失败");
    }

    public void updateImportNum(Long importId, Long numTotal) {
        // A null total is sent as 0.
        ApiResult<Long> result = remoteFsmExchange("/api/tmpl/{importId}/numTotal?numTotal={numTotal}", HttpMethod.PATCH, null, new ParameterizedTypeReference<ApiResult<Long>>() {
        }, importId, ObjectUtil.defaultIfNull(numTotal, 0L));
        if (result != null && result.isSuccess()) {
            return;
        }
        throw new BusinessException("更新导入记录失败");
    }

    public void updateImportResult(Long importId, ImportResultDTO importResultDTO) {
        ApiResult<Long> result = remoteFsmExchange("/api/tmpl/record/{importId}/result", HttpMethod.PATCH, new HttpEntity<>(importResultDTO),
                new ParameterizedTypeReference<ApiResult<Long>>() {
                }, importId);
        if (result != null && result.isSuccess()) {
            return;
        }
        throw new BusinessException("更新导入结果失败");
    }

    /**
     * Registers an exported file under an import record, with order as a query parameter, and
     * returns the id the service assigns.
     */
    public Long saveExportFile(Long importId, String fileCode, int order) {
        ApiResult<Long> result = remoteFsmExchange("/api/tmpl/export/{importId}/file?fileCode={fileCode}&order={order}", HttpMethod.POST, null, new ParameterizedTypeReference<ApiResult<Long>>() {
        }, importId, fileCode, order);
        if (result != null && result.isSuccess()) {
            return result.getData();
        }
        log.error("保存模板【{}, {}】导出数据记录失败：{}", importId, order, result);
        throw new BusinessException("保存导出记录失败");
    }

    /**
     * 提交增加或减少计数
     *
     * @param key   提交KEY值
     * @param max   设置最大值
     * @param add   添加/相减
     * @param step  步长
     * @return  是否成功
     */
    public static boolean updateLimiter(String key, String max, int step, boolean add) {
        // Clamps the step to at least 1, so a step of 0 or -5 moves the counter by 1.
        step = Math.max(step, 1);
        byte[] stepBytes = ("" + step).getBytes(StandardCharsets.UTF_8);
        Long result;
        if (add) {
            if (ArrayUtil.isEmpty(luaLimiterAdd) || redisTemplate == null) {
                throw new BusinessException("设置限流失败");
            }
            // The limiter hash name is passed as the single KEYS entry, and key, max and step
            // follow as ARGV.
            result = redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(luaLimiterAdd,
                    ReturnType.INTEGER,
                    1,
                    LIMITER_BUSINESS, key.getBytes(StandardCharsets.UTF_8), max.getBytes(StandardCharsets.UTF_8), stepBytes));
        } else {
            if (ArrayUtil.isEmpty(luaLimiterSubtract) || redisTemplate == null) {
                throw new BusinessException("设置限流失败");
            }
            // The subtract script takes no maximum, so max is ignored on this path.
            result = redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(luaLimiterSubtract,
                    ReturnType.INTEGER,
                    1,
                    LIMITER_BUSINESS, key.getBytes(StandardCharsets.UTF_8), stepBytes));
        }
        // A null result or -1 counts as rejected, and the local mirror is left unchanged;
        // otherwise an add of step 3 adds 3 to the mirror and a subtract takes 3 away.
        if (result != null && result != -1L) {
            LOCAL_LIMITER.computeIfAbsent(key, k -> new AtomicLong(0L)).addAndGet(step * (add ? 1L : -1L));
            return true;
        }
        return false;
    }

    /**
     * Progress entries expire after 20 minutes; for example, import 42 is stored under
     * el_fsm_tmpl_import_42.
     */
    public void storeImportRate(Long importId, ImportRateDTO importRateDTO) {
        redisTemplate.opsForValue().set(CACHE_KEY_IMPORT_RATE_PREFIX + importId, importRateDTO, Duration.ofMinutes(20));
    }

    public void removeImportRate(Long importId) {
        redisTemplate.delete(CACHE_KEY_IMPORT_RATE_PREFIX + importId);
    }

    /**
     * Returns null once the entry has expired or been removed; getImportRate asks the remote
     * service instead.
     */
    public ImportRateDTO getImportRateFromCache(Long importId) {
        return (ImportRateDTO) redisTemplate.opsForValue().get(CACHE_KEY_IMPORT_RATE_PREFIX + importId);
    }

    public ImportRateDTO getImportRate(Long importId) {
        ApiResult<ImportRateDTO> result = remoteFsmExchange("/api/tmpl/record/{importId}/importRate", HttpMethod.GET, null, new ParameterizedTypeReference<ApiResult<ImportRateDTO>>() {
        }, importId);
        if (result != null && result.isSuccess()) {
            return result.getData();
        }
        log.error("查询导入进度【{}】失败：{}", importId, result);
        throw new BusinessException("查询导入进度失败");
    }

    public String getRecordFileCode(Long importId) {
        ApiResult<String> result = remoteFsmExchange("/api/tmpl/record/{importId}/fileCode", HttpMethod.GET, null, new ParameterizedTypeReference<ApiResult<String>>() {
        }, importId);
        if (result != null && result.isSuccess()) {
            return result.getData();
        }
        log.error("查询记录的文件编号【{}】失败：{}", importId, result);
        throw new BusinessException("获取文件失败");
    }


    /**
     * Returns the ids of imports that the service reports as not finished.
     */
    public List<Long> getUnFinished() {
        ApiResult<List<Long>> result = remoteFsmExchange("/api/tmpl/import/unfinished", HttpMethod.GET, null, new ParameterizedTypeReference<ApiResult<List<Long>>>() {
        });
        if (result != null && result.isSuccess()) {
            return result.getData();
        }
        log.error("查询未导入结束的失败：{}", result);
        throw new BusinessException("查询未导入结束的失败");
    }

    private static void shutdown() {
        // The flag makes a second call return at once, so counts are returned at most once per
        // JVM.
        if (destroy) {
            return;
        }
        destroy = true;
        log.info("数据导入服务销毁...");

        for (Map.Entry<String, AtomicLong> entry : LOCAL_LIMITER.entrySet()) {
            // 本实例未占用的不归还，以免减去其他实例的计数
            if (entry.getValue().get() > 0) {
                // Returns the whole local count in a single subtract call; the "1" given as max is
                // not sent to the subtract script.
                updateLimiter(entry.getKey(), "1", entry.getValue().intValue(), false);
            }
        }
    }

    /**
     * Returns the body unchanged, which may be null, so every caller checks for null before
     * isSuccess.
     */
    private <T> T remoteFsmExchange(String url, HttpMethod httpMethod, HttpEntity<?> httpEntity,
                                          ParameterizedTypeReference<T> responseType, Object... param) {
        ResponseEntity<T> response = null;
        try {
            // Only RestClientException is wrapped here; any other runtime exception from the call
            // is thrown to the caller as it is.
            response = restTemplate.exchange(url, httpMethod, httpEntity, responseType, param);
        } catch (RestClientException e) {
            log.error("文件服务器调用失败：", e);
            throw new BusinessException("文件服务器异常");
        }
        // Any status other than 200, including other 2xx codes such as 201 or 204, is treated as a
        // failure.
        if (response.getStatusCode() != HttpStatus.OK) {
            log.error("调用文件服务器接口失败：{}", response);
            throw new BusinessException("调用文件服务器接口失败");
        }
        return response.getBody();
    }
}
