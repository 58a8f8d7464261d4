package com.lc.ibps.cloud.fastdfs.example;

import com.lc.ibps.cloud.fastdfs.client.FastDFSClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

/**
 * The example: an application that uses this library. Given a file's path, it uploads the file
 * with its name as metadata, prints the id, metadata and file info, downloads it and deletes it.
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps.cloud.fastdfs")
public class ExampleApplication {

	public static void main(String[] args) throws Exception {
		ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class);
		FastDFSClient client = context.getBean(FastDFSClient.class);
		// args[0] is required. Without it this line throws ArrayIndexOutOfBoundsException.
		Path path = Paths.get(args[0]);
		String name = path.getFileName().toString();
		// report.pdf, for example, uploads with extension pdf and metadata name=report.pdf. A name
		// without a dot gives a null extension.
		String fileId = client.uploadFile(Files.readAllBytes(path), StringUtils.getFilenameExtension(name),
				Collections.singletonMap("name", name));
		System.out.println("id: " + fileId);
		System.out.println("metadata: " + client.getFileMetadata(fileId));
		System.out.println("info: " + client.getFileInfo(fileId));
		System.out.println("downloaded: " + client.downloadFile(fileId).length + " bytes");
		// Prints the status, 0 on success. The file is deleted so a run leaves nothing stored.
		System.out.println("delete: " + client.deleteFile(fileId));
		context.close();
	}
}
