/*
 * Plain, non-serializable holder for one area as returned to callers: short name, full name, own
 * code, parent code and level, all fixed at construction.
 */
package cn.melneria.whoisfront.client.message;

/**
 * 定义返回的areaName对象表示属性及方法
 * 
 */
public class AreaInfo{

    /**
     * These list values, 0 and 1, differ from Area's LIST_ALL of 2 and LIST_PROVINCE of 1, so the
     * two sets cannot be swapped for each other.
     */
    public static final int LIST_ALL = 0;
    public static final int LIST_PROVINCE = 1;
    
    private String areaName;
    private String fullName;
    private int areaCode;
    private int pAreaCode;

    private int areaLevel;

    public AreaInfo(String areaName, String fullName, int areaCode, int pAreaCode, int areaLevel){
        this.areaName = areaName;
        this.fullName = fullName;
        this.areaCode = areaCode;
        this.pAreaCode = pAreaCode;
        this.areaLevel = areaLevel;
    }
    
    public String getAreaName() {
		return areaName;
	}
    
    public String getFullName() {
		return fullName;
	}

    public int getAreaCode() {
        return areaCode;
    }

    public int getPAreaCode() {
        return pAreaCode;
    }

    public int getAreaLevel() {
        return areaLevel;
    }

    @Override
    public String toString() {
        // Produces the brace form with no quoting, for example
        // {areaName:X,fullName:Y,areaCode:12,pAreaCode:1,areaLevel:2}.
        StringBuffer sb = new StringBuffer();

        sb.append("{")

        .append("areaName:").append(this.areaName).append(",")

        .append("fullName:").append(this.fullName).append(",")

        .append("areaCode:").append(this.areaCode).append(",")

        .append("pAreaCode:").append(this.pAreaCode).append(",")

        .append("areaLevel:").append(this.areaLevel).append("}");

        return sb.toString();
    }
    
}
