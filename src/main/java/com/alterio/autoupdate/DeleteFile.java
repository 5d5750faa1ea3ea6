package com.alterio.autoupdate;

import java.io.File;

/**
 * 按通配符删除文件，如 "dir/*.zip"
 */
public class DeleteFile {

	public static void deleteFileWithSign(String pathWithSign) {
		File f = new File(pathWithSign);
		File dir = f.getParentFile();
		// A bare name with no directory part deletes nothing.
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		// 通配符只在文件名部分：* 为任意字符
		String regex = java.util.regex.Pattern.quote(f.getName()).replace("*", "\\E.*\\Q");
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().matches(regex)) {
				file.delete();
			}
		}
	}
}
