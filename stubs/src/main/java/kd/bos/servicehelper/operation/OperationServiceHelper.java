// Stand-in for the host platform's operation service: the operation engine. From the entity's
// metadata it creates the operation's plug-ins and validators, loads the bills, validates them
// (bills with errors drop out), and runs the rest through the transaction events and the
// built-in action of the operation's type; an exception rolls the store back.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.slf4j.LoggerFactory;
import stub.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        return execute(operationKey, entityNumber, pks, option);
    }

    @SuppressWarnings("unchecked")
    private static OperationResult execute(String operationKey, String entityNumber, Object[] input, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        Map<String, Object> operation = type.getOperation(operationKey);
        if (operation == null) {
            result.getOtherErrors().add(new OperateErrorInfo(null, null,
                    "operation " + operationKey + " is not registered on " + entityNumber));
            return result;
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugIns = create((List<String>) operation.get("plugins"));
        plugIns.forEach(p -> p.initialize(type, opOption, operationKey));
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepare));

        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : input) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item
                    : BusinessDataServiceHelper.loadSingle(item, entityNumber);
            if (bill == null) {
                result.getOtherErrors().add(new OperateErrorInfo(item, null, "bill " + item + " does not exist"));
            } else {
                bills.add(bill);
            }
        }

        List<AbstractValidator> validators = create((List<String>) operation.get("validators"));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugIns.forEach(p -> p.onAddValidators(addValidators));
        String operationName = (String) operation.getOrDefault("name", operationKey);
        Set<DynamicObject> failed = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (AbstractValidator validator : validators) {
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (int i = 0; i < bills.size(); i++) {
                if (!failed.contains(bills.get(i))) {
                    valid.add(new ExtendedDataEntity(bills.get(i), i));
                }
            }
            if (valid.isEmpty()) {
                break;
            }
            validator.initialize(valid.toArray(new ExtendedDataEntity[0]), operationKey, operationName, opOption);
            validator.validate();
            if (!validator.getFailedDataEntities().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
                validator.getFailedDataEntities().forEach(e -> failed.add(e.getDataEntity()));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(bill)) {
                passed.add(bill);
            }
        }
        if (passed.isEmpty()) {
            return result;
        }

        DynamicObject[] entities = passed.toArray(new DynamicObject[0]);
        Object snapshot = Store.snapshot();
        try {
            // Nothing is read back from these arguments after the event, so a plug-in that sets
            // cancel does not stop the operation in this stub, whereas on the platform a cancel
            // set here ends the operation.
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, entities)));
            plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, entities)));
            runBuiltInAction((String) operation.get("type"), entityNumber, entities);
            plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, entities)));
            // This event runs inside the try, so an exception from it restores the snapshot and
            // undoes the built-in action; on the platform it runs after the transaction has
            // committed, so the saved data stays.
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, entities)));
        } catch (RuntimeException ex) {
            LoggerFactory.getLogger(OperationServiceHelper.class).warn("operation {} on {} failed: {}", operationKey,
                    entityNumber, ex.toString());
            LoggerFactory.getLogger(OperationServiceHelper.class).debug("stack", ex);
            Store.restore(snapshot);
            result.getOtherErrors().add(new OperateErrorInfo(null, null,
                    ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            return result;
        }
        for (DynamicObject bill : entities) {
            result.getSuccessPkIds().add(bill.getPkValue());
            result.getBillNos().add(bill.containsProperty("billno") ? bill.getString("billno") : null);
        }
        return result;
    }

    private static void runBuiltInAction(String actionType, String entityNumber, DynamicObject[] bills) {
        String status = null;
        switch (actionType == null ? "donothing" : actionType) {
            case "save":
                SaveServiceHelper.save(bills);
                return;
            // Submit, unsubmit, audit and unaudit only set the status and save; the platform's
            // versions first check the bill's current status (an audit needs a submitted bill),
            // which this stub does not.
            case "submit":
                status = "B";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "audit":
                status = "C";
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    Store.remove(entityNumber, bill.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
        SaveServiceHelper.save(bills);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> create(List<String> classNames) {
        List<T> instances = new ArrayList<>();
        for (String className : classNames == null ? Collections.<String>emptyList() : classNames) {
            try {
                instances.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create " + className, ex);
            }
        }
        return instances;
    }
}
