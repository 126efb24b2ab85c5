/*
 * Maps one strategy tree row to a ControlStrategyDetail. Subject data comes from the row's
 * entry_subjectnumber reference and control settings come from the row itself.
 * setDetailControlBasisList then parses the packed detail-control string into typed basis entries.
 * The subject reference is expected to be fully loaded, since parent, level and flow are read from
 * it.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;

public class ControlStrategyDetailConverter implements Converter<ControlStrategyDetail>{

    private static Log logger = LogFactory.getLog(ControlStrategyDetailConverter.class);

    @Override
    public ControlStrategyDetail convert(DynamicObject dynamicObject) {
        ControlStrategyDetail controlStrategyDetail = new ControlStrategyDetail();
        DynamicObject subjectDy = dynamicObject.getDynamicObject("entry_subjectnumber");

        controlStrategyDetail.setId((Long)dynamicObject.getPkValue());
        // A subject without a parent is stored with parent id 0, which the parent-chain walk in
        // ControlStrategyConverter treats as the root.
        DynamicObject parentDy = subjectDy.getDynamicObject("parent");
        controlStrategyDetail.setParentId(
                Objects.isNull(parentDy) ? 0L : (Long)parentDy.getPkValue());
        controlStrategyDetail.setSubjectId((Long)subjectDy.getPkValue());
        controlStrategyDetail.setSubjectName(subjectDy.getString("name"));
        controlStrategyDetail.setSubjectNumber(subjectDy.getString("number"));
        controlStrategyDetail.setSubjectLevel(subjectDy.getInt("level"));
        controlStrategyDetail.setSubjectFlow(ITypeEnum.getByNumber(subjectDy.getString("flow"), SubjectFlowType.class));
        controlStrategyDetail.setControlIntensity(ITypeEnum.getByNumber(dynamicObject.getString("entry_controlintensity"), ControlIntensityType.class));
        controlStrategyDetail.setControlCoefficient(dynamicObject.getBigDecimal("entry_controlcoefficient"));
        controlStrategyDetail.setDetailControl(dynamicObject.getBoolean("entry_detailcontrol"));
        String detailControlBasis = dynamicObject.getString("entry_detailcontrolbasis");
        setDetailControlBasisList(controlStrategyDetail, detailControlBasis);
        return controlStrategyDetail;
    }

    /**
     * The list is attached before parsing, so an empty or null string still leaves an empty,
     * non-null list on the detail.
     */
    private void setDetailControlBasisList(ControlStrategyDetail controlStrategyDetail, String detailControlBasisStr){
        List<ControlStrategyDetail.DetailControlBasis> list = new ArrayList<>(8);
        controlStrategyDetail.setDetailControlBasisList(list);
        if(StringUtils.isEmpty(detailControlBasisStr)){
            logger.info("控制策略明细:{},按明细项控制为空", controlStrategyDetail);
            return;
        }
        // The string is a comma-separated list of dimension#id pairs. Example:
        // "a#5,b#6,c,d#1#2,e#" yields two entries, for a and b. Item c splits into one part and
        // d#1#2 into three. Item e# splits into one part because String.split drops trailing empty
        // strings. All three are skipped.
        String[] split = detailControlBasisStr.split(",");
        for (String detail : split) {
            logger.info("控制策略明细:{},按明细项控制子项：{}", controlStrategyDetail, detail);
            if(StringUtils.isEmpty(detail)){
                continue;
            }
            String[] values = detail.split("#");
            if(values.length != 2){
                continue;
            }
            DimensionType dimensionByNumber = DimensionType.getDimsionByNumber(values[0]);
            // An unrecognised dimension number falls back to DETAILDIM instead of dropping the
            // entry.
            if(Objects.isNull(dimensionByNumber)) dimensionByNumber = DimensionType.DETAILDIM;
            ControlStrategyDetail.DetailControlBasis detailControlBasis =
                    new ControlStrategyDetail.DetailControlBasis(dimensionByNumber, Long.valueOf(values[1]));
            logger.info("控制策略明细:{},按明细项控制:{}", controlStrategyDetail, detailControlBasis);
            list.add(detailControlBasis);
        }
    }

}
