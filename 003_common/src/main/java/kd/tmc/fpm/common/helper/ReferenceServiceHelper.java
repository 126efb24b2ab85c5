/*
 * Collects, for each body system id, the records of other entities that point to it, so a caller
 * can see what references a system. One query per entity, seven in all (dimensions, members,
 * detail plan fields, dimension-member mappings, templates, report preparations, match rules),
 * fetches rows for every requested id at once; each result set is grouped by its body system
 * foreign key, and one ReferenceResult per requested id is then built from those groups. With
 * needDetailObj true each set is reloaded by id with its full entity type; otherwise only id and
 * the foreign key are held.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.result.ReferenceResult;

public class ReferenceServiceHelper {

	/**
	 * 体系的引用查询
	 * @param bodySysIdList 体系ID list
	 * @param needDetailObj true返回详细对象 false仅返回ID
	 */
	public static List<ReferenceResult> bodySysReference(List<Long> bodySysIdList,Boolean needDetailObj) {
		List<ReferenceResult> result = new ArrayList<>(10);

		// Each query selects only id and the grouping key; the key field differs by entity
		// (bodysystem, bodysys, bodysysmanage, model), and the same id list filters all of them.
		DynamicObject[] dimArr = TmcDataServiceHelper.load("fpm_dimension","id,bodysystem.id",new QFilter[]{new QFilter("bodysystem.id","in",bodySysIdList)});
		// dimtype is selected because members are later split by type to find their own entity.
		DynamicObject[] dimMemberArr = TmcDataServiceHelper.load("fpm_member","id,dimtype,bodysystem.id",new QFilter[]{new QFilter("bodysystem.id","in",bodySysIdList)});
		DynamicObject[] detailPlanArr = TmcDataServiceHelper.load("fpm_detailplanfields","id,bodysys.id",new QFilter[]{new QFilter("bodysys.id","in",bodySysIdList)});
		DynamicObject[] dimMemberMapArr = TmcDataServiceHelper.load("fpm_dimensionmember","id,bodysysmanage.id",new QFilter[]{new QFilter("bodysysmanage.id","in",bodySysIdList)});
		DynamicObject[] templateArr = TmcDataServiceHelper.load("fpm_template","id,model.id",new QFilter[]{new QFilter("model.id","in",bodySysIdList)});
		DynamicObject[] reportPreparationArr = TmcDataServiceHelper.load("fpm_reportpreparation","id,bodysysmanage.id",new QFilter[]{new QFilter("bodysysmanage.id","in",bodySysIdList)});
		String selectFields = String.join(",", new String[]{"id","bodysys.id"});
		DynamicObject[] matchRuleArr = TmcDataServiceHelper.load("fpm_matchrule", selectFields, new QFilter[]{new QFilter("bodysys.id", "in", bodySysIdList)});
		// A map stays null when its entity has no rows; the assembly loop checks for null before
		// any lookup.
		Map<Long,List<DynamicObject>> matchRuleMap=null;
		if (matchRuleArr.length > 0) {
			if(needDetailObj) {
				List<Object> idList = Stream.of(matchRuleArr).map(e -> e.get("id")).collect(Collectors.toList());
				// Reloads by id with the full fpm_matchrule type; the grouping that follows reads
				// bodysys.id from the reloaded objects.
				matchRuleArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_matchrule"));
			}
			matchRuleMap = Stream.of(matchRuleArr).collect(Collectors.groupingBy(i -> i.getLong("bodysys.id")));
		}

		Map<Long,List<DynamicObject>> dimMap=null;
		if (dimArr.length > 0) {
			if(needDetailObj) {
				List<Object> idList = Stream.of(dimArr).map(e -> e.get("id")).collect(Collectors.toList());
				dimArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimension"));
			}
			dimMap = Stream.of(dimArr).collect(Collectors.groupingBy(i -> i.getLong("bodysystem.id")));
		}
		
		Map<Long,List<DynamicObject>> dimMemberMap=null;
		if (dimMemberArr.length > 0) {
			if(needDetailObj) {
				List<DynamicObject> dimMemberList = new ArrayList<>(10);
				// Members of different dimension types are reloaded through different entities, so
				// ids are grouped by dimtype and each group loaded with the metadata name
				// DimsionEnums gives for that type number; e.g. rows of two dimtypes make two
				// loads, concatenated back into dimMemberArr.
				Map<String, List<DynamicObject>> dimMemberTypeMap = Stream.of(dimMemberArr).collect(Collectors.groupingBy(i -> i.getString("dimtype")));
				Iterator<Map.Entry<String, List<DynamicObject>>> iterator = dimMemberTypeMap.entrySet().iterator();
				while (iterator.hasNext()){
					Map.Entry<String, List<DynamicObject>> next = iterator.next();
					String key = next.getKey();
					List<DynamicObject> typeDataList = next.getValue();
					List<Object> idList = typeDataList.stream().map(e->e.get("id")).collect(Collectors.toList());
					DynamicObject[] load = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(DimsionEnums.getDimsionByNumber(key).getMetadata()));
					dimMemberList.addAll(Arrays.asList(load));
				}
				dimMemberArr = dimMemberList.toArray(new DynamicObject[0]);
			}
			// Grouping runs after the reload, so in detail mode it reads bodysystem.id from the
			// typed member objects.
			dimMemberMap = Stream.of(dimMemberArr).collect(Collectors.groupingBy(i -> i.getLong("bodysystem.id")));
		}
		
		Map<Long,List<DynamicObject>> detailPlanMap=null;
		if (detailPlanArr.length > 0) {
			if(needDetailObj) {
				List<Object> idList = Stream.of(detailPlanArr).map(e -> e.get("id")).collect(Collectors.toList());
				detailPlanArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
			}
			detailPlanMap = Stream.of(detailPlanArr).collect(Collectors.groupingBy(i -> i.getLong("bodysys.id")));
		}
		
		Map<Long,List<DynamicObject>> dimMemberMapMap=null;
		if (dimMemberMapArr.length > 0) {
			if(needDetailObj) {
				List<Object> idList = Stream.of(dimMemberMapArr).map(e -> e.get("id")).collect(Collectors.toList());
				dimMemberMapArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimensionmember"));
			}
			dimMemberMapMap = Stream.of(dimMemberMapArr).collect(Collectors.groupingBy(i -> i.getLong("bodysysmanage.id")));
		}
		
		Map<Long,List<DynamicObject>> templateMap=null;
		if (templateArr.length > 0) {
			if(needDetailObj) {
				List<Object> idList = Stream.of(templateArr).map(e -> e.get("id")).collect(Collectors.toList());
				templateArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
			}
			templateMap = Stream.of(templateArr).collect(Collectors.groupingBy(i -> i.getLong("model.id")));
		}
		
		Map<Long,List<DynamicObject>> reportPreparationMap=null;
		if (reportPreparationArr.length > 0) {
			if(needDetailObj) {
				List<Object> idList = Stream.of(reportPreparationArr).map(e -> e.get("id")).collect(Collectors.toList());
				reportPreparationArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportpreparation"));
			}
			reportPreparationMap = Stream.of(reportPreparationArr).collect(Collectors.groupingBy(i -> i.getLong("bodysysmanage.id")));
		}
		
		// Results follow the order of bodySysIdList, one per entry: an id with no references still
		// gets a result with empty maps, and a repeated id yields two results.
		for (Long modelId : bodySysIdList) {			
			ReferenceResult referenceResult = new ReferenceResult();
			referenceResult.setSourceId(modelId);
			// Insertion order fixes key order: templates, report preparations, dimension-member
			// mappings, dimensions, member entities, detail plan fields, match rules. The id map
			// is filled for every referencing entity; the object map stays empty unless
			// needDetailObj.
			Map<String,List<Object>> referenceObjIdMap = new LinkedHashMap<>(5);
			Map<String,List<DynamicObject>> referenceObjMap = new LinkedHashMap<>(5);
			if(templateMap!=null) {
				List<DynamicObject> dataList = templateMap.get(modelId);
				if(dataList !=null) {
					referenceObjIdMap.put("fpm_template", dataList.stream().map(e->e.get("id")).collect(Collectors.toList()));
					if(needDetailObj) {
					referenceObjMap.put("fpm_template", dataList);
					}
				}
			}
			
			if(reportPreparationMap!=null) {
				List<DynamicObject> dataList = reportPreparationMap.get(modelId);
				if(dataList !=null) {
					referenceObjIdMap.put("fpm_reportpreparation", dataList.stream().map(e->e.get("id")).collect(Collectors.toList()));
					if(needDetailObj) {
					referenceObjMap.put("fpm_reportpreparation", dataList);
					}
				}
			}
			
			if(dimMemberMapMap!=null) {
				List<DynamicObject> dataList = dimMemberMapMap.get(modelId);
				if(dataList !=null) {
					referenceObjIdMap.put("fpm_dimensionmember", dataList.stream().map(e->e.get("id")).collect(Collectors.toList()));
					if(needDetailObj) {
					referenceObjMap.put("fpm_dimensionmember", dataList);
					}
				}
			}
			
			if(dimMap!=null) {
				List<DynamicObject> dataList = dimMap.get(modelId);
				if(dataList !=null) {
					referenceObjIdMap.put("fpm_dimension", dataList.stream().map(e->e.get("id")).collect(Collectors.toList()));
					if(needDetailObj) {
					referenceObjMap.put("fpm_dimension", dataList);
					}
				}
			}
			
			if(dimMemberMap!=null) {
				List<DynamicObject> dataList = dimMemberMap.get(modelId);
				if(dataList !=null) {
					// In id-only mode these are the light fpm_member rows, yet they are still
					// keyed by the typed entity name from their dimtype.
					Map<String, List<DynamicObject>> dimMemberTypeMap = dataList.stream().collect(Collectors.groupingBy(i -> i.getString("dimtype")));
					Iterator<Map.Entry<String, List<DynamicObject>>> iterator = dimMemberTypeMap.entrySet().iterator();
					while (iterator.hasNext()){
						Map.Entry<String, List<DynamicObject>> next = iterator.next();
						String key = next.getKey();
						List<DynamicObject> typeDataList = next.getValue();
						// Members are keyed by their dimension's entity name rather than
						// fpm_member, so one body system can add several member keys; types that
						// share an entity name add to the same list.
						referenceObjIdMap.computeIfAbsent(DimsionEnums.getDimsionByNumber(key).getMetadata(), k -> new ArrayList<>()).addAll(typeDataList.stream().map(e->e.get("id")).collect(Collectors.toList()));
						if(needDetailObj) {
							referenceObjMap.computeIfAbsent(DimsionEnums.getDimsionByNumber(key).getMetadata(), k -> new ArrayList<>()).addAll(typeDataList);
						}
					}
				}
			}
			
			if(detailPlanMap!=null) {
				List<DynamicObject> dataList = detailPlanMap.get(modelId);
				if(dataList !=null) {
					referenceObjIdMap.put("fpm_detailplanfields", dataList.stream().map(e->e.get("id")).collect(Collectors.toList()));
					if(needDetailObj) {
					referenceObjMap.put("fpm_detailplanfields", dataList);
					}
				}
			}
			if(Objects.nonNull(matchRuleMap)){
				List<DynamicObject> objectList = matchRuleMap.get(modelId);
				if(objectList !=null) {
					referenceObjIdMap.put("fpm_matchrule", objectList.stream().map(e->e.get("id")).collect(Collectors.toList()));
					if(needDetailObj) {
						referenceObjMap.put("fpm_matchrule", objectList);
					}
				}
			}
			// Both maps are set on every result, empty when nothing references the system.
			referenceResult.setReferenceObjIdMap(referenceObjIdMap);
			referenceResult.setReferenceObjMap(referenceObjMap);
			result.add(referenceResult);
		}
		return result;
	}
}
