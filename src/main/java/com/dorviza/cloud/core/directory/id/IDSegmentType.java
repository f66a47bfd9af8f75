/*
 * Lists the kinds of ID segment; each constant gives its own version code, and the two flags tell
 * whether its value is a string, a big integer or neither.
 */
package com.dorviza.cloud.core.directory.id;

public enum IDSegmentType
{
    /** Name of the ID segment. */
    NAMED  {
        public int version() { return 0x40; }
        public boolean isString() { return true; }
    },
    /** Cluster identification. */
    CLUSTER {
        public int version() { return 0x41; }
        public boolean isBigInt() { return true; }
    },
    INCARNATION {
        public int version() { return 0x42; }
        public boolean isBigInt() { return true; }
    },
    /** Repository identification. */
    REPOSITORY {
        public int version() { return 0x43; }
        public boolean isBigInt() { return true; }
    },
    /** INode identification. */
    INODE {
        public int version() { return 0x44; }
        public boolean isBigInt() { return true; }
    },
    SECRET {
        // SECRET overrides neither flag, so both isString and isBigInt return false for it.
        public int version() { return 0x45; }
    };
    public abstract int  version();
    /**
     * These false defaults hold unless a constant overrides them: only NAMED is a string, and
     * CLUSTER, INCARNATION, REPOSITORY and INODE are big integers.
     */
    public boolean isString() { return false; }
    public boolean isBigInt() { return false; }
}
