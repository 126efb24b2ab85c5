/*
 * Narrows the records offered in an F7 lookup list before it opens. Organization fields are
 * limited to the organization ids that ModelHelper reports as authorized for the current user.
 * Other basedata fields get the filter that getQFilter builds from a subclass's getCustomQFilter
 * result, plus enable and isleaf conditions chosen by flags and hooks. NullQFilter is a shared
 * empty starting point, so conditions can be chained with and(); getQFilter turns it back into
 * null if nothing was added. Subclasses override getCustomQFilter, filterDisable and
 * filterNotLeaf, and can build results with qFilterResultBuilder.
 */
package kd.tmc.fpm.listener;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.ModelHelper;

public class TmcBaseBeforeF7SelectListener implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object source = beforeF7SelectEvent.getSource();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if (OrgEdit.class.isInstance(source)) {
            QFilter authOrgFilter = getAuthOrgFilter();
            showParameter.getListFilterParameter().setFilter(authOrgFilter);
        } else if (BasedataEdit.class.isInstance(source)) {
            QFilter qFilter = getQFilter(beforeF7SelectEvent);
            // getQFilter runs first so that a subclass's getCustomQFilter can cancel the event;
            // when it does, the list filter is left untouched.
            if (beforeF7SelectEvent.isCancel()) {
                return;
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Hook that adds enable = 1 even when the custom result does not ask for it; return false to
     * also list disabled records.
     */
    protected boolean filterDisable() {
        return true;
    }

    /**
     * Hook that, when it returns true, restricts the list to leaf rows with isleaf = 1.
     */
    protected boolean filterNotLeaf() {
        return false;
    }

    /**
     * 获取根据用户权限的报表方面查询组织
     */
    protected QFilter getAuthOrgFilter() {
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), "fpm", "fpm_inoutcollect", "47150e89000000ac");
        QFilter qFilter = new QFilter("id", "in", orgIds);
        return qFilter;
    }

    /**
     * A condition is added when either the result's flag or the class hook asks for it, so a false
     * flag cannot turn off a hook. For example, a result with filterDisable false still gets
     * enable = 1 under the default filterDisable().
     */
    protected QFilter getQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilterResult qFilterResult = getCustomQFilter(beforeF7SelectEvent);
        if (qFilterResult == null)
            qFilterResult = QFilterResult.EMPTY_Q_FILTER_RESULT;
        QFilter qFilter = qFilterResult.getQFilter();
        // A null filter is swapped for the placeholder so the and() calls below still work.
        if (qFilter == null)
            qFilter = NullQFilter.NULL_Q_FILTER;
        if (qFilterResult.isFilterDisable()) {
            qFilter = qFilter.and("enable", "=", "1");
        } else if (filterDisable()) {
            qFilter = qFilter.and("enable", "=", "1");
        }
        if (qFilterResult.isFilterNotLeaf()) {
            qFilter = qFilter.and("isleaf", "=", "1");
        } else if (filterNotLeaf()) {
            qFilter = qFilter.and("isleaf", "=", "1");
        }
        // Identity check: the placeholder survives only when there is no custom filter and no
        // condition was added, and the list then receives null.
        if (qFilter == NullQFilter.NULL_Q_FILTER)
            return null;
        return qFilter;
    }

    protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Default result is the placeholder with both flags false, so only the hooks decide.
        return new QFilterResult(NullQFilter.NULL_Q_FILTER);
    }

    /**
     * 空条件占位：and 时直接返回另一个条件
     */
    static class NullQFilter extends QFilter {

        /**
         * Single shared instance that getQFilter compares by reference.
         */
        private static final NullQFilter NULL_Q_FILTER = new NullQFilter();

        public NullQFilter(String property, String cp, Object value) {
            super(property, cp, value);
        }

        public NullQFilter(String property, String cp, Object value, boolean expressValue) {
            super(property, cp, value, expressValue);
        }

        public NullQFilter() {
            // The placeholder's own condition is discarded by both and() overloads below.
            super("NullQFilter", "in", "");
        }

        @Override
        public QFilter and(String property, String cp, Object value) {
            // Returns a new filter rather than changing this one, so the shared placeholder never
            // changes.
            return new QFilter(property, cp, value);
        }

        @Override
        public QFilter and(QFilter qFilter) {
            return qFilter.copy();
        }
    }

    /**
     * Carries a custom filter together with flags that can only add enable and isleaf conditions.
     */
    public static class QFilterResult {
        private QFilter qFilter;
        private boolean filterDisable;
        private boolean filterNotLeaf;

        /**
         * Used by getQFilter when getCustomQFilter returns null.
         */
        public static final QFilterResult EMPTY_Q_FILTER_RESULT = new QFilterResult(null, false, false);

        public QFilterResult(QFilter qFilter) {
            this(qFilter, false, false);
        }

        public QFilterResult(QFilter qFilter, boolean filterDisable) {
            this(qFilter, filterDisable, false);
        }

        public QFilterResult(QFilter qFilter, boolean filterDisable, boolean filterNotLeaf) {
            this.qFilter = qFilter;
            this.filterDisable = filterDisable;
            this.filterNotLeaf = filterNotLeaf;
        }

        public QFilter getQFilter() {
            return qFilter;
        }

        public void setQFilter(QFilter qFilter) {
            this.qFilter = qFilter;
        }

        public boolean isFilterDisable() {
            return filterDisable;
        }

        public void setFilterDisable(boolean filterDisable) {
            this.filterDisable = filterDisable;
        }

        public boolean isFilterNotLeaf() {
            return filterNotLeaf;
        }

        public void setFilterNotLeaf(boolean filterNotLeaf) {
            this.filterNotLeaf = filterNotLeaf;
        }
    }

    public static class QFilterResultBuilder {
        /**
         * Unlike the QFilterResult constructors, the builder starts with the placeholder instead
         * of null and with filterDisable true. A built result therefore asks for enable = 1 unless
         * filterDisable(false) is called.
         */
        private QFilter qFilter = NullQFilter.NULL_Q_FILTER;
        private boolean filterDisable = true;
        private boolean filterNotLeaf = false;

        public QFilterResultBuilder qFilter(QFilter qFilter) {
            this.qFilter = qFilter;
            return this;
        }

        public QFilterResultBuilder filterDisable(boolean filterDisable) {
            this.filterDisable = filterDisable;
            return this;
        }

        public QFilterResultBuilder filterNotLeaf(boolean filterNotLeaf) {
            this.filterNotLeaf = filterNotLeaf;
            return this;
        }

        public QFilter getQFilter() {
            return qFilter;
        }

        public boolean isFilterDisable() {
            return filterDisable;
        }

        public boolean isFilterNotLeaf() {
            return filterNotLeaf;
        }

        public QFilterResult build() {
            return new QFilterResult(getQFilter(), isFilterDisable(), isFilterNotLeaf());
        }
    }

    /**
     * Each call returns a new builder, so settings are not shared between callers.
     */
    public static QFilterResultBuilder qFilterResultBuilder() {
        return new QFilterResultBuilder();
    }
}
