package org.fenlafen;

import org.fenlafen.structure.AttributeSetRule;
import org.fenlafen.structure.CloseCollectionInstanceRule;
import org.fenlafen.structure.CloseInstanceRule;
import org.fenlafen.structure.CreateInstanceRule;
import org.fenlafen.structure.ParentReferenceRule;
import org.fenlafen.structure.PropertyCollectionSetRule;
import org.fenlafen.structure.PropertySetRule;

/**
 * Source of the rules that {@link FenlafenSAXHandler} applies while parsing.
 * <p>
 * Every look-up takes the path alternatives of one element, as "/a/b", "../a/b", "../b", "..",
 * and returns the rules of its type whose path is one of them, in the order of the alternatives.
 * An empty array means no rule matches.
 * </p>
 */
public interface RuleBuilder
{
    CreateInstanceRule[] getCreateInstanceRule (String[] paths);

    ParentReferenceRule[] getParentReferenceRule (String[] paths);

    AttributeSetRule[] getAttributeSetRule (String[] paths);

    PropertySetRule[] getPropertySetRule (String[] paths);

    PropertyCollectionSetRule[] getPropertyCollectionSetRule (String[] paths);

    CloseInstanceRule[] getCloseInstanceRule (String[] paths);

    CloseCollectionInstanceRule[] getCloseCollectionInstanceRule (String[] paths);
}
