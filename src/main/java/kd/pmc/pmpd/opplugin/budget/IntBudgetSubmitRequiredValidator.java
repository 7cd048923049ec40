/*
 * Checks that an internal budget entity is complete before submit. For each entity it resolves the
 * metadata by the entity's type name and reports empty must-input header fields in one message. It
 * then checks the entry rows for a missing entry list, for rows without a WBS, and for empty
 * must-input fields in each row. The metadata decides at run time which fields are required, and
 * isFieldValueEmpty decides what counts as empty for each value type.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IntBudgetSubmitRequiredValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(IntBudgetSubmitRequiredValidator.class);

    private static final String FIELD_WBSID = "wbsid";

    @Override
    public Set<String> preparePropertys() {
        // Entry fields are listed so the entry rows carry them when validate reads fields by
        // property name.
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("entryentity." + FIELD_WBSID);
        fields.add("entryentity.budgetamt");
        fields.add("entryentity.qty");
        fields.add("entryentity.price");
        fields.add("entryentity.rate");
        fields.add("entryentity.stdhours");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            String entityNumber = dataEntity.getDynamicObjectType().getName();

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Without metadata no field rules are known, so the entity is left unchecked.
            if (mainEntityType == null) {
                continue;
            }

            // Both checks always run, so one entity can receive a header message and several entry
            // messages.
            validateHeaderRequiredFields(extDataEntity, dataEntity, mainEntityType);
            validateEntryFields(extDataEntity, dataEntity, mainEntityType);
        }
    }

    private void validateHeaderRequiredFields(ExtendedDataEntity extDataEntity,
                                              DynamicObject dataEntity,
                                              MainEntityType mainEntityType) {
        List<String> emptyCaptions = new ArrayList<>(4);
        // Entry collections also appear among the header properties, but isMustInput returns false
        // for them, so only plain and basedata fields are tested here.
        for (IDataEntityProperty prop : mainEntityType.getProperties()) {
            if (!isMustInput(prop)) {
                continue;
            }
            if (isFieldValueEmpty(dataEntity, prop)) {
                emptyCaptions.add(getPropertyCaption(prop));
            }
        }
        if (!emptyCaptions.isEmpty()) {
            // All empty header captions go into one message joined with "、", so empty fields A and
            // B give "A、B".
            addErrorMessage(extDataEntity, String.format(
                    ResManager.loadKDString("\"%1$s\"字段不允许为空。"
                            , "IntBudgetSubmitRequiredValidator_0", "mmc-pmpd-opplugin")
                    , String.join("、", emptyCaptions)));
        }
    }

    private void validateEntryFields(ExtendedDataEntity extDataEntity,
                                     DynamicObject dataEntity,
                                     MainEntityType mainEntityType) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
        // A null or empty entry list yields one message and ends the entry checks, because there
        // are no rows to inspect.
        if (entries == null || entries.isEmpty()) {
            addErrorMessage(extDataEntity, ResManager.loadKDString(
                    "请输入预算详情页签信息。"
                    , "IntBudgetSubmitRequiredValidator_3", "mmc-pmpd-opplugin"));
            return;
        }

        List<Integer> emptyWbsIndexes = new ArrayList<>(4);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject row = entries.get(i);
            DynamicObject wbsObj = row.getDynamicObject(FIELD_WBSID);
            // A row counts as lacking a WBS when the reference is absent or has no primary key.
            // Its index is kept so the required-field loop below can skip it.
            if (wbsObj == null || wbsObj.getPkValue() == null) {
                emptyWbsIndexes.add(i);
            }
        }

        if (!emptyWbsIndexes.isEmpty()) {
            addErrorMessage(extDataEntity, ResManager.loadKDString(
                    "存在WBS编码为空的分录，请切换WBS树到全部节点进行补全。"
                    , "IntBudgetSubmitRequiredValidator_1", "mmc-pmpd-opplugin"));
        }

        EntityType entryEntityType = mainEntityType.getAllEntities()
                .get("entryentity");
        // With no entry metadata the per-row required checks cannot run, although the WBS check
        // above has already been done.
        if (entryEntityType == null) {
            return;
        }

        List<IDataEntityProperty> entryRequiredProps = new ArrayList<>(8);
        for (IDataEntityProperty prop : entryEntityType.getProperties()) {
            if (isMustInput(prop)) {
                entryRequiredProps.add(prop);
            }
        }
        if (entryRequiredProps.isEmpty()) {
            return;
        }

        // rows without a WBS were already reported above
        for (int i = 0; i < entries.size(); i++) {
            if (emptyWbsIndexes.contains(i)) {
                continue;
            }
            DynamicObject row = entries.get(i);
            List<String> emptyFieldCaptions = new ArrayList<>(4);
            for (IDataEntityProperty prop : entryRequiredProps) {
                if (isFieldValueEmpty(row, prop)) {
                    emptyFieldCaptions.add(getPropertyCaption(prop));
                }
            }
            // Each failing row gets its own message, named by its WBS number. For example, a row
            // on WBS 1.2 with two empty fields gives one message that lists both captions.
            if (!emptyFieldCaptions.isEmpty()) {
                String wbsNumber = getWbsNumber(row);
                addErrorMessage(extDataEntity, String.format(
                        ResManager.loadKDString(
                                "WBS编码为\"%1$s\"的分录，字段\"%2$s\"不允许为空。"
                                , "IntBudgetSubmitRequiredValidator_2", "mmc-pmpd-opplugin")
                        , wbsNumber,
                        String.join("、", emptyFieldCaptions)));
            }
        }
    }

    /**
     * Rows that reach here have a WBS with a primary key, so the result is the WBS number, or the
     * key as text when the number is blank. "?" covers a missing reference.
     */
    private String getWbsNumber(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject(FIELD_WBSID);
        if (wbsObj == null) {
            return "?";
        }
        String number = wbsObj.getString("number");
        if (StringUtils.isNotBlank(number)) {
            return number;
        }
        Object pk = wbsObj.getPkValue();
        return (pk != null) ? pk.toString() : "?";
    }

    private boolean isMustInput(IDataEntityProperty prop) {
        // Entry collections and multi-select basedata are never treated as required by this
        // validator.
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            return false;
        }
        // BasedataProp is tested before FieldProp, so a basedata field is judged by its own
        // isMustInput.
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).isMustInput();
        }
        if (prop instanceof FieldProp) {
            return ((FieldProp) prop).isMustInput();
        }
        return false;
    }

    private boolean isFieldValueEmpty(DynamicObject obj, IDataEntityProperty prop) {
        try {
            if (prop instanceof BasedataProp) {
                DynamicObject ref = obj.getDynamicObject(prop.getName());
                // A basedata reference is empty when it is absent or has no primary key.
                return (ref == null) || (ref.getPkValue() == null);
            }
            Object value = obj.get(prop.getName());
            if (value == null) {
                return true;
            }
            if (value instanceof String) {
                return StringUtils.isBlank((String) value);
            }
            // Zero of any scale counts as empty. For example, 0.00 has signum 0, so a required
            // amount or quantity of zero fails the check.
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).signum() == 0;
            }
            // Values of other types, such as non-BigDecimal numbers, dates or booleans, are never
            // treated as empty.
            return false;
        } catch (Exception ex) {
            LOG.debug("isFieldValueEmpty: field {} check failed", prop.getName(), ex);
            // A field that cannot be read is logged at debug level and treated as filled, so it
            // never blocks submission.
            return false;
        }
    }

    private String getPropertyCaption(IDataEntityProperty prop) {
        // Prefers the display name in the current locale, and falls back to the property name when
        // that is missing or blank.
        LocaleString displayName = prop.getDisplayName();
        if (displayName != null) {
            String localeValue = displayName.getLocaleValue();
            if (StringUtils.isNotBlank(localeValue)) {
                return localeValue;
            }
        }
        return prop.getName();
    }
}
