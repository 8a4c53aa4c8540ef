package io.github.eldarix.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读取工具。
 */
public class FileUtils {
    /**
     * 读取文件的全部文本。
     *
     * @param path    文件路径，相对路径从当前目录算起
     * @param charset 文本编码，如 utf-8
     */
    public static String readAllText(String path, String charset) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), charset);
    }
}
