/*
 * Stand-in for the host platform's report view, as a report session without a user interface: it
 * is initialized from its show parameter, holds the filter form's data model (a record of the
 * report form's entity, multi-select fields starting as empty collections), the filter control
 * "reportfilterap", the list control "reportlistap" and the services added to it.
 */
package kd.bos.mvc.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;

public class ReportView implements IFormView {

    private final Map<Class<?>, Object> services = new HashMap<>();
    private ReportShowParameter parameter;
    private FilterModel model;
    private ReportFilter filter;
    private ReportList list;

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public void initialize(ReportShowParameter parameter) {
        this.parameter = parameter;
        this.model = new FilterModel(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
        this.filter = new ReportFilter(model);
        ReportListModel listModel = new ReportListModel();
        listModel.setPageId(parameter.getPageId());
        this.list = new ReportList(parameter.getFormId(), listModel);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return (IPageCache) services.get(IPageCache.class);
    }

    public String getEntityId() {
        return parameter.getFormId();
    }

    public Object getControl(String key) {
        if ("reportfilterap".equals(key)) {
            return filter;
        }
        return "reportlistap".equals(key) ? list : null;
    }

    public ReportList getReportList() {
        return list;
    }

    /** The filter form's data model. */
    private static final class FilterModel implements IDataModel {
        private final MainEntityType type;
        private DynamicObject data;

        FilterModel(MainEntityType type) {
            this.type = type;
        }

        @Override
        public void createNewData() {
            data = new DynamicObject(type);
            for (IDataEntityProperty property : type.getAllFields().values()) {
                if (property instanceof DynamicCollectionProperty) {
                    data.getDynamicObjectCollection(property.getName());
                }
            }
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        @Override
        public DynamicObject getDataEntity(boolean includeEntry) {
            return data;
        }

        @Override
        public MainEntityType getDataEntityType() {
            return type;
        }

        @Override
        public Object getValue(String name) {
            return data.get(name);
        }

        /** The report filter has no entries. */
        @Override
        public int getEntryRowCount(String entryKey) {
            return 0;
        }

        @Override
        public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
            return null;
        }

        /**
         * Throws on every call in this stub, unlike the platform's data model, which sets the
         * field's value on the given entry row.
         */
        @Override
        public void setValue(String key, Object value, int rowIndex) {
            throw new UnsupportedOperationException("the report filter has no entry rows");
        }


    }
}
