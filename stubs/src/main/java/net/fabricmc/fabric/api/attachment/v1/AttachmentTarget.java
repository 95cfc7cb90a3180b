// Stand-in of the host: something that carries attachments (every entity).
package net.fabricmc.fabric.api.attachment.v1;

import org.jetbrains.annotations.Nullable;

public interface AttachmentTarget {
    <A> @Nullable A getAttached(AttachmentType<A> type);

    /** Sets the value (null removes it) and returns the previous one. */
    <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value);

    default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = getAttached(type);
        return value != null ? value : defaultValue;
    }

    default <A> @Nullable A removeAttached(AttachmentType<A> type) {
        return setAttached(type, null);
    }
}
