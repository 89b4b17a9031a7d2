// Stand-in for the wiki host's API, which no reachable registry serves: only the members this plug-in calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager
{
    String getRemoteUsername(HttpServletRequest request);

    boolean isSystemAdmin(String username);
}
