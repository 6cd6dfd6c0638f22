/*
 * Plain holder for the OSS settings: whether to fetch the IP file from OSS, the endpoint, the
 * access key pair, the bucket name and the charset of that file. Fields not set by a constructor
 * keep their defaults: OSS use on, the internal Shenzhen endpoint and GBK.
 */
package cn.melneria.whoisfront.util;

public class WhoisOssConfig {
    /**
     * Defaults to true, so a config built without the six-argument constructor or the setter uses
     * OSS.
     */
    private boolean isUseOssGetIpfile = true;
    private String endPoint = "oss-cn-shenzhen-internal.aliyuncs.com";
    private String accessKeyId;
    private String accessKeySecret;
    private String buckname;
    private String ossIpfileCharset = "GBK";

    public WhoisOssConfig(){}
    /**
     * Bucket name comes first, ahead of the key pair; endpoint, OSS use and charset keep their
     * defaults.
     */
    public WhoisOssConfig(String buckname, String accessKeyId, String accessKeySecret){
        this.buckname = buckname;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }
    /**
     * Endpoint comes first, then bucket and keys; OSS use and charset keep their defaults.
     */
    public WhoisOssConfig(String endPoint, String buckname, String accessKeyId, String accessKeySecret){
        this.endPoint = endPoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.buckname = buckname;
    }
    /**
     * Sets every field, so none of the defaults apply.
     */
    public WhoisOssConfig(boolean isUseOssGetIpfile, String endPoint, String buckname, String accessKeyId, String accessKeySecret, String ossIpfileCharset){
        this.isUseOssGetIpfile = isUseOssGetIpfile;
        this.endPoint = endPoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.buckname = buckname;
        this.ossIpfileCharset = ossIpfileCharset;
    }

    public boolean isUseOssGetIpfile() {
        return isUseOssGetIpfile;
    }

    public void setUseOssGetIpfile(boolean useOssGetIpfile) {
        isUseOssGetIpfile = useOssGetIpfile;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getBuckname() {
        return buckname;
    }

    public void setBuckname(String buckname) {
        this.buckname = buckname;
    }

    public String getOssIpfileCharset() {
        return ossIpfileCharset;
    }

    public void setOssIpfileCharset(String ossIpfileCharset) {
        this.ossIpfileCharset = ossIpfileCharset;
    }
}
