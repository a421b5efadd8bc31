package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.filter.BaseAttributeEvaluator;

import java.util.List;
import java.util.Locale;

/**
 * Class for handling Tags attribute
 */
public class TagsAttributeEvaluator extends BaseAttributeEvaluator<List<String>> {
    /**
     * A condition holds if any one tag of the list satisfies it.
     */
    public static final String BEAN_NAME = "TagsAttributeEvaluator";

    public TagsAttributeEvaluator() {
    }

    public TagsAttributeEvaluator(final List<String> tagList) {
        // The supplier returns this list reference each time it is asked.
        super(() -> tagList);
    }

    /**
     * Compares two Tags for equality ignoring the case of characters
     *
     * @return true if the given value is the same. false otherwise
     */
    @Override
    public boolean equals(Attribute attribute) {
        // Null or empty tag list gives false; e.g. tags ["Payments", "Internal"] with value
        // "payments" gives true.
        final List<String> tags = getValue().getValue();
        if (tags != null && !tags.isEmpty()) {
            for (final String tag : tags) {
                if (tag.equalsIgnoreCase(attribute.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares two Tags for equality ignoring the case of characters
     *
     * @return true if the given value is not the same. false otherwise
     */
    @Override
    public boolean notEquals(Attribute attribute) {
        // True only when no tag matches ignoring case; a null or empty tag list therefore gives
        // true.
        final List<String> tags = getValue().getValue();
        if (tags != null && !tags.isEmpty()) {
            for (final String tag : tags) {
                if (tag.equalsIgnoreCase(attribute.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares two Tags for contains ignoring the case of characters
     *
     * @return true if the given tags partially contains {@code Tag}
     */
    @Override
    public boolean contains(final Attribute attribute) {
        final List<String> tags = getValue().getValue();
        if (tags != null && !tags.isEmpty()) {
            for (final String tag : tags) {
                // Lowercases with the default locale, unlike the base class's Locale.US, so
                // results follow the JVM locale; e.g. "pay" matches "Payments".
                if (tag.toLowerCase(Locale.getDefault())
                    .contains(attribute.getValue().toLowerCase(Locale.getDefault()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares two Tags for startsWith ignoring the case of characters
     *
     * @return true if the given tags starts with {@code Tag}
     */
    @Override
    public boolean startsWith(final Attribute attribute) {
        final List<String> tags = getValue().getValue();
        if (tags != null && !tags.isEmpty()) {
            for (final String tag : tags) {
                // True if any tag starts with the value, e.g. "int" matches "Internal".
                if (tag.toLowerCase(Locale.getDefault())
                    .startsWith(attribute.getValue().toLowerCase(Locale.getDefault()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares two Tags for endsWith ignoring the case of characters
     *
     * @return true if the given tags ends with {@code Tag}
     */
    @Override
    public boolean endsWith(final Attribute attribute) {
        final List<String> tags = getValue().getValue();
        if (tags != null && !tags.isEmpty()) {
            for (final String tag : tags) {
                // True if any tag ends with the value, e.g. "nal" matches "Internal".
                if (tag.toLowerCase(Locale.getDefault())
                    .endsWith(attribute.getValue().toLowerCase(Locale.getDefault()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This will throw {@code UnsupportedOperationException} as this method is not applicable for Tags
     */
    @Override
    public boolean isGreaterThan(final Attribute attribute) {
        // A list of tags has no ordering to compare against.
        throw new UnsupportedOperationException();
    }

    /**
     * This will throw {@code UnsupportedOperationException} as this method is not applicable for Tags
     */
    @Override
    public boolean isLessThan(final Attribute attribute) {
        throw new UnsupportedOperationException();
    }
}
