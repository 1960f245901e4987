/*
 * Carries one locator-bar change for a group: a flag mask choosing which fields apply, the field
 * values, an actor id and an action code.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.UUID;

import net.draberia.viabedrock.api.model.LocatorBarWaypoint;

public record LocatorBarUpdate(
    UUID group,
    int flags,
    Boolean visible,
    LocatorBarWaypoint.WorldPosition position,
    String texture,
    LocatorBarWaypoint.IconSize size,
    Integer color,
    Boolean clientPositionAuthority,
    Long actorUniqueId,
    int action
) {

    /**
     * Bits tested by LocatorBarState's merge, combinable, e.g. 0x03 sets position and visibility.
     */
    public static final int POSITION = 0x01;
    public static final int VISIBILITY = 0x02;
    public static final int TEXTURE = 0x04;
    public static final int ICON_SIZE = 0x08;
    public static final int COLOR = 0x10;
    public static final int CLIENT_POSITION_AUTHORITY = 0x20;

    /**
     * Action codes; NONE and any other value are ignored.
     */
    public static final int NONE = 0;
    public static final int ADD = 1;
    public static final int REMOVE = 2;
    public static final int UPDATE = 3;

}
