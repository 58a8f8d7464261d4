package com.lc.ibps.cloud.fastdfs.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * FastDFS配置
 * @Title FastDFSConfig.java
 * @Description FastDFSConfig
 */
@Configuration
@ConfigurationProperties("fastdfs.common")
public class FastDFSConfig {

	/**
	 * Resolved on the classpath; from inside a packaged jar, the client reads a file at the same
	 * relative path in the working directory first.
	 */
	private static final String DEFAULT_PATH = "config/fdfs_client.conf";

	/**
	 * Unit is not enforced here; nothing in this code reads the value.
	 */
	private static final long  DEFAULT_EXPIRE_TIME = 600L;

	/**
	 * Upper bound on borrow attempts per getConnection; zero or less means no attempt and a null
	 * connection.
	 */
	private static final int DEFAULT_RETRY_COUNT = 5;

	/**
	 * 配置文件路径
	 */
	private String configPath = DEFAULT_PATH;

	/**
	 * 设置文件过期时间
	 */
	private long expireTime = DEFAULT_EXPIRE_TIME;

	/**
	 * 重试次数
	 */
	private int retryCount = DEFAULT_RETRY_COUNT;

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getConfigPath() {
		return configPath;
	}

	public void setConfigPath(String configPath) {
		this.configPath = configPath;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
}
