/*
 * Rejects a save of a dimension whose base data is already used by another dimension in the same
 * body system. The plugin first asks the framework to load the basedata and bodysystem fields,
 * then registers an inline validator. For each dimension, that validator looks up fpm_dimension
 * records with the same base data and body system, leaving out the dimension itself. If any such
 * record exists, the dimension gets an error.
 */
package kd.tmc.fpm.opplugin.dimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DimSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
        // These two fields are read by the validator, so they must be in the loaded property list;
        // otherwise the validator would see them unloaded.
        fieldKeys.add("basedata");
        fieldKeys.add("bodysystem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject dim = dataEntity.getDataEntity();
                    // The dimension must carry a body system, because its key is dereferenced here
                    // and converted to a Long through its string form. Leaving out the dimension's
                    // own id lets an unchanged re-save pass.
                    QFilter tQFilter[] = {new QFilter("basedata", "=", dim.getString("basedata")),
                            new QFilter("bodysystem", "=", Long.valueOf(dim.getDynamicObject("bodysystem").getPkValue().toString())),
                            new QFilter("id", "!=", dim.getPkValue())};
                    // Only id, name and number are selected, since the result is checked only for
                    // emptiness.
                    DynamicObjectCollection dims = QueryServiceHelper.query("fpm_dimension", "id,name,number", tQFilter);
                    if (dims != null && dims.size() > 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("基础资料已作为体系内的可选维度，不可再次选择作为新增维度",
                                "PayApplyInvalidValidator_1", "tmc-fpm-opplugin", new Object[0]));
                        // The loop goes on past an entity with a conflict, so every such entity
                        // gets a message.
                        continue;
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
