/*
 * Wraps FastDFS storage operations behind a Spring bean. Each public method takes a tracker
 * connection from the shared pool factory and builds a fresh StorageClient1 over it. It runs one
 * library call and returns the connection in a finally block. Upload and metadata methods first
 * turn their String maps into NameValuePair arrays through convert. There, a null or empty map
 * becomes null.
 */
package com.lc.ibps.cloud.fastdfs.client;

import com.lc.ibps.cloud.fastdfs.factory.ConnectionCommonsPool2Factory;

import java.util.HashMap;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 分布式文件系统
 * 文件上传，存储，获取工具类
 * @Title FastDFSClient.java
 * @Description FastDFSClient
 */
@Component
public class FastDFSClient {

	/**
	 * This pool is shared by every method. Each call does one getConnection and one
	 * releaseConnection, so connections are held only for the length of a single operation.
	 */
	@Autowired
    private ConnectionCommonsPool2Factory connPoolFactory;

	/**
	 *
	 * @Title: uploadFile
	 * @Description: 上传文件
	 * @return 回文件id
	 */
	public String uploadFile(byte[] buff, String extensionName) throws Exception {
		// Passing null metadata makes convert return null, so the file is stored with no metadata.
		return uploadFile(buff, extensionName, null);
	}

	/**
	 *
	 * @Title: uploadFile
	 * @Description: 上传文件
	 * @param metaList
	 *            meta信息
	 * @return 回文件id
	 */
	public String uploadFile(byte[] buff, String extensionName, Map<String, String> metaList) throws Exception {
		// The connection goes back to the pool whether or not the upload succeeds. A null from
		// getConnection after all retries is passed straight to StorageClient1.
		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			// With a null storage server, StorageClient1 has no fixed node and works through the
			// tracker connection to reach storage.
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
			NameValuePair[] nameValuePairs = convert(metaList);
			// The id returned here is the kind the fileId parameters of the other methods in this
			// class expect.
			return storageClient.upload_file1(buff, extensionName, nameValuePairs);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	/**
	 *
	 * @Title: getFileMetadata
	 * @Description: 获取文件附加参数
	 */
	public Map<String, String> getFileMetadata(String fileId) throws Exception {
		TrackerServer trackerServer = connPoolFactory.getConnection();
		// This is declared outside the try so the map is built after the connection has already
		// gone back to the pool.
		NameValuePair[] metaList;
		try {
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
			metaList = storageClient.get_metadata1(fileId);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
		// A null from get_metadata1 comes back as null, not as an empty map, so callers must check
		// for it.
		if (metaList != null) {
			HashMap<String, String> map = new HashMap<String, String>(metaList.length);
			for (NameValuePair metaItem : metaList) {
				// Duplicate names collapse with the last one kept. For example, pairs (a,1) then
				// (a,2) give {a=2}.
				map.put(metaItem.getName(), metaItem.getValue());
			}
			return map;
		} else {
			return null;
		}
	}

	/**
	 *
	 * @Title: deleteFile
	 * @Description: 删除文件
	 * @return 0为成功，非0为失败
	 */
	public int deleteFile(String fileId) throws Exception {
		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
			// The connection is still released when delete_file1 throws, because the return sits
			// inside the try.
			return storageClient.delete_file1(fileId);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	/**
	 *
	 * @Title: downloadFile
	 * @Description: 下载文件
	 */
	public byte[] downloadFile(String fileId) throws Exception {
		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
			// The whole file is read into one byte array in memory, so large files need enough
			// heap.
			return storageClient.download_file1(fileId);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	/**
	 *
	 * @Title: getFileInfo
	 * @Description: 获取文件信息
	 */
	public FileInfo getFileInfo(String fileId) throws Exception {
		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
			// The result comes straight from the library, and nothing here checks it for null.
			return storageClient.get_file_info1(fileId);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	/**
	 * @Title: uploadAppenderFile
	 * @Description: 上传可续传文件
	 * @throws Exception
	 */
	public String uploadAppenderFile(byte[] fileBuff, String extensionName, Map<String, String> metaList) throws Exception {

		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);

			NameValuePair[] nameValuePairs = convert(metaList);
			// The returned id names an appender file, which is the kind of id appendFile can later
			// add bytes to.
			return storageClient.upload_appender_file1(fileBuff, extensionName, nameValuePairs);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	/**
	 *
	 * @Title: uploadAppenderFile
	 * @Description: 上传可续传文件到指定组
	 * @param group_name
	 *            组名
	 * @throws Exception
	 */
	public String uploadAppenderFile(String group_name, byte[] fileBuff, String extensionName, Map<String, String> metaList) throws Exception {

		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);

			NameValuePair[] nameValuePairs = convert(metaList);
			// This works the same as the overload above, except that the target group is named
			// instead of left to the tracker.
			return storageClient.upload_appender_file1(group_name, fileBuff, extensionName, nameValuePairs);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	/**
	 *
	 * @Title: convert
	 * @Description: 数据转换
	 */
	private NameValuePair[] convert(Map<String, String> metaList) {
		NameValuePair[] nameValuePairs = null;
		// Both null and empty maps skip the array and return null. A map {k=v} gives a one-element
		// array.
		if (!(metaList == null || metaList.isEmpty())) {
			nameValuePairs = new NameValuePair[metaList.size()];
			int index = 0;
			for (Map.Entry<String, String> entry : metaList.entrySet()) {
				// Array order follows the map's iteration order, which for a HashMap is
				// unspecified.
				nameValuePairs[index++] = new NameValuePair(entry.getKey(), entry.getValue());
			}
		}
		return nameValuePairs;
	}

	/**
	 *
	 * @Title: appendFile
	 * @Description: 续传上传
	 * @throws Exception
	 */
	public int appendFile(String filePath, byte[] buff) throws Exception {
		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
			// filePath is an id from uploadAppenderFile. The int result is the library's status
			// code.
			return storageClient.append_file1(filePath, buff);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	/**
	 *
	 * @Title: setMetadata
	 * @Description: 设置参数值
	 * @throws Exception
	 */
	public int setMetadata(String fileId, Map<String, String> metaList) throws Exception {
		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			StorageServer storageServer = null;
			StorageClient1 storageClient = new StorageClient1(trackerServer, storageServer);
			NameValuePair[] nameValuePairs = convert(metaList);
			// The MERGE flag adds or overwrites only the given names and leaves the file's other
			// metadata in place. An empty map converts to null pairs.
			return storageClient.set_metadata1(fileId, nameValuePairs, ProtoCommon.STORAGE_SET_METADATA_FLAG_MERGE);
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

}
