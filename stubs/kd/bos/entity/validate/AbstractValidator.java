/*
 * Stand-in for the host platform's operation validator: the host hands it the operation's key,
 * entity and records, calls validate, and keeps the errors it adds per record.
 */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private String entityKey;
    private String operateKey;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(message, dataEntity.getBillPkId()));
    }
}
