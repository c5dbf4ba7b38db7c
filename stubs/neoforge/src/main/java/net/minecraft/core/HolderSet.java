// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** A set of entries: listed directly, or the members of a tag. */
public interface HolderSet<T> {
    Stream<Holder<T>> stream();

    /** The tag, for a tag's set. */
    Optional<TagKey<T>> unwrapKey();

    static <T> HolderSet<T> direct(List<Holder<T>> holders) {
        return new Named<>(null, holders);
    }

    /** A tag's members. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }
    }
}
