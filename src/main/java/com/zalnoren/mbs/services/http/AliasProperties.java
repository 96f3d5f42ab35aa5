package com.zalnoren.mbs.services.http;

/**
 * One registration of the HTTP service: its alias and the id of the bundle that made it.
 */
public interface AliasProperties {

    /**
     * @return the registered alias
     */
    String getAlias();

    /**
     * @return the id of the bundle that registered the alias
     */
    long getBundleId();
}
