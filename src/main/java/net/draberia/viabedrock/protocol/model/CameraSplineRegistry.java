/*
 * Holds named spline definitions and turns a spline instruction into a program: inline
 * instructions compile themselves, and named ones compile the definition whose name matches.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.List;

import net.draberia.viabedrock.api.model.CameraSplineProgram;

public record CameraSplineRegistry(List<CameraSplineDefinition> definitions) {

    public static final CameraSplineRegistry EMPTY = new CameraSplineRegistry(List.of());

    public CameraSplineRegistry {
        // Copied and capped at the per-list MAX_ENTRIES.
        definitions = List.copyOf(definitions);
        if (definitions.size() > CameraSplineDefinition.MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many camera spline definitions");
        }
    }

    public CameraSplineProgram resolve(final CameraInstruction.Spline instruction) {
        if (!instruction.loadFromJson()) return instruction.compile();
        // The name match is an exact, case-sensitive comparison; the first matching definition
        // wins when names repeat.
        for (final CameraSplineDefinition definition : this.definitions) {
            if (definition.name().equals(instruction.identifier())) return definition.compile();
        }
        // A named spline with no matching definition throws rather than falling back.
        throw new IllegalArgumentException("Unresolved named camera spline " + instruction.identifier());
    }

}
