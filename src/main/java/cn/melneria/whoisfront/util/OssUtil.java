/*
 * Fetches files and listings from one OSS bucket through the shared client taken from Config. Both
 * static fields are read when the class is initialised, so Config.BUCKETNAME and Config.OSS_CLIENT
 * must be set before any method here is first called. downLatestFile finds the newest object under
 * the current year's folder, or under the previous year's, and reads it fully into memory via
 * getByteArrayFromOssFile. allPages gathers every page of a listing. Errors are printed and
 * swallowed, so callers see null or an empty string instead of an exception.
 */
package cn.melneria.whoisfront.util;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OssUtil {
    private static String buckname = Config.BUCKETNAME;
    private static OSS ossClient = Config.OSS_CLIENT;
    private static String fileFlagObjectName = "fileFlag/fileFlag.txt";
    /**
     * @Description 下载指定文件
     * @param objectKeyName 指定文name
     * @param localPath 文件要保存的本地路径
     **/
    public static void downFileToLocal(String objectKeyName, String localPath){
        try {
            ossClient.getObject(new GetObjectRequest(buckname, objectKeyName), new File(localPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * @Description 获取文件标识，读取oss中 fileFlag/fileFlag.txt 的第一行
     **/
    public static String getFileFlagFromOss(){
        // Returns empty when the flag object is missing or a call fails, and null when the object
        // exists but is empty, since readLine gives null at end of stream.
        String fileFlag = "";
        try {
            //判断fileFlag文件是否存在，如果不存在，返回空字符串
            boolean exists = ossClient.doesObjectExist(buckname, fileFlagObjectName);
            if(!exists){
                return fileFlag;
            }
            OSSObject ossObject = ossClient.getObject(buckname, fileFlagObjectName);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(ossObject.getObjectContent()))) {
                fileFlag = reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileFlag;
    }
    /**
     * @Description 下载最新的文件, 文件路径规则：yyyy/xxx
     * @return 返回文件流的字节数组
     **/
    public static byte[] downLatestFile() {
        try {
            ObjectListing objectListing = null;
            List<OSSObjectSummary> objectSummary = null;
            String downLoadObjectKeyName = null;
            // 1.获取最新的keyNamePrefix

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // 首先去指定年份查找gen的更新文件
            String keyNamePrefix = year+"" + "/";
            objectListing = ossClient.listObjects(buckname, keyNamePrefix);
            objectSummary = allPages(objectListing, keyNamePrefix);
            //未找到需要下载的文件，获取上一年的
            if (objectSummary == null || objectSummary.isEmpty()) {
                // Only one earlier year is tried; with both folders empty the method returns null.
                keyNamePrefix = --year+"" + "/";
                objectListing = ossClient.listObjects(buckname, keyNamePrefix);
                objectSummary = allPages(objectListing, keyNamePrefix);
                if (objectSummary == null || objectSummary.isEmpty()) {
                    return null;
                }
            }
            try {
                // Orders newest first by the numeric part after the first slash, so Y/105 comes
                // before Y/99, unlike a plain text order.
                Collections.sort(objectSummary, new Comparator<OSSObjectSummary>() {
                    @Override
                    public int compare(OSSObjectSummary o1, OSSObjectSummary o2) {
                        Long o2Date = Long.valueOf(o2.getKey().split("/")[1]);
                        Long o1Date = Long.valueOf(o1.getKey().split("/")[1]);
                        if(o2Date-o1Date>0){
                            return 1;
                        }else if(o2Date-o1Date<0){
                            return -1;
                        }else{
                            return 0;
                        }
                    }
                });
                // 获取gen最新的更新文件
                downLoadObjectKeyName = objectSummary.get(0).getKey();
            }catch (Exception e){
                // A key whose second segment is missing or not a number, such as the folder entry
                // Y/, makes the comparator throw; the fallback then takes the last summary in the
                // list's current order.
                SystemLog.log().info("--oss file use default sort, down the latest file!");
                downLoadObjectKeyName = objectSummary.get(objectSummary.size()-1).getKey();
            }
            // 2.下载最新的文件
            SystemLog.log().info("--download oss file:"+downLoadObjectKeyName);
            OSSObject ossObject = ossClient.getObject(buckname, downLoadObjectKeyName);
            // The stream is closed here after reading, because getByteArrayFromOssFile does not
            // close its input.
            try (InputStream inputStream = ossObject.getObjectContent()) {
                return getByteArrayFromOssFile(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * @Description 列举文件
     **/
    public static List<OSSObjectSummary> listObjects() {
        List<OSSObjectSummary> objectSummary = null;
        try {
            ObjectListing objectListing = ossClient.listObjects(buckname);
            objectSummary = allPages(objectListing, null);
            // If listing fails, the exception is printed and null is returned.
            for (OSSObjectSummary object : objectSummary) {
                SystemLog.log().info("\t" + object.getKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectSummary;
    }
    /**
     * @Description 列举结果分页返回，取完其后各页，返回全部文件
     **/
    private static List<OSSObjectSummary> allPages(ObjectListing objectListing, String keyNamePrefix) {
        // Adds each further page to the list from the first page. Each request uses the same
        // prefix and the previous page's next marker, until a page is not truncated. A null
        // prefix, as passed by listObjects, covers the whole bucket.
        List<OSSObjectSummary> objectSummary = objectListing.getObjectSummaries();
        while (objectListing.isTruncated()) {
            objectListing = ossClient.listObjects(new ListObjectsRequest(buckname).withPrefix(keyNamePrefix)
                    .withMarker(objectListing.getNextMarker()));
            objectSummary.addAll(objectListing.getObjectSummaries());
        }
        return objectSummary;
    }
    public static byte[] getByteArrayFromOssFile(InputStream input) {
        byte[] data = null;
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream()){
            byte[] buffer = new byte[1024];
            int len;
            // Loops until read returns -1, so a zero-length read does not end the copy; an
            // IOException yields null.
            while ((len = input.read(buffer)) > -1 ) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            data =  baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}
