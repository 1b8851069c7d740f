/*
 * Plain bean of seven optional properties, each null until set: a ValueSource, plus lists and
 * behaviour objects tied to SettingType values. Jackson writes only the properties that differ
 * from their defaults, in alphabetical order. equals and hashCode compare every property except
 * valueSource.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.types.SettingType;
import com.google.common.collect.ImmutableList;

/**
 * NON_DEFAULT drops properties left null, so an instance with nothing set, such as NO_BEHAVIOUR,
 * serializes as an empty object.
 */
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
@JsonPropertyOrder(alphabetic = true)
public class ChangeBehaviour {
    /**
     * Shared instance with every property null; it equals any other ChangeBehaviour whose six
     * compared properties are null, even if that instance's valueSource is set.
     */
    public static final ChangeBehaviour NO_BEHAVIOUR = new ChangeBehaviour();

    private ValueSource valueSource;
    /**
     * Setters store the given ImmutableList reference as is, and null means the property is
     * absent.
     */
    private ImmutableList<SettingType> changeValueSet;
    private ImmutableList<SettingType> enableIfTrue;
    private ImmutableList<SettingType> disableIfTrue;
    private IfEqualBehaviour enableIfEqual;
    private IfEqualBehaviour disableIfEqual;
    private InverseBooleanBehaviour inverseBoolean;

    public ValueSource getValueSource() {
        return valueSource;
    }

    public void setValueSource(ValueSource valueSource) {
        this.valueSource = valueSource;
    }

    public ImmutableList<SettingType> getChangeValueSet() {
        return changeValueSet;
    }

    public void setChangeValueSet(ImmutableList<SettingType> changeValueSet) {
        this.changeValueSet = changeValueSet;
    }

    public ImmutableList<SettingType> getEnableIfTrue() {
        return enableIfTrue;
    }

    public void setEnableIfTrue(ImmutableList<SettingType> enableIfTrue) {
        this.enableIfTrue = enableIfTrue;
    }

    public ImmutableList<SettingType> getDisableIfTrue() {
        return disableIfTrue;
    }

    public void setDisableIfTrue(ImmutableList<SettingType> disableIfTrue) {
        this.disableIfTrue = disableIfTrue;
    }

    public IfEqualBehaviour getEnableIfEqual() {
        return enableIfEqual;
    }

    public void setEnableIfEqual(IfEqualBehaviour enableIfEqual) {
        this.enableIfEqual = enableIfEqual;
    }

    public IfEqualBehaviour getDisableIfEqual() {
        return disableIfEqual;
    }

    public void setDisableIfEqual(IfEqualBehaviour disableIfEqual) {
        this.disableIfEqual = disableIfEqual;
    }

    public InverseBooleanBehaviour getInverseBoolean() {
        return inverseBoolean;
    }

    public void setInverseBoolean(InverseBooleanBehaviour inverseBoolean) {
        this.inverseBoolean = inverseBoolean;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance never equals a plain ChangeBehaviour.
        if (o == null || getClass() != o.getClass()) return false;

        ChangeBehaviour that = (ChangeBehaviour) o;

        // Each property is compared null-safely: two nulls match, but a null and a value do not.
        if (enableIfTrue != null ? !enableIfTrue.equals(that.enableIfTrue) : that.enableIfTrue != null) return false;
        if (disableIfTrue != null ? !disableIfTrue.equals(that.disableIfTrue) : that.disableIfTrue != null)
            return false;
        if (enableIfEqual != null ? !enableIfEqual.equals(that.enableIfEqual) : that.enableIfEqual != null)
            return false;
        if (disableIfEqual != null ? !disableIfEqual.equals(that.disableIfEqual) : that.disableIfEqual != null)
            return false;
        if (changeValueSet != null ? !changeValueSet.equals(that.changeValueSet) : that.changeValueSet != null)
            return false;
        return inverseBoolean != null ? inverseBoolean.equals(that.inverseBoolean) : that.inverseBoolean == null;

    }

    @Override
    public int hashCode() {
        // The hash uses the same six properties with the 31-multiplier form, so equal objects hash
        // alike; an instance with all of them null hashes to 0.
        int result = enableIfTrue != null ? enableIfTrue.hashCode() : 0;
        result = 31 * result + (disableIfTrue != null ? disableIfTrue.hashCode() : 0);
        result = 31 * result + (enableIfEqual != null ? enableIfEqual.hashCode() : 0);
        result = 31 * result + (disableIfEqual != null ? disableIfEqual.hashCode() : 0);
        result = 31 * result + (changeValueSet != null ? changeValueSet.hashCode() : 0);
        result = 31 * result + (inverseBoolean != null ? inverseBoolean.hashCode() : 0);
        return result;
    }
}
