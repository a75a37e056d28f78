/*
 * Stand-in for the host platform's report filter control: turns the filter form's values into the
 * report query parameter (a multi-select field gives its selected records, or null when none).
 */
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.Store;

/**
 * Every field of the filter form's entity becomes a filter item under its field key; a
 * multi-select field gives the records its rows hold in fbasedataid, typed by the first one's
 * entity.
 */
public class ReportFilter {

    private final IDataModel model;

    public ReportFilter(IDataModel model) {
        this.model = model;
    }

    public ReportQueryParam getReportQueryParam() {
        FilterInfo filter = new FilterInfo();
        DynamicObject entity = model.getDataEntity();
        for (Map.Entry<String, IDataEntityProperty> field : model.getDataEntityType().getAllFields().entrySet()) {
            Object value = entity.get(field.getKey());
            if (field.getValue() instanceof MulBasedataProp) {
                List<DynamicObject> selected = new ArrayList<>();
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (row.getDynamicObject("fbasedataid") != null) {
                            selected.add(row.getDynamicObject("fbasedataid"));
                        }
                    }
                }
                value = selected.isEmpty() ? null : new DynamicObjectCollection(
                        Store.type(selected.get(0).getDataEntityType().getName()), null, selected);
            }
            filter.addFilterItem(field.getKey(), value);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }
}
