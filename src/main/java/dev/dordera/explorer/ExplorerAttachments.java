package dev.dordera.explorer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dordera.Dordera;
import dev.dordera.entity.SettlerEntity;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent explorer and visitor state attached to settlers.
 */
public final class ExplorerAttachments {
    /**
     * An explorer's schedule: {@code nextTripAt} is when to head out next, {@code walkHome} whether to walk home,
     * and {@code trips} how many trips it has made.
     */
    public record ExplorerData(long nextTripAt, boolean walkHome, int trips){
        /**
         * The all-zero schedule handed out when a settler has no explorer attachment.
         */
        public static final ExplorerData NONE=new ExplorerData(0L,false,0);

        /**
         * The field names are the saved keys, and all three are required, so renaming one makes
         * stored data fail to decode.
         */
        public static final Codec<ExplorerData> CODEC=RecordCodecBuilder.create(i->i.group(
            Codec.LONG.fieldOf("next_trip_at").forGetter(ExplorerData::nextTripAt),
            Codec.BOOL.fieldOf("walk_home").forGetter(ExplorerData::walkHome),
            Codec.INT.fieldOf("trips").forGetter(ExplorerData::trips)
        ).apply(i,ExplorerData::new));
    }

    /**
     * A visitor's state: {@code leaveAt} is when it leaves, {@code post} is where it waits, and {@code guide}
     * is the settler it follows, if any.
     */
    public record VisitorData(long leaveAt, BlockPos post, Optional<UUID> guide){
        /**
         * post and leave_at are required; a missing guide key decodes to an empty Optional.
         */
        public static final Codec<VisitorData> CODEC=RecordCodecBuilder.create(i->i.group(
            Codec.LONG.fieldOf("leave_at").forGetter(VisitorData::leaveAt),
            BlockPos.CODEC.fieldOf("post").forGetter(VisitorData::post),
            UUIDUtil.CODEC.optionalFieldOf("guide").forGetter(VisitorData::guide)
        ).apply(i,VisitorData::new));
    }

    /** persistent scheduling for an explorer. */
    public static final AttachmentType<ExplorerData> EXPLORER=AttachmentRegistry.<ExplorerData>builder()
        .persistent(ExplorerData.CODEC)
        .buildAndRegister(Dordera.id("explorer"));

    /** persistent visitor state. Null means not a visitor. */
    public static final AttachmentType<VisitorData> VISITOR=AttachmentRegistry.<VisitorData>builder()
        .persistent(VisitorData.CODEC)
        .buildAndRegister(Dordera.id("visitor"));

    /** forces the class to load so both attachment types are registered. */
    public static void init(){}

    public static ExplorerData explorer(SettlerEntity settler){
        // Never null: a settler with no attachment gets NONE.
        return settler.getAttachedOrElse(EXPLORER,ExplorerData.NONE);
    }

    public static void setExplorer(SettlerEntity settler, ExplorerData data){
        // Replaces the whole record; there is no per-field update.
        settler.setAttached(EXPLORER,data);
    }

    public static @Nullable VisitorData visitor(SettlerEntity settler){
        // Unlike explorer(), there is no default: null means the settler is not a visitor.
        return settler.getAttached(VISITOR);
    }

    /**
     * Static holder only; never instantiated.
     */
    private ExplorerAttachments(){}
}
