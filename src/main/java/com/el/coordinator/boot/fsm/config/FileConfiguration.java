/*
 * Spring configuration that wires up the file service. It picks a storage backend from
 * `FileConfigProperties` and builds `FileServiceImpl` from that storage, a handler, and validator
 * and child-processor lists. Caller-supplied entries in those lists get the built-in ones
 * appended. It also provides a REST-backed `FsmTmplSupport`, the import/export factories, a
 * `RedisTemplate` and a task thread pool. The remote storage and `FsmTmplSupport` each build their
 * own `RestTemplate` from two shared helpers: one for the HTTP client with timeouts, one for the
 * JSON date format.
 */
package com.el.coordinator.boot.fsm.config;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;

import com.el.coordinator.boot.fsm.common.StorageEnum;
import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.child.ThumbnailImageProcessor;
import com.el.coordinator.boot.fsm.config.handler.Handlable;
import com.el.coordinator.boot.fsm.config.handler.SimpleFileHandler;
import com.el.coordinator.boot.fsm.config.validator.BlockSuffixValidator;
import com.el.coordinator.boot.fsm.config.validator.FileSizeValidator;
import com.el.coordinator.boot.fsm.config.validator.Validatable;
import com.el.coordinator.boot.fsm.controller.DataChannelController;
import com.el.coordinator.boot.fsm.controller.FileController;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.boot.fsm.service.impl.DataImportServiceImpl;
import com.el.coordinator.boot.fsm.service.impl.FileServiceImpl;
import com.el.coordinator.boot.fsm.service.impl.exportstrategy.ExportStrategyDelegate;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.service.storage.local.LocalFileStorageServiceImpl;
import com.el.coordinator.boot.fsm.service.storage.remote.RemoteFileStorageServiceImpl;
import com.el.coordinator.boot.fsm.support.DataExportServiceFactory;
import com.el.coordinator.boot.fsm.support.DataImportServiceFactory;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

/**
 * FileConfiguration - 文件服务配置
 *
 */
@Configuration
@EnableConfigurationProperties(FileConfigProperties.class)
@Import({FileController.class, DataChannelController.class, DataImportServiceImpl.class, ExportStrategyDelegate.class})
public class FileConfiguration<T> {

    private static final Logger log = LoggerFactory.getLogger(FileConfiguration.class);

    private final FileConfigProperties fileConfigProperties;
    // Source of caller-provided validators and child processors. A non-empty list it returns is
    // appended to in place, so it has to be modifiable.
    private final ElFsmConfigurationCustomizer<T> configurationCustomizer;


    public FileConfiguration(FileConfigProperties fileConfigProperties, ElFsmConfigurationCustomizer<T> configurationCustomizer) {
        this.fileConfigProperties = fileConfigProperties;
        this.configurationCustomizer = configurationCustomizer;
    }

    // Runs only when the application defines no `FileStorageService` of its own. A null storage
    // type fails startup. `CUSTOMIZE` also fails, because that setting promises a custom bean that
    // was not found. `LOCAL` gives local storage, and every other value falls through to remote
    // storage.
    @Bean
    @ConditionalOnMissingBean(FileStorageService.class)
    public FileStorageService<T> fileStorageService() {
        StorageEnum storageEnum = fileConfigProperties.getStorageType();
        if (storageEnum == null) {
            throw new IllegalArgumentException("文件服务配置有误，storageType不能为空");
        }
        if (storageEnum == StorageEnum.CUSTOMIZE) {
            throw new IllegalArgumentException("文件服务配置有误，未发现有效的FileStorageService的bean");
        }
        if (storageEnum == StorageEnum.LOCAL) {
            return createLocalStorageService();
        }
        return createRemoteStorageService();
    }

    // Default handler, skipped when another `Handlable` bean exists.
    @Bean
    @ConditionalOnMissingBean(Handlable.class)
    public Handlable<T> simpleFileHandler() {
        return new SimpleFileHandler<>();
    }

    // Combines whichever storage and handler beans won the conditional checks above with the
    // validator and processor chains built below.
    @Bean
    public FileService<T> fileService(FileStorageService<T> fileStorageService,
                                      Handlable<T> handlable) {
        // 初始化 validates
        List<Validatable<T>> validatableList = createValidatableList();
        // 初始化 children
        List<ChildProcessor<T>> childProcessorList = createChildProcessorList();

        return new FileServiceImpl<>(fileConfigProperties, fileStorageService, validatableList, childProcessorList, handlable);
    }

    // On context close, Spring calls `shutdown` on the returned support object. Only `serverUrl`
    // is required here, not `projectFlag` as for remote storage.
    @Bean(destroyMethod = "shutdown")
    public FsmTmplSupport fsmTmplSupport(RedisTemplate<Object, Object> redisTemplate) {
        FileConfigProperties.StorageRemote configProperties = fileConfigProperties.getRemote();
        Assert.notBlank(configProperties.getServerUrl(), "文件服务配置失败，serverUrl不能为空");
        // 生产RestTemplate
        ClientHttpRequestFactory clientHttpRequestFactory = this.getClientHttpRequestFactory(configProperties);
        // The root URI makes relative request paths resolve under the server. For example, with
        // `serverUrl` S, the path "/x" becomes S + "/coordinator/el-fsm-service/x".
        RestTemplate restTemplate = new RestTemplateBuilder().
                requestFactory(() -> clientHttpRequestFactory).
                rootUri(configProperties.getServerUrl() + "/coordinator/el-fsm-service").
                customizers(this.restTemplateCustomizer()).build();

        return new FsmTmplSupport(restTemplate, redisTemplate);
    }

    @Bean
    public DataImportServiceFactory dataImportServiceFactory(List<DataImport<?>> dataImportList) {
        return new DataImportServiceFactory(dataImportList);
    }

    @Bean
    public DataExportServiceFactory dataExportServiceFactory(List<DataExport<?, ?>> dataExportList) {
        return new DataExportServiceFactory(dataExportList);
    }

    // Skipped when a bean named `redisTemplate` already exists. Keys are written as plain strings.
    // Values keep `RedisTemplate`'s default serializer, which is JDK serialization when none is
    // set.
    @Bean
    @ConditionalOnMissingBean(name = "redisTemplate")
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory);

        template.setKeySerializer(new StringRedisSerializer());
        return template;
    }

    // Pool sizes and queue capacity come from the thread properties.
    @Bean("yst_el_taskExecutor")
    @ConditionalOnMissingBean(name = "yst_el_taskExecutor")
    public ThreadPoolTaskExecutor taskExecutor() {
        FileConfigProperties.Thread config = fileConfigProperties.getThread();
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(config.getCoreThread());
        executor.setMaxPoolSize(config.getMaxThread());
        executor.setQueueCapacity(config.getQueueSize());
        // Threads above the core size are released after 300 idle seconds.
        executor.setKeepAliveSeconds(300);
        // On shutdown, tasks still queued are not awaited.
        executor.setWaitForTasksToCompleteOnShutdown(false);
        executor.setThreadNamePrefix("yst_el_file_task-");
        // When the pool is at its maximum and the queue is full, the submitting thread runs the
        // task itself. Callers are slowed down rather than getting a rejection.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    // Builds an Apache HttpClient-based request factory shared by every `RestTemplate` this class
    // creates.
    private ClientHttpRequestFactory getClientHttpRequestFactory(FileConfigProperties.StorageRemote configProperties) {
        // 基于HttpClient, 校验HTTPS证书及主机名
        SSLConnectionSocketFactory sslConnectionSocketFactory = null;
        try {
            // SSL上下文和 信任策略
            SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
            // A null key store and a null trust strategy mean the JVM's default trust material is
            // used. Server certificates are therefore checked against the standard CA set, and the
            // socket factory keeps its default hostname verification.
            sslContextBuilder.loadTrustMaterial((KeyStore) null, null);
            sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContextBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // httpClient
        HttpClientBuilder httpClientBuilder = HttpClients.custom();
        httpClientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);
        // requestFactory
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClientBuilder.build());
        // `Duration` values are converted to whole milliseconds and narrowed to int. For example,
        // a 30-second connect timeout becomes 30000.
        requestFactory.setConnectTimeout((int) configProperties.getServerConnectTimeout().toMillis());
        requestFactory.setReadTimeout((int) configProperties.getServerReadTimeout().toMillis());
        return requestFactory;
    }

    // Builds one `ObjectMapper` per call and returns a customizer that installs it into a
    // template's JSON converter. Date-times are read and written as "yyyy-MM-dd HH:mm:ss" and
    // dates as "yyyy-MM-dd", which both sides of the remote calls must agree on.
    private RestTemplateCustomizer restTemplateCustomizer() {
        ObjectMapper objectMapper = new ObjectMapper();
        JavaTimeModule javaTimeModule = new JavaTimeModule();
        javaTimeModule.addDeserializer(LocalDateTime.class,
                new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        javaTimeModule.addSerializer(LocalDateTime.class,
                new LocalDateTimeSerializer(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        javaTimeModule.addDeserializer(LocalDate.class,
                new LocalDateDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        javaTimeModule.addSerializer(LocalDate.class,
                new LocalDateSerializer(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        objectMapper.registerModule(javaTimeModule);
        // Lets responses carry fields the local DTOs don't declare without failing
        // deserialization.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        // Only the first Jackson converter found gets the custom mapper, and the loop returns
        // right after. Appending a new converter happens only when the template has none, so the
        // converter order is otherwise left as it was.
        return restTemplate -> {
            List<HttpMessageConverter<?>> httpMessageConverters = restTemplate.getMessageConverters();
            // 替换消息转换器
            for (HttpMessageConverter<?> convert : httpMessageConverters) {
                if (convert instanceof MappingJackson2HttpMessageConverter) {
                    MappingJackson2HttpMessageConverter jsonConverter = (MappingJackson2HttpMessageConverter) convert;
                    jsonConverter.setObjectMapper(objectMapper);
                    return;
                }
            }
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter(objectMapper));
        };
    }

    // Local storage gets only the local section of the properties.
    private FileStorageService<T> createLocalStorageService() {
        return new LocalFileStorageServiceImpl<>(fileConfigProperties.getLocal());
    }

    // Remote storage needs both `serverUrl` and `projectFlag`. A blank value fails bean creation
    // with Hutool's `IllegalArgumentException`. This template has no root URI, so the storage
    // implementation must build full URLs itself.
    private FileStorageService<T> createRemoteStorageService() {
        FileConfigProperties.StorageRemote configProperties = fileConfigProperties.getRemote();
        Assert.notBlank(configProperties.getServerUrl(), "文件服务配置失败，serverUrl不能为空");
        Assert.notBlank(configProperties.getProjectFlag(), "文件服务配置失败，projectFlag不能为空");
        // 生产RestTemplate
        ClientHttpRequestFactory clientHttpRequestFactory = this.getClientHttpRequestFactory(configProperties);
        RestTemplate restTemplate = new RestTemplateBuilder().
                requestFactory(() -> clientHttpRequestFactory).
                customizers(this.restTemplateCustomizer()).build();
        return new RemoteFileStorageServiceImpl<>(fileConfigProperties.getRemote(), restTemplate);
    }

    // A null or empty customizer result is replaced by a fresh list. Caller validators therefore
    // always come first, followed by the file-size check and then the blocked-suffix check.
    private List<Validatable<T>> createValidatableList() {
        List<Validatable<T>> validatableList = ObjectUtil.defaultIfNull(configurationCustomizer.getValidators(), Collections.emptyList());
        if (CollUtil.isEmpty(validatableList)) {
            validatableList = new ArrayList<>(8);
        }
        // 文件大小
        validatableList.add(new FileSizeValidator(fileConfigProperties));

        // 不允许文件类型
        validatableList.add(new BlockSuffixValidator(fileConfigProperties));

        return validatableList;
    }

    // Same pattern as the validators: a null or empty customizer list becomes a new list, and the
    // thumbnail processor is always appended last.
    private List<ChildProcessor<T>> createChildProcessorList() {
        List<ChildProcessor<T>> processorList = ObjectUtil.defaultIfNull(configurationCustomizer.getChildProcessors(), Collections.emptyList());
        if (CollUtil.isEmpty(processorList)) {
            processorList = new ArrayList<>(8);
        }
        // 图片缩略图
        processorList.add(new ThumbnailImageProcessor());

        return processorList;
    }

}
