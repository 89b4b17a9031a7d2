// Stand-in for the wiki host's API, which no reachable registry serves: only the members this plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate
{
    Object execute(TransactionCallback callback);
}
