/*
 * A plain holder for one jishan_list row, with one public String field for each table column.
 * JiShanDbController fills these fields from a cursor and reads them back when inserting.
 */
package com.norvilio.jishan;

public class JiShanEntity {

	/**
	 * Holds the uid primary key. JiShanDbController matches this value against the date passed to
	 * queryJiShanInfoByDate.
	 */
	public String jishan_id;
	public String fuzhu_wei;
	public String fuzhu_note;
	public String juanzeng_jian;
	public String juanzeng_yuan;
	public String juanzeng_note;
	public String yigong_time;
	public String yigong_note;
	public String shihuan_jian;
	public String shihuan_yuan;
	public String shihuan_note;
	public String fangsheng_wei;
	public String fangsheng_yuan;
	public String fangsheng_note;
	/**
	 * Lists every field as name=value for logging; null fields appear as "null".
	 */
	@Override
	public String toString() {
		return "JiShanEntity [jishan_id=" + jishan_id + ", fuzhu_wei="
				+ fuzhu_wei + ", fuzhu_note=" + fuzhu_note
				+ ", juanzeng_jian=" + juanzeng_jian + ", juanzeng_yuan="
				+ juanzeng_yuan + ", juanzeng_note=" + juanzeng_note
				+ ", yigong_time=" + yigong_time + ", yigong_note="
				+ yigong_note + ", shihuan_jian=" + shihuan_jian
				+ ", shihuan_yuan=" + shihuan_yuan + ", shihuan_note="
				+ shihuan_note + ", fangsheng_wei=" + fangsheng_wei
				+ ", fangsheng_yuan=" + fangsheng_yuan + ", fangsheng_note="
				+ fangsheng_note + "]";
	}
	
}
