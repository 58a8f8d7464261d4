/*
 * Holds the FastDFS connection pool settings, which Spring binds from properties under the prefix
 * fastdfs.pool, so a key such as fastdfs.pool.max-total reaches its field through the matching
 * setter. Each field starts at the commons-pool2 default, and the Duration defaults are turned
 * into milliseconds. testOnBorrow is the one exception: it starts as true.
 */
package com.lc.ibps.cloud.fastdfs.config;

import org.apache.commons.pool2.impl.BaseObjectPoolConfig;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 连接池配置
 * @Title CommonsPool2Config.java
 * @Description CommonsPool2Config
 */
@Configuration
@ConfigurationProperties("fastdfs.pool")
public class CommonsPool2Config {

	/**
	 * 借出时校验连接
	 */
	private boolean testOnBorrow = true;

	/**
	 * 最大连接数
	 */
	private int maxTotal = GenericObjectPoolConfig.DEFAULT_MAX_TOTAL;

	/**
	 * 最大空闲连接数
	 */
	private int maxIdle = GenericObjectPoolConfig.DEFAULT_MAX_IDLE;

	/**
	 * 最小空闲连接数
	 */
	private int minIdle = GenericObjectPoolConfig.DEFAULT_MIN_IDLE;

	/**
	 * 空闲连接检测周期（毫秒），负数不检测
	 */
	private long timeBetweenEvictionRunsMillis = BaseObjectPoolConfig.DEFAULT_DURATION_BETWEEN_EVICTION_RUNS.toMillis();

	/**
	 * 连接最小空闲时间（毫秒）
	 */
	private long minEvictableIdleTimeMillis = BaseObjectPoolConfig.DEFAULT_MIN_EVICTABLE_IDLE_DURATION.toMillis();

	/**
	 * 获取连接最大等待时间（毫秒），负数一直等待
	 */
	private long maxWaitMillis = BaseObjectPoolConfig.DEFAULT_MAX_WAIT.toMillis();

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public int getMaxTotal() {
		return maxTotal;
	}

	/**
	 * fastdfs.pool.max-total binds here. ConnectionCommonsPool2FactoryTest sets it to 1, so a
	 * second borrow made while the first connection is still out finds the pool exhausted.
	 */
	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public long getMaxWaitMillis() {
		return maxWaitMillis;
	}

	/**
	 * fastdfs.pool.max-wait-millis binds here. The factory test sets 200, so each attempt to
	 * borrow from an exhausted pool waits a bounded time instead of blocking.
	 */
	public void setMaxWaitMillis(long maxWaitMillis) {
		this.maxWaitMillis = maxWaitMillis;
	}
}
