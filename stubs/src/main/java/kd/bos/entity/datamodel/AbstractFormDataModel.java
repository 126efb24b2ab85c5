/*
 * 平台表单数据模型基类 AbstractFormDataModel 的替身：模型的实际工作都在这里，在内存中完成。
 * 模型按表单的实体类型新建或读入数据包，按字段标识找到字段所在的单据头或分录（分录字段落在
 * 其分录的当前行上，子分录落在父分录当前行下），赋值时记下“数据已修改”，值真的变了且不在
 * 初始化状态时，把值改变事件交给视图登记的监听者（宿主再转给插件）；新建的分录行即时分配主键、行号（删行后重排）。读入的数据包记下各分录的行
 * （平台 ORM 的快照），表单操作写库时读入后别处存进的行不被删掉。
 * Stand-in for the platform's form data model base: does the model's work in memory. It creates or
 * loads the data object of the form's entity type, finds each field on the head or on its entry's
 * current row (a sub-entry under its parent entry's current row), marks the data changed on each
 * write, and hands real changes outside the init state to the listener that the view registered;
 * new entry rows get their ids and row numbers (seq, renumbered after a delete) at once. A loaded object keeps a snapshot of its entry rows, so a form
 * operation does not drop rows stored elsewhere since.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DataStore;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType entityType;

    private DynamicObject dataEntity;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private boolean dataChanged;

    /** 读入的数据包各分录在读入时的行 id（平台 ORM 的快照），新建的数据包没有。 */
    private final Map<String, Set<Object>> loadedRowIds = new HashMap<>();

    private int initLevel;

    private Consumer<PropertyChangedArgs> changeListener;

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * 登记值改变事件的监听者（视图在打开界面时登记，把事件转给插件）。
     */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * 新建空白数据包（字段为缺省值）；元数据给单据头分录写了 "defaultrows" 时，建出这么多行空白分录行。
     */
    public void createNewData() {
        setDataEntity(new DynamicObject(entityType));
        JSONObject fields = entityType.getMetadata() == null ? null : entityType.getMetadata().getJSONObject("fields");
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object field = fields.get(key);
            if (field instanceof JSONObject && ((JSONObject) field).getIntValue("defaultrows") > 0) {
                batchCreateNewEntryRow(key, ((JSONObject) field).getIntValue("defaultrows"));
            }
        }
        dataChanged = false;
    }

    /**
     * 按主键从存储读入数据包；没有时抛出 KDBizException。
     */
    public void load(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, entityType.getName());
        if (loaded == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据 %1$s 不存在（%2$s）。",
                    "AbstractFormDataModel_0", "bos-form-mvc"), pk, entityType.getName()));
        }
        setDataEntity(loaded);
    }

    /**
     * 换上一个数据包：各分录的当前行、“数据已修改”标记都重新开始。
     */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
        loadedRowIds.clear();
        if (dataEntity != null && dataEntity.getDataEntityState().getFromDatabase()) {
            for (DynamicProperty entry : entries()) {
                loadedRowIds.put(entry.getName(), rowIds(dataEntity.getDynamicObjectCollection(entry.getName())));
            }
        }
    }

    /**
     * 操作要写库的数据包（平台 ORM 按读入时的快照保存分录：只删快照里有、数据包里已没有的行）：
     * 读入之后别处存进存储的分录行，既不在快照里、数据包里也没有，补进数据包，这次写库不删掉它们。
     */
    public DynamicObject getDataEntityToSave() {
        DynamicObject stored = dataEntity == null || loadedRowIds.isEmpty() ? null
                : DataStore.load(entityType.getName(), dataEntity.getPkValue());
        if (stored == null) {
            return dataEntity;
        }
        for (DynamicProperty entry : entries()) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry.getName());
            Set<Object> known = rowIds(rows);
            known.addAll(loadedRowIds.get(entry.getName()));
            for (DynamicObject row : stored.getDynamicObjectCollection(entry.getName())) {
                if (known.add(DataStore.key(row.getPkValue()))) {
                    rows.add(row);
                    loadedRowIds.get(entry.getName()).add(DataStore.key(row.getPkValue()));
                }
            }
        }
        return dataEntity;
    }

    /**
     * 操作写过库之后：数据包现有的分录行并入快照。
     */
    public void rememberRows() {
        if (dataEntity == null || !dataEntity.getDataEntityState().getFromDatabase()) {
            return;
        }
        for (DynamicProperty entry : entries()) {
            loadedRowIds.computeIfAbsent(entry.getName(), name -> new HashSet<>())
                    .addAll(rowIds(dataEntity.getDynamicObjectCollection(entry.getName())));
        }
    }

    private List<DynamicProperty> entries() {
        List<DynamicProperty> entries = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (DynamicProperty.ENTRY.equals(((DynamicProperty) property).getKind())) {
                entries.add((DynamicProperty) property);
            }
        }
        return entries;
    }

    private static Set<Object> rowIds(DynamicObjectCollection rows) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            ids.add(DataStore.key(row.getPkValue()));
        }
        return ids;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        int dot = key.indexOf('.');
        if (dot > 0 && entityType.getProperty(key) == null) {
            Object head = getValue(key.substring(0, dot), row);
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        DynamicProperty property = property(key);
        if (DynamicProperty.ENTRY.equals(property.getKind())) {
            return rows(key);
        }
        DynamicObject owner = owner(property, row, false);
        return owner == null ? null : owner.get(property);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty property = property(key);
        DynamicObject owner = owner(property, row, true);
        Object oldValue = owner.get(property);
        owner.set(property, value);
        Object newValue = owner.get(property);
        dataChanged = true;
        if (initLevel == 0 && changeListener != null && !sameValue(oldValue, newValue)) {
            int rowIndex = isHeadField(property) ? 0 : rowIndexOf(property, row);
            changeListener.accept(new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(owner, rowIndex, oldValue, newValue)}));
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        newRow(rows);
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        dataChanged = true;
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            newRow(rows);
            created[i] = rows.size() - 1;
        }
        if (count > 0) {
            dataChanged = true;
        }
        return created;
    }

    /**
     * 在分录末尾按赋值器逐行新建分录行并赋值（不发值改变事件），返回各行行号。
     */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] created = new int[valueSetter.getCount()];
        for (int r = 0; r < valueSetter.getCount(); r++) {
            DynamicObject row = newRow(rows);
            for (int f = 0; f < valueSetter.getFields().size(); f++) {
                row.set(valueSetter.getFields().get(f), valueSetter.getValue(r, f));
            }
            created[r] = rows.size() - 1;
        }
        if (created.length > 0) {
            dataChanged = true;
        }
        return created;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rows(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey).size();
        if (size == 0) {
            return -1;
        }
        Integer row = currentRows.get(entryKey);
        if (row == null || row < 0) {
            return 0;
        }
        return Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.remove(row);
        for (int i = row; i < rows.size(); i++) {
            setSeq(rows.get(i), i + 1);
        }
        Integer current = currentRows.get(entryKey);
        if (current != null && current >= row) {
            currentRows.put(entryKey, Math.max(current - 1, 0));
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        if (!rows.isEmpty()) {
            dataChanged = true;
        }
        rows.clear();
        currentRows.remove(entryKey);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    /**
     * 退出全部初始化状态（宿主在每个事件处理完后调用，以免插件进了初始化状态却没有退出）。
     */
    public void resetInit() {
        initLevel = 0;
    }

    private DynamicProperty property(String key) {
        IDataEntityProperty property = entityType.findProperty(key);
        if (!(property instanceof DynamicProperty)) {
            throw new KDBizException(String.format(ResManager.loadKDString("表单 %1$s 没有字段 %2$s。",
                    "AbstractFormDataModel_1", "bos-form-mvc"), entityType.getName(), key));
        }
        return (DynamicProperty) property;
    }

    private boolean isHeadField(DynamicProperty property) {
        return property.getParent() == entityType;
    }

    /**
     * 字段所在的分录标识（即字段所属分录类型的名字）。
     */
    private String entryKeyOf(DynamicProperty property) {
        return ((IDataEntityType) property.getParent()).getName();
    }

    private int rowIndexOf(DynamicProperty property, int row) {
        return row >= 0 ? row : getEntryCurrentRowIndex(entryKeyOf(property));
    }

    /**
     * 字段所在的数据行：单据头字段为数据包，分录字段为分录第 row 行（row 为负时取当前行）。
     * 行不存在时，写入抛出 KDBizException，读取返回 null。
     */
    private DynamicObject owner(DynamicProperty property, int row, boolean forWrite) {
        if (isHeadField(property)) {
            return dataEntity;
        }
        String entryKey = entryKeyOf(property);
        DynamicObjectCollection rows = rows(entryKey);
        int index = rowIndexOf(property, row);
        if (index < 0 || index >= rows.size()) {
            if (forWrite) {
                throw new KDBizException(String.format(ResManager.loadKDString("分录 %1$s 没有第 %2$s 行。",
                        "AbstractFormDataModel_2", "bos-form-mvc"), entryKey, index + 1));
            }
            return null;
        }
        return rows.get(index);
    }

    /**
     * 分录的行集合：单据头下的分录直接取，子分录取父分录当前行下的（父分录没有行时为空集合）。
     */
    private DynamicObjectCollection rows(String entryKey) {
        DynamicProperty entry = property(entryKey);
        if (!DynamicProperty.ENTRY.equals(entry.getKind())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s 不是分录。",
                    "AbstractFormDataModel_3", "bos-form-mvc"), entryKey));
        }
        if (isHeadField(entry)) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = owner(entry, -1, false);
        return parentRow == null ? entry.newCollection(null) : parentRow.getDynamicObjectCollection(entryKey);
    }

    /**
     * 在分录末尾新建一行：平台给模型里新建的分录行即时分配主键（保存前插件即可按行主键关联行）、行号 seq（行序号加 1）。
     */
    private static DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = rows.addNew();
        if (row.getDataEntityType().getProperty("id") != null) {
            row.set("id", DataStore.nextId());
        }
        setSeq(row, rows.size());
        return row;
    }

    private static void setSeq(DynamicObject row, int seq) {
        if (row.containsProperty("seq")) {
            row.set("seq", seq);
        }
    }

    private static boolean sameValue(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObjectCollection || newValue instanceof DynamicObjectCollection) {
            return false;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        return Objects.equals(oldValue, newValue);
    }
}
