/*
 * Immutable pair of a change kind, insert or update, and the object it concerns, typed only as
 * Object, so readers must cast.
 */
package com.milatro.messaging;

public class MilatroChange {
    public enum Type {
        INSERT,
        UPDATE
    }

    public final Type type;
    public final Object object;

    public MilatroChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
