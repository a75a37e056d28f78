/*
 * Stand-in for the host platform's open form: a plain in-memory view of one bill with its show
 * parameter, its data model (entry rows of "entry" unless named), its page cache and the fields set
 * disabled per row.
 */
package kd.bos.standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class MemFormView implements IFormView, IDataModel, IPageCache {

    private final DynamicObject bill;
    private final Map<String, String> cache = new HashMap<>();
    private final Set<String> disabled = new HashSet<>();
    private final FormShowParameter showParameter = new FormShowParameter();

    public MemFormView(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... fieldKeys) {
        for (String key : fieldKeys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(rowIndex + "|" + key);
            } else {
                disabled.add(rowIndex + "|" + key);
            }
        }
    }

    /** Whether the field of the row is enabled on the page. */
    public boolean isEnabled(int rowIndex, String fieldKey) {
        return !disabled.contains(rowIndex + "|" + fieldKey);
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return bill.getDataEntityType();
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return bill.getDynamicObjectCollection(entryKey).get(rowIndex);
    }

    /**
     * The row is always taken from the entry named "entry", whatever entry the field belongs to,
     * while the host's data model finds the field's own entry from its metadata, since this call
     * names no entry.
     */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        bill.getDynamicObjectCollection("entry").get(rowIndex).set(key, value);
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }
}
