/*
 * File helpers: an existence test that treats a null path as missing, and two overloads that open
 * a data zip from a path or from bytes and pass the stream to StartupForCs.getInputFromZipFile.
 */
package cn.melneria.whoisfront.util;

import cn.melneria.whoisfront.publisher.StartupForCs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileTools {

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 数据压缩包中第一个文件（XML）的输入流
	 */
	public static BufferedInputStream getInputFromZipFile(String fileName) throws IOException {
		// The FileInputStream is not closed here; it passes into the returned stream.
		return StartupForCs.getInputFromZipFile(new FileInputStream(fileName));
	}

	public static BufferedInputStream getInputFromZipFile(byte[] data) throws IOException {
		return StartupForCs.getInputFromZipFile(new ByteArrayInputStream(data));
	}
}
