/*
 * Builds pooled tracker connections for commons-pool2. create opens a tracker connection and asks
 * it for a storage node. If no storage node is offered, create closes the socket and yields null.
 * makeObject wraps whatever create returns. destroyObject closes a non-null connection's socket,
 * and validateObject runs an active test on the socket, returning false on IOException.
 */
package com.lc.ibps.cloud.fastdfs.factory;

import java.io.IOException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @Title ConnectionFactory.java
 * @Description 连接工厂类
 */
public class ConnectionFactory extends BasePooledObjectFactory<TrackerServer> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionFactory.class);

	@Override
	public TrackerServer create() throws Exception {
		TrackerClient trackerClient = new TrackerClient();
		TrackerServer trackerServer = trackerClient.getConnection();
		if (trackerServer != null) {
			// 无可用存储节点时关闭连接，不放入连接池
			if (trackerClient.getStoreStorage(trackerServer) == null) {
				try {
					trackerServer.getSocket().close();
				} catch (Exception e1) {
					LOGGER.error("ConnectionFactory creat()", e1);
				}
				// Failures while closing are logged but not thrown, so create still returns null.
				trackerServer = null;
			}
		}
		return trackerServer;
	}

	@Override
	public PooledObject<TrackerServer> wrap(TrackerServer trackerServer) {
		return new DefaultPooledObject<>(trackerServer);
	}

	@Override
	public PooledObject<TrackerServer> makeObject() throws Exception {
		return wrap(create());
	}

	@Override
	public void destroyObject(PooledObject<TrackerServer> p) throws Exception {
		try {
			TrackerServer obj = p.getObject();
			if (obj != null) {
				obj.getSocket().close();
				LOGGER.info("关闭trackerServer正常");
			}
		} catch (IOException e) {
			LOGGER.error("关闭trackerServer异常", e);
		}

	}

	@Override
	public boolean validateObject(PooledObject<TrackerServer> p) {
		TrackerServer trackerServer = p.getObject();
		try {
			return ProtoCommon.activeTest(trackerServer.getSocket());
		} catch (IOException e) {
			LOGGER.error("验证trackerServer异常", e);
			return false;
		}
	}
}
