/*
 * Builds, once at class load, read-only tables that map a dimension number, from either the main
 * or the detail dimension types, to the field key holding that dimension's member in a report
 * entry. The plain main and detail tables are filled first. The entire-name tables are derived
 * from them by prefixing each value with its entry entity name. The combined tables merge main and
 * detail so one lookup serves both kinds. Every map is wrapped as unmodifiable, so a put on any of
 * them throws UnsupportedOperationException.
 */
package kd.tmc.fpm.business.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

public class ReportConstant {

    /**
     * Main dimension number to its field key qualified by the main entry entity; for example, the
     * org number maps to "main_entryentity.main_orgmem".
     */
    public static final Map<String, String> MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP;
	
	/**
	 * Detail dimension number to its qualified field key; for example, the plan date number maps
	 * to "detail_entryentity.detail_plandate".
	 */
	public static final Map<String, String> DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP;
	
	public static final Map<String, String> MAIN_DIM_ENTRY_MAPPING_MAP;
	
	public static final Map<String, String> DETAIL_DIM_ENTRY_MAPPING_MAP;
	
	/**
	 * Union of both entire-name maps, keyed by main or detail dimension number.
	 */
	public static final Map<String, String> TYPE_MAPPING_ENTIRE_NAME_MAP;
	
	/**
	 * Union of the two plain field-key maps, keyed by main or detail dimension number.
	 */
	public static final Map<String, String> TYPE_MAPPING_MAP;

	static {

		Map<String, String> mainDimensionEntryMappingMap = new HashMap<>(16);
		mainDimensionEntryMappingMap.put(DimensionType.ORG.getNumber(), "main_orgmem");
		mainDimensionEntryMappingMap.put(DimensionType.CURRENCY.getNumber(), "main_currencymem");
		mainDimensionEntryMappingMap.put(DimensionType.PERIOD.getNumber(), "main_periodmem");
		mainDimensionEntryMappingMap.put(DimensionType.SUBJECTS.getNumber(), "main_subjectmem");
		mainDimensionEntryMappingMap.put(DimensionType.COMPANY.getNumber(), "main_companymem");
		mainDimensionEntryMappingMap.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "main_settletypemem");
		

		Map<String, String> detailDimensionEntryMappingMap = new HashMap<>(32);
		detailDimensionEntryMappingMap.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "detail_opusertype");
		detailDimensionEntryMappingMap.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "detail_opusername");
		detailDimensionEntryMappingMap.put(DetailDimType.BANK_CATE.getNumber(), "detail_bankcate");
		detailDimensionEntryMappingMap.put(DetailDimType.CONTRACT_NO.getNumber(), "detail_contractno");
		detailDimensionEntryMappingMap.put(DetailDimType.CONTRACT_NAME.getNumber(), "detail_contractname");
		detailDimensionEntryMappingMap.put(DetailDimType.PLAN_DATE.getNumber(), "detail_plandate");
		detailDimensionEntryMappingMap.put(DetailDimType.BANK_ACCOUNT.getNumber(), "detail_bankaccount");
		detailDimensionEntryMappingMap.put(DetailDimType.BUSINESS_PARTNER.getNumber(), "detail_businesspartner");
		// The eight extra detail dimensions map in order to detail_detailext1 through
		// detail_detailext8.
		detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_1.getNumber(), "detail_detailext1");
		detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_2.getNumber(), "detail_detailext2");
		detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_3.getNumber(), "detail_detailext3");
		detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_4.getNumber(), "detail_detailext4");
		detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_5.getNumber(), "detail_detailext5");
		detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_6.getNumber(), "detail_detailext6");
		detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_7.getNumber(), "detail_detailext7");
		detailDimensionEntryMappingMap.put(DetailDimType.EXTRA_8.getNumber(), "detail_detailext8");
		
		// These must be assigned before the streams below read them to build the qualified names.
		MAIN_DIM_ENTRY_MAPPING_MAP = Collections.unmodifiableMap(mainDimensionEntryMappingMap);
		
		DETAIL_DIM_ENTRY_MAPPING_MAP = Collections.unmodifiableMap(detailDimensionEntryMappingMap);

		// Collectors.toMap throws IllegalStateException on duplicate keys, which cannot happen
		// here because the source is already a map with unique keys.
		Map<String, String> mainDimensionEntryEntireNameMap = MAIN_DIM_ENTRY_MAPPING_MAP.entrySet().stream()
																								   .collect(Collectors.toMap(Map.Entry::getKey, v -> String.join(".", "main_entryentity", v.getValue())));
		MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP = Collections.unmodifiableMap(mainDimensionEntryEntireNameMap);
		
		Map<String, String> detailDimensionEntryEntireNameMap = DETAIL_DIM_ENTRY_MAPPING_MAP.entrySet().stream()
																									  .collect(Collectors.toMap(Map.Entry::getKey, v -> String.join(".", "detail_entryentity", v.getValue())));
		DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP = Collections.unmodifiableMap(detailDimensionEntryEntireNameMap);
		
		// copies, so the main-dimension maps above keep only main dimensions
		Map<String, String> typeMappingMap = new HashMap<>(mainDimensionEntryMappingMap);
		// If a detail number ever equalled a main number, putAll would let the detail field key
		// replace the main one. The same applies to the entire-name union below.
		typeMappingMap.putAll(detailDimensionEntryMappingMap);
		TYPE_MAPPING_MAP = Collections.unmodifiableMap(typeMappingMap);
		
		Map<String, String> typeMappingEntireNameMap = new HashMap<>(mainDimensionEntryEntireNameMap);
		typeMappingEntireNameMap.putAll(detailDimensionEntryEntireNameMap);
		TYPE_MAPPING_ENTIRE_NAME_MAP = Collections.unmodifiableMap(typeMappingEntireNameMap);
	}
	
}
