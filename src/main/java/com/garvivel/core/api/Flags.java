package com.garvivel.core.api;

import kotlin._Assertions;

/**
 * The flags of a message, squeezed in a single [Int]. At the moment, there are 3 potential boolean
 * members in this class:
 *  * `hasBody`: a body follows the header
 *  * `noReply`: the sender waits for no response
 *  * `chunked`: the body comes in chunks, not behind a length prefix
 */
public final class Flags {
    /** The single integer that contains all the boolean members. */
    private int flags;

    /**
     * Instantiate a new [Flags] instance with all, some or none of the members.
     * @param flags the field that is composed of all our boolean members
     */
    public Flags(final int flags) {
        this.flags = flags;
        // The range 0 to 0xff is checked only when Kotlin assertions are enabled; otherwise any
        // int is stored as given.
        if (_Assertions.ENABLED && !(flags >= 0 && flags <= 0xff)) { throw new AssertionError("unsupported flags value"); }
    }

    // Kotlin default-argument constructor: both arguments are ignored
    public Flags(final int flags, final int mask) { this(0); }

    public Flags() { this(0); }

    //=========================================================
    // Getters / Setters
    //=========================================================
    public final int getFlags() { return this.flags; }

    // Single flags handlers
    private boolean hasFlag(final int flag) { return (this.flags & flag) != 0; }
    /**
     * Setting ORs the bit in and clearing ANDs with its complement, so other bits are untouched.
     * For example, flags 0x07 with setNoReply(false) gives 0x05.
     */
    private void setFlag(final int flag, boolean hasIt) {
        if (hasIt) { this.flags |= flag; }
        else { this.flags &= (~flag); }
    }

    /**
     * Only bits 0 to 2 are read or written here, so bits 3 to 7 keep whatever the constructor
     * stored.
     */
    public boolean hasBody() { return this.hasFlag(0x01); }
    public void setHasBody(boolean hasBody) { this.setFlag(0x01, hasBody); }

    public boolean isNoReply() { return this.hasFlag(0x02); }
    public void setNoReply(boolean noReply) { this.setFlag(0x02, noReply); }

    public boolean isChunked() { return this.hasFlag(0x04); }
    public void setChunked(boolean chunked) { this.setFlag(0x04, chunked); }
}

// 7: 1000 0000:
// 6: 0100 0000:
// 5: 0010 0000:
// 4: 0001 0000:
// 3: 0000 1000:
// 2: 0000 0100: chunked
// 1: 0000 0010: noReply
// 0: 0000 0001: hasBody
