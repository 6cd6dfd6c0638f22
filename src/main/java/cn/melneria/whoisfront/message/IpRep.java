/*
 * Replacement rule that maps an area id to a replacement province, city and area code, and writes
 * itself as an XML element using the attribute keys below. reRegion starts empty and changes only
 * through setReAreaInfo.
 */
package cn.melneria.whoisfront.message;

import org.apache.commons.lang.StringEscapeUtils;

public class IpRep {

    // 备注类型
    public static final String NOTE_TYPE_IP_REP = "ipRep";

    // note元素属性的KEY
    public static final String AREA_ID = "aId";
    public static final String REP_PROVINCE = "rePro";
    public static final String REP_CITY = "reCity";
    public static final String REP_AREA_ID = "reAId";

    private int areaId;
    private String reProvince;
    private String reCity;
    private String reRegion = "";
    private int reAreaCode;

    public IpRep(int areaId, String reProvince, String reCity, int reAreaCode) {
        this.areaId = areaId;
        this.reProvince = reProvince;
        this.reCity = reCity;
        this.reAreaCode = reAreaCode;
    }

    /**
     * Replaces the names only; the ids given to the constructor stay as they were.
     */
    public void setReAreaInfo(String reProvince, String reCity, String reRegion) {
        this.reProvince = reProvince;
        this.reCity = reCity;
        this.reRegion = reRegion;
    }

    /**
     * Writes four attributes and an empty body, then a newline, for example <ipRep aId="5"
     * rePro="P" reCity="C" reAId="7"></ipRep>. reRegion is not written, so it is lost in this
     * form.
     */
    public static String genXmlElement(IpRep ipRep) {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(NOTE_TYPE_IP_REP);
        sb.append(" ").append(AREA_ID).append("=\"").append(ipRep.areaId)
                .append("\"");
        sb.append(" ").append(REP_PROVINCE).append("=\"")
                .append(StringEscapeUtils.escapeXml(ipRep.reProvince)).append("\"");
        sb.append(" ").append(REP_CITY).append("=\"").append(StringEscapeUtils.escapeXml(ipRep.reCity))
                .append("\"");
        sb.append(" ").append(REP_AREA_ID).append("=\"")
                .append(ipRep.reAreaCode).append("\"");
        sb.append(">");
        sb.append("</").append(NOTE_TYPE_IP_REP).append(">\n");
        return sb.toString();
    }

    public int getAreaId() {
        return areaId;
    }

    public String getReProvince() {
        return reProvince;
    }

    public String getReCity() {
        return reCity;
    }

    public int getReAreaCode() {
        return reAreaCode;
    }

    /**
     * Prints both ids and the province and city, but not reRegion.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("{").append("areaId:").append(areaId).append(",")

                .append("reProvince:").append(reProvince).append(",")

                .append("reCity:").append(reCity).append(",")

                .append("reAreaId:").append(reAreaCode).append("}");

        return sb.toString();
    }
}
