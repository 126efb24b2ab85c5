/*
 * Describes six planning dimensions, each with an import form key, an English number, a metadata
 * key, a localized display name, the columns to show and a select-field string listing the
 * properties to read. The name is loaded through ResManager while the enum class initializes, so
 * the stored text is fixed from then on, unlike the per-call bridges in the other enums. Two
 * static lookups scan values() in declaration order, one by number and one by metadata key, both
 * case-insensitive, and return the first match or null.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 维度元数据
 */
public enum DimsionEnums {
	/**
	 * The select string aliases modifier.name as modifier and also reads parent, isleaf and
	 * enable, which the show list leaves out.
	 */
	ORG("fpm_orgimport", "Org", "fpm_member",
			ResManager.loadKDString("编报主体", "DimsionEnums_0", "tmc-fpm-common"), new String[] { "number", "name", "description", "modifier", "modifytime" }, "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
	SUBJECT("fpm_subjectmemberimport", "Subjects", "fpm_membersubject",
			ResManager.loadKDString("计划科目", "DimsionEnums_2", "tmc-fpm-common"), new String[] { "number", "name", "description", "modifier", "modifytime" }, "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
	/**
	 * PERIOD shows its own columns (report type, start and end dates, declare status) while its
	 * select string is the same as the other constants'.
	 */
	PERIOD("fpm_periodimport", "Period", "fpm_member",
			ResManager.loadKDString("期间", "DimsionEnums_3", "tmc-fpm-common"), new String[] {"number", "name", "reporttype", "startdate", "enddate", "declarestatus", "modifytime", "modifier" }, "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
	SETLTMENT("fpm_setimport", "Settlement Method", "fpm_member",
			ResManager.loadKDString("结算方式", "DimsionEnums_4", "tmc-fpm-common"), new String[] { "number", "name", "description", "modifier", "modifytime" }, "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
	CURRENCY("fpm_currencyimport", "Currency", "fpm_member",
			ResManager.loadKDString("币别", "DimsionEnums_5", "tmc-fpm-common"), new String[] { "number", "name", "description", "modifier", "modifytime" }, "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable"),
	COMPANY("fpm_companyimport", "Company", "fpm_member",
			ResManager.loadKDString("公司", "DimsionEnums_6", "tmc-fpm-common"), new String[] { "number", "name", "description", "modifier", "modifytime" }, "id,number,name,description,modifier.name as modifier,modifytime,parent,isleaf,enable");

	private String importMatedata;
	private String number;
	private String matedata;
	private String name;
	private String[] showlist;
	private String selectFields;

	private DimsionEnums(String importMatedata, String number, String matedata, String name, String[] showlist, String selectFields) {
		this.importMatedata = importMatedata;
		this.number = number;
		this.matedata = matedata;
		this.name = name;
		this.showlist = showlist;
		this.selectFields = selectFields;
	}

	public String getNumber() {
		return this.number;
	}

	public String getMetadata() {
		return this.matedata;
	}

	public String getName() {
		return this.name;
	}

	public String getSelectFields() {
		return this.selectFields;
	}

	public String[] getShowlist() {
		return this.showlist;
	}

	public String getImportMatedata() {
		return this.importMatedata;
	}

	/**
	 * Case-insensitive, so "org" and "ORG" both return ORG; the argument must be non-null because
	 * equalsIgnoreCase is called on it.
	 */
	public static DimsionEnums getDimsionByNumber(String number) {
		DimsionEnums[] dimsions = values();
		int length = dimsions.length;

		for(int i = 0; i < length; ++i) {
			DimsionEnums de = dimsions[i];
			if (number.equalsIgnoreCase(de.getNumber())) {
				return de;
			}
		}

		return null;
	}

	/**
	 * Five constants share the metadata key fpm_member, so the first declared wins: "fpm_member"
	 * returns ORG and never PERIOD, SETLTMENT, CURRENCY or COMPANY; only SUBJECT is reached by its
	 * distinct key.
	 */
	public static DimsionEnums getDimsionByMD(String metadata) {
		DimsionEnums[] dimsions = values();
		int length = dimsions.length;

		for(int i = 0; i < length; ++i) {
			DimsionEnums de = dimsions[i];
			if (metadata.equalsIgnoreCase(de.getMetadata())) {
				return de;
			}
		}

		return null;
	}
	
}
