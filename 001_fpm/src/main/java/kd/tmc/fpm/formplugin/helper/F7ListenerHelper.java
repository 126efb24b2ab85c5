/*
 * Builds the F7 select listener for a fund application form, returning a query filter per field
 * key before the base data lookup opens. Project, fund purpose and fee project lookups need the
 * applying organisation. Without it they show a tip and cancel the lookup; otherwise they limit
 * results to base data the organisation may use. Fund purpose is further narrowed by the form's
 * in/out direction through andFlowFilterIfNeed.
 */
package kd.tmc.fpm.formplugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

public class F7ListenerHelper {

    public static BeforeF7SelectListener inoutPollBeforeF7SelectListener(IDataModel model, IFormView formView) {
        // The model and view are captured by the anonymous listener, so the filter always reads
        // the current value of the form's fields when a lookup opens.
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                BasedataProp property = (BasedataProp) basedataEdit.getProperty();
                // The entity id comes from the field's own base data property, so the same
                // organisation filter adapts to project, fund purpose or fee project data.
                String baseEntityId = property.getBaseEntityId();
                String key = basedataEdit.getKey();
                // 申请组织
                DynamicObject org = (DynamicObject) model.getValue("applyorg");
                switch (key) {
                    case "project":
                        // Returning null together with setCancel stops the lookup, so the user
                        // sees only the tip until an organisation is chosen.
                        if (org == null) {
                            formView.showTipNotification(ResManager.loadKDString("请填写申报组织", "F7ListenerHelper_1", "tmc-fpm-formplugin", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return null;
                        } else {
                            // The organisation's primary key is cast to Long, which holds as long
                            // as applyorg refers to an organisation whose id is a long.
                            QFilter authOrgFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, (Long) org.getPkValue());
                            return qFilterResultBuilder().qFilter(authOrgFilter).build();
                        }
                    case "settletype":
                    case "currency":
                    case "opusername":
                        // These keys get a result with no custom filter, while keys not listed
                        // fall to the default branch and return null.
                        return qFilterResultBuilder().build();
                    case "fundpurpose":
                    case "feeproject":
                        if (org == null) {
                            formView.showTipNotification(ResManager.loadKDString("请填写申报组织", "F7ListenerHelper_1", "tmc-fpm-formplugin", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return null;
                        }
                        QFilter authOrgFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, (Long) org.getPkValue());
                        // For fee project this call returns the organisation filter unchanged;
                        // only fund purpose gains the direction condition.
                        authOrgFilter = andFlowFilterIfNeed(key, authOrgFilter, model);
                        return qFilterResultBuilder().qFilter(authOrgFilter).build();
                    default:
                        return null;
                }
            }
        };


    }


    /**
     * Maps the form's inoutdirection value to a direction code on the fund purpose data: IN gives
     * "B", OUT gives "C" and OTHER gives "A".
     */
    private static QFilter andFlowFilterIfNeed(String key, QFilter authOrgFilter, IDataModel model) {
        if (!StringUtils.equals(key, "fundpurpose")) return authOrgFilter;
        String value = (String) model.getValue("inoutdirection");
        // An empty direction adds no condition, so all fund purposes allowed for the organisation
        // are offered.
        if (EmptyUtil.isEmpty(value)) return authOrgFilter;
        // A non-empty value that matches none of the three types leaves flow empty, and the
        // condition becomes direction equal to the empty string.
        String flow = "";
        if (StringUtils.equals(value, InoutDirectionType.IN.getNumber())) {
            flow = "B";
        } else if (StringUtils.equals(value, InoutDirectionType.OUT.getNumber())) {
            flow = "C";
        } else if (StringUtils.equals(value, InoutDirectionType.OTHER.getNumber())) {
            flow = "A";
        }
        authOrgFilter = authOrgFilter.and("direction", "=", flow);
        return authOrgFilter;
    }
}
