/* Stand-in of the platform: checks an operation's rows; a row with an error message is left out of the operation. */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.getErrors().add(message);
    }
}
