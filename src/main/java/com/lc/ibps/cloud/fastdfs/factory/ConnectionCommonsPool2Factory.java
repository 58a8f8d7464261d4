package com.lc.ibps.cloud.fastdfs.factory;

import com.lc.ibps.cloud.fastdfs.config.CommonsPool2Config;
import com.lc.ibps.cloud.fastdfs.config.FastDFSConfig;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.TrackerServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * 分布式文件配置
 * @Title ConnectionCommonsPool2Factory.java
 * @Description ConnectionCommonsPool2Factory
 */
@Component
public class ConnectionCommonsPool2Factory {

	@Autowired
	private FastDFSConfig fastDFSConfig;

	@Autowired
	private CommonsPool2Config poolConfig;

	/**
	 * Logs under ConnectionFactory's name, so messages from this class appear under that logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionFactory.class);

	private GenericObjectPool<TrackerServer> pool = null;

	/**
	 *
	 * @Title: getConnection
	 * @Description: 获取连接
	 * @throws Exception
	 */
	public TrackerServer getConnection() throws Exception {
		// Lazy initialisation under this object's lock, so concurrent first calls build one pool
		// and run ClientGlobal.init once.
		synchronized (this) {
			if (pool == null) {
				// Global client settings must be loaded before the pool creates its first
				// TrackerServer, since connection creation reads them.
				initClientGlobal();
				this.initPool();
			}
		}
		TrackerServer trackerServer = null;
		int count = 0;
		// Each failure is logged and retried at once with no delay; after retryCount failures null
		// is returned rather than thrown.
		while (trackerServer == null && count < fastDFSConfig.getRetryCount()) {
			try {
				count++;
				trackerServer = pool.borrowObject();
			} catch (Exception e) {
				LOGGER.error("connectionCommonsPool2Factory.getConnection()错误", e);
			}
		}
		return trackerServer;
	}

	/**
	 *
	 * @Title: releaseConnection
	 * @Description: 释放连接
	 * @param client
	 */
	public void releaseConnection(TrackerServer client) {
		try {
			// Calling this before any getConnection leaves pool null; the resulting exception is
			// only logged.
			pool.returnObject(client);
		} catch (Exception e) {
			LOGGER.error("释放连接错误:", e);
		}
	}

	/**
	 * 初始化连接池
	 */
	private void initPool() {
		pool = new GenericObjectPool<>(new ConnectionFactory());
		pool.setTestOnBorrow(poolConfig.isTestOnBorrow());
		pool.setMaxTotal(poolConfig.getMaxTotal());
		pool.setMaxIdle(poolConfig.getMaxIdle());
		pool.setMinIdle(poolConfig.getMinIdle());
		pool.setTimeBetweenEvictionRunsMillis(poolConfig.getTimeBetweenEvictionRunsMillis());
		pool.setMinEvictableIdleTimeMillis(poolConfig.getMinEvictableIdleTimeMillis());
		pool.setMaxWaitMillis(poolConfig.getMaxWaitMillis());
	}

	/**
	 *
	 * @Title: initClientGlobal
	 * @Description: 根据配置文件初始化全局配置
	 * @throws Exception 异常
	 */
	private void initClientGlobal() throws Exception {
		Resource resource = new ClassPathResource(fastDFSConfig.getConfigPath());
		// A plain file on disk is passed by its absolute path; inside a packaged jar, where getFile
		// throws, the client looks the path up on the classpath itself.
		String configFile = resource.isFile() ? resource.getFile().getAbsolutePath() : fastDFSConfig.getConfigPath();
		ClientGlobal.init(configFile);
	}

}
