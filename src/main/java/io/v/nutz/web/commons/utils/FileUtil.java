/*
 * File helpers that delegate to Hutool: zip the contents of a directory, or delete a file or
 * directory recursively.
 */
package io.v.nutz.web.commons.utils;

import cn.hutool.core.util.ZipUtil;

import java.io.File;

public class FileUtil {

    /**
     * 把 srcDir 目录下的文件压缩为 aimsDir/aimsName
     */
    public static File compressToZip(String srcDir, String aimsDir, String aimsName) {
        // false leaves srcDir itself out of the archive, so its files sit at the top level of the
        // zip.
        return ZipUtil.zip(new File(aimsDir, aimsName), false, new File(srcDir));
    }

    /**
     * 删除文件或目录(含其下所有文件)
     */
    public static boolean deleteDir(File dir) {
        return cn.hutool.core.io.FileUtil.del(dir);
    }
}
