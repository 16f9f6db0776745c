/* Stand-in of the platform: the rows of an operation, as its transaction begins. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends BeforeOperationArgs {

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
