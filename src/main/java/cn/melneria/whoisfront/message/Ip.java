/*
 * Serializable IP range record: start and end as longs, an area code and a location text, plus
 * province, city and region names that setArea fills in later. genTxt writes one comma-separated
 * line per range and genIp parses such a line back, so both must keep the same four-field layout.
 * The naming methods then build display strings from the area parts.
 */
package cn.melneria.whoisfront.message;

import cn.melneria.whoisfront.util.SystemLog;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Ip implements Serializable {

    private static final long serialVersionUID = 5409637955940060442L;

    // 备注类型
    public static final String NOTE_TYPE_IP = "ip";
    public static final String IP_START = "st";
    public static final String IP_END = "en";
    public static final String AREA_ID = "aId";
    public static final String LOCATION = "loc";
    public static final String NO_PROVINCE = "noprovince";
    public static final String NO_CITY = "nocity";

    public static final String FIELD_SEP = ",";
    /**
     * Four fields: three runs of digits, then a last field with no commas, anchored to the whole
     * line.
     */
    public static final Pattern pattern = Pattern
            .compile("^(\\d+),(\\d+),(\\d+),([^,]*)$");

    private long ipStart;
    private long ipEnd;
    private int areaCode;
    private String location;

    private String province;
    private String city;
    private String region;

    /**
     * Error text that is carried only through setErr and getErr; toString leaves it out.
     */
    private String err;

    public Ip(long ipStart, long ipEnd, int areaCode, String location) {
        this.ipStart = ipStart;
        this.ipEnd = ipEnd;
        this.areaCode = areaCode;
        this.location = location;
    }

    public void setArea(String province, String city, String region) {
        this.province = province;
        this.city = city;
        this.region = region;
    }

    /**
     * Unlike the three-argument form, this one also replaces the area code that was parsed from
     * the line.
     */
    public void setArea(int areaCode, String province, String city,
                        String region) {
        this.areaCode = areaCode;
        this.province = province;
        this.city = city;
        this.region = region;
    }

    public static String genTxt(Ip ip) {
        StringBuffer sb = new StringBuffer();
        // Commas in location become spaces so the line still has exactly four fields for the
        // pattern; range 1 to 255, area 5 and location a,b give 1,255,5,a b and a newline.
        sb.append(ip.ipStart).append(FIELD_SEP).append(ip.ipEnd)
                .append(FIELD_SEP).append(ip.areaCode).append(FIELD_SEP)
                .append(ip.location.replaceAll(FIELD_SEP, " ")).append("\n");
        return sb.toString();
    }

    public static Ip genIp(String pLine) {
        // Returns null for null or empty input, for a line the pattern rejects, and for numbers
        // that overflow; for example, an area id of 99999999999 fails Integer.parseInt and is
        // caught below.
        if (pLine == null || pLine.length() == 0) {
            return null;
        }
        try {
            Matcher matcher = pattern.matcher(pLine);
            if (matcher.find()) {

                long ipStart = Long.parseLong(matcher.group(1)); // ip_start
                long ipEnd = Long.parseLong(matcher.group(2)); // ip_end
                int areaId = Integer.parseInt(matcher.group(3)); // areaid
                String location = matcher.group(4); // location

                Ip ip = new Ip(ipStart, ipEnd, areaId, location);

                return ip;
            }
            // Both failure paths log the whole line, so malformed input shows up in the error log.
            SystemLog.log().error("genIp error1, pLine:" + pLine);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            SystemLog.log().error("genIp error2, pLine:" + pLine);
            return null;
        }
    }

    public String getFullLocation() {
        return getFullLocation(0);
    }

    /**
     * Levels 1 to 3 concatenate that many parts with no separator; any other level, 0 included,
     * adds all three plus a space and the location. Parts that setArea has not yet set are null
     * and print as null.
     */
    public String getFullLocation(int level) {
        String ret = "";
        if (level == 1) {
            ret = province;
        } else if (level == 2) {
            ret = province + city;
        } else if (level == 3) {
            ret = province + city + region;
        } else {
            ret = province + city + region + " " + location;
        }
        return ret;
    }

    /**
     * Unlike getFullLocation, this joins the parts with the separator and skips an empty city or
     * region; P, "", R at level 3 with > gives P>R. Levels outside 1 to 3 leave the result empty,
     * and any blank result becomes the fixed fallback label.
     */
    public String getFullName(String seperator, int level) {
        String ret = "";
        if (level == 1) {
            ret = this.province;
        } else if (level == 2) {
            ret = this.province
                    + ("".equals(this.city) ? "" : (seperator + this.city));
        } else if (level == 3) {
            ret = this.province
                    + ("".equals(this.city) ? "" : (seperator + this.city))
                    + ("".equals(this.region) ? "" : (seperator + this.region));
        }
        if (StringUtils.isBlank(ret)) {
            ret = "局域网";
        }
        return ret;
    }

    public long getIpStart() {
        return ipStart;
    }

    public long getIpEnd() {
        return ipEnd;
    }

    public int getAreaCode() {
        return areaCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{").append("ipStart:").append(this.ipStart).append(",")
                .append("ipEnd:").append(this.ipEnd).append(",")
                .append("areaCode:").append(this.areaCode).append(",")

                .append("province:").append(this.province).append(",")
                .append("city:").append(this.city).append(",")
                .append("region:").append(this.region).append(",")
                .append("fullLocation:").append(this.getFullLocation())
                .append("}");
        return sb.toString();
    }

}
