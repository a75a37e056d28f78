/*
 * Stand-in for the host platform's options of the data-entity deserializer.
 */
package kd.bos.dataentity.serialization;

public class DataEntityDeserializerOption {

    private boolean includeDataEntityState = true;

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }
}
