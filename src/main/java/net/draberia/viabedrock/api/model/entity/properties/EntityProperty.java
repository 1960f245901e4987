/*
 * Models the four kinds of entity property a definition may declare: boolean, ranged int, ranged
 * float, and enum with an ordered list of value names.
 */
package net.draberia.viabedrock.api.model.entity.properties;

import java.util.List;

public sealed interface EntityProperty permits EntityProperty.BooleanProperty, EntityProperty.IntProperty, EntityProperty.FloatProperty, EntityProperty.EnumProperty {

    record BooleanProperty(String identifier) implements EntityProperty {
    }

    record IntProperty(String identifier, int minValue, int maxValue) implements EntityProperty {
    }

    record FloatProperty(String identifier, float minValue, float maxValue) implements EntityProperty {
    }

    record EnumProperty(String identifier, List<String> possibleValues) implements EntityProperty {

        public EnumProperty {
            // The list is copied into an immutable one, since a value's position here is the
            // integer index that selects it.
            possibleValues = List.copyOf(possibleValues);
        }
    }

}
