/*
 * Gives default case-insensitive string comparisons between a field value and an attribute's
 * value. The field value comes from a FieldValue supplier that is read again on every comparison
 * and turned into a string with toString. When the supplied value is null, every comparison
 * returns false except notEquals, which returns true. Subclasses override these comparisons for
 * other value shapes.
 */
package com.zallador.pg.policy.scope.filter;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;

import java.util.Locale;

/**
 * Class for handling base attribute validation
 */
public class BaseAttributeEvaluator<T> implements IAttributeEvaluator {

    /**
     * Left null by the protected constructor, so setValue must be called before any comparison is
     * made.
     */
    private IAttributeEvaluator.FieldValue<T> value;

    protected BaseAttributeEvaluator() {
    }

    public BaseAttributeEvaluator(final IAttributeEvaluator.FieldValue<T> value) {
        this.value = value;
    }

    @Override
    public boolean equals(Attribute attribute) {
        return isNotNull(value.getValue()) && value.getValue().toString()
            .equalsIgnoreCase(attribute.getValue());
    }

    @Override
    public boolean notEquals(Attribute attribute) {
        // As a plain negation of equals, a null field value makes this return true.
        return !equals(attribute);
    }

    @Override
    public boolean contains(final Attribute attribute) {
        // Both sides are lowercased with Locale.US, so the substring test does not depend on the
        // default locale.
        return isNotNull(value.getValue()) && value.getValue().toString().toLowerCase(Locale.US)
            .contains(attribute.getValue().toLowerCase(Locale.US));
    }

    @Override
    public boolean startsWith(final Attribute attribute) {
        return isNotNull(value.getValue()) && value.getValue().toString().toLowerCase(Locale.US)
            .startsWith(attribute.getValue().toLowerCase(Locale.US));
    }

    @Override
    public boolean endsWith(final Attribute attribute) {
        return isNotNull(value.getValue()) && value.getValue().toString().toLowerCase(Locale.US)
            .endsWith(attribute.getValue().toLowerCase(Locale.US));
    }

    @Override
    public boolean isGreaterThan(final Attribute attribute) {
        // The comparison is lexicographic on strings, not numeric: a field value of "9" against an
        // attribute value of "10" counts as greater, because '9' sorts after '1'.
        return isNotNull(value.getValue()) && value.getValue().toString()
            .compareToIgnoreCase(attribute.getValue()) > 0;
    }

    @Override
    public boolean isLessThan(final Attribute attribute) {
        return isNotNull(value.getValue()) && value.getValue().toString()
            .compareToIgnoreCase(attribute.getValue()) < 0;
    }

    public IAttributeEvaluator.FieldValue<T> getValue() {
        return value;
    }

    public void setValue(FieldValue<T> value) {
        this.value = value;
    }

    private boolean isNotNull(Object value) {
        return value != null;
    }
}
