/*
 * Serializable area record with its own code, a parent code and a level, so records link into a
 * tree. It can render itself as an XML element using the attribute keys below. Given a map of all
 * areas keyed by their code as a string, it also resolves its ancestors into areaNames, which
 * getFullName then joins.
 */
package cn.melneria.whoisfront.message;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;

public class Area implements Serializable {

    private static final long serialVersionUID = 7509258208607491551L;

    // 定义参数常量
    public static final int LIST_PROVINCE = 1;
    public static final int LIST_ALL = 2;

    // 备注类型
    public static final String NOTE_TYPE_AREA = "area";
    // note元素属性的KEY
    public static final String AREA_CODE = "id";
    public static final String AREA_NAME = "nme";
    public static final String P_AREA_CODE = "pid";
    public static final String AREA_LEVEL = "lev";
    public static final String AREA_SEQ = "seq";
    public static final String AREA_COORDS = "coords";

    private int areaCode;
    private String areaName;
    private int pAreaCode;
    private int areaLevel;
    private int areaSeq;
    private String areaCoords;

    private String[][] areaNames; // 各级地区的编号及名称

    public Area(int areaCode, String areaName, int pAreaCode, int areaLevel,
                int areaSeq, String areaCoords) {
        this.areaCode = areaCode;
        this.areaName = areaName;
        this.pAreaCode = pAreaCode;
        this.areaLevel = areaLevel;
        this.areaSeq = areaSeq;
        this.areaCoords = areaCoords;
    }

    /**
     * Builds an element with six attributes and an empty body, followed by a newline, for example
     * <area id="12" nme="X" pid="1" lev="2" seq="0" coords="..."></area>.
     */
    public static String genXmlElement(Area area) {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(NOTE_TYPE_AREA);
        sb.append(" ").append(AREA_CODE).append("=\"").append(area.areaCode).append("\"");
        sb.append(" ").append(AREA_NAME).append("=\"").append(StringEscapeUtils.escapeXml(area.areaName)).append("\"");
        sb.append(" ").append(P_AREA_CODE).append("=\"").append(area.pAreaCode).append("\"");
        sb.append(" ").append(AREA_LEVEL).append("=\"").append(area.areaLevel).append("\"");
        sb.append(" ").append(AREA_SEQ).append("=\"").append(area.areaSeq).append("\"");
        sb.append(" ").append(AREA_COORDS).append("=\"").append(area.areaCoords).append("\"");
        sb.append(">");
        sb.append("</").append(NOTE_TYPE_AREA).append(">\n");
        return sb.toString();
    }

    /**
     * 根据areaCode，设置各级地区的编号及名称
     * areaNames[0] 为各级areaCode，areaNames[1] 为各级areaName
     */
    public void setAreaIdAndName(HashMap<String, Area> hmArea) {
        // A null map leaves areaNames null, and getFullName and toString both need it filled.
        if (hmArea == null) {
            areaNames = null;
            return;
        }
        // Row 0 holds codes and row 1 holds names, with one column for each level from 1 to 3;
        // levels that are never reached keep code 0 and an empty name.
        areaNames = new String[2][3];
        areaNames[0][0] = "0";
        areaNames[0][1] = "0";
        areaNames[0][2] = "0";
        areaNames[1][0] = "";
        areaNames[1][1] = "";
        areaNames[1][2] = "";
        Area area = hmArea.get(areaCode + "");
        int maxLoop = 3;
        // Walks from this area up through its parents for at most three steps, storing each one at
        // column level − 1; a level outside 1 to 3 throws ArrayIndexOutOfBoundsException. Example:
        // area 12 (level 2, parent 1) and area 1 (level 1, parent 0) give codes {1, 12, 0}, and
        // the walk then stops unless the map has a key 0.
        while (maxLoop > 0 && area != null) {
            areaNames[0][area.areaLevel - 1] = area.areaCode + "";
            areaNames[1][area.areaLevel - 1] = area.areaName;
            maxLoop--;
            area = hmArea.get(area.pAreaCode + "");
        }
        // A top-level name of Whois is cleared, so it is treated as no name.
        if ("Whois".equals(areaNames[1][0])) {
            areaNames[1][0] = "";
        }
    }

    /**
     * Joins the level names and adds the separator only before a non-empty second or third name;
     * names {A, B, ""} with > give A>B. It needs an earlier setAreaIdAndName call with a non-null
     * map.
     */
    public String getFullName(String seperator) {
        return areaNames[1][0]
                + ("".equals(areaNames[1][1]) ? ""
                : (seperator + areaNames[1][1]))
                + ("".equals(areaNames[1][2]) ? ""
                : (seperator + areaNames[1][2]));
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("{")

                .append("areaCode:").append(this.areaCode).append(",")

                .append("areaName:").append(this.areaName).append(",")

                .append("fullName:").append(this.getFullName(">")).append(",")

                .append("pAreaCode:").append(this.pAreaCode).append(",")

                .append("areaLevel:").append(this.areaLevel).append(",")

                .append("areaSeq:").append(this.areaSeq).append(",")

                .append("areaCoords:").append(this.areaCoords).append("}");

        return sb.toString();
    }

    public String getAreaName() {
        return areaName;
    }

    public int getAreaLevel() {
        return areaLevel;
    }

    public int getAreaCode() {
        return areaCode;
    }

    public int getPAreaCode() {
        return pAreaCode;
    }

    public int getAreaSeq() {
        return areaSeq;
    }

    public String[][] getAreaNames() {
        return areaNames;
    }

    public String getAreaCoords() {
        return areaCoords;
    }

}
