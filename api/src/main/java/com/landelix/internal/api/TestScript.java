/*
 * A script's identity and per-script limits. Equality and hashing use only the account id and the
 * external id. The name and the two overrides play no part in them.
 */
package com.landelix.internal.api;

import java.io.Serializable;

/**
 * A user's script, named by its external id within its account. The overrides come from the
 * script's metadata; 0 means none.
 */
public class TestScript implements Serializable {
    private String externalId;
    private long accountId;
    private String name;
    /**
     * 0 means no override; only the setter changes it.
     */
    private int maxBpsOverride;
    private int maxTotalTimeOverride;

    public TestScript(String externalId, long accountId, String name) {
        this.externalId = externalId;
        this.accountId = accountId;
        this.name = name;
    }

    public String getExternalId() {
        return externalId;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public int getMaxBpsOverride() {
        return maxBpsOverride;
    }

    public void setMaxBpsOverride(int maxBpsOverride) {
        this.maxBpsOverride = maxBpsOverride;
    }

    public int getMaxTotalTimeOverride() {
        return maxTotalTimeOverride;
    }

    public void setMaxTotalTimeOverride(int maxTotalTimeOverride) {
        this.maxTotalTimeOverride = maxTotalTimeOverride;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TestScript)) {
            return false;
        }
        TestScript other = (TestScript) o;
        // Null external ids are compared through String.valueOf, so two scripts in the same
        // account that both have null ids are equal.
        return accountId == other.accountId && String.valueOf(externalId).equals(String.valueOf(other.externalId));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. The long account id is cast to int, which keeps its
        // low 32 bits. For example, id "a" (hash 97) in account 1 gives 97 * 31 + 1 = 3008.
        return String.valueOf(externalId).hashCode() * 31 + (int) accountId;
    }
}
